/*
 * Renders one tile of a background picker, either an image loaded by ImageLoader from a path or a
 * flat color, and shows a tick when the tile matches the current selection. A click posts a
 * BackgroundSetting on RxBus that carries only the path or only the color string, depending on
 * which bind method ran last.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.event.BackgroundSetting

class PictureViewHolder(view: View): BaseViewHolder(view) {
    /**
     * 照片墙里面的图片
     */
    private val pictureView = findView(R.id.image_view_item) as ImageView?

    /**
     * 选中时显示的勾勾
     */
    private val selectedView = findView(R.id.image_view_selected) as ImageView?

    /**
     * 默认样式为圆角矩形
     * */
    private val imageOptions = BitmapLoader.defaultDisplayOptions(
            ResourceUtils.getDrawable(itemView.context, R.drawable.rectangle_d8d8d8_6dp))

    /**
     * Both bind methods replace the single click listener on pictureView, so a recycled holder
     * posts only the value from its latest bind.
     */
    fun bindPicture(picturePath: String, selectedPicturePath: String?) {
        ImageLoader.getInstance().displayImage(picturePath, pictureView, imageOptions)

        pictureView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(BackgroundSetting(backgroundPicturePath = picturePath))
            }
        })

        // This is plain string equality, so a null selectedPicturePath never matches and the tick
        // stays hidden.
        selectedView?.visibility = if(selectedPicturePath == picturePath) View.VISIBLE else View.GONE
    }

    fun bindColor(colorString: String, selectedColor: String?) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so colorString
        // must be in a form such as #RRGGBB.
        pictureView?.setBackgroundColor(Color.parseColor(colorString))

        pictureView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(BackgroundSetting(backgroundColorString = colorString))
            }
        })

        selectedView?.visibility = if (selectedColor == colorString) View.VISIBLE else View.GONE
    }
}
