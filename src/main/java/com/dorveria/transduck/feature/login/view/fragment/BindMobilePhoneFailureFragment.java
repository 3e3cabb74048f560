/*
 * Shows a failure page for binding a phone number, with a message built from a WeChat nickname
 * passed in at creation. initData reads the nickname from the arguments, and initView wires the
 * back arrow and the login button, then fills both text views through updateView. The login button
 * passes 3 to popBackStack.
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

public final class BindMobilePhoneFailureFragment extends FDFragment {
    private TextView tv_error_msg;
    private TextView tv_recommend;

    private static final String PARAM_WX_NICKNAME = "param_wx_nickname";
    /**
     * Stays null when the fragment has no arguments.
     */
    private String wxNickName;

    public static BindMobilePhoneFailureFragment newInstance(String wxNickName) {
        BindMobilePhoneFailureFragment fragment = new BindMobilePhoneFailureFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_WX_NICKNAME, wxNickName);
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
            wxNickName = bundle.getString(PARAM_WX_NICKNAME);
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
                // Goes back past several screens at once instead of one step, unlike the toolbar
                // arrow.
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
        String msg = getString(R.string.bind_mobile_phone_error_msg);
        // A null nickname is replaced with "", so the placeholder never shows "null". The
        // formatted string resource is rendered as HTML, so markup in it is styled.
        Spanned spanned = Html.fromHtml(String.format(Locale.getDefault(), msg, wxNickName == null ? "" : wxNickName));
        tv_error_msg.setText(spanned);
        // The two suggestions are fixed text and do not depend on the nickname.
        String recommend = "1. 直接用此手机号登录\n2. 用其他手机号绑定本微信号";
        tv_recommend.setText(recommend);
    }
}
