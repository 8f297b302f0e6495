/*
 * Runs a book's resource download on a BookTask thread, at most one at a time, and reports to the
 * listeners by posting to the main looper. A task ends exactly once, through halt. cancel (called
 * by a new start or by a user stop) and finish (called by the task on success or error) both halt
 * the task, and only the caller whose halt returns true reports. A completion after a cancel, or a
 * cancel after a completion, therefore stays silent. getPublicationEntity serves the reader and
 * the download alike.
 */
package com.nordavex.mixobserver.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordavex.mixobserver.entity.PublicationEntity;
import com.nordavex.mixobserver.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the resources a book's MIX.xml lists that are not in the book folder yet, from
 * urlRoot + their relative path, one book at a time on a background thread. Every listener
 * hears start, progress and exactly one of complete, failure or cancel, on the main thread.
 */
public class DownloadManager {

    public static final int ERROR_DOWNLOAD = 1;
    public static final int ERROR_STORAGE_FULL = 2;

    private static DownloadManager sInstance = null;

    // Duplicates are kept: each added listener hears every event
    private final List<DownloadBookListener> mListeners = new CopyOnWriteArrayList<DownloadBookListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BookTask mCurTask = null;

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null)
            sInstance = new DownloadManager();
        return sInstance;
    }

    public void addBookListenerQueue(DownloadBookListener l) {
        mListeners.add(l);
    }

    /**
     * The book in path + folder + "/MIX.xml", read through Util's cache; null when it is missing
     * or cannot be read.
     */
    public static PublicationEntity getPublicationEntity(String id, String path, String folder) {
        // path must end with a separator, because folder is appended directly: "/sd/books/" +
        // "mag1".
        String bookFolder = path + folder;
        File mixFile = new File(bookFolder, PublicationEntity.MIX_FILE_NAME);
        if (!mixFile.isFile())
            return null;
        PublicationEntity book = Util.getXmlCache(bookFolder);
        // The book is parsed again when nothing is cached, when MIX.xml changed since it was
        // parsed, or when it was cached under another id; a failed parse is not cached and returns
        // null.
        if (book == null || book.lastModified != mixFile.lastModified() || !id.equals(book.id)) {
            book = PublicationEntity.parse(id, bookFolder);
            if (book != null)
                Util.putXmlCache(bookFolder, book);
        }
        return book;
    }

    /**
     * Starts downloading the book's missing resources; a book still downloading is stopped first
     * (reported as a cancel that is not manual).
     */
    public static void startBookResDownload(Context context, PublicationEntity book, String urlRoot) {
        DownloadManager manager = getInstance();
        // Holding the manager's lock across cancel and start keeps two starts from both running:
        // the second start halts the first one's task before installing its own.
        synchronized (manager) {
            manager.cancel(false, true, false);
            manager.mCurTask = manager.new BookTask(book, urlRoot);
            manager.mCurTask.start();
        }
    }

    /**
     * A user's stop: listeners hear onDownloadBookCancel(id, true).
     */
    public void cancelCurBookResDownload() {
        cancel(true, true, false);
    }

    /**
     * Stops the current book without a manual cancel, e.g. while the download queue is reordered.
     *
     * @param isWait   wait (up to a few seconds) until its thread has ended
     * @param isNotify tell the listeners (onDownloadBookCancel(id, false))
     */
    public void cancelCurBookResDownload(boolean isWait, boolean isNotify) {
        cancel(false, isNotify, isWait);
    }

    private void cancel(boolean isManual, boolean isNotify, boolean isWait) {
        BookTask task;
        synchronized (this) {
            task = mCurTask;
            // The field is cleared before halt, so a later cancel finds nothing. When halt returns
            // false, the task had already finished or failed and no cancel is reported.
            mCurTask = null;
            if (task == null || !task.halt())
                return;
        }
        if (isNotify)
            postCancel(task.mBook.id, isManual);
        if (isWait) {
            try {
                // join gives up after 3000 ms, so a thread still busy after that is left to end on
                // its own.
                task.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the task with complete or failure unless it was stopped first; true when it ended here.
     */
    private synchronized boolean finish(BookTask task) {
        // finish shares halt with cancel, so whichever marks the task first decides whether the
        // listeners hear complete, failure or cancel.
        if (!task.halt())
            return false;
        // The current task is cleared only if no newer task has replaced it in the meantime.
        if (mCurTask == task)
            mCurTask = null;
        return true;
    }

    private void postCancel(final String id, final boolean isManual) {
        mMainHandler.post(new Runnable() {
            public void run() {
                for (DownloadBookListener l : mListeners)
                    l.onDownloadBookCancel(id, isManual);
            }
        });
    }

    private class BookTask extends Thread {
        private final PublicationEntity mBook;
        private final String mUrlRoot;
        private boolean mStopped = false;
        /**
         * Volatile because halt reads it from another thread to disconnect a running request.
         */
        private volatile HttpURLConnection mConnection = null;

        BookTask(PublicationEntity book, String urlRoot) {
            super("book-res-" + book.id);
            mBook = book;
            mUrlRoot = urlRoot;
        }

        /**
         * Marks the task ended; false when it had ended already. A running request is aborted.
         */
        synchronized boolean halt() {
            if (mStopped)
                return false;
            mStopped = true;
            // The field is read once, since fetch may clear it at any moment.
            HttpURLConnection conn = mConnection;
            if (conn != null)
                conn.disconnect();
            return true;
        }

        synchronized boolean isStopped() {
            return mStopped;
        }

        @Override
        public void run() {
            final String id = mBook.id;
            List<String> resources = mBook.getResources();
            // total counts distinct resources, including those already on disk. With 10 files of
            // which 7 exist, the events come as 1 of 10, 2 of 10 and so on, and seven of them need
            // no download.
            final int total = resources.size();
            mMainHandler.post(new Runnable() {
                public void run() {
                    for (DownloadBookListener l : mListeners)
                        l.onDownloadBookStart(id);
                }
            });
            int done = 0;
            for (String res : resources) {
                // Checked before each file, so a stop between files ends the loop; the cancel has
                // already decided whether anything was reported.
                if (isStopped())
                    return;
                File file = new File(mBook.bookDir + res);
                if (!file.exists()) {
                    // A file that exists is skipped, which holds up because fetch only renames
                    // complete downloads into place.
                    final int error = fetch(mUrlRoot + res, file);
                    if (error != 0) {
                        // If a cancel halted the task first, the failure is dropped, and the
                        // listeners hear only the cancel's outcome.
                        if (finish(this)) {
                            mMainHandler.post(new Runnable() {
                                public void run() {
                                    for (DownloadBookListener l : mListeners)
                                        l.onDownloadBookFailure(id, error);
                                }
                            });
                        }
                        return;
                    }
                }
                final int count = ++done;
                // Posted under the task's lock, so no progress follows a cancel
                synchronized (this) {
                    // This check also covers fetch returning 0 after a stop: no file was written,
                    // and the task ends here without counting it.
                    if (mStopped)
                        return;
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            for (DownloadBookListener l : mListeners)
                                l.onDownloadBookProgress(id, count, total);
                        }
                    });
                }
            }
            // Reached once every resource is present; finish returns false only if a cancel came
            // in after the last progress.
            if (finish(this)) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        for (DownloadBookListener l : mListeners)
                            l.onDownloadBookComplete(id);
                    }
                });
            }
        }

        /**
         * Downloads url into file through a ".tmp" file, so a file that exists is complete.
         * Returns 0, ERROR_DOWNLOAD or ERROR_STORAGE_FULL.
         */
        private int fetch(String url, File file) {
            File tmp = new File(file.getPath() + ".tmp");
            InputStream in = null;
            OutputStream out = null;
            try {
                File dir = file.getParentFile();
                dir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // The connection is published before the stop check. A halt after this line
                // disconnects it, and a halt before it is caught by isStopped.
                mConnection = conn;
                // Returns 0, not an error, so the caller's stop check, not the failure path, ends
                // the task.
                if (isStopped())
                    return 0;
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return ERROR_DOWNLOAD;
                // getContentLength is -1 when the server sends no length, so the copy goes ahead;
                // only a known size larger than the usable space counts as storage full.
                if (conn.getContentLength() > dir.getUsableSpace())
                    return ERROR_STORAGE_FULL;
                in = conn.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buffer = new byte[16 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                out = null;
                // After a successful rename the .tmp no longer exists, so the delete in finally
                // removes only partial files.
                return tmp.renameTo(file) ? 0 : ERROR_DOWNLOAD;
            } catch (IOException e) {
                e.printStackTrace();
                String msg = String.valueOf(e.getMessage());
                // The message text is the only sign of a full disk here; String.valueOf turns a
                // null message into "null", so contains cannot throw.
                return msg.contains("ENOSPC") || msg.contains("No space") ? ERROR_STORAGE_FULL : ERROR_DOWNLOAD;
            } finally {
                mConnection = null;
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tmp.delete();
            }
        }
    }
}
