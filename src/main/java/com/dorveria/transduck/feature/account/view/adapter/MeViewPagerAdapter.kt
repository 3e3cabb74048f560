/*
 * Feeds a pager with three tabs, labeled all, published and unpublished. getCount comes from the
 * length of titles, so the titles and the positions in getItem must stay in the same order.
 */
package com.dorveria.transduck.feature.account.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.dorveria.transduck.feature.account.view.fragment.MyPrivateTransDuckListFragment
import com.dorveria.transduck.feature.account.view.fragment.MyPublishedTransDuckListFragment
import com.dorveria.transduck.feature.account.view.fragment.MyTransDuckListFragment

class MeViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    private val titles = arrayOf("全部", "已发布", "未发布")

    /**
     * Position 1 gives the published list and 2 the private list; position 0 and any other value
     * give the full list.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> MyPublishedTransDuckListFragment.newInstance()
            2 -> MyPrivateTransDuckListFragment.newInstance()
            else -> MyTransDuckListFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
