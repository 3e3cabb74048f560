/*
 * Runs the WeChat sign-in flow for a page. Tapping the WeChat image asks WeixinLoginHelper to log
 * in, tagged with this fragment's page id, and the result comes back as a CodedMessage on RxBus. A
 * successful result's token goes through three chained requests: a WeChat access token, then a JWT
 * from AuthApi, then the account profile fetched with that JWT. When the profile arrives, the
 * session is stored, a SignInParams event is posted and the fragment closes behind a success
 * dialog. isLogining is set for the length of that chain and is cleared when a step fails, gets a
 * null value, or the profile request ends; while it is set, the mobile-login and agreement links
 * do nothing.
 */
package com.dorveria.transduck.feature.login.view.fragment;

import android.os.Bundle;
import android.view.View;

import com.dorveria.transduck.R;
import com.dorveria.transduck.client.RetrofitClient;
import com.dorveria.transduck.client.api.AccountApi;
import com.dorveria.transduck.client.api.AuthApi;
import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.client.model.ApiError;
import com.dorveria.transduck.client.model.JwtRequest;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction;
import com.dorveria.transduck.common.event.action.SafeAction1;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.event.navigation.CodedMessage;
import com.dorveria.transduck.common.constants.AppConstants;
import com.dorveria.transduck.common.view.dialog.DialogBuilder;
import com.dorveria.transduck.common.view.fragment.FDFragment;
import com.dorveria.transduck.feature.account.error.ToastErrorHandler;
import com.dorveria.transduck.feature.account.session.UserSession;
import com.dorveria.transduck.feature.account.signin.SignInParams;
import com.dorveria.transduck.feature.analytics.source.PageSource;
import com.dorveria.transduck.feature.network.config.RequestHeaders;
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A simple {@link FDFragment} subclass.
 */
public final class WeixinLoginFragment extends FDFragment {

    // ARGS: 常量
    public static final String ARG_LOGIN_SOURCE_WORDDANCELIST_FRAGMENT =
            "arg_login_source_worddancelist_fragment";
    public static final String ARG_LOGIN_SOURCE_PREVIEW_FRAGMENT =
            "arg_login_source_preview_fragment";
    /**
     * Bundle key under which newInstance stores the login source and initData reads it back.
     */
    private static final String ARG_LOGIN_SOURCE = "login-source";

    /**
     * Passed on to MobileLoginFragment, BindMobileFragment and SignInParams so later steps know
     * where sign-in started; null when no arguments were set.
     */
    private String loginSource;

    /**
     * Guards the token-to-profile chain against running twice, and blocks the mobile-login and
     * agreement links while the chain runs.
     */
    private boolean isLogining;

    /**
     * The source travels in the arguments bundle rather than a field, so Android restores it when
     * it recreates the fragment.
     */
    public static WeixinLoginFragment newInstance(String loginSource) {
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        WeixinLoginFragment fragment = new WeixinLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initSubscription() {
        super.initSubscription();
        // 微信登录
        addSubscription(bindFragment(
                (RxBus.toObservable(CodedMessage.class))
        )
                .filter(new Func1<CodedMessage, Boolean>() {
                    @Override
                    public Boolean call(CodedMessage codedMessage) {
                        // Keeps only messages whose status code equals this page id, the same id
                        // handed to WeixinLoginHelper.login on tap, so results for other pages are
                        // ignored.
                        return codedMessage.getStatusCode() == getPageId();
                    }
                })
                .subscribe(new SafeAction1<CodedMessage>() {
                    @Override
                    public void doAction(CodedMessage message) {
                        // 成功
                        if (message.getCode() == AppConstants.Codes.CodeHolder.success()) {
                            // On success the status message field carries the token that login()
                            // exchanges.
                            String token = message.getStatusMessage();
                            login(token);
                        } else {
                            // Other codes only toast the text; isLogining is untouched because no
                            // request has started yet.
                            showShortToast(message.getText());
                        }
                    }
                }, new IgnoreThrowableAction()));

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments loginSource stays null, and that null is passed on to every later
        // step.
        if (arguments != null) {
            loginSource = arguments.getString(ARG_LOGIN_SOURCE);
        } else {
            loginSource = null;
        }
        // Reset on each initData, so a recreated fragment does not keep a stale in-progress flag.
        isLogining = false;

        // Sets the page name on the inherited screen helper for this screen.
        SA_APP_VIEW_SCREEN_HELPER.setPageName("微信登录");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // 取消
        findViewById(R.id.text_view_cancel)
                .setOnClickListener(new GKOnClickListener() {
                    @Override
                    protected void onViewClick(int resId, View view) {
                        back();
                    }
                });
        // 使用微信登录
        findViewById(R.id.image_view_weixin_login)
                .setOnClickListener(new GKOnClickListener() {
                    @Override
                    protected void onViewClick(int resId, View view) {
                        // This tap is not checked against isLogining; if a chain is already
                        // running, login() returns early and the extra result is dropped.
                        WeixinLoginHelper.getInstance().login(getPageId());
                    }
                });
        // 电话登录
        findViewById(R.id.text_view_mobile_login)
                .setOnClickListener(new GKOnClickListener() {
                    @Override
                    protected void onViewClick(int resId, View view) {
                        if (!isLogining) {
                            // Skipped while a sign-in chain runs, so the two sign-in paths cannot
                            // overlap.
                            MobileLoginFragment.Companion.newInstance(loginSource).show();
                        }
                    }
                });
        // 用户协议
        findViewById(R.id.text_view_user_agreement)
                .setOnClickListener(new GKOnClickListener() {
                    @Override
                    protected void onViewClick(int resId, View view) {
                        if (!isLogining) {
                            BrowserFragment browserFragment = BrowserFragment.newInstance(
                                    null,
                                    "https://app.example/help/agreement",
                                    false
                                    );
                            browserFragment.show();
                            // The browser's own page source takes the name, so it stays the
                            // page name while the agreement shows.
                            PageSource pageSource = browserFragment.getSA_APP_VIEW_SCREEN_HELPER();
                            pageSource.setPageName("用户协议");
                        }
                    }
                });
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_weixin_login;
    }

    /**
     * Step one of three: exchanges the WeChat token for an access token, then hands it to
     * retrieveTokenDetail.
     */
    private void login(String token) {
        if (isLogining) {
            // A result arriving mid-chain is ignored rather than starting a second chain.
            return;
        }
        // Set before subscribing so a result posted while the request is pending is already
        // blocked.
        isLogining = true;
        addSubscription(bindFragment(
                WeixinLoginHelper.getInstance().getAccessToken(token)
        )
                .doOnError(new Action1() {
                    @Override
                    public void call(Object _arg) {
                        // doOnError runs before the error reaches ToastErrorHandler, so the flag
                        // is clear by the time the toast shows and the user can retry.
                        onLoginFailed((Throwable) _arg);
                    }
                    public void onLoginFailed(Throwable throwable) {
                        isLogining = false;
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public void call(Object _arg) {
                        onLoginTokenReceived((WeixinAccessToken) _arg);
                    }
                    public void onLoginTokenReceived(final WeixinAccessToken weixinToken) {
                        // Hands over to step two; the flag stays set until that step ends.
                        retrieveTokenDetail(weixinToken);
                    }

                }, new ToastErrorHandler(this,true,false)));
    }

    private void retrieveTokenDetail(final WeixinAccessToken weixinToken) {
        // A null token ends the chain here and clears the flag, since no further request would
        // clear it.
        if (weixinToken != null) {
            final JwtRequest jwtRequest = new JwtRequest();
            // WeChat identity travels as openId plus accessToken; mobile and verification code are
            // sent empty because this path uses neither.
            jwtRequest.setProvider("weixin");
            jwtRequest.setGrantType("password");
            jwtRequest.setMobile("");
            jwtRequest.setVerificationCode("");
            jwtRequest.setOpenId(weixinToken.getOpenId());
            jwtRequest.setAccessToken(weixinToken.getAccessToken());
            // Uses the shared request headers; no Authorization header exists yet at this step.
            AuthApi authApi =
                    RetrofitClient.getInstance()
                            .withHeaders(RequestHeaders.getInstance().getHeaders())
                            .create(AuthApi.class);
            addSubscription(
                    bindFragment(authApi.loginWithJwt(null, jwtRequest)
                            .subscribeOn(rx.schedulers.Schedulers.io()))
                            .doOnError(new Action1() {
                                @Override
                                public void call(Object _arg) {
                                    // Clears the flag before any error handler runs, including the
                                    // bind-mobile branch below.
                                    onLoginFailed((Throwable) _arg);
                                }
                                public void onLoginFailed(Throwable throwable) {
                                    isLogining = false;
                                }
                            })
                            .subscribe(new Action1() {
                                @Override
                                public void call(Object _arg) {
                                    onAccessTokenReceived((AccessToken) _arg);
                                }
                                public void onAccessTokenReceived(final AccessToken accessToken) {
                                    retrieveUserDetail(accessToken);
                                }
                            }, new ToastErrorHandler(this, true, true) {
                                @Override
                                public void onHttpError(int httpStatusCode, ApiError apiError) {
                                    // A null apiError or error code takes the default toast
                                    // handling.
                                    if (httpStatusCode == 401
                                            && apiError != null
                                            && "verification_code_error"
                                                    .equalsIgnoreCase(apiError.getErrorCode())) {
                                        BindMobileFragment bindMobileFragment =
                                                BindMobileFragment.newInstance(
                                                        loginSource,
                                                        "weixin_register",
                                                        weixinToken,
                                                        null
                                                );
                                        bindMobileFragment.show();
                                    } else {
                                        // Any other HTTP error falls back to the default toast
                                        // handling.
                                        super.onHttpError(httpStatusCode, apiError);
                                    }
                                }
                            }));
        } else {
            isLogining = false;
        }
    }

    /**
     * Step three: loads the profile with the new JWT and, on success, stores the session.
     */
    private void retrieveUserDetail(final AccessToken accessToken) {
        if (accessToken != null) {
            Map<String, String> addedHeaders = new HashMap<>();
            // Builds the header as "JWT <token>"; a token "abc" gives "JWT abc".
            addedHeaders.put("Authorization",
                    String.format("%s %s", "JWT", accessToken.getToken()));
            // Only the Authorization header is passed here, not the shared RequestHeaders used in
            // step two.
            AccountApi accountApi =
                    RetrofitClient.getInstance()
                            .withHeaders(addedHeaders)
                            .create(AccountApi.class);
            addSubscription(
                    bindFragment(accountApi.getProfile(null)
                            .subscribeOn(rx.schedulers.Schedulers.io()))
                            .doOnTerminate(new Action0() {
                                @Override
                                public void call() {
                                    isLogining = false;
                                }
                            }).subscribe(new Action1() {
                                @Override
                                public void call(Object _arg) {
                                    onUserProfileReceived((AccountInfo) _arg);
                                }

                                /**
                                 * 成功获取用户信息
                                 * @param accountInfo 用户信息
                                 */
                                public void onUserProfileReceived(final AccountInfo accountInfo) {
                                    // Token and user are stored before SignInParams is posted, so
                                    // handlers of that event can read both from UserSession.
                                    UserSession.getInstance().setToken(accessToken);
                                    UserSession.getInstance().setUser(accountInfo);
                                    RxBus.post(new SignInParams(loginSource));
                                    // Closes the login screen first; the success dialog is then
                                    // shown on its own.
                                    back();
                                    new DialogBuilder()
                                            .setLayoutResId(R.layout.dialog_fragment_login_successfully)
                                            .setText(R.id.text_view_title, "登录成功")
                                            .build().show();
                                }
                            }, new ToastErrorHandler(this, true, true)));
        } else {
            // A null AccessToken ends the chain and clears the flag.
            isLogining = false;
        }
    }

}
