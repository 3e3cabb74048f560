/*
 * Supplies two pages: videos at position 0 and audio at every other position. The tab titles come
 * from titles, and the page count follows that array's length.
 */
package com.dorveria.transduck.feature.videostore.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dorveria.transduck.feature.videostore.view.fragment.AudioStoreFragment
import com.dorveria.transduck.feature.videostore.view.fragment.VideoStoreFragment

class MediaStoreViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val titles = arrayOf("视频", "音频")

    override fun getItem(position: Int): Fragment {
        // A new fragment is made on each call; FragmentPagerAdapter calls this only when it holds
        // no fragment for that position yet.
        return if (position == 0) VideoStoreFragment.newInstance() else AudioStoreFragment.newInstance()
    }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
