/*
 * Adapts a SentenceRenderer into a FrameSource for VideoEncoder: the frame rate comes from the
 * renderer, the frame count from the given duration.
 */
package com.dorveria.transduck.feature.video.export

import android.graphics.Canvas
import com.dorveria.transduck.feature.preview.image.SentenceRenderer

class WordDanceFrameSource(
    private val wordDanceDrawer: SentenceRenderer,
    private val durationMillis: Long,
) : FrameSource {
    override val frameRate: Int get() {
        return wordDanceDrawer.fps
    }

    override val frameCount: Int get() {
        // Integer division truncates; 3000 ms at 30 fps gives 3,000,000 × 30 / 1,000,000 = 90
        // frames.
        return (durationUs * frameRate / 1000000L).toInt()
    }

    override val durationUs: Long get() {
        return durationMillis * 1000L
    }

    override fun release() {
        wordDanceDrawer.reset()
    }

    override fun drawFrame(canvas: Canvas, timeUs: Long) {
        // timeUs is not passed on; each call draws the renderer's current state.
        wordDanceDrawer.drawFrame(canvas)
    }
}
