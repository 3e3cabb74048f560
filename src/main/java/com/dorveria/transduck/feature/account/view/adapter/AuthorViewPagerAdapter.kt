/*
 * Feeds the author screen's pager: the page count and tab titles both come from titles, and
 * getItem builds a new video list fragment for every position.
 */
package com.dorveria.transduck.feature.account.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dorveria.transduck.feature.account.view.fragment.AuthorVideoListFragment

class AuthorViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * One entry means one page and one tab, so adding a title adds a page.
     */
    private val titles = arrayOf("TA的作品")

    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> AuthorVideoListFragment.create()
            else -> AuthorVideoListFragment.create()
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
