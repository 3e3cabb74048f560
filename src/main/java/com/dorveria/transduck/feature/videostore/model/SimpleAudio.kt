/*
 * Holds one audio entry for a list row; only audioId is required, and every other field defaults
 * to null.
 */
package com.dorveria.transduck.feature.videostore.model

data class SimpleAudio(
        val audioId: String,
        val audioPath: String? = null,
        val audioName: String? = null,
        var formattedDate: String? = null,
        val formattedDuration: String? = null) {
}
