/*
 * Queues each dispatched event as a Message on one Handler. dispatch can therefore be called from
 * any thread, while the listener runs on the looper chosen by the first getInstance call. Only one
 * listener is held; setting another one replaces it.
 */
package com.nordavex.mixobserver.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Passes the player's events (Constant.SHOW_TOAST, OPEN_BOOK, ...) to one listener on the
 * thread of the looper it was created with. A null looper means the main thread.
 */
public class Dispatcher {

    public interface EventListener {
        void onEvent(int what, Object obj);
    }

    private static Dispatcher sInstance = null;

    private final Handler mHandler;
    private EventListener mListener = null;

    private Dispatcher(Looper looper) {
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The listener is read when the message is handled, not when it is sent. Events
                // queued before setListener therefore reach the new listener, and with no listener
                // set they are dropped.
                EventListener l = mListener;
                if (l != null)
                    l.onEvent(msg.what, msg.obj);
            }
        };
    }

    /**
     * The looper is read on the first call only.
     */
    public static synchronized Dispatcher getInstance(Looper looper) {
        if (sInstance == null)
            sInstance = new Dispatcher(looper);
        return sInstance;
    }

    public void setListener(EventListener l) {
        mListener = l;
    }

    public void dispatch(int what, Object obj) {
        mHandler.obtainMessage(what, obj).sendToTarget();
    }
}
