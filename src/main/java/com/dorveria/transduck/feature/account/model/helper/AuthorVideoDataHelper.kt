package com.dorveria.transduck.feature.account.model.helper

import com.dorveria.transduck.api.model.VideoItem

/**
 * The author shown on the author page and the videos of that author loaded so far.
 */
class AuthorVideoDataHelper {

    private var authorId: String? = null

    /**
     * This list is the one exposed, and setVideos and appendVideos change it in place, so holders
     * of the reference see each change.
     */
    val videos = ArrayList<VideoItem>()

    fun getAuthorId(): String? {
        return authorId
    }

    fun setAuthorId(authorId: String?) {
        this.authorId = authorId
    }

    fun setVideos(list: List<VideoItem>) {
        videos.clear()
        videos.addAll(list)
    }

    fun appendVideos(list: List<VideoItem>) {
        // No duplicate check: a page loaded twice appears twice.
        videos.addAll(list)
    }

    /**
     * A change of the like state moves the like count by one; the same state again changes nothing.
     */
    fun updateLikeState(videoId: String, liked: Boolean) {
        for (video in videos) {
            // A null like state counts as not liked, and every entry with this id is updated.
            if (video.id == videoId && (video.liked ?: false) != liked) {
                video.liked = liked
                val count = (video.likeCount ?: 0) + if (liked) 1 else -1
                // Clamped at 0. For example, unliking with a null count gives 0, not -1.
                video.likeCount = if (count < 0) 0 else count
            }
        }
    }
}
