/*
 * Shares one LruCache of decoded page bitmaps, keyed by file path, between reader screens.
 */
package com.nordavex.mixobserver.data;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The reader's cache of large page bitmaps, keyed by the page file's path and limited to an
 * eighth of the heap. It is cleared before another book is opened.
 */
public class BigPageCache {

    private static BigPageCache sInstance = null;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Each entry is counted by its pixel bytes, so the limit is in bytes: with a 256 MB
            // heap limit, up to 32 MB of bitmaps are kept before the least recently used one is
            // evicted.
            return value.getRowBytes() * value.getHeight();
        }
    };

    public static synchronized BigPageCache getInstance() {
        if (sInstance == null)
            sInstance = new BigPageCache();
        return sInstance;
    }

    public Bitmap get(String path) {
        return mCache.get(path);
    }

    public void put(String path, Bitmap bitmap) {
        mCache.put(path, bitmap);
    }

    public void clearCache() {
        mCache.evictAll();
    }
}
