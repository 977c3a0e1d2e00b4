/*
 * Abstract finite-field element whose implementations supply the arithmetic, conversions and field
 * loading; only the byte-length helper is implemented here.
 */
package com.zalmerix.ecc;

import java.math.BigInteger;

public abstract class FF {
    public abstract FF add(FF other);

    public abstract FF zeroElement();

    public abstract FF fromBytes(byte[] bytes);

    public abstract void load(byte[] fx, byte[][] basis) throws UnsupportedFFException;

    public abstract FF invert();

    public abstract FF multiply(FF other);

    public abstract FF one();

    public abstract FF square();

    public abstract FF subtract(FF other);

    public abstract BigInteger toBigInteger();

    public abstract byte[] toBytes();

    // conveniences methods
    public static byte[] fitToLength(byte[] valueParam, int bitLen) {
        // Rounds up, so bitLen 12 gives 2 bytes. Longer input keeps its last byteLen bytes, so
        // {1,2,3} becomes {2,3}; shorter input is left-padded with zeros, so {5} becomes {0,5}.
        int byteLen = (bitLen + 7) / 8;    // length in byte units
        byte[] newVal = new byte[byteLen];
        if (byteLen < valueParam.length) {
            System.arraycopy(valueParam, valueParam.length - byteLen, newVal, 0, byteLen);
        } else {  // byteLen greater or equal to valueParam.length
            System.arraycopy(valueParam, 0, newVal, byteLen - valueParam.length, valueParam.length);
        }
        return newVal;
    }

    public abstract FF zero();
}
