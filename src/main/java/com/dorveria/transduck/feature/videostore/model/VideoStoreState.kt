/*
 * Keeps the video list behind VideoStoreAdapter. setVideoList replaces it, and a null argument
 * leaves it empty; addVideoList appends; getVideo returns null past the end.
 */
package com.dorveria.transduck.feature.videostore.model

class VideoStoreState() {
    private val videoList = ArrayList<SimpleVideo>()

    val videoCount: Int
        get() = videoList.size

    fun setVideoList(data: List<SimpleVideo>?) {
        videoList.clear()
        if (data != null) {
            videoList.addAll(data)
        }
    }

    /**
     * A null argument leaves the list unchanged.
     */
    fun addVideoList(data: List<SimpleVideo>?) {
        if (data != null) {
            videoList.addAll(data)
        }
    }

    fun getVideo(position: Int): SimpleVideo? {
        if (position < videoList.size) {
            return videoList[position]
        } else {
            return null
        }
    }
}
