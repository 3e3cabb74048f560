package com.dorveria.transduck.feature.preview.view.popupwindow

import android.content.Context
import com.dorveria.transduck.R

/**
 * The popup of a sentence that shows no illustration: insert a new one, or restore the one before.
 */
class RestorePopupWindow(context: Context) : InsertImagePopupWindow(context) {

    /**
     * This runs after InsertImagePopupWindow's constructor, so it follows the items that
     * constructor adds.
     */
    init {
        addItem("恢复插图", R.drawable.icon_play_white, ClickItem.RESTORE)
    }
}
