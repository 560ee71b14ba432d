/*
 * Null-tolerant string helpers: emptiness, case-insensitive equality and search, listing every
 * match position, and parsing URLs with the youdu_qrcode, youdu_meeting and youdu_server schemes.
 * QR-code URLs are read as scheme, then a type segment, then a trailing id segment. getQrcodeType
 * maps the type segment to a number, and getQrcodeId takes the text after the last slash.
 */
package im.xinda.youdu.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() <= 0;
	}

	public static boolean isEqualIgnoreCase(String s1, String s2) {
		return isEqual(s1, s2, true);
	}

	private static boolean isEqual(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			// Two nulls count as equal; a null never equals a non-null string.
			return s1 == null && s2 == null;
		}

		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	public static List<Integer> indexesOf(String subStr, String str) {
		List<Integer> indexes = new ArrayList<>();

		int index = -1;
		while(true) {
			// The search resumes one past the last hit, so overlapping matches are found: "aa" in
			// "aaa" gives [0, 1]. An empty subStr matches at every index from 0 to the length, and
			// the length check ends the loop after the last one.
			index = str.indexOf(subStr, index + 1);
			if(index == -1) {
				break;
			}

			indexes.add(Integer.valueOf(index));
			if(subStr.isEmpty() && index >= str.length()) {
				break;
			}
		}

		return indexes;
	}

	public static boolean isQrcodeUrl(String url) {
		if(isEmpty(url)) {
			return false;
		}

		return url.startsWith("youdu_qrcode://");
	}

	public static boolean isMeetingUrl(String url) {
		if(isEmpty(url)) {
			return false;
		}

		return url.startsWith("youdu_meeting://");
	}

	public static int getQrcodeType(String url) {
		if(isEmpty(url)) {
			return -1;
		}

		StringBuilder sb = new StringBuilder(url);
		sb.delete(0, "youdu_qrcode://".length());
		if(sb.indexOf("/") == -1) {
			return -1;
		}

		sb = sb.delete(sb.indexOf("/"), sb.length());

		String type = sb.toString();

		if("w".equals(type)) {
			return 0;
		} else if("p".equals(type)) {
			return 1;
		} else if ("m".equals(type)) {
           return 2;
		} else if("monitor".equals(type)) {
			return 3;
		}else {
			return -1;
		}
	}

	public static String getQrcodeId(String url) {
		if(isEmpty(url)) {
			return null;
		}

		if(!isQrcodeUrl(url)) {
			return null;
		}

		int index = url.lastIndexOf("/");
		if(index == -1) {
			return null;
		}

		return url.substring(index + 1, url.length());
	}

	public static boolean isServerUrl(String url) {
		if(isEmpty(url)) {
			return false;
		}

		return url.startsWith("youdu_server://");
	}

	public static int indexOfIgnoreCaseFrom(String strVal, String str, int fromIndex) {
		if (strVal == null || str == null) {
			return -1;
		}

		if (fromIndex < 0) {
			fromIndex = 0;
		}

		// One past the last start that leaves room for str: strVal length 5 and str length 2 give
		// 4, so starts 0 to 3 are tried.
		int endLimit = strVal.length() - str.length() + 1;
		if (fromIndex > endLimit) {
			return -1;
		}

		if (str.length() == 0) {
			// An empty str matches at fromIndex, which may equal strVal's length.
			return fromIndex;
		}

		for (int i = fromIndex; i < endLimit; i++) {
			if (strVal.regionMatches(true, i, str, 0, str.length())) {
				return i;
			}
		}
		return -1;

	}

	public static int indexOfIgnoreCase(String strVal, String str) {
		return indexOfIgnoreCaseFrom(strVal, str, 0);
	}
}
