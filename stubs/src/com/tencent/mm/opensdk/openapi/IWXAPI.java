// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    void unregisterApp();

    boolean isWXAppInstalled();

    /** Sends the request to WeChat; the answer arrives later at the app's wxapi.WXEntryActivity. */
    boolean sendReq(BaseReq req);

    /** Reads a WeChat answer out of the intent and passes it to handler.onResp. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
