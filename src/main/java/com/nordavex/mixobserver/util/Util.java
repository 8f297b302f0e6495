/*
 * Static helpers used across the player. Storage and network helpers read state through the
 * application singleton, and the folder helpers work on java.io.File. The parsed-book cache is a
 * single HashMap, and every access locks that map, so readers and writers on different threads see
 * a consistent map. The bitmap helpers draw a given bitmap into a new one or compress it to a
 * file, without altering the source.
 */
package com.nordavex.mixobserver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.entity.PublicationEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers of the player: storage paths, network state, folders, the cache of parsed
 * books, resources looked up by name, bitmaps and toasts. Members that take no Context use the
 * application.
 */
public class Util {

    // 涂鸦保存目录, under Constant.BASE_PATH
    public static String SPEN_DIR = "spen";

    // Receives the player's statistics events; the plain reader of this build sends none
    private static ExternalLogListener sExternalLogListener = null;

    // Parsed MIX.xml of each book, keyed by the book folder's path (no trailing "/")
    private static final Map<String, PublicationEntity> sXmlCache = new HashMap<String, PublicationEntity>();

    /**
     * The external storage root, without a trailing "/".
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The application's internal files directory, without a trailing "/".
     */
    public static String getInnerDataPath() {
        return MixPlayerApplication.getInstance().getFilesDir().getPath();
    }

    /**
     * Constant.NETWORK_STATUS_NONE (0), NETWORK_STATUS_WIFI (1, equal to
     * ConnectivityManager.TYPE_WIFI) or NETWORK_STATUS_GPRS (2, any other connected network).
     */
    public static int getNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) MixPlayerApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, rather than
        // throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return Constant.NETWORK_STATUS_NONE;
        // Example: an active, connected mobile network has a type other than TYPE_WIFI, so it
        // falls through to NETWORK_STATUS_GPRS.
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return Constant.NETWORK_STATUS_WIFI;
        return Constant.NETWORK_STATUS_GPRS;
    }

    public static boolean hasWifiNetwork() {
        // Both checks call getNetworkStatus afresh, so each one reflects the network at the moment
        // of the call.
        return getNetworkStatus() == Constant.NETWORK_STATUS_WIFI;
    }

    public static boolean hasGPRSNetwork() {
        return getNetworkStatus() == Constant.NETWORK_STATUS_GPRS;
    }

    /**
     * True while the directory exists.
     */
    public static boolean checkFolder(String path) {
        // A null path gives false, and so does a path that names a plain file.
        return path != null && new File(path).isDirectory();
    }

    /**
     * Deletes the directory and everything in it; true when it is gone.
     */
    public static boolean delFolder(String path) {
        File dir = new File(path);
        deleteFile(dir);
        // The check runs after deleting, so a path that never existed also returns true, while any
        // entry that could not be deleted makes it false.
        return !dir.exists();
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // at the leaves.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFile(child);
        }
        // This runs only after the children are gone, because File.delete cannot remove a
        // directory that still has entries.
        file.delete();
    }

    /**
     * Drops the parsed MIX.xml of the book whose folder path ends with relFolder (the part after
     * ".WorldScreenPhone", e.g. "/a/b").
     */
    public static void clearXmlCache(String relFolder) {
        // All cache methods lock this same map object, which is the cache's one shared monitor.
        synchronized (sXmlCache) {
            Iterator<String> i = sXmlCache.keySet().iterator();
            while (i.hasNext()) {
                // Every key ending in relFolder is dropped, e.g. "root/x/a/b" for "/a/b". Removing
                // through the iterator avoids the ConcurrentModificationException that a direct
                // map removal would raise mid-loop.
                if (i.next().endsWith(relFolder))
                    i.remove();
            }
        }
    }

    /**
     * Drops every parsed book, and with it the resource lists DownloadManager reads.
     */
    public static void clearBookResInfoCache() {
        synchronized (sXmlCache) {
            sXmlCache.clear();
        }
    }

    public static PublicationEntity getXmlCache(String bookFolder) {
        synchronized (sXmlCache) {
            // Returns null when the book has not been parsed yet or its entry was cleared.
            return sXmlCache.get(bookFolder);
        }
    }

    public static void putXmlCache(String bookFolder, PublicationEntity book) {
        synchronized (sXmlCache) {
            // A second put for the same folder replaces the earlier entry.
            sXmlCache.put(bookFolder, book);
        }
    }

    public static void setExternalLogListener(ExternalLogListener l) {
        sExternalLogListener = l;
    }

    /**
     * Resources are looked up in the application's own package, where its R lives.
     */
    public static int getResourceValueByName(Context c, String name, String type) {
        // getIdentifier yields 0 when no resource of that name and type exists, so callers must
        // treat 0 as not found.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public static int getResourceMenu(Context c, String name) {
        return getResourceValueByName(c, name, "menu");
    }

    public static int getResourceId(Context c, String name) {
        return getResourceValueByName(c, name, "id");
    }

    /**
     * A new bitmap with top above bottom; bottom is scaled to top's width. The sources are left
     * as they are.
     */
    public static Bitmap createVerticalCombineImage(Bitmap top, Bitmap bottom) {
        int width = top.getWidth();
        // Keeps bottom's aspect ratio: a 360x200 bottom under a 720-wide top gets 200*720/360 =
        // 400 rows. Integer division drops any fraction.
        int bottomHeight = bottom.getHeight() * width / bottom.getWidth();
        Bitmap result = Bitmap.createBitmap(width, top.getHeight() + bottomHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        // A null source rect draws all of bottom, stretched into the band that starts directly
        // under top.
        canvas.drawBitmap(bottom, null, new Rect(0, top.getHeight(), width, top.getHeight() + bottomHeight), null);
        return result;
    }

    /**
     * Writes the bitmap as JPEG; false on any failure.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        OutputStream out = null;
        try {
            File file = new File(path);
            // Missing parent folders are created so that a new path can be written. If creating
            // them fails, that shows up as the FileOutputStream exception.
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // Quality is 90 out of 100. The result of compress itself is returned, and the finally
            // block still closes the stream.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void toastMessage(String msg) {
        // Uses the application context, so it can be called without an activity reference.
        Toast.makeText(MixPlayerApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastLongMessage(String msg) {
        Toast.makeText(MixPlayerApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }
}
