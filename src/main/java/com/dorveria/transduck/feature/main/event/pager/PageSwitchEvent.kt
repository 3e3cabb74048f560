package com.dorveria.transduck.feature.main.event.pager

/**
 * Asks MainPagerFragment to show its second page (the author page) or, with false, its first.
 */
class PageSwitchEvent(val isSecondPage: Boolean)
