/*
 * Checks three GF(2^m) implementations of FF against each other on the K-571 field. fields() loads
 * a fresh instance of each implementation with degree 571 and the exponents 10, 5 and 2. For each
 * input, the first implementation's results become the reference that the others must match.
 * Further tests check inversion of single powers of x, and that point addition and doubling on a
 * small curve over GF(2^5) stay on the curve.
 */
package com.zalmerix.ecc.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;

import java.math.BigInteger;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The three GF(2^m) implementations of FF, loaded as the F2M factory loads them, on the field of K-571
 * (x^571 + x^10 + x^5 + x^2 + 1).
 */
class F2mFieldTest {

    /**
     * 2^571 - 1 sets all 571 coefficient bits, the largest element of the field.
     */
    private static final BigInteger ALL_ONES = BigInteger.ONE.shiftLeft(571).subtract(BigInteger.ONE);

    private static FF[] fields() throws Exception {
        // Each exponent is written as four big-endian bytes, as is the degree {0, 0, 2, 59}, which
        // is 2*256 + 59 = 571.
        byte[][] basis = {{0, 0, 0, 10}, {0, 0, 0, 5}, {0, 0, 0, 2}};
        FF[] impls = {new F2mPentElement(), new F2mElement(), new F2mIntElement()};
        for (FF f : impls) {
            f.load(new byte[] {0, 0, 2, 59}, basis);
        }
        return impls;
    }

    @Test
    void theThreeImplementationsAgree() throws Exception {
        // A 63-bit pattern shifted left by 500 reaches bit 562; the xor adds bits at the low end.
        BigInteger other = new BigInteger("5a3c0f1e2d4b6978", 16).shiftLeft(500).xor(BigInteger.valueOf(0x1234567));
        BigInteger[][] pairs = {{ALL_ONES, other}, {ALL_ONES, ALL_ONES}, {BigInteger.ONE.shiftLeft(40), other}};
        for (BigInteger[] p : pairs) {
            String[] ref = null;
            for (FF f : fields()) {
                FF x = f.fromBytes(p[0].toByteArray());
                FF y = f.fromBytes(p[1].toByteArray());
                // A time bound on invert makes an inversion that never ends fail the test instead
                // of hanging it.
                FF inv = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> x.invert());
                String[] got = {x.add(y).toBigInteger().toString(16), x.multiply(y).toBigInteger().toString(16),
                    x.square().toBigInteger().toString(16), inv.toBigInteger().toString(16),
                    x.multiply(inv).toBigInteger().toString(16), x.one().toBigInteger().toString(16),
                    x.zero().toBigInteger().toString(16)};
                if (ref == null) {
                    ref = got;
                }
                for (int i = 0; i < got.length; i++) {
                    assertEquals(ref[i], got[i], f.getClass().getSimpleName() + " op " + i + " on " + p[0].bitLength());
                }
                // Index 4 is x times its inverse, which must be the element 1.
                assertEquals("1", got[4], "x times its inverse");
            }
        }
    }

    @Test
    void intElementInvertsAcrossWholeZeroWords() throws Exception {
        FF f = fields()[2];
        // Each x^k has all bits below k set to zero, so inversion must cope with zero low words; k
        // of 32 and 64 fall exactly on multiples of 32.
        for (int k : new int[] {32, 40, 64, 100}) {
            FF x = f.fromBytes(BigInteger.ONE.shiftLeft(k).toByteArray());
            FF inv = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> x.invert());
            assertEquals(BigInteger.ONE, x.multiply(inv).toBigInteger(), "x^" + k);
        }
        FF y = f.fromBytes(ALL_ONES.toByteArray());
        // y + y is zero in characteristic 2, and inverting zero must give zero.
        assertEquals(BigInteger.ZERO, y.add(y).invert().toBigInteger(), "zero has no inverse: zero");
    }

    @Test
    void sumsAndDoublesOfPointsOnASmallCurveStayOnIt() throws Exception {
        // y^2 + xy = x^3 + x^2 + 7 over GF(2^5) = GF(2)[x]/(x^5 + x^2 + 1); no point has y = 0, the library's infinity
        FF f = new F2mElement();
        f.load(new byte[] {5}, new byte[][] {{2}});
        ECCurve curve = new ECCurve(f.fromBytes(new byte[] {1}), f.fromBytes(new byte[] {7}), null);
        java.util.List<ECA> points = new java.util.ArrayList<>();
        // x = 0 is skipped, and y starts at 1 because y = 0 stands for infinity.
        for (int x = 1; x < 32; x++)
            for (int y = 1; y < 32; y++) {
                ECA p = new F2mPoint(f.fromBytes(new byte[] {(byte) x}), f.fromBytes(new byte[] {(byte) y}), curve);
                if (onCurve(p, curve))
                    points.add(p);
            }
        for (ECA p : points) {
            assertTrue(onCurve(p.doublePoint(), curve), "2" + p);
            for (ECA q : points) {
                // p + (-p) gives infinity, which has y zero; every other sum must lie on the
                // curve.
                boolean negative = q.equals(p.negate());
                ECA sum = p.add(q);
                assertEquals(negative, sum.getAffineY().equals(f.zero()), p + " + " + q);
                assertTrue(negative || onCurve(sum, curve), p + " + " + q);
            }
        }
    }

    private static boolean onCurve(ECA p, ECCurve curve) {
        FF x = p.getAffineX(), y = p.getAffineY();
        // Compares y^2 + xy with x^2(x + a) + b, which equals x^3 + ax^2 + b.
        return y.square().add(x.multiply(y)).equals(x.square().multiply(x.add(curve.getFieldA())).add(curve.getFieldB()));
    }
}
