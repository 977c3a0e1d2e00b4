package com.zalmerix.ecc.interfaces;

/**
 * An elliptic curve point.
 */
public interface PointParams {
    byte[] getX();

    byte[] getY();

    /** pointFormat 2 = compressed, 6 = hybrid, anything else = uncompressed. */
    byte[] getEncoded(int pointFormat);

    /**
     * Reads a point from the slice encoded[offset, offset + length).
     */
    PointParams getDecoded(byte[] encoded, int offset, int length);
}
