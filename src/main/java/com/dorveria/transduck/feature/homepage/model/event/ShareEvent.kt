package com.dorveria.transduck.feature.homepage.model.event

/**
 * A share for the page with [pageId]. From a video's share button it carries the video as JSON
 * ([selection]) and the played and total seconds, and the page opens the share dialog; from the
 * share dialog in share-before-publish mode it carries the chosen [type].
 */
class ShareEvent(
        val pageId: Int,
        val type: String? = null,
        val selection: String? = null,
        val playedSeconds: Int = 0,
        val duration: Int = 0
)
