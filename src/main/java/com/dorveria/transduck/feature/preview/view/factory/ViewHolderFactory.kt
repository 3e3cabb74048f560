/*
 * Turns an item type of BaseSentenceAdapter into a row holder. A null type gets an EmptyViewHolder
 * and inflates nothing. Any other type inflates the layout the caller passes and wraps it in the
 * matching holder class. The layout comes from the caller, so the type only decides which holder
 * reads the view.
 */
package com.dorveria.transduck.feature.preview.view.factory

import android.view.ViewGroup
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.common.view.viewholder.EmptyViewHolder
import com.dorveria.transduck.feature.preview.view.adapter.BaseSentenceAdapter.ItemViewType
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceIllustrationViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceIllustrationWithImageViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceMainViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceMainWithImageViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceTextColorViewHolder

/**
 * Makes the sentence editor's row holders: the adapter's row layout, held by the holder of the
 * item type; an unknown type gets an empty row.
 */
object ViewHolderFactory {

    @JvmStatic
    fun create(itemViewType: ItemViewType?, parent: ViewGroup, layoutResId: Int): BaseViewHolder {
        if (itemViewType == null) {
            return EmptyViewHolder(parent)
        }
        // attachToRoot is false, so the parent is used only for layout params and the list
        // attaches the row itself.
        val view = ViewInflater.inflate(layoutResId, parent, false)
        // This when is exhaustive without an else, so any new ItemViewType value needs a branch
        // here before the code compiles.
        return when (itemViewType) {
            ItemViewType.SENTENCE_MAIN -> SentenceMainViewHolder(view)
            ItemViewType.SENTENCE_MAIN_WITH_IMAGE -> SentenceMainWithImageViewHolder(view)
            ItemViewType.SENTENCE_TEXT_COLOR -> SentenceTextColorViewHolder(view)
            ItemViewType.SENTENCE_ILLUSTRATION -> SentenceIllustrationViewHolder(view)
            ItemViewType.SENTENCE_ILLUSTRATION_WITH_IMAGE -> SentenceIllustrationWithImageViewHolder(view)
        }
    }
}
