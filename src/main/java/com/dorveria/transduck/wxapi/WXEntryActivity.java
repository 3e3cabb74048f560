/*
 * Receives WeChat's callback intent and passes it, with this activity as the event handler, to
 * WeixinLoginHelper. It then finishes in onCreate without showing anything.
 */
package com.dorveria.transduck.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper;

/**
 * WeChat's callback screen: hands the answer in the intent to WeixinLoginHelper and closes at once.
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinLoginHelper.getInstance().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses the SDK delivers to this handler go back to the same helper. Requests from
        // WeChat arriving in onReq are ignored.
        WeixinLoginHelper.getInstance().onResponse(resp);
    }
}
