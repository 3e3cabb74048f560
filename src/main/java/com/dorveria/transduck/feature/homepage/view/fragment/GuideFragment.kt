/*
 * Shows a guide animation as a full-screen layer, with a second "next" animation that appears and
 * plays six seconds after the view is built. Every touch on the root view becomes a click. Tapping
 * either animation clears the first-guide flag and posts an AddActionEvent. It then posts a
 * FragmentShowEvent carrying this fragment 300 ms later.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.core.event.FragmentShowEvent
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.homepage.model.event.AddActionEvent

class GuideFragment: FDFragment() {

    private var lottieAnimationViewGuide: LottieAnimationView? = null

    private var lottieAnimationViewNext: LottieAnimationView? = null

    companion object {
        fun newInstance(): GuideFragment {
            return GuideFragment()
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_guide_layout
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // Consumes all touches on the root so they don't reach views behind the guide layer.
        view.setOnTouchListener(PerformClickTouchListener)
        lottieAnimationViewGuide = findViewById(R.id.lottie_animation_view_guide)

        lottieAnimationViewNext = findViewById(R.id.lottie_animation_view_next)
        // The "next" animation loads its image assets from the "next/" assets folder.
        lottieAnimationViewNext?.setImageAssetsFolder("next/")
        // The runnable reads the field when it fires, so if clearView has nulled it within the
        // 6000 ms, the safe calls do nothing.
        lottieAnimationViewNext?.postDelayed(
            {
                lottieAnimationViewNext?.visibility = View.VISIBLE
                lottieAnimationViewNext?.playAnimation()
            },
            6000
        )

        setOnClickListener()
    }

    private fun setOnClickListener() {
        lottieAnimationViewGuide?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(clickType: Int, view: View?) {
                handleClickAction()
            }
        })
        lottieAnimationViewNext?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(clickType: Int, view: View?) {
                handleClickAction()
            }
        })
    }

    /**
     * Both animations' listeners end here, so either tap has the same effect.
     */
    private fun handleClickAction() {
        PrefsHelper.putBoolean("is_first_lottie_guide", false)
        RxBus.post(AddActionEvent())
        // The delayed post is scheduled on the "next" view; if clearView has already nulled it,
        // FragmentShowEvent is never sent.
        lottieAnimationViewNext?.postDelayed(
            {
                RxBus.post(FragmentShowEvent(this@GuideFragment))
            },
            300
        )
    }

    /**
     * Only the "next" reference is dropped here; the guide reference is kept.
     */
    override fun clearView() {
        super.clearView()
        lottieAnimationViewNext = null
    }

    // Consumes every touch on the guide layer and turns it into a click
    private object PerformClickTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            v.performClick()
            return true
        }
    }
}
