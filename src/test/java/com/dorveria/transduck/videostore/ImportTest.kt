package com.dorveria.transduck.videostore

import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.MediaStoreStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.video.view.fragment.VideoPreviewFragment
import com.dorveria.transduck.feature.videostore.fragment.AudioStoreFragment
import com.dorveria.transduck.feature.videostore.fragment.MediaStoreFragment
import com.dorveria.transduck.feature.videostore.fragment.VideoStoreFragment
import com.dorveria.transduck.record.LoadingDialogs
import com.dorveria.transduck.record.Sound
import com.dorveria.transduck.record.allowRequestedPermissions
import com.dorveria.transduck.record.previewSentences
import com.dorveria.transduck.record.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Importing the sound of an audio or video file on the device: the recorder's import button, the
 * media store's 视频 and 音频 pages, to the preview of what was said.
 */
@RunWith(RobolectricTestRunner::class)
class ImportTest : AppTestCase() {

    @Before
    fun devices() {
        MediaStandIn.install()
        MediaStoreStandIn.install()
    }

    /** A file in the device's public folder dir, sounding like sound, known to the media store. */
    private fun deviceFile(dir: String, name: String, sound: Sound, video: Boolean = false): String {
        val path = File(Environment.getExternalStoragePublicDirectory(dir), name).path
        if (video) {
            MediaStandIn.addMediaFile(path, sound.pcm(16000, 1), 16000, 1, 640, 360)
            // The store's length is the sound's lengthMs, which is what the list filters on and
            // shows as the duration.
            MediaStoreStandIn.addVideo(path, "video/mp4", sound.lengthMs)
        } else {
            MediaStandIn.addMediaFile(path, sound.pcm(16000, 1), 16000, 1)
            MediaStoreStandIn.addAudio(path, "audio/mp4", sound.lengthMs)
        }
        return path
    }

    /** From the home page: the record button, the recorder's import button, the permissions, a page. */
    private fun openMediaStore(page: Class<*>): RecyclerView {
        startApp()
        click(activity.findViewById(R.id.iv_record))
        click(view(R.id.tv_btn_import))
        assertTrue(topFragment() is MediaStoreFragment)
        // The permissions are asked only once the media store is open, so they are granted after
        // the assert.
        allowRequestedPermissions()
        idle()
        val tabs = view(R.id.tab_layout) as TabLayout
        assertEquals(listOf("视频", "音频"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The video tab is the default, so only the audio page needs the second tab tapped.
        if (page == AudioStoreFragment::class.java) click(tabs.getTabAt(1)!!.view)
        // list is a lambda so that each call looks the list up again from the current fragments.
        val list = { topFragment().childFragmentManager.fragments.first { page.isInstance(it) }.view!!.findViewById<RecyclerView>(R.id.recycler_view) }
        // Waits until the adapter has bound row 0, which the tests then read.
        waitFor { list().findViewHolderForAdapterPosition(0) != null }
        return list()
    }

    /** Drags the seek bar's thumb from its start to fraction of its length, as a finger does. */
    private fun drag(seekBar: SeekBar, fraction: Float) {
        val y = seekBar.height / 2f
        val left = seekBar.paddingLeft.toFloat()
        // x lies within the track between the paddings. For example, width 200, padding 10 on each
        // side and fraction 0.5 give 10 + 180 × 0.5 = 100.
        val x = left + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * fraction
        val t = SystemClock.uptimeMillis()
        // Down starts at the track's start, then move and up land on x, all with the same event
        // time t.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to left, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, y, 0))
        }
        idle()
    }

    /**
     * Reads which drawable resource the play button was set from, to tell the pause icon from the
     * play icon.
     */
    private fun playButtonShows(row: View) = shadowOf((row.findViewById<ImageView>(R.id.iv_btn_play)).drawable).createdFromResId

    @Test
    fun importAnAudioFileTakesItsFirstTwoMinutes() {
        // The parts add up to 125000 ms, shown as 02:05. Read as alternating silence and sound,
        // they put the second sound at 120000 ms, exactly at the two-minute cut.
        deviceFile(Environment.DIRECTORY_MUSIC, "会议.m4a", Sound(1000, 1500, 118500, 2000, 2000))
        // 1500 ms in all, under the 2 s the list needs, so this file is not listed.
        deviceFile(Environment.DIRECTORY_MUSIC, "提示音.m4a", Sound(500, 1000))
        val list = openMediaStore(AudioStoreFragment::class.java)
        assertEquals("only audio of 2 s or more is listed", 1, list.adapter!!.itemCount)
        val row = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        assertEquals("会议.m4a", row().findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("02:05", row().findViewById<TextView>(R.id.tv_duration).text.toString())

        // play: the row opens its player, which plays and shows where it is
        click(row())
        waitFor { row().findViewById<View>(R.id.cl_play).visibility == View.VISIBLE && playButtonShows(row()) == R.drawable.icon_pause_black }
        // Moving the looper on 3 s lets the player's position reach 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Comparing the text as a string works because the mm:ss format has a fixed width.
        waitFor { row().findViewById<TextView>(R.id.tv_play_duration).text.toString() >= "00:03" }

        // pause, seek to the middle, play on from there
        click(row().findViewById(R.id.iv_btn_play))
        assertEquals(R.drawable.icon_play_black, playButtonShows(row()))
        // Half of 125 s is 62.5 s, so after playing on, the position reads 01:02 or a little
        // later, which the startsWith check covers.
        drag(row().findViewById(R.id.seek_bar), 0.5f)
        click(row().findViewById(R.id.iv_btn_play))
        waitFor { row().findViewById<TextView>(R.id.tv_play_duration).text.toString().startsWith("01:0") }

        // import: the sound after two minutes is left out
        val dialogs = LoadingDialogs(this)
        click(row().findViewById(R.id.tv_btn_import))
        waitFor(30_000) { topFragment() is PreviewFragment }
        assertTrue(dialogs.hints.toString(), "正在提取音频" in dialogs.hints)
        // last is the upload this import made. Its one range starts near 1000 ms, where the first
        // sound begins, and the sound after 120000 ms is left out.
        val heard = StandIns.xunfei.uploads().last()
        assertEquals(1, heard.size)
        assertEquals(1000.0, heard[0].first.toDouble(), 40.0)
        assertEquals(listOf("第1段声音"), previewSentences().map { it.first })
    }

    @Test
    fun importAVideoTranscribesItsSound() {
        // The parts add up to 6000 ms, shown as 0:06, with sounds starting at 500 and at 500 +
        // 1000 + 1000 = 2500 ms.
        deviceFile(Environment.DIRECTORY_MOVIES, "旅行.mp4", Sound(500, 1000, 1000, 800, 2700), video = true)
        // 3000 ms is under the 5 s the grid needs, so this video is not listed.
        deviceFile(Environment.DIRECTORY_MOVIES, "片段.mp4", Sound(3000), video = true)
        val grid = openMediaStore(VideoStoreFragment::class.java)
        assertEquals("only videos of 5 s or more are listed", 1, grid.adapter!!.itemCount)
        val cell = grid.findViewHolderForAdapterPosition(0)!!.itemView
        // Video cells show m:ss, unlike the audio rows' mm:ss.
        assertEquals("0:06", cell.findViewById<TextView>(R.id.tv_duration).text.toString())

        // Tapping the picture opens the video preview, whose import button starts the extraction.
        click(cell.findViewById(R.id.iv_img))
        assertTrue(topFragment() is VideoPreviewFragment)
        click(view(R.id.text_view_import_video))
        waitFor(30_000) { topFragment() is PreviewFragment }
        val heard = StandIns.xunfei.uploads().last()
        assertEquals(2, heard.size)
        assertEquals(500.0, heard[0].first.toDouble(), 40.0)
        // Both sounds of the video are heard, each within 40 ms of where it starts.
        assertEquals(2500.0, heard[1].first.toDouble(), 40.0)
        assertEquals(listOf("第1段声音", "第2段声音"), previewSentences().map { it.first })
    }
}
