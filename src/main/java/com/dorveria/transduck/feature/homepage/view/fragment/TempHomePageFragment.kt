/*
 * Shows a tabbed page of list fragments in a ViewPager, styles the selected tab, and opens the
 * recording, login or settings screens from its buttons. The three bus subscriptions set up in
 * initSubscription keep the child lists current. A work reference, or a sign-in, runs a sync and
 * then, back on the main thread, tells each child BaseTransDuckListFragment to reload its local
 * data. A logout reloads those children straight away without a sync. A reload reaches only the
 * children the child fragment manager holds at that moment.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.account.view.adapter.MeViewPagerAdapter
import com.dorveria.transduck.feature.account.view.fragment.BaseTransDuckListFragment
import com.dorveria.transduck.feature.account.view.fragment.SettingsFragment
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment
import com.dorveria.transduck.feature.preview.event.WorkReference
import com.dorveria.transduck.feature.account.signin.LogoutEvent
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.publish.WordDanceSync

import rx.android.schedulers.AndroidSchedulers

/**
 * 我们的作品主页fragment
 */
class TempHomePageFragment : FDFragment() {

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_temp_home_page
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        SA_APP_VIEW_SCREEN_HELPER.pageName = "个人"
    }

    /**
     * Each subscription is registered with addSubscription and wrapped by bindFragment. Under Rx
     * rules an error ends its chain, so after IgnoreThrowableAction handles one, later events of
     * that type are not handled by that chain.
     */
    override fun initSubscription() {
        // A WorkReference event syncs and then reloads the lists. The sync runs on the io
        // scheduler and reports there, so the reload is moved back to the main thread. An error
        // is logged, and no reload happens.
        addSubscription(
            bindFragment(RxBus.toObservable(WorkReference::class.java))
                .flatMap { WordDanceSync.sync(context!!) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ afterTransDuckSynced() }, IgnoreThrowableAction())
        )
        // Logout skips the sync, and no observeOn is applied, so the reload runs on whatever
        // thread the bus delivers the event on.
        addSubscription(
            bindFragment(RxBus.toObservable(LogoutEvent::class.java))
                .subscribe(
                    {
                        afterLogout()
                    },
                    IgnoreThrowableAction()
                )
        )

        // 登录事件
        addSubscription(
            bindFragment(RxBus.toObservable(SignInParams::class.java))
                .observeOn(rx.schedulers.Schedulers.io())
                .flatMap {
                    // Word dances kept only locally move to the signed-in account before the sync
                    // runs, so the sync uploads them under it. This step and the sync run off the main
                    // thread, and the result is switched back to the main thread before the
                    // children reload.
                    WordDanceRepository2.moveLocalWordDancesToAccount(context!!)
                }.flatMap {
                    // 登陆成功进行数据同步
                    WordDanceSync.sync(context!!)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        afterTransDuckSynced()
                    },
                    IgnoreThrowableAction()
                )
        )
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // The page gap comes from a dimension resource, converted to whole pixels.
        viewPager.pageMargin = resources.getDimensionPixelSize(R.dimen.view_pager_margin)

        // Up to two pages on each side of the current one stay alive, so their fragments stay in
        // childFragmentManager and still get the reloads that run after a sync or logout.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = MeViewPagerAdapter(childFragmentManager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting a tab reapplies the selected style.
                setTextStyle(tab, selected = true)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                setTextStyle(tab, selected = true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setTextStyle(tab, selected = false)
            }
        })
        // This fills the tabs from the adapter, so the custom views have to be set after this
        // call, not before.
        tabLayout.setupWithViewPager(viewPager)
        var tabSelected: TabLayout.Tab? = null
        // A tab selected before its custom view exists has no title or indicator to style, so the
        // loop notes which tab is selected and styles it once the views are set.
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            if (tab?.isSelected == true) {
                tabSelected = tab
            }
            // The custom layout needs a TextView with id android.R.id.text1, which TabLayout fills
            // with the tab text, and a view_indicator view.
            tab?.setCustomView(R.layout.item_temp_homepage_tab_layout_custom_view)
        }
        setTextStyle(tabSelected, selected = true)

        initToolBar()
        findViewById<ImageView>(R.id.iv_record).setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                gotoAudioRecord()
            }
        })
    }

    @SuppressLint("CheckResult")
    private fun gotoAudioRecord() {
        AudioRecordFragment.newInstance(startRecord = false).show()
    }

    /**
     * A null tab does nothing. A selected tab gets a 17dip bold title and a visible indicator.
     * Otherwise the title is 14dip normal, and the indicator becomes INVISIBLE, so it keeps its
     * space and the tab does not shift.
     */
    private fun setTextStyle(tab: TabLayout.Tab?, selected: Boolean) {
        tab ?: return
        val tabView = tab.customView as? ConstraintLayout
        val title =
            tabView?.findViewById<View>(android.R.id.text1) as? TextView
        val viewIndicator = tabView?.findViewById<View>(R.id.view_indicator)
        if (selected) {
            title?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            title?.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            viewIndicator?.visibility = View.VISIBLE
        } else {
            title?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            title?.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
            viewIndicator?.visibility = View.INVISIBLE
        }
    }

    private fun initToolBar() {
        findViewById<ImageView>(R.id.image_view_action).setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // The login state is read on each click, so the button follows the current
                // session.
                val userSession = UserSession.getInstance()
                // 未登录状态
                if (!userSession.isLoggedIn) {
                    WeixinLoginFragment.newInstance("arg_login_source_worddancelist_fragment").show()
                } else {
                    SettingsFragment.newInstance().show()
                }
            }
        })
    }

    // 登陆掉，就重新刷新下
    private fun afterLogout() {
        // Only children that are BaseTransDuckListFragment reload. Any other child is skipped, and
        // an empty list does nothing.
        val list = childFragmentManager.fragments
        if (list.isNotEmpty()) {
            list.forEach {
                if (it is BaseTransDuckListFragment) {
                    it.loadLocalData()
                }
            }
        }
    }

    private fun afterTransDuckSynced() {
        // This is the same reload as after a logout, run once the sync result is back on the main
        // thread.
        val list = childFragmentManager.fragments
        if (list.isNotEmpty()) {
            list.forEach {
                if (it is BaseTransDuckListFragment) {
                    it.loadLocalData()
                }
            }
        }
    }

    companion object {
        /**
         * The fragment needs no arguments.
         */
        fun newInstance(): TempHomePageFragment {
            return TempHomePageFragment()
        }
    }
}
