/*
 * Hosts a recommended feed child in one container and lays a list child over it in a second
 * container, toggled by the switch button or by a ListSwitchEvent on RxBus. Both paths run
 * performSwitch. The list is seeded with the JSON held by the recommend child. Whether
 * listFragment is null is the one state that decides if a switch adds or removes the list and if
 * back is consumed. Each toggle also stores a PrefsHelper flag and posts a FragmentHideEvent.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView

import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.homepage.model.event.ListSwitchEvent
import com.dorveria.transduck.feature.main.model.event.FragmentHideEvent
import com.dorveria.transduck.feature.analytics.helper.tracker.AnalyticsTracker

import rx.functions.Action1

class WordDanceFeedFragment: FDFragment(), BackPressHandler {

    /**
     * Non-null exactly while the list child is attached; performSwitch and onBackPressed branch on
     * it.
     */
    private var listFragment: WordDanceFeedListFragment? = null

    private var recommendWordDanceFeedFragment: RecommendWordDanceFeedFragment? = null

    private var switchBtn: ImageView? = null

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        SA_APP_VIEW_SCREEN_HELPER.setScreenName("世界")
    }

    override fun initSubscription() {
        super.initSubscription()
        // An external ListSwitchEvent toggles the list the same way a button tap does; stream
        // errors go to IgnoreThrowableAction.
        addSubscription(bindFragment(RxBus.toObservable(ListSwitchEvent::class.java))
                .subscribe(Action1<ListSwitchEvent> { performSwitch() }, IgnoreThrowableAction()))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        switchBtn = findViewById(R.id.iv_list_entry)
        switchBtn?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, v: View) {
                performSwitch()
            }
        })

        // commitNow applies the replace synchronously, so the recommend child is attached by the
        // time initView returns.
        childFragmentManager.beginTransaction().apply {

            recommendWordDanceFeedFragment = RecommendWordDanceFeedFragment.create()
            replace(R.id.fragment_container, recommendWordDanceFeedFragment!!)

        }.commitNow()
    }

    private fun performSwitch() {
        if (listFragment != null) {
            removeListFragment()
            AnalyticsTracker.track("世界列表", "世界")
        } else {
            // If the recommend child is absent or returns null, the list gets an empty string,
            // which the list fragment parses to an empty list.
            var jsonData = recommendWordDanceFeedFragment?.getJsonData() ?: ""
            switchBtn?.setImageResource(R.drawable.icon_video)
            childFragmentManager.beginTransaction().apply {
                listFragment = WordDanceFeedListFragment.newInstance(jsonData)
                // The list uses its own container, so the recommend child stays in
                // fragment_container underneath it.
                replace(R.id.list_fragment_container, listFragment as Fragment)
            }.commitNow()
            // The stored flag and FragmentHideEvent(true) mark the list as shown;
            // removeListFragment writes the opposite values.
            PrefsHelper.putBoolean("is_wordlist_show", true)
            RxBus.post(FragmentHideEvent(true))
            AnalyticsTracker.track("世界", "视频列表")
        }
    }

    private fun removeListFragment() {
        switchBtn?.setImageResource(R.drawable.icon_list)
        // This cast throws if listFragment is null, so both callers check it first.
        val fragment = listFragment as Fragment
        childFragmentManager.beginTransaction().apply {
            remove(fragment)
        }.commitNow()
        // Clearing the field makes the next performSwitch build a new list instead of removing
        // again.
        listFragment = null
        PrefsHelper.putBoolean("is_wordlist_show", false)
        RxBus.post(FragmentHideEvent(false))
    }

    override fun onBackPressed(): Boolean {
        // Returns true to consume back by closing an open list; false lets back go on as usual.
        if (listFragment != null) {
            removeListFragment()
            return true
        } else {
            return false
        }
    }

    override fun onHide() {
        super.onHide()

        // Posts true when this fragment is hidden; onShow posts false.
        RxBus.post(FragmentHideEvent(true))
    }

    override fun onShow() {
        super.onShow()

        RxBus.post(FragmentHideEvent(false))
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_word_dance_feed
    }

    companion object {
        fun newInstance(): WordDanceFeedFragment {
            return WordDanceFeedFragment()
        }
    }
}
