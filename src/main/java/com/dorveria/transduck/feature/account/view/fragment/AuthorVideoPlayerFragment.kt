/*
 * Video player page for another author's videos, built on BaseVideoPlayerFragment. create() puts
 * the selection and the source page into the arguments. initSubscription adds a ShareEvent
 * listener that opens ShareDialogFragment under this page's name, but only for events carrying
 * this fragment's pageId.
 */
package com.dorveria.transduck.feature.account.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment

/**
 * 作者播放fragment
 */
class AuthorVideoPlayerFragment : BaseVideoPlayerFragment() {

    companion object {

        /**
         * Create instance of AuthorVideoPlayer.
         * @param selection 当前页标识
         * @param from 来源页
         * @return AuthorVideoPlayerFragment
         */
        fun create(selection: String, from: String): AuthorVideoPlayerFragment {
            val player = AuthorVideoPlayerFragment()
            player.arguments = createArguments(selection, from)

            return player
        }
    }

    /**
     * The same name is returned by getPageName and handed to the share dialog, so both report one
     * page name.
     */
    private val pageName = "Ta的视频播放"

    override fun getPageName(): String {
        return pageName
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
     * Other player pages post ShareEvents on the same bus, so matching page ids keeps this page
     * from opening their dialogs.
     */
    private fun isCurrentPage(it: ShareEvent): Boolean {
        return it.pageId == pageId
    }

    private fun handleShare(it: ShareEvent) {
        // The dialog receives the video JSON and the played and total seconds carried by the event.
        ShareDialogFragment.createWithArgs(pageName, pageId, it.selection, it.playedSeconds, it.duration)
                .show()
    }
}
