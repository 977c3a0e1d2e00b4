package javax.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES parameters: the block length in bits (128) and the 16-byte IV.
 */
public class AESParameterSpec implements AlgorithmParameterSpec {
    private final Integer blockLen;
    private final byte[] iv;

    public AESParameterSpec(byte[] iv) {
        this(128, iv);
    }

    public AESParameterSpec(int blockLen, byte[] iv) {
        this.blockLen = Integer.valueOf(blockLen);
        this.iv = iv;
    }

    public Integer getblockLen() {
        return blockLen;
    }

    public byte[] getIV() {
        return iv;
    }
}
