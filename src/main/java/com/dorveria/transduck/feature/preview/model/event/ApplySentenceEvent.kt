package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted by a row of the illustration page with pageId: The sentence is to stop showing the image it is in (pause).
 */
data class ApplySentenceEvent(val pageId: Int, val sentence: Sentence)
