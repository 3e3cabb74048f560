/*
 * Contract for a frame producer: it reports duration, frame rate and frame count, draws the frame
 * for a timestamp onto a Canvas, and releases its resources.
 */
package com.dorveria.transduck.feature.video.export

import android.graphics.Canvas

interface FrameSource {
    val durationUs: Long
    val frameRate: Int
    val frameCount: Int
    fun drawFrame(canvas: Canvas, timestamp: Long)
    fun release()
}
