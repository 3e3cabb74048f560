/*
 * Tests the sentence editor's pages inside the running app. Most tests open the text page through
 * Editor.openTextPage with a list, act on rows from Editor.rows and press ok. They then wait for
 * that list to hold exactly one PreviewStyle and check its sentences, colours or images. The
 * colour and picture subpages are entered from the text page and must return to
 * TextSentenceFragment before ok is pressed. The last test shows the delete-confirmation dialog on
 * its own and checks its message and cancel button.
 */
package com.dorveria.transduck.preview

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import com.dorveria.transduck.feature.preview.view.dialogfragment.DeleteSentenceWithImageConfirmDialog
import com.dorveria.transduck.feature.preview.view.fragment.IllustrationSentenceFragment
import com.dorveria.transduck.feature.preview.view.fragment.TextColorSentenceFragment
import com.dorveria.transduck.feature.preview.view.fragment.TextSentenceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sentence editor's pages, opened through their factories inside the running app. */
@RunWith(RobolectricTestRunner::class)
class SentenceEditorTest : AppTestCase() {

    @Test
    fun editTheTextAndSave() {
        val saved = ArrayList<PreviewStyle>()
        Editor.openTextPage(this, saved)
        // Row 1 is the second sentence; the saved list must keep the other three unchanged and in
        // order.
        Editor.rows(this)[1].findViewById<EditText>(R.id.edit_text_content).setText("第二句改了")
        // Runs pending main-thread work from setText before ok is clicked.
        idle()
        click(activity.findViewById(R.id.text_view_ok))
        waitFor { saved.isNotEmpty() }
        // single() also checks that ok saved exactly once.
        assertEquals(listOf("第一句", "第二句改了", "第三句", "第四句"), saved.single().sentences.map { it.text })
    }

    @Test
    fun colourASentence() {
        val saved = ArrayList<PreviewStyle>()
        Editor.openTextPage(this, saved)
        click(activity.findViewById(R.id.linear_layout_text_color_settings))
        waitFor { topFragment() is TextColorSentenceFragment }
        // Picking row 0 first makes it the sentence the chosen colour applies to.
        click(Editor.rows(this)[0])
        val major = topFragment().view!!.findViewById<RecyclerView>(R.id.recycler_view_major)
        // The !! fails the test at once if position 2 of the major list has not been laid out.
        click(major.findViewHolderForAdapterPosition(2)!!.itemView.findViewById(R.id.round_rect_view_item))
        click(activity.findViewById(R.id.text_view_text_color_confirm))
        waitFor { topFragment() is TextSentenceFragment }

        click(activity.findViewById(R.id.text_view_ok))
        waitFor { saved.isNotEmpty() }
        // The swatch at adapter position 2 must come back as ColorAdapter.choiceColors[2].
        assertEquals(ColorAdapter.choiceColors[2], saved.single().textColorMajorString)
        // Only row 0 was picked, so only the first of the four sentences is major.
        assertEquals(listOf(true, false, false, false), saved.single().sentences.map { it.isMajor })
    }

    @Test
    fun insertAPictureFromTheDevice() {
        val saved = ArrayList<PreviewStyle>()
        Editor.openTextPage(this, saved)
        // Installed once the app's activity exists and before the picture action is clicked.
        Editor.installGallery(activity)
        click(activity.findViewById(R.id.linear_layout_image_inset_settings))
        waitFor { topFragment() is IllustrationSentenceFragment }
        click(Editor.rows(this)[1].findViewById(R.id.image_view_action))
        // The 320 by 240 size given here reappears in the image URL's suffix checked below.
        Editor.pickPicture(this, 320, 240)
        waitFor { Editor.rows(this)[1].findViewById<View>(R.id.image_view_illustration).visibility == View.VISIBLE }
        click(activity.findViewById(R.id.text_view_confirm))
        waitFor { topFragment() is TextSentenceFragment }
        click(activity.findViewById(R.id.text_view_ok))
        waitFor { saved.isNotEmpty() }
        val image = saved.single().images!!.single()
        // The picture was inserted on row 1, and the saved image spans word ids s2 to s4.
        assertEquals("s2" to "s4", image.startWordId to image.endWordId)
        // The url is passed as the message, so a failure shows it.
        assertTrue(image.url, image.url.startsWith(StandIns.qiniu.url) && image.url.endsWith("?imageView2/1/w/320/h/240"))
        // Stripping the store's url and the query leaves the key, which must name a file actually
        // stored.
        assertNotNull(StandIns.qiniu.file(image.url.removePrefix(StandIns.qiniu.url).substringBefore('?')))
    }

    @Test
    fun deleteSentenceWithImageDialog() {
        // Only the app is started; the dialog is built and shown directly, with no editor page
        // behind it.
        startApp()
        val dialog = DeleteSentenceWithImageConfirmDialog.newInstance()
        dialog.show()
        idle()
        val window = dialog.dialog!!.window!!.decorView
        assertTrue(texts(window).contains("这句话插入了图片，删除后图片也会一起删除，确定删除吗？"))
        click(window.findViewById(R.id.btn_negative))
        // The negative button must remove the dialog.
        assertTrue(!dialog.isAdded)
    }
}
