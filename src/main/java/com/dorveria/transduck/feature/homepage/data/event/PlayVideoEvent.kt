package com.dorveria.transduck.feature.homepage.data.event

import com.dorveria.transduck.api.model.VideoItem

/**
 * Asks to play a video: the feed scrolls to [videoId] (the author page sends none); the author page
 * with [pageId] opens a player for [video].
 */
class PlayVideoEvent(val pageId: Int, val videoId: String?, val video: VideoItem? = null)
