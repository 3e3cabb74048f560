/*
 * Lists text color swatches for a RecyclerView and gives the swatch equal to selectedColor its own
 * row type and layout. buildItems assigns each color a CHOSE or DEFAULT state, and that state's
 * ordinal becomes the view type. createItemHolder and bindItemHolder map the view type back to
 * ColorItemViewHolder or RoundRectViewHolder. As an OptionChangeListener through
 * BaseOptionAdapter, it receives new selections in onOptionChanged, which stores the color,
 * rebuilds and redraws the whole list.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.common.view.viewholder.EmptyViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.ColorItemViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.RoundRectViewHolder

/**
 * 显示可使用的字体颜色
 */
class ColorAdapter(private val isMajor: Boolean, private var selectedColor: String): BaseOptionAdapter() {

    companion object {
        val defaultColors = arrayOf("#ffffff", "#e7e7e7", "#666666", "#000000", "#856666", "#ddcfc6")
        val choiceColors = arrayOf("#ed0909", "#ff6e00",  "#ffd800", "#00ff93", "#00e9ff", "#006eff", "#2100ff", "#6b0aff", "#ff0083", "#aa0d0d")
    }

    private var items: List<ColorItem> = emptyList()

    init {
        buildItems()
    }

    enum class ColorState {
        DEFAULT, CHOSE;

        companion object {
            fun findByOrdinal(ordinal: Int): ColorState? =
                    if (ordinal < 0 || ordinal >= ColorState.values().size) null
                    else ColorState.values()[ordinal]
        }
    }

    /**
     * The state is fixed when the item is built, so a changed selection needs a full rebuild
     * rather than an update of one item.
     */
    private class ColorItem(val viewType: ColorState) {
        private var colorString: String? = null
        fun getColorString(): String? = colorString
        fun setColorString(colorString: String): ColorItem {
            this.colorString = colorString
            return this
        }
    }

    private fun buildItems() {
        val l = mutableListOf<ColorItem>()

        // For major text the choice colors are used, otherwise the default colors;
        // the flag is also passed to ColorItemViewHolder.
        val colors = if (isMajor) choiceColors else defaultColors
        // Matching is exact and case-sensitive: a selected "#FFFFFF" marks no default swatch,
        // while "#ffffff" marks the first one. A color found in neither palette leaves every row
        // DEFAULT.
        colors.forEach { colorString ->
            l += ColorItem(if (selectedColor == colorString) ColorState.CHOSE else ColorState.DEFAULT).setColorString(colorString)
        }

        items = l
    }

    /**
     * Reads only args[0]; a call with no arguments throws before any state changes.
     */
    override fun onOptionChanged(vararg args: String) {
        selectedColor = args[0]
        buildItems()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(vh: BaseViewHolder, position: Int) = bindItemHolder(vh, position)

    override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): BaseViewHolder = createItemHolder(vg, viewType)

    fun createItemHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // CHOSE rows get a different layout and a holder that is not given isMajor.
        return when (ColorState.findByOrdinal(viewType)) {
            ColorState.DEFAULT -> ColorItemViewHolder(ViewInflater.inflate(R.layout.item_text_color_default, parent, false), isMajor)
            ColorState.CHOSE -> RoundRectViewHolder(ViewInflater.inflate(R.layout.item_text_color_chose, parent, false))
            else -> EmptyViewHolder(parent)
        }
    }

    fun bindItemHolder(vh: BaseViewHolder, position: Int) {
        // Each cast relies on createItemHolder having built that holder class for the same view
        // type.
        when (ColorState.findByOrdinal(vh.itemViewType)) {
            // The !! holds because buildItems sets a color on every item.
            ColorState.DEFAULT -> (vh as ColorItemViewHolder).bindColor(items[position].getColorString()!!)
            ColorState.CHOSE -> (vh as RoundRectViewHolder).bindColor(items[position].getColorString()!!)
            else -> {}
        }
    }
}
