/*
 * Supplies a confirmation dialog fragment whose content comes from a fixed layout; callers obtain
 * it through newInstance, which prepares its arguments.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.dialogfragment.ZHDialogFragment

class DeleteSentenceWithImageConfirmDialog : ZHDialogFragment() {

    companion object {

        @JvmStatic
        fun newInstance(): DeleteSentenceWithImageConfirmDialog {
            val dialog = DeleteSentenceWithImageConfirmDialog()
            val args = Bundle()
            // The style is written into the bundle before that bundle becomes the fragment's
            // arguments.
            dialog.setDialogStyle(args, 0)
            dialog.arguments = args
            return dialog
        }
    }

    override fun getViewLayoutId(): Int = R.layout.dialog_fragment_delete_sentence_with_image_confirm
}
