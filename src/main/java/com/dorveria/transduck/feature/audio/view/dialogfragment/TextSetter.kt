/*
 * Runnable that sets a fixed text, possibly null, on a TextView when run.
 */
package com.dorveria.transduck.feature.audio.view.dialogfragment

import android.widget.TextView

internal class TextSetter(private val view: TextView, private val sequence: CharSequence?) : Runnable {
    override fun run() {
        view.text = sequence
    }
}
