/*
 * Binds one editable sentence row and reports what happens in it. bindSentence sets the row's
 * marker colour, text colour, typeface and text, then attaches the editor-action and key listeners
 * and moves the focus. The text watcher stays attached between binds. The watcher and both
 * listeners read the position field when an event fires, so after a rebind they report the new
 * row. onTextChanged records the caret, and afterTextChanged then hands the text, position and
 * caret to KeyEventDispatcher.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.edit.KeyEventDispatcher
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.SentenceFocusEvent
import com.dorveria.transduck.feature.typeface.TypefaceCache

/**
 * A sentence of the text page (SENTENCE_MAIN): text edits go out as ContentSelection, enter and
 * backspace at the start as SentenceFocusEvent, with this row's position.
 */
open class SentenceMainViewHolder(view: View) : BaseViewHolder(view) {

    private var position = 0

    /**
     * Offset just after the latest inserted text, taken from onTextChanged: typing one character
     * at offset 3 gives 3 + 1 = 4. Android calls afterTextChanged after onTextChanged for the same
     * edit, so the dispatch reads this edit's caret.
     */
    private var cursorPosition = 0

    private val lifeColorView = findView<View>(R.id.view_life_color)

    private val editText = findView<EditText>(R.id.edit_text_content)

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            KeyEventDispatcher.dispatchTextInput(editable?.toString(), position, cursorPosition)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            cursorPosition = start + count
        }
    }

    /**
     * lifeColor marks the row when an illustration shows at it; focused rows take the focus and
     * the caret (at cursor, or at the end of the text capped at 8).
     */
    open fun bindSentence(sentence: Sentence, position: Int, typefaceAlias: String, colorStandard: String,
                          colorMajor: String?, lifeColor: String?, focused: Boolean, cursor: Int?) {
        this.position = position
        // INVISIBLE rather than GONE keeps the marker's space, so the row lays out the same with
        // or without a colour.
        lifeColorView?.visibility = if (lifeColor != null) View.VISIBLE else View.INVISIBLE
        lifeColor?.let { lifeColorView?.setBackgroundColor(Color.parseColor(it)) }
        // A major sentence uses colorMajor and falls back to its own majorTextColor when that is
        // null. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        val color = if (sentence.isMajor) colorMajor ?: sentence.majorTextColor else colorStandard
        editText?.setTextColor(Color.parseColor(color))
        editText?.typeface = TypefaceCache.loadTypeface(itemView.context, typefaceAlias)

        // The watcher is off while the bound text is set, so binding is not reported as an edit.
        editText?.removeTextChangedListener(textWatcher)
        editText?.setText(sentence.text)
        // textWatcher is one shared instance, so removing and re-adding it on each bind does not
        // stack copies of the watcher.
        editText?.addTextChangedListener(textWatcher)

        editText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)) {
                    RxBus.post(SentenceFocusEvent(this@SentenceMainViewHolder.position,
                            editText?.text?.toString(), editText?.selectionStart ?: 0, false))
                }
                // Returning true consumes every editor action, including those that post no event.
                return true
            }
        })
        editText?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Backspace with the caret at offset 0 is consumed and reported with no text. Any
                // other key returns false, so the EditText handles it as usual, for example by
                // deleting the character before the caret.
                if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL
                        && editText?.selectionStart == 0) {
                    RxBus.post(SentenceFocusEvent(this@SentenceMainViewHolder.position, null, 0, true))
                    return true
                }
                return false
            }
        })

        if (focused) {
            editText?.requestFocus()
            // The caret is clamped to the text length. With cursor null on "hello", min(8, 5)
            // gives 5; cursor 2 gives 2; null text gives 0.
            editText?.setSelection(Math.min(cursor ?: 8, sentence.text?.length ?: 0))
        } else {
            editText?.clearFocus()
        }
    }
}
