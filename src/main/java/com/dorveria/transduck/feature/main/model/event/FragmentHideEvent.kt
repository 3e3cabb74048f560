package com.dorveria.transduck.feature.main.model.event

/**
 * Tells the feed that it is hidden ([isHidden]) or shown again, so it pauses or plays; [source] is
 * what hid it.
 */
class FragmentHideEvent(val isHidden: Boolean, val source: String = "others")
