package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by HomepageTracker once the backend has taken a like or unlike of [videoId], a video of
 * [authorId]; every open list updates its copy of the video.
 */
class LikeStateEvent(val videoId: String, val isLike: Boolean, val authorId: String)
