/*
 * Holds shared constants, process-wide mutable flags, and helpers for paths and addresses. A path
 * is getBasePath() plus one of the relative folder constants; each ends in a separator, so they
 * join by plain concatenation. Server addresses come from a string resource, so every address call
 * needs a Context. compareVersion decides whether the server's version is newer than the installed
 * one.
 */
package com.nortetec.worldscreen.phone.common;

import android.content.Context;

import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.R;

import java.io.File;

/**
 * App-wide constants and the server addresses. The server's base address is the setting
 * R.string.server_host (res/values/settings.xml).
 */
public class Common {

    /**
     * Turns on the MCI file log (Mci3MLogUtil). Off by default: print() needs configure() to have
     * run, which MixPlayerApplication does only in the main process and only after the engine may
     * already log.
     */
    public static boolean NEED_PRINT_MCI_LOG = false;

    /** Folder of the MCI log, ending with a separator. Mci3MLogUtil.configure() sets it. */
    public static String MCI_LOG_DIR = "";

    /** File name of the MCI log, appended straight to MCI_LOG_DIR. */
    public static final String MCI_LOG_NAME = "mci_log.txt";

    /** Image cache folder (the image loader's disc cache), relative to getBasePath(), ends with "/". */
    public static final String IMAGE_CACHE_DIR = "imagecache/";

    /**
     * Prefix stripped from an image address to build its cache file name (Utils.getFilePath). The
     * host itself is a setting, so only the scheme is a constant.
     */
    public static final String IMAGE_HOST = "http://";

    /** Folder part of every normally downloaded ("Formal") magazine; see CommonUtils.getDownloadFolder. */
    public static final String FORMAL_CACHE_DIR = "FormalCache/";

    /** True once the update dialog was shown, so the version check runs once per process. */
    public static boolean isShowAppVersionDialog = false;

    /**
     * App storage root on the SD card, ending with "/": the folder of Constant.BASE_PATH, which
     * MixPlayerApplication sets later than this is first needed.
     */
    public static String getBasePath() {
        // Built on every call, not cached, so it follows whatever Util.getSDCardPath() returns at
        // that moment.
        return Util.getSDCardPath() + File.separator + ".WorldScreenPhone" + File.separator;
    }

    /**
     * Compares dotted numeric versions part by part ("1.2" equals "1.2.0"). Returns true when
     * currentVersion is lower than serverVersion. A part that is not a number counts as 0.
     */
    public static boolean compareVersion(String currentVersion, String serverVersion) {
        // A null version acts as an empty list of parts, so each of its parts compares as 0. For
        // example, compareVersion(null, "1.0") is true.
        String[] current = currentVersion == null ? new String[0] : currentVersion.split("\\.");
        String[] server = serverVersion == null ? new String[0] : serverVersion.split("\\.");
        // Parts are compared as numbers, not strings. Example: "1.9" against "1.10": part 0 gives
        // 1 = 1, part 1 gives 9 < 10, so the result is true.
        for (int i = 0; i < Math.max(current.length, server.length); i++) {
            int c = i < current.length ? toInt(current[i]) : 0;
            int s = i < server.length ? toInt(server[i]) : 0;
            if (c != s) {
                return c < s;
            }
        }
        // Every part is equal, counting missing parts as 0, so the current version is not lower.
        return false;
    }

    private static int toInt(String part) {
        try {
            // trim lets " 2" count as 2. An empty part, as in "1..2", throws NumberFormatException
            // and becomes 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Base address of the JSON API, without a trailing "/" (request paths start with "/"). */
    public static String getHost(Context context) {
        return context.getString(R.string.server_host);
    }

    /** Base address of the image (upload) server, without a trailing "/"; the same server. */
    public static String getImageServer(Context context) {
        return getHost(context);
    }
}
