/*
 * Shared base for bottom-sheet choice dialogs: a title, a list and cancel and OK buttons in one
 * layout, with the window set up in onStart the same way as the background chooser. Subclasses
 * supply the title text, the list adapter and what cancel and OK do. On a click the base calls the
 * matching hook and then dismisses, so each hook runs before the dialog goes away. title and
 * getRecyclerViewAdapter are read once during initView, so anything they depend on must be ready
 * by then.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment
import com.dorveria.transduck.feature.preview.view.adapter.BaseOptionAdapter

abstract class BaseChooseDialogFragment : GKDialogFragment() {

    private var text_view_title: TextView? = null
    private var text_view_cancel: TextView? = null
    private var text_view_ok: TextView? = null

    protected var recycler_view: RecyclerView? = null
    /**
     * Assigned from getRecyclerViewAdapter in initView and left protected so subclasses can update
     * it.
     */
    protected var adapter: BaseOptionAdapter? = null

    private val gkOnClickListener = object: GKOnClickListener() {
        override fun onViewClick(id: Int, view: View?) {
            when (id) {
                R.id.text_view_cancel -> {
                    cancelButtonClicked()
                    dismissAllowingStateLoss()
                }
                R.id.text_view_ok -> {
                    okButtonClicked()
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    override fun initView(bundle: Bundle?) {
        text_view_cancel = findViewById(R.id.text_view_cancel)
        text_view_cancel?.setOnClickListener(gkOnClickListener)
        text_view_ok = findViewById(R.id.text_view_ok)
        text_view_ok?.setOnClickListener(gkOnClickListener)
        text_view_title = findViewById(R.id.text_view_title)
        text_view_title?.text = title
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recycler_view = findViewById(R.id.recycler_view)
        adapter = getRecyclerViewAdapter()
        recycler_view?.setAdapter(adapter)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            dialog.window?.run {
                val attributes = attributes
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes.dimAmount = 0.0F
                setAttributes(attributes)
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(R.style.background_choose_dialog_fragment)
            }
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.dialog_fragment_choose_sample
    }

    override fun clearView() {
        super.clearView()
        text_view_ok = null
        text_view_cancel = null
        recycler_view = null
    }

    /**
     * Read once in initView; changing it later does not update the title already shown.
     */
    abstract val title: String

    /**
     * Called once per view creation; the adapter it returns is stored in adapter and set on
     * recycler_view.
     */
    abstract fun getRecyclerViewAdapter(): BaseOptionAdapter

    abstract fun updateRecyclerView()

    abstract fun cancelButtonClicked()

    abstract fun okButtonClicked()

}
