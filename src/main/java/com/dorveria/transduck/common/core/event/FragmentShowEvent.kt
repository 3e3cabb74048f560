package com.dorveria.transduck.common.core.event

import android.support.v4.app.Fragment

/**
 * Posted by a fragment that has done its part and may be shown or removed by its host.
 */
class FragmentShowEvent(val fragment: Fragment)
