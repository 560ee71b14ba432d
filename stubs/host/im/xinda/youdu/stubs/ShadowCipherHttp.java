package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.CipherHttp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for the native static file helpers of CipherHttp; the work is
 * done by FileCrypto in the stand-in's own format.
 */
@Implements(CipherHttp.class)
public class ShadowCipherHttp {

    @Implementation
    protected static boolean EncryptFile(String src, String dst, String key) {
        return FileCrypto.encryptFile(src, dst, key);
    }

    @Implementation
    protected static boolean DecryptFile(String src, String dst, String key) {
        return FileCrypto.decryptFile(src, dst, key);
    }

    @Implementation
    protected static byte[] DecryptFileToBinary(String src, String key) {
        return FileCrypto.decryptFileToBinary(src, key);
    }

    @Implementation
    protected static String EncryptKey() {
        return FileCrypto.newKey();
    }

    @Implementation
    protected static String FileId(String src) {
        return FileCrypto.fileId(src);
    }

    @Implementation
    protected static String FileIdFromBinary(byte[] data) {
        return data == null ? null : FileCrypto.md5Hex(data);
    }

    @Implementation
    protected static boolean ZipAndEncryptFile(String file1, String file2, String key) {
        return FileCrypto.zipAndEncryptFile(file1, file2, key);
    }

    @Implementation
    protected static String ZipAesBase64(String src, String key) {
        return FileCrypto.zipAesBase64(src, key);
    }

    @Implementation
    protected static boolean DecryptAndUnzipFile(String src, String dst, String key) {
        return FileCrypto.decryptAndUnzipFile(src, dst, key);
    }
}
