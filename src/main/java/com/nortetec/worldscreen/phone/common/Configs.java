/*
 * Wraps SharedPreferences reads and writes in static getters and setters. Each call opens the
 * preferences from the given Context, and every write uses the synchronous commit(). Most values
 * share one private file under the KEY_ names, while the server's dynamic configs use a separate
 * file that is wholly replaced on each save. needRequestDynamicConfig is paired with
 * saveLastRequestConfigTime to limit config fetches to one a day. isSavedVoteId is paired with
 * saveVoteId so each vote is recorded once.
 */
package com.nortetec.worldscreen.phone.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.engine.data.DynamicConfigsBody;
import com.nortetec.worldscreen.phone.engine.utils.Utils;

import java.util.List;

/**
 * The app's persisted settings, in the private preferences MixPlayerApplication.PREFERENCES_NAME.
 * The token is kept where Utils.getToken/setToken keep it (preferences "token", key "token"), so
 * both read the same value.
 */
public class Configs {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_WIFI_DOWNLOAD = "wifi_download";
    private static final String KEY_CONTENT_TEXT_SIZE = "content_text_size";
    private static final String KEY_NETWORK_TIPS_WIFI = "network_tips_wifi";
    private static final String KEY_NETWORK_TIPS_3G = "network_tips_3g";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_LAST_REQUEST_CONFIG_TIME = "last_request_config_time";
    private static final String KEY_GUIDE_DONE = "guide_done";
    private static final String KEY_VOTE_IDS = "vote_ids";
    private static final String KEY_DOWNLOAD_APP_VERSION = "download_app_version";

    /** The dynamic configs from the server, Key to Value, in their own preferences. */
    private static final String DYNAMIC_CONFIGS_NAME = "dynamic_configs";

    /** Dynamic configs are fetched again when the last request is older than this. */
    private static final long REQUEST_CONFIG_INTERVAL = 24 * 60 * 60 * 1000L;

    /** Index into R.array.select_dialog_items: the middle size. */
    private static final int DEFAULT_CONTENT_TEXT_SIZE = 1;

    /**
     * Every accessor except the token and dynamic configs goes through this, so all KEY_ values
     * live in one file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MixPlayerApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The login token, "" when logged out. */
    public static String getToken(Context context) {
        return Utils.getToken(context);
    }

    public static void saveToken(Context context, String token) {
        Utils.setToken(context, token);
    }

    /** The logged-in user's id, "" when logged out. */
    public static String getUserId(Context context) {
        return getPreferences(context).getString(KEY_USER_ID, "");
    }

    public static void saveUserId(Context context, String userId) {
        // commit() writes before returning, and its success flag is not checked here or in the
        // setters below.
        getPreferences(context).edit().putString(KEY_USER_ID, userId).commit();
    }

    /** True when magazines may be downloaded over Wi-Fi only (the default). */
    public static boolean getWifiDownloadStatus(Context context) {
        return getPreferences(context).getBoolean(KEY_WIFI_DOWNLOAD, true);
    }

    public static void setWifiDownloadStatus(Context context, boolean wifiOnly) {
        getPreferences(context).edit().putBoolean(KEY_WIFI_DOWNLOAD, wifiOnly).commit();
    }

    /** Article text size as an index into R.array.select_dialog_items. */
    public static int getSettingContentTextSize(Context context) {
        // The stored index is not range-checked. returnRealContentTextSize indexes a three-element
        // array with it, so only 0 to 2 are usable.
        return getPreferences(context).getInt(KEY_CONTENT_TEXT_SIZE, DEFAULT_CONTENT_TEXT_SIZE);
    }

    public static void saveSettingContentTextSize(Context context, int index) {
        getPreferences(context).edit().putInt(KEY_CONTENT_TEXT_SIZE, index).commit();
    }

    /** Whether the Wi-Fi network tip was turned off; nothing sets it, so false. */
    public static boolean getNetworkTipsStatusWiFi(Context context) {
        return getPreferences(context).getBoolean(KEY_NETWORK_TIPS_WIFI, false);
    }

    /** Whether the mobile network tip was turned off; nothing sets it, so false. */
    public static boolean getNetworkTipsStatus3G(Context context) {
        return getPreferences(context).getBoolean(KEY_NETWORK_TIPS_3G, false);
    }

    /** 0 until setDeviceType is first called. */
    public static int getDeviceType(Context context) {
        return getPreferences(context).getInt(KEY_DEVICE_TYPE, 0);
    }

    public static void setDeviceType(Context context, int deviceType) {
        getPreferences(context).edit().putInt(KEY_DEVICE_TYPE, deviceType).commit();
    }

    /** True when the dynamic configs were never requested or the last request is a day old. */
    public static boolean needRequestDynamicConfig(Context context) {
        long last = getPreferences(context).getLong(KEY_LAST_REQUEST_CONFIG_TIME, 0);
        // Example: last request at T, now T + 23 h gives false. At T + 24 h the gap equals the
        // interval and gives true. If the clock is set back before T, the gap is negative and
        // stays false until time passes T + 24 h.
        return last == 0 || System.currentTimeMillis() - last >= REQUEST_CONFIG_INTERVAL;
    }

    /** Records now as the time of the last dynamic-config request. */
    public static void saveLastRequestConfigTime(Context context) {
        getPreferences(context).edit()
                .putLong(KEY_LAST_REQUEST_CONFIG_TIME, System.currentTimeMillis()).commit();
    }

    /** True until doneGuide is called. */
    public static boolean needGuide(Context context) {
        // The default of false makes this true on a fresh install.
        return !getPreferences(context).getBoolean(KEY_GUIDE_DONE, false);
    }

    public static void doneGuide(Context context) {
        getPreferences(context).edit().putBoolean(KEY_GUIDE_DONE, true).commit();
    }

    /** The voted ids are stored as one string ",1,5,". */
    public static boolean isSavedVoteId(Context context, int voteId) {
        // The default "," plus the commas around each stored id mean a search for ",1," never
        // matches inside ",11,".
        return getPreferences(context).getString(KEY_VOTE_IDS, ",").contains("," + voteId + ",");
    }

    public static void saveVoteId(Context context, int voteId) {
        if (!isSavedVoteId(context, voteId)) {
            // Example: stored ",1,5," with voteId 7 becomes ",1,5,7,". The isSavedVoteId check
            // above keeps duplicates out.
            String ids = getPreferences(context).getString(KEY_VOTE_IDS, ",");
            getPreferences(context).edit().putString(KEY_VOTE_IDS, ids + voteId + ",").commit();
        }
    }

    /** The app version whose download was started (its saved response is named after it). */
    public static void setDownloadAppVersion(Context context, String version) {
        getPreferences(context).edit().putString(KEY_DOWNLOAD_APP_VERSION, version).commit();
    }

    /** Replaces the stored dynamic configs with this list (Key to Value). */
    public static void setDynamicConfigs(Context context, List<DynamicConfigsBody.ConfigInfo> configs) {
        // clear() on the same editor drops every old key at commit, so a key the server no longer
        // sends disappears. configs must not be null, or the loop throws.
        SharedPreferences.Editor editor = context
                .getSharedPreferences(DYNAMIC_CONFIGS_NAME, Context.MODE_PRIVATE).edit().clear();
        for (DynamicConfigsBody.ConfigInfo config : configs) {
            // Null entries and entries with a null key are skipped without failing the rest.
            if (config != null && config.getKey() != null) {
                editor.putString(config.getKey(), config.getValue());
            }
        }
        editor.commit();
    }
}
