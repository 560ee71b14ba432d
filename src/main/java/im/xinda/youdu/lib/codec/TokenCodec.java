package im.xinda.youdu.lib.codec;

import android.util.Base64;

/**
 * Login tokens handed over by other apps are Base64 text (standard or URL-safe alphabet).
 */
public class TokenCodec {

    public static byte[] decode(String token) {
        String standard = token.trim().replace('-', '+').replace('_', '/');
        return Base64.decode(standard, Base64.DEFAULT);
    }
}
