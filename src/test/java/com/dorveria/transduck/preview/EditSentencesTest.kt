/*
 * Drives the sentence edit screen reached from a work's preview, with MediaStandIn.install() run
 * before each test. Each test opens the screen through Previews.openEditor with n generated
 * sentences. It then edits rows with real key events, marks rows by tapping them and seeks the
 * audio. Rows are reached through item(), which scrolls until a holder exists, so rows off screen
 * can still be read.
 */
package com.dorveria.transduck.preview

import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.view.fragment.EditSentencesFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.preview.Previews.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Editing a work's sentences from its preview. */
@RunWith(RobolectricTestRunner::class)
class EditSentencesTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    private fun rows(): RecyclerView = find(R.id.recycler_view)

    private fun item(i: Int): View {
        // A position that is not laid out has no holder, so the list scrolls to it and waits for
        // the layout; rows() is looked up anew on each call.
        if (rows().findViewHolderForAdapterPosition(i) == null) rows().scrollToPosition(i)
        waitFor { rows().findViewHolderForAdapterPosition(i) != null }
        return rows().findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun row(i: Int): EditText = item(i).findViewById(R.id.edit_text_content)

    /**
     * Visits every row through item(), so the list may be left scrolled; an empty adapter gives an
     * empty list.
     */
    private fun rowTexts() = (0 until rows().adapter!!.itemCount).map { row(it).text.toString() }

    /**
     * Gives -1 when no row is visible.
     */
    private fun firstShown() = (rows().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    /** Enter typed with the caret at caret in row i. */
    private fun enter(i: Int, caret: Int) {
        // The caret sets the split point. Both key-down and key-up are sent, as in a real press,
        // and idle() lets the list update.
        row(i).setSelection(caret)
        row(i).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        row(i).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    /** Backspace typed with the caret at the start of row i. */
    private fun backspaceAtStart(i: Int) {
        row(i).setSelection(0)
        row(i).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        row(i).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        idle()
    }

    /** A tap on the seek bar at fraction of its length. */
    private fun seekTo(bar: SeekBar, fraction: Float) {
        // x lies inside the track between the paddings: width 200 with padding 10 on each side and
        // fraction 0.8 gives 10 + 0.8 × 180 = 154.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        idle()
    }

    private fun openEditor(sentences: Int) = Previews.openEditor(this, sentences)

    @Test
    fun editTheSentences() {
        openEditor(6)
        row(0).setText("第零句")
        assertEquals(listOf("第零句", "第1句话", "第2句话", "第3句话", "第4句话", "第5句话"), rowTexts())
        // Tapping a row's parent view marks its sentence, which turns its text to the marked
        // colour.
        click(item(2).findViewById(R.id.view_parent))
        assertEquals(0xffed0909.toInt(), row(2).currentTextColor)

        // the list follows the audio, and the bar seeks it
        click(find(R.id.image_view_pause))
        val bar = find<SeekBar>(R.id.seek_bar)
        // (sentence k runs from k s; the audio goes on in real time)
        waitFor { bar.progress > 2500 && firstShown() == bar.progress / 1000 }
        // 4.7 s is in 第4句话 (row 4): the list brings it to the top and the audio goes to its start
        seekTo(bar, 0.8f)
        assertEquals(4, firstShown())
        assertEquals(4000, bar.progress)
        assertEquals("00:04/00:05", find<TextView>(R.id.text_view_duration).text.toString())

        // OK takes the edits back to the preview, where the latest frame shows only the edited
        // first sentence; playing then brings up 第2句话 in the marked colour.
        click(find(R.id.text_view_ok))
        waitFor { topFragment() is PreviewFragment }
        waitFor { Previews.frames(this).last().texts.map { it.text } == listOf("第零句") }
        click(activity.findViewById(R.id.texture_view_preview))
        waitFor { Previews.frames(this).last().texts.first().text == "第2句话" }
        assertEquals(0xffed0909.toInt(), Previews.frames(this).last().texts.first().color)
    }

    @Test
    fun enterSplitsAtTheCaretAndBackspaceAtTheStartJoins() {
        openEditor(3)
        // Caret 2 in 第1句话 splits it into 第1 and 句话, and the second part becomes a new row 2.
        enter(1, 2)
        assertEquals(listOf("第0句话", "第1", "句话", "第2句话"), rowTexts())
        // the caret goes to the start of the new sentence
        assertTrue(row(2).hasFocus())
        assertEquals(0, row(2).selectionStart)

        // Backspace at the start of row 2 joins it back onto row 1, leaving the caret at the join,
        // offset 2.
        backspaceAtStart(2)
        assertEquals(listOf("第0句话", "第1句话", "第2句话"), rowTexts())
        assertEquals(2, row(1).selectionStart)
        // nothing comes before the first sentence
        backspaceAtStart(0)
        assertEquals(listOf("第0句话", "第1句话", "第2句话"), rowTexts())
    }

    @Test
    fun highlightMarksStayWithTheirSentencesAcrossEdits() {
        openEditor(4)
        val white = 0xffffffff.toInt()
        val marked = 0xffed0909.toInt()
        click(item(1).findViewById(R.id.view_parent))
        // Splitting row 0 shifts the marked sentence from row 1 to row 2, and replacing its text
        // keeps the mark.
        enter(0, 2)
        row(2).setText("第一句话")
        assertEquals(listOf("第0", "句话", "第一句话", "第2句话", "第3句话"), rowTexts())
        assertEquals(listOf(white, white, marked, white, white), (0..4).map { row(it).currentTextColor })

        // Joining rows 0 and 1 shifts the mark back to row 1; tapping that row again clears the
        // mark.
        backspaceAtStart(1)
        assertEquals(listOf("第0句话", "第一句话", "第2句话", "第3句话"), rowTexts())
        assertEquals(listOf(white, marked, white, white), (0..3).map { row(it).currentTextColor })
        click(item(1).findViewById(R.id.view_parent))
        assertEquals(white, row(1).currentTextColor)
    }

    @Test
    fun aWorkWithNoSentencesOpensTheEditScreen() {
        // Zero sentences still open the editor, with an empty list.
        openEditor(0)
        idle()
        assertEquals(0, rows().adapter!!.itemCount)
        assertTrue(topFragment() is EditSentencesFragment)
    }
}
