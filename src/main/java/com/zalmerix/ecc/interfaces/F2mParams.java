package com.zalmerix.ecc.interfaces;

/**
 * Parameters of a curve over GF(2^m).
 */
public interface F2mParams extends ECParams {
    /**
     * Basis exponents; basisType tells how many of them apply.
     */
    int[] getBasis();

    /** 0 = no basis values, 1 = trinomial, 2 = pentanomial */
    int basisType();
}
