/*
 * Collects the layout, text and dismiss-time settings for an auto-dismissing dialog through
 * chained setters. create then checks them and passes the whole builder, which is Serializable, to
 * AutoDismissDialogFragment.newInstance.
 */
package com.dorveria.transduck.common.view.builder

import com.dorveria.transduck.common.view.dialogfragment.AutoDismissDialogFragment
import java.io.Serializable

class AutoDismissDialogBuilder: Serializable{
    var _layoutResId: Int? = null

    var textViewResId: Int? = null
    var textStringResId: Int? = null
    var _text: String? = null

    /**
     * Defaults to 1500, so only the layout and text need setting before create.
     */
    var _dismissTime: Int? = 1500

    fun setLayoutResId(layoutResId: Int): AutoDismissDialogBuilder{
        _layoutResId = layoutResId
        return this
    }

    fun setText(viewResId: Int, stringResId: Int): AutoDismissDialogBuilder{
        textViewResId = viewResId
        textStringResId = stringResId
        return this
    }

    fun setText(viewResId: Int, text: String ) : AutoDismissDialogBuilder{
        textViewResId = viewResId
        _text = text
        return this
    }

    fun setDismissTime(time: Int): AutoDismissDialogBuilder{
        _dismissTime = time
        return this
    }


    fun create(): AutoDismissDialogFragment{
        // 检查是否设置成功
        checkValid()
        return AutoDismissDialogFragment.newInstance(this)
    }

    private fun checkValid() {
        // Text may come from either a string resource id or a literal string, and one of the two
        // is enough; the layout, the text view id and the dismiss time are all required.
        if (_layoutResId == null || textViewResId == null || (textStringResId == null
                && _text == null)|| _dismissTime == null){
            throw IllegalArgumentException("maybe you have not assignment some value necessary!")
        }
    }
}
