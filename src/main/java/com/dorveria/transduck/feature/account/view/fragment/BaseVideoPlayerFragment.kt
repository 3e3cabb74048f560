/*
 * Plays a vertically paged feed of videos, one per screen, starting from a single item that
 * arrives in the arguments as JSON. initData builds the VideoDataHelper and seeds it, and
 * createRecyclerAdapter then hands that helper to FeedAdapter. initView installs a
 * ViewPagerLayoutManager whose page callbacks move currentPosition and play or pause the holder at
 * that position. RxBus events for follow, like, share and download, some filtered by pageId,
 * trigger FollowApi and HomepageTracker requests or write new state into the helper and redraw the
 * visible VideoViewHolder. A per-page preference, "is_initiative_stop" plus pageId, blocks
 * automatic playback, and clearData removes it.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import com.google.android.exoplayer2.Player
import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.view.builder.AutoDismissDialogBuilder
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.account.data.event.FollowStateEvent
import com.dorveria.transduck.feature.account.data.api.FollowApi
import com.dorveria.transduck.feature.homepage.data.helper.VideoDataHelper
import com.dorveria.transduck.feature.homepage.view.adapter.FeedAdapter
import com.dorveria.transduck.feature.source.bundle.SourceExtras
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.homepage.data.event.AuthorFollowEvent
import com.dorveria.transduck.feature.homepage.data.event.DownloadCompleteEvent
import com.dorveria.transduck.feature.homepage.data.event.LikeStateEvent
import com.dorveria.transduck.feature.homepage.data.event.LikeVideoEvent
import com.dorveria.transduck.feature.homepage.data.event.VideoShareEvent
import com.dorveria.transduck.feature.homepage.data.api.HomepageTracker
import com.dorveria.transduck.feature.homepage.view.layoutmanager.PageChangeListener
import com.dorveria.transduck.feature.homepage.view.layoutmanager.ViewPagerLayoutManager
import com.dorveria.transduck.feature.homepage.view.viewholder.VideoViewHolder
import rx.functions.Action1

open class BaseVideoPlayerFragment : FDSwipeRefreshListFragment<FeedAdapter>() {

    /**
     * Set in initData and passed to FeedAdapter, so it must exist before createRecyclerAdapter
     * runs. Event handlers write follow, like and share state here before asking a holder to
     * redraw.
     */
    protected var dataHelper: VideoDataHelper? = null
    /**
     * Passed unchanged to FeedAdapter. Subclasses may override it, as they may isMyselfVideo and
     * getPageName, to change playback and tracking for their page.
     */
    open fun getRepeatMode(): Int = Player.REPEAT_MODE_ALL
    open fun isMyselfVideo(): Boolean = false
    open fun getPageName(): String = ""
    /**
     * Layout position of the page treated as playing. It starts at 0, so the first page counts as
     * current before any onPageSelected call.
     */
    private var currentPosition: Int = 0

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // The refresh mode is set, yet initView disables the swipe layout, so the user cannot pull
        // to refresh.
        setMode("refresh")
        dataHelper = VideoDataHelper()
        arguments?.let {
            // A missing key gives readData a null string; Gson then returns null and the feed
            // starts empty.
            readData(it.getString(PARAM_SELECTION))
        }
        // The screen name is set even when there are no arguments, so tracking still carries the
        // page name.
        SA_APP_VIEW_SCREEN_HELPER.setScreenName(getPageName())
    }

    private fun readData(selection: String?) {
        // The selection is the JSON form of one ShareItem, as built by the caller of
        // createArguments.
        val shareItem = Gson().fromJson(selection, ShareItem::class.java)
        val videoList = ArrayList<ShareItem>()
        shareItem?.let {
            videoList.add(it)
            SA_APP_VIEW_SCREEN_HELPER.setAuthorId(it.authorId)
            SA_APP_VIEW_SCREEN_HELPER.setSourceName(it.source)
        }
        // The helper is replaced with a list of zero or one item, so earlier contents are
        // discarded.
        dataHelper?.replaceItems(videoList)
    }


    override fun initSubscription() {
        super.initSubscription()
        // The pageId filter keeps follow taps from other pages from sending requests from this
        // fragment.
        addSubscription(bindFragment(RxBus.toObservable(AuthorFollowEvent::class.java))
                .filter { pageId == it.pageId }
                .subscribe({
                    if (it.isFollow) {
                        performFollowAuthor(it.authorId, it.nickname, it.avatar, it.description,
                                it.followersCount, it.followingCount, it.source)
                    } else {
                        performUnFollowAuthor(it.authorId, it.nickname)
                    }
                }, IgnoreThrowableAction()))

        //author follow state and video like state
        addSubscription(bindFragment(RxBus.toObservable(FollowStateEvent::class.java))
                .subscribe({
                    // This event is not filtered by pageId, so a follow change made on any page
                    // reaches this one. The helper is updated first so that updateFollowButton
                    // reads the new state.
                    dataHelper?.updateFollowState(it.authorId, it.isFollowed)
                    updateFollowButton(it.authorId)
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(LikeVideoEvent::class.java))
                .filter { pageId == it.pageId }
                .subscribe({
                    if (it.isLike) {
                        performLikeVideo(it.authorId, it.videoId, it.title,
                                it.likeCount, it.playCount, it.cover, it.url)
                    } else {
                        performUnLikeVideo(it.authorId, it.videoId, it.title,
                                it.likeCount, it.playCount, it.cover, it.url)
                    }
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(LikeStateEvent::class.java))
                .subscribe({
                    // Same order as the follow case: store the like state, then redraw from the
                    // stored item.
                    dataHelper?.updateLikeState(it.videoId, it.isLike)
                    updateLikeButton(it.authorId, it.videoId)
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(VideoShareEvent::class.java))
                .subscribe({
                    // The button is redrawn only when the helper reports a change; with a null
                    // helper the comparison is false and nothing happens.
                    if (dataHelper?.updateShareVideoCount(it.videoId) == true) {
                        updateShareButton(it.videoId)
                    }
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(DownloadCompleteEvent::class.java))
                .filter {
                    it.pageId == pageId
                }
                .subscribe({
                    // Only downloads started from this page reach here, because of the pageId
                    // filter above.
                    handleDownloadVideoComplete(it)
                }, IgnoreThrowableAction()))
    }

    private fun handleDownloadVideoComplete(it: DownloadCompleteEvent) {
        if (it.isSuccess) {
            // The saved file is registered with the media scanner so it shows in the gallery; the
            // success dialog opens on the main thread only after the scan completes, since the
            // scanner answers on a thread of its own.
            MediaScannerConnection.scanFile(context,
                    arrayOf(it.path),
                    arrayOf("video/mp4"),
                    MediaScannerConnection.OnScanCompletedListener { path, _ ->
                        Handler(Looper.getMainLooper()).post {
                            // Shows a dialog that closes itself after 3000 ms, telling the user
                            // the video was saved to the gallery.
                            AutoDismissDialogBuilder()
                                    .setLayoutResId(R.layout.dialog_fragment_export_successfully)
                                    .setText(R.id.text_view_title, R.string.save_to_gallery)
                                    .setDismissTime(3000)
                                    .create().show()
                        }
                    })
        } else {
            // A short toast is the only feedback when a download fails.
            showShortToast("下载失败")
        }
    }

    override fun createRecyclerAdapter(): FeedAdapter {
        // dataHelper!! throws if initData has not run first.
        return FeedAdapter(dataHelper!!, pageId, SA_APP_VIEW_SCREEN_HELPER, getRepeatMode(), isMyselfVideo())

    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        swipeRefreshLayout.isEnabled = false
        // The holder lookups below act only when the layout manager is a LinearLayoutManager;
        // otherwise they do nothing.
        val layoutManager = ViewPagerLayoutManager(context, LinearLayoutManager.VERTICAL)
        recyclerView.layoutManager = layoutManager
        layoutManager.setPageChangeListener(object : PageChangeListener {
            override fun onPageReset() {
                // Replays the page at currentPosition without moving it.
                playViewHolder()
            }

            override fun onPageRelease(isNext: Boolean, position: Int) {
                // Only the page that is playing is paused. For example, with currentPosition 2 a
                // release of position 1 is ignored.
                if (position == currentPosition) {
                    releaseViewHolder()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                // Selecting the page already current does not restart it. Moving from 0 to 1 sets
                // currentPosition to 1 and plays holder 1; pausing page 0 is left to
                // onPageRelease.
                if (position != currentPosition) {
                    currentPosition = position
                    playViewHolder()
                }
            }
        })
        // Asks the adapter to refresh its items once the layout manager and listener are
        // installed.
        recyclerAdapter?.refreshItems()

    }

    override fun onPause() {
        super.onPause()
        // Pausing here keeps video from playing while the fragment is not in front.
        updateExoVideoPlayerView(false)
    }

    override fun onResume() {
        super.onResume()
        updateExoVideoPlayerView(true)
    }

    private fun updateExoVideoPlayerView(isResume: Boolean) {
        if (recyclerView != null && recyclerAdapter != null) {
            val holder = findCurrentViewHolder()
            // When the flag is set, even a resume pauses, so a user's own stop survives leaving
            // and returning.
            val isInitiativeStop = PrefsHelper.getBoolean("is_initiative_stop" + pageId, false)
            if (!isInitiativeStop) {
                if (isResume) {
                    // These calls pass the holder's adapterPosition, while playViewHolder and
                    // releaseViewHolder pass currentPosition.
                    holder?.play(holder.adapterPosition)
                } else {
                    holder?.pause(holder.adapterPosition)
                }
            } else {
                holder?.pause(holder.adapterPosition)
            }
        }
    }

    private fun releaseViewHolder() {
        if (recyclerView != null && recyclerView.layoutManager is LinearLayoutManager) {
            // Returns null when that position is not laid out, and then nothing is paused.
            val holder = recyclerView.findViewHolderForLayoutPosition(currentPosition)
            if (holder is VideoViewHolder) {
                holder.pause(currentPosition)
            }
        }
    }

    private fun playViewHolder() {
        // A stopped page is not started automatically on page changes either.
        val isInitiativeStop = PrefsHelper.getBoolean("is_initiative_stop" + pageId, false)
        if (!isInitiativeStop) {
            if (recyclerView != null && recyclerView.layoutManager is LinearLayoutManager) {
                val holder = recyclerView.findViewHolderForLayoutPosition(currentPosition)
                if (holder is VideoViewHolder) {
                    holder.play(currentPosition)
                }
            }
        }
    }

    private fun performFollowAuthor(authorId: String,
                                    nickname: String,
                                    avatar: String,
                                    description: String,
                                    followersCount: Long,
                                    followingCount: Long,
                                    source: String) {
        // On failure, the follow button is redrawn from the helper's stored state, and
        // ToastErrorHandler receives the error. A successful ApiResult is ignored.
        addSubscription(bindFragment(FollowApi.follow(getPageName(), authorId, nickname, avatar,
                description, followersCount, followingCount, source))
                .doOnError {
                    updateFollowButton(authorId)
                }
                .subscribe(Action1<ApiResult> { }, ToastErrorHandler(this)))
    }

    private fun performUnFollowAuthor(authorId: String,
                                      nickname: String) {
        // Same flow as performFollowAuthor, but for unfollow; it is sent without a login check.
        addSubscription(bindFragment(FollowApi.unfollow(getPageName(), authorId, nickname))
                .doOnError {
                    updateFollowButton(authorId)
                }
                .subscribe(Action1<ApiResult> { }, ToastErrorHandler(this)))
    }

    private fun updateFollowButton(authorId: String) {
        if (recyclerView != null && recyclerAdapter != null) {
            // Only the current page's item is checked. A FollowStateEvent for author A while
            // author B is on screen updates the helper but redraws nothing.
            val item = recyclerAdapter.getItem(currentPosition)
            val followAuthorId = item?.authorId
            val isFollowed = item?.followed
            // isFollowed is read from the item after the helper update, so the holder shows the
            // stored state, not the event's.
            if (authorId == followAuthorId) {
                val holder = findCurrentViewHolder()
                holder?.updateFollow(authorId, isFollowed)
            }
        }
    }

    private fun performLikeVideo(authorId: String,
                                 videoId: String,
                                 title: String,
                                 likeCount: Long,
                                 playCount: Long,
                                 coverUrl: String,
                                 videoUrl: String) {
        // Likes are sent only when logged in and the video's author id is known; otherwise the
        // request is skipped without feedback.
        if (UserSession.getInstance().isLoggedIn) {
            // The author is looked up by videoId in the helper. This id goes first in the request,
            // and the author id from the event goes second.
            val videoAuthorId = dataHelper?.findAuthorId(videoId)
            if (videoAuthorId?.isNotEmpty() == true) {
                addSubscription(bindFragment(HomepageTracker.like(videoAuthorId, authorId, videoId, title,
                        likeCount, playCount, coverUrl, videoUrl, getPageName()))
                        .doOnError {
                            // On failure, the like button is redrawn from the helper's item for
                            // this video.
                            updateLikeButton(videoAuthorId, videoId)
                        }
                        .subscribe(Action1<ApiResult> { }, ToastErrorHandler(this)))
            }
        }
    }

    private fun performUnLikeVideo(authorId: String,
                                   videoId: String,
                                   title: String,
                                   likeCount: Long,
                                   playCount: Long,
                                   coverUrl: String,
                                   videoUrl: String) {
        // Same guards as performLikeVideo: logged in and a non-empty author id; otherwise nothing
        // is sent.
        if (UserSession.getInstance().isLoggedIn) {
            val videoAuthorId = dataHelper?.findAuthorId(videoId)
            if (videoAuthorId?.isNotEmpty() == true) {
                addSubscription(bindFragment(HomepageTracker.unlike(videoAuthorId, authorId, videoId, title,
                        likeCount, playCount, coverUrl, videoUrl, getPageName()))
                        .doOnError {
                            updateLikeButton(videoAuthorId, videoId)
                        }
                        .subscribe(Action1<ApiResult> { }, ToastErrorHandler(this)))
            }
        }
    }

    private fun updateLikeButton(authorId: String, videoId: String) {
        if (recyclerView != null && recyclerAdapter != null) {
            // As with follow, only the current page is redrawn, and only when its item id matches
            // videoId.
            val item = recyclerAdapter.getItem(currentPosition)
            val likedVideoId = item?.id
            val isLiked = item?.liked
            val likeCount = item?.likeCount
            if (videoId == likedVideoId) {
                val holder = findCurrentViewHolder()
                // The like flag and count come from the stored item, so the holder shows whatever
                // the helper holds after the event.
                holder?.updateLike(authorId, videoId, isLiked, likeCount)
            }
        }
    }

    private fun updateShareButton(videoId: String) {
        val manager = recyclerView?.layoutManager
        // Unlike follow and like, share counts are refreshed on every visible page, not just the
        // current one.
        if (manager != null && manager is LinearLayoutManager) {
            // The childCount check keeps the visible-position range from being read when no child
            // is laid out.
            if (manager.childCount > 0) {
                val first = manager.findFirstVisibleItemPosition()
                val last = manager.findLastVisibleItemPosition()
                for (i in first..last) {
                    val item = recyclerAdapter?.getItem(i)
                    if (videoId == item?.id) {
                        // Looked up by adapter position because i comes from the visible adapter
                        // range.
                        val holder = recyclerView.findViewHolderForAdapterPosition(i)
                        if (holder is VideoViewHolder) {
                            // The count comes from the stored item, which updateShareVideoCount
                            // has already changed.
                            holder.updateShareCount(item?.shareCount)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a holder only when exactly one item is visible, meaning the page has settled.
     */
    private fun findCurrentViewHolder(): VideoViewHolder? {
        val manager = recyclerView?.layoutManager
        if (manager != null && manager is LinearLayoutManager) {
            if (manager.childCount > 0) {
                val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = manager.findLastVisibleItemPosition()
                // Mid-scroll, for example first 3 and last 4, this returns null, so play, pause
                // and button updates are skipped.
                if (firstVisibleItemPosition == lastVisibleItemPosition) {
                    val holder = recyclerView.findViewHolderForLayoutPosition(firstVisibleItemPosition)
                    if (holder is VideoViewHolder) {
                        return holder
                    }
                }
            }
        }
        return null
    }

    override fun clearData() {
        super.clearData()
        // Removing the flag lets the next session on this page start playing automatically.
        val key = "is_initiative_stop" + pageId
        PrefsHelper.remove(key)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_author__video_player
    }

    override fun getBackViewId(): Int {
        return R.id.iv_btn_back
    }

    companion object {

        /**
         * The arguments key under which createArguments stores the selection and initData reads it
         * back.
         */
        private const val PARAM_SELECTION = "param_selection"

        /**
         * The selection must be a ShareItem in JSON, as readData expects.
         * SourceExtras.create(from) supplies the base bundle.
         */
        fun createArguments(selection: String, from: String): Bundle {
            return SourceExtras.create(from).apply {
                putString(PARAM_SELECTION, selection)
            }
        }
    }
}
