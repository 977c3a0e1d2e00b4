/*
 * Keeps the raw bits: intValue returns them as stored, while toLong and toString read them as
 * unsigned.
 */
package com.velvedex.common.nipc;

/**
 * Unsigned 32-bit value carried in an int.
 */
public class NUnsigned32
{

    private int raw;

    public NUnsigned32(int raw)
    {
        this.raw = raw;
    }

    public int intValue()
    {
        return raw;
    }

    /**
     * Raw -1 gives 4294967295 here.
     */
    public long toLong()
    {
        return Integer.toUnsignedLong(raw);
    }

    public String toString()
    {
        return Integer.toUnsignedString(raw);
    }
}
