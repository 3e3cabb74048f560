/*
 * Binds one audio row and, only for the row that is currently playing, shows play, seek and import
 * controls. Each user action is posted on RxBus as an event carrying eventFilter and the audio
 * path instead of being handled here. bind compares currentPlayingAudioId with the row's path to
 * choose the controls. updateProgress can be called on its own for playback ticks and applies only
 * to the row whose path matches. The seek bar listener and updateProgress share the tracking flag,
 * which stops ticks from moving the thumb while it is being dragged.
 */
package com.dorveria.transduck.feature.videostore.viewholder

import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.videostore.model.ImportAudioEvent
import com.dorveria.transduck.feature.videostore.model.PausePlayingAudio
import com.dorveria.transduck.feature.videostore.model.PlayPausedAudio
import com.dorveria.transduck.feature.videostore.model.SeekPlayingAudioEvent
import com.dorveria.transduck.feature.videostore.model.SelectAudioEvent
import com.dorveria.transduck.feature.videostore.model.SimpleAudio
import com.dorveria.transduck.feature.videostore.util.TimeFormatter

/**
 * Row for one audio file. The eventFilter passed in is copied into every event this row posts, and
 * the audio path acts as the row's id.
 */
class AudioViewHolder(itemView: View, private val eventFilter: Int)
    : BaseViewHolder(itemView) {

    private val titleView: TextView? = findView(R.id.tv_name)
    private val dateView: TextView? = findView(R.id.tv_date)
    private val durationView: TextView? = findView(R.id.tv_duration)
    private val dividerView: View? = findView(R.id.view_divider)
    private val playLayout: ConstraintLayout? = findView(R.id.cl_play)
    private val playButton: ImageView? = playLayout?.findViewById(R.id.iv_btn_play)
    private val seekBar: SeekBar? = playLayout?.findViewById(R.id.seek_bar)
    private val playDurationView: TextView? = playLayout?.findViewById(R.id.tv_play_duration)
    private val importButton: TextView? = playLayout?.findViewById(R.id.tv_btn_import)
    /**
     * Path of the row bound last. Because holders are reused, this holds the current row, not the
     * first one bound.
     */
    private var audioId: String? = null
    /**
     * True only if the user actually moved the thumb during the current touch.
     */
    private var userSeeked: Boolean = false
    /**
     * True between the start and end of a touch on the seek bar.
     */
    private var tracking: Boolean = false

    init {
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    userSeeked = true
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeked = false
                tracking = true
            }

            // A touch released without moving the thumb posts no seek. A drag posts the final
            // progress once, when the finger lifts.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (userSeeked) {
                    RxBus.post(SeekPlayingAudioEvent(eventFilter, audioId, seekBar?.progress))
                    userSeeked = false
                }
                tracking = false
            }
        })
    }

    fun bind(audio: SimpleAudio,
             showDivider: Boolean?,
             currentPlayingAudioId: String?,
             isPlaying: Boolean?,
             progress: Int?,
             duration: Int?) {
        audioId = audio.audioPath
        titleView?.text = audio.audioName
        dateView?.text = audio.formattedDate
        durationView?.text = audio.formattedDuration
        // A null showDivider is treated as false, hiding the divider while keeping its space.
        if (showDivider == true) {
            dividerView?.visibility = View.VISIBLE
        } else {
            dividerView?.visibility = View.INVISIBLE
        }
        // Only the row whose path equals the playing id shows controls.
        val showControls = currentPlayingAudioId == audio.audioPath
        updateControls(
                showControls, isPlaying, progress, duration, audio.audioPath)
        if (!showControls) {
            // Only rows that are not playing can be selected by a tap. The playing row has its
            // listener cleared, so a reused holder does not keep a previous row's click.
            itemView.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(v: Int, view: View?) {
                    RxBus.post(SelectAudioEvent(eventFilter = eventFilter, audioPath = audio.audioPath))
                }
            })
        } else {
            itemView.setOnClickListener(null)
        }
    }

    private fun updateControls(showControls: Boolean?,
                               isPlaying: Boolean?,
                               progress: Int?,
                               duration: Int?,
                               audioPath: String?) {
        if (showControls == true) {
            // Sets visibility only when it differs from VISIBLE.
            if (playLayout?.visibility != View.VISIBLE) {
                playLayout?.visibility = View.VISIBLE
            }
            updatePlayButton(isPlaying, audioPath)
            updateProgress(progress, duration, audioPath)
            bindImportButton(audioPath)
        } else {
            // GONE collapses the control area, so rows that are not playing are shorter.
            playLayout?.visibility = View.GONE
        }
    }

    private fun updatePlayButton(isPlaying: Boolean?, audioPath: String?) {
        // A null isPlaying counts as paused: it shows the play icon, and a tap posts
        // PlayPausedAudio.
        if (isPlaying == true) {
            playButton?.setImageResource(R.drawable.icon_pause_black)
            playButton?.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(v: Int, view: View?) {
                    RxBus.post(PausePlayingAudio(eventFilter, audioPath))
                }
            })
        } else {
            playButton?.setImageResource(R.drawable.icon_play_black)
            playButton?.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(v: Int, view: View?) {
                    RxBus.post(PlayPausedAudio(eventFilter, audioPath))
                }
            })
        }
    }

    private fun setDurationText(duration: Int?) {
        val formattedDuration = TimeFormatter.formatDurationPadded(duration)
        playDurationView?.text = formattedDuration
    }

    private fun bindImportButton(audioPath: String?) {
        importButton?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(v: Int, view: View?) {
                RxBus.post(ImportAudioEvent(eventFilter, audioPath))
            }
        })
    }

    fun updateProgress(progress: Int?, duration: Int?, audioPath: String?) {
        // A tick for another path, a null progress, or a tick during a drag is ignored, so the
        // thumb does not jump under the finger. The duration text changes only when the progress
        // does.
        if (audioId == audioPath
                && progress != null
                && !tracking) {
            seekBar?.progress = progress
            setDurationText(duration)
        }
    }

    /**
     * Reports whether this holder is currently showing the playing controls.
     */
    fun isPlayLayoutVisible(): Boolean {
        return playLayout?.visibility == View.VISIBLE
    }
}
