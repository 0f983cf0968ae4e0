/*
 * Keeps decoded bitmaps by URL for Volley's ImageLoader in one shared LRU cache, measured in
 * kilobytes and evicting the least recently used when full.
 */
package com.bralara.classmessenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One in-memory bitmap cache for Volley's ImageLoader, sized to an eighth of the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static BitmapCache instance;

    private BitmapCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            // Budget is in KB: a 256 MB heap gives 262144 / 8 = 32768 KB.
            instance = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Counted in KB to match the budget; integer division counts a bitmap under 1024 bytes as
        // zero.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
