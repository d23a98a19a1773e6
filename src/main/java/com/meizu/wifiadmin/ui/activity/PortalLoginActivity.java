/*
 * Opens an in-app web page for logging in to a captive portal and closes itself once the network
 * no longer looks captive. onCreate builds a WebView in code, loads the probe address over plain
 * HTTP and installs a client that keeps navigation inside the view. Each page start runs
 * CommonUtils.isCaptivePortal on a new thread, and a false result sets RESULT_OK and finishes the
 * activity. onDestroy detaches the WebView and destroys it.
 */
package com.meizu.wifiadmin.ui.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;

public class PortalLoginActivity extends BaseActivity {
    private LinearLayout container;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_activity_captive_portal_login);

        showBlurActionBar();

        // Created with the application context and added to the container in code; onDestroy
        // removes it from the container and destroys it.
        webView = new WebView(getApplicationContext());
        container = (LinearLayout) findViewById(R.id.captive_portal_login_layout);
        container.addView(webView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode shrinks desktop-sized pages to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets an HTTPS page load some HTTP content. The setter is only
            // called from API 21 on, where it exists.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.clearCache(true);
        // A captive network typically intercepts this plain HTTP request and serves its login page
        // instead.
        webView.loadUrl("http://" + CommonUtils.PROBE_ADDRESS);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.debug("PortalLoginActivity", "shouldOverrideUrlLoading");
                // Loading the URL in the same view and returning true keeps every link inside this
                // WebView rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.debug("PortalLoginActivity", "onPageStarted");
                super.onPageStarted(view, url, favicon);
                // Each page start, redirects included, launches its own check, so a chain of three
                // redirects starts three threads.
                checkPortalConnectivity();
            }
        });
    }

    private void checkPortalConnectivity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, off the UI thread.
                boolean isPortal = CommonUtils.isCaptivePortal();
                if (!isPortal) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // The WebView is first detached from its parent and then emptied and destroyed. Nulling
        // the field keeps it from being used again.
        container.removeAllViews();
        if (webView != null){
            webView.removeAllViews();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
