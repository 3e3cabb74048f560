package com.dorveria.transduck.common.core.event

import android.support.v4.app.Fragment

/**
 * Posted by a fragment that has done its part; its host (GKActivity) takes it away.
 */
class FragmentShowEvent(val fragment: Fragment)
