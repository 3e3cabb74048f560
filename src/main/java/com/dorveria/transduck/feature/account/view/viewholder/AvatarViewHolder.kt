/*
 * Binds an account row that shows a title and an avatar image loaded by URL through Universal
 * Image Loader. The display options are built once per holder and reused on every bind. Tapping
 * the row posts a TitledContent on RxBus that carries the title and the avatar URL.
 */
package com.dorveria.transduck.feature.account.view.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.account.model.TitledContent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader

class AvatarViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private var titleView: TextView?
    private var avatarView: ImageView?

    private var imageOptions: DisplayImageOptions

    init {
        titleView = findView(R.id.text_view_title)
        avatarView = findView(R.id.image_view_avatar)

        // Built in init because it needs the item's resources and context. It is given the avatar
        // width in pixels and the default avatar drawable, and every later bind reuses it.
        imageOptions = BitmapLoader.roundedOptions(
                itemView.resources.getDimensionPixelOffset(R.dimen.avatar_width),
                ResourceUtils.getDrawable(itemView.context, R.drawable.icon_avatar_default)
        )
    }

    fun bind(title: String, avatarUrl: String?) {
        titleView?.text = title
        ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions)

        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                // The avatar URL travels as the content and may be null.
                RxBus.post(TitledContent(title = title, content = avatarUrl))
            }
        })
    }
}
