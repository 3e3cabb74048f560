/*
 * Drives a vertically paged, full-screen video feed. A paging layout manager reports page changes,
 * and the fragment then plays the holder at the new position, releases the one it left and reports
 * how long that video was watched. Items live in one VideoDataHelper that the adapter and this
 * fragment share: a pull refresh replaces them, and a preload appends the next batch of six. Bus
 * events drive playback, follow, like, share and download updates, and most are filtered to this
 * page's id. Each handler updates the helper first and then redraws only the matching visible
 * holder.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.api.service.RecommendApi
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.view.builder.AutoDismissDialogBuilder
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.data.event.AuthorInfoEvent
import com.dorveria.transduck.feature.account.data.api.FollowApi
import com.dorveria.transduck.feature.homepage.data.helper.VideoDataHelper
import com.dorveria.transduck.feature.homepage.data.event.AuthorFollowEvent
import com.dorveria.transduck.feature.homepage.data.event.DataSyncEvent
import com.dorveria.transduck.feature.homepage.data.event.DownloadCompleteEvent
import com.dorveria.transduck.feature.homepage.data.event.LikeStateEvent
import com.dorveria.transduck.feature.homepage.data.event.LikeVideoEvent
import com.dorveria.transduck.feature.homepage.data.event.PlayVideoEvent
import com.dorveria.transduck.feature.homepage.data.event.RefreshListEvent
import com.dorveria.transduck.feature.homepage.data.event.VideoShareEvent
import com.dorveria.transduck.feature.homepage.data.api.HomepageTracker
import com.dorveria.transduck.feature.homepage.view.adapter.FeedAdapter
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment
import com.dorveria.transduck.feature.homepage.view.layoutmanager.PageChangeListener
import com.dorveria.transduck.feature.homepage.view.layoutmanager.ViewPagerLayoutManager
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.homepage.view.viewholder.VideoViewHolder
import com.dorveria.transduck.feature.main.model.event.FragmentHideEvent
import com.dorveria.transduck.feature.account.data.event.FollowStateEvent
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RecommendWordDanceFeedFragment : FDSwipeRefreshListFragment<FeedAdapter>() {

    /**
     * Shared item list read by the adapter, the preload checks and the like, follow and share
     * updates. It is null until initData runs, so createRecyclerAdapter depends on initData having
     * run first.
     */
    private var dataHelper: VideoDataHelper? = null

    /**
     * Index of the page currently playing. Release, play, redraws and play tracking all find their
     * item or holder through it, and only onPageSelected moves it.
     */
    private var currentPosition: Int = 0

    /**
     * Null until a refresh runs. It is true when a list-origin RefreshListEvent started the
     * refresh and false after a pull refresh; onPageReset pauses on true and plays otherwise.
     */
    private var isRefreshFromList: Boolean? = null

    /**
     * Set by loadMoreData so that the end of the next preload stops the loading indicator and
     * steps the feed forward one page.
     */
    private var isLoadingMore = false

    /**
     * True while a preload request is running, so that loadMoreData does not start a second
     * request alongside it.
     */
    private var isPreLoading = false

    /**
     * Last value read from the is_wordlist_show preference for this page; when true, visibility
     * changes stop the video instead of playing it.
     */
    private var isShowWordList: Boolean? = null

    companion object {

        /**
         * Used as the tracking screen name and passed to the follow, like and share calls.
         */
        private const val PAGE_NAME = "世界"

        fun create(): RecommendWordDanceFeedFragment {
            return RecommendWordDanceFeedFragment()
        }
    }

    /**
     * Registers one bus subscription per event type, each bound to the fragment. Errors go to
     * IgnoreThrowableAction, so a failing handler does not raise an unhandled error.
     */
    override fun initSubscription() {
        super.initSubscription()
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(RefreshListEvent::class.java)
                ).subscribe(
                        Action1<RefreshListEvent> { e ->
                            if (e.isFromList) {
                                // The flag is set before refreshing so that the page reset that
                                // follows pauses the current holder instead of starting playback.
                                isRefreshFromList = true
                                internalRefreshData()
                            } else {
                                // Other sources only append the next batch and leave the shown
                                // items in place.
                                preLoad()
                            }
                        },
                        IgnoreThrowableAction()
                )
        )

        // Scrolls to the item with the event's video id; a null or unknown id leaves the position
        // as it is.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(PlayVideoEvent::class.java)
                ).subscribe(
                        Action1<PlayVideoEvent> { e ->
                            playVideo(e.videoId)
                        },
                        IgnoreThrowableAction()
                )
        )

        // Showing or hiding the host plays or stops the current video, and the event's source
        // becomes the release reason.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(FragmentHideEvent::class.java)
                ).subscribe(
                        Action1<FragmentHideEvent> { e ->
                            updateExoVideoPlayerView(!e.isHidden, e.source)
                        },
                        IgnoreThrowableAction()
                )
        )

        // Only requests for this page's id are handled, so other feed pages ignore them.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(AuthorFollowEvent::class.java)
                ).filter(
                        Func1<AuthorFollowEvent, Boolean> { e -> pageId == e.pageId }
                ).subscribe(
                        Action1<AuthorFollowEvent> { e ->
                            if (e.isFollow) {
                                performFollowAuthor(e.authorId, e.avatar, e.nickname,
                                        e.description, e.followersCount, e.followingCount, e.source)
                            } else {
                                performUnFollowAuthor(e.authorId, e.nickname)
                            }
                        },
                        IgnoreThrowableAction()
                )
        )

        // Not filtered by page, so a follow made anywhere updates this feed's data and its button.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(FollowStateEvent::class.java)
                ).subscribe(
                        Action1<FollowStateEvent> { e ->
                            dataHelper?.updateFollowState(e.authorId, e.isFollowed)
                            updateFollowButton(e.authorId)
                        },
                        IgnoreThrowableAction()
                )
        )

        // Like and unlike requests for this page only; they are sent through HomepageTracker.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(LikeVideoEvent::class.java)
                ).filter(
                        Func1<LikeVideoEvent, Boolean> { e -> pageId == e.pageId }
                ).subscribe(
                        Action1<LikeVideoEvent> { e ->
                            if (e.isLike) {
                                performLikeVideo(e.authorId, e.videoId, e.title,
                                        e.likeCount, e.playCount, e.cover, e.url)
                            } else {
                                performUnLikeVideo(e.authorId, e.videoId, e.title,
                                        e.likeCount, e.playCount, e.cover, e.url)
                            }
                        },
                        IgnoreThrowableAction()
                )
        )

        // The helper is updated first, because updateLikeButton reads the liked flag and the count
        // back from the adapter item.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(LikeStateEvent::class.java)
                ).subscribe(
                        Action1<LikeStateEvent> { e ->
                            dataHelper?.updateLikeState(e.videoId, e.isLike)
                            updateLikeButton(e.authorId, e.videoId)
                        },
                        IgnoreThrowableAction()
                )
        )

        // Opens the share dialog with the event's selection, its played seconds and its duration.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(ShareEvent::class.java)
                ).filter(
                        Func1<ShareEvent, Boolean> { e -> e.pageId == pageId }
                ).subscribe(
                        Action1<ShareEvent> { e ->
                            ShareDialogFragment.createWithArgs(PAGE_NAME, pageId, e.selection, e.playedSeconds, e.duration).show()
                        },
                        IgnoreThrowableAction()
                )
        )

        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(VideoShareEvent::class.java)
                ).subscribe(
                        Action1<VideoShareEvent> { e ->
                            if (dataHelper?.updateShareVideoCount(e.videoId) == true) {
                                // Visible holders are redrawn only when the helper reports that it
                                // changed a count.
                                updateShareButton(e.videoId)
                            }
                        },
                        IgnoreThrowableAction()
                )
        )

        // Download results for this page only.
        addSubscription(
                bindFragment(
                        RxBus
                                .toObservable(DownloadCompleteEvent::class.java)
                ).filter(
                        Func1<DownloadCompleteEvent, Boolean> { e -> e.pageId == pageId }
                ).subscribe(
                        Action1<DownloadCompleteEvent> { e ->
                            handleDownloadVideoComplete(e)
                        },
                        IgnoreThrowableAction()
                )
        )
    }

    private fun handleDownloadVideoComplete(event: DownloadCompleteEvent) {
        if (event.isSuccess) {
            // The saved file is passed to the media scanner so it shows up in the gallery. The
            // success dialog appears only after the scan callback fires, posted to the main thread
            // as the scanner answers on a thread of its own, and it closes after 3000 ms.
            MediaScannerConnection.scanFile(context, arrayOf(event.path), arrayOf("video/mp4"))
            { _, _ ->
                Handler(Looper.getMainLooper()).post {
                    // Dialog built from the export layout, with its title set to the
                    // save-to-gallery string.
                    AutoDismissDialogBuilder()
                            .setLayoutResId(R.layout.dialog_fragment_export_successfully)
                            .setText(
                                    R.id.text_view_title,
                                    R.string.save_to_gallery
                            )
                            .setDismissTime(3000)
                            .create()
                            .show()
                }
            }
        } else {
            // A failed download shows a short toast; no scan and no dialog follow.
            showShortToast("下载失败")
        }
    }

    /**
     * Creates the shared helper before the adapter is built and sets the screen name used for view
     * tracking.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)

        dataHelper = VideoDataHelper()

        SA_APP_VIEW_SCREEN_HELPER.screenName = PAGE_NAME
    }

    override fun createRecyclerAdapter(): FeedAdapter {
        // The adapter receives the same helper instance, so items that this fragment replaces or
        // appends are what it shows. The non-null assertion throws if initData has not run.
        return FeedAdapter(dataHelper!!, pageId, SA_APP_VIEW_SCREEN_HELPER)
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        // Vertical paging manager: each item fills the screen, and page events go to the listener
        // set below.
        val layoutManager = ViewPagerLayoutManager(context, OrientationHelper.VERTICAL)

        recyclerView.let {
            it.layoutManager = layoutManager
        }

        layoutManager.pageChangeListener = object: PageChangeListener {

            // After a pull refresh, or before any refresh, the holder at currentPosition plays.
            // After a list refresh it is paused instead.
            override fun onPageReset() {
                if (isRefreshFromList != true) {
                    playViewHolder(false)
                } else {
                    updatePauseView()
                }
            }

            override fun onPageRelease(isSlideUp: Boolean, position: Int) {
                // Only the page that was playing is released; release calls for other positions do
                // nothing.
                if (position == currentPosition) {
                    releaseViewHolder(isSlideUp)
                }
            }

            override fun onPageSelected(position: Int, isSlideUp: Boolean) {
                // Selecting the page that is already current is ignored, so its video does not
                // restart.
                if (position != currentPosition) {
                    // Direction comes from the positions rather than from the argument: moving
                    // from page 2 to page 3 gives true, and from 3 to 2 gives false.
                    val isSlideUp = position > currentPosition
                    currentPosition = position
                    playViewHolder(isSlideUp)
                    // 预加载
                    dataHelper?.let {
                        val lastIndex = it.items.size - 1
                        // With 6 items, lastIndex is 5, so the fetch starts on reaching position
                        // 4, one page before the end.
                        if (currentPosition == lastIndex - 1) {
                            preLoad()
                        }
                    }
                }
            }
        }

        // Initial playback follows userVisibleHint, so a feed created while hidden does not start
        // playing.
        updateExoVideoPlayerView(userVisibleHint)
    }

    /**
     * Stops the holder at currentPosition, tags the stop with the slide direction and reports its
     * play times. It relies on currentPosition still naming the page being released.
     */
    private fun releaseViewHolder(isSlideUp: Boolean) {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        layoutManager?.let { manager ->
            val viewHolder = recyclerView.findViewHolderForLayoutPosition(currentPosition)
            val videoViewHolder = viewHolder as? VideoViewHolder
            videoViewHolder?.release(currentPosition, getSlideFlag(isSlideUp))
            // Nothing is tracked when no holder is bound at that position, because the times are
            // then null.
            postUserPlayedInfo(videoViewHolder?.getPlayStartTime(), videoViewHolder?.getPlayEndTime())
        }
    }

    /**
     * Plays the holder at currentPosition if it is laid out. The author info of that item is
     * posted even when no holder was found.
     */
    private fun playViewHolder(isSlideUp: Boolean) {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.let { _ ->
            val viewHolder = recyclerView.findViewHolderForLayoutPosition(currentPosition)
            val videoViewHolder = viewHolder as? VideoViewHolder
            videoViewHolder?.play(currentPosition)
        }
        // Listeners learn the author of the new page, including whether it is followed.
        postVideoAuthorChangedEvent(recyclerAdapter?.getItem(currentPosition))
    }

    private fun updatePauseView() {
        // Pauses only when a single page fills the screen; between pages no holder is returned and
        // nothing happens.
        findCurrentViewHolder()
                ?.let {
                    it.pause()
                }
    }

    private fun postVideoAuthorChangedEvent(item: ShareItem?) {
        item?.let {
            val accountId = it.authorId
            val avatar = it.avatar
            val nickname = it.nickname
            // A missing followed flag is sent as not followed.
            val isFollow = it.followed ?: false
            RxBus.post(
                    AuthorInfoEvent(
                            accountId,
                            avatar,
                            nickname,
                            isFollow
                    )
            )
        }
    }

    /**
     * Stopping the fragment releases and pauses the current video with the default source others.
     */
    override fun onStop() {
        super.onStop()

        updateExoVideoPlayerView(false)
    }

    override fun onResume() {
        super.onResume()

        // When the last refresh failed or none has succeeded yet, a refresh is started 300 ms
        // later. The timer is bound to the fragment, so it is dropped if the fragment goes away
        // first.
        if (isRefreshDataSuccessfully() != true) {
            addSubscription(
                    bindFragment(
                            Observable
                                    .timer(300, TimeUnit.MILLISECONDS)
                    ).subscribe(
                            Action1<Long> { _ ->
                                refresh()
                            },
                            IgnoreThrowableAction()
                    )
            )
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_recommend_word_dance_feed
    }

    /**
     * A pull refresh clears the list-origin flag, so the next page reset plays the video.
     */
    override fun refreshData() {
        isRefreshFromList = false
        internalRefreshData()
    }

    /**
     * Replaces the whole list with a new batch. doOnTerminate stops both indicators on success and
     * on error, and the success flag checked by onResume follows the outcome. Both branches post
     * DataSyncEvent(true) with the JSON of the helper's whole list. On error this is the unchanged
     * old list, or an empty string if the list is empty.
     */
    private fun internalRefreshData() {
        addSubscription(
                bindFragment(
                        retrieveDataObservable()
                ).doOnTerminate(Action0 {
                    stopRefreshingAndLoadingMore()
                }).doOnCompleted(Action0 {
                    setRefreshDataSuccessfully(true)
                }).doOnError {
                    setRefreshDataSuccessfully(false)
                }.subscribe(
                        Action1<List<ShareItem>> { list ->
                            dataHelper?.replaceItems(list)
                            val jsonData = getJsonData()
                            RxBus.post(DataSyncEvent(true, jsonData))
                            // Redrawing happens after the sync event has been posted.
                            updateRecyclerView()
                        },
                        Action1<Throwable> {
                            val jsonData = getJsonData()
                            RxBus.post(DataSyncEvent(true, jsonData))
                        }
                )
        )
    }

    /**
     * If a preload is already running, its completion handles the indicator and the step forward,
     * so no second request is made.
     */
    override fun loadMoreData() {
        isLoadingMore = true
        if (!isPreLoading) {
            preLoad()
        }
    }

    /**
     * Appends the next batch. On success it posts DataSyncEvent(false) carrying only the new items
     * as JSON; on error it posts false with an empty string. Both flags are cleared when the
     * request ends.
     */
    private fun preLoad() {
        isPreLoading = true
        addSubscription(
                bindFragment(
                        retrieveDataObservable()
                ).doOnTerminate(Action0 {
                    if (isLoadingMore) {
                        stopRefreshingAndLoadingMore()
                        dataHelper?.let {
                            // The items were appended in onNext before this runs. With 6 items,
                            // position 5 and 6 new items, the size is 12 and the feed scrolls to
                            // 6; if nothing arrived it stays where it is.
                            if (currentPosition < it.items.size - 1) {
                                scroll2Position(currentPosition + 1)
                            }
                        }
                        isLoadingMore = false
                    }
                    isPreLoading = false
                }).subscribe(
                        Action1<List<ShareItem>> { list ->
                            val oldIndex = dataHelper?.items?.size
                            dataHelper?.appendItems(list)
                            val newIndex = dataHelper?.items?.size
                            val jsonData = getJsonData(list)
                            RxBus.post(DataSyncEvent(false, jsonData))
                            // Only growth is announced. A list that grows from 6 to 12 reports
                            // start 6 and end 12.
                            if (newIndex != null && oldIndex != null && newIndex > oldIndex) {
                                addRecyclerView(oldIndex, newIndex)
                            }
                        },
                        Action1<Throwable> {
                            RxBus.post(DataSyncEvent(false, ""))
                        }
                )
        )
    }

    private fun updateRecyclerView() {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        adapter.refreshItems()
    }

    private fun addRecyclerView(start: Int, end: Int) {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        // Receives the old and new sizes as start and end, not as a start and a count.
        adapter.notifyRangeInserted(start, end)
    }

    /**
     * Refresh and preload both use this same request, for 6 items subscribed on the io scheduler.
     * They differ only in replacing or appending the result.
     */
    private fun retrieveDataObservable(): Observable<List<ShareItem>> {
        return RetrofitClient.getInstance()
                .createService(RecommendApi::class.java)
                .getRecommendList(null, 6)
                .subscribeOn(Schedulers.io())
    }

    private fun playVideo(videoId: String?) {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return
        videoId?.let {
            // findPosition returns null when no item has that id, and then nothing scrolls.
            val position = adapter.findPosition(it)
            position?.let { foundPosition ->
                scroll2Position(foundPosition)
            }
        }
    }

    private fun scroll2Position(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    /**
     * Serialises the given list with Gson, by default the helper's whole list. A null or empty
     * list gives an empty string, which is also what failed preloads post.
     */
    fun getJsonData(data: List<ShareItem>? = dataHelper?.items): String {
        val gson = Gson()
        val jsonData: String
        if (data != null && data.isNotEmpty()) {
            jsonData = gson.toJson(data)
        }else {
            jsonData = ""
        }
        return jsonData
    }

    /**
     * Sends the follow with this page's name. On error, the button is redrawn from the adapter
     * item's followed flag and ToastErrorHandler reports the failure; success needs no action
     * here.
     */
    private fun performFollowAuthor(accountId: String, avatar: String, nickname: String,
                                    desc: String, fansCount: Long, followCount: Long, extra: String) {
        addSubscription(
                bindFragment(
                        FollowApi.follow(
                                PAGE_NAME, accountId, nickname, avatar, desc, fansCount, followCount, extra
                        )
                )
                        .doOnError { updateFollowButton(accountId) }
                        .subscribe(
                                Action1 { },
                                ToastErrorHandler(this@RecommendWordDanceFeedFragment)
                        )
        )
    }

    /**
     * Same as follow: on error, the button is redrawn from the stored state and the failure is
     * toasted.
     */
    private fun performUnFollowAuthor(accountId: String, nickname: String) {
        addSubscription(
                bindFragment(
                        FollowApi.unfollow(
                                PAGE_NAME, accountId, nickname
                        )
                )
                        .doOnError { updateFollowButton(accountId) }
                        .subscribe(
                                Action1 { },
                                ToastErrorHandler(this@RecommendWordDanceFeedFragment)
                        )
        )
    }

    /**
     * Plays the current holder only when it is visible and neither the user-stop flag nor the
     * word-list flag is set. Every other case releases and pauses it. For example, visible with
     * the word list shown gives a pause. Nothing happens unless exactly one page is on screen.
     */
    private fun updateExoVideoPlayerView(isVisible: Boolean, source: String = "others") {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        val viewHolder = findCurrentViewHolder()

        // Both preference keys end with the page id, so each feed page keeps its own flags;
        // clearData removes them.
        isShowWordList = PrefsHelper.get("is_wordlist_show$pageId")
        if (!PrefsHelper.getBoolean("is_initiative_stop$pageId", false)) {
            if (isShowWordList == true) {
                viewHolder?.let {
                    it.release(it.adapterPosition, source)
                    it.pause()
                }
            }else {
                if (isVisible) {
                    viewHolder?.let {
                        it.play(it.adapterPosition)
                    }
                } else {
                    viewHolder?.let {
                        it.release(it.adapterPosition, source)
                        it.pause()
                    }
                }
            }
        }else {
            viewHolder?.let {
                it.release(it.adapterPosition, source)
                it.pause()
            }
        }

    }

    /**
     * Redraws only when the current item belongs to that author, and it uses that item's followed
     * flag.
     */
    private fun updateFollowButton(accountId: String) {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        val item = adapter.getItem(currentPosition)
        val itemAccountId = item?.authorId
        val isFollow = item?.followed
        if (accountId == itemAccountId) {
            findCurrentViewHolder()?.updateFollow(accountId, isFollow)
        }
    }

    private fun performLikeVideo(accountId: String, videoId: String, title: String,
                                 likeCount: Long, playCount: Long, cover: String, url: String) {
        val accountHelper = UserSession.getInstance()
        // Requests are sent only for a logged-in user and only when the helper finds a non-empty
        // author for the video. Otherwise they are dropped without any message. The helper's
        // author id goes first and the event's id second.
        if (accountHelper.isLoggedIn) {
            dataHelper?.findAuthorId(videoId)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { authorId ->
                        addSubscription(
                                bindFragment(
                                        HomepageTracker
                                                .like(authorId, accountId, videoId, title, likeCount, playCount, cover, url, PAGE_NAME)
                                )
                                        .doOnError { updateLikeButton(authorId, videoId) }
                                        .subscribe(
                                                Action1 { },
                                                ToastErrorHandler(this@RecommendWordDanceFeedFragment)
                                        )
                        )
                    }
        }
    }

    private fun performUnLikeVideo(accountId: String, videoId: String, title: String,
                                   likeCount: Long, playCount: Long, cover: String, url: String) {
        val accountHelper = UserSession.getInstance()
        // Same checks as liking. On error, the like button is redrawn from the stored state.
        if (accountHelper.isLoggedIn) {
            dataHelper?.findAuthorId(videoId)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { authorId ->
                        addSubscription(
                                bindFragment(
                                        HomepageTracker
                                                .unlike(authorId, accountId, videoId, title, likeCount, playCount, cover, url, PAGE_NAME)
                                )
                                        .doOnError { updateLikeButton(authorId, videoId) }
                                        .subscribe(
                                                Action1 { },
                                                ToastErrorHandler(this@RecommendWordDanceFeedFragment)
                                        )
                        )
                    }
        }
    }

    /**
     * Reads the liked flag and the count from the current adapter item, so the helper must already
     * hold the new state.
     */
    private fun updateLikeButton(authorId: String, videoId: String) {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        val item = adapter.getItem(currentPosition)
        val itemVideoId = item?.id
        val isLike = item?.liked
        val likeCount = item?.likeCount
        if (videoId == itemVideoId) {
            findCurrentViewHolder()?.updateLike(authorId, videoId, isLike, likeCount)
        }
    }

    /**
     * Unlike the follow and like redraws, this checks every visible position. Mid-scroll, with
     * pages 3 and 4 visible, both are compared with the video id.
     */
    private fun updateShareButton(videoId: String) {
        val recyclerView = recyclerView ?: return
        val adapter = recyclerAdapter ?: return

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        for (position in firstVisibleItemPosition .. lastVisibleItemPosition) {
            val item = adapter.getItem(position)
            if (videoId == item?.id) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                val videoViewHolder = viewHolder as? VideoViewHolder
                videoViewHolder?.updateShareCount(item?.shareCount)
            }
        }
    }

    /**
     * Returns a holder only when the first and last visible positions are equal, that is, when one
     * page fills the screen. While scrolling it returns null, so play, pause and redraws skip.
     */
    private fun findCurrentViewHolder(): VideoViewHolder? {
        val recyclerView = recyclerView ?: return null
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (firstVisibleItemPosition == layoutManager.findLastVisibleItemPosition()) {
            val viewHolder = recyclerView.findViewHolderForLayoutPosition(firstVisibleItemPosition)
            return viewHolder as? VideoViewHolder
        }
        return null
    }

    /**
     * Sends a played record only when the current item has an author and a video id and both times
     * are present.
     */
    private fun postUserPlayedInfo(startTime: Long?, endTime: Long?) {
        val item = recyclerAdapter.getItem(currentPosition)
        val authorId = item?.authorId
        val videoId = item?.id
        if (!authorId.isNullOrEmpty() && !videoId.isNullOrEmpty() && endTime != null && startTime != null) {
            HomepageTracker.trackPlayed(
                    videoId, startTime, endTime, authorId
            )
        }
    }

    /**
     * Also removes this page's two flags, so later reads fall back to their defaults: word list
     * not shown and not stopped by the user.
     */
    override fun clearData() {
        super.clearData()
        PrefsHelper.remove("is_wordlist_show$pageId")
        PrefsHelper.remove("is_initiative_stop$pageId")
    }

    /**
     * Turns the direction into the release tag passed to the holder.
     */
    private fun getSlideFlag(isSlideUp: Boolean): String {
        return if (isSlideUp) "up_slide" else "down_slide"
    }
}
