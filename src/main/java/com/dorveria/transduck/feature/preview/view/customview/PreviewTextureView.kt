/*
 * Draws sentence frames from a SentenceRenderer onto this TextureView, with timing taken from an
 * AudioPlayer's position. setup builds the renderer and draws one still frame when not playing.
 * play starts a DrawThread and an Rx interval that ticks every frameDurationMs on the main thread,
 * passing the audio position to the renderer and the listener. pause and stop cancel that
 * interval, and stop also resets the renderer. Surface callbacks post availability on RxBus,
 * redraw on resize, and pause playback when the surface goes away or the view is hidden; setup
 * must come before play, since startTimer dereferences renderer with !!.
 */
package com.dorveria.transduck.feature.preview.view.customview

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.preview.event.SurfaceAvailableEvent
import com.dorveria.transduck.feature.preview.image.DrawThread
import com.dorveria.transduck.feature.preview.image.SentenceRenderer
import com.dorveria.transduck.feature.preview.sentence.Sentence
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * @description 用于在Preview场景中渲染Canvas的TextureView
 */
class PreviewTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : TextureView(context, attrs, defStyle), TextureView.SurfaceTextureListener {

    /**
     * Null until setup; drawFrame and ticks then do nothing, but starting playback throws.
     */
    private var renderer: SentenceRenderer? = null

    /**
     * Holds the running interval; cancelTimer unsubscribes it and sets it back to null.
     */
    private var subscription: Subscription? = null
    /**
     * Set to the audio duration on each timer start, or 0 when there is no audioHelper.
     */
    private var duration = 0

    /**
     * Takes the values 0 (stopped), 1 (playing) and 2 (paused), as written by stop, play and
     * pause.
     */
    var currentStatus = 0
    /**
     * Takes the values 1 (available), 2 (resized) and 3 (destroyed), one for each surface
     * callback.
     */
    var surfaceStatus = 0
    var audioHelper: AudioPlayer ?= null
    var playStateListener : PlayStateListener ?= null

    init {
        // Registering the view as its own listener is what makes the surface callbacks below run.
        surfaceTextureListener = this
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?,
                defStyleAttr: Int, defStyleRes: Int) : this(context, attrs, defStyleAttr)

    interface PlayStateListener {
        fun stateChanged(state : Int, reason : String ?= null)
        fun progressChanged(progress : Long)
    }

    fun setup(sentenceList: ArrayList<Sentence>, backgroundColor: String?, bitmap: Bitmap?,
              typeface: Typeface?, sentenceGap: Int, textColorStringStandard: String) {
        renderer = SentenceRenderer(sentenceList, backgroundColor, bitmap, typeface, sentenceGap,
                Color.parseColor(textColorStringStandard))
        drawIfIdle()
    }

    /**
     * 未在播放时绘制一帧
     */
    private fun drawIfIdle() {
        if (currentStatus != 1) {
            drawFrame()
        }
    }

    /**
     * Does nothing while already playing; from stopped or paused it reports state 1, then starts a
     * timer while the subscription is null.
     */
    fun play() {
        if (currentStatus == 1) {
            return
        }
        currentStatus = 1
        playStateListener?.stateChanged(currentStatus)
        if (!isTimerCancelled()) {
            startTimer()
        }
    }

    private fun startTimer() {
        DrawThread(this, renderer!!).start()
        duration = audioHelper?.getDuration() ?: 0
        // Each tick reads the audio position in milliseconds and does not count ticks, so frames
        // follow the audio; with a frameDurationMs of 40, ticks come every 40 ms.
        subscription = Observable
                .interval(renderer!!.frameDurationMs.toLong(),
                        TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Any?> {
                    override fun call(aLong: Any?) {
                        onTick(aLong as Long?)
                    }

                    fun onTick(time: Long?) {
                        // Without an audioHelper, elapsed stays 0 and the frame does not advance.
                        val elapsed = audioHelper?.getCurrentPosition()?.toLong() ?: 0L
                        playStateListener?.progressChanged(elapsed)
                        renderer?.setElapsed(elapsed)
                    }
                }, Action1<Throwable> { IgnoreThrowableAction() })
    }

    /**
     * Acts only while playing, so a repeated pause does not notify the listener again.
     */
    fun pause(reason : String?) {
        if(currentStatus != 1) {
            return
        }
        currentStatus = 2
        cancelTimer()
        playStateListener?.stateChanged(currentStatus, reason)
    }

    /**
     * Runs whatever the current state is, so the listener hears state 0 even when playback was
     * already stopped.
     */
    fun stop() {
        currentStatus = 0
        cancelTimer()
        renderer?.reset()
        playStateListener?.stateChanged(currentStatus)
    }

    private fun isTimerCancelled(): Boolean {
        return subscription != null && (subscription?.isUnsubscribed ?: false)
    }

    /**
     * 对instance进行置空，保证内存回收
     */
    private fun cancelTimer() {
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
    }

    /**
     * No frame is drawn here; the work is left to whoever handles SurfaceAvailableEvent.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceStatus = 1
        RxBus.post(SurfaceAvailableEvent())
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceStatus = 2
        drawFrame()
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        surfaceStatus = 3
        pauseIfPlaying()
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

    }


    private fun drawFrame() {
        // lockCanvas gives null when no surface is ready, and then nothing is drawn or posted.
        val canvas: Canvas? = this.lockCanvas()
        if (canvas != null) {
            renderer?.drawSnapshot(canvas)
            unlockCanvasAndPost(canvas)
        }
    }

    private fun pauseIfPlaying() {
        if(currentStatus == 1) {
            pause("others")
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (currentStatus != 1) {
            return
        }
        // Hiding the view while playing pauses it with the "others" reason, the same as losing the
        // surface.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            pause("others")
        }
    }
}
