package com.dorveria.transduck.feature.homepage.data.helper

import com.dorveria.transduck.api.model.ShareItem

/**
 * The videos of a feed or player page, and the follow, like and share changes applied to them.
 */
class VideoDataHelper {

    val items = ArrayList<ShareItem>()

    fun replaceItems(list: List<ShareItem>) {
        items.clear()
        items.addAll(list)
    }

    fun appendItems(list: List<ShareItem>) {
        items.addAll(list)
    }

    /**
     * Every video of the author changes, so each page of that author shows the same state.
     */
    fun updateFollowState(authorId: String, followed: Boolean) {
        for (item in items) {
            if (item.authorId == authorId) {
                item.followed = followed
            }
        }
    }

    /**
     * A change of the like state moves the like count by one; the same state again changes nothing.
     */
    fun updateLikeState(videoId: String, liked: Boolean) {
        for (item in items) {
            // A null liked counts as not liked, so liking such an item adds one.
            if (item.id == videoId && (item.liked ?: false) != liked) {
                item.liked = liked
                val count = (item.likeCount ?: 0) + if (liked) 1 else -1
                // Clamped at zero: unliking an item whose count is null or 0 leaves it at 0.
                item.likeCount = if (count < 0) 0 else count
            }
        }
    }

    /**
     * Counts one more share of [videoId]; false when no video here has that id.
     */
    fun updateShareVideoCount(videoId: String): Boolean {
        var updated = false
        for (item in items) {
            // Every matching item is counted, not just the first; the return value is true if any
            // matched.
            if (item.id == videoId) {
                item.shareCount = (item.shareCount ?: 0) + 1
                updated = true
            }
        }
        return updated
    }

    fun findAuthorId(videoId: String): String? {
        // Looks only at the first match; null when no item has videoId or that item's authorId is
        // null.
        return items.firstOrNull { it.id == videoId }?.authorId
    }
}
