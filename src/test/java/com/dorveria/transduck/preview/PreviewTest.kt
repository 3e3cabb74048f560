package com.dorveria.transduck.preview

import android.view.View
import android.widget.ProgressBar
import com.dorveria.stubs.MediaStandIn
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The preview of a work (issue 6): playing it, its full text, leaving it. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    private fun progress() = activity.findViewById<ProgressBar>(R.id.progress_horizontal).progress

    @Test
    fun playTheWork() {
        startApp()
        val before = Previews.listed(this)
        Previews.openNewWork(this)
        // the new work is in the local store, and the lists have synced and reloaded
        waitFor { Previews.listed(this) == before + 1 }
        assertEquals("00:08", Previews.text(this, R.id.text_view_duration))

        val texture = activity.findViewById<View>(R.id.texture_view_preview)
        click(texture)
        waitFor { progress() > 2500 }
        val shown = Previews.frames(this).last().texts.map { it.text }
        assertEquals("第2句话", shown.first())
        assertTrue(shown.containsAll(listOf("第0句话", "第1句话")))

        // the sixth sentence turns the text before it
        waitFor { progress() > 5300 }
        assertTrue(Previews.frames(this).any { it.texts.first().text == "第5句话" && it.rotation != 0f })

        click(texture)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image_view_pause).visibility)
        val paused = progress()
        idle(500)
        assertEquals(paused, progress())
        click(texture)
        waitFor { progress() > paused + 500 }
    }
}
