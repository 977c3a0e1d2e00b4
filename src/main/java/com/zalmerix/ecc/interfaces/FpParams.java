package com.zalmerix.ecc.interfaces;

/**
 * Parameters of a curve over the prime field GF(p).
 */
public interface FpParams extends ECParams {
    /**
     * The field prime p; getSize reports its length in bits.
     */
    byte[] getPrime();
}
