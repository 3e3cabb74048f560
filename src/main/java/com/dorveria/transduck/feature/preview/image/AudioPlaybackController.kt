/*
 * Wraps an AudioPlayer with a ProgressTimer ticking every 500 ms and a state of 1 (stopped), 2
 * (playing) or 3 (paused), and reports each state change to an optional PlayStateListener. The
 * player calls back through PlaybackListener. Prepare, completion and error all rewind to 0, stop
 * the ticker and return to state 1. Callers must call release to stop the ticker and destroy the
 * player.
 */
package com.dorveria.transduck.feature.preview.image

import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.preview.edit.TimeFormatter
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView

/**
 * 负责封装 [AudioPlayer] 并对外提供简单的播放控制。
 */
class AudioPlaybackController(
    audioPath: String,
    private val durationMillis: Long,
    private val progressListener: PreviewTextureView.PlayStateListener?
) : PlaybackListener {

    private val player: AudioPlayer = AudioPlayer(audioPath, this)
    private val ticker: ProgressTimer = ProgressTimer(player, progressListener, 500L)
    // 1：停止，2：播放中，3：暂停
    var state: Int = 1
        private set

    /** The player's position and the audio's length, in ms; null while the player has none. */
    val currentPosition: Int?
        get() = player.getCurrentPosition()

    val duration: Int?
        get() = player.getDuration()

    fun seekTo(position: Int) {
        player.seekTo(position)
        progressListener?.progressChanged(position.toLong())
    }

    fun togglePlayback() {
        // States 1 and 3 both start playback, and state 2 pauses; the listener is notified on
        // every call.
        when (state) {
            1 -> startPlayback()
            2 -> {
                player.pause()
                ticker.pause()
                state = 3
            }
            3 -> startPlayback()
        }
        notifyState()
    }

    private fun startPlayback() {
        player.play()
        ticker.start()
        state = 2
    }

    /**
     * Acts only while playing, yet still notifies, so callers can pause at any time.
     */
    fun pause() {
        if (state == 2) {
            player.pause()
            ticker.pause()
            state = 3
        }
        notifyState()
    }

    fun release() {
        ticker.stop()
        player.destroy()
    }

    private fun notifyState() {
        progressListener?.stateChanged(state)
    }

    fun formatProgress(currentMillis: Long? = null): String {
        // Uses the explicit argument first, then the player's position, then 0; the total always
        // comes from the constructor's durationMillis rather than the player.
        val position = currentMillis ?: player.getCurrentPosition()?.toLong() ?: 0L
        return TimeFormatter.formatDuration(position) +
                "/" +
                TimeFormatter.formatDuration(durationMillis)
    }

    override fun onPrepared() {
        state = 1
        player.seekTo(0)
        ticker.stop()
        notifyState()
    }

    override fun onCompletion() {
        state = 1
        player.seekTo(0)
        ticker.stop()
        notifyState()
    }

    override fun onError(errorCode: Int) {
        state = 1
        player.seekTo(0)
        ticker.stop()
        notifyState()
    }
}
