package com.zalmerix.ecc.interfaces;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Domain parameters of an elliptic curve.
 */
public interface ECParams extends AlgorithmParameterSpec {
    /** the size in bits of the prime p, or the degree m. */
    int getSize();

    byte[] getA();

    byte[] getB();

    byte[] getSeed();

    /** the base point G. */
    PointParams getPoint();

    /**
     * The order n of the base point, as bytes; the cofactor is separate.
     */
    byte[] getPointOrder();

    int getCofactor();

    String getOID();
}
