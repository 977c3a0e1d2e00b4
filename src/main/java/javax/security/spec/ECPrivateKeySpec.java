package javax.security.spec;

import java.security.spec.KeySpec;

/**
 * An elliptic curve private key: the private value and its curve.
 */
public class ECPrivateKeySpec implements KeySpec {
    private final byte[] exp;
    private final ECParameterSpec params;

    /**
     * Both are kept as given, without copying or checks.
     */
    public ECPrivateKeySpec(byte[] exp, ECParameterSpec params) {
        this.exp = exp;
        this.params = params;
    }

    public byte[] getExp() {
        return exp;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
