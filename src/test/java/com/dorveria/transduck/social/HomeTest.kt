package com.dorveria.transduck.social

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.view.fragment.MeFragment
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.homepage.model.event.AddActionEvent
import com.dorveria.transduck.feature.homepage.view.fragment.GuideFragment
import com.dorveria.transduck.feature.homepage.view.fragment.HomePageFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.main.view.fragment.MainPagerFragment
import com.dorveria.transduck.works.Works
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.TimeUnit
import android.widget.TextView
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.account.session.UserSession

/** The tabbed home of the other version (world / + / me), its two-page pager, the me page and the guide. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTestCase() {

    @Before fun clean() = social.clear()

    /** The rows of the "全部" list of a works page. */
    private fun allWorks(page: Fragment): List<String> {
        // The first child of the works view pager is taken as the 全部 list.
        val list = page.view!!.findViewById<ViewPager>(R.id.view_pager).getChildAt(0).findViewById<RecyclerView>(R.id.recycler_view)
        return texts(list)
    }

    @Test
    fun theHomePageShowsTheWorldAndMyWorksAndOpensTheRecorder() {
        val author = social.addAuthor("小明")
        social.addVideo(author, "视频1")
        startApp()
        HomePageFragment.newInstance().show()
        idle()
        waitFor { feed().pageTitle() == "视频1" }
        // the home page's own tab bar, below the page it shows
        val tabs = (topFragment().view as ViewGroup).getChildAt(1) as TabLayout

        // Tab 2 shows the me page in place of the feed. The feed fragment stays in the tree, so
        // feed() still finds it, but its view is no longer shown.
        click(tabs.getTabAt(2)!!.view)
        val me = topFragment().all().single { it is MeFragment }
        assertTrue(me.isVisible)
        assertFalse(feed().isShown)

        // Tab 1 does not show a page within the home page; it opens the recorder as the new top
        // fragment.
        click(tabs.getTabAt(1)!!.view)
        waitFor { topFragment() is AudioRecordFragment }
    }

    @Test
    fun theMePageShowsTheSameListsAsTheHomePage() {
        val works = Works().signIn()
        works.upload(Works.work("w1", "第一句"), Works.work("w2", "第二句"))
        startApp()
        // The app starts on TempHomePageFragment.
        val home = topFragment() as TempHomePageFragment
        // texts gathers every text in the list, and a row may add more than one. The wait
        // therefore needs at least two entries rather than exactly two.
        waitFor(20_000) { allWorks(home).size >= 2 }
        val homeWorks = allWorks(home)

        MeFragment.create().show()
        idle()
        // The me page must list exactly the same texts, in the same order, as the home page did.
        waitFor { topFragment() is MeFragment && allWorks(topFragment()) == homeWorks }
        // The me page's works pager has three tabs, in this order.
        assertEquals(listOf("全部", "已发布", "未发布"), (0 until 3).map {
            topFragment().view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(it)!!.text.toString()
        })
    }

    @Test
    fun theMainPagerShowsTheAuthorOfTheVideoOnScreenAsItsSecondPage() {
        val author = social.addAuthor("小明", "爱唱歌")
        social.addVideo(author, "视频1")
        social.addVideo(author, "视频2")
        startApp()
        MainPagerFragment.newInstance().show()
        idle()
        waitFor { feed().pageTitle() == "视频1" }
        val pager = topFragment().view!!.findViewById<ViewPager>(R.id.view_pager)

        // Tapping the avatar moves the pager to page 1 at once, which is asserted without waiting.
        click(feed().page().findViewById(R.id.iv_avatar))
        assertEquals(1, pager.currentItem)
        val authorPage = pager.getChildAt(1)
        // The author page is filled from the video that was on screen, with both of the author's
        // videos.
        waitFor { texts(authorPage).containsAll(listOf("小明", "爱唱歌", "视频2", "视频1")) }

        click(authorPage.findViewById(R.id.iv_btn_back))
        // The author page's back button returns the pager to the feed on page 0.
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun theGuidePlaysAndRemembersThatItWasSeen() {
        val added = ArrayList<AddActionEvent>()
        startApp()
        // The subscription is made after startApp and before the guide is shown, so the event from
        // tapping next is caught.
        RxBus.toObservable(AddActionEvent::class.java).subscribe { added.add(it) }
        GuideFragment.newInstance().show()
        idle()
        val guide = topFragment().view!!.findViewById<LottieAnimationView>(R.id.lottie_animation_view_guide)
        val next = topFragment().view!!.findViewById<LottieAnimationView>(R.id.lottie_animation_view_next)
        // The guide counts as playing once its composition has loaded and its progress has moved
        // past 0.
        waitFor { guide.composition != null && guide.progress > 0f }
        // the "next" animation comes after six seconds of the guide
        waitFor { next.isShown && next.composition != null && next.progress > 0f }

        // Tapping next stores false under the first-guide key and posts exactly one
        // AddActionEvent.
        click(next)
        assertEquals(false, PrefsHelper.get("is_first_lottie_guide"))
        assertEquals(1, added.size)
    }

    @Test
    fun theGuideGoesOnceTheRecorderOpensSoBackReturnsToTheHomePage() {
        startApp()
        HomePageFragment.newInstance().show()
        idle()
        GuideFragment.newInstance().show()
        idle()
        // Tapping the guide animation opens the recorder.
        click(topFragment().view!!.findViewById(R.id.lottie_animation_view_guide))
        waitFor { topFragment() is AudioRecordFragment }
        // The extra 500 ms of looper time lets the guide's removal go through before the check.
        idle(500)
        assertTrue(activity.supportFragmentManager.fragments.none { it is GuideFragment })

        // Real time, not looper time, is let pass before pressing back; PlayerTest pauses the same
        // way before its back press.
        Thread.sleep(510)
        activity.onBackPressed()
        idle()
        assertTrue(topFragment() is HomePageFragment)
        // One back-stack entry is left, so the guide left no entry behind and back reached the
        // home page.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun theMePageHeaderFollowsSigningInAndOut() {
        startApp()
        MeFragment.create().show()
        idle()
        val nickname = topFragment().view!!.findViewById<TextView>(R.id.tv_nickname)
        Works().signIn()
        // After signing in, this event is posted so the me page refreshes its header.
        RxBus.post(SignInParams("arg_login_source_worddancelist_fragment"))
        idle()
        assertEquals(UserSession.getInstance().user.nickname, nickname.text.toString())
        UserSession.getInstance().logout()
        idle()
        // No event is posted after logout, so the header must follow logout on its own.
        assertEquals("未登录", nickname.text.toString())
    }
}
