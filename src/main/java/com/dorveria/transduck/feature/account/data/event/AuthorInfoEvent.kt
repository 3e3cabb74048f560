package com.dorveria.transduck.feature.account.data.event

/**
 * Posted by the feed for the author of the video on screen; the author page shows that author.
 */
class AuthorInfoEvent(val authorId: String?, val avatar: String?, val nickname: String?, val followed: Boolean)
