package com.dorveria.transduck.feature.preview.edit

import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.preview.event.ContentSelection
import com.dorveria.transduck.feature.preview.event.Position
import com.dorveria.transduck.feature.preview.event.TextSelection
import com.dorveria.transduck.feature.preview.sentence.Sentence

/**
 * Pure transforms over a transcription's sentence list.
 */
object SentenceFormatter {

    /** Replaces the text of the sentence at event.position with event.content. */
    fun applyTextEvent(event: ContentSelection, sentences: ArrayList<Sentence>) {
        // Positions past the end are ignored.
        if (event.position <= sentences.lastIndex) {
            sentences[event.position].text = event.content
        }
    }

    /**
     * Splits or extends the sentence list based on where the cursor was within event.text.
     * Returns false when the text is empty or there is no time gap to insert into.
     */
    fun applyRangeEvent(event: TextSelection, sentences: ArrayList<Sentence>): Boolean {
        val content = event.text
        val position = event.position
        val cursor = event.selectionStart
        // Null text counts as empty, and no change is made.
        val length = content?.length ?: 0
        if (length == 0) {
            return false
        }
        // Cursor 0 inserts an empty pivot before the sentence, and a cursor at the end inserts one
        // after it. Anywhere else splits the text. content is non-null here because length > 0.
        return when (cursor) {
            0 -> insertGapBefore(position, sentences)
            length -> insertGapAfter(position, sentences)
            else -> splitGap(position, cursor, content!!, sentences)
        }
    }

    /** Inserts a 1-tick pivot before the sentence at [position]; returns false if there's no room. */
    private fun insertGapBefore(position: Int, sentences: ArrayList<Sentence>): Boolean {
        if (position == 0) {
            val pivot = sentences[0].start
            // Needs a start of at least 2. For example, start 5 inserts [4,5] without changing the
            // first sentence.
            if (pivot - 0L > 1) {
                sentences.add(0, Sentence(text = null, start = pivot - 1, end = pivot))
                return true
            }
            return false
        }
        val lastEnd = sentences[position - 1].end
        val start = sentences[position].start
        // The gap must be wider than one tick. For example, an end of 10 and a next start of 13
        // give the pivot [10,11].
        if (start - lastEnd > 1) {
            sentences.add(position, Sentence(text = null, start = lastEnd, end = lastEnd + 1))
            return true
        }
        return false
    }

    /** Inserts a 1-tick pivot after the sentence at [position]; returns false if there's no room. */
    private fun insertGapAfter(position: Int, sentences: ArrayList<Sentence>): Boolean {
        // The last sentence has no following gap, so its final tick is taken from it. For example,
        // [0,10] becomes [0,9] plus [9,10]. This needs a duration above 1.
        if (position == sentences.lastIndex) {
            val last = sentences[sentences.lastIndex]
            val end = last.end
            if (end - last.start > 1) {
                last.end = end - 1
                sentences.add(Sentence(text = null, start = end - 1, end = end))
                return true
            }
            return false
        }
        val lastEnd = sentences[position].end
        val start = sentences[position + 1].start
        if (start - lastEnd > 1) {
            sentences.add(position + 1, Sentence(text = null, start = lastEnd, end = lastEnd + 1))
            return true
        }
        return false
    }

    /** Splits the sentence at [position] into [leftText, rightText] around cursor [cursor] of [content]. */
    private fun splitGap(position: Int, cursor: Int, content: String, sentences: ArrayList<Sentence>): Boolean {
        if (position == sentences.lastIndex) {
            val last = sentences[sentences.lastIndex]
            val end = last.end
            if (end - last.start > 1) {
                val leftText = content.substring(0, cursor)
                last.text = leftText
                last.end = end - 1
                sentences.add(Sentence(text = content.replaceFirst(leftText, ""), start = end - 1, end = end))
                return true
            }
            return false
        }
        val current = sentences[position]
        val lastEnd = current.end
        val start = sentences[position + 1].start
        if (start - lastEnd > 1) {
            val leftText = content.substring(0, cursor)
            current.text = leftText
            sentences.add(position + 1,
                    Sentence(text = content.replaceFirst(leftText, ""), start = lastEnd, end = lastEnd + 1))
            return true
        }
        return false
    }

    /**
     * Returns which sentence index the caret should land on after [event], incrementing by one
     * unless the cursor was at the start of the text.
     */
    fun caretPosition(event: TextSelection): Int =
            if (event.selectionStart != 0) event.position + 1 else event.position

    /**
     * Handles a backspace at the start of the sentence at [position]. An empty previous sentence
     * is removed; otherwise, when the previous text has at most 8 characters, text of the current
     * sentence is moved into it up to 8 characters in total (an empty current sentence is removed
     * instead). Returns [index(Int), length(Int?)] for the caller, or null when nothing changed.
     */
    fun applyBackspaceEvent(event: Position, sentences: ArrayList<Sentence>): Array<Int?>? {
        val position = event.position
        // Position 0 or past the end changes nothing and returns null.
        if (position >= 1 && sentences.lastIndex >= position) {
            val previousSentence = sentences[position - 1]
            val previousSentenceLength = previousSentence.text?.length ?: 0
            if (previousSentenceLength == 0) {
                sentences.removeAt(position - 1)
                return arrayOf(position, 0)
            }
            // Text moves only when the previous sentence has at most 8 characters. For example, 5
            // previous and 6 current characters move 3, leaving 8 and 3. With 3 current
            // characters, everything merges and the previous sentence takes the current end.
            if (previousSentenceLength <= 8) {
                val currentSentence = sentences[position]
                val currentSentenceLength = currentSentence.text?.length ?: 0
                if (currentSentenceLength == 0) {
                    sentences.removeAt(position)
                    // A null second element marks that the empty current sentence was removed.
                    return arrayOf(position - 1, null)
                }
                // At exactly 8, addWordCount is 0, so nothing moves, but a non-null result is
                // still returned.
                val addWordCount = 8 - previousSentenceLength
                if (addWordCount >= currentSentenceLength) {
                    previousSentence.text = previousSentence.text + currentSentence.text
                    previousSentence.end = currentSentence.end
                    sentences.removeAt(position)
                } else {
                    val addWordString = currentSentence.text!!.substring(0, addWordCount)
                    previousSentence.text = previousSentence.text + addWordString
                    currentSentence.text = currentSentence.text!!.substring(addWordCount)
                }
                // The second element is the previous text's original length, which is the offset
                // where moved text begins.
                return arrayOf(position - 1, previousSentenceLength)
            }
        }
        return null
    }

    /**
     * Builds the editable sentence list from the result list. The first sentence starts at 0;
     * every fourth or fifth entry, alternately, is marked as major.
     */
    fun buildSentences(goodResultList: List<GoodResult>): ArrayList<Sentence> {
        val sentenceList = ArrayList<Sentence>()
        if (goodResultList.isNotEmpty()) {
            var beginIndex = 0
            var isMajorGroup = false
            // The first sentence's start is forced to 0, whatever the first result's start is.
            goodResultList.forEachIndexed { index, result ->
                val start = if (index == 0) 0L else result.start
                // Major indices come out as 4, 8, 13, 17, 22, 26, and so on. Index 0 is never
                // major.
                val isMajor = index == adjustedIndex(beginIndex, isMajorGroup)
                if (isMajor) {
                    beginIndex = index
                    isMajorGroup = !isMajorGroup
                }
                sentenceList.add(Sentence(text = result.text, start = start, end = result.end, isMajor = isMajor))
            }
        }
        return sentenceList
    }

    // Adds 4 or 5 depending on which alternation group we're in.
    private fun adjustedIndex(beginIndex: Int, isMajorGroup: Boolean): Int = when {
        // beginIndex is 0 only before the first major, because index 0 never becomes major.
        beginIndex == 0 -> beginIndex + 4
        !isMajorGroup -> beginIndex + 5
        else -> beginIndex + 4
    }

    /** Concatenates the sentences' text, each followed by [separator]. */
    fun joinSentences(list: List<Sentence>?, separator: String?): String {
        // A separator also follows the last sentence. A null or empty list gives "", and a null
        // text or separator adds nothing.
        val text = StringBuffer()
        if (list != null && list.isNotEmpty()) {
            list.forEach {
                text.append(it.text ?: "").append(separator ?: "")
            }
        }
        return text.toString()
    }

    /** Returns the sentences whose text is not empty. */
    fun filterNonEmpty(sentences: ArrayList<Sentence>): ArrayList<Sentence> {
        val list = ArrayList<Sentence>()
        sentences.forEach {
            // Both null and "" are dropped. Kept entries are the same Sentence objects, not
            // copies.
            if ((it.text?.length ?: 0) > 0) {
                list.add(it)
            }
        }
        return list
    }
}
