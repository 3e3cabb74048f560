package com.dorveria.transduck.feature.homepage.view.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView

import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.helper.core.EventBus
import com.dorveria.transduck.common.helper.core.prefs.PreferenceStore
import com.dorveria.transduck.common.helper.rx.ErrorLogger
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.homepage.model.event.ListSwitchEvent
import com.dorveria.transduck.feature.main.model.event.FragmentHideEvent
import com.dorveria.transduck.feature.tracking.core.event.AnalyticsTracker

import rx.functions.Action1

/**
 * Hosts the recommend feed and toggles a list fragment over it; a non-null listFragment is the
 * sole signal that the list is showing.
 */
class WordDanceFeedFragment: FDFragment(), BackPressHandler {

    private var listFragment: WordDanceFeedListFragment? = null

    private var recommendWordDanceFeedFragment: RecommendWordDanceFeedFragment? = null

    private var switchBtn: ImageView? = null

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        SA_APP_VIEW_SCREEN_HELPER.setScreenName("世界")
    }

    override fun initSubscription() {
        super.initSubscription()
        // A ListSwitchEvent toggles the list exactly as the switch button does, so both paths stay
        // in step.
        addSubscription(bindFragment(EventBus.observe(ListSwitchEvent::class.java))
                .subscribe(Action1<ListSwitchEvent> { performSwitch() }, ErrorLogger()))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        switchBtn = findViewById(R.id.iv_list_entry) as ImageView?
        switchBtn?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, v: View) {
                performSwitch()
            }
        })

        childFragmentManager.beginTransaction().apply {

            recommendWordDanceFeedFragment = RecommendWordDanceFeedFragment.newInstance()
            // The recommend fragment stays attached for the parent's lifetime; the list is layered
            // in a separate container.
            b(R.id.fragment_container, recommendWordDanceFeedFragment!!)

        }.e()
    }

    /**
     * Toggles the list: removes it when present, otherwise builds it from the recommend fragment's
     * current data.
     */
    private fun performSwitch() {
        if (listFragment != null) {
            removeListFragment()
            AnalyticsTracker.trackEvent("世界列表", "世界")
        } else {
            // Falls back to an empty string, which the list fragment parses into an empty list.
            var jsonData = recommendWordDanceFeedFragment?.getJsonData() ?: ""
            switchBtn?.setImageResource(R.drawable.icon_video)
            childFragmentManager.beginTransaction().apply {
                listFragment = WordDanceFeedListFragment.newInstance(jsonData)
                b(R.id.list_fragment_container, listFragment as Fragment)
            }.e()
            // The stored flag and the posted FragmentHideEvent mirror the list state;
            // removeListFragment resets both together.
            PreferenceStore.putBoolean("is_wordlist_show", true)
            EventBus.post(FragmentHideEvent(true))
            AnalyticsTracker.trackEvent("世界", "视频列表")
        }
    }

    private fun removeListFragment() {
        switchBtn?.setImageResource(R.drawable.icon_list)
        val fragment = listFragment as Fragment
        childFragmentManager.beginTransaction().apply {
            a(fragment)
        }.e()
        // Cleared after the transaction so the next switch or back press sees the list as gone.
        listFragment = null
        PreferenceStore.putBoolean("is_wordlist_show", false)
        EventBus.post(FragmentHideEvent(false))
    }

    /**
     * Back closes the list first and is consumed; with no list showing it passes through.
     */
    override fun onBackPressed(): Boolean {
        if (listFragment != null) {
            removeListFragment()
            return true
        } else {
            return false
        }
    }

    override fun onHide() {
        super.onHide()

        EventBus.post(FragmentHideEvent(true))
    }

    override fun onShow() {
        super.onShow()

        EventBus.post(FragmentHideEvent(false))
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
