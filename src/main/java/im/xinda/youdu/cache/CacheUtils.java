/*
 * Static helpers for the cache code: a day stamp that FileCache and WakeupCache build their file
 * names from, MD5 hex hashing with a NUL-padded variant, and a mapping from the default locale to
 * a small integer code. Each method is independent and keeps no state between calls.
 */
package im.xinda.youdu.cache;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CacheUtils {

    /**
     * Formats the current time in the default time zone as yyyy-MM-dd, so each calendar day gives
     * a different cache file name.
     */
    public static String currentDate() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(timestamp);
    }

    // Pads the key with NUL characters to at least 16 chars before hashing.
    public static String hashPadded(String key) {
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        // A key of 16 or more chars is hashed unchanged, while "abc" gets 13 NULs appended first.
        while (builder.length() < 16) {
            builder.append('\0');
        }
        return md5(builder.toString());
    }

    /**
     * Hashes the key's bytes in the platform default charset; on any exception it logs and returns
     * the key itself, so the result is not always a 32-char hex string.
     */
    public static String md5(String key) {
        try {
            MessageDigest e = MessageDigest.getInstance("MD5");
            e.update(key.getBytes());
            return toHex(e.digest());
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return key;
        }
    }

    /**
     * Gives each byte exactly two lowercase hex digits: 255 & b makes the byte unsigned, and a
     * zero high nibble gets a leading "0", e.g. 0x0A gives "0a" and 0xAB gives "ab"; a 16-byte MD5
     * digest becomes 32 chars.
     */
    private static String toHex(byte[] raw) {
        StringBuilder hash = new StringBuilder(40);
        for (byte aRaw : raw) {
            int value = 255 & aRaw;
            if (value >> 4 == 0) {
                hash.append("0");
                hash.append(Integer.toHexString(value));
            } else {
                hash.append(Integer.toHexString(value));
            }
        }
        return hash.toString();
    }

    /**
     * Maps Locale.getDefault().toString() to a code: empty gives 4, exactly "zh_HK" or "zh_TW"
     * gives 2, any other string starting with "zh" (e.g. "zh_CN") gives 1, one starting with "en"
     * gives 3, and everything else gives 4.
     */
    public static int getLanguageCode() {
        String regionCode = Locale.getDefault().toString();
        if (StringUtils.isEmpty(regionCode)) {
            return 4;
        } else if (regionCode.startsWith("zh")) {
            if (regionCode.equals("zh_HK") || regionCode.equals("zh_TW")) {
                return 2;
            }
            return 1;
        } else if (regionCode.startsWith("en")) {
            return 3;
        } else {
            return 4;
        }
    }

}
