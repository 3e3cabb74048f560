package com.dorveria.transduck.feature.preview.model.event

/**
 * A tap on a sentence of the colour page: the sentence with sentenceId was major (isMajor) and
 * turns to the other state.
 */
class SentenceUpdateEvent(val pageId: Int, val sentenceId: String?, val isMajor: Boolean)
