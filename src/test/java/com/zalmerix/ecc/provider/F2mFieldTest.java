package com.zalmerix.ecc.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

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
     * All 571 coefficients set: the largest element of the field, which spans every word.
     */
    private static final BigInteger ALL_ONES = BigInteger.ONE.shiftLeft(571).subtract(BigInteger.ONE);

    private static FF[] fields() throws Exception {
        // The big-endian exponents 10, 5 and 2 are the middle terms of the pentanomial.
        byte[][] basis = {{0, 0, 0, 10}, {0, 0, 0, 5}, {0, 0, 0, 2}};
        FF[] impls = {new F2mPentElement(), new F2mElement(), new F2mIntElement()};
        for (FF f : impls) {
            // {0, 0, 2, 59} is 571 big-endian (2 × 256 + 59).
            f.load(new byte[] {0, 0, 2, 59}, basis);
        }
        return impls;
    }

    @Test
    void theThreeImplementationsAgree() throws Exception {
        // This value reaches bit 562 and also fills the low bits, so it touches both ends of the
        // word array.
        BigInteger other = new BigInteger("5a3c0f1e2d4b6978", 16).shiftLeft(500).xor(BigInteger.valueOf(0x1234567));
        BigInteger[][] pairs = {{ALL_ONES, other}, {ALL_ONES, ALL_ONES}, {BigInteger.ONE.shiftLeft(40), other}};
        for (BigInteger[] p : pairs) {
            String[] ref = null;
            for (FF f : fields()) {
                FF x = f.fromBytes(p[0].toByteArray());
                FF y = f.fromBytes(p[1].toByteArray());
                // The time limit turns an inversion that never ends into a test failure rather
                // than a hung run.
                FF inv = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> x.invert());
                String[] got = {x.add(y).toBigInteger().toString(16), x.multiply(y).toBigInteger().toString(16),
                    x.square().toBigInteger().toString(16), inv.toBigInteger().toString(16),
                    x.multiply(inv).toBigInteger().toString(16), x.one().toBigInteger().toString(16),
                    x.zero().toBigInteger().toString(16)};
                // The first implementation only sets the reference values. Only op 4, x times its
                // inverse, is checked against a known answer.
                if (ref == null) {
                    ref = got;
                }
                for (int i = 0; i < got.length; i++) {
                    assertEquals(ref[i], got[i], f.getClass().getSimpleName() + " op " + i + " on " + p[0].bitLength());
                }
                assertEquals("1", got[4], "x times its inverse");
            }
        }
    }

    @Test
    void intElementInvertsAcrossWholeZeroWords() throws Exception {
        FF f = fields()[2];
        // x^k leaves k / 32 whole low words at zero: 1, 1, 2 and 3 words for these powers.
        for (int k : new int[] {32, 40, 64, 100}) {
            FF x = f.fromBytes(BigInteger.ONE.shiftLeft(k).toByteArray());
            FF inv = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> x.invert());
            assertEquals(BigInteger.ONE, x.multiply(inv).toBigInteger(), "x^" + k);
        }
        FF y = f.fromBytes(ALL_ONES.toByteArray());
        // y + y is zero in characteristic 2. Inverting zero here must give zero, not throw.
        assertEquals(BigInteger.ZERO, y.add(y).invert().toBigInteger(), "zero has no inverse: zero");
    }
}
