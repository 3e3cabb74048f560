/*
 * Supplies two pages to a view pager, a video-store fragment and an audio-store fragment; the
 * titles array sets both the page count and the tab labels.
 */
package com.dorveria.transduck.feature.videostore.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dorveria.transduck.feature.videostore.fragment.AudioStoreFragment
import com.dorveria.transduck.feature.videostore.fragment.VideoStoreFragment

class MediaStoreViewPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
    private val titles = arrayOf("视频", "音频")

    override fun getItem(position: Int): Fragment {
        // Position 0 gets the video fragment; any other position, which here can only be 1, gets
        // the audio fragment.
        return when (position) {
            0 -> VideoStoreFragment.create()
            else -> AudioStoreFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
