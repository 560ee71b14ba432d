/*
 * Checks CacheUtils' MD5 hex hashing, the padding of short keys before hashing, and the language
 * code chosen for the default locale.
 */
package im.xinda.youdu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {
	@Test
	public void keysHashToZeroPaddedHexAndShortKeysArePadded() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CacheUtils.md5("abc"));
		// "abc" is padded with 13 NUL characters to a length of 16 before hashing; a key that is
		// already 16 long is hashed unchanged.
		assertEquals(CacheUtils.md5("abc\0\0\0\0\0\0\0\0\0\0\0\0\0"), CacheUtils.hashPadded("abc"));
		assertNotEquals(CacheUtils.md5("abc"), CacheUtils.hashPadded("abc"));
		assertEquals(CacheUtils.md5("0123456789abcdef"), CacheUtils.hashPadded("0123456789abcdef"));
	}

	@Test
	public void languageCodeFollowsTheDefaultLocale() {
		Locale saved = Locale.getDefault();
		try {
			int[] codes = new int[4];
			Locale[] locales = {Locale.TAIWAN, Locale.CHINA, Locale.US, Locale.FRANCE};
			for (int i = 0; i < locales.length; i++) {
				Locale.setDefault(locales[i]);
				codes[i] = CacheUtils.getLanguageCode();
			}
			assertEquals("[2, 1, 3, 4]", java.util.Arrays.toString(codes));
		} finally {
			// Restores the saved locale so later tests see the original default.
			Locale.setDefault(saved);
		}
	}
}
