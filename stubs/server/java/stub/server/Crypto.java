// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's login encryption and request hmac, server side.
 * Login: AES/CBC/PKCS5Padding, key = SHA-256 of the key source's UTF-8 bytes, IV = the 16-byte IV string, upper-case hex.
 * Hmac: "yyyyMMddHHmmss:" + lower-case hex HMAC-SHA256(key = UTF-8 bytes of the key source, message = the timestamp).
 */
public final class Crypto {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final String keySource;
    private final String iv;

    public Crypto(String keySource, String iv) {
        this.keySource = keySource;
        this.iv = iv;
    }

    /** Encrypts text as the app does for id/pwd; the result is upper-case hex. */
    public String encrypt(String plain) {
        try {
            return toHex(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses {@link #encrypt}; null when the text is not hex or does not decrypt. */
    public String decrypt(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the hmac has a good signature and its time is within maxSkewSeconds of now. */
    public boolean checkHmac(String hmac, LocalDateTime now, long maxSkewSeconds) {
        if (hmac == null) {
            return false;
        }
        int colon = hmac.indexOf(':');
        if (colon != 14) {
            return false;
        }
        String stamp = hmac.substring(0, colon);
        LocalDateTime time;
        try {
            time = LocalDateTime.parse(stamp, STAMP);
        } catch (Exception e) {
            return false;
        }
        if (Math.abs(Duration.between(time, now).getSeconds()) > maxSkewSeconds) {
            return false;
        }
        return MessageDigest.isEqual(sign(stamp).getBytes(StandardCharsets.UTF_8),
                hmac.substring(colon + 1).toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String stamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keySource.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(stamp.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
