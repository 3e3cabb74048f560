package com.dorveria.transduck.feature.preview.view.popupwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.view.util.ColorUtils

import rx.Observable
import rx.subjects.SerializedSubject

open class InsertImagePopupWindow(context: Context) : PopupWindow(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        PopupWindow.OnDismissListener {

    /**
     * Emits exactly one ClickItem per show, followed by completion, so each showAt caller gets a
     * single result.
     */
    private val clickSubject = SerializedSubject<ClickItem, ClickItem>(rx.g.a.h())

    private var selectedItem = ClickItem.NONE

    enum class ClickItem { NONE, INSERT, PAUSE, RESTORE }

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        contentView = layoutInflater.inflate(R.layout.popup_window_insert_image, null)
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        isFocusable = true

        val insertLayout = contentView.findViewById<LinearLayout>(R.id.ll_insert_image)
        insertLayout.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                setSelectedItem(ClickItem.INSERT)
                dismiss()
            }
        })
    }

    protected fun setSelectedItem(item: ClickItem) {
        selectedItem = item
    }

    /**
     * The listener is removed first so a repeated dismiss does not emit again after the subject
     * has completed.
     */
    override fun onDismiss() {
        setOnDismissListener(null)
        clickSubject.onNext(selectedItem)
        clickSubject.onCompleted()
    }

    /**
     * Returns the same subject each time; once completed after a dismiss, it emits nothing
     * further.
     */
    fun showAt(view: View): Observable<ClickItem> {
        setOnDismissListener(this)
        setBackgroundDrawable(ColorUtils.getColorDrawable(contentView.context, R.color.color_transparent))
        // The offset places the popup to the right of the anchor and centers it vertically, e.g.
        // popup 100 and anchor 40 give a y offset of -70.
        showAsDropDown(view, view.measuredWidth, -(contentView.measuredHeight + view.measuredHeight) / 2)
        PopupWindowHelper.afterShow(this)
        return clickSubject
    }

}
