package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by the feed's VideoViewHolder when the like button is tapped; the player or feed with
 * [pageId] sends the like ([isLike] true) or unlike request.
 */
class LikeVideoEvent(
        val pageId: Int,
        val isLike: Boolean,
        val authorId: String,
        val videoId: String,
        val title: String,
        val likeCount: Long,
        val playCount: Long,
        val cover: String,
        val url: String
)
