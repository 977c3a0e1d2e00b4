/*
 * Represents an elliptic-curve point with affine coordinates x and y over a field type FF, and
 * implements scalar multiplication on it. setup parses the curve coefficients and the base point
 * through impl and stores the base point in identity, which getBasePoint returns. multiply
 * computes d*this, or d*this + e*pt. It scans the non-adjacent form of each scalar from the top,
 * reading each digit from the bits of k and 3k. computeWindow merges nearby nonzero digits into
 * one odd multiple taken from the ten-entry table built by precompute. New points come from
 * createPoint, which returns null in this class.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.ECException;
import com.zalmerix.ecc.FF;

import java.math.BigInteger;
import java.util.Vector;

public abstract class EccPoint extends ECA {

    protected EccPoint() {
    }

    protected EccPoint(EccPoint point) {
	init(point.x, point.y, point.curve);
    }

    /**
     * Points are equal when both coordinates are equal; the curve is not compared. Any other
     * object, including null, makes toEccPoint throw, and that yields false.
     */
    public boolean equals(Object obj) {
	try {
	    EccPoint ep = toEccPoint(obj);
	    if (this.y.equals(ep.y) && this.x.equals(ep.x))
		return true;
	    else
		return false;
	} catch (ClassCastException ex) {
	    return false;
	}

    }

    /**
     * identity holds the base point stored by setup, so setup must run first.
     */
    public ECA getBasePoint() {
	if (identity == null)
	    throw new IllegalStateException("not initialized.");
	return identity;
    }

    /**
     * decodePoint, getInfinity and setup all build their points through this method.
     */
    protected EccPoint createPoint(FF x, FF y, ECCurve curve) {
	return null;
    }

    public ECA decodePoint(byte xseq[], byte yseq[]) {
	return createPoint(impl.elementFromBytes(xseq), impl.elementFromBytes(yseq), curve);
    }

    public EccPoint toEccPoint(Object obj) {
	if (obj instanceof EccPoint)
	    return ((EccPoint) obj);
	else
	    throw new ClassCastException();
    }

    /**
     * The digit at position is the bit of tripled minus the bit of scalar: +1 when only 3k has the
     * bit set, and -1 when only k has it. When a digit is present, this looks 2 and then 3 bits
     * lower for another digit of either sign. It writes into window[0] the table index of the
     * combined odd multiple, and into window[1] the number of doublings to wait before adding it.
     * No digit gives -1, -1.
     */
    protected void computeWindow(int position, BigInteger scalar, BigInteger tripled,
	    int[] window) {
	boolean bw = scalar.testBit(position);
	boolean be = tripled.testBit(position);
	boolean p1e;
	boolean p1w;
	// Below bit 0 there is nothing to look ahead to. Bit 0 itself never holds a digit, because k
	// and 3k have the same parity.
	if ((position - 2) < 0) {
	    p1e = false;
	    p1w = false;
	} else {
	    p1e = tripled.testBit(position - 2);
	    p1w = scalar.testBit(position - 2);
	}

	boolean p2e;
	boolean p2w;
	if ((position - 3) < 0) {
	    p2e = false;
	    p2w = false;
	} else {
	    p2e = tripled.testBit(position - 3);
	    p2w = scalar.testBit(position - 3);
	}

	if (be && !bw) { // P1
	    // Example: +1 here and +1 two bits lower give 4+1 = 5, which is table index 2 (5P), added
	    // after two more doublings.
	    if (p1e && !p1w) { // P1+P1
		window[0] = 2;
		window[1] = 2;
		return;
	    }
	    if (!p1e && p1w) { // P1+M1
		window[0] = 1;
		window[1] = 2;
		return;
	    }
	    // A digit three bits lower combines to 8+1 = 9 or 8-1 = 7, at indexes 4 and 3, with a
	    // delay of three.
	    if (p2e && !p2w) { // P2+P1
		window[0] = 4;
		window[1] = 3;
		return;
	    }
	    if (!p2e && p2w) { // P2+M1
		window[0] = 3;
		window[1] = 3;
		return;
	    }
	    // A lone +1 uses index 0 (P) at once.
	    window[0] = 0;
	    window[1] = 0;
	    return;
	}
	if (!be && bw) { // M1
	    if (!p1e && p1w) { // M1+M1
		window[0] = 7;
		window[1] = 2;
		return;
	    }
	    if (p1e && !p1w) { // M1+P1
		window[0] = 6;
		window[1] = 2;
		return;
	    }
	    if (!p2e && p2w) { // M2+M1
		window[0] = 9;
		window[1] = 3;
		return;
	    }
	    if (p2e && !p2w) { // M2+P1
		window[0] = 8;
		window[1] = 3;
		return;
	    }
	    // A lone -1 uses index 5 (-P) at once; the M1 cases above mirror the P1 ones, using the
	    // negated entries 6 to 9.
	    window[0] = 5;
	    window[1] = 0;
	    return;
	}
	window[0] = -1;
	window[1] = -1;
    }

    /**
     * d and e are tripled so that comparing their bits gives the digits. A null pt means only
     * d*this is computed, and e is then ignored.
     */
    public ECA multiply(BigInteger d, ECA pt, BigInteger e) {
	boolean twoPoints = (pt != null);
	BigInteger e1 = null;
	ECA s2[] = null;

	BigInteger d1 = d.multiply(BigInteger.valueOf(3));
	ECA s1[] = precompute(this);
	if (twoPoints) {
	    e1 = e.multiply(BigInteger.valueOf(3));
	    s2 = precompute(pt);
	}
	int w1[] = new int[2];
	int w2[] = new int[2];
	// A -1 in slot 1 means no window is pending, so the first iteration computes one.
	w2[1] = w1[1] = -1;
	w2[0] = w1[0] = -1;
	ECA q = getInfinity();
	int len = 0;

	if (twoPoints)
	    len = Math.max(d1.bitLength(), e1.bitLength()) - 1;
	else
	    len = d1.bitLength() - 1;
	// Digit i weighs 2^(i-1), since the sum over i of (bit of 3k minus bit of k) times 2^i is 2k.
	// Each iteration doubles first, so a digit added at iteration i is doubled i-1 more times, and
	// bit 0 is never visited.
	for (int i = len; i >= 1; i--) {

	    // A new window is computed only when none is pending, so the digit positions that a window
	    // covers are not read again.
	    if (w1[1] < 0)
		computeWindow(i, d, d1, w1);

	    if (twoPoints && w2[1] < 0)
		computeWindow(i, e, e1, w2);

	    q = q.doublePoint();

	    if (w1[1] == 0) {
		q = q.add(s1[w1[0]]);
	    }

	    if (twoPoints && w2[1] == 0) {
		q = q.add(s2[w2[0]]);
	    }
	    // Counting down makes a pending add land after its delay. w2 is also decremented for a
	    // single scalar, where it is never read.
	    w1[1] = w1[1] - 1;
	    w2[1] = w2[1] - 1;
	}
	return q;

    }

    /**
     * special marks points whose y is zero. curves is one static list shared by all instances, and
     * a curve is appended only when no equal curve is already in it.
     */
    protected void init(FF x, FF y, ECCurve curve) {
	this.x = x;
	this.y = y;
	this.curve = curve;
	if (y.equals(y.zero())) {
	    special = true;
	}
	// check whether we know the curve
	if (!curves.contains(curve))
	    curves.addElement(curve);
	else
	    curve = (ECCurve) (curves
		    .elementAt(curves.indexOf(curve)));

    }

    public void setup(byte[] xCoordinate, byte[] yCoordinate,
	    byte[] coefficientA, byte[] coefficientB, byte[] fieldPolynomial,
	    byte[][] basis, String type) throws ECException {
	super.setup(xCoordinate, yCoordinate, coefficientA, coefficientB,
		fieldPolynomial, basis, type);
	curve = new ECCurve(impl.elementFromBytes(coefficientA), impl
		.elementFromBytes(coefficientB), null);
	identity = createPoint(impl.elementFromBytes(xCoordinate), impl
		.elementFromBytes(yCoordinate), curve);

    } // setup(...)

    /**
     * Builds P, 3P, 5P, 7P and 9P at indexes 0 to 4 by adding 2P each time, and their negatives at
     * 5 to 9, matching the indexes that computeWindow writes.
     */
    protected ECA[] precompute(ECA point) {
	ECA[] res = new ECA[10];
	ECA dp = point.doublePoint();

	res[0] = point;
	res[1] = point.add(dp);
	res[2] = res[1].add(dp);
	res[3] = res[2].add(dp);
	res[4] = res[3].add(dp);

	res[5] = res[0].negate();
	res[6] = res[1].negate();
	res[7] = res[2].negate();
	res[8] = res[3].negate();
	res[9] = res[4].negate();
	return res;
    }

    public ECA multiply(BigInteger i) {
	return multiply(i, null, i);
    }

    public String toString() {
	StringBuffer s = new StringBuffer();
	s.append("[ atX: ").append(x.toString()).append(" atY: ");
	s.append(y.toString());
	s.append(" Curve: ")
		.append(curve.toString());
	s.append(" ]");
	return s.toString();
    }

    // **** GETTERS ************************************************************

    public FF getAffineX() {
	return x;
    }

    public FF getAffineY() {
	return y;
    }

    /**
     * The point at infinity is represented as (0, 0) on this curve, and multiply starts from it.
     */
    public ECA getInfinity() {
	return createPoint(x.zero(), x.zero(), curve);
    }

    protected FF x = null;
    protected FF y = null;
    protected ECCurve curve = null;
    protected boolean special = false;
    protected ECA identity = null;
    protected static Vector curves = new Vector();

}
