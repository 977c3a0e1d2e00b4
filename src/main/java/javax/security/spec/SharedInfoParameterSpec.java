package javax.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Shared information for EC key agreement and encryption.
 */
public class SharedInfoParameterSpec implements AlgorithmParameterSpec {
    private final byte[] sharedInfo;

    /**
     * No copy or check; the array is kept as given.
     */
    public SharedInfoParameterSpec(byte[] sharedInfo) {
        this.sharedInfo = sharedInfo;
    }

    public byte[] getSharedInfo() {
        return sharedInfo;
    }
}
