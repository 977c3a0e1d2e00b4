/*
 * Computes the RSA encryption primitive m^e mod n, rejecting representatives outside [0, n).
 * setKey swaps the key in by a cast, so any other RSAKey type throws ClassCastException.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * RSA encryption primitive: m^e mod n.
 */
public class RSAEP extends RSAPrimitive {
    private RSAPublicKey key;

    public RSAEP(RSAPublicKey key) {
        this.key = key;
    }

    public BigInteger calc(BigInteger m) {
        if (m.signum() < 0 || m.compareTo(key.n()) >= 0)
            throw new IllegalArgumentException("message representative out of range");
        return m.modPow(key.e(), key.n());
    }

    public void setKey(RSAKey key) {
        this.key = (RSAPublicKey) key;
    }

    public void reset() {
    }
}
