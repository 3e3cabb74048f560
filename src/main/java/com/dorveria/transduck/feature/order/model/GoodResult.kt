package com.dorveria.transduck.feature.order.model

/**
 * One recognised sentence and where it is in the audio, in milliseconds.
 */
class GoodResult(word: String, min: Long, max: Long) {

    constructor(word: String, min: Int, max: Int) : this(word, min.toLong(), max.toLong())

    val text: String = word
    val start: Long = min
    val end: Long = max
}
