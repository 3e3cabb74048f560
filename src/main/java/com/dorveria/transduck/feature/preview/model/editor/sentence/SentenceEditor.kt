package com.dorveria.transduck.feature.preview.model.editor.sentence

import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.util.FormatUtils
import rx.Observable

/**
 * Edits the illustrations of a sentence list. An illustration shows from its start sentence to its
 * end sentence (WordDanceImage.startWordId/endWordId, the sentences' ids); only those two sentences
 * carry it in wordDanceImage, the ones between carry none. A sentence shows the illustration whose
 * range it lies in.
 */
object SentenceEditor {

    /** The first and last index of an illustration's range. */
    private class Range(val start: Int, val end: Int, val image: WordDanceImage)

    /**
     * Pause: the illustration that shows at sentence stops before it; paused at its first sentence
     * it is removed.
     */
    fun pause(sentences: ArrayList<Sentence>, sentence: Sentence) {
        /**
         * A sentence not in the list gives -1, and rangeAt null, so nothing changes.
         */
        val index = indexOf(sentences, sentence)
        val range = rangeAt(sentences, index) ?: return
        clear(sentences, range)
        /**
         * Range 2..6 paused at 4 becomes 2..3; paused at 2 it is removed.
         */
        if (index > range.start) {
            setRange(sentences, range.start, index - 1, range.image.url, range.image.id)
        }
    }

    /**
     * Restore: a sentence that shows no illustration gets the nearest illustration before it back,
     * which then shows on up to this sentence. Without an illustration before it nothing changes.
     */
    fun restore(sentences: ArrayList<Sentence>, sentence: Sentence) {
        val index = indexOf(sentences, sentence)
        if (index < 0 || rangeAt(sentences, index) != null) return
        // Searching backwards, the first range found is the nearest: range 1..3, restored at 5,
        // becomes 1..5.
        val range = (index - 1 downTo 0).asSequence().mapNotNull { rangeAt(sentences, it) }.firstOrNull() ?: return
        clear(sentences, range)
        setRange(sentences, range.start, index, range.image.url, range.image.id)
    }

    /** Removes the illustration that shows at sentence. */
    fun reset(sentences: ArrayList<Sentence>, sentence: Sentence) {
        rangeAt(sentences, indexOf(sentences, sentence))?.let { clear(sentences, it) }
    }

    /** The illustration that shows at sentence takes the picture at url; its range stays. */
    fun setImage(sentences: ArrayList<Sentence>, sentence: Sentence, url: String) {
        val range = rangeAt(sentences, indexOf(sentences, sentence)) ?: return
        // The new picture keeps no id from the old one.
        setRange(sentences, range.start, range.end, url, null)
    }

    /**
     * Applies each non-empty url that imageUrl emits as a new illustration and passes the urls on.
     * replaceImage: the url replaces the picture of the illustration at sentence, or starts a new
     * one there when it has none. Otherwise the new illustration starts at sentence (insertBefore)
     * or at the sentence after it, cutting short an illustration that shows there.
     */
    fun prepareNewImage(replaceImage: Boolean, insertBefore: Boolean, sentences: ArrayList<Sentence>,
                        sentence: Sentence, imageUrl: Observable<String?>): Observable<String?> {
        // The edit runs in doOnNext, so only while the returned Observable is subscribed.
        return imageUrl.doOnNext { url ->
            if (!url.isNullOrEmpty()) {
                // Looked up per url, as the list may have changed since the call.
                val index = indexOf(sentences, sentence)
                if (replaceImage && rangeAt(sentences, index) != null) {
                    setImage(sentences, sentence, url)
                } else if (index >= 0) {
                    // replaceImage without a range starts the illustration at the sentence itself.
                    insertImage(sentences, if (replaceImage || insertBefore) index else index + 1, url, null)
                }
            }
        }
    }

    /**
     * Starts an illustration at index, showing up to the next illustration or the last sentence.
     * An illustration that shows at index ends before it (or is replaced when it starts there).
     * False when index is outside the list.
     */
    fun insertImage(sentences: ArrayList<Sentence>, index: Int, url: String, imageId: String?): Boolean {
        // Also false for -1 from indexOf; nothing changes then.
        if (index !in sentences.indices) return false
        var end = sentences.lastIndex
        // Without a range here the end stops before the next start: a start at 7, insert at 3,
        // gives 3..6.
        val current = rangeAt(sentences, index)
        if (current != null) {
            clear(sentences, current)
            // Range 2..8, insert at 5, gives 2..4 and 5..8; insert at 2 gives 2..8 with the new
            // url.
            end = current.end
            if (index > current.start) {
                setRange(sentences, current.start, index - 1, current.image.url, current.image.id)
            }
        } else {
            ((index + 1)..sentences.lastIndex).firstOrNull { isStart(sentences[it]) }?.let { end = it - 1 }
        }
        setRange(sentences, index, end, url, imageId)
        return true
    }

    /**
     * Removes the sentence at index; when it is the first or last sentence of an illustration, the
     * illustration goes with it.
     */
    fun removeSentence(sentences: ArrayList<Sentence>, index: Int) {
        val range = rangeAt(sentences, index)
        // An inner sentence can go without losing the range, since its ends are found by id.
        if (range != null && (range.start == index || range.end == index)) {
            clear(sentences, range)
        }
        // removeAt throws for an index outside the list.
        sentences.removeAt(index)
    }

    /** The sentence's index, found by identity first (rows hold the list's own objects). */
    private fun indexOf(sentences: List<Sentence>, sentence: Sentence): Int {
        // Identity first, so of two equal sentences the one passed is found.
        val index = sentences.indexOfFirst { it === sentence }
        return if (index >= 0) index else sentences.indexOf(sentence)
    }

    /**
     * A sentence without an id is never a start.
     */
    private fun isStart(sentence: Sentence): Boolean =
            !sentence.id.isNullOrEmpty() && sentence.wordDanceImage?.startWordId == sentence.id

    /** The range of the illustration that shows at index, or null. */
    private fun rangeAt(sentences: List<Sentence>, index: Int): Range? {
        if (index !in sentences.indices) return null
        // The nearest start wins: if its range ends before index, no illustration shows there.
        for (start in index downTo 0) {
            val image = sentences[start].wordDanceImage
            if (isStart(sentences[start]) && image != null) {
                // The end is searched by id from the start on; without a match the range is the
                // start alone.
                val end = (start..sentences.lastIndex).firstOrNull { sentences[it].id == image.endWordId } ?: start
                return if (index <= end) Range(start, end, image) else null
            }
        }
        return null
    }

    private fun clear(sentences: List<Sentence>, range: Range) {
        sentences[range.start].wordDanceImage = null
        // Start and end may be the same sentence; clearing it twice does no harm.
        sentences[range.end].wordDanceImage = null
    }

    private fun setRange(sentences: List<Sentence>, start: Int, end: Int, url: String, imageId: String?) {
        // Both ends hold one shared object naming the same start and end ids.
        val image = WordDanceImage(imageId, url, idOf(sentences[start]), idOf(sentences[end]))
        sentences[start].wordDanceImage = image
        sentences[end].wordDanceImage = image
    }

    /** Sentences get an id when an illustration first names them. */
    private fun idOf(sentence: Sentence): String {
        if (sentence.id.isNullOrEmpty()) {
            // An id is given only once, so ranges that name it stay valid.
            sentence.id = FormatUtils.generateUuid()
        }
        return sentence.id!!
    }
}
