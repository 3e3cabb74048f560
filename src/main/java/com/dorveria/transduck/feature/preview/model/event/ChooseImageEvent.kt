package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted by a row of the illustration page with pageId: The sentence's image is to be replaced by one picked from the device.
 */
data class ChooseImageEvent(val pageId: Int, val sentence: Sentence)
