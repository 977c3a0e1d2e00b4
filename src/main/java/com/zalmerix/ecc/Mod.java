/*
 * Abstract element of integers modulo a modulus given through setModulus, which can throw
 * UnsupportedModException. Implementations provide the arithmetic and byte conversion, and the
 * length helper is shared.
 */
package com.zalmerix.ecc;

import java.math.BigInteger;

abstract public class Mod {
    public abstract Mod add(Mod other);

    public abstract Mod pow(BigInteger exponent);

    public abstract Mod zero();

    public abstract Mod fromBytes(byte[] bytes);

    public abstract void setModulus(byte[] modulus) throws UnsupportedModException;

    // unary methods
    public abstract Mod invert();

    public abstract Mod multiply(Mod other);

    public abstract Mod one();

    public abstract Mod square();

    public abstract Mod addElement(Mod other);

    public abstract BigInteger toBigInteger();

    public abstract byte[] toBytes();

    // conveniences methods
    public static byte[] fitToLength(byte[] valueParam, int bitLen) {
        // Big-endian fit, as in the field class: bitLen 9 gives 2 bytes, excess leading bytes are
        // dropped, and a shorter array is padded with leading zeros. A null array throws
        // NullPointerException.
        int byteLen = (bitLen + 7) / 8;    // length in byte units
        byte[] newVal = new byte[byteLen];
        if (byteLen < valueParam.length) {
            System.arraycopy(valueParam, valueParam.length - byteLen, newVal, 0,
                             byteLen);
        } else {    // byteLen greater or equal to valueParam.length
            System.arraycopy(valueParam, 0, newVal, byteLen - valueParam.length,
                             valueParam.length);
        }
        return newVal;
    }

    public abstract Mod zeroElement();
}
