/*
 * Turns Dispatcher events into a toast on screen. One instance keeps the last toast, so a new
 * SHOW_TOAST cancels it before showing the next, and HIDE_TOAST cancels it and forgets it.
 */
package com.nordavex.mixobserver;

import android.content.Context;
import android.widget.Toast;

import com.nordavex.mixobserver.dispatcher.Dispatcher;

/**
 * Handles the events the Dispatcher passes on: SHOW_TOAST shows the String it carries,
 * HIDE_TOAST hides it. Other events are ignored.
 */
public class Controller implements Dispatcher.EventListener {

    private static Controller sInstance = null;

    private final Context mContext;
    private Toast mToast = null;

    private Controller(Context ctx) {
        // Holds the application context, or the given one when that is null, so the long-lived
        // instance keeps no Activity of its own.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Only the first call's context is used; later calls get the same instance.
     */
    public static synchronized Controller getInstance(Context ctx) {
        if (sInstance == null)
            sInstance = new Controller(ctx);
        return sInstance;
    }

    /**
     * Drops a toast left from before, so the first event starts clean.
     */
    public void initController() {
        if (mToast != null)
            mToast.cancel();
        mToast = null;
    }

    @Override
    public void onEvent(int what, Object obj) {
        switch (what) {
            case Constant.SHOW_TOAST:
                if (mToast != null)
                    mToast.cancel();
                mToast = Toast.makeText(mContext, String.valueOf(obj), Toast.LENGTH_SHORT);
                mToast.show();
                break;
            case Constant.HIDE_TOAST:
                if (mToast != null)
                    mToast.cancel();
                mToast = null;
                break;
            default:
                break;
        }
    }
}
