/*
 * Stand-in for the Tencent X5 (TBS) web settings (com.tencent.smtt.sdk, not served by any
 * registry). It hands each setting on to the android.webkit.WebSettings of the inner system web
 * view; its enums map to Android's by name.
 */
package com.tencent.smtt.sdk;

public class WebSettings {

    /**
     * These enums hold only the one constant each that is listed; the X5 SDK mirrors Android's
     * full sets, such as NORMAL and SINGLE_COLUMN for the layout algorithm.
     */
    public enum LayoutAlgorithm {
        NARROW_COLUMNS
    }

    public enum PluginState {
        ON_DEMAND
    }

    public enum RenderPriority {
        HIGH
    }

    private final android.webkit.WebSettings mSettings;

    WebSettings(android.webkit.WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        mSettings.setJavaScriptEnabled(flag);
    }

    public void setAllowFileAccess(boolean allow) {
        mSettings.setAllowFileAccess(allow);
    }

    public void setLayoutAlgorithm(LayoutAlgorithm l) {
        mSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(l.name()));
    }

    public void setSupportMultipleWindows(boolean support) {
        mSettings.setSupportMultipleWindows(support);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        mSettings.setLoadWithOverviewMode(overview);
    }

    /** Android's web view no longer has an application cache (removed from its API), so no-op. */
    public void setAppCacheEnabled(boolean flag) {
    }

    /** Android's web view no longer has an application cache (removed from its API), so no-op. */
    public void setAppCacheMaxSize(long appCacheMaxSize) {
    }

    /** Android's web view no longer has an application cache (removed from its API), so no-op. */
    public void setAppCachePath(String appCachePath) {
    }

    @SuppressWarnings("deprecation")
    public void setDatabaseEnabled(boolean flag) {
        mSettings.setDatabaseEnabled(flag);
    }

    public void setDomStorageEnabled(boolean flag) {
        mSettings.setDomStorageEnabled(flag);
    }

    public void setGeolocationEnabled(boolean flag) {
        mSettings.setGeolocationEnabled(flag);
    }

    @SuppressWarnings("deprecation")
    public void setDatabasePath(String databasePath) {
        mSettings.setDatabasePath(databasePath);
    }

    @SuppressWarnings("deprecation")
    public void setGeolocationDatabasePath(String databasePath) {
        mSettings.setGeolocationDatabasePath(databasePath);
    }

    /** Android's web view no longer runs plugins (removed from its API), so no-op. */
    public void setPluginState(PluginState state) {
    }

    @SuppressWarnings("deprecation")
    public void setRenderPriority(RenderPriority priority) {
        mSettings.setRenderPriority(android.webkit.WebSettings.RenderPriority.valueOf(priority.name()));
    }
}
