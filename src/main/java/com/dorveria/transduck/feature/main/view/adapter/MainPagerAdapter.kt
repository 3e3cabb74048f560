/*
 * Supplies two pages to a fragment pager: position 0 is the home page and position 1 is the author
 * page, which gets its own position index. getCount fixes the count at 2, so positions other than
 * 0 and 1 return null.
 */
package com.dorveria.transduck.feature.main.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dorveria.transduck.feature.account.view.fragment.AuthorFragment
import com.dorveria.transduck.feature.homepage.view.fragment.HomePageFragment

class MainPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment? {
        return when (position) {
            0 ->
                HomePageFragment.newInstance()

            1 ->
                AuthorFragment.newInstance(position)

            else ->
                null
        }
    }

    override fun getCount(): Int
            = 2
}
