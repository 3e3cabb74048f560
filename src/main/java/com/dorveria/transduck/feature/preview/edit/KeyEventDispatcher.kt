package com.dorveria.transduck.feature.preview.edit

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.ContentSelection
import com.dorveria.transduck.feature.preview.event.Position
import com.dorveria.transduck.feature.preview.event.TextSelection

/**
 * Classifies a soft-keyboard key event on a transcribed sentence and posts the right bus event.
 * Pure logic — the caller supplies the current state and acts on the returned "consumed" flag.
 */
object KeyEventDispatcher {

    /** User typed text: replace this sentence's content. */
    fun dispatchTextInput(content: String?, position: Int, selectionStart: Int) {
        RxBus.post(ContentSelection(content, position, selectionStart))
    }

    /**
     * IME_ACTION_NEXT, or KEYCODE_ENTER release, means the user split the sentence here.
     * Always consumed.
     */
    fun handleEnterKey(keyCode: Int, event: KeyEvent?, text: String?, position: Int, selectionStart: Int): Boolean {
        // IME_ACTION_NEXT is compared against keyCode itself. Enter posts a split only on
        // ACTION_UP, so one press posts once. Its ACTION_DOWN and any other key still return true,
        // so the caller always treats them as handled.
        if (keyCode == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)) {
            RxBus.post(TextSelection(text, position, selectionStart))
        }
        return true
    }

    /**
     * Backspace with the cursor at the start of a sentence merges it with the previous one.
     * Consumed (and posts [Position]) only in that exact case.
     */
    fun handleBackspaceKey(keyCode: Int, event: KeyEvent?, position: Int, selectionStart: Int): Boolean {
        // Only DEL key-down with the caret at offset 0 merges. Returning false for every other key
        // lets the editor handle it, so a DEL elsewhere deletes one character as usual.
        if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && selectionStart == 0) {
            RxBus.post(Position(position))
            return true
        }
        return false
    }
}
