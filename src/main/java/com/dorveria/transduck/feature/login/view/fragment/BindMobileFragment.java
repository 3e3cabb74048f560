/*
 * Collects a phone number to bind or change, asks the server to send it a verification code, and
 * on success opens VerificationCodeFragment with that number and this screen's arguments.
 * newInstance stores the WeChat token and access token as Gson JSON strings in the arguments, and
 * initData parses them back into fields before initView builds the screen. The text watcher
 * enables the next-step button only at the required length. The isLogining flag lets only one code
 * request run at a time: it is set when a request starts and cleared in doOnTerminate.
 */
package com.dorveria.transduck.feature.login.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorveria.transduck.R;
import com.dorveria.transduck.client.api.AuthApi;
import com.dorveria.transduck.client.RetrofitClient;
import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.ApiError;
import com.dorveria.transduck.client.model.LoginCodeRequest;
import com.dorveria.transduck.client.model.VerificationResponse;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.view.util.KeyboardUtils;
import com.dorveria.transduck.common.view.fragment.FDFragment;
import com.dorveria.transduck.feature.account.error.ToastErrorHandler;
import com.dorveria.transduck.feature.network.config.RequestHeaders;

public final class BindMobileFragment extends FDFragment {

    /**
     * 提供参数的keys
     */
    private static final String ARG_LOGIN_SOURCE = "login-source";
    private static final String ARG_VERIFICATION_CODE_TYPE = "verification_code_type";
    private static final String ARG_WEIXIN_ACCESS_TOKEN = "weixin_access_token";
    private static final String ARG_TOKEN_DETAIL = "token_detail";


    /**
     * 参数
     */
    private String loginSource;
    /**
     * Picks the title and hint shown in initView and the type passed on to the next screen;
     * "change_mobile_first" is the only value the code tests for.
     */
    private String verificationCodeType;
    /**
     * Null when the arguments are missing or the stored JSON fails to parse.
     */
    private WeixinAccessToken weixinAccessToken;
    private AccessToken tokenDetail;


    /**
     * 视图
     */
    private EditText edit_text_mobile;
    private ImageView image_view_delete_mobile;
    private ImageView image_view_next_step;

    /**
     * 当前是否正在进行请求
     */
    private boolean isLogining;

    public static BindMobileFragment newInstance(String loginSource,
                                                 String verificationCodeType,
                                                 WeixinAccessToken weixinAccessToken,
                                                 AccessToken tokenDetail) {
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        args.putString(ARG_VERIFICATION_CODE_TYPE, verificationCodeType);
        // Gson turns a null token into the string "null", which parses back to null in initData,
        // so a null argument comes back as null.
        args.putString(ARG_WEIXIN_ACCESS_TOKEN, gson.toJson(weixinAccessToken));
        args.putString(ARG_TOKEN_DETAIL, gson.toJson(tokenDetail));
        BindMobileFragment fragment = new BindMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_bind_mobile;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.loginSource = args.getString(ARG_LOGIN_SOURCE);
            this.verificationCodeType = args.getString(ARG_VERIFICATION_CODE_TYPE);
            Gson gson = new Gson();
            try {
                // The anonymous TypeToken subclass carries the target type for Gson; a
                // JsonSyntaxException falls back to null instead of failing the screen.
                this.weixinAccessToken = gson.fromJson(args.getString(ARG_WEIXIN_ACCESS_TOKEN),
                        new TypeToken<WeixinAccessToken>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                this.weixinAccessToken = null;
            }
            try {
                this.tokenDetail = gson.fromJson(args.getString(ARG_TOKEN_DETAIL),
                        new TypeToken<AccessToken>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                this.tokenDetail = null;
            }
        } else {
            this.loginSource = null;
            this.verificationCodeType = null;
            this.weixinAccessToken = null;
            this.tokenDetail = null;
        }
        // Cleared each time data is set up, so a recreated screen never starts with the next-step
        // button locked.
        this.isLogining = false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        edit_text_mobile = findViewById(R.id.edit_text_mobile);
        image_view_delete_mobile = findViewById(R.id.image_view_delete_mobile);
        image_view_next_step = findViewById(R.id.image_view_next_step);
        // Stays disabled until afterTextChanged sees a number of the required length.
        image_view_next_step.setEnabled(false);
        findViewById(R.id.image_view_back).setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int v, View view) {
                back();
            }
        });
        TextView tv_view_bind_mobile = findViewById(R.id.text_view_bind_mobile);
        TextView tv_view_mobile_hint = findViewById(R.id.text_view_mobile_hint);
        // The change flow hides the hint line and titles the page "修改手机号"; any other type, null
        // included, shows the hint and "绑定手机号".
        if ("change_mobile_first".equals(verificationCodeType)) {
            tv_view_mobile_hint.setVisibility(View.GONE);
            tv_view_bind_mobile.setText("修改手机号");
        } else {
            tv_view_mobile_hint.setVisibility(View.VISIBLE);
            tv_view_bind_mobile.setText("绑定手机号");
        }
        edit_text_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // clearView nulls these fields, so a text event that arrives after teardown does
                // nothing.
                if (image_view_delete_mobile != null
                        && image_view_next_step != null) {
                    image_view_delete_mobile.setVisibility(s.length() > 0 ? View.VISIBLE
                            : View.GONE);
                    // Only exactly 11 characters enable the button; 10 or 12 characters leave it
                    // disabled.
                    image_view_next_step.setEnabled(s.length() == 11);
                }
            }
        });
        image_view_delete_mobile.setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int v, View view) {
                if (edit_text_mobile != null) {
                    // Emptying the text fires afterTextChanged with length 0, which hides this
                    // delete icon and disables next step.
                    edit_text_mobile.setText(null);
                }
            }
        });
        image_view_next_step.setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int v, View view) {
                // Taps made while a request is in flight are ignored here, before any request
                // object is built.
                if (edit_text_mobile != null && !isLogining) {
                    retrieveVerificationCode(edit_text_mobile.getText().toString());
                }
            }
        });
    }

    @Override
    protected void clearView() {
        super.clearView();
        edit_text_mobile = null;
        image_view_delete_mobile = null;
        image_view_next_step = null;
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * 请求验证码
     *
     * @param mobile 手机号
     */
    private void retrieveVerificationCode(final String mobile) {

        // Second guard for callers that skip the click check; the flag is set before the request
        // is built so a repeat call returns at once.
        if (this.isLogining) {
            return;
        }
        this.isLogining = true;

        final LoginCodeRequest loginRequest = new LoginCodeRequest();
        loginRequest.setMobile(mobile);
        // The scene is always "login", whatever verificationCodeType is.
        loginRequest.setScene("login");

        // A fresh API client carrying the fixed request headers is built for each request.
        final AuthApi authApi = RetrofitClient.getInstance().withHeaders(RequestHeaders.getInstance().getFixedHeaders()).create(AuthApi.class);

        // verifyMobile gets null as its first argument and is subscribed on the IO scheduler, and
        // the result is passed to addSubscription.
        addSubscription(bindFragment(authApi.verifyMobile(null, loginRequest)
                .subscribeOn(rx.schedulers.Schedulers.io()))
                .doOnTerminate(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // Runs on both success and error, so the user can ask for a code again
                        // after a failure; without it the button would stay locked.
                        isLogining = false;
                    }
                })
                .subscribe(new rx.functions.Action1<VerificationResponse>() {
                    @Override
                    public void call(VerificationResponse verificationResponse) {
                        onVerificationCodeRetrieved(verificationResponse);
                    }

                    private void onVerificationCodeRetrieved(VerificationResponse verificationResponse) {
                        showShortToast("获取验证码成功！");
                        // On success the first change step moves to "change_mobile_second"; other
                        // types pass through unchanged.
                        if ("change_mobile_first".equals(verificationCodeType)) {
                            VerificationCodeFragment.newInstance(loginSource, "change_mobile_second", mobile, null, weixinAccessToken, tokenDetail).show();
                        } else {
                            VerificationCodeFragment.newInstance(loginSource, verificationCodeType, mobile, null, weixinAccessToken, tokenDetail).show();
                        }

                    }

                }, new ToastErrorHandler(this, true, true) {
                    @Override
                    public void onHttpError(int code, ApiError error) {
                        // A rejected number shows the server's own message and stays on this
                        // screen.
                        if (error != null && ("invalid_mobile").equals(error.getCode())) {
                            showToast(error.getMessage());
                        } else if (error != null && (("frequency_limit_exceeded").equals(error.getCode()) || "times_limit_exceeded".equals(error.getCode()))) {
                            VerificationCodeFragment.newInstance(loginSource, verificationCodeType, mobile, error, weixinAccessToken, tokenDetail).show();
                        } else {
                            // Every other HTTP error goes to ToastErrorHandler's default handling.
                            super.onHttpError(code, error);
                        }
                    }
                }));
    }
}
