/*
 * Holds an RSA modulus and public exponent, read back through n() and e().
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * Represents a RSA public key.
 */
public class RSAPublicKey implements RSAKey {
    private BigInteger modulus, publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        // Zero passes for either value and only negatives are refused; a null argument throws
        // NullPointerException from signum.
        if (modulus.signum() != -1 && publicExponent.signum() != -1) {
            this.modulus = modulus;
            this.publicExponent = publicExponent;
        }
        else
            throw new IllegalArgumentException("nonnegative integers only.");
    }

    public BigInteger n() {
        return modulus;
    }

    public BigInteger e() {
        return publicExponent;
    }
}
