package com.dorveria.transduck.social

import android.support.v7.widget.RecyclerView
import android.view.View
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.feature.account.view.fragment.MyselfVideoPlayerFragment
import com.dorveria.transduck.feature.account.view.fragment.ReviewPublishedVideoFragment
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The players of one's own videos: after publishing, and from one's works. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTestCase() {

    @Before fun clean() = social.clear()

    /**
     * last picks the most recently added player, which is the one on screen.
     */
    private fun player(): RecyclerView = activity.supportFragmentManager.fragments
        .last { it is MyselfVideoPlayerFragment || it is ReviewPublishedVideoFragment }.view!!.findViewById(R.id.recycler_view)

    private fun shareDialogs() = activity.supportFragmentManager.fragments.filterIsInstance<ShareDialogFragment>()

    @Test
    fun myOwnVideoHasNoFollowButtonAndCountsItsShares() {
        val me = social.addAuthor("我")
        val video = social.addVideo(me, "我的视频")
        startApp()
        MyselfVideoPlayerFragment.create(videoJson(video, "我的视频", me, "我"), "my_works").show()
        idle()
        waitFor { player().pageTitle() == "我的视频" }
        // On one's own video the follow button is gone, not just disabled.
        assertEquals(View.GONE, player().page().findViewById<View>(R.id.tv_btn_follow).visibility)

        click(player().page().findViewById(R.id.tv_share))
        val dialog = shareDialogs().single()
        click(dialog.view!!.findViewById(R.id.text_view_wechat))
        // The helper gives WeChat's answer to the share, after which the dialog closes with the
        // success toast.
        Accounts.answerFromWeChat(this)
        waitFor { ShadowToast.getTextOfLatestToast() == "分享成功" && shareDialogs().isEmpty() }
        waitFor { social.stats(video).shares == 1 }
        // The share count shows as the bare number, unlike the like button's "♥ 1".
        waitFor { player().pageText(R.id.tv_share) == "1" }
    }

    @Test
    fun aJustPublishedVideoOffersSharingOnceAndBackGoesHome() {
        val me = social.addAuthor("我")
        val video = social.addVideo(me, "刚发布的视频")
        startApp()
        // The source string and false are passed as they stand.
        ReviewPublishedVideoFragment.create(videoJson(video, "刚发布的视频", me, "我"), "publish", false).show()
        idle()
        // The share dialog opens on its own once the page is shown.
        waitFor { player().pageTitle() == "刚发布的视频" && shareDialogs().size == 1 }
        click(shareDialogs().single().view!!.findViewById(R.id.text_view_cancel))
        assertTrue(shareDialogs().isEmpty())

        // pausing and playing again does not offer it again
        click(player().page().findViewById(R.id.texture_view))
        // The second tap plays again. The dialog stays closed, so it is offered only once.
        click(player().page().findViewById(R.id.texture_view))
        assertTrue(shareDialogs().isEmpty())

        Thread.sleep(510)
        activity.onBackPressed()
        idle()
        // Back leaves the just-published player for the home page.
        assertTrue(topFragment() is TempHomePageFragment)
    }
}
