/*
 * Shows one editable row per sentence, and binds each row with the shared typeface alias and
 * standard color along with the selection and cursor positions. The adapter declares no per-row
 * view type, so every row uses TextInputViewHolder. update replaces these display values, rebuilds
 * items from the stored sentences list and redraws all rows.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.preview.view.viewholder.TextInputViewHolder

/**
 * 显示编辑中的句子
 */
class SentenceAdapter(private var sentences: ArrayList<Sentence>,
                      private var typefaceAlias: String,
                      private var colorStandard: String)
    : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Built from the sentences list held by reference, so changes the caller makes to that list
     * show up only after the next update.
     */
    private var items: List<SentenceItem> = emptyList()
    /**
     * -1 means no sentence is selected, since positions start at 0.
     */
    private var selectedIndex: Int = -1
    /**
     * Null is passed through to the holder as is when no cursor index is set.
     */
    private var cursorIndex: Int? = null

    init {
        buildItems()
    }

    private class SentenceItem {
        private var sentence: Sentence? = null
        fun getSentence(): Sentence?  = sentence
        fun setSentence(sentence: Sentence): SentenceItem {
            this.sentence = sentence
            return this
        }
    }

    private fun buildItems() {
        // Wraps each sentence in order, so position i shows sentences[i]; an empty list gives no
        // rows.
        items = (0 until sentences.size).map { SentenceItem().setSentence(sentences[it]) }
    }

    /**
     * Keeps the sentences list and changes only the display state before rebuilding from that
     * list.
     */
    fun update(typefaceAlias: String, colorStandard: String, selectedIndex: Int, cursorIndex: Int?) {
        this.typefaceAlias = typefaceAlias
        this.colorStandard = colorStandard
        this.selectedIndex = selectedIndex
        this.cursorIndex = cursorIndex
        buildItems()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(vh: BaseViewHolder, position: Int) = bindItemHolder(vh, position)

    override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): BaseViewHolder = createItemHolder(vg, viewType)

    fun createItemHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType is ignored, because getItemViewType is not overridden and the RecyclerView
        // default is always 0.
        return TextInputViewHolder(ViewInflater.inflate(R.layout.item_edit_sentence_default, parent, false))
    }

    /**
     * Every row gets the same selectedIndex and cursorIndex next to its own position, which is why
     * update redraws all rows rather than one.
     */
    fun bindItemHolder(vh: BaseViewHolder, position: Int) {
        (vh as TextInputViewHolder).bindSentence(typefaceAlias, colorStandard, items[position].getSentence()!!, position, selectedIndex, cursorIndex)
    }
}
