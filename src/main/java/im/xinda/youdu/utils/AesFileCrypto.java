/*
 * Encrypts a file into a copy and decrypts a file into memory with AES. Both directions use one
 * key whose bytes are cached in a static field on first use. encryptFile streams the source
 * through a CipherInputStream into the copy. decryptFile feeds the file's bytes through a
 * CipherOutputStream into a byte array, so it reverses what encryptFile wrote when both see the
 * same cached key.
 */
package im.xinda.youdu.utils;

import im.xinda.youdu.lib.xutils.common.IOUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCrypto {
    /**
     * Filled once by getKeyBytes and then reused by every later call, whatever string that call
     * passes.
     */
    private static byte[] key;
    // AES加密文件
    public static boolean encryptFile(String inputPath, String copyPath) {
        try {
            File inputFile = new File(inputPath);
            File copyFile = new File(copyPath);

            // A missing input, or a path that is a directory, counts as success and creates no
            // copy.
            if (!inputFile.exists() || !inputFile.isFile()) {
                return true;
            }

            // Creates any missing parent folders of the copy; a copy path without a parent makes
            // getParentFile return null, and the outer catch then returns false.
            if(!copyFile.getParentFile().exists()) {
                copyFile.getParentFile().mkdirs();
            }

            copyFile.createNewFile();

            InputStream is = null;
            OutputStream os = null;

            try
            {
                is = new FileInputStream(inputFile);
                os = new FileOutputStream(copyFile);

                byte[] encodedKey = getKeyBytes("AES_KEY_16_BYTES");

                SecretKeySpec key =  new SecretKeySpec(encodedKey, "AES");

                // Plain AES selects the provider's default mode and padding; decryptFile asks for
                // the same transformation, so the two stay compatible.
                Cipher  cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                CipherInputStream cis = new CipherInputStream(is, cipher);
                byte[] buffer = new byte[1024];
                int r;
                // Each read returns bytes that are already encrypted; the cipher's final block
                // arrives only once the source is exhausted.
                while ((r = cis.read(buffer)) != -1) {
                    os.write(buffer, 0, r);
                    os.flush();
                }
                os.close();
                cis.close();
                is.close();
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                IOUtil.closeQuietly(is);
                IOUtil.closeQuietly(os);
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // AES解密文件
    public static byte[] decryptFile(String path){
        FileInputStream fis = null;
        try{
            File file = new File(path);
            fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] encodedKey = getKeyBytes("AES_KEY_16_BYTES");
            SecretKeySpec key =  new SecretKeySpec(encodedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            byte[] bytes = new byte[1024];
            int len;
            // Decrypted bytes collect in bos, and the last block is produced only when cos is
            // closed, so the array is read after that call.
            while ((len = fis.read(bytes))!=-1){
                cos.write(bytes,0,len);
                cos.flush();

            }
            cos.close();
            bos.close();
            fis.close();
            return  bos.toByteArray();

        }catch (Exception e){
            // Any exception while reading or decrypting yields null rather than a partial array.
            return null;
        }finally {
            IOUtil.closeQuietly(fis);
        }

    }





    public static byte[] getKeyBytes(String key) {
        // The first call wins, and later arguments are ignored once the key is set;
        // String.getBytes uses the platform default charset.
        if(AesFileCrypto.key==null){

            try{
                AesFileCrypto.key = key.getBytes();
            }catch (Exception e){

            }
        }
        return AesFileCrypto.key;
    }
}
