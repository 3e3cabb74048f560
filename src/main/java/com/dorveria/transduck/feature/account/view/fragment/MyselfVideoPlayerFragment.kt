/*
 * Player page for the user's own videos. It follows the same pattern as the author player:
 * create() stores the selection and source page as arguments, and a ShareEvent whose pageId
 * matches this fragment opens ShareDialogFragment. It differs in its page name and in reporting
 * isMyselfVideo as true to BaseVideoPlayerFragment.
 */
package com.dorveria.transduck.feature.account.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment

/**
 * 个人视频播放userFragment
 */
class MyselfVideoPlayerFragment : BaseVideoPlayerFragment() {

    companion object {

        /**
         * Create instance of MyselfVideoPlayer.
         * @param selection 当前页标识
         * @param from 来源页
         * @return MyselfVideoPlayerFragment
         */
        fun create(selection: String, from: String): MyselfVideoPlayerFragment {
            val player = MyselfVideoPlayerFragment()
            player.arguments = createArguments(selection, from)

            return player
        }
    }

    /**
     * Returned by getPageName and passed to the share dialog, so both use one name for this page.
     */
    private val pageName = "我的视频播放"

    override fun getPageName(): String {
        return pageName
    }

    /**
     * Overrides the base fragment's answer with a fixed true. How the base uses it is decided
     * there.
     */
    override fun isMyselfVideo(): Boolean {
        return true
    }

    override fun initSubscription() {
        super.initSubscription()
        addSubscription(bindFragment(RxBus.toObservable(ShareEvent::class.java))
                .filter { isCurrentPage(it) }
                .subscribe({
                    handleShare(it)
                }, IgnoreThrowableAction()))
    }

    /**
     * ShareEvents from every player page arrive on the shared bus, and only those with this
     * fragment's pageId pass.
     */
    private fun isCurrentPage(it: ShareEvent): Boolean {
        return it.pageId == pageId
    }

    private fun handleShare(it: ShareEvent) {
        // The share dialog takes the event's video JSON and its played and total seconds.
        ShareDialogFragment.createWithArgs(pageName, pageId, it.selection, it.playedSeconds, it.duration)
                .show()
    }
}
