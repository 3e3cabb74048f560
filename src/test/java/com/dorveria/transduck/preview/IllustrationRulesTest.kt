package com.dorveria.transduck.preview

import android.view.View
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdatedEvent
import com.dorveria.transduck.feature.preview.view.fragment.IllustrationSentenceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The rules of the illustration page: an illustration shows from its first to its last sentence;
 * pause, restore and insert (before or after a sentence) move those ends; a failed upload changes
 * nothing.
 */
@RunWith(RobolectricTestRunner::class)
class IllustrationRulesTest : AppTestCase() {

    /** The illustrations (first and last sentence) of each confirmed list. */
    private val confirmed = ArrayList<List<Pair<String?, String?>>>()

    @Test
    fun pauseAndRestore() {
        openWith(0 to 3) // one illustration over all four sentences
        popup(2, "暂停插图")
        assertEquals(listOf(true, true, false, false), shown())
        popup(3, "恢复插图")
        assertEquals(listOf(true, true, true, true), shown())
        assertEquals(listOf("s1" to "s4"), confirm())
    }

    @Test
    fun insertBeforeAndAfterASentence() {
        openWith(2 to 2) // one illustration at the third sentence only
        popup(1, "插入图片") // the second shows none: the new one starts at it
        Editor.pickPicture(this, 320, 240)
        waitFor { shown() == listOf(false, true, true, false) }
        popup(2, "插入图片") // the third shows one: the new one starts after it
        Editor.pickPicture(this, 320, 240)
        waitFor { shown() == listOf(false, true, true, true) }
        assertEquals(listOf("s2" to "s2", "s3" to "s3", "s4" to "s4"), confirm())
    }

    @Test
    fun aFailedUploadChangesNothing() {
        openWith(3 to 3)
        // each look at the backend's clock is two hours on: the upload token has expired when Qiniu gets it
        var now = System.currentTimeMillis()
        // `also` returns the current value and then adds 7,200,000 ms (two hours), so the first
        // read is the real time and each later read is two hours further on.
        StandIns.backend.clock = { now.also { now += 7_200_000 } }
        try {
            click(Editor.rows(this)[0].findViewById(R.id.image_view_action)) // insert a picture at the first
            Editor.pickPicture(this, 320, 240)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
        } finally {
            StandIns.backend.clock = { System.currentTimeMillis() }
        }
        assertEquals("出错了，请稍后再试", ShadowToast.getTextOfLatestToast())
        assertTrue(topFragment() is IllustrationSentenceFragment)
        assertEquals(listOf("s4" to "s4"), confirm())
    }

    /** Opens the illustration page through its factory, with an illustration over sentences first..last. */
    private fun openWith(range: Pair<Int, Int>) {
        startApp()
        Editor.installGallery(activity)
        // The subscription is made before the page opens so the event that `confirm` triggers
        // cannot be missed. Both end sentences hold the same image, so keeping only the sentence
        // where it starts records each illustration once.
        RxBus.toObservable(SentenceUpdatedEvent::class.java).subscribe { event ->
            confirmed.add(event.sentences.filter { it.wordDanceImage?.startWordId == it.id }
                .map { it.wordDanceImage!!.startWordId to it.wordDanceImage!!.endWordId })
        }
        val sentences = Editor.sentences()
        // One image object is shared by its first and last sentence, which is how the page reads
        // an illustration's range.
        val image = WordDanceImage(null, StandIns.qiniu.url + "old", sentences[range.first].id, sentences[range.second].id)
        sentences[range.first].wordDanceImage = image
        sentences[range.second].wordDanceImage = image
        IllustrationSentenceFragment.newInstance("work-1", "#181818", null, null, sentences, "tehei", "#ffffff", null).show()
        waitFor { topFragment() is IllustrationSentenceFragment && Editor.rows(this).size == 4 }
    }

    /** Taps the row at [position] and then the item titled [item] in its popup. */
    private fun popup(position: Int, item: String) {
        click(Editor.rows(this)[position])
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The content view is listed first and includes every item's text, so `last` picks a
        // matching child over the root whenever one exists.
        val items = listOf(popup.contentView) + (0 until (popup.contentView as android.view.ViewGroup).childCount)
            .map { (popup.contentView as android.view.ViewGroup).getChildAt(it) }
        click(items.last { it.isClickable && texts(it).contains(item) })
    }

    /** Which rows are marked as showing an illustration. */
    private fun shown(): List<Boolean> =
        Editor.rows(this).map { it.findViewById<View>(R.id.view_life_color).visibility == View.VISIBLE }

    /** Confirms the page; the first and last sentence of each illustration it hands back. */
    private fun confirm(): List<Pair<String?, String?>> {
        click(activity.findViewById(R.id.text_view_confirm))
        waitFor { confirmed.isNotEmpty() }
        // `single` fails if confirming hands back more than one list.
        return confirmed.single()
    }
}
