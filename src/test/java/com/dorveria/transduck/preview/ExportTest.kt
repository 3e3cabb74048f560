/*
 * Exports a work from its preview and checks what lands in the app's DCIM folder, under
 * Robolectric with native graphics and MediaStandIn.install() run before each test. gallery()
 * lists that folder, and samples() reads a track of the written file back through MediaExtractor,
 * so the video's frames and sound can be compared with the work. The tests cover three cases. A
 * signed-in export writes the file. A logged-out export passes through mobile login and then
 * finishes by itself. A work with no sentences writes nothing.
 */
package com.dorveria.transduck.preview

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Environment
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.account.askCode
import com.dorveria.transduck.account.typeCode
import com.dorveria.transduck.feature.account.session.UserSession
import android.widget.TextView
import com.dorveria.transduck.common.view.dialogfragment.AutoDismissDialogFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.login.view.fragment.MobileLoginFragment
import com.dorveria.transduck.feature.login.view.fragment.VerificationCodeFragment
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.nio.ByteBuffer

/** Exporting a work to the gallery from its preview. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    /**
     * Gives an empty list while the folder does not exist, since listFiles() then returns null.
     */
    private fun gallery() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "倒鸭子")
        .listFiles()?.toList() ?: emptyList()

    /** The samples of the track of mime in the file at path, as the device's extractor reads them. */
    private fun samples(path: String, mime: String): List<ByteArray> {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        // first() throws if the file has no track of that mime type.
        val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == mime }
        // The buffer is sized by the track's largest sample, so every readSampleData call fits.
        val buffer = ByteBuffer.allocate(extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
        extractor.selectTrack(track)
        val samples = ArrayList<ByteArray>()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            // readSampleData returns a negative size once the track is exhausted; each sample is
            // copied out before advancing.
            if (size < 0) break
            samples.add(ByteArray(size).also { buffer.get(it) })
            extractor.advance()
        }
        extractor.release()
        return samples
    }

    @Test
    fun exportTheWorkToTheGallery() {
        Accounts.signIn(Accounts.newMobile())
        startApp()
        val audio = Previews.openNewWork(this, Previews.sentences(6))
        click(activity.findViewById(R.id.text_view_export_video))

        // Waits up to 60 s for the saved dialog, longer than the dialog helper's default wait.
        val saved = Previews.dialog<AutoDismissDialogFragment>(this, 60_000)
        assertEquals("视频已保存到相册", saved.view!!.findViewById<TextView>(R.id.text_view_title).text.toString())
        val video = gallery().single()
        // The file must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.path))
        // 5.9 s at 30 frames a second, each frame the work's sentences so far, newest first
        val frames = samples(video.path, "video/avc").map { String(it) }
        // Six sentences end at 5 × 1000 + 900 = 5900 ms, and 5.9 × 30 = 177 samples.
        assertEquals(177, frames.size)
        assertTrue(frames.first().endsWith("| 第0句话 108.0 #ffffffff"))
        // The last frame, after its first field, lists all six sentences from 第5句话 down to 第0句话.
        assertEquals((5 downTo 0).map { "第${it}句话" }, frames.last().split(" | ").drop(1).map { it.substringBefore(" ") })
        // The audio samples joined together must equal the work's audio file byte for byte.
        val sound = samples(video.path, "audio/mp4a-latm").fold(ByteArray(0)) { all, s -> all + s }
        assertArrayEquals(File(audio).readBytes(), sound)

        // exported: leaving asks nothing
        click(activity.findViewById(R.id.image_view_go_back))
        // Unlike an unexported work, this one shows no back-confirm dialog before going home.
        waitFor { topFragment() is TempHomePageFragment }
    }

    @Test
    fun exportingLoggedOutLogsInFirstThenExports() {
        startApp()
        Previews.openNewWork(this, Previews.sentences(3))
        click(activity.findViewById(R.id.text_view_export_video))
        // When logged out, export first shows the WeChat login page, and nothing is written yet.
        waitFor { topFragment() is WeixinLoginFragment }
        assertTrue(gallery().isEmpty())

        // the app's own login, by mobile number and SMS code
        val mobile = Accounts.newMobile()
        click(activity.findViewById(R.id.text_view_mobile_login))
        waitFor { topFragment() is MobileLoginFragment }
        askCode(mobile)
        waitFor { topFragment() is VerificationCodeFragment }
        // The code is the last one the backend issued for this mobile.
        typeCode(StandIns.backend.lastCode(mobile)!!)

        // the export goes on by itself
        Previews.dialog<AutoDismissDialogFragment>(this, 60_000)
        assertTrue(UserSession.getInstance().isLoggedIn)
        assertEquals(1, gallery().size)
    }

    @Test
    fun aWorkWithNoSentencesExportsNothing() {
        Accounts.signIn(Accounts.newMobile())
        startApp()
        Previews.openNewWork(this, emptyList())
        click(activity.findViewById(R.id.text_view_export_video))
        // With no sentences, no loading dialog starts and the preview stays on top.
        assertTrue(activity.supportFragmentManager.fragments.none { it is LoadingAnimationDialogFragment })
        assertTrue(topFragment() is PreviewFragment)
        assertTrue(gallery().isEmpty())
    }
}
