/*
 * Shows each sentence of the colour page in one row type, and hands the row holder the page id,
 * the typeface and both colours.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceTextColorViewHolder

/**
 * The sentences of the colour page, each in the major or the standard colour.
 */
class TextColorAdapter(private val pageId: Int,
                       sentences: ArrayList<Sentence>,
                       typefaceAlias: String,
                       colorStandard: String,
                       colorMajor: String?)
    : BaseSentenceAdapter(R.layout.item_sentence_text_color, sentences, typefaceAlias, colorStandard, colorMajor) {

    /**
     * Every row shares this one type, which ViewHolderFactory maps to SentenceTextColorViewHolder.
     */
    override fun getItemType(sentence: Sentence): ItemViewType = ItemViewType.SENTENCE_TEXT_COLOR

    /**
     * The safe cast leaves any other holder, such as an EmptyViewHolder, unbound.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        (holder as? SentenceTextColorViewHolder)?.bindSentence(pageId, getSentence(position), typefaceAlias,
                colorStandard, colorMajor)
    }
}
