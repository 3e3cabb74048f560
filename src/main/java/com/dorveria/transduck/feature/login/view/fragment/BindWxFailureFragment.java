/*
 * Shows a failure page for binding WeChat, with a message built from the phone number passed in at
 * creation. It uses the same fragment_bind_failure layout as the phone-binding failure page.
 * initData reads the number, and initView wires the back arrow and a login button that passes 3 to
 * popBackStack, then fills the texts through updateView.
 */
package com.dorveria.transduck.feature.login.view.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.view.fragment.FDFragment;

import java.util.Locale;

public final class BindWxFailureFragment extends FDFragment {

    private TextView tv_error_msg;
    private TextView tv_recommend;

    private static final String PARAM_MOBILE_PHONE = "param_mobile_phone";
    /**
     * Read from the arguments in initData; it is left unset when there are none.
     */
    private String mobilePhone;

    public static BindWxFailureFragment newInstance(String mobilePhone) {
        BindWxFailureFragment fragment = new BindWxFailureFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_MOBILE_PHONE, mobilePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_bind_failure;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mobilePhone = bundle.getString(PARAM_MOBILE_PHONE);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initToolBar();

        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_recommend = findViewById(R.id.tv_recommend);
        findViewById(R.id.tv_btn_login).setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int v, View view) {
                // Unwinds several screens in one tap, while the toolbar arrow calls back().
                popBackStack(3);
            }
        });

        updateView();
    }


    private void initToolBar() {
        findViewById(R.id.image_view_back).setOnClickListener(new GKOnClickListener() {
            @Override
            protected void onViewClick(int v, View view) {
                back();
            }
        });
    }

    private void updateView() {
        String msg = getString(R.string.bind_wx_error_msg);
        // The phone number fills the placeholder in the string resource, and the result is
        // rendered as HTML.
        Spanned spanned = Html.fromHtml(String.format(Locale.getDefault(), msg, mobilePhone));
        tv_error_msg.setText(spanned);
        // The suggestion list is fixed text and does not depend on the number.
        String recommend = "1. 直接用此微信号登录\n2. 用其他微信号绑定本手机号";
        tv_recommend.setText(recommend);
    }
}
