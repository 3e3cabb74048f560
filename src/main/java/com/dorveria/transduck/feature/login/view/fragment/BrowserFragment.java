/*
 * Shows a title bar and a WebView that opens a URL given at creation. The title, URL and a share
 * flag go into the arguments through newInstance, are read in initData and applied in initView.
 * The URL is loaded only on the first onResume, after the WebView has been found and configured.
 * The back key first moves back through the WebView's history before the screen itself handles it.
 */
package com.dorveria.transduck.feature.login.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.dorveria.transduck.R;
import com.dorveria.transduck.common.BackPressHandler;
import com.dorveria.transduck.common.view.util.ThrottleGuard;
import com.dorveria.transduck.common.view.fragment.FDFragment;

public final class BrowserFragment extends FDFragment implements View.OnClickListener,
        BackPressHandler {

    /**
     * 提供参数的 keys
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";
    private static final String ARG_ENABLE_SHARE = "enable_share";

    /**
     * 视图
     */
    private WebView webView;

    /**
     * 参数
     */
    private String title;
    private String url;
    private boolean enableShare;

    /**
     * 已请求URL
     */
    private boolean haveRequestedUrl;

    /**
     * Returns a new instance of this fragment for the given params.
     */
    public static BrowserFragment newInstance(String title, String url, boolean enableShare) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_ENABLE_SHARE, enableShare);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.title = args.getString(ARG_TITLE);
            this.url = args.getString(ARG_URL);
            this.enableShare = args.getBoolean(ARG_ENABLE_SHARE);
        }
        // Reset each time data is initialised, so a newly set-up screen loads its URL on the next
        // resume.
        this.haveRequestedUrl = false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.image_view_back).setOnClickListener(this);
        // The share icon is made visible and clickable only when enableShare is true.
        if (this.enableShare) {
            findViewById(R.id.image_view_share).setVisibility(View.VISIBLE);
            findViewById(R.id.image_view_share).setOnClickListener(this);
        }
        TextView textView = findViewById(R.id.text_view_title);
        textView.setText(title);
        webView = findViewById(R.id.web_view_browser);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Returning false makes the WebView load every link itself, in this page.
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript, script-opened windows and DOM storage are enabled, and zoom is off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Pages receive the default user agent followed by " zaihApp".
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " zaihApp");
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {

        // 防止重复点击
        if (!ThrottleGuard.allow()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        switch (v.getId()) {
            case R.id.image_view_back:
                back();
                break;
            case R.id.image_view_share:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the WebView used the back press to go to its previous page; false lets
        // the caller handle back normally.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes loadUrl run once, so later resumes keep the current page instead of
        // reloading the first URL.
        if (!this.haveRequestedUrl) {
            this.haveRequestedUrl = true;
            this.webView.loadUrl(this.url);
        }
    }
}
