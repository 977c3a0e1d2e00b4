/*
 * An element of a binary field in polynomial basis: value holds the coefficients as the bits of a
 * BigInteger, and reductor holds the reduction polynomial. load builds reductor from the field
 * size and the listed exponents. The constructor reduces the value it is given modulo reductor, so
 * add, multiply and fromBytes can pass unreduced bit strings and rely on it. invert runs the
 * extended Euclidean algorithm on polynomials.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.UnsupportedFFException;

import java.math.BigInteger;

public class F2mElement extends FF {

    protected BigInteger value = null;
    protected BigInteger reductor = null;

    /**
     * Only value is compared, not reductor.
     */
    public boolean equals(Object obj) {
	try {
	    return (this.value.equals(cast(obj).value));
	} catch (ClassCastException e) {
	    return false;
	}
    }// equals(...)

    public FF zeroElement() {
	return new F2mElement(BigInteger.valueOf(0), reductor);
    }

    /**
     * The bytes are read as an unsigned big-endian number, which the constructor then reduces.
     */
    public FF fromBytes(byte[] seq) {
	return new F2mElement(new BigInteger(1, seq), this.reductor);
    }// fromBytes(...)

    protected F2mElement cast(Object arg) {
	if (arg instanceof F2mElement)
	    return (F2mElement) arg;
	throw new ClassCastException("incompatible class");
    }// cast(...)

    /**
     * Example: size 163 with basis {7, 6, 3} gives x^163 + x^7 + x^6 + x^3 + 1. A null basis
     * throws UnsupportedFFException, and a null size throws NullPointerException.
     */
    public void load(byte[] size, byte[][] basis) throws UnsupportedFFException {
	BigInteger b;
	BigInteger[] r = null;
	if (size != null)
	    b = new BigInteger(1, size);
	else
	    throw new NullPointerException("size cannot be null.");
	if (basis != null) {
	    r = new BigInteger[basis.length];
	    for (int i = 0; i < basis.length; i++) {
		r[i] = new BigInteger(1, basis[i]);
	    }
	}

	BigInteger red = null;
	if (r == null)
	    throw new UnsupportedFFException("Gaussian basis not supported.");
	else {
	    // reduction polynomial: x^size + 1 plus the listed basis bits
	    red = BigInteger.valueOf(1).shiftLeft(b.intValue()).setBit(0);
	    for (int i = 0; i < r.length; i++) {
		red = red.setBit(r[i].intValue());
	    }
	    reductor = red;
	    return;
	}
    }// load(...)

    /**
     * Reduces by long division over GF(2). tmp is reductor shifted so that its top bit lines up
     * with the top bit of value, and each set bit, from the top down, is cleared by XOR. Example:
     * with reductor 0b1011 (x^3+x+1) and value 0b10000 (x^4), XOR with 0b10110 leaves 0b110, that
     * is x^2+x. A zero reductor forces value to zero.
     */
    public F2mElement(BigInteger value, BigInteger red) {
	this.value = value;
	this.reductor = red;

	int k = this.value.bitLength();
	int n = this.reductor.bitLength();

	if (n == 0) {
	    this.value = BigInteger.valueOf(0);
	    return;
	}

	if (k >= n) {

	    BigInteger tmp = this.reductor.shiftLeft(k - n);

	    while (k >= n) {
		if (this.value.testBit(k - 1)) {
		    this.value = this.value.xor(tmp);
		}
		tmp = tmp.shiftRight(1);
		k--;
	    }
	    return;
	}
    }

    public F2mElement() {
	value = BigInteger.valueOf(0);
	reductor = BigInteger.valueOf(0);
    }

    // elementar operations
    public FF add(FF arg) {
	F2mElement tmp = cast(arg);
	return new F2mElement(this.value.xor(tmp.value), this.reductor);
    }// add(...)

    /**
     * Keeps o = a*value and f = b*value modulo reductor, starting from a=1 and b=0. Each step XORs
     * a shifted copy of the lower-degree polynomial into the other, and when either reaches 1 its
     * coefficient is the inverse. Example with reductor 0b1011 and value 0b10: f becomes 0b11 with
     * b 0b100, then 0b1 with b 0b101, so the inverse is x^2+1. Zero and one return themselves, and
     * if the loop ends on zero, zero is returned.
     */
    public FF invert() {
	BigInteger ZERO = BigInteger.valueOf(0);
	BigInteger ONE = BigInteger.valueOf(1);

	if (reductor.compareTo(ZERO) == 0) {
	    return new F2mElement(ZERO, ZERO);
	}
	if (this.value.compareTo(ZERO) == 0 || this.value.compareTo(ONE) == 0)
	    return new F2mElement(this.value, this.reductor);
	int kf = this.reductor.bitLength();
	BigInteger f = this.reductor;
	BigInteger b = ZERO;
	int ke = this.value.bitLength();
	BigInteger o = this.value;
	BigInteger a = ONE;
	while (o.compareTo(ZERO) != 0 && f.compareTo(ZERO) != 0) {

	    if (o.compareTo(ONE) == 0) {
		return new F2mElement(a, this.reductor);
	    }
	    if (f.compareTo(ONE) == 0) {
		return new F2mElement(b, this.reductor);
	    }
	    if (kf >= ke) {
		f = f.xor(o.shiftLeft(kf - ke));
		b = b.xor(a.shiftLeft(kf - ke));
		kf = f.bitLength();

	    } else {
		o = o.xor(f.shiftLeft(ke - kf));
		a = a.xor(b.shiftLeft(ke - kf));
		ke = o.bitLength();
	    }
	}
	return new F2mElement(ZERO, this.reductor);
    }// invert(...)

    /**
     * Carry-less shift-and-XOR product; the constructor then reduces it modulo reductor.
     */
    public FF multiply(FF arg) {
	F2mElement tmp = cast(arg);
	BigInteger t = tmp.value;
	BigInteger r = BigInteger.valueOf(0);
	int k = this.value.bitLength();
	for (int i = 0; i < k; i++) {
	    if (this.value.testBit(i))
		r = r.xor(t);
	    t = t.shiftLeft(1);
	}
	return new F2mElement(r, this.reductor);
    }// multiply(...)

    public FF one() {
	return new F2mElement(BigInteger.valueOf(1), this.reductor);
    }// one(...)

    public FF square() {
	return this.multiply(this);
    }// square(...)

    // additional operations
    public FF subtract(FF arg) {
	return this.add(arg);
    }// subtract(...)

    // converters
    public BigInteger toBigInteger() {
	return this.value;
    }// toBigInteger(...)

    /**
     * Passes the bit length of reductor, one more than the field degree, as the length for
     * FF.fitToLength.
     */
    public byte[] toBytes() {
	return FF.fitToLength(this.value.toByteArray(),
		this.reductor.bitLength());
    }// toBytes()

    public String toString() {
	StringBuffer r = new StringBuffer();
	r.append("[ value: ").append(this.value.toString(16));
	r.append("  reductor: ");
	r.append(this.reductor.toString(16));
	r.append(" ]");
	return r.toString();
    }// toString(...)

    public FF zero() {
	return new F2mElement(BigInteger.valueOf(0), this.reductor);
    }// zero()

}
