/*
 * Shows one web page inside the app, with a title bar and a back button. onCreate styles the
 * system bars, sets the layout, finds the views, then reads the url and tag extras. The tag only
 * decides which of two titles is shown. Back first moves through the WebView history, and
 * onDestroy detaches and destroys the WebView.
 */
package com.talriza.wifiplay.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media.R;

import com.talriza.wifiplay.activity.BaseActivity;
import com.talriza.wifiplay.utils.StatusBarUtils;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    View backButton;
    WebView webView;
    WebSettings settings;

    /**
     * The translucent flag is cleared and system-bar drawing is enabled so that
     * setNavigationBarColor takes effect; the colour is an opaque light grey.
     */
    public static void setTransparentNavBar(Activity activity) {
        Window delegate = activity.getWindow();
        delegate.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        delegate.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        delegate.setNavigationBarColor(0xFFFAFAFA);
    }
    private void initWebView() {
        webView = findViewById(2131296831);
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Loading every link in this same view keeps navigation inside the activity instead of
        // handing it to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void initTitleBar() {
        titleView = findViewById(R.id.title);
        backButton = findViewById(2131296338);
        backButton.setOnClickListener(this);
    }

    private void applyTitle() {
        String tag = getIntent().getStringExtra("tag");
        // A missing or unrecognised tag falls through to the second title.
        if ("os_gdpr_privacy_policy".equals(tag)) {
            titleView.setText(getResources().getString(2131755122));
        } else {
            titleView.setText(getResources().getString(2131755127));
        }
    }

    private void loadPage() {
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 2131296338) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarTransparent(this);
        setTransparentNavBar(this);
        setContentView(2131492903);
        // The light flags draw dark status and navigation icons so they stay visible on light
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The view fields must be set before applyTitle and loadPage, which use titleView and
        // webView.
        initTitleBar();
        initWebView();
        applyTitle();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads blank content and clears history, then removes the WebView from its parent
            // before destroy, so no page keeps running after the activity closes.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through web history first; only when there is none does default handling
        // close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
