package com.dorveria.transduck.common.component.share.code

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * The result code each share service reports for a completed share.
 */
enum class ShareCodes(val code: Int) {
    /**
     * This is WeChat's success code; a reply with any other code is not a completed share.
     */
    WeChat(BaseResp.ErrCode.ERR_OK)
}
