package com.dorveria.transduck.feature.videostore.model

/**
 * audioPath: 可以为 null
 */
data class ImportAudioEvent(val eventFilter: Int, val audioPath: String?) {
}
