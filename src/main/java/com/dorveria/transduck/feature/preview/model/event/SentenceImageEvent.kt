package com.dorveria.transduck.feature.preview.model.event

import android.view.View
import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * A tap on a row of the illustration page with pageId: opens the "pause" popup (the sentence shows
 * an image) or the "restore" popup (it shows none) at view. The popup's insert starts a new image
 * at the sentence (insertBefore) or at the one after it.
 */
data class SentenceImageEvent(val pageId: Int,
                              val sentence: Sentence,
                              val type: String,
                              val view: View,
                              val insertBefore: Boolean)
