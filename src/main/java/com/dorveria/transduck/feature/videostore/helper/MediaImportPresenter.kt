package com.dorveria.transduck.feature.videostore.helper

import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.audio.encoder.AudioTranscriber
import com.dorveria.transduck.feature.audio.encoder.AudioTranscriber.HintListener
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.download.ResourceInfo
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import rx.functions.Action0
import rx.functions.Action1

/**
 * Presents the transcriber's hints in the loading dialog and opens a preview once the media at a
 * non-empty path has been transcribed.
 */
class MediaImportPresenter(private val fdFragment: FDFragment) : HintListener {

    /**
     * Passing this routes the transcriber's hints to loadingDialog. Hints sent before the first
     * showLoading are dropped, because the dialog is still null.
     */
    private val transcriber: AudioTranscriber = AudioTranscriber(this)
    private var loadingDialog: LoadingAnimationDialogFragment? = null

    fun importMedia(path: String?) {
        // Null or empty paths return before the dialog is shown, so no spinner is left without a
        // request to dismiss it.
        if (path == null || path.isEmpty()) return
        showLoading()
        // doOnTerminate runs on both success and error, before the subscriber is called, so the
        // dialog is hidden either way.
        transcriber.transcribeMedia(path).doOnTerminate(Action0 {
            hideLoading()
        }).subscribe(
            PreviewAction,
            Action1<Throwable> { throwable ->
                // 显示错误信息
                fdFragment.showShortToast(throwable.message)
            }
        )
    }

    fun cancelLoad() {
        transcriber.release()
    }

    private fun showLoading() {
        if (loadingDialog == null) {
            // The dialog is created once and reused, so onHintChanged keeps updating the same
            // instance across imports.
            loadingDialog = LoadingAnimationDialogFragment()
        }
        loadingDialog?.show()
    }

    private fun hideLoading() {
        // Only dismissed, not cleared, so the next showLoading reuses the same instance.
        loadingDialog?.dismiss()
    }

    override fun onHintChanged(hint: CharSequence?) {
        loadingDialog?.setHint(hint)
    }

    /**
     * A null result opens nothing; a present result needs a non-null key on third, because the !!
     * throws otherwise.
     */
    private object PreviewAction : Action1<Triple<String, List<GoodResult>, ResourceInfo>?> {
        override fun call(data: Triple<String, List<GoodResult>, ResourceInfo>?) = showPreview(data)

        private fun showPreview(result: Triple<String, List<GoodResult>, ResourceInfo>?) {
            result?.apply {
                // third.url must also be non-null, for the same reason as the key.
                PreviewFragment.newInstance(
                    m4aFilePath = first,
                    goodResultList = second,
                    audioKey = third.key!!,
                    audioUrl = third.url!!,
                ).show()
            }
        }
    }

}
