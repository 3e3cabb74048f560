/*
 * Extends the illustration row for a sentence where an image starts. After the base binding it
 * shows the picture and a delete button. A tap on either posts ChooseImageEvent or
 * ResetSentenceEvent with the page id and the sentence.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.ChooseImageEvent
import com.dorveria.transduck.feature.preview.model.event.ResetSentenceEvent

/**
 * A sentence of the illustration page at which an illustration starts
 * (SENTENCE_ILLUSTRATION_WITH_IMAGE): a tap on the picture changes it, the delete button removes
 * the illustration.
 */
class SentenceIllustrationWithImageViewHolder(view: View) : SentenceIllustrationViewHolder(view) {

    private val imageView = findView<ImageView>(R.id.image_view_illustration)

    private val deleteView = findView<View>(R.id.image_view_delete)

    override fun bindSentence(pageId: Int, sentence: Sentence, typefaceAlias: String, colorStandard: String,
                              lifeColor: String, active: Boolean, canRestore: Boolean) {
        // The base binding runs first, so the text, the strip and the action handlers are set
        // before the picture parts are added.
        super.bindSentence(pageId, sentence, typefaceAlias, colorStandard, lifeColor, active, canRestore)
        imageView?.visibility = View.VISIBLE
        deleteView?.visibility = View.VISIBLE
        ImageLoader.getInstance().displayImage(sentence.wordDanceImage?.url, imageView)
        imageView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // Choosing replaces this image, while the base action's InsertImageEvent starts a
                // new one; both events carry the same sentence.
                RxBus.post(ChooseImageEvent(pageId, sentence))
            }
        })
        deleteView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // Removes the whole illustration that starts here, unlike the base pause, which
                // only stops it showing at this sentence.
                RxBus.post(ResetSentenceEvent(pageId, sentence))
            }
        })
    }
}
