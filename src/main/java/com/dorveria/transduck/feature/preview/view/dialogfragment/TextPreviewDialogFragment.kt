/*
 * Shows a dialog pinned to the bottom of the screen that displays a date and a block of text, and
 * lets the user copy that text to the clipboard. newInstance packs both strings into the arguments
 * bundle and initData reads them back into fields. initView finds the three text views and fills
 * them through updateView, and clearView drops those view references again. onStart reshapes the
 * dialog window each time the fragment starts.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment

/**
 * 内容预览的 dialog
 */
class TextPreviewDialogFragment: GKDialogFragment() {

    //region Data

    private var text: String? = null
    private var date: String? = null

    //endregion

    //region View
    private var text_view_date: TextView? = null
    private var text_view_copy: TextView? = null
    private var text_view_content: TextView? = null
    //endregion

    /**
     * 初始化 data
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        // A missing bundle or key leaves the field null, and a TextView given null text shows
        // nothing.
        text = arguments?.getString(ARG_TEXT)
        date = arguments?.getString(ARG_DATE)
    }

    /**
     * 初始化 view
     */
    override fun initView(savedInstanceState: Bundle?) {
        // The nullable cast passes a null lookup result through instead of throwing, which is why
        // every later use goes through a safe call.
        text_view_date = findViewById(R.id.text_view_date) as TextView?
        text_view_copy = findViewById(R.id.text_view_copy) as TextView?
        text_view_content = findViewById(R.id.text_view_content) as TextView?

        updateView()
    }

    /**
     * Reads the text and date fields, so initData must have loaded them before this runs.
     */
    private fun updateView() {
        text_view_date?.text = date
        // Setting the listener replaces any earlier one, so calling updateView again does not
        // stack copy handlers.
        text_view_copy?.setOnClickListener {
            handleCopyContent()
        }
        text_view_content?.text = text
    }

    private fun handleCopyContent() {
        // When no activity is attached the chain yields null, and both the copy and the toast are
        // skipped without an error.
        val clipboardManager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboardManager?.let {
            it.text = text
            // Toast 复制成功
            showShortToast("内容已复制")
        }
    }

    /**
     * fragment 显示时的一些需要设置的初始化
     */
    override fun onStart() {
        super.onStart()

        // 设定 dialog 的位置, 背景色, width 等
        if (dialog != null) {
            // A window-less dialog is left untouched; otherwise these params are applied again on
            // every start.
            dialog.window?.let { window ->
                val params = window.attributes
                // The dialog spans the full screen width while its height wraps the content.
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                // 背景不变暗
                params.dimAmount = 0f
                // Assigning the edited params back is what makes the width, height and dim changes
                // take effect on the window.
                window.attributes = params
                window.setGravity(Gravity.BOTTOM)
                window.setWindowAnimations(R.style.background_choose_dialog_fragment)
            }
        }
    }

    /**
     * 清除 view 的引用
     */
    override fun clearView() {
        super.clearView()

        // Clearing these keeps the fragment from holding views after they are torn down; the safe
        // calls above tolerate the nulls.
        text_view_date = null
        text_view_copy = null
        text_view_content = null
    }

    override fun getViewLayoutId(): Int {

        return R.layout.dialog_fragment_text_preview
    }

    companion object {

        private const val ARG_TEXT = "text"
        private const val ARG_DATE = "date"

        /**
         * 创建 fragment 的示例
         */
        fun newInstance(date: String, text: String): TextPreviewDialogFragment {

            // 设置 args
            val args = Bundle()
            // These keys must match the ones initData reads, or the fields come back null.
            args.putString(ARG_DATE, date)
            args.putString(ARG_TEXT, text)

            val fragment = TextPreviewDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
