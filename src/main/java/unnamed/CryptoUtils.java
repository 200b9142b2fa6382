package unnamed;

import android.text.TextUtils;

import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * [문자열과 데이터 스트림을 암호화 하거나 원복하는 유틸]
 */
public class CryptoUtils {

    /**
     * IV(initial vector)를 생성한다
     * @param iv IV 문자열
     * @return IV
     */
    private static AlgorithmParameterSpec createIv(String iv) {
        // AES/CBC needs a 16-byte IV, so the string must encode to exactly 16 UTF-8 bytes. 16
        // ASCII characters work; a multi-byte character changes the count, and init then fails.
        return new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * seed값으로 SHA256 알고리즘으로 AES 키(256)를 만든다.
     * @param seed 키 생성에 사용할 seed
     * @return AES키
     */
    public static Key sha256Key(String seed) {
        try {
            // SHA-256 always yields 32 bytes, so a seed of any length gives a 256-bit AES key.
            byte[] rawKey = Hashing.sha256().hashString(seed, Charset.forName("UTF-8")).asBytes();
            return new SecretKeySpec(rawKey, "AES");
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        return null;
    }

    /**
     * 문자열의 UTF-8 바이트로 AES키를 만든다.
     * @return AES키
     */
    public static Key rawKey(String stringKey) {
        try {
            // The bytes are used as given. Init accepts only 16, 24 or 32 bytes, and an empty
            // string makes SecretKeySpec throw, which returns null.
            byte[] rawKey = stringKey.getBytes(Charset.forName("UTF-8"));
            return new SecretKeySpec(rawKey, "AES");
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        return null;
    }

    /**
     * [데이터를 암호화 하여 스트림에 쓴다, AES 알고리즘 CBC 모드]
     * @param key 암호화 키
     * @param iv IV 문자열
     * @param data 암호화 할 데이터
     * @param stream 암호화 결과를 쓸 스트림
     * @return true:성공, false:실패
     */
    public static boolean encryptToStream(Key key, String iv, byte[] data, ByteArrayOutputStream stream) {
        // Empty data or an empty IV fails before any cipher work and leaves the stream untouched.
        if (key == null || TextUtils.isEmpty(iv) || data == null || data.length < 1 || stream == null) {
            return false;
        }

        try {
            byte[] encrypted = runCipher(Cipher.ENCRYPT_MODE, data, key, iv);
            if (encrypted != null && encrypted.length > 0) {
                // write appends, so bytes already in the stream stay in front of the result.
                stream.write(encrypted);
                return true;
            } else {
                return false;
            }
        } catch (InvalidKeyException |
                NoSuchAlgorithmException |
                InvalidAlgorithmParameterException |
                IllegalBlockSizeException |
                BadPaddingException |
                IOException |
                NoSuchPaddingException ex) {
            return false;
        }
    }

    /**
     * [암호화 된 데이터를 복호화 하여 스트림에 쓴다.]
     * @param key 암호화 키
     * @param iv IV 문자열
     * @param data 복호화 할 데이터
     * @param stream 복호화 결과를 쓸 스트림
     * @return true:성공, false:실패
     */
    public static boolean decryptToStream(Key key, String iv, byte[] data, ByteArrayOutputStream stream) {
        if (key == null || TextUtils.isEmpty(iv) || data == null || data.length < 1 || stream == null) {
            return false;
        }

        try {
            byte[] decrypted = runCipher(Cipher.DECRYPT_MODE, data, key, iv);
            // Decrypting one 16-byte block that held empty input gives zero bytes, and this is
            // also reported as failure.
            if (decrypted != null && decrypted.length > 0) {
                stream.write(decrypted);
                return true;
            } else {
                return false;
            }
        } catch (InvalidKeyException |
                NoSuchAlgorithmException |
                InvalidAlgorithmParameterException |
                IllegalBlockSizeException |
                BadPaddingException |
                IOException |
                NoSuchPaddingException ex) {
            return false;
        }
    }


    /**
     * JAVA AES cipher
     * @param cmd Cipher.ENCRYPT_MODE 또는 Cipher.DECRYPT_MODE
     * @param data 암호화or복호화 할 데이터
     * @param key 키
     * @return 암호화or복호화 된 바이트 배열
     */
    private static byte[] runCipher(int cmd,
                                    byte[] data,
                                    Key key,
                                    String iv) throws InvalidAlgorithmParameterException,
                                                        InvalidKeyException,
                                                        NoSuchAlgorithmException,
                                                        BadPaddingException,
                                                        IllegalBlockSizeException,
                                                        NoSuchPaddingException {
        // A new Cipher per call keeps no state between calls. Output is padded to whole 16-byte
        // blocks, so 20 bytes in gives 32 out. Decrypt input of any other length throws
        // IllegalBlockSizeException, and a mismatched key or IV usually throws
        // BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cmd, key, createIv(iv));  // cmd:Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
        return cipher.doFinal(data);
    }
}
