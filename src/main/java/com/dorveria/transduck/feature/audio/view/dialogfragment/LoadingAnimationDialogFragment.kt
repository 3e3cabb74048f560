/*
 * Shows a loading dialog that plays a Lottie animation from the app assets with an optional hint
 * under it. The hint is kept in a field, so setHint works before the views exist: initView copies
 * the stored hint in, and later calls post the change to the live TextView. clearView stops the
 * animation and drops both view references.
 */
package com.dorveria.transduck.feature.audio.view.dialogfragment

import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment

class LoadingAnimationDialogFragment : GKDialogFragment() {
    companion object {
        fun create(): LoadingAnimationDialogFragment {
            return LoadingAnimationDialogFragment()
        }
    }

    override fun getViewLayoutId() = R.layout.dialog_fragment_loading_animation

    private var lottieAnimationView: LottieAnimationView? = null

    private var textViewHint: TextView? = null

    private var hint: CharSequence? = null

    override fun initView(savedInstanceState: Bundle?) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        // Back presses are swallowed and outside taps ignored, so the user cannot close this
        // dialog.
        dialog.setOnKeyListener(BackKeyListener)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        lottieAnimationView = findViewById(R.id.animation_view)
        lottieAnimationView?.setImageAssetsFolder("yaya/")
        lottieAnimationView?.setAnimation("yayaya.json")
        lottieAnimationView?.playAnimation()
        textViewHint = findViewById(R.id.text_view_hint)
        textViewHint?.text = hint
    }

    override fun clearView() {
        super.clearView()
        lottieAnimationView?.cancelAnimation()
        lottieAnimationView = null
        textViewHint = null
    }

    fun setHint(hint: CharSequence?) {
        this.hint = hint
        // Before initView or after clearView the view is null and only the field is updated.
        // Otherwise the change is posted to the view's message queue.
        textViewHint?.let { it.post(TextSetter(it, hint)) }
    }
}
