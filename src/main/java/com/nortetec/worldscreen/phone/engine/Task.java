/*
 * Abstract base for a named unit of work on a URI; subclasses implement doTask and use the
 * protected context, uri and listener. Status starts at STATUS_READY and changes only through
 * setStatus, which accepts any int without checking it.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;

public abstract class Task {

    public static final int STATUS_READY = 0x00;
    public static final int STATUS_RUNNING = 0x01;
    public static final int STATUS_PAUSED = 0x02;

    protected Context mContext = null;
    protected String mName = null;
    protected String mUri = null;
    protected TaskListener mListener = null;
    private int mStatus = STATUS_READY;

    public Task(Context context, String name, String uri, TaskListener listener) {
        mContext = context;
        mName = name;
        mUri = uri;
        mListener = listener;
    }

    /**
     * get task name.
     *
     * @return task name
     */
    public String getName() {
        return mName;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public abstract void doTask();

}
