package com.dorveria.transduck.feature.order.model

/**
 * One recognised sentence and where it is in the audio, in milliseconds.
 */
class GoodResult(word: String, min: Int, max: Int) {

    val text: String = word
    /**
     * Widened to Long; the values are unchanged.
     */
    val start: Long = min.toLong()
    val end: Long = max.toLong()
}
