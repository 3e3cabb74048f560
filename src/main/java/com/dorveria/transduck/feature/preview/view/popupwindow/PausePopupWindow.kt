package com.dorveria.transduck.feature.preview.view.popupwindow

import android.content.Context
import com.dorveria.transduck.R

/**
 * The popup of a sentence that shows an illustration: insert a new one, or pause the one shown.
 */
class PausePopupWindow(context: Context) : InsertImagePopupWindow(context) {

    init {
        // This runs after InsertImagePopupWindow's constructor, so it follows the items that
        // constructor adds.
        addItem("暂停插图", R.drawable.icon_pause_white, ClickItem.PAUSE)
    }
}
