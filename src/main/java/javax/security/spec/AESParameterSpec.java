package javax.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES parameters: the block length in bits (always 128) and the 16-byte IV.
 */
public class AESParameterSpec implements AlgorithmParameterSpec {
    private final byte[] iv;

    public AESParameterSpec(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Always 128, whatever the IV; the IV array is kept without copying.
     */
    public Integer getblockLen() {
        return Integer.valueOf(128);
    }

    public byte[] getIV() {
        return iv;
    }
}
