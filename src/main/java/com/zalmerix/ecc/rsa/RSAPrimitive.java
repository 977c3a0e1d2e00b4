/*
 * Declares calc, setKey and reset, which each keyed RSA exponentiation subclass implements.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * A keyed RSA exponentiation.
 */
public abstract class RSAPrimitive {
    public abstract BigInteger calc(BigInteger value);

    public abstract void setKey(RSAKey key);

    public abstract void reset();
}
