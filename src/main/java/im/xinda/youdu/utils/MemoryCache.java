/*
 * Wraps a support-library LruCache capped at size entries, each counting as one, that evicts the
 * least recently used; get also removes the key when it finds no value.
 */
package im.xinda.youdu.utils;

public class MemoryCache<K,V> {
    private android.support.v4.util.LruCache<K, V> cache;
    private int size;
    public MemoryCache(int size){
        this.size = size;
        cache = new android.support.v4.util.LruCache<K, V>(this.size);
    }
    public void put(K key, V content) {
        cache.put(key,content);
    }

    public V get(K key) {
        V v = cache.get(key);
        if (v == null) {
            cache.remove(key);
        }
        return v;
    }

    public void clear() {
        cache.evictAll();
    }
}
