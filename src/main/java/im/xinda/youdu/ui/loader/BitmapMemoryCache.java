/*
 * Keeps decoded bitmaps in an LRU cache keyed by string and weighed in bytes. Writes are
 * synchronized, and getBitmap drops entries whose bitmap has been recycled, so callers never get a
 * recycled bitmap back.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapMemoryCache {
    private LruCache<String, Bitmap> cache;

    BitmapMemoryCache(int cacheSize) {
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry weighs its pixel bytes plus two bytes per key character, so cacheSize
                // is a byte budget.
                return bitmap.getByteCount() + key.length() * 2;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }
        };
    }

    protected synchronized void removeBitmap(String key) {
        cache.remove(key);
    }

    protected synchronized void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
    }

    /**
     * Not synchronized itself; a missing or recycled entry is removed through the synchronized
     * removeBitmap.
     */
    protected Bitmap getBitmap(String key) {
        Bitmap result = cache.get(key);
        if (result == null || result.isRecycled()) {
            removeBitmap(key);
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return cache.toString();
    }

    public synchronized void clearAll() {
        cache.evictAll();
        System.runFinalization();
    }

    public synchronized void trimToPercent(int percent) {
        if (percent >= 0 && percent <= 100) {     //对于小于0 或 大于100的情况不做处理
            // Example: 4000 bytes in use and percent 25 trims to (4000/100)*75 = 3000 bytes. The
            // division comes first, so below 100 bytes the target is 0 and the cache empties.
            cache.trimToSize((cache.size() / 100) * (100 - percent));
            System.runFinalization();
        }
    }
}
