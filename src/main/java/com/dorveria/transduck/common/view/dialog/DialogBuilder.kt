package com.dorveria.transduck.common.view.dialog

import com.dorveria.transduck.common.view.builder.AutoDismissDialogBuilder
import com.dorveria.transduck.common.view.dialogfragment.AutoDismissDialogFragment
import java.io.Serializable

class DialogBuilder : Serializable {
    var layoutResId: Int? = null
        private set
    var textViewResId: Int? = null
        private set
    var text: String? = null
        private set
    var drawableResId: Int? = null
        private set
    /**
     * Defaults to 1500 ms, so only the layout and the text view with its text have to be set
     * before build().
     */
    var durationMs: Int? = 1500
        private set

    fun setLayoutResId(layoutResId: Int): DialogBuilder {
        this.layoutResId = layoutResId
        return this
    }

    fun setText(textViewResId: Int, text: String): DialogBuilder {
        this.textViewResId = textViewResId
        this.text = text
        return this
    }

    fun setDurationMs(durationMs: Int): DialogBuilder {
        this.durationMs = durationMs
        return this
    }

    fun build(): AutoDismissDialogFragment {
        // Throws IllegalArgumentException before any fragment is created if a required value is
        // missing.
        validate()
        return AutoDismissDialogBuilder().setLayoutResId(layoutResId!!).setText(textViewResId!!, text!!).setDismissTime(durationMs!!).create()
    }

    /**
     * drawableResId has no setter here, so text is what satisfies the drawable-or-text rule.
     * setText provides it together with the text view.
     */
    private fun validate() {
        if (layoutResId == null ||
                textViewResId == null ||
                (drawableResId == null && text == null) ||
                durationMs == null) {
            throw IllegalArgumentException("maybe you have not assignment some value necessary!")
        }
    }
}
