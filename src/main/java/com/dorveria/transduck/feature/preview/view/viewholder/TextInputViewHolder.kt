/*
 * Binds one sentence to an editable row and turns typing, the enter action and key presses into
 * calls on KeyEventDispatcher, while a tap on the row posts SentenceIndex on RxBus. Each bind
 * rewrites the position field that the long-lived watcher and the listeners read at event time. It
 * also decides whether this row takes focus and where its cursor goes.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.RoundRectView
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.edit.KeyEventDispatcher
import com.dorveria.transduck.feature.preview.event.SentenceIndex
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.typeface.TypefaceCache

/**
 * Edit row for one sentence; edits, editor actions and keys are forwarded to KeyEventDispatcher with
 * this row's position.
 */
class TextInputViewHolder(view: View): BaseViewHolder(view) {

    private var selectedPosition = 0

    private var cursorPosition = 0

    private val parentView = findView<View>(R.id.view_parent)

    private val buttonView = findView(R.id.round_rect_view_button) as RoundRectView?

    private val editText = findView(R.id.edit_text_content) as EditText?

    private val placeHolderView = findView<View>(R.id.view_place_holder)

    /**
     * One watcher instance lives as long as the holder and is carried across rebinds, so it reads
     * selectedPosition and cursorPosition as fields instead of capturing bind arguments.
     */
    private val textWatcher = SentenceTextWatcher()

    private inner class SentenceTextWatcher: TextWatcher {
        // TextWatcher calls onTextChanged before afterTextChanged, so cursorPosition already holds
        // the cursor after the edit when the text is dispatched; a null editable is sent as null.
        override fun afterTextChanged(editable: Editable?) {
            KeyEventDispatcher.dispatchTextInput(editable?.toString(),
                    selectedPosition, cursorPosition)
        }

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, end: Int, count: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, end: Int, count: Int) {
            // Cursor after an insert, replace or delete lands after the new text, at start + count.
            // Typing "ab" at 3 gives start 3, count 2, so 5.
            cursorPosition = start + count
        }
    }

    fun bindSentence(typefaceAlias: String, colorStandard: String, sentence: Sentence, position: Int,
                     selectedIndex: Int? = position, cursorIndex: Int? = null) {
        selectedPosition = position

        // Major sentences keep their own majorTextColor, and all others share colorStandard.
        val colorString = if(sentence.isMajor) sentence.majorTextColor else colorStandard

        buttonView?.setSolidColor(colorString)

        editText?.setTextColor(Color.parseColor(colorString))

        parentView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(SentenceIndex(selectedPosition, !sentence.isMajor))
            }
        })

        editText?.setTypeface(TypefaceCache.loadTypeface(itemView.context, typefaceAlias))

        // Detaching the watcher while setText runs keeps the bound text from being reported to
        // KeyEventDispatcher as if the user had typed it.
        editText?.removeTextChangedListener(textWatcher)
        editText?.setText(sentence.text)
        editText?.addTextChangedListener(textWatcher)

        editText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                val editorText = editText?.editableText?.toString()
                val position = selectedPosition
                val cursorIndex = editText?.selectionStart ?: 0
                // The returned Boolean follows the listener contract: true means the dispatcher
                // consumed the action and the EditText does no default handling.
                return KeyEventDispatcher.handleEnterKey(actionId, keyEvent, editorText, position, cursorIndex)
            }

        })
        editText?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, k: Int, keyEvent: KeyEvent?): Boolean {
                return KeyEventDispatcher.handleBackspaceKey(k, keyEvent, selectedPosition, editText?.selectionStart ?: 0)
            }

        })
        // 每第五项显示占位视图
        placeHolderView?.visibility = if((selectedPosition + 1) % 5 == 0) View.VISIBLE else View.GONE


        // selectedIndex defaults to position, so a plain bind focuses this row; passing null or
        // another index clears focus instead.
        if (selectedIndex == null || selectedPosition != selectedIndex) {
            editText?.clearFocus()
        } else {
            editText?.requestFocus()
            // With no cursorIndex, the cursor goes to the text length capped at 8: the text
            // "hello" gives 5, a 12-character text gives 8, and null text gives 0.
            val index = cursorIndex ?: Math.min(8, sentence.text?.length ?: 0)
            editText?.setSelection(index)
        }
    }
}
