/*
 * Process-wide holder of a key seed and an IV. getInstance lazily creates the single instance
 * under the class lock, and the seed accessors copy arrays in and out, so callers never share the
 * stored byte array.
 */
package unnamed;

import java.nio.charset.Charset;

/**
 * 암호화 키 재료를 담는 싱글톤.
 *
 * keySeed: 서버(getInfo.do)가 내려준 키 seed. 실패한 출석 기록을 암호화/복호화할 때
 * CryptoUtils.sha256Key의 seed로 쓰인다. 설정되기 전에는 null이다.
 * iv: AES/CBC의 IV로 쓰이는 16바이트 값.
 */
public class KeyMaterialProvider {

    private static final String IV_SOURCE = "Ak3x9Qm2Lw7Pz1Rt";

    private static KeyMaterialProvider instance;

    private byte[] keySeed;

    private KeyMaterialProvider() {
    }

    public static synchronized KeyMaterialProvider getInstance() {
        if (instance == null) {
            instance = new KeyMaterialProvider();
        }
        return instance;
    }

    /**
     * @return 저장된 키 seed의 사본, 아직 없으면 null
     */
    public synchronized byte[] getKeySeed() {
        return keySeed == null ? null : keySeed.clone();
    }

    /**
     * @param bytes 키 seed. null이면 지운다.
     */
    public synchronized void setKeySeed(byte[] bytes) {
        this.keySeed = bytes == null ? null : bytes.clone();
    }

    /**
     * @return IV로 쓰는 16바이트(ASCII)
     */
    public byte[] getIv() {
        // Builds a new array from the constant on every call, so callers may change it freely; no
        // lock is needed because nothing here changes it.
        return IV_SOURCE.getBytes(Charset.forName("US-ASCII"));
    }
}
