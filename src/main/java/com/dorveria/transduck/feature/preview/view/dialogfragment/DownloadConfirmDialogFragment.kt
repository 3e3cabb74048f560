/*
 * Confirmation dialog asking whether to download a typeface. The alias passed to newInstance is
 * read from the arguments in initData. initView then uses it to show the approximate file size
 * from TypefaceConfig, and the positive button uses it to start TypefaceDownloader.download, so
 * both uses depend on initData having run first.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle
import com.dorveria.transduck.common.view.dialogfragment.ZHDialogFragment
import com.dorveria.transduck.feature.typeface.TypefaceConfig
import com.dorveria.transduck.feature.typeface.TypefaceDownloader

class DownloadConfirmDialogFragment : ZHDialogFragment() {

    companion object {

        private const val ARG_TYPEFACE_ALIAS = "typeface_alias"

        fun newInstance(typefaceAlias: String): DownloadConfirmDialogFragment {
            val bundle = Bundle()
            bundle.putString(ARG_TYPEFACE_ALIAS, typefaceAlias)
            val fragment = DownloadConfirmDialogFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Always set through newInstance; the non-null assertions below throw if the fragment is built
     * without that argument.
     */
    private var typefaceAlias: String? = null

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        val arguments = getArguments()
        typefaceAlias = arguments?.getString(ARG_TYPEFACE_ALIAS)
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        setTitle("该字体没有下载(文件大小约${TypefaceConfig.getFileSize(typefaceAlias!!)})\n确认下载吗？")
    }

    override fun onClickPositiveButton() {
        super.onClickPositiveButton()
        // In this class only the positive button starts the download.
        TypefaceDownloader.download(typefaceAlias!!)
    }

}
