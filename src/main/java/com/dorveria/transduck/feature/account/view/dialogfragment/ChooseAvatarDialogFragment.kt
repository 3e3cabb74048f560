/*
 * Shows a dialog for choosing where a new avatar comes from and announces the choice on RxBus as a
 * CameraConfig. The take-photo button posts CameraConfig(true), and the gallery button posts
 * CameraConfig() with its defaults. The base ZHDialogFragment links the two button ids to the
 * click callbacks, and onStart sizes the window.
 */
package com.dorveria.transduck.feature.account.view.dialogfragment

import android.view.WindowManager
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.dialogfragment.ZHDialogFragment
import com.dorveria.transduck.common.view.util.ScreenMetrics
import com.dorveria.transduck.feature.account.model.CameraConfig

/**
 * 选择头像的Dialog
 */
class ChooseAvatarDialogFragment : ZHDialogFragment() {
    override fun getViewLayoutId(): Int {
        return R.layout.dialog_fragment_choose_avatar
    }

    override fun getPositiveButtonId(): Int {
        return R.id.text_view_take_photo
    }

    override fun getNegativeButtonId(): Int {
        return R.id.text_view_gallery
    }

    override fun onClickPositiveButton() {
        super.onClickPositiveButton()
        RxBus.post(CameraConfig(true))
    }

    override fun onClickNegativeButton() {
        super.onClickNegativeButton()
        RxBus.post(CameraConfig())
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The width is 75% of the screen, so 1080 px gives 810 px, and the height wraps the
            // content.
            dialog.window?.setLayout(((ScreenMetrics.getScreenWidth() * 0.75).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        fun create(): ChooseAvatarDialogFragment {
            return ChooseAvatarDialogFragment()
        }
    }
}
