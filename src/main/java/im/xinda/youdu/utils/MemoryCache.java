package im.xinda.youdu.utils;

public class MemoryCache<K,V> {
    private android.support.v4.d.g<K, V> cache;
    private int size;
    /**
     * The size is passed once to the backing cache, and the field is not read again.
     */
    public MemoryCache(int size){
        this.size = size;
        cache = new android.support.v4.d.g<K, V>(this.size);
    }
    public void put(K key, V content) {
        cache.a(key,content);
    }

    public V get(K key) {
        V v = cache.a(key);
        if (v == null) {
            cache.b(key);
        }
        return v;
    }

    public void clear() {
        cache.a();
    }
}
