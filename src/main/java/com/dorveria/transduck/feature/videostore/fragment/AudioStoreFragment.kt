/*
 * Shows the device's audio files as a swipe-refresh list loaded in pages, and plays one selected
 * file at a time. Bus events carrying this fragment's pageId select, pause, resume, seek or import
 * a file. Selecting a file builds a new AudioPlayer with this fragment as its listener, and
 * playback starts in onPrepared. While it plays, a 500 ms ticker copies progress into dataHelper
 * and into the visible row. dataHelper is the one state object shared with the adapter, so each
 * change to it is followed by updateRecyclerView.
 */
package com.dorveria.transduck.feature.videostore.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.preview.image.PlaybackListener
import com.dorveria.transduck.feature.videostore.helper.AudioLoader
import com.dorveria.transduck.feature.videostore.helper.MediaImportPresenter
import com.dorveria.transduck.feature.videostore.adapter.AudioStoreAdapter
import com.dorveria.transduck.feature.videostore.model.AudioStoreState
import com.dorveria.transduck.feature.videostore.model.ImportAudioEvent
import com.dorveria.transduck.feature.videostore.model.PausePlayingAudio
import com.dorveria.transduck.feature.videostore.model.PlayPausedAudio
import com.dorveria.transduck.feature.videostore.model.SeekPlayingAudioEvent
import com.dorveria.transduck.feature.videostore.model.SelectAudioEvent
import com.dorveria.transduck.feature.videostore.viewholder.AudioViewHolder
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class AudioStoreFragment : FDSwipeRefreshListFragment<AudioStoreAdapter>(), PlaybackListener {

    /**
     * Built in initData with this fragment; any running load is cancelled in onDestroy.
     */
    private var audioImportHelper: MediaImportPresenter? = null
    /**
     * Holds the list, the selected path, the playing flag and the played progress and duration;
     * the adapter reads the same object.
     */
    private var dataHelper: AudioStoreState? = null

    /**
     * Null until the first selection with a non-empty path; it is replaced on every later one.
     */
    private var audioPlayerHelper: AudioPlayer? = null

    /**
     * The ticker is kept here instead of being passed to addSubscription, so it can be stopped on
     * pause, completion, error or a switch while the fragment stays alive.
     */
    private var updateSubscription: Subscription? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_audio_store
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // It must exist before createRecyclerAdapter runs, because the adapter is handed this
        // reference.
        dataHelper = AudioStoreState()
        audioImportHelper = MediaImportPresenter(this)
    }

    override fun createRecyclerAdapter(): AudioStoreAdapter {
        return AudioStoreAdapter(dataHelper, pageId)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        recyclerView?.setBackgroundResource(R.color.color_white)
    }

    override fun initSubscription() {
        super.initSubscription()

        // Every subscription here drops events whose eventFilter differs from pageId, so other
        // pages can post the same event types without touching this list.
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
        // Comparing with true treats both null (never loaded) and false (last load failed) as a
        // reason to reload, after a 300 ms delay.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                .subscribe({ refresh() }, IgnoreThrowableAction()))
        }
    }

    /**
     * Loads from offset 0 and replaces the list. Only this load sets isRefreshDataSuccessfully:
     * true on completion, false on error, which onResume checks.
     */
    override fun refreshData() {
        context?.let {
            addSubscription(bindFragment(AudioLoader.loadAudio(it, 0))
                .doOnError { isRefreshDataSuccessfully = false }
                .doOnCompleted { isRefreshDataSuccessfully = true }
                .doOnTerminate { stopRefreshingAndLoadingMore() }
                .subscribe({
                    dataHelper?.setAudioList(it)
                    updateRecyclerView()
                }, { showShortToast(it.message) }))
        }
    }

    /**
     * The offset is the count already held, so with 20 items loaded the next page starts at 20. A
     * failure here shows a toast but leaves isRefreshDataSuccessfully as it was.
     */
    override fun loadMoreData() {
        context?.let {
            addSubscription(bindFragment(AudioLoader.loadAudio(it, dataHelper?.audioCount ?: 0))
                .doOnTerminate { stopRefreshingAndLoadingMore() }
                .subscribe({
                    dataHelper?.addAudioList(it)
                    updateRecyclerView()
                }, { showShortToast(it.message) }))
        }
    }

    /**
     * Callbacks from the player and the ticker can arrive when the list view does not exist, so
     * both references are checked first.
     */
    private fun updateRecyclerView() {
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter.refresh()
        }
    }

    /**
     * A null or empty path is still stored, so the list shows no selection, but the current player
     * is left as it is. A real path gets a new player, and playback only starts later in
     * onPrepared.
     */
    private fun switchAudio(audioPath: String?) {
        dataHelper?.selectedAudioPath = audioPath
        updateRecyclerView()

        // Read back from dataHelper, so a missing dataHelper gives null and no player is made.
        val path = dataHelper?.selectedAudioPath
        if (!path.isNullOrEmpty()) {
            checkAudioPlayerHelper(path)
        }
    }

    private fun checkAudioPlayerHelper(audioPath: String) {
        // Only one player exists at a time; the old one is released, and its progress ticker
        // stopped, before the new one takes the listener.
        audioPlayerHelper?.destroy()
        stopUpdatePlayedProgressTask()
        audioPlayerHelper = AudioPlayer(audioPath, this)
    }

    private fun pausePlayingAudio(audioPath: String?) {
        dataHelper?.let {
            // Does nothing unless the flag says playing and the path is the selected one, so pause
            // events for other rows are ignored.
            if (it.playing == true && audioPath == it.selectedAudioPath) {
                audioPlayerHelper?.pause()
                stopUpdatePlayedProgressTask()

                updatePlayStatus()
                updateRecyclerView()
            }
        }
    }

    /**
     * Pauses whatever is selected, for callers outside the event bus.
     */
    fun pausePlaying() {
        pausePlayingAudio(dataHelper?.selectedAudioPath)
    }

    private fun playPausedAudio(audioPath: String?) {
        dataHelper?.let {
            // Mirrors the pause check. The ticker is restarted here because pausing stopped it.
            if (it.playing == false && audioPath == it.selectedAudioPath) {
                audioPlayerHelper?.play()

                updatePlayStatus()
                updateRecyclerView()
                startUpdatePlayedProgressTask()
            }
        }
    }

    private fun seek(audioPath: String?, progress: Int?) {
        // progress is a percentage handed straight to the player, and it is ignored for any path
        // that is not selected.
        if (dataHelper?.selectedAudioPath == audioPath) {
            audioPlayerHelper?.seekToPercent(progress)
        }
    }

    private fun startUpdatePlayedProgressTask() {
        // Observable.interval ticks off the main thread. observeOn moves the UI updates to the
        // main thread, and onBackpressureDrop drops ticks if the main thread falls behind.
        updateSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updatePlayedProgress()
                updateSelectedViewHolder()
            }, IgnoreThrowableAction())
    }

    private fun stopUpdatePlayedProgressTask() {
        // Does nothing when no ticker was ever started or it is already stopped.
        updateSubscription?.let {
            if (!it.isUnsubscribed) {
                it.unsubscribe()
            }
        }
    }

    private fun updatePlayStatus() {
        val playStatus: Int? = audioPlayerHelper?.state
        // player states 2, 3 and 4 count as playing
        dataHelper?.playing = playStatus == 2
                || playStatus == 3
                || playStatus == 4
    }

    private fun updatePlayedProgress() {
        var progress = audioPlayerHelper?.getProgress()
        // The elvis binds tighter than the comparison, so a null progress compares as 0 and stays
        // null. A reading such as 103 is clamped to 100.
        if (progress ?: 0 > 100) {
            progress = 100
        }
        dataHelper?.playedProgress = progress

        // Below 100 the current position is stored; at exactly 100 the total duration is stored
        // instead.
        dataHelper?.playedDuration =
                if (progress != 100) audioPlayerHelper?.getCurrentPosition()
                else audioPlayerHelper?.getDuration()
    }

    private fun updateSelectedViewHolder() {
        // Only the row found below gets the new values; the rest of the list is not redrawn on
        // each tick.
        findSelectedViewHolder()?.updateProgress(dataHelper?.playedProgress,
            dataHelper?.playedDuration, dataHelper?.selectedAudioPath)
    }

    /**
     * Only rows on screen are scanned, and the first one whose play layout is visible is returned.
     * The result is null if the layout manager is not a LinearLayoutManager or no such row is
     * shown.
     */
    private fun findSelectedViewHolder(): AudioViewHolder? {
        val layoutManager =
            recyclerView?.layoutManager as? LinearLayoutManager ?: return null

        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            val audioViewHolder= recyclerView?.findViewHolderForLayoutPosition(i) as? AudioViewHolder
            if (audioViewHolder?.isPlayLayoutVisible() == true) {
                return audioViewHolder
            }
        }
        return null
    }

    private fun importAudio(audioPath: String?) {
        // Playback of this audio is paused before the import starts.
        pausePlayingAudio(audioPath)
        audioImportHelper?.importMedia(audioPath)
    }

    override fun onDestroy() {
        // The player, the import and the progress ticker are all released so that nothing
        // calls back into a destroyed fragment.
        super.onDestroy()
        audioPlayerHelper?.destroy()
        audioImportHelper?.cancelLoad()
        stopUpdatePlayedProgressTask()
    }

    override fun onPrepared() {
        // Playback starts as soon as the player is ready, then the flag, the list and the ticker
        // follow.
        audioPlayerHelper?.play()

        updatePlayStatus()
        updateRecyclerView()
        startUpdatePlayedProgressTask()
    }

    override fun onCompletion() {
        // Progress is read once more so the row shows the final value before the ticker stops.
        updatePlayStatus()
        updatePlayedProgress()

        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    override fun onError(errorCode: Int) {
        // The playing flag is re-read from the player and the ticker stops; no message is shown.
        updatePlayStatus()
        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    companion object {

        fun newInstance(): AudioStoreFragment {
            return AudioStoreFragment()
        }
    }
}
