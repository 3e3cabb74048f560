// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
// Plays the WeChat app's part on this machine: each request is answered by starting the calling
// app's <package>.wxapi.WXEntryActivity with the response in the intent's extras. Auth codes come
// from the WeChat stand-in server whose base URL is the system property "wechat.stub.url"
// (GET <url>/connect/authorize?appid=..&state=.. answers {"code":"..."}).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class StandInWXAPI implements IWXAPI {

    static final String URL_PROPERTY = "wechat.stub.url";
    private static final String TAG = "WeChatStandIn";
    private static final String EXTRA_TYPE = "wechat.standin.type";
    private static final String EXTRA_ERR_CODE = "wechat.standin.errCode";
    private static final String EXTRA_ERR_STR = "wechat.standin.errStr";
    private static final String EXTRA_TRANSACTION = "wechat.standin.transaction";
    private static final String EXTRA_CODE = "wechat.standin.code";
    private static final String EXTRA_STATE = "wechat.standin.state";

    private final Context context;
    private String appId;

    StandInWXAPI(Context context, String appId) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId != null) {
            this.appId = appId;
        }
        // Registration always succeeds here, whereas the real SDK can refuse it, for instance when
        // WeChat is not installed.
        return true;
    }

    @Override
    public void unregisterApp() {
    }

    @Override
    public boolean isWXAppInstalled() {
        // Always true here, whereas the real SDK reports whether the WeChat app is actually
        // installed.
        return true;
    }

    @Override
    public boolean sendReq(final BaseReq req) {
        // Unlike the real OpenSDK, no checkArgs validation runs here: every SendAuth.Req or
        // SendMessageToWX.Req is accepted, and its answer is delivered later on a daemon thread.
        if (context == null || !(req instanceof SendAuth.Req || req instanceof SendMessageToWX.Req)) {
            return false;
        }
        Thread worker = new Thread(() -> deliver(answer(req)), "wechat-stand-in");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    private BaseResp answer(BaseReq req) {
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = ((SendAuth.Req) req).state;
            String base = System.getProperty(URL_PROPERTY);
            if (base == null || base.isEmpty()) {
                auth.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
                auth.errStr = "no WeChat on this device";
            } else {
                try {
                    auth.code = fetchCode(base, auth.state);
                    auth.errCode = BaseResp.ErrCode.ERR_OK;
                } catch (Exception e) {
                    auth.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                    auth.errStr = "WeChat stand-in server failed: " + e;
                }
            }
            resp = auth;
        } else {
            // A share always succeeds here; with the real WeChat app the user may cancel, or the
            // send may fail.
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
        }
        resp.transaction = req.transaction;
        return resp;
    }

    private String fetchCode(String base, String state) throws Exception {
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        URL url = new URL(root + "/connect/authorize?appid=" + encode(appId) + "&state=" + encode(state));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8")).getString("code");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private void deliver(BaseResp resp) {
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, resp.getType());
        intent.putExtra(EXTRA_ERR_CODE, resp.errCode);
        intent.putExtra(EXTRA_ERR_STR, resp.errStr);
        intent.putExtra(EXTRA_TRANSACTION, resp.transaction);
        if (resp instanceof SendAuth.Resp) {
            intent.putExtra(EXTRA_CODE, ((SendAuth.Resp) resp).code);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Resp) resp).state);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not start " + intent.getComponent(), e);
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only intents carrying this class's own extras are understood, and handler.onReq is never
        // called, unlike the real SDK.
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
