/*
 * Turns a JSON transcription lattice into short text segments with time ranges. assemble resets
 * state and parses the outer JSON, parseBestPaths decodes each item's nested json_1best string,
 * and the walk goes down through segments and word spans to addWordSpan, which keeps only words
 * whose wp is "n" or "s". addWordSpan merges consecutive spans into one segment while they stay
 * close in time and short, emitting each finished segment to resultSegments and as a text line in
 * result; flushPending emits the last one. All of this state lives in instance fields that each
 * assemble call rebuilds.
 */
package com.dorveria.transduck.feature.order.parse

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorveria.transduck.common.event.Pair
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.order.model.lattice.Lattice
import com.dorveria.transduck.feature.order.model.lattice.LatticeBest
import com.dorveria.transduck.feature.order.model.lattice.LatticeResultWrapper
import com.dorveria.transduck.feature.order.model.lattice.LatticeSegment
import com.dorveria.transduck.feature.order.model.lattice.LatticeWord
import com.dorveria.transduck.feature.order.model.lattice.LatticeWordSpan

/**
 * 中文文本拼接逻辑（span gap > 10 分段、仅取 n/s 词性）
 */
class ChineseTextAssembler {
    /**
     * Set from assemble's argument; flushPending raises the last segment's end to at least this
     * value.
     */
    private var limit: Int? = null
    private val resultSegments = mutableListOf<GoodResult>()

    /**
     * Returns the live list, which the next assemble call clears and refills.
     */
    fun getResultSegments(): List<GoodResult> = resultSegments

    private val goodSegmentResults = mutableListOf<GoodResult>()
    private val goodResultStringBuilder = StringBuilder()
    private var segmentStart: Int? = null
    private var segmentEnd: Int? = null
    /**
     * Set when the last added span's final word has wp "p"; forces the next span to start a new
     * segment.
     */
    private var shouldCutNext = false
    /**
     * Maximum merged text length, compared against String.length.
     */
    private val segmentMaxWordCount = 8
    /**
     * Accumulates one line per emitted segment in the form text[start, end].
     */
    private val result = StringBuilder()

    /**
     * Returns null when json is null, malformed or has no lattice entries; otherwise the joined
     * lines, which are empty if no span produced text.
     */
    fun assemble(json: String?, limit: Long): String? {
        goodSegmentResults.clear()
        resultSegments.clear()
        this.limit = limit.toInt()
        goodResultStringBuilder.clear()
        segmentStart = null
        segmentEnd = null
        result.clear()

        // Malformed JSON is handled the same way as absent JSON.
        val latticeObj = try {
            if (json != null) Gson().fromJson(json, Lattice::class.java) else null
        } catch (_: JsonSyntaxException) {
            null
        }

        val latticeList = latticeObj?.lattice
        if (latticeList.isNullOrEmpty()) return null
        parseBestPaths(latticeList)
        return result.toString()
    }

    private fun parseBestPaths(latticeList: List<LatticeBest>) {
        for (latticeItem in latticeList) {
            val json1Best = latticeItem.json1Best ?: continue
            val resultObj = try {
                Gson().fromJson(json1Best, LatticeResultWrapper::class.java)
            } catch (_: JsonSyntaxException) {
                null
            } ?: continue
            val st = resultObj.st ?: continue
            val segs = st.segments
            if (segs.isNullOrEmpty()) continue
            // A missing begin defaults to 0; it is the base offset added to every span time in
            // this item.
            val spurtBegin = st.begin?.toInt() ?: 0
            parseSegments(segs, spurtBegin)
        }
        // Flushed once after all items, so a segment can merge spans across lattice items.
        flushPending()
    }

    private fun parseSegments(segments: List<LatticeSegment>, spurtBegin: Int) {
        for (seg in segments) {
            val wsList = seg.words
            if (wsList.isNullOrEmpty()) continue
            parseWordSpans(wsList, spurtBegin)
        }
    }

    private fun parseWordSpans(wsList: List<LatticeWordSpan>, spurtBegin: Int) {
        for (ws in wsList) {
            val cws = ws.words
            if (cws.isNullOrEmpty()) continue
            addWordSpan(ws, cws, spurtBegin)
        }
    }

    private fun addWordSpan(ws: LatticeWordSpan, words: List<LatticeWord>, spurtBegin: Int) {
        val wordBegin = ws.wordBegin
        val wordEnd = ws.wordEnd
        // Example: spurtBegin 1000, wordBegin 5 and wordEnd 12 give spanStart 1050 and spanEnd
        // 1120; a missing value falls back to spurtBegin.
        val spanStart = (wordBegin?.times(10)?.plus(spurtBegin)) ?: spurtBegin
        val spanEnd = spurtBegin + (wordEnd?.times(10) ?: 0)
        val wordText = buildWordText(words)
        val chineseWordListStr = wordText.first
        val containP = wordText.second
        goodSegmentResults.add(GoodResult(word = chineseWordListStr, min = spanStart, max = spanEnd))

        val prevStart = segmentStart
        val prevEnd = segmentEnd
        // With no current segment yet, control skips straight to starting one with this span.
        if (prevStart != null && prevEnd != null) {
            // Merges when the previous span did not end with wp "p", the gap is at most 10
            // (prevEnd 1120 with spanStart 1130 merges, 1131 does not; overlapping spans give a
            // negative gap and merge) and the joined text stays within 8 characters.
            if (!shouldCutNext && spanStart - prevEnd <= 10 &&
                goodResultStringBuilder.length + chineseWordListStr.length <= segmentMaxWordCount
            ) {
                goodResultStringBuilder.append(chineseWordListStr)
                segmentEnd = spanEnd
                shouldCutNext = containP
                return
            }
            // A segment whose spans all had empty text is dropped rather than emitted.
            if (goodResultStringBuilder.isNotEmpty()) {
                resultSegments.add(GoodResult(goodResultStringBuilder.toString(), prevStart, prevEnd))
                result.append("${goodResultStringBuilder}[${prevStart}, ${prevEnd}]\n")
            }
        }
        // Starts a new segment from this span.
        goodResultStringBuilder.clear()
        goodResultStringBuilder.append(chineseWordListStr)
        segmentStart = spanStart
        segmentEnd = spanEnd
        shouldCutNext = containP
    }

    private fun buildWordText(words: List<LatticeWord>): Pair<String, Boolean> {
        var endsWithPunct = false
        val builder = StringBuilder()
        for (i in words.indices) {
            val word = words[i]
            builder.append(wordToText(word))
            // Only the last word's wp decides the flag.
            if (i == words.lastIndex && word.wp == "p") {
                endsWithPunct = true
            }
        }
        return Pair(builder.toString(), endsWithPunct)
    }

    private fun wordToText(word: LatticeWord): String? {
        // Words with no wp contribute nothing.
        val pos = word.wp ?: return ""
        return when (pos) {
            "n", "s" -> word.w
            else -> ""
        }
    }

    private fun flushPending() {
        val start = segmentStart
        val end = segmentEnd
        if (goodResultStringBuilder.isNotEmpty() && start != null && end != null) {
            // The last segment's end is raised to at least limit, e.g. end 5000 with limit 6000
            // becomes 6000; assemble sets limit before parsing, so it is non-null here.
            val finalEnd = maxOf(end, limit!!)
            segmentEnd = finalEnd
            resultSegments.add(GoodResult(goodResultStringBuilder.toString(), start, finalEnd))
            result.append("${goodResultStringBuilder}[${start}, ${finalEnd}]\n")
        }
    }
}
