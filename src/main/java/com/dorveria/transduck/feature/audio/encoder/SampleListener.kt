/*
 * Supplies the chunk length and receives per-chunk sample ranges from AudioRecorder.
 */
package com.dorveria.transduck.feature.audio.encoder

interface SampleListener {

    /**
     * @return unit: millisecond
     */
    fun getChunkDurationMs(): Int

    fun onLeftRange(max: Int, min: Int)
    fun onRightRange(max: Int, min: Int)
}
