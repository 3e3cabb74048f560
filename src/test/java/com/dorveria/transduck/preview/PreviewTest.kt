/*
 * Plays a new work in its preview, opens and copies its full text, and leaves an unexported work
 * through the confirm dialog, with MediaStandIn.install() run before each test. Playback is
 * checked in two ways: through the frames the texture view records, and through progress(), whose
 * value is compared with the sentences' millisecond start times.
 */
package com.dorveria.transduck.preview

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.BackConfirmDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TextPreviewDialogFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.wordDance.WordDanceRepository
import com.dorveria.transduck.preview.Previews.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The preview of a work: playing it, its full text, leaving it. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    private fun progress() = activity.findViewById<ProgressBar>(R.id.progress_horizontal).progress

    @Test
    fun playTheWork() {
        startApp()
        val reloads = Previews.watchList(this)
        // Eight default sentences end at 7900 ms, so the audio lasts 7900 / 1000 + 1 = 8 s, shown
        // as 00:08.
        val audio = Previews.openNewWork(this)
        // the new work is saved on the device (under its audio's key), and the lists sync and reload
        waitFor { WordDanceRepository.findById(activity, Previews.audioKey(audio)) != null }
        waitFor { reloads.get() > 0 }
        assertEquals("00:08", Previews.text(this, R.id.text_view_duration))

        val texture = activity.findViewById<View>(R.id.texture_view_preview)
        click(texture)
        waitFor { progress() > 2500 }
        // Past 2.5 s, the newest sentence, 第2句话, is drawn first, with the earlier ones still
        // shown.
        val shown = Previews.frames(this).last().texts.map { it.text }
        assertEquals("第2句话", shown.first())
        assertTrue(shown.containsAll(listOf("第0句话", "第1句话")))

        // the sixth sentence turns the text before it
        waitFor { progress() > 5300 }
        // Searches every frame drawn so far, not just the last one.
        assertTrue(Previews.frames(this).any { it.texts.first().text == "第5句话" && it.rotation != 0f })

        click(texture)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image_view_pause).visibility)
        val paused = progress()
        // Half a second of idling while paused must leave progress unchanged.
        idle(500)
        assertEquals(paused, progress())
        click(texture)
        waitFor { progress() > paused + 500 }
    }

    @Test
    fun fullTextWithItsDateAndCopy() {
        startApp()
        Previews.openNewWork(this, Previews.sentences(3))
        click(activity.findViewById(R.id.text_view_all_text))

        val dialog = Previews.dialog<TextPreviewDialogFragment>(this)
        val text = "第0句话\n第1句话\n第2句话\n"
        assertEquals(text, dialog.find<TextView>(R.id.text_view_content).text.toString())
        // Only the first six characters, the MM月dd日 part, are compared, so a minute turning over
        // between formatting and checking does not fail the test.
        assertEquals(SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault()).format(Date()).take(6),
            dialog.find<TextView>(R.id.text_view_date).text.toString().take(6))

        click(dialog.find(R.id.text_view_copy))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the same text on the clipboard and shows a toast.
        assertEquals(text, clipboard.text.toString())
        assertEquals("内容已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingAnUnexportedWorkAsksFirstThenGoesHome() {
        startApp()
        Previews.openNewWork(this, Previews.sentences(3, "次离开"))
        click(activity.findViewById(R.id.image_view_go_back))

        val confirm = Previews.dialog<BackConfirmDialogFragment>(this)
        assertEquals("作品已保存至草稿\n确认不导出影片吗?", confirm.find<TextView>(R.id.tv_title).text.toString())
        // The dialog sits over the preview, which stays in the fragment manager until the user
        // confirms.
        assertTrue(activity.supportFragmentManager.fragments.any { it is PreviewFragment })
        click(confirm.find(R.id.btn_positive))

        waitFor { topFragment() is TempHomePageFragment }
        // The saved draft appears in the home list as its sentence texts, each followed by a
        // space.
        waitFor { Previews.listTexts(this).contains("第0次离开 第1次离开 第2次离开 ") }
    }
}
