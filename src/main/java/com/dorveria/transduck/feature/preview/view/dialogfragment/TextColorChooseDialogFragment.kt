/*
 * Shows a chooser for text colors, for either the major (emphasised) or the standard text,
 * selected by isMajor. It keeps the color it opened with and a current color. MajorColor events
 * from RxBus replace the current color and refresh the list. OK posts the current color, and
 * cancel posts the initial one.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.MajorColor
import com.dorveria.transduck.feature.preview.view.adapter.BaseOptionAdapter
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import rx.functions.Action1

class TextColorChooseDialogFragment: BaseChooseDialogFragment() {

    companion object {
        private const val ARG_IS_MAJOR = "is_major"
        private const val ARG_COLOR_String = "color_string"

        /**
         * These are the fallbacks when no color argument is passed: the first default color for
         * standard text and the first choice color for major text.
         */
        private val DEFAULT_STANDARD_TEXT_COLOR_STRING = ColorAdapter.defaultColors[0]
        private val DEFAULT_MAJOR_TEXT_COLOR_STRING = ColorAdapter.choiceColors[0]

        fun newInstance(isMajor: Boolean, colorString: String): TextColorChooseDialogFragment {
            return TextColorChooseDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_MAJOR, isMajor)
                    putString(ARG_COLOR_String, colorString)
                }
            }
        }
    }

    private var isMajor = false
    private lateinit var initColorString: String

    private lateinit var colorString: String

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        isMajor = arguments?.getBoolean(ARG_IS_MAJOR) ?: false
        // If the color string is absent, the default is chosen after isMajor is read, so the order
        // of these lines matters.
        initColorString = arguments?.getString(ARG_COLOR_String) ?: if (isMajor) DEFAULT_MAJOR_TEXT_COLOR_STRING else DEFAULT_STANDARD_TEXT_COLOR_STRING
        colorString = initColorString
    }

    override fun initSubscription() {
        super.initSubscription()
        // Picks up MajorColor posts, including ones from the adapter, keeps the latest color and
        // updates the selection.
        val subscription = bindFragment(RxBus.toObservable(MajorColor::class.java))
                .subscribe(Action1<MajorColor> {
                    colorString = it.colorString
                    this@TextColorChooseDialogFragment.updateRecyclerView()
                }, Action1<Throwable> {
                    IgnoreThrowableAction()
                })
        this.addSubscription(subscription)
    }

    override val title: String get() {
        return if (isMajor) "重点字色" else "字色"
    }

    override fun getRecyclerViewAdapter(): BaseOptionAdapter {
        return ColorAdapter(isMajor, colorString)
    }

    override fun updateRecyclerView() {
        if (recycler_view != null) {
            adapter?.onOptionChanged(colorString)
        }
    }

    /**
     * Reposts the opening color so that listeners undo any change previewed while the dialog was
     * open.
     */
    override fun cancelButtonClicked() {
        RxBus.post(MajorColor(isMajor, initColorString))
    }

    override fun okButtonClicked() {
        RxBus.post(MajorColor(isMajor, colorString))
    }
}
