/*
 * Adds the prime p to the shared curve values, derives the field size from it, and includes it in
 * equality and in a readable hex dump.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;

/**
 * FpParameterSpec holds all values for a curve over the prime field GF(p).
 */
public class FpParameterSpec extends FFParameterSpec implements FpParams {

    private byte[] prime;

    public FpParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                           byte[] po, int cf, byte[] prime, String ecType, String oid) {
        // The size is the bit length of p, since the byte array may carry a leading zero.
        super(a, b, seed, gPatX, gPatY, po, cf, new BigInteger(1, prime).bitLength(), ecType, oid);
        this.prime = prime;
    }

    public byte[] getPrime() {
        return prime;
    }

    public boolean equals(Object o) {
        // Both sides must be prime-field specs, and the primes are compared numerically, so the
        // bytes 00 FF and FF match.
        return (o instanceof FpParameterSpec) && super.equals(o) &&
                same(prime, ((FpParameterSpec) o).prime);
    }

    public String toString() {
        // Each byte field is printed in hex with a space after every eight bytes, and a missing
        // seed is printed as NULL. Size is read through getSize because the field is private to
        // the superclass.
        return new StringBuffer("[ FieldType: Fp").append(
            " prime: ").append(Conversion.OS2Hex(prime, 8)).append(
            " curveAtA: ").append(Conversion.OS2Hex(a, 8)).append(
            " curveAtB: ").append(Conversion.OS2Hex(b, 8)).append(
            " seed: ").append((seed == null) ? "NULL" : Conversion.OS2Hex(seed, 8)).append(
            " baseAtX: ").append(Conversion.OS2Hex(GPatX, 8)).append(
            " baseAtY: ").append(Conversion.OS2Hex(GPatY, 8)).append(
            " order: ").append(Conversion.OS2Hex(po, 8)).append(
            " cf: ").append(Integer.toString(cf)).append(
            " size: ").append(Integer.toString(getSize())).append(" ]").toString();
    }
}
