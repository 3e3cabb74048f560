/*
 * Hosts a tabbed pager of media lists and controls when its pages may exist. initView links a
 * TabLayout to the ViewPager, bolds the selected tab's label, and only then requests storage read
 * and write permissions. The pager gets its adapter only inside the grant callback, so no child
 * list fragment is created until permission is given. onHide reaches into those child fragments to
 * pause audio playback.
 */
package com.dorveria.transduck.feature.videostore.fragment

import android.Manifest
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.videostore.adapter.MediaStoreViewPagerAdapter

class MediaStoreFragment : FDFragment() {

    companion object {
        fun create(): MediaStoreFragment = MediaStoreFragment()
    }

    /**
     * Nullable and set in initView; the permission callback reaches it through a safe call, so a
     * result arriving without a view does nothing.
     */
    private var viewPager: ViewPager? = null

    override fun onHide() {
        super.onHide()
        val fragmentList = childFragmentManager.fragments
        // The size check avoids an out-of-bounds read when fewer than two children exist, for
        // example when permission was denied and the pager has no adapter. The type check skips
        // any other fragment at index 1.
        if (1 < fragmentList.size) {
            val fragment = fragmentList[1]
            if (fragment is AudioStoreFragment) {
                fragment.pausePlaying()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Sets the page name on SA_APP_VIEW_SCREEN_HELPER for this screen.
        SA_APP_VIEW_SCREEN_HELPER.pageName = "导入文件列表"
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        viewPager = findViewById(R.id.view_pager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        setTextStyle(tab, true)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        setTextStyle(tab, false)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                }
        )
        // pageMargin is the gap in pixels between adjacent pages while swiping.
        viewPager?.pageMargin = resources.getDimensionPixelSize(
                R.dimen.view_pager_margin)
        // This runs before any adapter exists; the adapter is attached later by checkPermission.
        tabLayout?.setupWithViewPager(viewPager)
        // Called last so that viewPager is already assigned when the grant callback writes the
        // adapter.
        checkPermission()
    }

    override fun getViewLayoutId(): Int = R.layout.fragment_media_store

    private fun checkPermission() {
        // Errors from the request go to IgnoreThrowableAction, so a failed request shows neither
        // pages nor a toast.
        PermissionsRequestHelper.requestPermissions(
                this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe({ granted ->
                    if (granted) {
                        // The adapter uses childFragmentManager, so its pages are the children
                        // that onHide inspects.
                        viewPager?.adapter = MediaStoreViewPagerAdapter(childFragmentManager)
                    } else {
                        // On denial the pager stays empty; the toast is the only feedback.
                        showShortToast("申请相关权限失败！")
                    }
                }, IgnoreThrowableAction())

    }

    private fun setTextStyle(tab: TabLayout.Tab?, selected: Boolean) {
        if (tab == null) {
            return
        }
        // Assumes the tab view is a LinearLayout whose child at index 1 is the label; any other
        // shape leaves the typeface unchanged.
        val linearLayout = tab.view as? LinearLayout
        if (linearLayout != null) {
            val textView = linearLayout.getChildAt(1) as? TextView
            if (textView != null) {
                if (selected) {
                    textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                }
            }
        }
    }
}
