package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by the feed's VideoViewHolder when the follow button is tapped; the player or feed with
 * [pageId] sends the follow ([isFollow] true) or unfollow request. The author fields go to the
 * follow tracking.
 */
class AuthorFollowEvent(
        val pageId: Int,
        val isFollow: Boolean,
        val authorId: String,
        val nickname: String,
        val avatar: String,
        val description: String,
        val followersCount: Long,
        val followingCount: Long,
        val source: String
)
