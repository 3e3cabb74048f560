/*
 * Lists the typeface aliases held as keys in TypefaceConfig.displayNames and binds each row
 * through TypefaceViewHolder with both its own alias and the selected one. As an option list, it
 * receives new selections through onOptionChanged, which stores the alias, reads the map again and
 * redraws every row. indexOfAlias maps an alias back to its row position.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.TypefaceViewHolder
import com.dorveria.transduck.feature.typeface.TypefaceConfig

/**
 * 显示可使用的字体
 */
class TypefaceAdapter(private var selectedAlias: String): BaseOptionAdapter() {

    companion object { }

    private var items: List<TypefaceItem> = emptyList()

    init {
        buildItems()
    }

    private class TypefaceItem {
        private var alias: String? = null
        fun getAlias(): String?  = alias
        fun setAlias(alias: String?): TypefaceItem {
            this.alias = alias
            return this
        }
    }

    private fun buildItems() {
        // The row order follows the iteration order of the map from displayNames; only the keys
        // are kept.
        items = (TypefaceConfig.displayNames.entries.map { TypefaceItem().setAlias(it.key) })
    }

    /**
     * Reads only args[0]. The alias list does not depend on the selection, but rebuilding it still
     * picks up any change in displayNames.
     */
    override fun onOptionChanged(vararg args: String) {
        selectedAlias = args[0]
        buildItems()
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(vh: BaseViewHolder, position: Int) = bindItemHolder(vh, position)

    override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): BaseViewHolder = createItemHolder(vg, viewType)

    fun createItemHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return TypefaceViewHolder(ViewInflater.inflate(R.layout.item_typeface, parent, false))
    }

    /**
     * The alias comes from a map key, so the !! fails only if that key is null.
     */
    fun bindItemHolder(vh: BaseViewHolder, position: Int) {
        (vh as TypefaceViewHolder).bindTypeface(selectedAlias, items[position].getAlias()!!)
    }

    /**
     * Scans the rows in order and returns the first whose alias equals typeface, or null if none
     * does; with three aliases and a match on the third, it returns 2.
     */
    fun indexOfAlias(typeface: String): Int? {
        items.forEachIndexed { index, item ->
            if (item.getAlias() == typeface) {
                return index
            }
        }
        return null
    }
}
