package com.dorveria.transduck.preview

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Environment
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.nio.ByteBuffer

/** Exporting a work to the gallery from its preview (issue 7). */
@RunWith(RobolectricTestRunner::class)
class ExportTest : AppTestCase() {

    @Before
    fun devices() { MediaStandIn.install(); org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun signOut() = UserSession.getInstance().logout()

    private fun gallery() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "倒鸭子")
        .listFiles()?.toList() ?: emptyList()

    /** The samples of the track of mime in the file at path, as the device's extractor reads them. */
    private fun samples(path: String, mime: String): List<ByteArray> {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == mime }
        val buffer = ByteBuffer.allocate(extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
        extractor.selectTrack(track)
        val samples = ArrayList<ByteArray>()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            samples.add(ByteArray(size).also { buffer.get(it) })
            extractor.advance()
        }
        extractor.release()
        return samples
    }

    @Test
    fun exportTheWorkToTheGallery() {
        Previews.signIn("13700000701")
        startApp()
        val audio = Previews.openNewWork(this, Previews.sentences(6))
        click(activity.findViewById(R.id.text_view_export_video))

        try { waitFor(60_000) { texts().contains("视频已保存到相册") } } finally { println("TEXTS " + texts() + " " + activity.supportFragmentManager.fragments) }
        val video = gallery().single()
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.path))
        val frames = samples(video.path, "video/avc").map { String(it) }
        println("FRAMES " + frames.size + " " + frames.take(2) + frames.takeLast(1))
        val sound = samples(video.path, "audio/mp4a-latm")
        println("SOUND " + sound.size + " " + sound.map { it.size })

        // exported: leaving asks nothing
        click(activity.findViewById(R.id.image_view_go_back))
        waitFor { topFragment() is TempHomePageFragment }
    }
}
