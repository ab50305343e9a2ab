package de.calvavio.norcamps.util.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL in memory, using at most a quarter of the heap; the least recently used are
 * dropped first. Safe to use from the loader's pool threads.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /** Null if the URL's bitmap is not (or no longer) cached. */
    public Bitmap get(String url) {
        return cache.get(url);
    }

    /** A failed load (null bitmap) is not cached, so the next request tries again. */
    public void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
