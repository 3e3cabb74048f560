package com.dorveria.transduck.feature.preview.model.util

import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.preview.event.ContentSelection
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.editor.sentence.SentenceEditor
import com.dorveria.transduck.feature.preview.model.event.SentenceFocusEvent
import com.dorveria.transduck.feature.preview.model.event.WordDanceSelectedEvent
import com.dorveria.transduck.feature.util.FormatUtils
import rx.Observable

/**
 * The text page's edits of its sentence list: the text edits, enter and backspace rules of
 * edit/SentenceFormatter for preview.model.Sentence, plus its illustrations.
 */
object SentenceUtils {

    /** A new list of copies, so edits on it leave the given sentences alone; null gives an empty list. */
    fun copySentences(sentences: List<Sentence>?): ArrayList<Sentence> =
            ArrayList(sentences?.map { it.copy() } ?: emptyList())

    /** Replaces the text of the sentence at event.position; positions past the end are ignored. */
    fun updateSentences(event: ContentSelection, sentences: ArrayList<Sentence>) {
        // An empty list has lastIndex -1, so nothing is replaced there.
        if (event.position <= sentences.lastIndex) {
            sentences[event.position].text = event.content
        }
    }

    /** Starts the event's image (stored under id) at its sentence; false when it has none. */
    fun insertImage(id: String, event: WordDanceSelectedEvent, sentences: ArrayList<Sentence>): Boolean {
        // Without an image the list is left untouched and the caller gets false.
        val image = event.image ?: return false
        return SentenceEditor.insertImage(sentences, event.position, image.url, id)
    }

    fun getSentencePosition(event: WordDanceSelectedEvent): Int = event.position

    /**
     * Emits the event when it would change the list, else null: a backspace needs a sentence before
     * this one, an enter needs text.
     */
    fun processSentenceEvent(sentences: ArrayList<Sentence>, event: SentenceFocusEvent): Observable<SentenceFocusEvent?> {
        // Backspace needs a sentence before this one and the caret at 0; enter on an empty
        // sentence changes nothing and emits null.
        val changes = if (event.isBackspace) {
            event.position in 1..sentences.lastIndex && event.selectionStart == 0
        } else {
            event.position in sentences.indices && !event.text.isNullOrEmpty()
        }
        return Observable.just(if (changes) event else null)
    }

    /**
     * Applies an enter or backspace and returns [sentence to focus, caret position in it].
     *
     * Enter at caret 0 inserts an empty sentence before this one, at the end of the text one after
     * it, anywhere else splits the text; the new sentence takes a 1-tick gap after the one before
     * (the last sentence gives up its last tick). Without a gap nothing changes.
     *
     * Backspace removes an empty sentence before this one, or an empty current one; otherwise text
     * of this sentence moves up into the one before, up to 8 characters there (all of it joins the
     * two). A removed sentence takes its illustration with it.
     */
    fun applySentenceEvent(event: SentenceFocusEvent, sentences: ArrayList<Sentence>): Array<Int?> {
        val position = event.position
        return if (event.isBackspace) {
            // When nothing joins, focus stays on this sentence with the caret at 0.
            joinBackward(position, sentences) ?: arrayOf(position, 0)
        } else {
            val content = event.text ?: ""
            val cursor = event.selectionStart
            // 0 is matched before content.length, so enter on empty text inserts before the
            // sentence rather than after it.
            val added = when (cursor) {
                0 -> insertGap(position, sentences, null)
                content.length -> insertGap(position + 1, sentences, null)
                else -> {
                    // The text is cut only once the insert succeeded. For example, "hello" with
                    // the caret at 2 keeps "he" and the new sentence gets "llo".
                    val inserted = insertGap(position + 1, sentences, content.substring(cursor))
                    if (inserted) sentences[position].text = content.substring(0, cursor)
                    inserted
                }
            }
            // With the caret at 0 the new empty sentence takes this position, so it gets the
            // focus. Otherwise the focus goes to the one after.
            if (!added) arrayOf(position, cursor) else arrayOf(if (cursor != 0) position + 1 else position, 0)
        }
    }

    /** The images of the list, once each, in order. */
    fun collectImages(sentences: List<Sentence>): List<WordDanceImage> =
            sentences.filter { !it.id.isNullOrEmpty() && it.wordDanceImage?.startWordId == it.id }
                    .map { it.wordDanceImage!! }

    /** Inserts a sentence with text at index into the time gap before it. */
    private fun insertGap(index: Int, sentences: ArrayList<Sentence>, text: String?): Boolean {
        val start: Long
        // Example: a last sentence at 100..105 shrinks to 100..104, and the new one is 104..105. A
        // last sentence of 1 tick or less cannot give one up.
        if (index == sentences.size) {
            val last = sentences[sentences.lastIndex]
            if (last.end - last.start <= 1) return false
            last.end = last.end - 1
            start = last.end
        } else if (index == 0) {
            // Example: a first sentence starting at 10 gets a new one at 9..10 before it.
            if (sentences[0].start <= 1) return false
            start = sentences[0].start - 1
        } else {
            val lastEnd = sentences[index - 1].end
            // The gap must be over 1 tick, so the new lastEnd..lastEnd+1 ends before the next
            // sentence starts.
            if (sentences[index].start - lastEnd <= 1) return false
            start = lastEnd
        }
        // A fresh id, so the new sentence is never taken as the start of an existing illustration.
        sentences.add(index, Sentence(FormatUtils.generateUuid(), text, start, start + 1))
        return true
    }

    private fun joinBackward(position: Int, sentences: ArrayList<Sentence>): Array<Int?>? {
        // Same bounds as processSentenceEvent's backspace check.
        if (position < 1 || position > sentences.lastIndex) return null
        val previous = sentences[position - 1]
        val previousLength = previous.text?.length ?: 0
        // The current sentence moves into position - 1 and gets the focus at caret 0.
        if (previousLength == 0) {
            SentenceEditor.removeSentence(sentences, position - 1)
            return arrayOf(position - 1, 0)
        }
        // A previous sentence over 8 characters takes nothing. The null leaves the focus where it
        // was.
        if (previousLength > 8) return null
        val current = sentences[position]
        val currentText = current.text ?: ""
        if (currentText.isEmpty()) {
            SentenceEditor.removeSentence(sentences, position)
            return arrayOf(position - 1, previousLength)
        }
        // Example: previous "abcde" takes 3. Current "fghij" leaves "ij" behind; current "fg"
        // joins whole.
        val moved = 8 - previousLength
        if (moved >= currentText.length) {
            previous.text = previous.text + currentText
            // The joined sentence covers both time spans.
            previous.end = current.end
            SentenceEditor.removeSentence(sentences, position)
        } else {
            previous.text = previous.text + currentText.substring(0, moved)
            current.text = currentText.substring(moved)
        }
        return arrayOf(position - 1, previousLength)
    }
}
