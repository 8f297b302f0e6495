/*
 * Stand-in for the log helper of the Tencent X5 (TBS) web view SDK (com.tencent.smtt.sdk, not
 * served by any registry), as called by the SDK's app-key check in com.tencent.smtt.sdk.a.a_2.
 */
package com.tencent.smtt.sdk;

import android.util.Log;

/**
 * Forwards debug and error messages to Android's Log under the caller's tag.
 */
public class b_2 {

    /** Debug log. */
    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Error log. */
    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }
}
