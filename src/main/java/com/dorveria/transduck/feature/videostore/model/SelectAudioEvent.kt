package com.dorveria.transduck.feature.videostore.model

/**
 * audioPath: 可为 null
 */
data class SelectAudioEvent(val eventFilter: Int, val audioPath: String?) {
}
