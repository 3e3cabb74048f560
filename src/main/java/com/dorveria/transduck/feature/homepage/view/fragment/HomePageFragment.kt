/*
 * Hosts a bottom TabLayout with three tabs above one container where a feed fragment and a "me"
 * fragment take turns being shown. The middle tab switches no page and opens audio recording
 * instead. initView creates both children in one transaction, reusing any found by tag after
 * recreation, then builds the tabs and selects the default one. Tab taps, back presses and
 * AddActionEvent from the bus all go through selectTab and switchFragmentAndUpdateView. These post
 * FromMeEvent, show one child while hiding the other, and recolour the bar. isFromMeFragment
 * follows FromMeEvent from the bus, so the recording flow goes back to whichever page was active.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.account.view.fragment.MeFragment
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.analytics.helper.tracker.AnalyticsTracker
import com.dorveria.transduck.feature.homepage.model.event.AddActionEvent
import com.dorveria.transduck.feature.main.model.event.FragmentHideEvent
import com.dorveria.transduck.feature.main.model.event.FromMeEvent
import rx.functions.Action1

class HomePageFragment : FDFragment(), BackPressHandler {
    /**
     * Bundle key for the selected tab position, saved in saveInstanceState and read in initData.
     */
    private val TAB_POSITION = "tab_position"

    /**
     * Stored as each tab's tag so the selection code can map a tab back to its id.
     */
    private class TabTag constructor(val tabId: Int)

    /**
     * These arrays are read in parallel by tab index: 0 world, 1 add, 2 me. getSelectedTabId and
     * onBackPressed's position-0 check depend on this order.
     */
    private val TAB_IDS = intArrayOf(
        R.id.tab_world, R.id.tab_add, R.id.tab_me
    )

    //各页面Tab栏图标资源Id 数组
    private val TAB_ICON_RES_IDS =
        intArrayOf(
            R.drawable.icon_tab_world,
            R.drawable.icon_tab_record,
            R.drawable.icon_tab_me
        )

    //各页面Tab栏 文字描述
    private val TAB_TEXTS = arrayOf(
        "世界", "", "我的"
    )

    private var tab_layout: TabLayout? = null

    private var frame_layout_fragment: FrameLayout? = null

    //默认tab
    private var defaultSelectedTabId: Int = 0

    private var meFragment: MeFragment? = null

    private var wordDanceFeedFragment: WordDanceFeedFragment? = null

    companion object {
        fun newInstance(): HomePageFragment {
            return HomePageFragment()
        }
    }

    /**
     * Visible to the user posts FragmentHideEvent(false, "right_slide"); hidden posts
     * FragmentHideEvent(true, "left_slide").
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val tag = if (isVisibleToUser) "right_slide" else "left_slide"
        RxBus.post(FragmentHideEvent(!isVisibleToUser, tag))
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_home_page
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // A fresh start opens the world tab. On restore the saved position maps back to an id,
        // e.g. 2 gives tab_me, and any value other than 0 or 1 also gives tab_me.
        defaultSelectedTabId = if (savedInstanceState == null) {
            R.id.tab_world
        } else {
            getSelectedTabId(savedInstanceState.getInt(TAB_POSITION))
        }
    }

    override fun initSubscription() {
        super.initSubscription()
        // Keeps isFromMeFragment in step with the page last switched to, since
        // switchFragmentAndUpdateView announces it through this event.
        addSubscription(
            bindFragment(RxBus.toObservable(FromMeEvent::class.java))
                .subscribe({
                    isFromMeFragment = it.isFromMe
                }, FromMeErrorAction())
        )

        // GuideFragment posts this event on a tap, so it runs the same flow as tapping the middle
        // tab.
        addSubscription(
            bindFragment(RxBus.toObservable(AddActionEvent::class.java))
                .subscribe({
                    handleAddAction()
                }, AddErrorAction())
        )
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Starts from the world page state before any tab is selected.
        RxBus.post(FromMeEvent(false))
        tab_layout = findViewById(R.id.tab_layout)
        frame_layout_fragment = findViewById(R.id.frame_layout_fragment)

        // Must run before tabs are selected, because the tab listener and showFragment dereference
        // both child fragments with !!.
        initFragment()

        for (i in TAB_IDS.indices) {
            val tab = tab_layout!!.newTab()
            tab.setCustomView(R.layout.item_tab_main)

            val view = tab.customView
            if (view != null) {
                val iconImageView = view.findViewById<ImageView>(R.id.image_view_icon)
                val textTextView = view.findViewById<TextView>(R.id.text_view_text)
                // The add tab has empty text, so it shows only its icon.
                tabTextViewVisibility(textTextView, i)
                iconImageView.setImageResource(TAB_ICON_RES_IDS[i])
            }
            tab.tag = TabTag(TAB_IDS[i])
            tab_layout!!.addTab(tab)
        }
        // The listener is registered after all tabs are added, so TabLayout's automatic selection
        // of the first added tab does not trigger it.
        tab_layout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null && tab.tag is TabTag) {
                    val tag = tab.tag as TabTag
                    val supportFragmentManager = childFragmentManager
                    val transaction = supportFragmentManager.beginTransaction()
                    // World and me each get a fresh transaction, which showFragment commits. Any
                    // other id (the add tab) runs handleAddAction.
                    when (tag.tabId) {
                        R.id.tab_world -> {
                            switchFragmentAndUpdateView(false, R.id.tab_world, transaction)
                            AnalyticsTracker.track("世界", "世界")
                        }
                        R.id.tab_me -> {
                            switchFragmentAndUpdateView(true, R.id.tab_me, transaction)
                            AnalyticsTracker.track("世界", "我的")
                        }
                        else -> {
                            handleAddAction()
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // On a fresh start the world tab is already selected, so no listener fires and the colours
        // are set explicitly below. A restored me tab does fire the listener and switch pages.
        selectTab(defaultSelectedTabId)
        updateTabLayoutBackgroundAndTabTextColor(defaultSelectedTabId)
    }

    /**
     * Reselects the page that was active before the add tab, so the add tab doesn't stay selected.
     * For example, on the me page isFromMeFragment is true, so tab_me is selected again. The
     * recording fragment is then shown.
     */
    private fun handleAddAction() {
        if (isFromMeFragment) {
            selectTab(R.id.tab_me)
        } else {
            selectTab(R.id.tab_world)
        }
        RxBus.post(FragmentHideEvent(true))
        AudioRecordFragment
            .newInstance(
                false,
                false
            ).show()

       AnalyticsTracker.track("世界", "录制")
    }

    private fun tabTextViewVisibility(view: TextView, position: Int) {
        if (TextUtils.isEmpty(TAB_TEXTS[position])) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = TAB_TEXTS[position]
        }
    }

    /**
     * Set only by the FromMeEvent subscription, never directly, so it changes when the bus
     * delivers the event.
     */
    private var isFromMeFragment: Boolean = false

    /**
     * Order: announce the page, show/hide and commit, then recolour the bar for the tab id.
     */
    private fun switchFragmentAndUpdateView(
        fromMeFragment: Boolean,
        tabId: Int,
        transaction: FragmentTransaction
    ) {
        RxBus.post(FromMeEvent(fromMeFragment))
        showFragment(fromMeFragment, transaction)
        updateTabLayoutBackgroundAndTabTextColor(tabId)
    }

    /**
     * Adds or attaches both children in one transaction, then shows the feed, hides the me page
     * and commits.
     */
    private fun initFragment() {
        val supportFragmentManager = childFragmentManager
        val transaction = supportFragmentManager.beginTransaction()
        addWordDanceFeedFragment(transaction)
        addMeFragment(transaction)
        showFragment(false, transaction)
    }

    /**
     * Looks up an existing instance by the generated name so a recreated host attaches it instead
     * of adding a second copy.
     */
    private fun addMeFragment(transaction: FragmentTransaction) {
        val tag = MeFragment.javaClass.name
        val name = makeFragmentName(
            R.id.frame_layout_fragment, tag
        )
        val fragmentManager = childFragmentManager
        meFragment = fragmentManager.findFragmentByTag(name) as MeFragment?
        if (meFragment != null) {
            transaction.attach(meFragment!!)
        } else {
            meFragment = MeFragment.create()
            transaction.add(
                R.id.frame_layout_fragment,
                meFragment!!, name
            )
        }
    }

    private fun addWordDanceFeedFragment(transaction: FragmentTransaction) {
        val tag = WordDanceFeedFragment.javaClass.name
        val name = makeFragmentName(
            R.id.frame_layout_fragment, tag
        )
        val fragmentManager = childFragmentManager
        wordDanceFeedFragment = fragmentManager.findFragmentByTag(name) as WordDanceFeedFragment?
        if (wordDanceFeedFragment != null) {
            transaction.attach(wordDanceFeedFragment!!)
        } else {
            wordDanceFeedFragment = WordDanceFeedFragment.newInstance()
            transaction.add(
                R.id.frame_layout_fragment,
                wordDanceFeedFragment!!, name
            )
        }
    }

    /**
     * Produces e.g. "android:mainFragment:<container id>:<tag>", the name both lookup and add use.
     */
    private fun makeFragmentName(containerViewId: Int, tag: String): String {
        return "android:mainFragment:$containerViewId:$tag"
    }

    /**
     * Linear scan that stops at the first matching tab. It does nothing once the view is cleared
     * or if no tab carries the id.
     */
    fun selectTab(selectedTabId: Int) {
        if (tab_layout != null) {
            val tabCount = tab_layout!!.tabCount
            for (i in 0 until tabCount) {
                if (setTabSelected(
                        selectedTabId,
                        i
                    )
                ) {
                    break
                }
            }
        }
    }

    /**
     * Returns true on a match even when the tab is already selected. In that case select() is
     * skipped, so the selection listener does not run.
     */
    private fun setTabSelected(selectedTabId: Int, i: Int): Boolean {
        val tab = tab_layout!!.getTabAt(i)
        if (tab != null) {
            val tag = tab.tag
            if (tag is TabTag && tag.tabId == selectedTabId) {
                if (!tab.isSelected) {
                    tab.select()
                }
                return true
            }
        }
        return false
    }

    /**
     * @param style 0为世界页面 1为我页面
     */
    fun setTabTextColor(style: Int) {
        // Only tabs tagged with TabTag are recoloured; a cleared view makes this a no-op.
        if (tab_layout != null) {
            val tabCount = tab_layout!!.tabCount
            for (i in 0 until tabCount) {
                val tab = tab_layout!!.getTabAt(i)
                if (tab != null && tab.tag is TabTag) {
                    updateTabTextColor(style, tab)
                }
            }
        }
    }

    /**
     * Style 0 gives white for the selected label and color_bbbbbb otherwise. Any other style gives
     * color_222222 or color_8e8e93. Needs the tab's custom view and an attached context.
     */
    private fun updateTabTextColor(
        style: Int,
        tab: TabLayout.Tab
    ) {
        val view = tab.customView
        val textTextView =
            view!!.findViewById<TextView>(R.id.text_view_text)
        val context = context!!
        if (style == 0) {
            if (tab.isSelected) {
                textTextView.setTextColor(
                    ResourceUtils.getColor(
                        context,
                        R.color.color_white
                    )
                )
            } else {
                textTextView.setTextColor(
                    ResourceUtils.getColor(
                        context,
                        R.color.color_bbbbbb
                    )
                )
            }
        } else {
            if (tab.isSelected) {
                textTextView.setTextColor(
                    ResourceUtils.getColor(
                        context,
                        R.color.color_222222
                    )
                )
            } else {
                textTextView.setTextColor(
                    ResourceUtils.getColor(
                        context,
                        R.color.color_8e8e93
                    )
                )
            }
        }
    }

    /**
     * Only tab_world gets style 0 and its own background. Every other id, including tab_add, gets
     * style 1 and the light background.
     */
    private fun updateTabLayoutBackgroundAndTabTextColor(selectedTabId: Int) {
        if (selectedTabId == R.id.tab_world) {
            setTabTextColor(0)
            tab_layout!!.setBackgroundResource(R.color.color_50000000)
        } else {
            setTabTextColor(1)
            tab_layout!!.setBackgroundResource(R.color.color_fafafa)
        }
    }

    /**
     * Drops view references. selectTab and setTabTextColor then do nothing, while the child
     * fragment references stay.
     */
    override fun clearView() {
        super.clearView()
        frame_layout_fragment = null
        tab_layout = null
    }

    override fun saveInstanceState(outState: Bundle?) {
        super.saveInstanceState(outState)
        // Only the selected position is stored; initData turns it back into a tab id on restore.
        // Without a view (clearView has run) it is the default tab's, which the next view selects.
        outState!!.putInt(TAB_POSITION, tab_layout?.selectedTabPosition ?: TAB_IDS.indexOf(defaultSelectedTabId))
    }

    override fun onBackPressed(): Boolean {
        // The first child fragment is cast to BackPressHandler; with initFragment adding the
        // feed first, that is normally WordDanceFeedFragment.
        val backPressHandler = childFragmentManager.fragments[0] as BackPressHandler
        // On the world tab the child handles back. Otherwise the press is consumed and the world
        // page is restored.
        return if (tab_layout!!.selectedTabPosition == 0) {
            backPressHandler.onBackPressed()
        } else {
            val transaction = childFragmentManager.beginTransaction()
            // Selecting the world tab fires the tab listener, which switches pages with its own
            // transaction. The next call runs the same switch on a separate one.
            selectTab(R.id.tab_world)
            switchFragmentAndUpdateView(false, R.id.tab_world, transaction)
            true
        }
    }

    /**
     * Commits the given transaction, so each transaction passed in is used once. Both children
     * must already exist.
     */
    private fun showFragment(fromMeFragment: Boolean,
                             transaction: FragmentTransaction) {
        if (fromMeFragment) {
            transaction.show(meFragment!!)
            transaction.hide(wordDanceFeedFragment!!)
            transaction.commit()
        } else {
            transaction.show(wordDanceFeedFragment!!)
            transaction.hide(meFragment!!)
            transaction.commit()
        }
    }

    /**
     * Inverse of TAB_IDS ordering for restored positions.
     */
    private fun getSelectedTabId(position: Int): Int {
        return when (position) {
            0 -> R.id.tab_world
            1 -> R.id.tab_add
            else -> R.id.tab_me
        }
    }

    /**
     * Error callbacks passed to the FromMeEvent and AddActionEvent subscriptions.
     */
    private class FromMeErrorAction : Action1<Throwable> {
        override fun call(e: Throwable?) {
            IgnoreThrowableAction()
        }
    }

    private class AddErrorAction : Action1<Throwable> {
        override fun call(e: Throwable?) {
            IgnoreThrowableAction()
        }
    }
}
