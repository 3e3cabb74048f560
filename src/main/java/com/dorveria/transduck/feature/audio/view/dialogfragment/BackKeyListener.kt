/*
 * Dialog key listener that consumes the back key so it cannot close the dialog.
 */
package com.dorveria.transduck.feature.audio.view.dialogfragment

import android.content.DialogInterface
import android.view.KeyEvent

internal object BackKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
