/*
 * Static helpers for the app's files: size a folder, delete files or folders, check an MD5
 * checksum, report free space, write a string into the download folder and unzip an archive.
 * Folders under the app's base folder are built by appending a fixed name to Common.getBasePath(),
 * so that base path must end with a separator. The streams opened here, and the one UnZip opens,
 * are released through close, which swallows close errors.
 */
package com.nortetec.worldscreen.phone.util;

import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static file helpers.
 */
public class FileUtils {

    /** Folder of the app download (Constant.BASE_PATH + "/download/"), relative to Common.getBasePath(). */
    static final String APP_DOWNLOAD_DIR = "download/";

    /** Size of the folder's files in MB; 0 for a missing folder. */
    public static double getDirSize(File dir) {
        // Divides the byte total by 1048576, so 3145728 bytes give 3.0. A plain file yields its
        // own size.
        return sizeOf(dir) / (1024.0 * 1024.0);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for a missing or unreadable path, so such a path counts as 0
        // bytes instead of failing. Subfolders are summed by recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes the file, or the folder with everything in it. A bare file name (the image loader's
     * cache name of an address) is taken from the image cache folder.
     */
    public static void deleteFiles(String path) {
        File file = new File(path);
        // A path with no separator has no parent (a bare cache name, for example), so it is
        // resolved inside the image cache folder rather than the working directory.
        if (file.getParent() == null) {
            file = new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR, path);
        }
        Util.delFolder(file.getPath());
    }

    public static boolean checkFolder(String path) {
        return Util.checkFolder(path);
    }

    public static boolean checkFile(String path) {
        return new File(path).isFile();
    }

    /**
     * True when the file's MD5 equals expectedMd5 (hex, any case); false when the file is missing,
     * expectedMd5 is empty or the file can't be read.
     */
    public static boolean checkMD5(String expectedMd5, String filePath) {
        File file = new File(filePath);
        // A blank expectedMd5 of spaces passes this check, but once trimmed it can never equal 32
        // hex digits, so it also yields false.
        if (expectedMd5 == null || expectedMd5.length() == 0 || !file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            // BigInteger drops leading zero bytes, and signum 1 keeps the value non-negative.
            // %032x pads back to 32 digits, so a digest starting with byte 0x0a still prints as
            // 0a.
            String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            return md5.equalsIgnoreCase(expectedMd5.trim());
        } catch (IOException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } finally {
            close(in);
        }
    }

    /** Deletes everything in the folder except the files whose names end with suffix. */
    public static void deleteFolderExcept(String folder, String suffix) {
        File[] children = new File(folder).listFiles();
        if (children != null) {
            for (File child : children) {
                // A subfolder is removed even when its name ends with the suffix.
                if (!(child.isFile() && child.getName().endsWith(suffix))) {
                    Util.delFolder(child.getPath());
                }
            }
        }
    }

    /** Extracts zipFile into destDir, then tells the listener whether that worked. */
    public static void unzip(String zipFile, String destDir, UnZip.UnZipListener listener) {
        // Runs on the calling thread, so the listener is told before this returns.
        new UnZip(zipFile, destDir, listener).unzip();
    }

    /** Free bytes for this app on the file system of path. */
    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * Writes content (UTF-8) to the file fileName in the app-download folder, which
     * CommonUtils.createNeedCommonFolder creates.
     */
    public static void writeStrToFile(String content, String fileName) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file. If the download folder is missing it
            // throws, the exception is printed, and nothing is written.
            out = new FileOutputStream(new File(Common.getBasePath() + APP_DOWNLOAD_DIR, fileName));
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
