/*
 * Shows a paged list of audio items and plays one selected item at a time. Bus events carrying
 * this fragment's pageId select, pause, resume, seek or import an item. Each handler writes the
 * shared AudioStoreState and then asks the adapter to redraw from it. A single AudioPlayer reports
 * back through the PlaybackListener callbacks. While it plays, a 500 ms ticker copies its progress
 * into the state and pushes it to the visible row that shows the play layout.
 */
package com.dorveria.transduck.feature.videostore.view.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.preview.image.PlaybackListener
import com.dorveria.transduck.feature.videostore.model.ImportAudioEvent
import com.dorveria.transduck.feature.videostore.model.AudioStoreState
import com.dorveria.transduck.feature.videostore.model.PausePlayingAudio
import com.dorveria.transduck.feature.videostore.model.PlayPausedAudio
import com.dorveria.transduck.feature.videostore.model.SeekPlayingAudioEvent
import com.dorveria.transduck.feature.videostore.model.SelectAudioEvent
import com.dorveria.transduck.feature.videostore.helper.MediaImportPresenter
import com.dorveria.transduck.feature.videostore.helper.AudioLoader
import com.dorveria.transduck.feature.videostore.adapter.AudioStoreAdapter
import com.dorveria.transduck.feature.videostore.viewholder.AudioViewHolder
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * 媒体库-Audio 列表
 */
class AudioStoreFragment : FDSwipeRefreshListFragment<AudioStoreAdapter>(), PlaybackListener {

    /**
     * Shared list state: the adapter is built from it, and every handler here writes the
     * selection, playing flag and progress into it. It stays null until initData runs, so an
     * adapter created earlier receives null.
     */
    private var dataHelper: AudioStoreState? = null
    private var audioImportHelper: MediaImportPresenter? = null
    private var audioPlayerHelper: AudioPlayer? = null
    /**
     * Kept so the progress ticker can be stopped on switch, pause, completion, error and destroy.
     */
    private var updateSubscription: Subscription? = null

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        dataHelper = AudioStoreState()
        audioImportHelper = MediaImportPresenter(this)
    }

    override fun createRecyclerAdapter(): AudioStoreAdapter {
        return AudioStoreAdapter(dataHelper, pageId)
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        recyclerView?.setBackgroundResource(R.color.color_white)
    }

    override fun clearView() {
        super.clearView()
    }

    override fun initSubscription() {
        super.initSubscription()

        // Each stream drops events whose eventFilter differs from pageId, so several list pages
        // can share the bus without reacting to each other's rows. Errors are swallowed so a
        // failing handler does not end the stream.
        addSubscription(bindFragment(RxBus.toObservable(SelectAudioEvent::class.java))
                .filter { pageId == it.eventFilter }
                .subscribe({ switchAudio(it.audioPath) }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(PausePlayingAudio::class.java))
                .filter { pageId == it.eventFilter }
                .subscribe({ pausePlayingAudio(it.audioPath) }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(PlayPausedAudio::class.java))
                .filter { pageId == it.eventFilter }
                .subscribe({ playPausedAudio(it.audioPath) }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(SeekPlayingAudioEvent::class.java))
                .filter { pageId == it.eventFilter }
                .subscribe({ seek(it.audioPath, it.progress) }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(ImportAudioEvent::class.java))
                .filter { pageId == it.eventFilter }
                .subscribe({ importAudio(it.audioPath) }, IgnoreThrowableAction()))
    }

    override fun onResume() {
        super.onResume()
        // The flag is false after a failed load and null before any load, so either case retries
        // 300 ms after resuming. Once a load has completed, later resumes skip this.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                    .subscribe({ refresh() }, IgnoreThrowableAction()))
        }
    }

    override fun refreshData() {
        // Loads from offset 0 and replaces the whole list. Completion sets the success flag and an
        // error clears it, while doOnTerminate stops the indicator in both cases.
        context?.also { context ->
            addSubscription(bindFragment(AudioLoader.loadAudio(context, 0))
                    .doOnError { isRefreshDataSuccessfully = false }
                    .doOnCompleted { isRefreshDataSuccessfully = true }
                    .doOnTerminate({ stopRefreshingAndLoadingMore() })
                    .subscribe({
                        dataHelper?.setAudioList(it)
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    override fun loadMoreData() {
        context?.also { context ->
            addSubscription(bindFragment(AudioLoader.loadAudio(context, dataHelper?.audioCount ?: 0))
                    .doOnTerminate({ stopRefreshingAndLoadingMore() })
                    .subscribe({
                        dataHelper?.addAudioList(it)
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    private fun updateRecyclerView() {
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter.refresh()
        }
    }

    /**
     * The path is stored even when null or empty, which clears the selection and redraws without
     * building a player.
     */
    private fun switchAudio(itemId: String?) {
        dataHelper?.selectedAudioPath = itemId
        updateRecyclerView()
        dataHelper?.selectedAudioPath?.also {
            if (it.isNotEmpty()) {
                checkAudioPlayerHelper(it)
            }
        }
    }

    private fun checkAudioPlayerHelper(itemId: String) {
        // Only one player lives at a time: the old one is released, and its progress timer
        // stopped, before a new one is built for the newly selected item, and playback begins
        // later in onPrepared.
        audioPlayerHelper?.destroy()
        stopUpdatePlayedProgressTask()
        audioPlayerHelper = AudioPlayer(itemId, this)
    }

    private fun pausePlayingAudio(itemId: String?) {
        dataHelper?.also {
            // Only the selected item, and only while it is playing, can be paused. Pause events
            // for other rows, or for an item already paused, change nothing.
            if (it.playing == true && it.selectedAudioPath == itemId) {
                audioPlayerHelper?.pause()
                stopUpdatePlayedProgressTask()
                updatePlayStatus()
                updateRecyclerView()
            }
        }
    }

    /**
     * Lets callers pause the current item without knowing its path.
     */
    fun pausePlaying() {
        pausePlayingAudio(dataHelper?.selectedAudioPath)
    }

    private fun playPausedAudio(itemId: String?) {
        dataHelper?.also {
            // Requires playing to be exactly false, so a null flag, as before any playback, does
            // not resume.
            if (it.playing == false && it.selectedAudioPath == itemId) {
                audioPlayerHelper?.play()
                updatePlayStatus()
                updateRecyclerView()
                startUpdatePlayedProgressTask()
            }
        }
    }

    private fun seek(itemId: String?, progress: Int?) {
        // Seeks only the selected item. The progress value is passed to the player as a percentage
        // without a range check here.
        if (dataHelper?.selectedAudioPath == itemId) {
            audioPlayerHelper?.seekToPercent(progress)
        }
    }

    private fun startUpdatePlayedProgressTask() {
        // Ticks every 500 ms and is not bound to the fragment, so it runs until stopped
        // explicitly. onBackpressureDrop discards ticks the main thread cannot keep up with.
        updateSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updatePlayedProgress()
                    updateSelectedViewHolder()
                }, IgnoreThrowableAction())
    }

    private fun stopUpdatePlayedProgressTask() {
        // Can be called whether or not a ticker exists or is still running.
        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed) {
            updateSubscription!!.unsubscribe()
        }
    }

    private fun updatePlayStatus() {
        // player states 2, 3 and 4 count as playing
        dataHelper?.playing = (audioPlayerHelper?.state?.let {
            when (it) {
                2, 3, 4 -> true
                else -> false
            }
        } ?: false)
    }

    private fun updatePlayedProgress() {
        // Clamps the player's percentage, so 103 becomes 100. At exactly 100 the full duration is
        // stored instead of the current position, so a finished row shows the whole length.
        var playedProgress = audioPlayerHelper?.getProgress()
        if (playedProgress != null && playedProgress > 100) {
            playedProgress = 100
        }
        dataHelper?.playedProgress = playedProgress
        dataHelper?.playedDuration = (if (playedProgress == 100) {
            audioPlayerHelper?.getDuration()
        } else {
            audioPlayerHelper?.getCurrentPosition()
        })
    }

    private fun updateSelectedViewHolder() {
        findSelectedViewHolder()?.also {
            it.updateProgress(dataHelper?.playedProgress, dataHelper?.playedDuration, dataHelper?.selectedAudioPath)
        }
    }

    /**
     * Scans only the visible rows, top to bottom, and returns the first one whose play layout is
     * shown. It returns null if the layout manager is not linear or no visible row qualifies.
     */
    private fun findSelectedViewHolder(): AudioViewHolder? {
        var audioViewHolder: AudioViewHolder? = null

        recyclerView?.layoutManager?.also { layoutManager ->
            if (layoutManager is LinearLayoutManager) {
                val fromPosition = layoutManager.findFirstVisibleItemPosition()
                val toPosition = layoutManager.findLastVisibleItemPosition()

                for (position in fromPosition..toPosition) {
                    val viewHolder = recyclerView?.findViewHolderForLayoutPosition(position)
                    if (viewHolder is AudioViewHolder) {
                        if (viewHolder.isPlayLayoutVisible()) {
                            audioViewHolder = viewHolder
                            break
                        }
                    }
                }
            }
        }

        return audioViewHolder
    }

    private fun importAudio(itemId: String?) {
        // Pausing first stops the selected item if it is the one being imported and is playing;
        // otherwise it does nothing.
        pausePlayingAudio(itemId)
        audioImportHelper?.importMedia(itemId)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the player, cancels any import and stops the ticker, which is not tied to the
        // fragment lifecycle.
        audioPlayerHelper?.destroy()
        audioImportHelper?.cancelLoad()
        stopUpdatePlayedProgressTask()
    }

    /**
     * PlaybackListener 接口实现 Start
     */

    override fun onPrepared() {
        // Playback starts only once the player built in checkAudioPlayerHelper reports it is
        // ready. The flag, the rows and the ticker follow from that.
        audioPlayerHelper?.play()
        updatePlayStatus()
        updateRecyclerView()
        startUpdatePlayedProgressTask()
    }

    override fun onCompletion() {
        updatePlayStatus()
        // Reads progress one last time so the row ends at its final value rather than the last
        // tick.
        updatePlayedProgress()
        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    override fun onError(errorCode: Int) {
        // Recomputes the playing flag from the player's state and stops the ticker; the error code
        // is not used.
        updatePlayStatus()
        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    /**
     * PlaybackListener 接口实现 End
     */

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_audio_store
    }

    companion object {
        fun newInstance(): AudioStoreFragment {
            return AudioStoreFragment()
        }
    }
}
