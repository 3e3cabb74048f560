package com.dorveria.transduck.feature.preview.view.adapter

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceMainViewHolder

/**
 * The sentences of the text page, as editable rows; a sentence at which an illustration starts
 * also shows it. The page's updateRecyclerView(focusedPosition, cursor) gives the row to focus
 * and the caret in it.
 */
class TextSentenceAdapter(pageId: Int,
                          sentences: ArrayList<Sentence>,
                          typefaceAlias: String,
                          colorStandard: String,
                          colorMajor: String?)
    : BaseSentenceAdapter(R.layout.item_sentence_main, sentences, typefaceAlias, colorStandard, colorMajor) {

    /**
     * Rows where an illustration starts get SENTENCE_MAIN_WITH_IMAGE and show its picture.
     */
    override fun getItemType(sentence: Sentence): ItemViewType =
            if (isWordDanceStart(sentence)) ItemViewType.SENTENCE_MAIN_WITH_IMAGE else ItemViewType.SENTENCE_MAIN

    /**
     * lifeColor is passed only while an illustration is active at the sentence, else null. Only
     * the focusedPosition row takes the caret.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        (holder as? SentenceMainViewHolder)?.bindSentence(getSentence(position), position, typefaceAlias,
                colorStandard, colorMajor, if (isWordDanceActive(item)) item.lifeColor else null,
                focusedPosition == position, cursor)
    }
}
