/*
 * Draws preview frames in a loop. Each pass locks the texture view's canvas, lets SentenceRenderer
 * draw, posts the canvas, then sleeps out the rest of the renderer's frame interval. The loop runs
 * while surfaceStatus is 1 or 2 and currentStatus is 1, rechecked after every frame; the thread
 * ends when the loop stops.
 */
package com.dorveria.transduck.feature.preview.image

import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView

/**
 * 驱动预览画布绘制的线程。
 */
class DrawThread(private val previewTextureView: PreviewTextureView, private val wordDanceDrawer: SentenceRenderer) : Thread() {

    private val frameInterval = wordDanceDrawer.frameDurationMs

    override fun run() {
        var currentSurfaceStatus = this.previewTextureView.surfaceStatus
        var currentStatus = this.previewTextureView.currentStatus
        while ((currentSurfaceStatus == 1 || currentSurfaceStatus == 2) && currentStatus == 1) {
            val startTime = System.currentTimeMillis()
            val canvas = this.previewTextureView.lockCanvas()
            if (canvas != null) {
                wordDanceDrawer.draw(canvas)
                this.previewTextureView.unlockCanvasAndPost(canvas)
            }
            val cost = System.currentTimeMillis() - startTime
            // With a 40 ms interval and a 15 ms draw, the thread sleeps 25 ms; a draw of 40 ms or
            // longer gets no sleep.
            if (cost < this.frameInterval) {
                try {
                    sleep(this.frameInterval - cost)
                } catch (e: Exception) {
                    Logger.log("DrawThread", e.message)
                }
            }
            currentSurfaceStatus = this.previewTextureView.surfaceStatus
            currentStatus = this.previewTextureView.currentStatus
            // The renderer is reset when status drops to 0, and the loop then exits because it
            // needs status 1.
            if (currentStatus == 0) {
                wordDanceDrawer.reset()
            }
        }
    }
}
