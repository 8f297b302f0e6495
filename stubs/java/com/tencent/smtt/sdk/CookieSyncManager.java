/*
 * Stand-in for the Tencent X5 (TBS) cookie sync manager (com.tencent.smtt.sdk, not served by any
 * registry). sync() hands on to Android's own cookie store.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieSyncManager {

    private static CookieSyncManager sInstance;

    private CookieSyncManager() {
    }

    public static synchronized CookieSyncManager createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CookieSyncManager();
        }
        return sInstance;
    }

    public static synchronized CookieSyncManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("createInstance() needs to be called before getInstance()");
        }
        return sInstance;
    }

    /** Writes the cookies in memory to storage. */
    public void sync() {
        CookieManager.getInstance().flush();
    }
}
