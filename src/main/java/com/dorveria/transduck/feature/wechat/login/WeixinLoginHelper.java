/*
 * Wraps the WeChat open SDK for login and sharing as one shared instance. register must run first
 * to create the api object; until then login and handleIntent do nothing and share returns false.
 * login stores the caller's request code and a random state and sends an auth request; the reply,
 * passed to onResponse, is checked against that state and posted on RxBus as a CodedMessage with
 * the same request code. getAccessToken then exchanges the returned code for a token on an IO
 * thread.
 */
package com.dorveria.transduck.feature.wechat.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dorveria.transduck.client.RetrofitClient;
import com.dorveria.transduck.client.api.AuthApi;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.common.Logger;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.constants.AppConstants;
import com.dorveria.transduck.common.event.navigation.CodedMessage;
import com.dorveria.transduck.feature.network.config.RequestHeaders;
import com.dorveria.transduck.feature.preview.view.helper.ScreenshotHelper;
import com.dorveria.transduck.feature.wrapper.RequestWrapper;

import java.math.BigInteger;
import java.security.SecureRandom;

import retrofit2.HttpException;
import retrofit2.Response;

import rx.functions.Func1;
import rx.Observable;

public final class WeixinLoginHelper {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static final SecureRandom RANDOM = new SecureRandom();

    private IWXAPI api;

    /**
     * State of the pending auth request; onAuthResponse clears it, so each state value matches at
     * most one reply.
     */
    private String authState;

    private WeixinLoginHelper() {
    }

    public static WeixinLoginHelper getInstance() {
        return Holder.instance;
    }

    private static final class Holder {
        private static final WeixinLoginHelper instance = new WeixinLoginHelper();
    }

    /**
     * Caller's code for the pending login, copied into the posted message so subscribers can tell
     * which request it answers; set back to 0 after each auth reply.
     */
    private int requestCode = 0;

    private void resetRequestCode() {
        requestCode = 0;
    }

    public void register(Context context) {
        // A null context returns before the api is created, leaving any earlier api in place.
        if (context == null) {
            return;
        }

        String appId = getAppId();
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (api != null) {
            api.handleIntent(intent, eventHandler);
        }
    }

    public void unregister() {
        if (api != null) {
            api.unregisterApp();
        }
    }

    public void onResponse(BaseResp baseResp) {
        if (baseResp == null) {
            return;
        }

        Logger.info(
                "WeixinHelper",
                "onWXResponse type = "
                        + baseResp.getType()
                        + " errorCode = "
                        + baseResp.errCode
        );

        // Only auth and share replies are handled; other types are logged and ignored, and a reply
        // of the expected type but another class is skipped.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH: // auth
                if (baseResp instanceof SendAuth.Resp) {
                    onAuthResponse((SendAuth.Resp) baseResp);
                }
                break;

            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // share
                if (baseResp instanceof SendMessageToWX.Resp) {
                    // share responses go back to the page that shared
                    ScreenshotHelper.onWeChatShareResponse((SendMessageToWX.Resp) baseResp);
                }
                break;
        }

    }

    private void onAuthResponse(SendAuth.Resp resp) {
        Logger.info("WeixinHelper", "onOAuthBack statuesCode = " + resp.errCode);

        // The state is cleared before the outcome is decided, so a second reply carrying the same
        // state counts as a mismatch.
        boolean stateMatches = authState != null && authState.equals(resp.state);
        authState = null;

        // The auth code is passed on only when the state matches; otherwise the message carries
        // null.
        CodedMessage message = new CodedMessage(requestCode, stateMatches ? resp.code : null);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // A successful reply whose state does not match is reported as failure, so success
                // is posted only for a matching state.
                if (stateMatches) {
                    message.setCode(AppConstants.Codes.CodeHolder.success());
                } else {
                    message.setCode(AppConstants.Codes.CodeHolder.failure());
                    message.setText("授权失败~");
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                message.setCode(AppConstants.Codes.CodeHolder.cancel());
                message.setText("取消了授权~");
                break;
            default:
                message.setCode(AppConstants.Codes.CodeHolder.failure());
                message.setText("授权失败~");
                break;
        }

        // The request code was copied into the message when it was built, so resetting it
        // afterwards does not change what subscribers receive.
        RxBus.post(message);

        // reset request code right here
        resetRequestCode();
    }

    public void login(int requestCode) {

        if (api == null) {
            return;
        }

        // When WeChat is missing, a failure is posted at once with the given request code, and the
        // stored request code and state are left as they were.
        if (api.isWXAppInstalled()) {
            this.requestCode = requestCode;

            //send wei xin auth request
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A new state for each request; the reply must return it unchanged for onAuthResponse
            // to pass the code on.
            authState = generateState();
            req.state = authState;
            Logger.log("flag", "" + api.sendReq(req));
        } else {
            CodedMessage message = new CodedMessage(requestCode);
            //error message
            message.setCode(AppConstants.Codes.CodeHolder.failure());
            message.setText("要先安装微信哦~");
            RxBus.post(message);
        }
    }

    /**
     * Sends a share to WeChat; false when WeChat is missing or refuses the request. The answer
     * comes back through onResponse.
     */
    public boolean share(SendMessageToWX.Req req) {
        return api != null && api.isWXAppInstalled() && api.sendReq(req);
    }

    // generate state
    private String generateState() {
        // 130 random bits written in base 32 give at most 26 characters, since 32^26 equals 2^130.
        return new BigInteger(130, RANDOM).toString(32);
    }

    public Observable<RequestWrapper> getAccessToken(String code) {
        // An empty or null code fails the Observable at once, with no network call.
        if (TextUtils.isEmpty(code)) {
            return Observable.error(new IllegalArgumentException("WeixinHelper getAccessToken params code is null"));
        }

        // The request goes through RetrofitClient with the fixed headers and runs on the IO
        // scheduler; a non-2xx response becomes an HttpException error, and a 2xx response emits
        // its body wrapped in RequestWrapper.
        return RetrofitClient.getInstance().withHeaders(RequestHeaders.getInstance().getFixedHeaders())
                .create(AuthApi.class).getWeixinAccessToken(null, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .flatMap(new Func1<Response<WeixinAccessToken>, Observable<RequestWrapper>>() {
                    @Override
                    public Observable<RequestWrapper> call(
                            Response<WeixinAccessToken> response
                    ) {
                        if (response.isSuccessful()) {
                            return Observable.just(RequestWrapper.of(response.body()));
                        } else {
                            return Observable.error(new HttpException(response));
                        }
                    }
                });
    }

    /**
     * get app id
     */
    private String getAppId() {
        return APP_ID;
    }

}
