package im.xinda.youdu.stubs;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native library's file cryptography (the static CipherHttp helpers). The format
 * is the stand-in's own: "YDSF" magic, a random 16-byte IV, then AES/CBC/PKCS5 of the content with
 * the SHA-256 of the key string as AES key. File ids are the MD5 hex of the plain content.
 */
final class FileCrypto {
    private static final byte[] MAGIC = "YDSF".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private FileCrypto() {
    }

    static byte[] encrypt(byte[] plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[MAGIC.length + iv.length + body.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        System.arraycopy(iv, 0, out, MAGIC.length, iv.length);
        System.arraycopy(body, 0, out, MAGIC.length + iv.length, body.length);
        return out;
    }

    /** Returns null when data is not in this format or the key is wrong. */
    static byte[] decrypt(byte[] data, String key) {
        if (!isEncrypted(data)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key),
                    new IvParameterSpec(data, MAGIC.length, 16));
            return cipher.doFinal(data, MAGIC.length + 16, data.length - MAGIC.length - 16);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static boolean isEncrypted(byte[] data) {
        return data != null && data.length >= MAGIC.length + 32
                && Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(content);
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /** Content of the first entry, or null when data holds no zip entry. */
    static byte[] unzip(byte[] data) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            if (zis.getNextEntry() == null) {
                return null;
            }
            return readAll(zis);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static byte[] read(String path) {
        try {
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    static boolean write(String path, byte[] data) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the static CipherHttp helpers ----

    static boolean encryptFile(String src, String dst, String key) {
        byte[] plain = read(src);
        try {
            return plain != null && write(dst, encrypt(plain, key));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static boolean decryptFile(String src, String dst, String key) {
        byte[] plain = decrypt(read(src), key);
        return plain != null && write(dst, plain);
    }

    static byte[] decryptFileToBinary(String src, String key) {
        return decrypt(read(src), key);
    }

    /** The id of a file: the MD5 hex of its bytes. */
    static String fileId(String path) {
        byte[] data = read(path);
        return data == null ? null : md5Hex(data);
    }

    static boolean zipAndEncryptFile(String src, String dst, String key) {
        byte[] plain = read(src);
        try {
            return plain != null && write(dst, encrypt(zip(new File(src).getName(), plain), key));
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    static String zipAesBase64(String text, String key) {
        try {
            byte[] zipped = zip("text", text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypt(zipped, key), Base64.NO_WRAP);
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    static boolean decryptAndUnzipFile(String src, String dst, String key) {
        byte[] zipped = decrypt(read(src), key);
        try {
            byte[] plain = zipped == null ? null : unzip(zipped);
            return plain != null && write(dst, plain);
        } catch (IOException e) {
            return false;
        }
    }
}
