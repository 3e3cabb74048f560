package com.dorveria.transduck.videostore

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.MediaStoreStandIn
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.videostore.view.fragment.AudioStoreFragment
import com.dorveria.transduck.feature.videostore.view.fragment.MediaStoreFragment
import com.dorveria.transduck.feature.videostore.view.fragment.VideoStoreFragment
import com.dorveria.transduck.record.allowRequestedPermissions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The media store screens of videostore/view, opened through their factory inside the running app. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreViewTest : AppTestCase() {

    @Test
    fun listsTheDevicesVideosAndAudio() {
        startApp()
        MediaStandIn.install()
        MediaStoreStandIn.install()
        val dir = activity.getExternalFilesDir(null)!!
        val video = File(dir, "旅行.mp4").path
        MediaStandIn.addMediaFile(video, ByteArray(16000 * 2 * 6), 16000, 1, 320, 240)
        MediaStoreStandIn.addVideo(video, "video/mp4", 6000)
        val audio = File(dir, "录音.m4a").path
        MediaStandIn.addMediaFile(audio, ByteArray(16000 * 2 * 3), 16000, 1)
        MediaStoreStandIn.addAudio(audio, "audio/mp4", 3000)

        MediaStoreFragment.newInstance().show()
        waitFor { topFragment() is MediaStoreFragment }
        allowRequestedPermissions()
        idle()
        waitFor { list(VideoStoreFragment::class.java)?.adapter?.itemCount == 1 }
        // Index 1 is the audio page here. The row read below sits in AudioStoreFragment's list,
        // and its first view holder exists only after that page has been laid out, so the test
        // waits for it.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        waitFor { list(AudioStoreFragment::class.java)?.findViewHolderForAdapterPosition(0) != null }
        val row = list(AudioStoreFragment::class.java)!!.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("录音.m4a", row.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    /**
     * Finds the child page of the given class under the top fragment and returns its
     * recycler_view. It gives null while that page or its view does not exist yet, so the waitFor
     * conditions can be polled early without throwing.
     */
    private fun list(page: Class<*>): RecyclerView? =
        topFragment().childFragmentManager.fragments.firstOrNull { page.isInstance(it) }
            ?.view?.findViewById(R.id.recycler_view)
}
