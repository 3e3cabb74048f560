/*
 * Binds one local image path to a list cell by showing it through ImageLoader. A tap on the cell
 * posts a BackgroundSetting event that carries that path on RxBus, then reports the click to the
 * analytics helper.
 */
package com.dorveria.transduck.feature.imageviewer.view.viewholder

import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.event.BackgroundSetting
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
/**
 * 根据本地路径将图片放入列表
 */
class ImageViewHolder(itemview: View) : BaseViewHolder(itemview) {

    private val imageView: ImageView = findView(R.id.image_view_image)
    /**
     * The display options are built once per holder and reused on every bind.
     */
    private val options = BitmapLoader.croppedRoundedOptions(6)

    fun bind(imagePath: String) {
        ImageLoader.getInstance().displayImage("file://" + imagePath,imageView, options)
        // The listener is replaced on each bind, so a recycled holder posts the path it currently
        // shows.
        itemView.setOnClickListener { view ->
            RxBus.post(BackgroundSetting(true, backgroundPicturePath = imagePath))
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }
}
