/*
 * Shows a focusable popup of actions beside an anchor view and reports the tapped action as a
 * single value. init builds the insert row, and subclasses append rows with addItem; each row
 * records its ClickItem and dismisses. onDismiss emits the recorded item, or NONE if nothing was
 * tapped, then completes the stream that showAt returned.
 */
package com.dorveria.transduck.feature.preview.view.popupwindow

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.PopupWindow

import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.view.util.ResourceUtils

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

open class InsertImagePopupWindow(context: Context) : PopupWindow(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        PopupWindow.OnDismissListener {

    /**
     * Serialized so that onNext and onCompleted stay ordered across threads. It completes on the
     * first dismissal, so each window reports only one choice.
     */
    private val clickSubject = SerializedSubject<ClickItem, ClickItem>(PublishSubject.create())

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
     * Adds an item (popup_item_sentence_action) after the insert item: tapping it chooses item and
     * closes the popup.
     */
    protected fun addItem(text: String, iconId: Int, item: ClickItem) {
        val itemView = LayoutInflater.from(contentView.context).inflate(R.layout.popup_item_sentence_action,
                contentView as ViewGroup, false)
        itemView.findViewById<TextView>(R.id.text_view_action).text = text
        itemView.findViewById<ImageView>(R.id.image_view_action).setImageResource(iconId)
        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                setSelectedItem(item)
                dismiss()
            }
        })
        (contentView as ViewGroup).addView(itemView)
        // Measured again after each new row so that showAt centres the popup on the current
        // height.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss() {
        // Removed first so that each showAt leads to one emission.
        setOnDismissListener(null)
        clickSubject.onNext(selectedItem)
        clickSubject.onCompleted()
    }

    fun showAt(view: View): Observable<ClickItem> {
        setOnDismissListener(this)
        setBackgroundDrawable(ColorDrawable(ResourceUtils.getColor(contentView.context, R.color.color_transparent)))
        // Places the popup to the right of the anchor, centred on it vertically: with content 120
        // px and anchor 40 px, the y offset is -80, which puts the popup's middle at the anchor's
        // middle.
        showAsDropDown(view, view.measuredWidth, -(contentView.measuredHeight + view.measuredHeight) / 2)
        PopupWindowHelper.afterShow(this)
        return clickSubject
    }

}
