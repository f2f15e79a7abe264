/*
 * Holds one shared, lazily built LRU bitmap cache for the image loader, sized in kilobytes, which
 * release empties and drops.
 */
package com.zeus.net.request;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache: an LRU of bitmaps by URL, an eighth of the heap in size.
 */
class BitmapCache implements ImageLoader.ImageCache {
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // With a 256 MB heap limit: 268435456 / 1024 / 8 = 32768 KB of budget.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must be in the same unit as the budget; a 1080×1920 ARGB_8888 bitmap is 8294400
                // bytes, counted as 8100 KB.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    static synchronized ImageLoader.ImageCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    static synchronized void release() {
        if (instance != null) {
            // Emptied before being dropped, so the next getInstance starts with a new, empty
            // cache.
            instance.cache.evictAll();
            instance = null;
        }
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
