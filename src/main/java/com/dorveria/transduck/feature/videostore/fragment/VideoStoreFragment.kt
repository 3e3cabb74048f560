/*
 * Shows device videos in a four-column grid with pull-to-refresh and load-more. The fragment and
 * its adapter share one VideoStoreState: refreshData replaces its list from offset 0, and
 * loadMoreData appends a page starting at the current count. After either, updateRecyclerView asks
 * the adapter to redraw. Through isRefreshDataSuccessfully, onResume retries the refresh until one
 * completes.
 */
package com.dorveria.transduck.feature.videostore.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.videostore.adapter.VideoStoreAdapter
import com.dorveria.transduck.feature.videostore.helper.VideoLoader
import com.dorveria.transduck.feature.videostore.model.VideoStoreState
import rx.Observable
import java.util.concurrent.TimeUnit

class VideoStoreFragment : FDSwipeRefreshListFragment<VideoStoreAdapter>() {

    companion object {
        fun create(): VideoStoreFragment = VideoStoreFragment()
    }

    /**
     * Created in initData and passed to the adapter, so both read the same list.
     */
    private var dataHelper: VideoStoreState? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_swipe_refresh_list
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        dataHelper = VideoStoreState()
    }

    override fun createRecyclerAdapter(): VideoStoreAdapter {
        return VideoStoreAdapter(dataHelper)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        recyclerView.setBackgroundResource(R.color.color_white)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
    }

    override fun onResume() {
        super.onResume()
        // Written as != true so that a null flag, before any refresh has run, also triggers a
        // refresh.
        if (isRefreshDataSuccessfully != true) {
            // The timer emits once after 300 ms and then starts refresh(); errors are ignored.
            addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                    .subscribe({
                        refresh()
                    }, IgnoreThrowableAction()))
        }
    }

    override fun refreshData() {
        val context = context
        if (context != null) {
            // Offset 0 loads from the start, and the result replaces the stored list instead of
            // extending it.
            addSubscription(bindFragment(VideoLoader.loadVideos(context, 0))
                    .doOnError { _ ->
                        isRefreshDataSuccessfully = false
                    }
                    .doOnCompleted { ->
                        isRefreshDataSuccessfully = true
                    }
                    .doOnTerminate {
                        // doOnTerminate runs after either error or completion, so the spinner
                        // stops in both cases. The success flag itself is set only by the two
                        // handlers above.
                        stopRefreshingAndLoadingMore()
                    }
                    .subscribe({
                        videoList ->
                        dataHelper?.setVideoList(videoList)
                        updateRecyclerView()
                    }, { e ->
                        showShortToast(e.message)
                    }))
        }
    }

    override fun loadMoreData() {
        val context = context
        if (context != null) {
            // The offset is the number of videos already held. With 40 loaded, the next page is
            // requested from 40. A null dataHelper falls back to 0.
            addSubscription(bindFragment(VideoLoader.loadVideos(context, offset = dataHelper?.videoCount ?: 0))
                    .doOnTerminate {
                        stopRefreshingAndLoadingMore()
                    }
                    .subscribe({
                        videoList ->
                        if (videoList != null && videoList.isNotEmpty()) {
                            dataHelper?.addVideoList(videoList)
                            updateRecyclerView()
                        } else {
                            showShortToast(context.getString(R.string.no_more_data))
                        }
                    }, { e ->
                        showShortToast(e.message)
                    }))
        }
    }

    private fun updateRecyclerView() {
        // Guards against a call arriving when no view or adapter is present.
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter.refresh()
        }
    }
}
