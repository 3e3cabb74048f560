package com.dorveria.transduck.feature.video.export

import android.graphics.Canvas
import com.dorveria.transduck.feature.preview.image.SentenceRenderer

/**
 * Adapts a SentenceRenderer to the FrameSource used by VideoEncoder.
 */
class WordDanceFrameSource(
    private val wordDanceDrawer: SentenceRenderer,
    private val timestampNanos: Long,
) : FrameSource {
    override val frameCount: Int get() {
        return wordDanceDrawer.fps
    }

    override val durationUs: Long get() {
        return timestampNanos
    }

    override fun release() {
        // This resets the renderer so it can be drawn again.
        wordDanceDrawer.reset()
    }

    override fun drawFrame(canvas: Canvas, timeUs: Long) {
        // timeUs is not used. The renderer draws its own current frame, so the output depends on
        // the order of the calls.
        wordDanceDrawer.drawFrame(canvas)
    }
}
