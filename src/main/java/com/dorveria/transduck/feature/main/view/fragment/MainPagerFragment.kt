/*
 * Hosts a ViewPager whose selected page is broadcast on RxBus and steered by bus events. initView
 * creates the pager and its adapter, and posts a PageChangeEvent on every selection.
 * initSubscription listens for FromMeEvent to lock or unlock swiping, and for PageSwitchEvent to
 * jump between pages 0 and 1. Back presses return to page 0 first and only then defer to a child
 * fragment. clearView drops the pager reference, so the subscriptions and onBackPressed expect it
 * to be set between initView and clearView.
 */
package com.dorveria.transduck.feature.main.view.fragment

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.dorveria.transduck.R
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.customview.ForbidScrollViewPager
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.main.model.event.FragmentHideEvent
import com.dorveria.transduck.feature.main.model.event.FromMeEvent
import com.dorveria.transduck.feature.main.event.pager.PageSwitchEvent
import com.dorveria.transduck.feature.main.event.PageChangeEvent
import com.dorveria.transduck.feature.main.view.adapter.MainPagerAdapter
import rx.functions.Action1

class MainPagerFragment : FDFragment(), BackPressHandler {

    companion object {
        fun newInstance(): MainPagerFragment {
            return MainPagerFragment()
        }
    }

    private var viewPager: ForbidScrollViewPager? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_main_pager
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // Throws if the layout's view_pager is not a ForbidScrollViewPager.
        viewPager = findViewById(R.id.view_pager)
        // The adapter uses childFragmentManager, so the pages are child fragments, which is the
        // list onBackPressed inspects.
        viewPager!!.adapter = MainPagerAdapter(childFragmentManager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // ViewPager also fires this for programmatic changes, so jumps from
                // PageSwitchEvent and back presses post the position together with pageId too.
                RxBus.post(PageChangeEvent(pageId, position))
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
    }

    override fun clearView() {
        super.clearView()
        viewPager = null
    }

    override fun initSubscription() {
        super.initSubscription()

        // Swiping is disabled while event.isFromMe is true and enabled again when it is false.
        addSubscription(bindFragment(RxBus.toObservable(FromMeEvent::class.java))
                .subscribe(Action1<FromMeEvent> { event -> viewPager!!.setCanScroll(!event.isFromMe) }, MainPagerFragment.LockScrollErrorHandler.instance)
        )
        addSubscription(bindFragment(RxBus.toObservable(PageSwitchEvent::class.java))
                .subscribe(Action1<PageSwitchEvent> { event ->
                    if (event.isSecondPage) {
                        viewPager!!.setCurrentItem(1)
                    } else {
                        viewPager!!.setCurrentItem(0)
                    }
                }, MainPagerFragment.PageSelectErrorHandler.instance)
        )
    }

    /**
     * On any page other than 0, the press is consumed by going back to page 0. On page 0, a child
     * that is a BackPressHandler decides; otherwise false lets the caller handle it.
     */
    override fun onBackPressed(): Boolean {
        if (viewPager!!.currentItem == 0) {
            // This takes the first fragment in the child manager's list, and indexing fails if
            // that list is empty.
            val currentFragment = childFragmentManager.fragments[0]
            if (currentFragment is BackPressHandler) {
                return currentFragment.onBackPressed()
            } else {
                return false
            }
        } else {
            viewPager!!.currentItem = 0
            return true
        }
    }

    override fun onHide() {
        super.onHide()
        // Other components learn through FragmentHideEvent(true) that this pager has been hidden,
        // after the base onHide runs.
        RxBus.post(FragmentHideEvent(true))
    }

    /**
     * Error callback for the PageSwitchEvent subscription, shared as one companion instance, which
     * passes each throwable to a new IgnoreThrowableAction.
     */
    private class PageSelectErrorHandler : Action1<Throwable> {

        override fun call(throwable: Throwable) {
            handleError(throwable)
        }

        private fun handleError(throwable: Throwable) {
            IgnoreThrowableAction().call(throwable)
        }

        companion object {

            val instance = PageSelectErrorHandler()
        }
    }

    /**
     * Error callback for the FromMeEvent scroll-lock subscription, shared as one companion
     * instance, which passes each throwable to a new IgnoreThrowableAction.
     */
    private class LockScrollErrorHandler : Action1<Throwable> {

        override fun call(throwable: Throwable) {
            handleError(throwable)
        }

        private fun handleError(throwable: Throwable) {
            IgnoreThrowableAction().call(throwable)
        }

        companion object {

            val instance = LockScrollErrorHandler()
        }
    }
}
