/*
 * Computes the RSA decryption primitive for a private key. It takes the Chinese-remainder path
 * when the key has its CRT values and c^d mod n otherwise, and setKey swaps the key in by a cast.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * RSA decryption primitive: c^d mod n, through the CRT values when the key has them.
 */
public class RSADP extends RSAPrimitive {
    private RSAPrivateKey key;

    public RSADP(RSAPrivateKey key) {
        this.key = key;
    }

    public BigInteger calc(BigInteger c) {
        if (c.signum() < 0)
            throw new IllegalArgumentException("ciphertext representative out of range");
        if (key.hasCRT()) {
            BigInteger m1 = c.modPow(key.dP(), key.p());
            BigInteger m2 = c.modPow(key.dQ(), key.q());
            // BigInteger.mod keeps h in [0, p) even when m1 < m2, so m2 + q h recombines the two
            // halves into one value below p q.
            BigInteger h = key.qInv().multiply(m1.subtract(m2)).mod(key.p());
            return m2.add(key.q().multiply(h));
        }
        if (c.compareTo(key.n()) >= 0)
            throw new IllegalArgumentException("ciphertext representative out of range");
        return c.modPow(key.d(), key.n());
    }

    public void setKey(RSAKey key) {
        this.key = (RSAPrivateKey) key;
    }

    public void reset() {
    }
}
