package com.dorveria.transduck.preview

import android.widget.EditText
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import org.junit.Assert.assertEquals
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
        Editor.rows(this)[1].findViewById<EditText>(R.id.edit_text_content).setText("第二句改了")
        idle()
        click(activity.findViewById(R.id.text_view_ok))
        waitFor { saved.isNotEmpty() }
        assertEquals(listOf("第一句", "第二句改了", "第三句", "第四句"), saved.single().sentences.map { it.text })
    }
}
