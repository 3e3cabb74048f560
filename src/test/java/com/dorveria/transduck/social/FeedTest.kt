package com.dorveria.transduck.social

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.client.model.AccessToken
import com.dorveria.transduck.client.model.AccountInfo
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.homepage.view.fragment.RecommendWordDanceFeedFragment
import com.dorveria.transduck.feature.homepage.view.fragment.WordDanceFeedFragment
import com.dorveria.transduck.feature.homepage.view.fragment.WordDanceFeedListFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The world feed of recommended videos, its list, and follow and like on its pages. */
@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTestCase() {

    @Before fun clean() = social.clear()

    @Test
    fun theFeedPagesThroughRecommendedVideosOneAtATime() {
        val author = social.addAuthor("小明", "爱唱歌")
        val videos = (1..7).map { social.addVideo(author, "视频$it") }
        startApp()
        RecommendWordDanceFeedFragment.create().show()
        idle()
        // Waits for the first page, since the feed loads its batch asynchronously after being
        // shown.
        waitFor { feed().pageTitle() == "视频1" }
        assertEquals("@小明", feed().pageText(R.id.tv_nickname))
        // the page's player fetches the video from the stand-in
        waitFor { social.stats(videos[0]).served == 1 }

        // Pages 2 to 5 each follow a single swipe, in the order the videos were added.
        for (n in 2..5) {
            swipeUp(feed())
            assertEquals("视频$n", feed().pageTitle())
        }
        // the first batch is six; on the fifth page the next one was fetched, and each page left was counted as played
        waitFor { feed().adapter!!.itemCount == 7 }
        // Pages 1 to 4 were left, so they count one play each. Page 5 is still on screen and
        // counts 0.
        assertEquals(listOf(1, 1, 1, 1, 0), videos.take(5).map { social.stats(it).plays })
    }

    @Test
    fun followAndLikeStayWithTheAuthorAndTheVideoAcrossPages() {
        val mobile = Accounts.newMobile()
        Accounts.signIn(mobile)
        val ming = social.addAuthor("小明")
        val hong = social.addAuthor("小红")
        val first = social.addVideo(ming, "视频1")
        social.addVideo(hong, "视频2")
        social.addVideo(ming, "视频3")
        startApp()
        RecommendWordDanceFeedFragment.create().show()
        idle()
        waitFor { feed().pageTitle() == "视频1" }

        // Follow and like are tapped on 视频1, by 小明.
        click(feed().page().findViewById(R.id.tv_btn_follow))
        click(feed().page().findViewById(R.id.tv_like))
        waitFor { social.followerIds(ming) == setOf(Accounts.profile().id) && social.stats(first).likes == 1 }

        swipeUp(feed())
        // 视频2 belongs to 小红, whom nobody follows, so its button still offers to follow.
        assertEquals("+ 关注", feed().pageText(R.id.tv_btn_follow))
        swipeUp(feed())
        assertEquals("视频3", feed().pageTitle())
        // 视频3 is by 小明 as well, so the follow made on page 1 shows here too. The followed state
        // goes with the author, not with the page.
        assertEquals("已关注", feed().pageText(R.id.tv_btn_follow))
        swipeDown(feed())
        swipeDown(feed())
        // Back on 视频1, the like is still there as a count of 1 and a selected button.
        assertEquals("♥ 1", feed().pageText(R.id.tv_like))
        assertTrue(feed().page().findViewById<TextView>(R.id.tv_like).isSelected)
        assertEquals("已关注", feed().pageText(R.id.tv_btn_follow))
    }

    @Test
    fun aFollowTheBackendRefusesPutsTheButtonBack() {
        // signed in on the phone with a session the backend no longer knows
        UserSession.getInstance().setToken(AccessToken().apply { token = "expired" })
        // With a stored token and a user whose id is 1, the app treats itself as signed in, so the
        // follow goes to the backend and is refused there.
        UserSession.getInstance().setUser(Gson().fromJson("{\"id\":\"1\",\"nickname\":\"我\"}", AccountInfo::class.java))
        val author = social.addAuthor("小明")
        social.addVideo(author, "视频1")
        startApp()
        RecommendWordDanceFeedFragment.create().show()
        idle()
        waitFor { feed().pageTitle() == "视频1" }

        click(feed().page().findViewById(R.id.tv_btn_follow))
        // The refusal comes back as the sign-in toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "请先登录" }
        assertEquals("+ 关注", feed().pageText(R.id.tv_btn_follow))
        assertTrue(social.followerIds(author).isEmpty())
    }

    @Test
    fun theWorldPageSwitchesToItsListAndPlaysTheVideoPickedThere() {
        val author = social.addAuthor("小明")
        (1..4).forEach { social.addVideo(author, "视频$it") }
        startApp()
        WordDanceFeedFragment.newInstance().show()
        idle()
        waitFor { feed().pageTitle() == "视频1" }

        // The list entry icon opens the list as a child fragment of the world page.
        click(activity.findViewById(R.id.iv_list_entry))
        // single() fails if the list is missing or opened twice.
        val list = topFragment().childFragmentManager.fragments.filterIsInstance<WordDanceFeedListFragment>().single()
        val rows = list.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // All four rows are on screen, in the order the videos were added.
        assertEquals((1..4).map { "视频$it" }, (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() })

        // Picking the third row moves the feed to 视频3 and closes the list.
        click(rows.getChildAt(2))
        waitFor { feed().pageTitle() == "视频3" }
        assertTrue(topFragment().childFragmentManager.fragments.none { it is WordDanceFeedListFragment })
    }
}
