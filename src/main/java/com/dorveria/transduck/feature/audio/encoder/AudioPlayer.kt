/*
 * Drives one MediaPlayer and keeps a numeric copy of its state, so that most calls first check
 * that the operation fits the current state and otherwise do nothing or return null. The
 * constructor attaches listeners, sets the data source, applies music audio attributes and starts
 * asynchronous preparation. The prepared, completion and error callbacks then move the state and
 * forward to the optional PlaybackListener. Callers play, pause and seek once the player is
 * prepared, and finish with destroy.
 */
package com.dorveria.transduck.feature.audio.encoder

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.preview.image.PlaybackListener
import java.io.IOException

/**
 * Wraps a MediaPlayer and tracks its state.
 */
class AudioPlayer(audioFilePath: String, playbackListener: PlaybackListener?) {

    companion object

    // MediaPlayer state, 0 (IDLE) to 9 (END); names are listed in logState
    var state: Int? = null
        set(value) {
            field = value
            logState()
        }

    private val tag: String
    private val mediaPlayer: MediaPlayer

    init {
        // Must be set before state is assigned, because the state setter logs with this tag.
        tag = AudioPlayer::class.java.simpleName
        mediaPlayer = MediaPlayer()
        // The property initializer stored null without logging, so this first assignment is the
        // one that logs IDLE.
        state = 0
        // The listeners are attached before prepareAsync is called, so the prepared or error
        // callback cannot be missed.
        attachListeners(playbackListener)
        setDataSource(audioFilePath)
        if (state == 0) {
            // A file that can't be read is told as an error, once the caller holds this player;
            // a player released before then stays quiet.
            Handler(Looper.getMainLooper()).post {
                if (state == 0) {
                    state = 8
                    playbackListener?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN)
                }
            }
        }
        configureAttributes()
        prepare()
    }

    /**
     * Any value outside 0 to 9, including null, logs as "state = null".
     */
    private fun logState() {
        var s: String? = null
        if (state == 0) {
            s = "IDLE"
        } else if (state == 1) {
            s = "INITIALIZED"
        } else if (state == 2) {
            s = "PREPARING"
        } else if (state == 3) {
            s = "PREPARED"
        } else if (state == 4) {
            s = "STARTED"
        } else if (state == 5) {
            s = "PAUSED"
        } else if (state == 6) {
            s = "PLAYBACK_COMPLETED"
        } else if (state == 7) {
            s = "STOPPED"
        } else if (state == 8) {
            s = "ERROR"
        } else if (state == 9) {
            s = "END"
        }
        Logger.log(tag, "state = " + s)
    }

    private fun attachListeners(playbackListener: PlaybackListener?) {
        mediaPlayer.setOnPreparedListener {
            state = 3
            playbackListener?.onPrepared()
        }
        mediaPlayer.setOnCompletionListener {
            state = 6
            playbackListener?.onCompletion()
        }
        // Moves the state to 8 even while preparing, and every guarded method then leaves the
        // player alone.
        mediaPlayer.setOnErrorListener { _, what, _ ->
            state = 8
            playbackListener?.onError(what)
            // marks the error as handled
            true
        }
    }

    /**
     * Returns the played share as a whole-number percentage. For example, 30000 ms into a 120000
     * ms track gives 25. Returns null before preparation and after a stop, an error or a release.
     */
    fun getProgress(): Int? {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6) {
            val duration = mediaPlayer.duration
            val currentPosition = mediaPlayer.currentPosition
            return currentPosition * 100 / duration
        }
        return null
    }

    private fun setDataSource(path: String) {
        // A failed setDataSource leaves the state at 0, so prepare below does nothing and init
        // reports the error.
        if (state == 0) {
            try {
                mediaPlayer.setDataSource(path)
                state = 1
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            } catch (e: IllegalArgumentException) {
                Logger.log(tag, e.message)
            } catch (e: SecurityException) {
                Logger.log(tag, e.message)
            }
        }
    }

    /**
     * Accepts every state before error, so it runs in init whether or not the data source was set.
     */
    private fun configureAttributes() {
        if (state == 0
                || state == 1
                || state == 2
                || state == 3
                || state == 4
                || state == 5
                || state == 6
                || state == 7) {
            try {
                val builder = AudioAttributes.Builder()
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                mediaPlayer.setAudioAttributes(builder.build())
            } catch (e: IllegalArgumentException) {
                Logger.log(tag, e.message)
            }
        }
    }

    /**
     * Only an initialized or stopped player is prepared. State 2 is set right after the call, and
     * the prepared listener later moves it to 3.
     */
    private fun prepare() {
        if (state == 1
                || state == 7) {
            try {
                mediaPlayer.prepareAsync()
                state = 2
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            }
        }
    }

    /**
     * Also allowed from state 6, where MediaPlayer restarts the track from its beginning.
     */
    fun play() {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6) {
            mediaPlayer.start()
            state = 4
        }
    }

    /**
     * Unlike getProgress, this also answers after a stop (state 7).
     */
    fun getDuration(): Int? {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6
                || state == 7) {
            return mediaPlayer.duration
        }
        return null
    }

    /**
     * Answers in every state before error, even before preparation, and returns null only after an
     * error or a release.
     */
    fun getCurrentPosition(): Int? {
        if (state == 0
                || state == 1
                || state == 2
                || state == 3
                || state == 4
                || state == 5
                || state == 6
                || state == 7) {
            return mediaPlayer.currentPosition
        }
        return null
    }

    fun pause() {
        if (state == 4
                || state == 5
                || state == 6) {
            mediaPlayer.pause()
            state = 5
        }
    }

    fun seekTo(msec: Int) {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6) {
            mediaPlayer.seekTo(msec)
        }
    }

    fun seekToPercent(percent: Int?) {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6) {
            // A null percent seeks to the start. A percent of 50 on a 120000 ms track seeks to
            // 60000.
            seekTo(mediaPlayer.duration * (percent ?: 0) / 100)
        }
    }

    private fun stopPlayback() {
        if (state == 3
                || state == 4
                || state == 5
                || state == 6
                || state == 7) {
            mediaPlayer.stop()
            state = 7
        }
    }

    private fun release() {
        mediaPlayer.release()
        state = 9
    }

    /**
     * The player is stopped before it is released. Afterwards, state 9 makes every guarded method
     * a no-op or a null result.
     */
    fun destroy() {
        stopPlayback()
        release()
    }
}
