package com.dorveria.transduck.record

import com.airbnb.lottie.LottieAnimationView
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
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
import java.util.concurrent.TimeUnit

/** Recording on the recorder page, from the home page's record button, to the preview. */
@RunWith(RobolectricTestRunner::class)
class RecordTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    @After
    fun clocks() = RxJavaHooks.reset()

    private fun view(id: Int): View = topFragment().view!!.findViewById(id)

    private fun timer() = (view(R.id.text_view_input_min) as TextView).text.toString() + ":" +
            (view(R.id.text_view_input_sec) as TextView).text

    /**
     * From the home page: the record button, start, permissions, the countdown; then recording
     * runs (its timer on clock when given).
     */
    private fun startRecording(clock: TestScheduler? = null) {
        startApp()
        click(activity.findViewById(R.id.iv_record))
        assertTrue(topFragment() is AudioRecordFragment)
        click(view(R.id.image_view_record_start))
        allowRequestedPermissions()
        assertTrue("the countdown plays", (view(R.id.lottie_animation_view) as LottieAnimationView).isAnimating)
        idle()
        // the timer starts with the recording, on the given clock
        if (clock != null) RxJavaHooks.setOnComputationScheduler { clock }
        allowRequestedPermissions()
        idle()
        assertEquals(View.GONE, view(R.id.lottie_animation_view).visibility)
        assertEquals(View.VISIBLE, view(R.id.image_view_record_pause).visibility)
    }

    @Test
    fun recordPauseContinueAndCompleteOpenThePreviewWithTheSentences() {
        Microphone(Sound(400, 800), Sound(300, 600)).install()
        startRecording()
        waitFor { timer() == "00:01" }
        click(view(R.id.image_view_record_pause))
        val firstPart = timer()
        assertEquals(View.VISIBLE, view(R.id.image_view_record_continue).visibility)
        assertEquals(View.VISIBLE, view(R.id.image_view_record_complete).visibility)
        idle(1200)
        assertEquals("the timer stands while paused", firstPart, timer())

        click(view(R.id.image_view_record_continue))
        allowRequestedPermissions()
        idle()
        waitFor { timer() == "00:02" }
        click(view(R.id.image_view_record_pause))
        click(view(R.id.image_view_record_complete))
        waitFor(20_000) { topFragment() is PreviewFragment }

        // both parts are in the one recording, in order, each word where its sound was
        val heard = StandIns.xunfei.uploads().last()
        assertEquals(2, heard.size)
        assertEquals(400.0, heard[0].first.toDouble(), 40.0)
        assertEquals(1200.0, heard[0].last.toDouble(), 40.0)
        assertTrue("the second part follows the first", heard[1].first > heard[0].last + 300)
        val sentences = previewSentences()
        assertEquals(listOf("第1段声音", "第2段声音"), sentences.map { it.first })
        assertEquals(heard[1].first, sentences[1].second)
    }

    @Test
    fun theRecordingStopsAtTwoMinutes() {
        val clock = TestScheduler()
        Microphone(Sound(100, 300)).install()
        startRecording(clock)
        // a second at a time, as the timer's ticks are handed to the main thread one by one
        fun seconds(n: Int) = repeat(n) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        seconds(119)
        assertEquals("01:59", timer())
        assertEquals(View.VISIBLE, view(R.id.image_view_record_pause).visibility)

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
