/*
 * Shows videos in a four-column grid with pull-to-refresh and paging. One VideoStoreState is
 * created in initData and handed to the adapter, so initData must run before
 * createRecyclerAdapter. refreshData loads from 0 and replaces the stored list, while loadMoreData
 * loads from the current video count and appends. The isRefreshDataSuccessfully flag records
 * whether the last refresh completed, and onResume schedules a new refresh whenever it is not
 * true.
 */
package com.dorveria.transduck.feature.videostore.view.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager

import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.videostore.model.VideoStoreState
import com.dorveria.transduck.feature.videostore.helper.VideoLoader
import com.dorveria.transduck.feature.videostore.adapter.VideoStoreAdapter

import java.util.concurrent.TimeUnit

import rx.Observable

class VideoStoreFragment: FDSwipeRefreshListFragment<VideoStoreAdapter>() {

    companion object {
        fun newInstance(): VideoStoreFragment {
            return VideoStoreFragment()
        }
    }

    /**
     * Shared list storage: written by the loaders here and read by the adapter.
     */
    private var dataHelper: VideoStoreState? = null

    /* ------------------------------- Initializations -----------------------------------------------------------*/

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
        // Four items per row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
    }


    /* ------------------------------- Refresh and load more -----------------------------------------------------------*/

    override fun onResume() {
        super.onResume()
        // Comparing with != true also treats a null flag as not loaded, so a first visit and a
        // failed refresh both trigger a reload.
        if (isRefreshDataSuccessfully != true) {
            // Waits 300 ms, bound to the fragment, then refreshes; the subscription is tracked
            // along with the others.
            addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                    .subscribe({ _ -> refresh() }, IgnoreThrowableAction()))
        }
    }

    override fun refreshData() {
        context?.let {
            // Starts from 0, whereas loadMoreData passes the current count; the flag is set false
            // on error and true on completion, and refreshing stops either way.
            addSubscription(bindFragment(VideoLoader.loadVideos(it, 0))
                    .doOnError { _ -> isRefreshDataSuccessfully = false }
                    .doOnCompleted { isRefreshDataSuccessfully = true }
                    .doOnTerminate { stopRefreshingAndLoadingMore() }
                    .subscribe({ videos ->
                        dataHelper?.setVideoList(videos)
                        // The adapter reads from dataHelper, so redrawing it shows the replaced
                        // list.
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    override fun loadMoreData() {
        context?.let {
            // With 40 videos held, this passes 40; a null state falls back to 0.
            addSubscription(bindFragment(VideoLoader.loadVideos(it, dataHelper?.videoCount ?: 0))
                    .doOnTerminate { stopRefreshingAndLoadingMore() }
                    .subscribe({ videos->
                        if (videos.isNullOrEmpty()) {
                            // A null or empty batch ends paging for now and leaves the stored list
                            // unchanged.
                            showShortToast(it.getString(R.string.no_more_data))
                        } else {
                            dataHelper?.addVideoList(videos)
                            updateRecyclerView()
                        }
                    }, { showShortToast(it.message) }))
        }
    }

    private fun updateRecyclerView() {
        // Skips the redraw once the view or adapter is gone.
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter?.refresh()
        }
    }

    /* ------------------------------- View -----------------------------------------------------------*/


    override fun getViewLayoutId(): Int {
        return R.layout.fragment_swipe_refresh_list
    }

}
