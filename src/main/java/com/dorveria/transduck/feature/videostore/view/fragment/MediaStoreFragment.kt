/*
 * Hosts a tabbed pager of media lists whose selected tab label is drawn bold. The pager is found
 * in initView, but its adapter is attached only when the storage permission request emits true;
 * otherwise a toast is shown and the pager stays empty. When the fragment is hidden, the child
 * fragment at index 1 has its playback paused if it is an AudioStoreFragment.
 */
package com.dorveria.transduck.feature.videostore.view.fragment

import android.Manifest
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView

import com.dorveria.transduck.R
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.videostore.view.adapter.MediaStoreViewPagerAdapter

class MediaStoreFragment: FDFragment() {

    companion object {
        fun newInstance(): MediaStoreFragment {
            return MediaStoreFragment()
        }
    }

    /**
     * Null until initView looks it up, and read again later from the permission callback.
     */
    private var viewPager: ViewPager? = null

    /* ------------------------------- Initializations -----------------------------------------------------------*/

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        SA_APP_VIEW_SCREEN_HELPER.pageName = "导入文件列表"
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        viewPager = findViewById(R.id.view_pager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // Selecting a tab bolds its label and unselecting restores normal weight; reselecting
        // changes nothing.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                setTextStyle(tab, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setTextStyle(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) { }
        })
        // Sets the pixel gap between adjacent pages, from a dimension resource.
        viewPager?.pageMargin = resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        // Links the tabs to the pager; the adapter itself is attached later, in checkPermission.
        tabLayout?.setupWithViewPager(viewPager)

        // Runs after viewPager is assigned, because the permission callback writes the adapter
        // into it.
        checkPermission()
    }

    private fun checkPermission() {
        // The emitted Boolean chooses between attaching the adapter and showing a toast; errors go
        // to IgnoreThrowableAction.
        PermissionsRequestHelper.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe({ result ->
                    if (result) {
                        // Uses childFragmentManager because the pages are fragments nested inside
                        // this one.
                        viewPager?.adapter = MediaStoreViewPagerAdapter(childFragmentManager)
                    } else {
                        showShortToast("申请相关权限失败！")
                    }
                }, IgnoreThrowableAction())
    }

    private fun setTextStyle(tab: TabLayout.Tab?, setBold: Boolean) {
        tab?.let {
            // Expects the tab view to be a LinearLayout whose child at index 1 is the label
            // TextView; any other layout leaves the style unchanged.
            val view = it.view as? LinearLayout
            if (view is LinearLayout) {
                if (view.getChildAt(1) is TextView) {
                    val textView = view.getChildAt(1) as TextView
                    if (setBold) {
                        textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    } else {
                        textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    }
                }
            }
        }
    }
    /* ------------------------------- Status -----------------------------------------------------------*/

    override fun onHide() {
        super.onHide()
        // The size check keeps index 1 in range when fewer than two children exist, and the safe
        // cast turns any non-audio child into a no-op.
        childFragmentManager.fragments?.let {
            if (it.size > 1) {
                (it[1] as? AudioStoreFragment)?.pausePlaying()
            }
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_media_store
    }

}
