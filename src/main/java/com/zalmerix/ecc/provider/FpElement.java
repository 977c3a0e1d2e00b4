/*
 * Represents an element of the prime field GF(p) as a BigInteger value with its modulus, doing
 * each operation with BigInteger arithmetic followed by mod. The public constructor reduces its
 * input and interns the modulus in the static primes Vector, so elements built with equal moduli
 * share one BigInteger instance. The private constructor skips both steps and is used when the
 * result is already in range. load replaces the modulus of an existing element without interning
 * it.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.UnsupportedFFException;

import java.math.BigInteger;
import java.util.Vector;

/**
 * This class extends the FF class to provide for support
 * of elements of GF(p).
 *
 */
public final class FpElement extends FF
{
    /**
     * Instantiates a new GF(p) element with 1 for the
     * field value.
     */
    public FpElement() {
        value = BigInteger.valueOf(1);
        // The default modulus is the first interned prime, 3, added by the static initialiser.
        modulus = (BigInteger)primes.elementAt(0);
    }

    /**
     * Instantiates a new GF(p) element.
     *
     */
    public FpElement(BigInteger val, BigInteger modulus) {
        // BigInteger.mod always gives a result in [0, modulus) and throws ArithmeticException if
        // modulus is not positive; -1 mod 7 is 6.
        value = val.mod(modulus);
        this.modulus = modulus;
        // The shared Vector gains one entry for each new modulus value.
        if (!primes.contains(this.modulus)) {
            primes.addElement(this.modulus);
        } else {
            this.modulus =
                (BigInteger)primes.elementAt(primes.indexOf(this.modulus));
        }
    }

    /**
     * Stores val and modulus as given, without reducing or interning them.
     */
    private FpElement(BigInteger val, BigInteger modulus, boolean reduced) {
        value = val;
        this.modulus = modulus;
    }

    private final FpElement cast(Object val) {
        if (!(val instanceof FpElement)) {
            throw new ClassCastException();
        }
        return (FpElement)val;
    }

    protected static Vector primes = new Vector();
    static {
        primes.addElement(new BigInteger("3", 16));
    }

    protected BigInteger value = null;
    protected BigInteger modulus = null;

    public FF add(FF x) {
        FpElement other = cast(x);
        return new FpElement(value.add(other.value).mod(modulus), modulus, true);
    }

    public boolean equals(Object v) {
        try {
            FpElement r = cast(v);
            // Values and moduli are compared by value, not by instance.
            return (value.equals(r.value) && modulus.equals(r.modulus));
        } catch (ClassCastException cce) {
            return false;
        }
    }

    public FF zeroElement() {
        // Goes through the public constructor, which also interns the modulus.
        return new FpElement(BigInteger.valueOf(0L), modulus);
    }

    public FF fromBytes(byte[] val) {
        return new FpElement(new BigInteger(1, val), modulus);
    }

    public void load(byte[] primePoly, byte[][] basis)
        throws UnsupportedFFException {
        // Only a plain prime is accepted: a null prime or any basis array is rejected.
        if (primePoly == null || basis != null) {
            throw new UnsupportedFFException("cannot handle these params");
        }
        // The current value is not touched or re-reduced.
        modulus = new BigInteger(1, primePoly);
    }

    public FF invert() {
        // modInverse throws ArithmeticException when value has no inverse, as with 0.
        return new FpElement(value.modInverse(modulus), modulus, true);
    }

    public FF multiply(FF x) {
        FpElement other = cast(x);
        return new FpElement(value.multiply(other.value).mod(modulus), modulus, true);
    }

    public FF one() {
        return new FpElement(BigInteger.valueOf(1L), modulus, true);
    }

    public FF square() {
        return new FpElement(value.multiply(value).mod(modulus),
                             modulus, true);
    }

    public FF subtract(FF x) {
        FpElement other = cast(x);
        // mod keeps the difference non-negative: 2 - 5 = -3 becomes 4 modulo 7.
        return new FpElement(value.subtract(other.value).mod(modulus), modulus, true);
    }

    public BigInteger toBigInteger() {
        // Returns the stored value itself, which BigInteger's immutability keeps callers from
        // altering.
        return value;
    }

    public byte[] toBytes() {
        // Passed to fitToLength with the modulus bit length, which is the bit length of the
        // largest possible element.
        return fitToLength(value.toByteArray(), modulus.bitLength());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("[ Value: ");
        buf.append(value.toString(16));
        buf.append("  Prime: ").append(modulus.toString(16));
        buf.append(" ]");
        return buf.toString();
    }

    public FF zero() {
        return new FpElement(BigInteger.valueOf(0L), modulus, true);
    }
}
