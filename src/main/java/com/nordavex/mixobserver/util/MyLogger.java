/*
 * Thin wrapper over android.util.Log that binds one tag to each instance, so callers can log
 * verbose lines without repeating the tag.
 */
package com.nordavex.mixobserver.util;

import android.util.Log;

/**
 * Logcat logger with a fixed tag. It needs no Context, so classes may create it in their static
 * initialisers.
 */
public class MyLogger {

    private final String mTag;

    private MyLogger(String tag) {
        mTag = tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void v(String msg) {
        Log.v(mTag, msg);
    }
}
