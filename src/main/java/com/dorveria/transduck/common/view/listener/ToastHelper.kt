/*
 * Shows toasts through a context set once by init and held weakly. If init never ran, or the
 * context has been collected, show does nothing.
 */
package com.dorveria.transduck.common.view.listener

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference

object ToastHelper {
    private var contextRef: WeakReference<Context>? = null

    fun init(applicationContext: Context) {
        contextRef = WeakReference(applicationContext)
    }

    fun show(text: CharSequence, duration: Int) {
        contextRef?.get()?.let {
            Toast.makeText(it, text, duration).show()
        }
    }
}
