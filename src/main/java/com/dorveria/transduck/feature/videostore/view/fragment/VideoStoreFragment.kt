package com.dorveria.transduck.feature.videostore.view.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager

import com.dorveria.transduck.R
import com.dorveria.transduck.common.error.log.ErrorLogger
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.videostore.data.VideoDataHelper
import com.dorveria.transduck.feature.videostore.data.repository.VideoRepository
import com.dorveria.transduck.feature.videostore.view.adapter.VideoRecyclerAdapter

import java.util.concurrent.TimeUnit

import rx.Observable

class VideoStoreFragment: FDSwipeRefreshListFragment<VideoRecyclerAdapter>() {

    companion object {
        fun newInstance(): VideoStoreFragment {
            return VideoStoreFragment()
        }
    }

    private var dataHelper: VideoDataHelper? = null

    /* ------------------------------- Initializations -----------------------------------------------------------*/

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        dataHelper = VideoDataHelper()
    }

    override fun createRecyclerAdapter(): VideoRecyclerAdapter {
        return VideoRecyclerAdapter(dataHelper)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        recyclerView.setBackgroundResource(R.color.color_white)
        // Four columns per row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
    }


    /* ------------------------------- Refresh and load more -----------------------------------------------------------*/

    override fun onResume() {
        super.onResume()
        // A refresh is retried on each resume until one succeeds; the 300 ms delay is bound to the
        // fragment, so it ends with it.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                    .a({ _ -> refresh() }, ErrorLogger()))
        }
    }

    override fun refreshData() {
        context?.let {
            // Refresh always restarts at offset 0 and replaces the data instead of appending.
            addSubscription(bindFragment(VideoRepository.fetchVideos(it, 0))
                    .a { _ -> isRefreshDataSuccessfully = false }
                    .a { isRefreshDataSuccessfully = true }
                    .c { stopRefreshingAndLoadingMore() }
                    .a({ videos ->
                        dataHelper?.setData(videos)
                        updateRecyclerView()
                    }, { showShortToast(it.message) }))
        }
    }

    override fun loadMoreData() {
        context?.let {
            // The offset is the current item count, e.g. 40 loaded items fetch from 40; with no
            // helper it falls back to 0.
            addSubscription(bindFragment(VideoRepository.fetchVideos(it, dataHelper?.count() ?: 0))
                    .c { stopRefreshingAndLoadingMore() }
                    .a({ videos->
                        if (videos.isNullOrEmpty()) {
                            showShortToast(it.getString(R.string.no_more_data))
                        } else {
                            dataHelper?.addData(videos)
                            updateRecyclerView()
                        }
                    }, { showShortToast(it.message) }))
        }
    }

    private fun updateRecyclerView() {
        // Nothing is notified before the list view and adapter exist, so early results are stored
        // but not drawn yet.
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter?.notifyDataChanged()
        }
    }

    /* ------------------------------- View -----------------------------------------------------------*/


    override fun getViewLayoutId(): Int {
        return R.layout.fragment_swipe_refresh_list
    }

}
