/*
 * Keeps the raw bits: toString and toBigInteger read them as unsigned, and intValue keeps only the
 * low 32 bits.
 */
package com.velvedex.common.nipc;

import java.math.BigInteger;

/**
 * Unsigned 64-bit value carried in a long.
 */
public class NUnsigned64
{

    private long raw;

    public NUnsigned64(long raw)
    {
        this.raw = raw;
    }

    public int intValue()
    {
        return (int)raw;
    }

    /**
     * Built from the unsigned decimal text, so raw -1 becomes 18446744073709551615.
     */
    public BigInteger toBigInteger()
    {
        return new BigInteger(Long.toUnsignedString(raw));
    }

    public String toString()
    {
        return Long.toUnsignedString(raw);
    }
}
