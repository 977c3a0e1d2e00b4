/*
 * Stores, as given, the curve coefficients, seed, base point coordinates, point order, cofactor,
 * bit size and OID that both field types share, and hands them out through the ECParams getters.
 * Subclasses supply the size and add their own field to the equality check here.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.PointParams;

import java.math.BigInteger;

/**
 * FFParameterSpec holds the values shared by curves over GF(p) and GF(2^m).
 */
public abstract class FFParameterSpec implements ECParams {

    protected byte[] a;
    protected byte[] b;
    protected byte[] seed;
    protected byte[] GPatX;
    protected byte[] GPatY;
    protected byte[] po;
    protected int cf;
    private int size;
    private String oid;

    protected FFParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                              byte[] po, int cf, int size, String ecType, String oid) {
        this.a = a;
        this.b = b;
        this.seed = seed;
        this.GPatX = gPatX;
        this.GPatY = gPatY;
        this.po = po;
        this.cf = cf;
        this.size = size;
        this.oid = oid;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FFParameterSpec))
            return false;
        FFParameterSpec other = (FFParameterSpec) o;
        // Values are compared numerically through same; the seed and the OID take no part, so two
        // specs for one curve under different OIDs are equal.
        return same(a, other.a) && same(b, other.b) && same(GPatX, other.GPatX) &&
                same(GPatY, other.GPatY) && same(po, other.po) && cf == other.cf && size == other.size;
    }

    /** compares two unsigned big-endian values, so a leading zero byte does not matter. */
    protected static boolean same(byte[] x, byte[] y) {
        return new BigInteger(1, x).equals(new BigInteger(1, y));
    }

    public int hashCode() {
        // Uses only the point order and size, both checked by equals, so equal specs hash alike
        // whatever their leading zero bytes.
        return new BigInteger(1, po).hashCode() ^ size;
    }

    public int getSize() {
        return size;
    }

    public byte[] getA() {
        return a;
    }

    public byte[] getB() {
        return b;
    }

    public byte[] getSeed() {
        return seed;
    }

    public PointParams getPoint() {
        // Each call makes a new PointSpec over the stored base point coordinates.
        return new PointSpec(GPatX, GPatY, this);
    }

    public byte[] getPointOrder() {
        return po;
    }

    public int getCofactor() {
        return cf;
    }

    public String getOID() {
        return oid;
    }
}
