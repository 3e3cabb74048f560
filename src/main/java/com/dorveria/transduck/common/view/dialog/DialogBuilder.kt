package com.dorveria.transduck.common.view.dialog

import com.dorveria.transduck.common.view.builder.AutoDismissDialogBuilder
import com.dorveria.transduck.common.view.dialogfragment.AutoDismissDialogFragment
import java.io.Serializable

class DialogBuilder : Serializable {
    var iconResId: Int? = null
        private set
    var titleResId: Int? = null
        private set
    var text: String? = null
        private set
    var drawableResId: Int? = null
        private set
    /**
     * Defaults to 1500 ms, so only the icon and title with text have to be set before build().
     */
    var durationMs: Int? = 1500
        private set

    fun setIconResId(iconResId: Int): DialogBuilder {
        this.iconResId = iconResId
        return this
    }

    fun setTitleAndText(titleResId: Int, text: String): DialogBuilder {
        this.titleResId = titleResId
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
        return AutoDismissDialogBuilder().setLayoutResId(iconResId!!).setText(titleResId!!, text!!).setDismissTime(durationMs!!).create()
    }

    /**
     * drawableResId has no setter here, so text is what satisfies the drawable-or-text rule.
     * setTitleAndText provides it together with the title.
     */
    private fun validate() {
        if (iconResId == null ||
                titleResId == null ||
                (drawableResId == null && text == null) ||
                durationMs == null) {
            throw IllegalArgumentException("maybe you have not assignment some value necessary!")
        }
    }
}
