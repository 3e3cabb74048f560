/*
 * Describes one video entry; only videoId is required, and the rest default to null.
 */
package com.dorveria.transduck.feature.videostore.model

data class SimpleVideo(val videoId: String, val videoUri: String? = null, var thumbnailUri: String? = null, val durationMS: Int? = null) {
}
