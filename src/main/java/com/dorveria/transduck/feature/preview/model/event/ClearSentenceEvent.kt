package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted by a row of the illustration page with pageId: The image before the sentence is to show on up to it again (restore).
 */
data class ClearSentenceEvent(val pageId: Int, val sentence: Sentence)
