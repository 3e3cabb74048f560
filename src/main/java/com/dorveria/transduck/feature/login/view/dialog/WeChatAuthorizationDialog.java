/*
 * Dialog that links a WeChat account to a user who holds a temporary access token, then finishes
 * the sign-in. Tapping the action button shows a progress dialog and starts WeChat login with this
 * dialog's page id. A CodedMessage on RxBus with that page id and a success code carries the auth
 * code. bindingWechat trades the code for a WeChat token and calls bindWeixin with a JWT header
 * built from tokenDetail. On success handleLogin loads the profile with the same header, stores
 * token and user in UserSession and posts SignInParams. tokenDetail and progressDialog are the
 * state shared along this path.
 */
package com.dorveria.transduck.feature.login.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorveria.transduck.R;
import com.dorveria.transduck.client.RetrofitClient;
import com.dorveria.transduck.client.api.AccountApi;
import com.dorveria.transduck.client.api.AuthApi;
import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.client.model.ApiError;
import com.dorveria.transduck.client.model.ApiResult;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.client.model.WeixinBindRequest;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.Logger;
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction;
import com.dorveria.transduck.common.event.action.SafeAction1;
import com.dorveria.transduck.common.constants.AppConstants;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.event.navigation.CodedMessage;
import com.dorveria.transduck.common.time.Json;
import com.dorveria.transduck.common.view.util.BooleanUtils;
import com.dorveria.transduck.common.view.dialogfragment.ZHDialogFragment;
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment;
import com.dorveria.transduck.feature.account.error.ToastErrorHandler;
import com.dorveria.transduck.feature.account.session.UserSession;
import com.dorveria.transduck.feature.account.signin.SignInParams;
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class WeChatAuthorizationDialog extends ZHDialogFragment {

    public static final String TAG = "WeChatAuthorizationDialog";

    /**
     * Bundle key for loginSource; newInstance writes it and initData reads it.
     */
    private static final String ARG_LOGIN_SOURCE = "login-source";

    /**
     * Bundle key for the token serialized as JSON text.
     */
    private static final String ARG_TEMP_TOKEN_DETAIL = "token_detail";

    /**
     * Server error code that onHttpError in bindingWechat treats as the account already being
     * bound.
     */
    private static final String ALREADY_BOUND_ERROR = "already_bound_error";

    private TextView text_view_content;

    private ImageView view_action_button_bg;

    private ImageView image_view_close;

    private LoadingAnimationDialogFragment progressDialog;

    /**
     * Temporary token: it feeds the Authorization header of both the bind and the profile calls
     * and is saved to UserSession after login; null if the arguments were absent or failed to
     * parse.
     */
    private AccessToken tokenDetail;

    /**
     * Handed back in SignInParams when the user closes the dialog.
     */
    private String loginSource;

    public static WeChatAuthorizationDialog newInstance(String loginSource, AccessToken token) {
        WeChatAuthorizationDialog fragment = new WeChatAuthorizationDialog();

        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        // The token goes into the Bundle as a JSON string, and initData parses it back into an
        // AccessToken.
        args.putString(ARG_TEMP_TOKEN_DETAIL, Json.toJson(token));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.dialog_wechat_authorization;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            loginSource = args.getString(ARG_LOGIN_SOURCE);
            try {
                // A parse failure is only logged, leaving tokenDetail null, so getAccessToken
                // falls back for the header instead of throwing.
                tokenDetail = new Gson().fromJson(args.getString(ARG_TEMP_TOKEN_DETAIL), new TypeToken<AccessToken>() {
                }.getType());
            } catch (Exception e) {
                Logger.log(TAG, e.getMessage());
            }
        } else {
            // Without arguments only loginSource is reset; tokenDetail keeps its default null.
            loginSource = null;
        }
    }

    @Override
    protected void initSubscription() {
        super.initSubscription();

        addSubscription(bindFragment(RxBus.toObservable(CodedMessage.class))
                .filter(new Func1<CodedMessage, Boolean>() {
                    @Override
                    public Boolean call(CodedMessage event) {
                        // Keeps only messages whose status code equals this dialog's page id, the
                        // same id passed to WeixinLoginHelper.login on click, so replies meant for
                        // other pages are ignored.
                        return event.getStatusCode() == getPageId();
                    }
                })
                .subscribe(new SafeAction1<CodedMessage>() {
                    @Override
                    public void doAction(CodedMessage event) {
                        // On the success code the status message holds the WeChat auth code; any
                        // other code just shows the event text as a toast.
                        if (event.getCode() == AppConstants.Codes.CodeHolder.success()) {
                            //拿到 code，绑定微信
                            String code = event.getStatusMessage();
                            bindingWechat(code);
                        } else {
                            showShortToast(event.getText());
                        }
                    }
                }, new IgnoreThrowableAction()));
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // No title bar and a transparent window background, so only the layout itself is
            // drawn.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        view_action_button_bg = findViewById(R.id.view_action_button_bg);
        image_view_close = findViewById(R.id.image_view_close);

        view_action_button_bg.setOnClickListener(gkOnClickListener);
        image_view_close.setOnClickListener(gkOnClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                DisplayMetrics outMetrics = new DisplayMetrics();
                window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                // Width is 75% of the screen, e.g. 1080 px wide gives (int)(1080 * 0.75) = 810 px.
                layoutParams.width = (int) (outMetrics.widthPixels * 0.75);
                window.setAttributes(layoutParams);
            }
        }
        // Back press and outside taps no longer dismiss, so the dialog ends only through the close
        // button or the end of the flow.
        setCancelable(false);
    }

    private void bindingWechat(String code) {
        // Two steps in sequence: the auth code becomes a WeChat access token, and flatMap feeds
        // that token into the bind request.
        addSubscription(bindFragment(WeixinLoginHelper.getInstance()
                .getAccessToken(code)
                .flatMap(new Func1<WeixinAccessToken, Observable<ApiResult>>() {
                    @Override
                    public Observable<ApiResult> call(WeixinAccessToken weixinAccessToken) {
                        return getWeChatBindingObservable(weixinAccessToken);
                    }
                }))
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable object) {
                        onError(object);
                    }

                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }
                })
                .subscribe(new Action1<ApiResult>() {
                    @Override
                    public void call(ApiResult object) {
                        onSuccess(object);
                    }

                    public void onSuccess(ApiResult request) {
                        // A null result dismisses the progress dialog but leaves this dialog open
                        // for another try.
                        if (request != null) {
                            handleWeChatAuthorizationCompleted(request);
                        } else {
                            dismissProgressDialog();
                        }
                    }
                }, new ToastErrorHandler(getActivity(), true, true) {
                    @Override
                    public void onHttpError(int code, ApiError error) {
                        // A 401 carrying the already-bound code closes the dialog and shows the
                        // server message; every other HTTP error goes to the default toast
                        // handling.
                        if (code == 401 && error != null && ALREADY_BOUND_ERROR.equals(error.getErrorCode())) {
                            dismissAllowingStateLoss();
                            showToast(error.getMessage());
                        } else {
                            super.onHttpError(code, error);
                        }
                    }
                }));
    }

    private Observable<ApiResult> getWeChatBindingObservable(WeixinAccessToken weixinAccessToken) {
        // Both network calls use the same JWT header and run on the IO scheduler.
        return RetrofitClient.getInstance().withHeaders(getCustomHeaders())
                .create(AuthApi.class)
                .bindWeixin(null, getAuthentication(weixinAccessToken))
                .subscribeOn(Schedulers.io());
    }

    private HashMap<String, String> getCustomHeaders() {
        HashMap<String, String> customHeaders = new HashMap<>(1);
        // The header value is the literal prefix "JWT " followed by the temporary access token.
        customHeaders.put("Authorization", "JWT " + getAccessToken());
        return customHeaders;
    }

    private String getAccessToken() {
        if (tokenDetail == null) {
            return "";
        }
        return tokenDetail.getAccessToken();
    }

    private WeixinBindRequest getAuthentication(WeixinAccessToken weixinAccessToken) {
        WeixinBindRequest request = new WeixinBindRequest();
        // Only the WeChat access token and open id are copied into the bind request.
        request.setAccessToken(weixinAccessToken.getAccessToken());
        request.setOpenId(weixinAccessToken.getOpenId());
        return request;
    }

    private void handleWeChatAuthorizationCompleted(ApiResult result) {
        // 如果成功，login，否则关闭进度条后直接关闭对话框
        if (BooleanUtils.orFalse(result.getSuccess())) {
            handleLogin();
        } else {
            dismissProgressDialog();
            dismissAllowingStateLoss();
        }
    }

    private void handleLogin() {
        addSubscription(bindFragment(getCurrentUserObservable())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        dismissProgressDialog();
                    }
                })
                .subscribe(new Action1<AccountInfo>() {
                    @Override
                    public void call(AccountInfo object) {
                        onUserLoaded(object);
                    }

                    public void onUserLoaded(AccountInfo user) {
                        if (user != null) {
                            // 1. 保存登录状态
                            UserSession.getInstance().setToken(tokenDetail);
                            UserSession.getInstance().setUser(user);
                            // 2. 发送登录成功消息
                            RxBus.post(new SignInParams());
                        } else {
                            showShortToast("用户数据获取失败");
                        }
                        // The dialog closes whether or not the user data arrived.
                        dismissAllowingStateLoss();
                    }
                }, new ToastErrorHandler(getActivity())));
    }

    private Observable<AccountInfo> getCurrentUserObservable() {
        return RetrofitClient.getInstance().withHeaders(getCustomHeaders())
                .create(AccountApi.class)
                .getProfile(null)
                .subscribeOn(Schedulers.io());
    }

    @Override
    protected void clearView() {
        super.clearView();

        text_view_content = null;
        view_action_button_bg = null;
        image_view_close = null;
    }

    @Override
    protected void clearData() {
        super.clearData();

        // Clears the token so it does not outlive the dialog's data.
        tokenDetail = null;
    }

    private final GKOnClickListener gkOnClickListener = new GKOnClickListener() {
        @Override
        protected void onViewClick(int id, View view) {
            switch (id) {
                case R.id.image_view_close:
                    // Closing posts SignInParams carrying the original loginSource instead of
                    // finishing the binding.
                    RxBus.post(new SignInParams(loginSource));
                    dismissAllowingStateLoss();
                    break;
                case R.id.view_action_button_bg:
                    // The progress dialog stays up until the CodedMessage reply drives
                    // bindingWechat to an end.
                    showProgressDialog();
                    WeixinLoginHelper.getInstance().login(getPageId());
                    break;
            }
        }
    };

    private void showProgressDialog() {
        // Created lazily; dismissProgressDialog nulls the field, so each show after a dismiss
        // builds a fresh one.
        if (progressDialog == null) {
            progressDialog = LoadingAnimationDialogFragment.Companion.create();
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            // Nulling the field makes repeated dismiss calls from the error, terminate and result
            // paths harmless.
            progressDialog = null;
        }
    }

}
