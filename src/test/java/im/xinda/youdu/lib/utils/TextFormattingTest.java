/*
 * Checks the text helpers. StringUtils searches find overlapping and case-insensitive matches and
 * return -1 on a null text or no match. Youdu qrcode URLs yield a type number and an id.
 * FileUtils.formatFileSize writes sizes in units of 1024.
 */
package im.xinda.youdu.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextFormattingTest {
	@Test
	public void searchesFindOverlappingAndCaseInsensitiveMatches() {
		// Matches may overlap: "aa" occurs in "aaa" at 0 and at 1.
		assertEquals(Arrays.asList(0, 1), StringUtils.indexesOf("aa", "aaa"));
		// The search starts at index 2, so it skips the match at 1 and finds the one at 4.
		assertEquals(4, StringUtils.indexOfIgnoreCaseFrom("xABcabc", "ABC", 2));
		assertEquals(1, StringUtils.indexOfIgnoreCase("xABc", "abc"));
		assertEquals(-1, StringUtils.indexOfIgnoreCaseFrom("abcd", "cd", 3));
		// An empty needle matches at the start index itself.
		assertEquals(2, StringUtils.indexOfIgnoreCaseFrom("abcd", "", 2));
		assertEquals(-1, StringUtils.indexOfIgnoreCase(null, "a"));
		assertTrue(StringUtils.isEqualIgnoreCase(null, null));
		assertFalse(StringUtils.isEqualIgnoreCase(null, "a"));
		assertTrue(StringUtils.isEqualIgnoreCase("Ab", "aB"));
	}

	@Test
	public void qrcodeUrlsGiveTheirTypeAndId() {
		assertEquals(1, StringUtils.getQrcodeType("youdu_qrcode://p/123"));
		assertEquals(3, StringUtils.getQrcodeType("youdu_qrcode://monitor/9"));
		assertEquals(-1, StringUtils.getQrcodeType("youdu_qrcode://p"));
		assertEquals("123", StringUtils.getQrcodeId("youdu_qrcode://p/123"));
		assertNull(StringUtils.getQrcodeId("http://x/123"));
		assertTrue(StringUtils.isMeetingUrl("youdu_meeting://1"));
		assertFalse(StringUtils.isServerUrl(""));
	}

	@Test
	public void fileSizesUse1024UnitsWithOneDecimalUpTo100() {
		Locale saved = Locale.getDefault();
		// The US locale makes the decimal separator a dot; finally restores the old locale so
		// later tests keep theirs.
		Locale.setDefault(Locale.US);
		try {
			assertEquals("512 B", FileUtils.formatFileSize(512));
			assertEquals("1.5 KB", FileUtils.formatFileSize(1536));
			// From 100 up the number has no decimal, while 1.5 KB and 2.0 GB, below 100, keep one.
			assertEquals("150 MB", FileUtils.formatFileSize(150L * 1024 * 1024));
			assertEquals("2.0 GB", FileUtils.formatFileSize(2L * 1024 * 1024 * 1024));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
