package javax.security.spec;

import java.security.spec.KeySpec;

/**
 * An elliptic curve public key: the affine coordinates of the public point and its curve.
 */
public class ECPublicKeySpec implements KeySpec {
    private final byte[] x, y;
    private final ECParameterSpec params;

    /**
     * x and y are affine coordinates; nothing here checks that the point lies on the curve of
     * params.
     */
    public ECPublicKeySpec(byte[] x, byte[] y, ECParameterSpec params) {
        this.x = x;
        this.y = y;
        this.params = params;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
