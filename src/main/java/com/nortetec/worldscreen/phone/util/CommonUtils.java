/*
 * Gathers static helpers that screens and services call directly. They cover process checks
 * through ActivityManager, folder creation and download-path choice, building absolute addresses
 * from the configured server, parsing and formatting server dates, toggling the keyboard,
 * validating input and looking up text sizes. Nothing is kept between calls except the compiled
 * patterns and constant tables. Paths build on Common.getBasePath() and its relative folder
 * constants.
 */
package com.nortetec.worldscreen.phone.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.common.Common;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers of the app. Every date from the server is a string in SERVER_DATE_FORMAT, in GMT.
 */
public class CommonUtils {

    /** The one format of the server's dates (CreateDate, PublishDate ...), always in GMT. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Article text sizes in sp, one per item of R.array.select_dialog_items. */
    private static final float[] CONTENT_TEXT_SIZES = {14f, 16f, 18f};

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");

    /**
     * Exactly 11 digits, the first being 1. "10000000000" matches; a number with a country prefix
     * or spaces does not.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

    /** True when this process is the app's main process (its name is the package name). */
    public static boolean isMainProcess(Context context) {
        ActivityManager.RunningAppProcessInfo info = getMyProcess(context);
        // Gives false when this process is not found among the running processes.
        return info != null && context.getPackageName().equals(info.processName);
    }

    /** True when this app's process is in the foreground. */
    public static boolean isRunningForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = getMyProcess(context);
        return info != null
                && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static ActivityManager.RunningAppProcessInfo getMyProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which falls through to null below. The match is
        // by pid because one app can run several processes.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Creates the app's folders: the storage root, the image cache, the formal downloads and the
     * app-download folder FileUtils.writeStrToFile writes into.
     */
    public static void createNeedCommonFolder() {
        String base = Common.getBasePath();
        // mkdirs also creates missing parents, so order does not matter. An existing folder is
        // left as is, and any failure goes unreported.
        new File(base).mkdirs();
        new File(base + Common.IMAGE_CACHE_DIR).mkdirs();
        new File(base + Common.FORMAL_CACHE_DIR).mkdirs();
        new File(base + FileUtils.APP_DOWNLOAD_DIR).mkdirs();
    }

    /** The installed versionName, "" if it can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True when a network connection is up. */
    public static boolean hasNetwork(Context context) {
        return Util.getNetworkStatus() != Constant.NETWORK_STATUS_NONE;
    }

    /** An absolute address is returned unchanged; a server path is put after the image server. */
    public static String getValidImageUrl(Context context, String url) {
        return toAbsoluteUrl(Common.getImageServer(context), url);
    }

    /**
     * The download address of an item (a magazine package, the app's APK): absolute addresses
     * unchanged, server paths after the server's address, "" for an empty input.
     */
    public static String getValidItemUrl(Context context, String url) {
        return toAbsoluteUrl(Common.getHost(context), url);
    }

    private static String toAbsoluteUrl(String host, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Only http and https count as absolute; any other text, including other schemes, gets the
        // host put in front.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return url.startsWith("/") ? host + url : host + "/" + url;
    }

    /** Percentage of cur in total, 0 when total is 0. */
    public static int getProgress(int cur, int total) {
        if (total <= 0) {
            return 0;
        }
        // cur * 100L is computed as a long, so large byte counts do not overflow. Example:
        // 50,000,000 of 100,000,000 gives 50, though 5,000,000,000 would not fit in an int. A cur
        // above total gives more than 100.
        return (int) (cur * 100L / total);
    }

    public static void showToast(Context context, String message) {
        // context is not read; the message goes straight to Util.toastMessage.
        Util.toastMessage(message);
    }

    /** A new view showing the drawable, for an empty list. */
    public static View setNullImageView(int drawableRes) {
        // Built on the application instance, so the view keeps no activity alive. CENTER shows the
        // drawable at its own size without scaling it up.
        ImageView imageView = new ImageView(MixPlayerApplication.getInstance());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(drawableRes);
        return imageView;
    }

    /**
     * show: focuses the view and shows the soft keyboard for it. Otherwise hides the keyboard of the
     * view, or of the activity's focused view or window when view is null.
     */
    public static void toggleKeyboard(Activity activity, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // view must not be null when show is true.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Falls back from the given view to the focused view, then to the decor view, so a
            // window token is always found for hiding.
            View target = view != null ? view : activity.getCurrentFocus();
            if (target == null) {
                target = activity.getWindow().getDecorView();
            }
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobileNum(String number) {
        return number != null && MOBILE_PATTERN.matcher(number).matches();
    }

    /** The label of the text-size index (the item of R.array.select_dialog_items). */
    public static String returnRealContentText(Context context, int index) {
        // index must be within the array, or ArrayIndexOutOfBoundsException is thrown.
        return context.getResources().getStringArray(R.array.select_dialog_items)[index];
    }

    /** The text size in sp of the text-size index. */
    public static float returnRealContentTextSize(Context context, int index) {
        // Takes the same index as above: 0, 1 and 2 give 14, 16 and 18 sp; any other index throws.
        // context is not read.
        return CONTENT_TEXT_SIZES[index];
    }

    public static int getScreenWidth(Context context) {
        return MixPlayerApplication.getInstance().getScreenWidth();
    }

    /**
     * The magazine's folder, relative to the storage root (no leading "/"), under
     * Common.FORMAL_CACHE_DIR, e.g. "FormalCache/36/1201". The only caller passes trial false and
     * no other kind of download exists, so trial changes nothing.
     */
    public static String getDownloadFolder(Context context, int magazineId, int itemId, boolean trial) {
        return Common.FORMAL_CACHE_DIR + magazineId + File.separator + itemId;
    }

    /**
     * Root to store a package of mixLength bytes, ending with "/": the SD card's storage root when
     * it is mounted and has room, else the app's files folder.
     */
    public static String getDownloadPath(Context context, long mixLength) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String base = Common.getBasePath();
            // Strictly greater: the card must have more free bytes than the package needs.
            // Otherwise, or when the card is not mounted, the internal files folder is returned
            // without any space check.
            if (FileUtils.getFreeSpace(base) > mixLength) {
                return base;
            }
        }
        return context.getFilesDir().getPath() + File.separator;
    }

    /** The last path segment of the address. */
    public static String getFileNameByUrl(String url) {
        if (url == null) {
            return "";
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned. A trailing '/' gives
        // "", and any query string stays part of the name.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The server date as epoch millis, used as the paging cursor; 0 if it can't be read. */
    public static long changeServerStringToLong(String serverDate) {
        return changeServerStringToGMTLong(serverDate);
    }

    /** The server date (GMT) as epoch millis; 0 if it can't be read. */
    public static long changeServerStringToGMTLong(String serverDate) {
        if (TextUtils.isEmpty(serverDate)) {
            return 0;
        }
        try {
            // parse reads from the start and may stop before the end of the text. Text that does
            // not match the format throws ParseException, and the method returns 0.
            return getServerDateFormat().parse(serverDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The server date shown with the pattern in the local time zone; unreadable input is returned as is. */
    public static String changeServerStringToGMTDate(String serverDate, String pattern) {
        if (TextUtils.isEmpty(serverDate)) {
            return "";
        }
        try {
            // Only the parser is set to GMT; this formatter uses the device's time zone, so the
            // same instant is shown in local time.
            return new SimpleDateFormat(pattern, Locale.getDefault())
                    .format(getServerDateFormat().parse(serverDate));
        } catch (ParseException e) {
            return serverDate;
        }
    }

    private static SimpleDateFormat getServerDateFormat() {
        // A new instance per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads. Locale.US keeps parsing the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** "5 minutes ago"-style text for the time. */
    public static String getRelativeDate(Context context, long millis) {
        // The time is measured against the current clock, with a minute as the finest unit.
        // context is not read.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
