/*
 * Lets screens follow a book download: DownloadManager calls every registered listener with start,
 * with per-file progress and with one ending event.
 */
package com.nordavex.mixobserver.download;

/**
 * Events of a book's resource download, delivered on the main thread. The id is the one the
 * book was read with (the magazine's folder).
 */
public interface DownloadBookListener {

    /**
     * curCount counts the files now present, whether downloaded or already on disk, out of the
     * book's distinct resources.
     */
    void onDownloadBookProgress(String id, int curCount, int totalCount);

    void onDownloadBookPageProgress(String id, int downByteCount, int totalCount, int curCount, int totalPage);

    void onDownloadBookComplete(String id);

    void onDownloadBookStart(String bookId);

    /**
     * errorCode: 1 network or file error, 2 storage full.
     */
    void onDownloadBookFailure(String id, int errorCode);

    void onDownloadBookCancel(String id, boolean isManual);
}
