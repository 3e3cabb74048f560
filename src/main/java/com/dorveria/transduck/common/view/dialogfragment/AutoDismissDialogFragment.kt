/*
 * Shows a dialog whose layout, text and lifetime all come from an AutoDismissDialogBuilder passed
 * in the fragment arguments. newInstance stores the builder, initData reads it back, and
 * getViewLayoutId, initView and initSubscription then read fields from it, so initData has to run
 * before those hooks. A one-shot timer then closes the dialog after the builder's delay.
 */
package com.dorveria.transduck.common.view.dialogfragment

import android.os.Bundle
import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.navigation.DialogDismissedEvent
import com.dorveria.transduck.common.view.util.TextViewUtils
import com.dorveria.transduck.common.view.builder.AutoDismissDialogBuilder
import java.util.concurrent.TimeUnit
import rx.Observable

/**
 * Dialog that closes itself after builder._dismissTime and posts DialogDismissedEvent on the bus when dismissed.
 */
class AutoDismissDialogFragment : GKDialogFragment() {
    private var text_view_title: TextView? = null
    private var image_view_drawable: ImageView? = null
    private lateinit var builder: AutoDismissDialogBuilder

    companion object {
        const val AUTO_DISMISS_TIME_SHORT = 1500
        const val AUTO_DISMISS_TIME_LONG = 3000

        /**
         * The builder is serialized into the arguments rather than kept in a field, so it comes
         * back when the system recreates the fragment and initData can read it again.
         */
        fun newInstance(builder: AutoDismissDialogBuilder): AutoDismissDialogFragment {
            val bundle = Bundle().apply {
                putSerializable(ARG_BUILDER, builder)
            }

            return AutoDismissDialogFragment().apply {
                arguments = bundle
            }
        }

        private const val ARG_BUILDER = "builder"
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Throws if the fragment was created without newInstance, because there are no arguments
        // to read. Since builder is lateinit, any hook that runs before this line throws
        // UninitializedPropertyAccessException.
        builder =  arguments!!.getSerializable(ARG_BUILDER) as AutoDismissDialogBuilder
    }

    /**
     * The layout id is taken from builder._layoutResId and must be set, or this throws.
     */
    override fun getViewLayoutId(): Int = builder._layoutResId!!

    override fun initSubscription() {
        super.initSubscription()
        // Fires once, after _dismissTime milliseconds; a builder without _dismissTime throws here.
        // Errors from the stream go to IgnoreThrowableAction.
        addSubscription(bindFragment(Observable.timer(
                builder._dismissTime!!.toLong(), TimeUnit.MILLISECONDS
        )).subscribe(object: SafeAction1<Long>() {
            override fun doAction(aLong: Long) {
                // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
                // throws when the timer fires after the activity has saved its state.
                dismissAllowingStateLoss()
            }
        }, IgnoreThrowableAction()))
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The builder must carry textViewResId, or this throws.
        text_view_title = findViewById(builder.textViewResId!!)
        val text = builder._text
        // Non-empty text wins; textStringResId is only used as a text resource when text is null or
        // empty.
        if (!text.isNullOrEmpty()) {
            TextViewUtils.setHtmlText(text_view_title, text)
        } else {
            builder.textStringResId?.let {
                TextViewUtils.setTextRes(text_view_title, it)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Posted after the base dismiss on every dismissal, whether it comes from the timer or
        // from the user.
        RxBus.post(DialogDismissedEvent())
    }

    override fun clearView() {
        super.clearView()
        text_view_title = null
        image_view_drawable = null
    }
}
