package com.dorveria.transduck.feature.videostore.view.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.util.log.ErrorLogger
import com.dorveria.transduck.common.util.event.EventBus
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.audio.helper.AudioPlayerHelper
import com.dorveria.transduck.feature.preview.callback.AudioPlayerCallback
import com.dorveria.transduck.feature.videostore.data.AudioImportEvent
import com.dorveria.transduck.feature.videostore.data.AudioStoreDataHelper
import com.dorveria.transduck.feature.videostore.data.PausePlayingEvent
import com.dorveria.transduck.feature.videostore.data.PlayPausedEvent
import com.dorveria.transduck.feature.videostore.data.SeekEvent
import com.dorveria.transduck.feature.videostore.data.SwitchAudioEvent
import com.dorveria.transduck.feature.videostore.data.helper.AudioImportHelper
import com.dorveria.transduck.feature.videostore.data.helper.VideoStoreRepository
import com.dorveria.transduck.feature.videostore.view.adapter.AudioStoreAdapter
import com.dorveria.transduck.feature.videostore.view.viewholder.AudioStoreViewHolder
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * 媒体库-Audio 列表
 */
class AudioStoreFragment : FDSwipeRefreshListFragment<AudioStoreAdapter>(), AudioPlayerCallback {

    private var dataHelper: AudioStoreDataHelper? = null
    private var audioImportHelper: AudioImportHelper? = null
    private var audioPlayerHelper: AudioPlayerHelper? = null
    private var updateSubscription: Subscription? = null

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        dataHelper = AudioStoreDataHelper()
        audioImportHelper = AudioImportHelper(this)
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
        audioImportHelper?.clearView()
    }

    override fun initSubscription() {
        super.initSubscription()

        // Each event is handled only when its pageId matches this fragment, so several audio lists
        // can share the event bus without reacting to one another.
        addSubscription(bindFragment(EventBus.toObservable(SwitchAudioEvent::class.java))
                .a { pageId == it.pageId }
                .a({ switchAudio(it.itemId) }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(PausePlayingEvent::class.java))
                .a { pageId == it.pageId }
                .a({ pausePlayingAudio(it.itemId) }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(PlayPausedEvent::class.java))
                .a { pageId == it.pageId }
                .a({ playPausedAudio(it.itemId) }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(SeekEvent::class.java))
                .a { pageId == it.pageId }
                .a({ seek(it.itemId, it.progress) }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(AudioImportEvent::class.java))
                .a { pageId == it.pageId }
                .a({ importAudio(it.itemId) }, ErrorLogger()))
    }

    override fun onResume() {
        super.onResume()
        // Refreshes again after a short delay whenever the last load did not succeed; the flag is
        // cleared when a load starts and set only on success.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.b(300, TimeUnit.MILLISECONDS))
                    .a({ refresh() }, ErrorLogger()))
        }
    }

    override fun refreshData() {
        context?.also { context ->
            addSubscription(bindFragment(VideoStoreRepository.loadAudioItems(context, 0))
                    .a { isRefreshDataSuccessfully = false }
                    .a { isRefreshDataSuccessfully = true }
                    .c({ stopRefreshingAndLoadingMore() })
                    .a({
                        dataHelper?.setItems(it)
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    override fun loadMoreData() {
        context?.also { context ->
            addSubscription(bindFragment(VideoStoreRepository.loadAudioItems(context, dataHelper?.itemCount() ?: 0))
                    .c({ stopRefreshingAndLoadingMore() })
                    .a({
                        dataHelper?.addItems(it)
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    private fun updateRecyclerView() {
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter.refreshItems()
        }
    }

    private fun switchAudio(itemId: String?) {
        dataHelper?.selectItem(itemId)
        updateRecyclerView()
        dataHelper?.selectedItemId()?.also {
            // An empty selected id means nothing is selected, so no player is created.
            if (it.isNotEmpty()) {
                checkAudioPlayerHelper(it)
            }
        }
    }

    private fun checkAudioPlayerHelper(itemId: String) {
        // Only one player lives at a time: the old one is released before a new one is built for
        // the newly selected item, and playback begins later in onPrepared.
        audioPlayerHelper?.release()
        audioPlayerHelper = AudioPlayerHelper(itemId, this)
    }

    private fun pausePlayingAudio(itemId: String?) {
        dataHelper?.also {
            // Pausing applies only to the selected item while it is playing, so a stale or
            // duplicate event for another item, or a second pause, changes nothing.
            if (it.isPlaying() == true && it.selectedItemId() == itemId) {
                audioPlayerHelper?.pause()
                stopUpdatePlayedProgressTask()
                updatePlatStatus()
                updateRecyclerView()
            }
        }
    }

    fun pausePlaying() {
        pausePlayingAudio(dataHelper?.selectedItemId())
    }

    private fun playPausedAudio(itemId: String?) {
        dataHelper?.also {
            // Resuming is allowed only for the selected item when it is known to be not playing; a
            // null playing state never matches false, so nothing starts before a player exists.
            if (it.isPlaying() == false && it.selectedItemId() == itemId) {
                audioPlayerHelper?.start()
                updatePlatStatus()
                updateRecyclerView()
                startUpdatePlayedProgressTask()
            }
        }
    }

    private fun seek(itemId: String?, progress: Int?) {
        if (dataHelper?.selectedItemId() == itemId) {
            audioPlayerHelper?.seekTo(progress)
        }
    }

    private fun startUpdatePlayedProgressTask() {
        // The previous updateSubscription is overwritten without being unsubscribed, so callers
        // stop the old task first, or rely on the player not being playing, to avoid two timers
        // driving the same view holder.
        updateSubscription = Observable.a(500, TimeUnit.MILLISECONDS)
                .e()
                .a(AndroidSchedulers.mainThread())
                .a({
                    updatePlayedProgress()
                    updateSelectedViewHolder()
                }, ErrorLogger())
    }

    private fun stopUpdatePlayedProgressTask() {
        // Stopping is a no-op when no progress task was started or it is already unsubscribed, so
        // pause, completion, error and destroy may each call this freely.
        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed) {
            updateSubscription!!.unsubscribe()
        }
    }

    private fun updatePlatStatus() {
        // player states 2, 3 and 4 count as playing
        dataHelper?.setPlaying(audioPlayerHelper?.playState()?.let {
            // Only player states 2, 3 and 4 mark the list as playing; any other state, or no
            // player at all, is stored as not playing.
            when (it) {
                2, 3, 4 -> true
                else -> false
            }
        } ?: false)
    }

    private fun updatePlayedProgress() {
        var playedProgress = audioPlayerHelper?.playedProgress()
        // The player can report progress above 100, so it is clamped; at exactly 100 the position
        // shown is the full duration rather than the current position, so a finished track reads
        // as complete.
        if (playedProgress != null && playedProgress > 100) {
            playedProgress = 100
        }
        dataHelper?.setPlayedProgress(playedProgress)
        dataHelper?.setPlayedPosition(if (playedProgress == 100) {
            audioPlayerHelper?.duration()
        } else {
            audioPlayerHelper?.currentPosition()
        })
    }

    private fun updateSelectedViewHolder() {
        findSelectedViewHolder()?.also {
            it.bindProgress(dataHelper?.playedProgress(), dataHelper?.playedPosition(), dataHelper?.selectedItemId())
        }
    }

    private fun findSelectedViewHolder(): AudioStoreViewHolder? {
        var audioViewHolder: AudioStoreViewHolder? = null

        recyclerView?.layoutManager?.also { layoutManager ->
            if (layoutManager is LinearLayoutManager) {
                val fromPosition = layoutManager.findFirstVisibleItemPosition()
                val toPosition = layoutManager.findLastVisibleItemPosition()

                // Only visible rows are searched; if the selected row is scrolled out of view no
                // holder is found and the progress tick updates data only.
                for (position in fromPosition..toPosition) {
                    val viewHolder = recyclerView?.findViewHolderForLayoutPosition(position)
                    if (viewHolder is AudioStoreViewHolder) {
                        if (viewHolder.isSelectedItem()) {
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
        // Playback of this item is paused before import so the player is not running while the
        // import helper handles the same item.
        pausePlayingAudio(itemId)
        audioImportHelper?.importAudio(itemId)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The player, import helper and progress timer are freed here because the timer
        // subscription is not added through addSubscription and would otherwise keep ticking.
        audioPlayerHelper?.release()
        audioImportHelper?.release()
        stopUpdatePlayedProgressTask()
    }

    /**
     * AudioPlayerCallback 接口实现 Start
     */

    override fun onPrepared() {
        // Starts playback as soon as the player is ready, then syncs the playing flag and list
        // before progress polling begins.
        audioPlayerHelper?.start()
        updatePlatStatus()
        updateRecyclerView()
        startUpdatePlayedProgressTask()
    }

    override fun onCompletion() {
        updatePlatStatus()
        // One last progress update after completion so the row shows the final position before
        // polling stops.
        updatePlayedProgress()
        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    override fun onError(errorCode: Int) {
        updatePlatStatus()
        updateRecyclerView()
        stopUpdatePlayedProgressTask()
    }

    /**
     * AudioPlayerCallback 接口实现 End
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
