/*
 * Static S-Pen helpers: one reports an unsupported-device exception to logcat under the tag SPen,
 * and the other is the logging method it and other callers share.
 */
package com.nordavex.mixobserver.util;

import android.app.Activity;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Helpers of the S-Pen doodle screen.
 */
public class SPenUtils {

    private static final String TAG = "SPen";

    /**
     * Returns true only when this method has ended the activity itself. An unsupported vendor or
     * device returns false, so the doodle screen goes on and lets the finger draw.
     */
    public static boolean processUnsupportedException(Activity activity, SsdkUnsupportedException e) {
        LOG("S-Pen is not supported: " + e.getMessage());
        // The activity is left running here, and only the message is logged.
        return false;
    }

    public static void LOG(String msg) {
        Log.d(TAG, msg);
    }
}
