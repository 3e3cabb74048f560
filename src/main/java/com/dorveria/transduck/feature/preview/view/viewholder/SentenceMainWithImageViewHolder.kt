/*
 * Extends the sentence row with an illustration. The base bind runs first, then the image view is
 * made visible and ImageLoader loads the sentence's wordDanceImage URL into it.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * A sentence of the text page at which an illustration starts (SENTENCE_MAIN_WITH_IMAGE): also
 * shows the illustration.
 */
class SentenceMainWithImageViewHolder(view: View) : SentenceMainViewHolder(view) {

    private val imageView = findView<ImageView>(R.id.image_view_illustration)

    override fun bindSentence(sentence: Sentence, position: Int, typefaceAlias: String, colorStandard: String,
                              colorMajor: String?, lifeColor: String?, focused: Boolean, cursor: Int?) {
        super.bindSentence(sentence, position, typefaceAlias, colorStandard, colorMajor, lifeColor, focused, cursor)
        // Set on every bind, because a recycled holder's image view keeps whatever visibility it
        // had before.
        imageView?.visibility = View.VISIBLE
        ImageLoader.getInstance().displayImage(sentence.wordDanceImage?.url, imageView)
    }
}
