/*
 * Screen where the user types an SMS code to log in or register by mobile, or to register with
 * WeChat. The newInstance factories put their arguments in a Bundle, with objects stored as Gson
 * JSON; initData reads them back, and a LoginState keeps the typed input and the countdown state
 * across saved instance state. Once the code view reports a full entry, the code (plus the WeChat
 * token for WeChat registration) is exchanged for an AccessToken, and then the account profile is
 * fetched with that token. On success both go to UserSession and a SignInParams is posted on
 * RxBus, which this fragment also receives, calling popBackStack(3). A 60-second CountDownTimer
 * switches between the countdown text and the resend button, and errorVerificode maps known server
 * error codes to the tip text and the resend state.
 */
package com.dorveria.transduck.feature.login.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorveria.transduck.R;
import com.dorveria.transduck.client.api.AccountApi;
import com.dorveria.transduck.client.api.AuthApi;
import com.dorveria.transduck.client.RetrofitClient;
import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.client.model.ApiError;
import com.dorveria.transduck.client.model.JwtRequest;
import com.dorveria.transduck.client.model.LoginCodeRequest;
import com.dorveria.transduck.client.model.VerificationResponse;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.view.util.KeyboardUtils;
import com.dorveria.transduck.common.view.util.ResourceUtils;
import com.dorveria.transduck.common.view.customerview.VerificationCodeView;
import com.dorveria.transduck.common.view.dialog.DialogBuilder;
import com.dorveria.transduck.common.view.fragment.FDFragment;
import com.dorveria.transduck.feature.account.error.ToastErrorHandler;
import com.dorveria.transduck.feature.account.session.UserSession;
import com.dorveria.transduck.feature.account.signin.SignInParams;
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment;
import com.dorveria.transduck.feature.login.api.VerificationApi;
import com.dorveria.transduck.feature.login.model.Verification;
import com.dorveria.transduck.feature.login.state.LoginState;
import com.dorveria.transduck.feature.network.config.RequestHeaders;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * 验证码输入页
 */
public final class VerificationCodeFragment extends FDFragment {

    /**
     * 登录来源
     */
    private final static String ARG_LOGIN_SOURCE = "login-source";

    //判断是验证码登录注册还是验证码登录还是微信注册
    private final static String ARG_VERIFICATION_CODE_TYPE = "verification_code_type";

    private static final String IS_FROM_DOUBLE_ACCOUNT = "is_from_double_account";

    /**
     * Error code that weixinRegister checks on a 401 response to open
     * BindMobilePhoneFailureFragment instead of showing a toast.
     */
    private final static String ALREADY_BOUND_MOBILE_ERROR = "already_bound_mobile_error";

    /**
     * Error code for a 401 response from errorVerificode; its server message is replaced by a
     * fixed Chinese text before it is shown.
     */
    private final static String VERIFICATION_CODE_ERROR_CODE = "verification_code_error";

    /**
     * Grant type sent in every JwtRequest built here, for both mobile and WeChat login.
     */
    private final static String PASSWORD = "password";

    /**
     * 手机号
     */
    private final static String ARG_MOBILE = "arg_mobile";

    /**
     * http 错误
     */
    private final static String ARG_ERROR = "error";

    /**
     * Bundle key for the WeChat token as Gson JSON; only the six-argument factory writes it.
     */
    private final static String ARG_WEIXIN_ACCESS_TOKEN = "weixin_access_token";

    /**
     * Bundle key for an AccessToken as Gson JSON.
     */
    private final static String ARG_TOKEN_DETAIL = "token_detail";

    /**
     * Unlike the JSON keys above, this one holds the temp token as a plain string.
     */
    private final static String ARG_TEMP_TOKEN_DETAIL = "temp_token_detail";

    /**
     * 数据辅助对象
     */
    private LoginState dataHelper;

    /**
     * Custom code input; it reports changes and completion through the listener set in
     * initVerificationCodeView.
     */
    private VerificationCodeView verification_code_input;

    /**
     * Tip line above the input; its colour shows the state: grey or light grey for the normal
     * hint, red for an error message.
     */
    private TextView text_view_tip;
    /**
     * Countdown text and resend button are never visible together;
     * updateTextViewTimeCounterAndResendView switches between them.
     */
    private TextView text_view_time_counter;
    private ImageView image_view_resend;

    // 是否正在提交登录
    private boolean isLogining;

    /**
     * Created once per fragment instance in initTextViewTimeCounterAndResend, restarted by each
     * successful resend, cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Assigned on the java.util.Timer thread that opens the soft keyboard.
     */
    private InputMethodManager inputManager;

    /**
     * Passed into SignInParams and compared with the preview source after a successful profile
     * fetch; equalsIgnoreCase is called on it there, so it needs to be non-null at that point.
     */
    private String loginSource;

    /**
     * Selects the action on a complete code: "mobile_register" and "mobile_login" both run
     * mobileLogin, "weixin_register" runs weixinRegister; any other value sends no request.
     */
    private String verificationCodeType;

    private String mobile;

    /**
     * When non-null on entry, its message is shown as a toast and as red tip text, and the
     * countdown is not started.
     */
    private ApiError error;

    /**
     * Needed for "weixin_register": weixinRegister does nothing when it is null, and
     * getAuthentication reads its ids for the "weixin" login type.
     */
    private WeixinAccessToken weixinAccessToken;

    private AccessToken tokenDetail;

    private String tempToken;

    /**
     * Set by a bind_self_error response; the next resend tap pops one back-stack entry instead of
     * asking for a new code, and clears the flag.
     */
    private boolean isBack;

    /**
     * Created lazily on the first showProgressDialog and reused after that.
     */
    private LoadingAnimationDialogFragment progressDialog;

    /**
     * Stores no error, so on entry the countdown starts at once; the temp token is stored as a raw
     * string, not as JSON.
     */
    public static VerificationCodeFragment newInstance(String loginSource,
                                                       String verificationType,
                                                       String mobile,
                                                       boolean isFromDoubleAccount,
                                                       String tempToken) {
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        args.putString(ARG_VERIFICATION_CODE_TYPE, verificationType);
        args.putBoolean(IS_FROM_DOUBLE_ACCOUNT, isFromDoubleAccount);
        args.putString(ARG_MOBILE, mobile);
        args.putString(ARG_TEMP_TOKEN_DETAIL, tempToken);
        VerificationCodeFragment fragment = new VerificationCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gson serializes a null error as the string "null", which fromJson in initData turns back
     * into null.
     */
    public static VerificationCodeFragment newInstance(String loginSource,
                                                       String verificationType,
                                                       String mobile,
                                                       ApiError error) {
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        args.putString(ARG_VERIFICATION_CODE_TYPE, verificationType);
        args.putString(ARG_MOBILE, mobile);
        args.putString(ARG_ERROR, gson.toJson(error));
        VerificationCodeFragment fragment = new VerificationCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the WeChat token and AccessToken as JSON, which "weixin_register" needs.
     */
    public static VerificationCodeFragment newInstance(String loginSource,
                                                       String verificationType,
                                                       String mobile, ApiError error,
                                                       WeixinAccessToken weixinAccessToken,
                                                       AccessToken accessToken) {
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_LOGIN_SOURCE, loginSource);
        args.putString(ARG_VERIFICATION_CODE_TYPE, verificationType);
        args.putString(ARG_MOBILE, mobile);
        args.putString(ARG_ERROR, gson.toJson(error));
        args.putString(ARG_WEIXIN_ACCESS_TOKEN, gson.toJson(weixinAccessToken));
        args.putString(ARG_TOKEN_DETAIL, gson.toJson(accessToken));
        VerificationCodeFragment fragment = new VerificationCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_verification_fragment;
    }

    /**
     * Because this fragment's own profile callbacks post SignInParams, a successful login here
     * also reaches this handler, which calls popBackStack(3); stream errors go to
     * IgnoreThrowableAction.
     */
    @Override
    protected void initSubscription() {
        super.initSubscription();
        addSubscription(bindFragment(RxBus.toObservable(SignInParams.class))
                .subscribe(new Action1<SignInParams>() {

                    @Override
                    public void call(SignInParams signInParams) {
                        popBackStack(3);
                    }
                }, new IgnoreThrowableAction()));
    }

    /**
     * Fills every argument field from the Bundle, or sets all of them to null when there are no
     * arguments, and restores or creates the LoginState.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        isLogining = false;
        Gson gson = new Gson();
        Bundle args = getArguments();
        if (args != null) {
            loginSource = args.getString(ARG_LOGIN_SOURCE);
            verificationCodeType = args.getString(ARG_VERIFICATION_CODE_TYPE);
            mobile = args.getString(ARG_MOBILE);
            tempToken = args.getString(ARG_TEMP_TOKEN_DETAIL);

            // Each JSON field is decoded in its own try block, so bad JSON in one sets only that
            // field to null; a missing key gives a null string, for which Gson returns null.
            try {
                error = gson.fromJson(args.getString(ARG_ERROR),
                        new TypeToken<ApiError>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                error = null;
            }

            try {
                weixinAccessToken = gson.fromJson(args.getString(ARG_WEIXIN_ACCESS_TOKEN),
                        new TypeToken<WeixinAccessToken>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                weixinAccessToken = null;
            }

            try {
                tokenDetail = gson.fromJson(args.getString(ARG_TOKEN_DETAIL),
                        new TypeToken<AccessToken>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                tokenDetail = null;
            }
        } else {
            loginSource = null;
            verificationCodeType = null;
            mobile = null;
            error = null;
            weixinAccessToken = null;
            tokenDetail = null;
            tempToken = null;
        }
        // On restore, any parse exception or a null result falls through to the finally block,
        // which creates a fresh LoginState; dataHelper is therefore never null after this method.
        if (savedInstanceState == null) {
            dataHelper = new LoginState();
        } else {
            try {
                dataHelper = gson.fromJson(savedInstanceState.getString("data-helper"),
                        new TypeToken<LoginState>() {
                        }.getType());
            } catch (Exception e) {
                // 解析失败时由下方创建新的辅助对象
            } finally {
                if (dataHelper == null) {
                    dataHelper = new LoginState();
                }
            }
        }
        SA_APP_VIEW_SCREEN_HELPER.setPageName("手机号验证");
    }

    /**
     * The views are looked up before the init helpers run, because each helper writes to them; the
     * countdown setup also reads dataHelper, set in initData.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.image_view_back).setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int id, View v) {
                back();
            }
        });
        text_view_tip = findViewById(R.id.text_view_tip);
        verification_code_input = findViewById(R.id.verification_code_input);
        text_view_time_counter = findViewById(R.id.text_view_time_counter);
        image_view_resend = findViewById(R.id.image_view_resend);
        initTextViewTip();
        initVerificationCodeView();
        initTextViewTimeCounterAndResend();
        initVerificationCodeHelper();

        image_view_resend.setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int id, View v) {
                // Taps are ignored while isLogining is true; otherwise the tip goes back to the
                // grey hint and the input is cleared before either popping back or asking for a
                // new code.
                if (!isLogining) {

                    text_view_tip.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_828282));
                    text_view_tip.setText(Html.fromHtml(getContext().getString(R.string.verification_code_tip, mobile)));
                    verification_code_input.clearInput();
                    // After a bind_self_error, resend means going back one screen instead of
                    // sending another SMS.
                    if (isBack) {
                        isBack = false;
                        popBackStack(1);
                    } else {
                        retrieveMobileVerificationCode(mobile);
                    }
                }
            }
        });
    }

    /**
     * Fetches the verification list for the mobile and maps it to the code of the last element; a
     * null or empty list, or a null last element, maps to null, which String.format("%s") shows as
     * "null". The code is always toasted and is put into the input only when isFillInput is true.
     */
    private void retrieveVerificationCodeList(String mobile, final boolean isFillInput) {
        addSubscription(bindFragment(
                RetrofitClient.getInstance()
                        .withHeaders(RequestHeaders.getInstance().getFixedHeaders())
                        .create(VerificationApi.class)
                        .getVerifications(null, mobile)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .map(new Func1<List<Verification>, String>() {
                            @Override
                            public String call(List<Verification> verificationList) {
                                if (verificationList != null && verificationList.size() > 0) {
                                    Verification verification = verificationList.get(verificationList.size() - 1);
                                    if (verification != null) {
                                        return verification.getVerificationCode();
                                    }
                                }
                                return null;
                            }
                        }))
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String code) {
                        if (isFillInput) {
                            verification_code_input.setEditTextContent(String.format("%s", code));
                        }
                        showLongToast(String.format("%s", code));
                    }
                }, new IgnoreThrowableAction()));
    }

    /**
     * On entry with an error, the server message appears both as a toast and as red tip text;
     * otherwise the tip is the hint string formatted with the mobile, passed through
     * Html.fromHtml.
     */
    private void initTextViewTip() {
        if (error != null) {
            showShortToast(error.getMessage());
            text_view_tip.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_f85f48));
            text_view_tip.setText(error.getMessage());
        } else {
            text_view_tip.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_999999));
            text_view_tip.setText(Html.fromHtml(getContext().getString(R.string.verification_code_tip, mobile)));
        }
    }

    /**
     * Restores input saved in LoginState, focuses the input, and sets the listener that starts
     * login once the code is complete.
     */
    private void initVerificationCodeView() {
        String inputString = dataHelper.getInputString();
        if (inputString != null) {
            verification_code_input.setEditTextContent(inputString);
        }
        verification_code_input.getEditText().setFocusable(true);
        //软键盘不会自动弹出
        verification_code_input.getEditText().requestFocus();
        //显示软键盘
        final Timer timer = new Timer();
        // About 500 ms after setup, the keyboard is shown from the Timer thread; the timer is
        // cancelled inside its own task because it runs only once.
        timer.schedule(new TimerTask() {
            public void run() {
                inputManager = (InputMethodManager)verification_code_input.getEditText().getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(verification_code_input.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                // One run only, so the timer's thread ends here.
                timer.cancel();
            }
        }, 500);

        // Every change is copied into dataHelper so that saveInstanceState and a restored view see
        // the latest input.
        verification_code_input.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void onInputComplete(int length) {
                dataHelper.setInputString(verification_code_input.getInputContent());
                // Both the reported length and the actual content length must equal getEtNumber();
                // for instance, with getEtNumber() of 6, a report of 6 proceeds only if the
                // content also has 6 characters.
                if (length == verification_code_input.getEtNumber()
                        && verification_code_input.getInputContent().length() == verification_code_input.getEtNumber()) {
                    String inputVerificationCode = verification_code_input.getInputContent();
                    //进行登录或者注册操作
                    showProgressDialog();
                    // Registration and login by mobile send the same request: mobileLogin with
                    // login type "mobile".
                    if ("mobile_register".equals(verificationCodeType)) {
                        mobileLogin(mobile, inputVerificationCode);
                    } else if ("mobile_login".equals(verificationCodeType)) {
                        mobileLogin(mobile, inputVerificationCode);
                    } else if ("weixin_register".equals(verificationCodeType)) {
                        weixinRegister(mobile, inputVerificationCode, weixinAccessToken);
                    }
                }
            }

            @Override
            public void onInputChanged() {
                dataHelper.setInputString(verification_code_input.getInputContent());
            }
        });
    }

    /**
     * Decides on entry whether to show a running countdown or the resend button, and creates the
     * shared timer the first time.
     */
    private void initTextViewTimeCounterAndResend() {
        //首次进入倒计时开始
        boolean firstEntry = countDownTimer == null;
        // A null timer means this fragment instance is building its view for the first time; on a
        // rebuilt view of the same instance the timer already exists, and the resend button is
        // shown instead.
        if (firstEntry) {
            // 60 seconds with a tick each second; for example 42,300 ms left shows "42 S". Made
            // on an entry with an error too, so that a resend starts it.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Marks the timer as running on each tick, so saved state records an
                    // unfinished countdown.
                    dataHelper.setCountTimerFinished(false);
                    updateTextViewTimeCounterAndResendView(false);
                    text_view_time_counter.setText(String.format("%s S", millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Recording the finish lets a restored instance show resend right away.
                    dataHelper.setCountTimerFinished(true);
                    updateTextViewTimeCounterAndResendView(true);
                }
            };
        }
        // Only a first entry without an error starts counting; the else branch covers both a
        // rebuilt view and an entry with an error.
        if (firstEntry && error == null) {
            countDownTimer.start();
        } else {
            //已有倒计时或带错误进入时,设置为重新发送
            updateTextViewTimeCounterAndResendView(true);
        }
        //倒计时已结束时,设置为重新发送
        if (dataHelper.isCountTimerFinished()) {
            updateTextViewTimeCounterAndResendView(true);
        }
    }

    /**
     * true hides the countdown, shows resend and cancels the timer; false only swaps the
     * visibility back, and the timer keeps running either way.
     */
    private void updateTextViewTimeCounterAndResendView(boolean isFinish) {
        if (isFinish) {
            text_view_time_counter.setVisibility(View.GONE);
            image_view_resend.setVisibility(View.VISIBLE);
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } else {
            text_view_time_counter.setVisibility(View.VISIBLE);
            image_view_resend.setVisibility(View.GONE);
        }
    }

    /**
     * 发送手机验证码
     */
    private Observable<VerificationResponse> postMobileVerification(String mobile) {
        // The request type is always "login", whatever verificationCodeType is.
        LoginCodeRequest loginCodeRequestBody = new LoginCodeRequest();
        loginCodeRequestBody.setMobile(mobile);
        loginCodeRequestBody.setType("login");
        return RetrofitClient.getInstance()
                .withHeaders(RequestHeaders.getInstance().getFixedHeaders())
                .create(AuthApi.class)
                .verifyMobile(null, loginCodeRequestBody)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Asks for a new SMS code; HTTP errors first go through errorVerificode, and only codes it
     * leaves unhandled reach the default ToastErrorHandler behaviour.
     */
    private void retrieveMobileVerificationCode(String mobile) {
        addSubscription(bindFragment(postMobileVerification(mobile))
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // The same timer restarts from 60 seconds when the request completes.
                        if (countDownTimer != null) {
                            countDownTimer.start();
                        }
                    }
                })
                .subscribe(new Action1<VerificationResponse>() {
                    @Override
                    public void call(VerificationResponse verificationResponse) {
                        showShortToast("获取验证码成功！");
                    }
                }, new ToastErrorHandler(this) {

                    @Override
                    public void onHttpError(int statusCode, ApiError error) {
                        if (errorVerificode(statusCode, error)) {
                            super.onHttpError(statusCode, error);
                        }
                    }

                    @Override
                    public void onGenericError(Throwable e) {
                        // A non-HTTP failure brings the resend button back so the user can try
                        // again.
                        super.onGenericError(e);
                        updateTextViewTimeCounterAndResendView(true);
                    }
                }));
    }

    /**
     * 手机号登录
     */
    private void mobileLogin(String mobile, String verificationCode) {
        // Login type "mobile" sends empty WeChat fields; see getAuthentication.
        JwtRequest jwtRequestBody = getAuthentication("mobile", mobile, verificationCode);
        addSubscription(bindFragment(retrieveTokenDetail(jwtRequestBody))
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissProgressDialog();
                    }
                })
                .subscribe(new Action1<AccessToken>() {
                    @Override
                    public void call(AccessToken accessToken) {
                        // The token goes into UserSession before the profile request and is set
                        // again once the profile arrives.
                        UserSession.getInstance().setToken(accessToken);
                        retrieveUserDetailForMobileLogin(accessToken);
                    }
                }, new ToastErrorHandler(this, true, true) {
                    @Override
                    public void onHttpError(int statusCode, ApiError error) {
                        if (errorVerificode(statusCode, error)) {
                            super.onHttpError(statusCode, error);
                        }
                    }
                }));
    }

    private void weixinRegister(String mobile, String verificationCode, WeixinAccessToken weixinAccessToken) {
         // With no WeChat token nothing is sent.
         if (weixinAccessToken != null) {
            JwtRequest jwtRequestBody = new JwtRequest();
            jwtRequestBody.setLoginType("both");
            jwtRequestBody.setGrantType(PASSWORD);
            jwtRequestBody.setWeixinOpenId(weixinAccessToken.getOpenId());
            jwtRequestBody.setWeixinAccessToken(weixinAccessToken.getAccessToken());
            jwtRequestBody.setMobile(mobile);
            jwtRequestBody.setVerificationCode(verificationCode);
            // The request sent is the one built by getAuthentication with "weixin", which reads
            // the openId and access token from the weixinAccessToken field, not from the
            // parameter.
            JwtRequest jwt = getAuthentication("weixin", mobile, verificationCode);
            addSubscription(bindFragment(retrieveTokenDetail(jwt))
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            dismissProgressDialog();
                        }
                    })
                    .subscribe(new Action1<AccessToken>() {
                        // Unlike mobileLogin, the token is not put in UserSession until the
                        // profile has been fetched.
                        @Override
                        public void call(final AccessToken accessToken) {
                            if (accessToken != null) {
                                retrieveUserDetailForWeixin(accessToken);
                            }
                        }
                    }, new ToastErrorHandler(this, true, true) {
                        @Override
                        public void onHttpError(int statusCode, ApiError error) {
                            // 手机号已经绑定微信的异常
                            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                    && error != null
                                    && ALREADY_BOUND_MOBILE_ERROR.equals(error.getCode())) {
                                // A 401 with the already-bound code opens the failure dialog and
                                // skips both errorVerificode and the default handling.
                                BindMobilePhoneFailureFragment.newInstance(null).show();
                            } else if (errorVerificode(statusCode, error)) {
                                super.onHttpError(statusCode, error);
                            }
                        }
                    }));
        }
    }

    /**
     * Fetches the profile with the new token; doOnTerminate dismisses the progress dialog on both
     * success and error.
     */
    private void retrieveUserDetailForMobileLogin(final AccessToken accessToken) {
        if (accessToken != null) {
            addSubscription(bindFragment(retrieveUserDetail(accessToken))
                    .doOnTerminate(new Action0() {

                        @Override
                        public void call() {
                            dismissProgressDialog();
                        }
                    })
                    .subscribe(new Action1<AccountInfo>() {

                        @Override
                        public void call(AccountInfo accountInfo) {
                            // Only a non-null profile completes login: token and user are stored,
                            // then SignInParams is posted, which also triggers this fragment's own
                            // popBackStack(3).
                            if (accountInfo != null) {
                                UserSession.getInstance().setToken(accessToken);
                                UserSession.getInstance().setUser(accountInfo);
                                RxBus.post(new SignInParams(loginSource));
                                //非预览页来源的登录，需要显示成功提示
                                if (!loginSource.equalsIgnoreCase("arg_login_source_preview_fragment")) {
                                    new DialogBuilder()
                                            .setLayoutResId(R.layout.dialog_fragment_login_successfully)
                                            .setText(R.id.text_view_title, "登录成功")
                                            .build()
                                            .show();
                                }
                            }
                        }
                    }, new ToastErrorHandler(this, true, true)));
        }
    }

    /**
     * Same steps as retrieveUserDetailForMobileLogin, used after a WeChat registration token is
     * received.
     */
    private void retrieveUserDetailForWeixin(final AccessToken accessToken) {
        if (accessToken != null) {
            addSubscription(bindFragment(retrieveUserDetail(accessToken))
                    .doOnTerminate(new Action0() {

                        @Override
                        public void call() {
                            dismissProgressDialog();
                        }
                    })
                    .subscribe(new Action1<AccountInfo>() {

                        @Override
                        public void call(AccountInfo accountInfo) {
                            if (accountInfo != null) {
                                UserSession.getInstance().setToken(accessToken);
                                UserSession.getInstance().setUser(accountInfo);
                                RxBus.post(new SignInParams(loginSource));
                                //非预览页来源的登录，需要显示成功提示
                                if (!loginSource.equalsIgnoreCase("arg_login_source_preview_fragment")) {
                                    new DialogBuilder()
                                            .setLayoutResId(R.layout.dialog_fragment_login_successfully)
                                            .setText(R.id.text_view_title, "登录成功")
                                            .build()
                                            .show();
                                }
                            }
                        }
                    }, new ToastErrorHandler(this, true, true)));
        }
    }

    /**
     * Builds its own header map with only Authorization instead of the fixed headers; a token
     * "abc" gives "JWT abc". accessToken must be non-null, which both callers check.
     */
    private Observable<AccountInfo> retrieveUserDetail(AccessToken accessToken) {
        Map headMap = new HashMap<>();
        headMap.put("Authorization", String.format("%s %s", "JWT", accessToken.getToken()));
        return RetrofitClient.getInstance()
                .withHeaders(headMap)
                .create(AccountApi.class)
                .getProfile(null)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * For "weixin" (any case), the WeChat ids come from the weixinAccessToken field, which must
     * then be non-null; for any other type, both WeChat fields are sent as empty strings.
     */
    private JwtRequest getAuthentication(String loginType, String mobile, String verificationCode) {
        JwtRequest jwtRequestBody = new JwtRequest();
        jwtRequestBody.setLoginType(loginType);
        jwtRequestBody.setGrantType(PASSWORD);
        jwtRequestBody.setMobile(mobile);
        jwtRequestBody.setVerificationCode(verificationCode);
        if ("weixin".equalsIgnoreCase(loginType)) {
            jwtRequestBody.setWeixinOpenId(weixinAccessToken.getOpenId());
            jwtRequestBody.setWeixinAccessToken(weixinAccessToken.getAccessToken());
        } else {
            jwtRequestBody.setWeixinAccessToken("");
            jwtRequestBody.setWeixinOpenId("");
        }
        return jwtRequestBody;
    }

    /**
     * 获取 token 详细信息
     */
    private Observable<AccessToken> retrieveTokenDetail(JwtRequest jwtRequestBody) {
        // Runs on the io scheduler; the subscription is bound to the fragment by the caller.
        return RetrofitClient.getInstance()
                .withHeaders(RequestHeaders.getInstance().getFixedHeaders())
                .create(AuthApi.class)
                .loginWithJwt(null, jwtRequestBody)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that was opened for code entry.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the views or dataHelper after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void clearView() {
        super.clearView();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        Gson gson = new Gson();
        // Captures the current input first, so the restored LoginState refills the code view.
        dataHelper.setInputString(verification_code_input.getInputContent());
        outState.putString("data-helper", gson.toJson(dataHelper));
    }

    private void updateTextViewTip(ApiError error) {
        // Shows the server message in red; callers pass a non-null error.
        text_view_tip.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_ff3737));
        text_view_tip.setText(error.getMessage());
    }

    // 返回 true 表示该错误未在此处理
    private boolean errorVerificode(int statusCode, ApiError error) {
        // Returns true when the error is not one of the four handled cases, so callers then run
        // their default handling. For example, a 401 with verification_code_error rewrites the
        // message, shows it in the tip, switches to resend and returns false.
        boolean isErrored = false;
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                && error != null
                && ("times_limit_exceeded".equals(error.getCode()))) {
            showShortToast(error.getMessage());
            updateTextViewTip(error);
            updateTextViewTimeCounterAndResendView(true);
            isErrored = true;
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                && error != null
                && ("frequency_limit_exceeded".equals(error.getCode()))) {
            showShortToast(error.getMessage());
            updateTextViewTip(error);
            updateTextViewTimeCounterAndResendView(true);
            isErrored = true;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                && error != null
                && (VERIFICATION_CODE_ERROR_CODE.equals(error.getCode()))) {
            // Overwrites the message on the ApiError object that was passed in; this case shows no
            // toast.
            error.setMessage("验证码错误，请重新填写");
            updateTextViewTip(error);
            updateTextViewTimeCounterAndResendView(true);
            isErrored = true;
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                && error != null
                && ("bind_self_error".equalsIgnoreCase(error.getCode()))) {
            showShortToast(error.getMessage());
            // Sets up the resend button to go back one screen instead of sending a new code.
            isBack = true;
            updateTextViewTip(error);
            updateTextViewTimeCounterAndResendView(true);
            isErrored = true;
        }
        return !isErrored;
    }

    private void showProgressDialog() {
        // Reuses one dialog instance across attempts.
        if (progressDialog == null) {
            progressDialog = LoadingAnimationDialogFragment.Companion.create();
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss lets dismissal run from a network callback even after
            // instance state has been saved.
            progressDialog.dismissAllowingStateLoss();
        }
    }

    private void initVerificationCodeHelper() {
    }
}
