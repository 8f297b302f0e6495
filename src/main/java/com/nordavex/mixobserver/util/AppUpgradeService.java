/*
 * Fetches the upgrade APK on a worker thread and hands the result back to the main looper. There
 * it either launches the installer or shows a failure toast, then clears the running thread and
 * stops the service. The address falls back to the host plus a fixed path when no download address
 * was set. mDownloadThread is touched only on the main thread, in onStartCommand and in the posted
 * Runnable, and marks a download in progress.
 */
package com.nordavex.mixobserver.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.nordavex.mixobserver.GlobalSettingParameter;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK from GlobalSettingParameter.DOWNLOAD_APP_ADDRESS into
 * GlobalSettingParameter.APP_DOWNLOAD_PATH, with its progress in a notification, then asks the
 * system to install it. Extras: "version_name" (String, names the file) and "force_update"
 * (boolean). On a forced update the callers close every screen right after starting it, so it
 * runs on its own either way, and stops itself when done.
 */
public class AppUpgradeService extends Service {

    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    // Used while the version answer gave no address
    private static final String DEFAULT_DOWNLOAD_PATH = "/app/download/worldscreen.apk";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Thread mDownloadThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One download at a time; a second start while it runs is dropped.
        if (intent == null || mDownloadThread != null) {
            return START_NOT_STICKY;
        }
        final String versionName = intent.getStringExtra("version_name");
        String address = GlobalSettingParameter.DOWNLOAD_APP_ADDRESS;
        if (TextUtils.isEmpty(address)) {
            address = Common.getHost(this) + DEFAULT_DOWNLOAD_PATH;
        }
        final String url = address;
        // Each version name gets its own file under APP_DOWNLOAD_PATH.
        final File apk = new File(GlobalSettingParameter.APP_DOWNLOAD_PATH, "WorldScreenPhone_" + versionName + ".apk");
        mDownloadThread = new Thread("app-upgrade") {
            @Override
            public void run() {
                final boolean success = download(url, apk);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (success) {
                            install(apk);
                        } else {
                            Util.toastMessage(getString(Util.getResourceValueByName(AppUpgradeService.this,
                                    "mix_upgrade_failed", "string")));
                        }
                        // Cleared on the main thread before stopSelf, so a start that arrives
                        // after this point can begin a new download.
                        mDownloadThread = null;
                        stopSelf();
                    }
                });
            }
        };
        mDownloadThread.start();
        return START_NOT_STICKY;
    }

    private boolean download(String url, File apk) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh id each time keeps this notification apart from the others the application
        // shows.
        int notificationId = MixPlayerApplication.generateNotificationID();
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(Util.getResourceValueByName(this, "mix_upgrade_downloading", "string")))
                .setOngoing(true)
                .setProgress(100, 0, false);
        // The notification is ongoing, so it cannot be swiped away during the download; finally
        // cancels it whatever the outcome.
        nm.notify(notificationId, builder.build());

        File tmp = new File(apk.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        try {
            apk.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            // Any status other than 200 leaves success false without reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int total = conn.getContentLength();
                in = conn.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buffer = new byte[16 * 1024];
                int len;
                long done = 0;
                int lastPercent = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Progress in whole percent from the byte count: 5,000,000 of 20,000,000 bytes
                    // gives 25. An unknown length of -1 keeps it at 0, so the bar does not move.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // The notification is updated only when the percent changes, so there are at
                    // most about a hundred updates however small the reads are.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        nm.notify(notificationId, builder.setProgress(100, percent, false).build());
                    }
                }
                out.close();
                out = null;
                // Removes an earlier file of this version before the rename takes its name.
                apk.delete();
                // The APK appears under its final name only after a full copy, so install never
                // sees a partial file.
                success = tmp.renameTo(apk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
            // On success the .tmp was renamed away; otherwise the partial download is removed
            // here.
            tmp.delete();
            nm.cancel(notificationId);
        }
        return success;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        // Needed because a Service has no task of its own to start an Activity in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
