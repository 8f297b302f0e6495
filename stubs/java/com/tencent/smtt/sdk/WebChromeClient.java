/*
 * Stand-in for the Tencent X5 (TBS) web chrome client (com.tencent.smtt.sdk, not served by any
 * registry). The app overrides none of its callbacks; com.tencent.smtt.sdk.WebView installs
 * Android's default chrome client for it.
 */
package com.tencent.smtt.sdk;

public class WebChromeClient {
}
