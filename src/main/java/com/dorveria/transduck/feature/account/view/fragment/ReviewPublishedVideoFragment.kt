/*
 * Player page for the user's own published video, which can prompt for sharing by itself at most
 * once. create() adds an is_shared flag to the base arguments, and initData reads it back. A
 * PlayerEvent for this page opens a share dialog for the data helper's first item, but only when
 * the video is not marked shared and no dialog has been shown yet. A ShareEvent for this page
 * always opens the dialog and also turns the automatic prompt off. Back press goes home and
 * consumes the event.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.os.Bundle
import com.google.gson.Gson
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.homepage.model.event.PlayerEvent
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment

/**
 * 组合页面当中的视频播放fragment
 */
class ReviewPublishedVideoFragment : BaseVideoPlayerFragment(), BackPressHandler {

    companion object {
        private const val ARG_IS_SHARED = "is_shared"

        /**
         * Create instance of ReviewPublishedVideoFragment.
         * @param selection 当前页标识
         * @param from 来源页
         * @param isShared 是否已经分享
         * @return ReviewPublishedVideoFragment
         */
        fun create(selection: String, from: String, isShared: Boolean): ReviewPublishedVideoFragment {
            val player = ReviewPublishedVideoFragment()
            val args = createArguments(selection, from)
            args.putBoolean(ReviewPublishedVideoFragment.ARG_IS_SHARED, isShared)
            player.arguments = args
            return player
        }
    }

    /**
     * Returned by getRepeatMode. Nothing here changes it, so the base player always receives 0.
     */
    private var repeatMode = 0

    private val pageName = "视频播放后的播放页"

    override fun getPageName(): String {
        return pageName
    }

    override fun isMyselfVideo(): Boolean {
        return true
    }

    /**
     * Stays true until a dialog has been shown, either through a ShareEvent or through the
     * automatic prompt. After that, PlayerEvents no longer open one.
     */
    private var popupShareDialog = true

    /**
     * Nullable because arguments may be absent, in which case it becomes null. A null value does
     * not equal false in handlePlayer, so no automatic prompt appears. If only the key is missing,
     * getBoolean reads false.
     */
    private var isShared: Boolean? = false

    override fun getRepeatMode(): Int {
        return repeatMode
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        isShared = arguments?.getBoolean(ARG_IS_SHARED)
    }

    override fun initSubscription() {
        super.initSubscription()
        addSubscription(bindFragment(RxBus.toObservable(ShareEvent::class.java))
                .filter { isCurrentPage(it) }
                .subscribe({
                    handleShare(it)
                }, IgnoreThrowableAction()))

        addSubscription(bindFragment(RxBus.toObservable(PlayerEvent::class.java))
                .filter { isCurrentPlayer(it) }
                .subscribe({
                    handlePlayer(it)
                }, IgnoreThrowableAction()))
    }

    private fun isCurrentPage(it: ShareEvent): Boolean {
        return it.pageId == pageId
    }

    private fun handleShare(it: ShareEvent) {
        // A user-triggered share switches the automatic prompt off, while the dialog below is
        // shown in every case.
        if (popupShareDialog) {
            popupShareDialog = false
        }
        ShareDialogFragment.createWithArgs(pageName, pageId, it.selection, it.playedSeconds, it.duration)
                .show()
    }

    private fun isCurrentPlayer(it: PlayerEvent): Boolean {
        return pageId == it.pageId
    }

    private fun handlePlayer(it: PlayerEvent) {
        if (popupShareDialog) {
            // 如果没有分享 就弹出分享框
            if (isShared == false) {
                showShareDialog()
                popupShareDialog = false
            }
        }
    }

    private fun showShareDialog() {
        val shareItems = dataHelper?.items
        // No dialog is shown when the helper is missing or holds no items.
        if (shareItems != null && shareItems.isNotEmpty()) {
            val shareItem = shareItems[0]
            // Only the first share item is serialised to JSON; played and total seconds are passed as 0.
            val json = Gson().toJson(shareItem)
            ShareDialogFragment.createWithArgs(pageName, pageId, json, 0, 0)
                    .show()
        }
    }


    override fun onBackPressed(): Boolean {
        // 点击返回按钮后，返回到首页
        backHome()
        // Returning true reports the back press as handled, so it goes no further.
        return true
    }
}
