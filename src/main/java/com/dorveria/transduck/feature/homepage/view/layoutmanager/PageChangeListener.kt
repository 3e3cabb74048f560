package com.dorveria.transduck.feature.homepage.view.layoutmanager

/**
 * Page events of ViewPagerLayoutManager.
 */
interface PageChangeListener {

    /**
     * The pages were laid out anew: the first time, and after the list was replaced.
     */
    fun onPageReset()

    /**
     * The page at [position] left the screen, by a swipe up ([isSlideUp]) or down.
     */
    fun onPageRelease(isSlideUp: Boolean, position: Int)

    /**
     * The page at [position] settled as the one on screen, reached by a swipe up ([isSlideUp]) or
     * down.
     */
    fun onPageSelected(position: Int, isSlideUp: Boolean)
}
