package com.dorveria.transduck.feature.preview.model.event

/**
 * A key on a sentence row of the text page: enter splits the sentence at position at the caret
 * (selectionStart) of text; backspace (isBackspace) with the caret at 0 joins it to the sentence
 * before.
 */
class SentenceFocusEvent(val position: Int,
                         val text: String?,
                         val selectionStart: Int,
                         val isBackspace: Boolean)
