/*
 * Checks MemoryCache with room for two: reading a makes b the least recently used, so putting c
 * evicts b, and clear empties the cache.
 */
package im.xinda.youdu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoryCacheTest {
	@Test
	public void evictsTheLeastRecentlyUsedEntryAndClears() {
		MemoryCache<String, String> cache = new MemoryCache<>(2);
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		cache.put("c", "3");
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));
		cache.clear();
		assertNull(cache.get("a"));
	}
}
