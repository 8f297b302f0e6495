/*
 * Stand-in for the Tencent X5 (TBS) web view (com.tencent.smtt.sdk, not served by any registry).
 * It is a frame around Android's own android.webkit.WebView, which does all the rendering; the
 * calls the app makes are handed on to it.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.a.a_2;

public class WebView extends FrameLayout {

    private static final String TAG = "WebView";

    private final android.webkit.WebView mWebView;
    private final WebSettings mSettings;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As the SDK does, the app key is checked when a web view is made. This stand-in carries no
        // X5 core, so the page is drawn by the system web view.
        if (!a_2.a(context)) {
            b_2.b(TAG, "X5 app key check failed, using the system WebView");
        }
        mWebView = new android.webkit.WebView(context);
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSettings = new WebSettings(mWebView.getSettings());
    }

    public WebSettings getSettings() {
        return mSettings;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }

    /**
     * The client is called with this view, not the inner one.
     */
    public void setWebViewClient(final WebViewClient client) {
        // Only shouldOverrideUrlLoading is passed on to the client here, so page start, finish and
        // error callbacks never reach it, unlike the X5 SDK, which calls them all.
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client == null ? null : new android.webkit.WebChromeClient());
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        super.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
        mWebView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
    }

    @Override
    public void setScrollBarStyle(int style) {
        super.setScrollBarStyle(style);
        mWebView.setScrollBarStyle(style);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        mWebView.setFocusable(focusable);
    }

    /**
     * Set on the inner view, which gets the touches: a listener on this frame would never see the
     * ones the inner view consumes.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mWebView.setOnTouchListener(l);
    }
}
