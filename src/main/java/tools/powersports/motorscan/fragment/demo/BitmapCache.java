/*
 * Holds one LruCache created by initialize, which must run before getInstance returns anything but
 * null. Entries are weighed in kilobytes, so once their total passes the limit, the least recently
 * used bitmaps are evicted.
 */
package tools.powersports.motorscan.fragment.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of the demo pictures, keyed by String.valueOf(drawable id).
 */
public class BitmapCache {
    private static BitmapCache sInstance;
    private LruCache<String, Bitmap> mMemoryCache;

    private BitmapCache() {
        // Sized in kilobytes: an eighth of the memory available to the VM.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A bitmap under 1 KB counts as 0 toward the limit.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
    }

    public static synchronized BitmapCache getInstance() {
        return sInstance;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        // An entry already stored under the key is kept, not replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
