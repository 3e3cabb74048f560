package com.dorveria.transduck.feature.preview.view.helper

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.PrefsHelper

/**
 * The first-use guide of the sentence editor's pages: the first time one opens, a hint shows over
 * its list for a few seconds (it does not take touches). release() takes it away.
 */
class UserGuideHelper(view: View?) {

    private var root: FrameLayout? = null

    private var guideView: View? = null

    private val hide = Runnable { release() }

    init {
        // Only a FrameLayout root gets a guide; any other view shows none.
        val root = view as? FrameLayout
        this.root = root
        if (root != null && PrefsHelper.getBoolean(KEY_FIRST_SENTENCE_GUIDE, true)) {
            // The flag is cleared before showing, so the guide appears once even if release()
            // comes early.
            PrefsHelper.putBoolean(KEY_FIRST_SENTENCE_GUIDE, false)
            guideView = TextView(root.context).apply {
                text = "点一下句子，就可以编辑它"
                setTextColor(resources.getColor(R.color.color_white))
                setBackgroundResource(R.drawable.bg_toast_dark)
                // setPadding takes pixels, not dp.
                setPadding(32, 16, 32, 16)
            }
            root.addView(guideView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // After 3000 ms the guide is released.
            root.postDelayed(hide, 3000)
        }
    }

    /**
     * Removing the pending hide keeps it from running later. A second call does nothing, since
     * root and guideView are null.
     */
    fun release() {
        root?.removeCallbacks(hide)
        guideView?.let { root?.removeView(it) }
        guideView = null
        root = null
    }

    companion object {
        private const val KEY_FIRST_SENTENCE_GUIDE = "is_first_sentence_guide"
    }
}
