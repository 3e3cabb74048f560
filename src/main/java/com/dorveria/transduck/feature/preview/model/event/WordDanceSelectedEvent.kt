package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.db.model.WordDanceImage

/**
 * An image chosen for the sentence at position; the text page stores it and starts it at that
 * sentence.
 */
class WordDanceSelectedEvent(val image: WordDanceImage?, val position: Int)
