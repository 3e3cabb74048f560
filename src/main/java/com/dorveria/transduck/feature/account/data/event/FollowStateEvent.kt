package com.dorveria.transduck.feature.account.data.event

/**
 * Posted by FollowApi once the backend has taken a follow or unfollow of [authorId]; every open
 * page updates its copy of the author.
 */
class FollowStateEvent(val authorId: String, val isFollowed: Boolean)
