package com.dorveria.transduck.feature.main.event

/**
 * Posted by MainPagerFragment ([pageId]) when the page at [position] is selected.
 */
class PageChangeEvent(val pageId: Int, val position: Int)
