package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.dialogfragment.ZHDialogFragment
import com.dorveria.transduck.feature.preview.event.BackHomeEvent
/**
 * Confirmation shown when leaving preview; confirming only broadcasts BackHomeEvent, so
 * whoever subscribes decides what leaving means.
 */
class BackConfirmDialogFragment : ZHDialogFragment() {

    companion object {

        fun newInstance(): BackConfirmDialogFragment {
            return BackConfirmDialogFragment()
        }

    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        setTitle("作品已保存至草稿\n确认不导出影片吗?")
    }

    override fun onClickPositiveButton() {
        super.onClickPositiveButton()
        // Posted after the base handling so listeners react only to an explicit positive choice.
        RxBus.post(BackHomeEvent())
    }

}
