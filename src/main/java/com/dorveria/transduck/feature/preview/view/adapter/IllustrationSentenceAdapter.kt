package com.dorveria.transduck.feature.preview.view.adapter

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.view.viewholder.SentenceIllustrationViewHolder

/**
 * The sentences of the illustration page: each shows whether an illustration shows at it (in its
 * item's life colour); a sentence at which one starts shows the picture.
 */
class IllustrationSentenceAdapter(private val pageId: Int,
                                  sentences: ArrayList<Sentence>,
                                  typefaceAlias: String,
                                  colorStandard: String,
                                  colorMajor: String?)
    : BaseSentenceAdapter(R.layout.item_sentence_illustration, sentences, typefaceAlias, colorStandard, colorMajor) {

    /**
     * The item type picks the holder in ViewHolderFactory. Rows where an illustration starts get
     * the picture holder.
     */
    override fun getItemType(sentence: Sentence): ItemViewType =
            if (isWordDanceStart(sentence)) ItemViewType.SENTENCE_ILLUSTRATION_WITH_IMAGE else ItemViewType.SENTENCE_ILLUSTRATION

    /**
     * canRestore is true when any earlier sentence has an image url. Each bind scans back over up
     * to position rows.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        // Active means an illustration shows at this sentence. Only then is its life colour bar
        // visible.
        val active = isWordDanceActive(item)
        // An illustration before a sentence that shows none can be restored up to it.
        val canRestore = !active && (position - 1 downTo 0).any { !getSentence(it).wordDanceImage?.url.isNullOrEmpty() }
        (holder as? SentenceIllustrationViewHolder)?.bindSentence(pageId, getSentence(position), typefaceAlias,
                colorStandard, item.lifeColor, active, canRestore)
    }
}
