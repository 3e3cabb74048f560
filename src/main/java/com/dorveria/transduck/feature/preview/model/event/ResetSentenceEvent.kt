package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted by a row of the illustration page with pageId: The image that the sentence is in is to be removed.
 */
data class ResetSentenceEvent(val pageId: Int, val sentence: Sentence)
