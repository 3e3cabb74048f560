/*
 * Hosts the profile screen: a settings button, the account header, and a ViewPager of list
 * fragments under a TabLayout whose custom tab views are restyled on selection. RxBus events drive
 * the updates. WorkReference starts a sync. LogoutEvent refreshes the header and reloads the local
 * lists. SignInParams refreshes the header, moves local word dances into the account and then
 * syncs. After a sync or a logout, each child BaseTransDuckListFragment reloads its local data.
 * All subscriptions are bound to the fragment lifecycle.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.feature.account.view.adapter.MeViewPagerAdapter
import com.dorveria.transduck.feature.account.signin.LogoutEvent
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment
import com.dorveria.transduck.feature.preview.event.WorkReference
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.publish.WordDanceSync
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MeFragment : FDFragment() {

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_me
    }

    override fun initSubscription() {
        // 更新作品列表数据
        addSubscription(bindFragment(RxBus.toObservable(WorkReference::class.java))
                .flatMap {
                    // Each WorkReference event starts its own sync, and flatMap merges them, so
                    // several syncs can be running at once. context!! throws if the fragment is
                    // detached when an event arrives.
                    WordDanceSync.sync(context!!)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ afterTransDuckSynced() }, ThrowableIgnorer.IGNORE_ERROR))

        // 当用户登出的时候重新加载本地列表
        addSubscription(bindFragment(RxBus.toObservable(LogoutEvent::class.java)).subscribe({
            // Logout only repaints the header and reloads local lists; no sync runs.
            initAccountInfo()
            afterLogout()
        },IgnoreThrowableAction()))

        // 当用户登录时，清除本地变身列表后重新同步
        addSubscription(bindFragment(RxBus.toObservable(SignInParams::class.java))
                .doOnNext { initAccountInfo() }
                .observeOn(rx.schedulers.Schedulers.io())
                .flatMap { WordDanceRepository2.moveLocalWordDancesToAccount(context!!) }
                .flatMap { WordDanceSync.sync(context!!) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ afterTransDuckSynced() }, IgnoreThrowableAction()))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        initToolBar()
        // 初始化用户信息
        initAccountInfo()
        // 设置ViewPager
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.pageMargin = resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        // Keeps pages within two of the current one attached, so their list fragments stay in
        // childFragmentManager where the reload loops find them.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = MeViewPagerAdapter(childFragmentManager)
        // 设置TabLayout
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // This listener is added before setupWithViewPager and stays registered after the tabs are
        // rebuilt.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                setTextStyle(tab, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setTextStyle(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                setTextStyle(tab, true)
            }
        })
        // 关联ViewPager
        tabLayout.setupWithViewPager(viewPager)
        // 设置TabItem
        var currentTabItem: TabLayout.Tab? = null
        // setupWithViewPager recreates the tabs from the adapter, so the custom views can only be
        // set here, after it has run.
        for (index in 0 until tabLayout.tabCount) {
            val tabLayoutItem: TabLayout.Tab? = tabLayout.getTabAt(index)
            if (tabLayoutItem != null && tabLayoutItem.isSelected) {
                currentTabItem = tabLayoutItem
            }
            tabLayoutItem?.setCustomView(R.layout.item_me_tab_layout_custom_view)
        }
        // Setting a custom view does not fire onTabSelected, so the selected tab is remembered in
        // the loop and styled here. If no tab is selected, the null is ignored.
        setTextStyle(currentTabItem, true)
    }

    /**
     * initToolBar
     *
     */
    private fun initToolBar() {
        val settingIcon = findViewById<ImageView>(R.id.iv_btn_setting)
        settingIcon.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, v: View?) {
                // Logged-in users open settings. Other users get WeixinLoginFragment, tagged with
                // a source string.
                val isLogged = UserSession.getInstance().isLoggedIn
                if (isLogged) {
                    SettingsFragment.newInstance().show()
                } else {
                    WeixinLoginFragment.newInstance("arg_login_source_worddancelist_fragment")
                            .show()
                }
            }
        })
    }

    /**
     * initAccountInfo
     *
     */
    private fun initAccountInfo() {
        val accountHelper = UserSession.getInstance()
        // Runs again on sign-in and logout; when logged out, the avatar, nickname and description
        // show their layout defaults.
        if (accountHelper.isLoggedIn) {
            val userInfo = UserSession.getInstance().user
            val avatarImageView = findViewById<ImageView>(R.id.iv_avatar)
            // Passes the avatar_size_72 dimension and the default avatar drawable to
            // BitmapLoader.roundedOptions for this load.
            ImageLoader.getInstance()
                    .displayImage(userInfo.avatarUrl, avatarImageView,
                            BitmapLoader.roundedOptions(resources
                                    .getDimensionPixelSize(R.dimen.avatar_size_72),
                                    ResourceUtils.getDrawable(context!!, R.drawable.icon_avatar_default)))
            val nicknameTextView = findViewById<TextView>(R.id.tv_nickname)
            nicknameTextView.text = userInfo.nickname
            val describeTextView = findViewById<TextView>(R.id.tv_describe)
            describeTextView.text = userInfo.description
        } else {
            // When logged out, the header gets the default avatar drawable and fixed placeholder
            // texts.
            findViewById<ImageView>(R.id.iv_avatar).setImageResource(R.drawable.icon_avatar_default)
            findViewById<TextView>(R.id.tv_nickname).text = "未登录"
            findViewById<TextView>(R.id.tv_describe).text = "登录后同步你的作品"
        }
    }

    /**
     * 设置文字样式
     *
     */
    private fun setTextStyle(tab: TabLayout.Tab?, checked: Boolean) {
        tab?.let {
            // Tabs whose customView is not a ConstraintLayout are left unchanged.
            val viewGroup = it.customView as? ConstraintLayout
            val textView = viewGroup?.findViewById<TextView>(android.R.id.text1)
            val view = viewGroup?.findViewById<View>(R.id.view_indicator)
            if (checked) {
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                // A selected tab gets 17 dp bold text, and an unselected one 14 dp normal text.
                // INVISIBLE keeps the indicator's space, so the tab layout does not shift.
                view?.setVisibility(View.VISIBLE)
            } else {
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                view?.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * 重新加载各列表的本地数据
     *
     */
    private fun afterLogout() {
        // Reloads only BaseTransDuckListFragment children; afterTransDuckSynced does the same
        // after each sync.
        childFragmentManager.fragments.let {
            if (it.isNotEmpty()) {
                for (fragment in it) {
                    if (fragment is BaseTransDuckListFragment) {
                        fragment.loadLocalData()
                    }
                }

            }
        }
    }

    /**
     * afterTransDuckSynced
     *
     */
    private fun afterTransDuckSynced() {
        childFragmentManager.fragments.let {
            if (it.isNotEmpty()) {
                for (fragment in it) {
                    if (fragment is BaseTransDuckListFragment) {
                        fragment.loadLocalData()
                    }
                }

            }
        }
    }

    /**
     * 忽略订阅中出现的错误
     */
    private class  ThrowableIgnorer :   Action1<Throwable> {

        /**
         * Hands every error to IgnoreThrowableAction. The shared IGNORE_ERROR instance serves the
         * WorkReference subscription.
         */
        override fun call(e: Throwable?) {

                ignoreError(e)

        }

        fun ignoreError(e:    Throwable?) {
            IgnoreThrowableAction().call(e)
        }

        companion object {
            val IGNORE_ERROR = ThrowableIgnorer()
        }
    }

    companion object {
        fun create(): MeFragment {
            return MeFragment()
        }
    }
}
