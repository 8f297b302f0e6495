/*
 * Downloads one magazine package over HTTP on its own thread, resuming with a Range request from
 * the byte count saved in the shared MagazineDbWarpper record, and writes it into the record's
 * file while saving progress through DataEngineContext after every chunk. A finished package is
 * unzipped next to itself, then the mix URL is posted to mHandler, which asks DataEngineContext
 * for the resource package. pause(), waitTask() and delete() run on other threads and stop the
 * copy loop by changing mState under mLock; run() then polls the record's state until it reaches
 * an exit state and reports the URL through OnRemoveTaskListener. The task must be constructed on
 * a thread with a Looper, since mHandler is created then.
 */
package com.nortetec.worldscreen.phone.engine.downloadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.util.UnZip;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends Thread {

    DataEngineContext mDataEngineContext;
    private Context mContext;
    private MagazineDbWarpper mMagazineDbWarpper;
    private String mUrl;
    /**
     * Written by run(), pause(), waitTask() and delete(); the copy loop reads it once per chunk
     * inside mLock, and the wait loops read it without the lock, which volatile allows.
     */
    private volatile DownloadState mState;
    private Object mLock;
    /**
     * Set only when the URL equals the record's mix URL; for any other URL it stays null.
     */
    private String mTargetFile;
    private long mFileSize;
    /**
     * Bytes already on disk, and the offset the next write and the Range header start from.
     */
    private long mCompleteSize;
    private OnRemoveTaskListener mRemoveTaskListener;

    public DownloadTask(Context context, String url,
                        MagazineDbWarpper magazine, DataEngineContext dataEngine, OnRemoveTaskListener listener) {
        mState = DownloadState.INIT;
        mLock = new Object();
        mContext = context;
        mMagazineDbWarpper = magazine;
        mUrl = url;
        mDataEngineContext = dataEngine;
        // Only the mix URL takes file name, expected length and saved progress from the record, so
        // a new task for a partly downloaded package resumes where the record left off.
        final String mixUrl = CommonUtils.getValidItemUrl(mContext, mMagazineDbWarpper.OnlineMixPath);

        if (mUrl.equals(mixUrl)) {
            mTargetFile = magazine.fileName;
            mFileSize = magazine.OnlineMixLength;
            mCompleteSize = magazine.downloadSize;
        }
        mRemoveTaskListener = listener;
    }

    public void run() {
        // Logs the start of the transfer together with the record's ItemId.
        EventLog.getInstance().saveEvent("DownloadStart", "36 " + mMagazineDbWarpper.ItemId);
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        RandomAccessFile fileOutputStream = null;
        int percent = 0;
        // From here isDownloading() is true until pause(), waitTask() or delete() changes mState;
        // run() itself never moves it away from DOWNLOADING.
        synchronized (mLock) {
            mState = DownloadState.DOWNLOADING;
        }
        final String mixUrl = CommonUtils.getValidItemUrl(mContext, mMagazineDbWarpper.OnlineMixPath);

        // Records already at or past STATE_DOWNLOAD_PLAY skip the transfer and go straight to the
        // resource package step in the else branch.
        if (mMagazineDbWarpper.state < MagazineContent.Magazine.STATE_DOWNLOAD_PLAY) {
            try {
                URL url = new URL(mUrl);
                // create HttpURLConnection
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Only connecting is limited to 5 s; no read timeout is set, so a stalled stream
                // can block read() indefinitely.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("GET");

                // The Range header has to be set before getContentLength() below, because that
                // call opens the connection. It resumes from mCompleteSize and matches the seek
                // further down; with no known size the download starts again from 0, as below.
                httpURLConnection.setRequestProperty("Range", "bytes=" + (mFileSize > 0 ? mCompleteSize : 0)
                        + "-");

                if (mFileSize <= 0) {
                    // getContentLength() returns an int, and -1 when the server sends no length.
                    mFileSize = httpURLConnection.getContentLength();
                    mCompleteSize = 0;
                    if (mUrl.equals(mixUrl)) {
                        mMagazineDbWarpper.MixLength = mFileSize;
                        mMagazineDbWarpper.downloadSize = mCompleteSize;
                        // mCompleteSize was just set to 0, so this progress is 0.
                        mMagazineDbWarpper.downloadProgress = (int) (mCompleteSize * 100 / mFileSize);
                    }
                    mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);

                }

                File checkFile = new File(mTargetFile);

                // When starting from zero, a leftover file longer than the expected size is
                // removed; a shorter or equal one is kept and overwritten from byte 0.
                if (mCompleteSize == 0) {
                    if (checkFile.exists() && checkFile.length() > mFileSize) {
                        FileUtils.deleteFiles(mTargetFile);
                    }
                }

                if (!checkFile.exists()) {
                    File fileDir = checkFile.getParentFile();
                    fileDir.mkdirs();
                    checkFile.createNewFile();
                }

                // A package whose MD5 already matches MixOnlineVersion is not fetched again and
                // goes straight to unzipping.
                if (mUrl.equals(mixUrl) && FileUtils.checkMD5(mMagazineDbWarpper.MixOnlineVersion, mTargetFile)) {
                    // file exists, do unzip
                    unZip();
                } else {
                    // Start of the 5 s window checked by the percent counter below.
                    long outputTime = System.currentTimeMillis();

                    // "rwd" writes file content to storage synchronously, so the bytes counted in
                    // mCompleteSize are on disk before progress is saved.
                    fileOutputStream = new RandomAccessFile(mTargetFile, "rwd");
                    // A server that ignores the Range header sends the whole file, so it is
                    // written from the first byte.
                    if (mCompleteSize > 0 && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        mCompleteSize = 0;
                    }
                    // Example: resuming at 3,000,000 bytes with a 206 reply, writing starts at
                    // byte 3,000,000; after a 200 reply mCompleteSize was reset and it starts at
                    // 0.
                    fileOutputStream.seek(mCompleteSize);

                    inputStream = httpURLConnection.getInputStream();
                    int size = 16 * 1024;
                    byte[] buffer = new byte[size];
                    int length;

                    // Set again because mFileSize may have come from the record rather than from
                    // the server.
                    if (mUrl.equals(mixUrl)) {
                        mMagazineDbWarpper.MixLength = mFileSize;
                    }

                    while ((length = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                        mCompleteSize += length;

                        if (mUrl.equals(mixUrl)) {
                            mMagazineDbWarpper.downloadSize = mCompleteSize;
                            // Example: 4,500,000 of 9,000,000 bytes gives 4,500,000 * 100 /
                            // 9,000,000 = 50.
                            mMagazineDbWarpper.downloadProgress = (int) (mCompleteSize * 100 / mFileSize);
                        }
                        // pause() and delete() take the same lock, so a request is seen at the
                        // next chunk boundary and never halfway through this bookkeeping.
                        synchronized (mLock) {
                            if (mState == DownloadState.PAUSE
                                    || mState == DownloadState.DELETE) {
                                if (mState == DownloadState.PAUSE) {
                                    if (mUrl.equals(mixUrl) && mMagazineDbWarpper.state >= MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD) {
                                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
                                    }
                                    mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
                                }
                                break;
                            }
                            // update db when download is completed
                            if (mCompleteSize == mFileSize && mCompleteSize > 0) {
                                if (mUrl.equals(mixUrl)) {
                                    mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_FINISH;
                                    mDataEngineContext
                                            .updateMagazineInfo(mMagazineDbWarpper);
                                }
                            } else {
                                if (mUrl.equals(mixUrl)) {
                                    // A state of 3 written to this record (paused or failed)
                                    // stops the loop.
                                    if (mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE) {
                                        break;
                                    } else {
                                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_ING;
                                    }
                                }
                            }
                            // The record is saved once per chunk of at most 16 KiB, whether the
                            // download finished or not.
                            mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);

                            // Example for a 9,000,000-byte file: the first chunk lifts percent
                            // from 0 to 1; at 900,000 bytes the tenths count 900,000 * 10 /
                            // 9,000,000 = 1 equals percent, so it becomes 2; five seconds without
                            // such a match also add one.
                            if (percent == 0 ||
                                    mCompleteSize * 10 / mFileSize == percent ||
                                    System.currentTimeMillis() - outputTime >= 5000) {
                                percent++;
                                outputTime = System.currentTimeMillis();
                            }

                        }

                    }

                    synchronized (mLock) {
                        if (mState != DownloadState.PAUSE && mState != DownloadState.DELETE) {
                            // This returns with state 3 when the stream ended short of the full
                            // size, or when state 3 stopped the loop. The finally block still runs.
                            if (mCompleteSize != mFileSize || mCompleteSize <= 0) {
                                if (mUrl.equals(mixUrl)) {
                                    mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE;
                                }
                                mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
                                return;
                            }

                            // unZip() runs while mLock is held, so pause(), waitTask(), delete()
                            // and isDownloading() block until it returns.
                            if (mUrl.equals(mixUrl)) {
                                unZip();
                            } else {

                                if (mUrl.equals(mixUrl)) {
                                    mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_ERROR;
                                }
                                // For a URL other than the mix URL only the record is saved.
                                mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including connection and file errors, leaves the mix record in a
                // pause state with its saved downloadSize, so a new task can resume from there.
                e.printStackTrace();
                if (mUrl.equals(mixUrl)) {
                    if (mMagazineDbWarpper.state >= MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD) {
                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
                    } else {
                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE;
                    }
                }
                mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
            } finally {
                // wait until the magazine reaches a final state or the task is stopped
                while (mUrl.equals(mixUrl) &&
                        mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PLAY
                        && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE
                        && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_ERROR
                        && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD
                        && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR
                        && mState != DownloadState.DELETE
                        && mState != DownloadState.PAUSE
                        && MixPlayerApplication.getInstance().mbDownloadState) {
                    // pause(), the catch block and unZip() write some of these exit states; after
                    // the early return above the state is already STATE_DOWNLOAD_PAUSE and polling
                    // ends at once; an interrupt is only logged and polling goes on.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The task is reported only in one of the four listed states; a record ending in
                // STATE_DOWNLOAD_ERROR is not reported here.
                if (mRemoveTaskListener != null && mMagazineDbWarpper.state > MagazineContent.Magazine.STATE_DOWNLOAD_INIT &&
                        (mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PLAY
                                || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE
                                || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD
                                || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR))
                    mRemoveTaskListener.onRemoveTask(mUrl);

                // Stream, file and connection are closed only after the wait loop, so they stay
                // open while the record state is being polled.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The package is already in place, so the record is marked as being read while
            // downloading and the resource package request is posted directly.
            mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD;
            mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
            // handleMessage runs on the Looper of the thread that built this task, not on this
            // download thread.
            mHandler.sendMessage(mHandler.obtainMessage(1, mUrl));

            // wait until the magazine reaches a final state or the task is stopped
            while (mUrl.equals(mixUrl) &&
                    mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PLAY
                    && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE
                    && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD
                    && mMagazineDbWarpper.state != MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR
                    && mState != DownloadState.DELETE
                    && mState != DownloadState.PAUSE
                    && MixPlayerApplication.getInstance().mbDownloadState) {
                // Same polling as in the finally block, except that STATE_DOWNLOAD_ERROR does not
                // end it.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Unlike the download path, no check against STATE_DOWNLOAD_INIT is made before
            // reporting.
            if (mRemoveTaskListener != null && (mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PLAY
                    || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE
                    || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD
                    || mMagazineDbWarpper.state == MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR))
                mRemoveTaskListener.onRemoveTask(mUrl);
        }


    }


    /**
     * Created by the field initializer during construction, so it binds to the constructing
     * thread's Looper; any message is handled the same way, whatever its what value.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String url = (String) msg.obj;
            boolean result = mDataEngineContext.downLoadMagazineResourcePackage(
                    MixPlayerApplication.getInstance(), url, mMagazineDbWarpper);
            // A failed resource package request removes the task right away instead of waiting for
            // the polling loop.
            if (!result) {
                mRemoveTaskListener.onRemoveTask(url);
            }
        }
    };

    /**
     * The record is saved and mState becomes PAUSE under mLock, so the loop sees both changes
     * together.
     */
    public void pause() {
        final String mixUrl = CommonUtils.getValidItemUrl(mContext, mMagazineDbWarpper.OnlineMixPath);

        synchronized (mLock) {
            // Only the mix URL's record changes state; records at or past
            // STATE_DOWNLOAD_ING_ONREAD get the ONREAD pause.
            if (mUrl.equals(mixUrl)) {
                //pause both queue download and normal download
                if (mMagazineDbWarpper.state >= MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD) {
                    mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
                } else {
                    mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE;
                }
            }
            if (mMagazineDbWarpper != null && mDataEngineContext != null)
                mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
            // Also ends both polling loops in run(), since PAUSE is one of their exit conditions.
            mState = DownloadState.PAUSE;
        }

    }

    /**
     * Stops the copy loop like pause(), but sets mState before the record changes and writes the
     * wait state outside mLock, saving only id and state through updateMagazineState.
     */
    public void waitTask() {
        synchronized (mLock) {
            mState = DownloadState.PAUSE;
        }
        final String mixUrl = CommonUtils.getValidItemUrl(mContext, mMagazineDbWarpper.OnlineMixPath);
        if (mUrl.equals(mixUrl)) {
            if (mMagazineDbWarpper.state >= MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD) {
                mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD;
            } else {
                mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT;
            }
        }

        if (mMagazineDbWarpper != null && mDataEngineContext != null)
            mDataEngineContext.updateMagazineState(mMagazineDbWarpper.id, mMagazineDbWarpper.state);
    }

    public void delete(boolean isDownloadComplete, MagazineDbWarpper magazineDbWarpper) {
        synchronized (mLock) {
            // A finished download keeps its current mState; otherwise DELETE stops the copy loop
            // at its next chunk without saving, and ends the polling loops.
            if (!isDownloadComplete) {
                mState = DownloadState.DELETE;
            }
        }
    }

    public boolean isDownloading() {
        boolean isDownloading;
        synchronized (mLock) {
            // True only while mState is DOWNLOADING, read under the same lock that the control
            // methods use.
            isDownloading = mState == DownloadState.DOWNLOADING;
        }
        return isDownloading;
    }

    /**
     * INIT is set by the constructor, DOWNLOADING by run(), PAUSE by pause() and waitTask(),
     * DELETE by delete().
     */
    private enum DownloadState {
        INIT, DOWNLOADING, PAUSE, DELETE
    }

    private void unZip() {
        final String mixUrl = CommonUtils.getValidItemUrl(mContext, mMagazineDbWarpper.OnlineMixPath);

        if (mUrl.equals(mixUrl)) {
            // The record shows unzipping before any file work starts.
            mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR;
        }
        mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
        File zipPackage = new File(mTargetFile);
        String unzipHomePath = zipPackage.getParent();
        // The folder holding the package is cleared first, passing the .zip suffix so the package
        // itself is kept, and the package is then unpacked into that same folder.
        FileUtils.deleteFolderExcept(unzipHomePath, ".zip");
        FileUtils.unzip(mTargetFile, unzipHomePath, new UnZip.UnZipListener() {
            @Override
            public void unzipComplete(boolean result) {
                if (result) {
                    File file = new File(mTargetFile);
                    // The package is deleted once unpacked, so a later run finds no file for the
                    // MD5 shortcut.
                    file.delete();
                    if (mUrl.equals(mixUrl)) {
                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD;
                        mMagazineDbWarpper.lastReadTime = System.currentTimeMillis();
                        mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
                        // Hands over to mHandler, which requests the resource package; polling in
                        // run() continues until a later state such as STATE_DOWNLOAD_PLAY is
                        // written.
                        mHandler.sendMessage(mHandler.obtainMessage(1, mUrl));
                    }
                } else {
                    if (mUrl.equals(mixUrl)) {
                        // A failed unzip sets STATE_DOWNLOAD_UNRAR_ERROR, which ends the polling
                        // in run() and leads to the task being reported.
                        mMagazineDbWarpper.state = MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR;
                    }
                    mDataEngineContext.updateMagazineInfo(mMagazineDbWarpper);
                }
            }
        });
    }

    public MagazineDbWarpper getDownloadMagazineInfo() {
        // Returns the same record object that run() keeps updating, not a copy.
        return mMagazineDbWarpper;
    }

    /**
     * Called with the task's URL at the end of run() and when the resource package request fails
     * in mHandler.
     */
    public interface OnRemoveTaskListener {
        void onRemoveTask(String url);
    }

}
