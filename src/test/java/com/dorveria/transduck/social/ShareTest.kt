package com.dorveria.transduck.social

import android.content.Intent
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.homepage.data.event.DownloadCompleteEvent
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.homepage.view.dialogfragment.ShareDialogFragment
import com.dorveria.transduck.record.allowRequestedPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The share dialog: Weibo, saving to the gallery, and choosing only the kind of share before publishing. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AppTestCase() {

    /**
     * Set in clean before each test, so each test reads a fresh author and video id.
     */
    private lateinit var author: String
    private lateinit var video: String

    @Before fun clean() {
        social.clear()
        author = social.addAuthor("小明")
        video = social.addVideo(author, "视频1")
    }

    private fun dialog(): ShareDialogFragment = activity.supportFragmentManager.fragments.filterIsInstance<ShareDialogFragment>().single()

    private fun openDialog() {
        // The arguments "世界", 3 and 15 are passed as they stand; 42 is the page id the download
        // event must return.
        ShareDialogFragment.createWithArgs("世界", 42, videoJson(video, "视频1", author, "小明"), 3, 15).show()
        idle()
    }

    @Test
    fun downloadSavesTheVideoToTheGalleryAndTellsThePage() {
        val done = ArrayList<DownloadCompleteEvent>()
        startApp()
        RxBus.toObservable(DownloadCompleteEvent::class.java).subscribe { done.add(it) }
        openDialog()

        click(dialog().view!!.findViewById(R.id.text_view_download))
        // Download asks for the storage permission, and granting it lets the save go on.
        allowRequestedPermissions()
        waitFor { done.isNotEmpty() }
        val event = done.single()
        assertEquals(42, event.pageId)
        assertTrue(event.isSuccess)
        val file = File(event.path!!)
        // Only the part after the last /DCIM/ is compared, so the storage root in front of it does
        // not matter.
        assertEquals("DCIM/倒鸭子/视频1.mp4", file.path.substringAfterLast("/DCIM/").let { "DCIM/$it" })
        assertEquals("video 视频1", file.readText())
        waitFor { social.stats(video).downloads == 1 }
    }

    @Test
    fun weiboGetsTheVideoAndTheShareIsCounted() {
        startApp()
        openDialog()
        click(dialog().view!!.findViewById(R.id.text_view_weibo))

        // The started activity may be recorded on the application's shadow or on the activity's,
        // so the application's is read first and the activity's is taken only when that is null.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        assertEquals("com.sina.weibo", started.`package`)
        assertEquals(Intent.ACTION_SEND, started.action)
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT)!!.contains(social.videoUrl(video)))
        waitFor { social.stats(video).shares == 1 }
        assertTrue(activity.supportFragmentManager.fragments.none { it is ShareDialogFragment })
    }

    @Test
    fun beforePublishingTheDialogOnlyReportsTheChosenKind() {
        val shares = ArrayList<ShareEvent>()
        startApp()
        RxBus.toObservable(ShareEvent::class.java).subscribe { shares.add(it) }
        ShareDialogFragment.newInstance(7).show()
        idle()
        // Before publishing there is nothing to save, so the download option is not shown.
        assertTrue(!dialog().view!!.findViewById<android.view.View>(R.id.text_view_download).isShown)

        click(dialog().view!!.findViewById(R.id.text_view_moment))
        // Exactly one event is posted, with page id 7 and the kind moments.
        assertEquals(listOf(7 to "moments"), shares.map { it.pageId to it.type })
        // No app is started for the share; the dialog only reports the choice and closes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(activity.supportFragmentManager.fragments.none { it is ShareDialogFragment })
    }
}
