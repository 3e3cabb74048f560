/*
 * Shows a progress spinner with an optional hint line over a backdrop dimmed in onStart.
 * updateHint may be called before or after the views exist: it stores the hint, and initView
 * reapplies the stored value. After clearView drops the view references, updateHint only stores
 * the value.
 */
package com.dorveria.transduck.common.view.dialogfragment

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import com.dorveria.transduck.R

open class BaseProgressDialog : GKDialogFragment() {
    var progress_circular: ProgressBar? = null
    var text_view_hint: TextView? = null
    private var hint: String? = null

    companion object {
        @JvmStatic
        fun newInstance(): BaseProgressDialog {
            return BaseProgressDialog()
        }
    }

    override fun getViewLayoutId(): Int = R.layout.dialog_fragment_preview_progress

    override fun initView(savedInstanceState: Bundle?) {
        progress_circular = findViewById(R.id.progress_circular)
        text_view_hint = findViewById(R.id.text_view_hint)
        // A hint set before the view existed is applied now.
        hint?.let { text_view_hint?.text = it }
    }

    /**
     * A null hint clears the visible text and also stops initView from setting it later.
     */
    fun updateHint(hint: String?) {
        this.hint = hint
        text_view_hint?.text = hint
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.let {
            val attributes = it.attributes
            // Sets the dim behind the dialog to 0.6, on a scale where 0 is no dimming and 1 is
            // fully black. This is done in onStart because the dialog's window has been set up by
            // then.
            attributes.dimAmount = 0.6F
            it.attributes = attributes
        }
    }

    override fun clearView() {
        super.clearView()
        progress_circular = null
        text_view_hint = null
    }
}
