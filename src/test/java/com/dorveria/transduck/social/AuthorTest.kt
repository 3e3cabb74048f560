package com.dorveria.transduck.social

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.data.event.AuthorInfoEvent
import com.dorveria.transduck.feature.account.view.fragment.AuthorFragment
import com.dorveria.transduck.feature.account.view.fragment.AuthorVideoPlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The author page, its list of the author's videos and the player it opens. */
@RunWith(RobolectricTestRunner::class)
class AuthorTest : AppTestCase() {

    @Before fun clean() = social.clear()

    private fun list(): RecyclerView = topFragment().view!!.findViewById(R.id.recycler_view)

    /** Opens the author page and gives it the author, as the feed does for the video on screen. */
    private fun openAuthor(authorId: String, nickname: String) {
        // The argument 1 is passed as it stands.
        AuthorFragment.newInstance(1).show()
        idle()
        // The event is posted after idle so that the shown page is there to handle it. The null
        // and false fields are passed as they stand.
        RxBus.post(AuthorInfoEvent(authorId, null, nickname, false))
        idle()
    }

    @Test
    fun theAuthorPageShowsTheAuthorAndOpensTheirVideosInAPlayer() {
        Accounts.signIn(Accounts.newMobile())
        val author = social.addAuthor("小明", "爱唱歌")
        social.addVideo(author, "视频1")
        social.addVideo(author, "视频2")
        startApp()
        openAuthor(author, "小明")
        waitFor { texts(topFragment().view!!).containsAll(listOf("小明", "爱唱歌", "视频2", "视频1")) }

        click(topFragment().view!!.findViewById(R.id.tv_btn_follow))
        waitFor { social.followerIds(author) == setOf(Accounts.profile().id) }
        assertEquals("已关注", topFragment().view!!.findViewById<TextView>(R.id.tv_btn_follow).text.toString())

        // Child 1 is 视频1 because the list puts the newer video first. The paging test below checks
        // the same order when it finds 视频1 as the last row.
        click(list().getChildAt(1))
        waitFor { topFragment() is AuthorVideoPlayerFragment }
        // The player has its own recycler_view, so list() is read again once the player is the top
        // fragment.
        val player = list()
        waitFor { player.pageTitle() == "视频1" }
        // The followed state set on the author page carries into the player.
        assertEquals("已关注", player.pageText(R.id.tv_btn_follow))
    }

    @Test
    fun theListLoadsTheNextPageAtItsEndUntilNoneIsLeft() {
        val author = social.addAuthor("小明")
        (1..25).forEach { social.addVideo(author, "视频$it") }
        startApp()
        openAuthor(author, "小明")
        // The first page holds 20 of the 25 videos.
        waitFor { list().adapter!!.itemCount == 20 }

        // Swiping until the list can scroll no further reaches its end, which loads the remaining
        // 5 videos. A second pass finds nothing left and shows the "no more" toast instead of
        // adding rows.
        while (list().canScrollVertically(1)) swipeUp(list())
        waitFor { list().adapter!!.itemCount == 25 }
        while (list().canScrollVertically(1)) swipeUp(list())
        waitFor { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals(25, list().adapter!!.itemCount)
        // With all 25 loaded, the bottom row is the oldest video, 视频1.
        assertEquals("视频1", (list().getChildAt(list().childCount - 1).findViewById<TextView>(R.id.tv_title)).text.toString())
    }

    @Test
    fun theAuthorPlayerPlaysTheVideoAndTakesALike() {
        Accounts.signIn(Accounts.newMobile())
        val author = social.addAuthor("小明")
        val video = social.addVideo(author, "视频1")
        startApp()
        // The player is given the video as feed JSON directly, without the author page. The source
        // string is passed as it stands.
        AuthorVideoPlayerFragment.create(videoJson(video, "视频1", author, "小明"), "producer_video_list").show()
        idle()
        waitFor { list().pageTitle() == "视频1" }
        waitFor { social.stats(video).served == 1 }

        click(list().page().findViewById(R.id.tv_like))
        waitFor { social.stats(video).likes == 1 }
        // The like shows both as a count and as the button's selected state.
        assertEquals("♥ 1", list().pageText(R.id.tv_like))
        assertTrue(list().page().findViewById<TextView>(R.id.tv_like).isSelected)
    }
}
