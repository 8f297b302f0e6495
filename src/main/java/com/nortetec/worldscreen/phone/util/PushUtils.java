/*
 * Stores a push on/off flag in the app's shared preferences file and reads it back, defaulting to
 * on. initPush only logs the stored state.
 */
package com.nortetec.worldscreen.phone.util;

import android.content.Context;
import android.util.Log;

import com.nordavex.mixobserver.MixPlayerApplication;

/**
 * The push-message switch. The project carries no push client (the push SDK's application class
 * is a stand-in without a service), so initPush has no push work to start or stop; it applies
 * the stored state to nothing more than the log.
 */
public class PushUtils {

    private static final String TAG = "PushUtils";

    private static final String KEY_PUSH_STATE = "push_state";

    /** True when push messages are wanted (the default). */
    public static boolean getPushState(Context context) {
        return context.getSharedPreferences(MixPlayerApplication.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PUSH_STATE, true);
    }

    public static void setPushState(Context context, boolean on) {
        // commit writes synchronously, and its success result is not checked.
        context.getSharedPreferences(MixPlayerApplication.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PUSH_STATE, on).commit();
    }

    /** Starts or stops push work according to getPushState. */
    public static void initPush(Context context) {
        // The flag is read on every call, so a change made by setPushState shows up on the next
        // initPush.
        Log.d(TAG, "push " + (getPushState(context) ? "on" : "off"));
    }
}
