package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted by a row of the illustration page with pageId: A new image picked from the device is to start at the sentence.
 */
data class InsertImageEvent(val pageId: Int, val sentence: Sentence)
