package com.dorveria.transduck.common.media

import android.content.Context
import android.os.Bundle
import com.dorveria.transduck.common.view.util.ScreenMetrics

/**
 * Process-wide state that screens read while they are created. After the process was killed and a
 * screen is restored from its saved bundle, that state is gone until the activity sets it again,
 * which happens after its fragments are restored; restoreState puts it back first.
 */
class SavedStateManager private constructor() {

    /**
     * Holds the application context so the process-wide singleton never keeps an activity alive.
     */
    private var context: Context? = null
    /**
     * Set by the first restore. Later restores do nothing unless forced.
     */
    private var restored = false

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Re-initialises the process-wide state when the bundle comes from a saved instance, once per
     * process, or every time when force is true.
     */
    fun restoreState(savedInstanceState: Bundle?, force: Boolean) {
        // Only a bundle written by saveState carries the flag. A first launch has a null bundle,
        // so nothing runs.
        if (savedInstanceState?.getBoolean(KEY_SAVED) == true && (force || !restored)) {
            // init must have run before this, or context is still null here.
            ScreenMetrics.init(context)
            restored = true
        }
    }

    fun saveState(outState: Bundle) {
        // Marks the bundle so that restoreState can tell a restore from a fresh start.
        outState.putBoolean(KEY_SAVED, true)
    }

    companion object {
        private const val KEY_SAVED = "saved_state_manager"
        private val INSTANCE = SavedStateManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
