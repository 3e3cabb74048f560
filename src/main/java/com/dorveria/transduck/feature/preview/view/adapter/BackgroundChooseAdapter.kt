/*
 * Feeds a RecyclerView with one list of background choices, either the solid colors from
 * colorHexes or the picture URLs, and binds every row through PictureViewHolder. The constructor
 * and update both go through buildItems, which fills items according to backgroundType. Each row's
 * view type is the ordinal of its BackgroundType, which createItemHolder and bindItemHolder turn
 * back into the enum with findByOrdinal. The selected color and picture play no part in building
 * the list; they are handed to the holder on each bind, so a new selection takes effect through
 * update, which rebuilds and redraws every row.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.common.view.viewholder.EmptyViewHolder
import com.dorveria.transduck.feature.preview.view.viewholder.PictureViewHolder

class BackgroundChooseAdapter(private var backgroundType: Int,
                              private var selectedColor: String?,
                              private var selectedPicture: String?) : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        /**
         * Public so other code can read the solid color choices; the order here is the order shown
         * in the list. The pictures' host is the setting transduck.mediaUrl (a system property)
         * where given, else media.example.
         */
        val colorHexes = arrayOf("#181818", "#38234D", "#313876", "#2B4B6F", "#1463AE", "#3B8970", "#96403B", "#422A20", "#856666", "#988573", "#DDCFC6", "#FFFFFF")
        /**
         * The host prefix is swapped once, when the companion is first loaded, so changing the
         * system property later does not change this list; replace swaps every place the prefix
         * occurs in a URL.
         */
        private val pictureUrls = arrayOf("http://media.example/FpgXRGonCCNwFk6MgtwgyxI62PuS",
                "http://media.example/FrvvchB1gCFlDyehoqPv_Y_SA84z",
                "http://media.example/FowjFqmIBea7tAoQ7Ia2jRqJlA8h",
                "http://media.example/FrCnK6Y8gtZFWkCuMMzXNI1IM_2j",
                "http://media.example/Frtwjo2ye5US2BE90YctkLx8AUsl",
                "http://media.example/Fnt5qV7jkDLYUIBOhA93-rLTKH1D",
                "http://media.example/FnmyUu6hfYtADUHosvIRbbvuzcMy",
                "http://media.example/Fkwv9rHW6Kz8I_JLLbd0tVkDo-vp",
                "http://media.example/Fq9Y1v9rkLwab-3e88gYAnIsXxt9",
                "http://media.example/Fk7yym6WF5zHcO0Y5Uc8xJOkYC7u",
                "http://media.example/FpZULUFlxOzUCrsFhmDNxfrlDR-c")
                .map { it.replace("http://media.example/", System.getProperty("transduck.mediaUrl", "http://media.example/")) }
    }

    /**
     * Holds only one kind of row at a time, and buildItems replaces it as a whole rather than
     * editing it.
     */
    private var items: List<BackgroundItem> = emptyList()

    enum class BackgroundType {
        COLOR, PICTURE;

        companion object {
            /**
             * Returns null for an out-of-range ordinal instead of throwing: 1 gives PICTURE, while
             * 2 or -1 give null, which callers send to the empty holder or the no-op branch.
             */
            fun findByOrdinal(ordinal: Int): BackgroundType? =
                    if (ordinal < 0 || ordinal >= BackgroundType.values().size) null
                    else BackgroundType.values()[ordinal]
        }
    }

    /**
     * Must stay below the items declaration: initializers run top to bottom, so moving this block
     * above it would let emptyList() overwrite the built list.
     */
    init {
        buildItems()
    }

    /**
     * Only the field that matches viewType is ever set, and the setters return the item so that
     * each row is built in one expression.
     */
    private class BackgroundItem(val viewType: BackgroundType) {
        private var colorString: String? = null
        private var pictureUrl: String? = null
        fun getColorString(): String? = colorString
        fun setColorString(colorString: String): BackgroundItem {
            this.colorString = colorString
            return this
        }
        fun getPictureUrl(): String? = pictureUrl
        fun setPictureUrl(pictureUrl: String): BackgroundItem {
            this.pictureUrl = pictureUrl
            return this
        }
    }


    private fun buildItems() {
        val l = mutableListOf<BackgroundItem>()
        // type 0 lists solid colors, any other type lists pictures
        if (backgroundType == 0) {
            colorHexes.forEach { colorString ->
                l += BackgroundItem(BackgroundType.COLOR).setColorString(colorString)
            }
        } else {
            pictureUrls.forEach { pictureUrl ->
                l += BackgroundItem(BackgroundType.PICTURE).setPictureUrl(pictureUrl)
            }
        }
        items = l
    }

    /**
     * Replaces all three values, rebuilds and redraws every row; switching the type from 0 to 1,
     * for example, turns the 12 color rows into 11 picture rows.
     */
    fun update(backgroundType: Int, selectedColor: String?, selectedPicture: String?) {
        this.backgroundType = backgroundType
        this.selectedColor = selectedColor
        this.selectedPicture = selectedPicture
        buildItems()
        notifyDataSetChanged()
    }

    /**
     * The enum ordinal serves as the RecyclerView view type, 0 for COLOR and 1 for PICTURE.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(vh: BaseViewHolder, position: Int) = bindItemHolder(vh, position)

    override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): BaseViewHolder = createItemHolder(vg, viewType)

    fun createItemHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Both kinds share one layout and one holder class; the view type only decides which bind
        // method runs later.
        return when (BackgroundType.findByOrdinal(viewType)) {
            BackgroundType.COLOR,
            BackgroundType.PICTURE -> {
                PictureViewHolder(ViewInflater.inflate(R.layout.item_background_choose, parent, false))
            }
            else -> {
                // Reached only for a view type that getItemViewType never returns.
                EmptyViewHolder(parent)
            }
        }
    }

    fun bindItemHolder(vh: BaseViewHolder, position: Int) {
        // Switches on the holder's own view type, so each cast matches the holder that
        // createItemHolder built for that type.
        when (BackgroundType.findByOrdinal(vh.itemViewType)) {
            // The !! holds because buildItems sets a color on every COLOR item and a URL on every
            // PICTURE item.
            BackgroundType.COLOR -> (vh as PictureViewHolder).bindColor(items[position].getColorString()!!, selectedColor)
            BackgroundType.PICTURE -> (vh as PictureViewHolder).bindPicture(items[position].getPictureUrl()!!, selectedPicture)
            else -> {}
        }
    }
}
