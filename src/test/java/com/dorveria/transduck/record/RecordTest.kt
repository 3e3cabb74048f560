/*
 * Tests recording from the home page. Microphone gives each AudioRecord the app opens a scripted
 * Sound, and startRecording walks through the record button, permissions and countdown. The tests
 * then drive pause, continue and complete through the page's views. The first test runs in real
 * time and follows the audio through compression, upload and recognition to PreviewFragment,
 * checking what StandIns.xunfei heard and what StandIns.qiniu stored. The second swaps RxJava's
 * computation scheduler for a TestScheduler to reach the two-minute limit at once, and RxJavaHooks
 * is reset after every test.
 */
package com.dorveria.transduck.record

import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.util.concurrent.TimeUnit

/** Recording, from the home page's record button to the preview of what was said. */
@RunWith(RobolectricTestRunner::class)
class RecordTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    @After
    fun clocks() = RxJavaHooks.reset()

    @Test
    fun recordPauseContinueAndCompleteOpenThePreviewWithTheSentences() {
        // The first AudioRecord hears 400 ms of silence then 800 ms of tone. The one opened after
        // continue hears 300 ms of silence then 600 ms of tone.
        Microphone(Sound(400, 800), Sound(300, 600)).install()
        startRecording()
        val shown = waveFrames()
        waitFor { timer() == "00:01" }
        // More than ten new frames within the first second show that the wave is being drawn.
        assertTrue("the wave moves", waveFrames() > shown + 10)
        click(view(R.id.image_view_record_pause))
        val paused = timer()
        val still = waveFrames()
        assertEquals(View.VISIBLE, view(R.id.image_view_record_continue).visibility)
        assertEquals(View.VISIBLE, view(R.id.image_view_record_complete).visibility)
        // 1.2 seconds pass while paused, and neither the timer nor the wave may change.
        idle(1200)
        assertEquals("the timer stands while paused", paused, timer())
        assertEquals("so does the wave", still, waveFrames())

        click(view(R.id.image_view_record_continue))
        // Continuing asks for permissions again, and they must be answered before the second take
        // is recorded.
        allowRequestedPermissions()
        idle()
        waitFor { timer() == "00:02" }
        click(view(R.id.image_view_record_pause))
        // Registered before complete, so it sees the loading dialog from the moment its view is
        // created.
        val dialogs = LoadingDialogs(this)
        click(view(R.id.image_view_record_complete))
        waitFor(20_000) { topFragment() is PreviewFragment }
        assertTrue(dialogs.hints.toString(), dialogs.hints.containsAll(listOf("正在压缩音频", "正在上传音频", "正在努力识别文字，\n请稍后……")))
        // All three hints appear, and exactly one loading dialog closes.
        assertEquals(1, dialogs.closed)

        // both parts are in the one recording, in turn, each word where its sound was
        val heard = StandIns.xunfei.uploads().last()
        assertEquals(2, heard.size)
        // The first tone runs from 400 to 1200 ms, so the first part heard must span that within
        // 40 ms.
        assertEquals(400.0, heard[0].first.toDouble(), 40.0)
        assertEquals(1200.0, heard[0].last.toDouble(), 40.0)
        // The second take opens with 300 ms of silence, so its part starts more than 300 ms after
        // the first one ends.
        assertTrue("the second part follows the first", heard[1].first > heard[0].last + 300)
        // the preview has the recording's .m4a, and Qiniu's stand-in a copy under the work's audio key
        val arguments = topFragment().arguments!!
        val audio = File(arguments.getString("m4a_file_path")!!).readBytes()
        assertTrue(audio.contentEquals(StandIns.qiniu.file(arguments.getString("audio_key")!!)))
        val sentences = previewSentences()
        assertEquals(listOf("第1段声音", "第2段声音"), sentences.map { it.first })
        // The second sentence starts where the second part heard starts.
        assertEquals(heard[1].first, sentences[1].second)
    }

    @Test
    fun theRecordingStopsAtTwoMinutes() {
        // Handed to startRecording, this scheduler replaces the computation scheduler, so the
        // timer moves only on advanceTimeBy.
        val clock = TestScheduler()
        Microphone(Sound(100, 300)).install()
        startRecording(clock)
        // a second at a time, as the timer hands its ticks to the main thread one by one
        fun seconds(n: Int) = repeat(n) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After 119 seconds the recording is still running at 01:59.
        seconds(119)
        assertEquals("01:59", timer())
        assertEquals(View.VISIBLE, view(R.id.image_view_record_pause).visibility)

        // Two more seconds cross the 120-second limit. The timer stops at 02:00 with the progress
        // bar at 120, and pause gives way to continue and complete.
        seconds(2)
        idle()
        assertEquals("02:00", timer())
        assertEquals(120, (view(R.id.progress_bar) as ProgressBar).progress)
        assertEquals("最长两分钟", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.image_view_record_pause).visibility)
        assertEquals(View.VISIBLE, view(R.id.image_view_record_continue).visibility)
        assertEquals(View.VISIBLE, view(R.id.image_view_record_complete).visibility)
    }
}
