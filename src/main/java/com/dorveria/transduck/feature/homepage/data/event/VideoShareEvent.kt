package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by HomepageTracker once the backend has counted a share of [videoId].
 */
class VideoShareEvent(val videoId: String)
