/*
 * Shows a swipe-to-refresh, paged list of one author's videos, driven by events from RxBus. An
 * AuthorInfoEvent stores the author id in the data helper and starts a refresh. Refresh and
 * load-more both go through retrieveData, which requests a page from VideoApi on the IO scheduler
 * and lets PageHelper update its page state on each emitted result. Refreshed lists replace the
 * helper's videos and further pages are appended. A LikeStateEvent for the same author changes one
 * video's like state, and each of these changes then notifies the adapter. initData must create
 * the data helper before the adapter is built.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.os.Bundle
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.api.service.VideoApi
import com.dorveria.transduck.api.model.VideoItem
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.helper.PageHelper
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.account.model.helper.AuthorVideoDataHelper
import com.dorveria.transduck.feature.account.data.event.AuthorInfoEvent
import com.dorveria.transduck.feature.account.view.adapter.AuthorVideoListAdapter
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.homepage.data.event.LikeStateEvent
import rx.Observable
import rx.schedulers.Schedulers

class AuthorVideoListFragment : FDSwipeRefreshListFragment<AuthorVideoListAdapter>() {

    companion object {
        fun create(): AuthorVideoListFragment {
            return AuthorVideoListFragment()
        }
    }

    /**
     * Created in initData. The adapter and every handler read the videos and the author id from
     * this one helper, so it holds the list state shared between network results and bus events.
     */
    private var dataHelper: AuthorVideoDataHelper? = null

    /**
     * Tracks paging: retrieveData asks it for the page to request and updates it after each
     * emitted page.
     */
    private val pageHelper = PageHelper<VideoItem>()

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        dataHelper = AuthorVideoDataHelper()
    }

    override fun initSubscription() {
        super.initSubscription()
        // 订阅作者信息
        addSubscription(bindFragment(RxBus.toObservable(AuthorInfoEvent::class.java))
                .subscribe({
                    handleAuthorInfo(it)
                }, IgnoreThrowableAction()))
        // 订阅点赞状态
        addSubscription(bindFragment(RxBus.toObservable(LikeStateEvent::class.java))
                .filter {
                    // Like events for other authors are dropped; while no author id is set this
                    // compares null with the event's authorId.
                    isSameAuthor(it)
                }
                .subscribe({
                    handleLikeState(it)
                }, IgnoreThrowableAction()))
    }

    override fun createRecyclerAdapter(): AuthorVideoListAdapter {
        // dataHelper must already have been set by initData, or the !! throws. The second argument
        // is the parent fragment's hash code, or 0 when this fragment has no parent.
        return AuthorVideoListAdapter(dataHelper!!, parentFragment?.hashCode() ?: 0)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        recyclerView.setBackgroundResource(R.color.color_white)
    }

    override fun refreshData() {
        // Success is reported only on completion and failure only on error. Stopping the refresh
        // and load-more indicators is tied to unsubscription rather than to either outcome.
        addSubscription(bindFragment(retrieveData(true))
                .doOnUnsubscribe {
                    stopRefreshingAndLoadingMore()
                }
                .doOnCompleted {
                    setRefreshDataSuccessfully(true)
                }
                .doOnError {
                    setRefreshDataSuccessfully(false)
                }
                .subscribe({
                    handleRefreshedList(it)
                }, ToastErrorHandler(this@AuthorVideoListFragment)))
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_swipe_refresh_list
    }

    override fun loadMoreData() {
        addSubscription(bindFragment(retrieveData(false))
                .doOnUnsubscribe {
                    stopRefreshingAndLoadingMore()
                }
                .subscribe({
                    handleMoreList(it)
                }, ToastErrorHandler(this)))
    }

    private fun isSameAuthor(it: LikeStateEvent): Boolean {
        return dataHelper?.getAuthorId() == it.authorId
    }

    private fun handleAuthorInfo(it: AuthorInfoEvent) {
        // The author id is stored before refresh() so that the request built in retrieveData asks
        // for the new author's videos.
        dataHelper?.setAuthorId(it.authorId)
        refresh()
    }

    private fun handleLikeState(it: LikeStateEvent) {
        dataHelper?.updateLikeState(it.videoId, it.isLike)
        updateRecyclerView()
    }

    private fun handleRefreshedList(videos: List<VideoItem>) {
        dataHelper?.setVideos(videos)
        updateRecyclerView()
    }

    private fun handleMoreList(videos: List<VideoItem>?) {
        // A null or empty page is treated as the end of the list: nothing is appended and only the
        // no-more-data toast is shown.
        if (videos != null && videos.isNotEmpty()) {
            dataHelper?.appendVideos(videos)
            updateRecyclerView()
        } else {
            showShortToast(getString(R.string.no_more_data))
        }
    }

    private fun retrieveData(refresh: Boolean): Observable<List<VideoItem>> {
        // The page is read before the request and updated only in doOnNext, so a request that
        // fails without emitting leaves the paging state as it was.
        val page = pageHelper.getPage(refresh)
        val pageSize = pageHelper.getPageSize()
        // The author id is still null here if no AuthorInfoEvent has arrived yet.
        return RetrofitClient.getInstance()
                .createService(VideoApi::class.java)
                .fetchVideos(null, dataHelper?.getAuthorId(), page, pageSize)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    pageHelper.updatePage(refresh, it)
                }
    }

    private fun updateRecyclerView() {
        // 改变Recycler 视图
        if (recyclerView != null && recyclerAdapter != null) {
            recyclerAdapter.notifyDataChanged()
        }
    }
}
