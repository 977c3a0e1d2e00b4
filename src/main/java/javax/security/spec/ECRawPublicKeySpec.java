package javax.security.spec;

import java.security.spec.KeySpec;

/**
 * An elliptic curve public key given as an X9.62 encoded point (compressed, uncompressed or
 * hybrid) and its curve.
 */
public class ECRawPublicKeySpec implements KeySpec {
    private final byte[] pt;
    private final ECParameterSpec params;

    /**
     * pt is kept as encoded, with no check of its form or of params.
     */
    public ECRawPublicKeySpec(byte[] pt, ECParameterSpec params) {
        this.pt = pt;
        this.params = params;
    }

    public byte[] getPt() {
        return pt;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
