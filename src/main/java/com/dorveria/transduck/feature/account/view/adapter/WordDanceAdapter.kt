/*
 * Shows the entries of a WordDanceList as published or private rows, separated by divider rows.
 * The adapter keeps a reference to the list and only reflects changes to it after rebuildItems,
 * which turns the entries into rows and notifies the view. The view type is the enum ordinal,
 * which fromOrdinal reverses when holders are created and bound. getWordDance maps a position back
 * to its entry.
 */
package com.dorveria.transduck.feature.account.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.common.view.viewholder.DividerViewHolder
import com.dorveria.transduck.common.view.viewholder.EmptyViewHolder
import com.dorveria.transduck.feature.account.view.data.WordDanceList
import com.dorveria.transduck.feature.account.view.viewholder.DetailViewHolder
import com.dorveria.transduck.feature.account.view.viewholder.RecordViewHolder
import com.dorveria.transduck.feature.dance.model.SimpleWordDance

class WordDanceAdapter(private val wordDanceList: WordDanceList?) :
        RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Stays empty until rebuildItems is first called, so a new adapter shows no rows.
     */
    private val items: MutableList<WordDanceItem> = ArrayList()

    enum class WordDanceType {
        PUBLISHED,
        PRIVATE,
        DIVIDER;

        companion object {
            fun fromOrdinal(ordinal: Int): WordDanceType? {
                val values: Array<WordDanceType> = values()
                return if (ordinal < 0 || ordinal >= values.size) {
                    null
                } else values[ordinal]
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * n entries give 2n-1 rows. For example, published, private, published becomes PUBLISHED,
     * DIVIDER, PRIVATE, DIVIDER, PUBLISHED, which is 5 rows.
     */
    fun rebuildItems() {
        items.clear()
        val entryList: List<SimpleWordDance?>? = wordDanceList?.wordDances
        if (entryList != null && !entryList.isEmpty()) {
            var i = 0
            val len = entryList.size
            while (i < len) {
                val entry = entryList[i]
                // A null entry throws on the !!. An isPublished value that is false or null makes
                // the row PRIVATE.
                if (entry!!.isPublished == true) {
                    items.add(WordDanceItem(WordDanceType.PUBLISHED,entry))
                } else {
                    items.add(WordDanceItem(WordDanceType.PRIVATE,entry))
                }

                // Dividers go only between entries, never after the last one.
                if (i < len - 1) {
                    items.add(WordDanceItem(WordDanceType.DIVIDER))
                }

                i++
            }
        }

        // Called even when there are no entries, so rows shown before are removed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemType = WordDanceType.fromOrdinal(viewType)
        if (itemType != null) {
            when (itemType) {
                WordDanceType.PUBLISHED -> return DetailViewHolder(
                    ViewInflater.inflate(R.layout.item_public_word_dance, parent, false)
                )
                WordDanceType.PRIVATE -> return RecordViewHolder(
                    ViewInflater.inflate(R.layout.item_private_word_dance, parent, false)
                )
                WordDanceType.DIVIDER -> return DividerViewHolder(
                    ViewInflater.inflate(R.layout.item_divider_15, parent, false)
                )
            }
        }

        return EmptyViewHolder(parent)
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val itemType = WordDanceType.fromOrdinal(viewHolder.itemViewType)
        val item = items[position]
        if (itemType != null) {
            when (itemType) {
                WordDanceType.PUBLISHED -> {
                    // The is-checks skip binding, rather than throw, when the holder is not the
                    // class expected for its type.
                    if (viewHolder is DetailViewHolder) {
                        viewHolder.bind(item.wordDance)
                    }
                }
                WordDanceType.PRIVATE -> {
                    if (viewHolder is RecordViewHolder) {
                        viewHolder.bind(item.wordDance)
                    }
                }
                WordDanceType.DIVIDER -> {
                    if (viewHolder is DividerViewHolder) {
                        viewHolder.setDividerBackground(R.color.color_d8d8d8)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    fun getWordDance(position: Int): SimpleWordDance? {
        // Returns null for positions at or past the end, and for divider rows.
        if (position >= items.size) return null
        val item = items[position]
        return when (item.type) {
            WordDanceType.PUBLISHED, WordDanceType.PRIVATE -> item.wordDance
            else -> null
        }
    }

    /**
     * wordDance is null for DIVIDER rows and set for PUBLISHED and PRIVATE rows.
     */
    private class WordDanceItem {
        val type: WordDanceType
        var wordDance: SimpleWordDance? = null

        constructor(type: WordDanceType) {
            this.type = type
        }

        constructor(type: WordDanceType, wordDance: SimpleWordDance) {
            this.type = type
            this.wordDance = wordDance
        }
    }
}
