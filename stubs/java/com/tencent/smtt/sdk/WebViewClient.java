/*
 * Stand-in for the Tencent X5 (TBS) web view client (com.tencent.smtt.sdk, not served by any
 * registry). com.tencent.smtt.sdk.WebView calls it from the Android client it installs.
 */
package com.tencent.smtt.sdk;

public class WebViewClient {

    /**
     * False lets the web view load the URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
