/*
 * Wraps MediaPlayer with a state field that mirrors MediaPlayer's state machine, so most public
 * calls reach the player only when the current state allows them and are otherwise ignored.
 * Construction opens the file, sets music audio attributes and starts asynchronous preparation.
 * The internal listeners then move the state to PREPARED, PLAYBACK_COMPLETED or ERROR and forward
 * the events to PlayerListener. Every assignment to state is logged and reported to StateListener.
 * After construction the owner uses setSurface, start, pause and seekTo, and finally
 * stopAndRelease.
 */
package com.dorveria.transduck.feature.video.export

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import com.dorveria.transduck.common.Logger
import java.io.IOException

class VideoPlayer constructor(videoFilePath: String,
                              private val stateListener: StateListener? = null,
                              private val playerListener: PlayerListener? = null) {

    private val tag = VideoPlayer::class.java.simpleName

    private val mediaPlayer = MediaPlayer()

    interface StateListener {
        fun onStateChanged(state: Int?)
    }

    /**
     * Combines the five MediaPlayer listener interfaces, so one object can receive every event
     * this wrapper forwards.
     */
    interface PlayerListener : MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener

    /**
     * Each assignment, even of an unchanged value, logs the state name and notifies StateListener;
     * the initializer's null bypasses the setter and is replaced by IDLE in init.
     */
    var state: Int? = null
        set(value) {
            field = value
            logState()
            stateListener?.onStateChanged(field)
        }


    /**
     * The values are ordered so that ranges express the allowed states; for example,
     * STATE_PREPARED..STATE_PLAYBACK_COMPLETED covers PREPARED, STARTED, PAUSED and
     * PLAYBACK_COMPLETED but not STOPPED.
     */
    companion object {

        const val STATE_IDLE = 0
        const val STATE_INITIALIZED = 1
        const val STATE_PREPARING = 2
        const val STATE_PREPARED = 3
        const val STATE_STARTED = 4
        const val STATE_PAUSED = 5
        const val STATE_PLAYBACK_COMPLETED = 6
        const val STATE_STOPPED = 7
        const val STATE_ERROR = 8
        const val STATE_END = 9
    }

    /**
     * The order matters: openSource needs IDLE and prepareAsync needs INITIALIZED, so if
     * openSource fails the state stays IDLE and preparation is skipped.
     */
    init {
        state = STATE_IDLE
        attachListeners()
        openSource(videoFilePath)
        configureAudio()
        prepareAsync()
    }

    private fun logState() {
        // Any other value, including null, is logged as "state = null".
        val strState: String? = when (state) {
            STATE_IDLE -> "IDLE"
            STATE_INITIALIZED -> "INITIALIZED"
            STATE_PREPARING -> "PREPARING"
            STATE_PREPARED -> "PREPARED"
            STATE_STARTED -> "STARTED"
            STATE_PAUSED -> "PAUSED"
            STATE_PLAYBACK_COMPLETED -> "PLAYBACK_COMPLETED"
            STATE_STOPPED -> "STOPPED"
            STATE_ERROR -> "ERROR"
            STATE_END -> "END"
            else -> null
        }
        Logger.log(tag, "state = $strState")
    }


    private fun attachListeners() {
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                // Reaching PREPARED enables start and seekTo.
                state = STATE_PREPARED
                playerListener?.onPrepared(mp)
            }
        })
        mediaPlayer.setOnBufferingUpdateListener(object : MediaPlayer.OnBufferingUpdateListener {
            override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
                playerListener?.onBufferingUpdate(mp, percent)
            }
        })
        mediaPlayer.setOnSeekCompleteListener(object : MediaPlayer.OnSeekCompleteListener {
            override fun onSeekComplete(mp: MediaPlayer) {
                playerListener?.onSeekComplete(mp)
            }
        })

        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                state = STATE_PLAYBACK_COMPLETED
                playerListener?.onCompletion(mp)
            }
        })
        mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                state = STATE_ERROR
                playerListener?.onError(mp, what, extra)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true
            }
        })
    }

    /**
     * If any of the caught exceptions occurs, the state stays IDLE and the player never moves
     * beyond it.
     */
    private fun openSource(videoFilePath: String) {
        if (state == STATE_IDLE) {
            try {
                mediaPlayer.setDataSource(videoFilePath)
                state = STATE_INITIALIZED
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            } catch (e: IllegalArgumentException) {
                Logger.log(tag, e.message)
            } catch (e: SecurityException) {
                Logger.log(tag, e.message)
            }
        }
    }

    private fun configureAudio() {
        // The range IDLE..STOPPED leaves out ERROR and END.
        if (state in STATE_IDLE..STATE_STOPPED) {
            try {
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            } catch (e: IllegalArgumentException) {
                Logger.log(tag, e.message)
            }
        }
    }

    fun setSurface(surface: Surface?) {
        // Ignored in IDLE, ERROR and END.
        if (state in STATE_INITIALIZED..STATE_STOPPED) {
            mediaPlayer.setSurface(surface)
        }
    }

    private fun prepareAsync() {
        // Allowed only from INITIALIZED or STOPPED; the OnPreparedListener later moves the state
        // from PREPARING to PREPARED.
        if (state == STATE_INITIALIZED || state == STATE_STOPPED) {
            try {
                mediaPlayer.prepareAsync()
                state = STATE_PREPARING
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            }
        }
    }

    fun getVideoWidth(): Int? {
        // Returns null in ERROR or END; in the other states the value comes straight from
        // MediaPlayer.
        return if (state in STATE_IDLE..STATE_STOPPED) {
            mediaPlayer.videoWidth
        } else {
            null
        }
    }

    fun getVideoHeight(): Int? {
        return if (state in STATE_IDLE..STATE_STOPPED) {
            mediaPlayer.videoHeight
        } else {
            null
        }
    }

    fun start() {
        // Also restarts from PLAYBACK_COMPLETED; STOPPED (7) is outside the range, so start does
        // nothing after stop.
        if (state in STATE_PREPARED..STATE_PLAYBACK_COMPLETED) {
            mediaPlayer.start()
            state = STATE_STARTED
        }
    }

    fun pause() {
        // The range also admits PAUSED and PLAYBACK_COMPLETED, and every accepted call sets the
        // state to PAUSED.
        if (state in STATE_STARTED..STATE_PLAYBACK_COMPLETED) {
            mediaPlayer.pause()
            state = STATE_PAUSED
        }
    }

    fun seekTo(milliseconds: Int) {
        if (state in STATE_PREPARED..STATE_PLAYBACK_COMPLETED) {
            // Leaves the state unchanged; completion arrives through onSeekComplete.
            return mediaPlayer.seekTo(milliseconds)
        }
    }

    private fun stop() {
        if (state in STATE_PREPARED..STATE_STOPPED) {
            mediaPlayer.stop()
            state = STATE_STOPPED
        }
    }

    /**
     * Not guarded by state. END (9) is outside every range the other methods check, so all later
     * calls are ignored.
     */
    private fun release() {
        mediaPlayer.release()
        state = STATE_END
    }

    /**
     * stop runs only from PREPARED through STOPPED, and release always runs after it.
     */
    fun stopAndRelease() {
        stop()
        release()
    }

}
