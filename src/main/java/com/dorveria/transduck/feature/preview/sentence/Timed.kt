package com.dorveria.transduck.feature.preview.sentence

/**
 * The times of a sentence, which both sentence models (this package's and preview.model's) have;
 * SentenceScroller reads only these.
 */
interface Timed {
    /**
     * SentenceScroller reads these through either sentence model, so both must implement them.
     */
    val start: Long
    val end: Long
}
