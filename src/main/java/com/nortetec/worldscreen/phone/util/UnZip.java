/*
 * Extracts a zip archive entry by entry into a destination folder, creating folders as needed,
 * then reports one success flag to an optional listener. The constructor only stores its
 * arguments, and unzip does all the work.
 */
package com.nortetec.worldscreen.phone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a folder, keeping the entries' paths, on the calling thread.
 */
public class UnZip {

    /** Told once the extraction has ended. */
    public interface UnZipListener {
        /** result: true when the file held at least one entry and every entry was extracted. */
        void unzipComplete(boolean result);
    }

    private final String mZipFile;
    private final String mDestDir;
    private final UnZipListener mListener;

    public UnZip(String zipFile, String destDir, UnZipListener listener) {
        mZipFile = zipFile;
        mDestDir = destDir;
        mListener = listener;
    }

    public void unzip() {
        boolean result = false;
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(mZipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            boolean entryRead = false;
            // An IOException part way through leaves the entries already written on disk, while
            // result stays false.
            while ((entry = in.getNextEntry()) != null) {
                entryRead = true;
                File target = new File(mDestDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created because a file entry may come before, or without, the entry
                // for its folder.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // archive, so this loop copies exactly one entry.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
            // a file whose start is no zip entry (a damaged or foreign file) yields none: not unpacked
            result = entryRead;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.close(in);
        }
        // Reached after the stream is closed and on every path, failure included.
        if (mListener != null) {
            mListener.unzipComplete(result);
        }
    }
}
