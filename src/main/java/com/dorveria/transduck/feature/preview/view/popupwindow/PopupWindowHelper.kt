package com.dorveria.transduck.feature.preview.view.popupwindow

import android.content.Context
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Fix-ups for a popup window once it shows.
 */
object PopupWindowHelper {

    /** Dims the screen behind the shown popup, as a dialog does. */
    fun afterShow(popup: PopupWindow) {
        // The popup's root view has WindowManager.LayoutParams only once shown; otherwise nothing
        // changes.
        val container = popup.contentView.rootView
        val params = container.layoutParams as? WindowManager.LayoutParams ?: return
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // 0 does not dim; 1 is fully dark.
        params.dimAmount = 0.3f
        val windowManager = container.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Changed params take effect only through updateViewLayout.
        windowManager.updateViewLayout(container, params)
    }
}
