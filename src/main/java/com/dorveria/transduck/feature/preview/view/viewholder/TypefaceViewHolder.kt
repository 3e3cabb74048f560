/*
 * Draws one typeface choice with its icon and shows its state: an indicator for the chosen alias,
 * a download icon when the font is neither on disk nor downloading, and a progress bar while
 * TypefaceDownloader is fetching it. Tapping an entry that is not chosen and not downloading posts
 * TypefaceAlias when the font is present, or TypefaceChange when it is not.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.event.TypefaceAlias
import com.dorveria.transduck.feature.preview.event.TypefaceChange
import com.dorveria.transduck.feature.typeface.TypefaceConfig
import com.dorveria.transduck.feature.typeface.TypefaceDownloader
import java.io.File

class TypefaceViewHolder(view: View): BaseViewHolder(view) {
    private val indicatorView = findView<View>(R.id.view_indicator)

    private val typefaceImageView = findView(R.id.image_view_typeface) as ImageView?

    private val downloadImageView = findView(R.id.image_view_download) as ImageView?

    private val progressBar = findView(R.id.progress_horizontal) as ProgressBar?

    fun bindTypeface(typefaceAliasChose: String, typefaceAlias: String) {

        typefaceImageView?.setImageDrawable(ResourceUtils.getDrawable(itemView.context, TypefaceConfig.getIconResId(typefaceAlias)))

        // Download state and file existence are read once per bind and captured by the click
        // listener, so a tap acts on the state seen at the last bind.
        val isDownloading = TypefaceDownloader.isDownloading(typefaceAlias)

        if (typefaceAlias == typefaceAliasChose) {
            downloadImageView?.visibility = View.GONE

            indicatorView?.visibility = View.VISIBLE

            // Clearing the listener stops a recycled holder from keeping the click handler it had
            // as an unchosen row.
            typefaceImageView?.setOnClickListener(null)
        } else {
            indicatorView?.visibility = View.GONE

            // The alias "tehei" counts as present without any file check; every other alias needs
            // its file at TypefaceConfig.getFilePath.
            var isExists = typefaceAlias == "tehei" ||
                    File(TypefaceConfig.getFilePath(typefaceAlias)).exists()

            downloadImageView?.visibility = if (isExists || isDownloading) View.GONE else
                View.VISIBLE

            typefaceImageView?.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(position: Int, view: View) {
                    if (!isDownloading) {
                        RxBus.post(if (isExists) TypefaceAlias(typefaceAlias) else TypefaceChange(typefaceAlias))
                    }
                }
            })
        }

        updateProgress(isDownloading, typefaceAlias)
    }

    private fun updateProgress(isDownloading: Boolean, typefaceAlias: String) {
        if (isDownloading) {
            progressBar?.progress = TypefaceDownloader.getProgress(typefaceAlias)
            progressBar?.visibility = View.VISIBLE
        } else {
            // Resetting to 0 keeps a recycled holder from showing an earlier alias's progress when
            // the bar next becomes visible.
            progressBar?.progress = 0
            progressBar?.visibility = View.GONE
        }
    }
}
