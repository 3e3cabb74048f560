/*
 * Turns a list of image path strings into RecyclerView rows, each one an ImageViewHolder inflated
 * from item_image_selector and bound to its path. The paths are wrapped in ImageItem objects when
 * the adapter is built and again on each refresh, which then redraws every row. The row count
 * comes from the wrapped list.
 */
package com.dorveria.transduck.feature.imageviewer.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.imageviewer.view.viewholder.ImageViewHolder

class ImageSelectorAdapter(private val imageList: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ImageItem(val path: String)

    /**
     * When imageList is empty, buildItems does not reassign this, so a new adapter shows 0 rows.
     */
    private var items: List<ImageItem> = emptyList()

    init {
        buildItems()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds only for holders made by createItemViewHolder.
        bindItem(holder as BaseViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    private fun buildItems() {
        if (imageList.isNotEmpty()) {
            items = imageList.map { ImageItem(it) }
        }
    }

    /**
     * This rebuilds from the same imageList reference, then redraws all rows.
     */
    fun refresh() {
        buildItems()
        notifyDataSetChanged()
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ViewInflater.inflate(R.layout.item_image_selector, parent, false)
            .run { ImageViewHolder(this) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun bindItem(holder: BaseViewHolder, position: Int) {
        (holder as ImageViewHolder).bind(items[position].path)
    }

}
