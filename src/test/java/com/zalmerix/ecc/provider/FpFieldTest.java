/*
 * Checks FpIntElement inversion against BigInteger.modInverse for each nonzero residue of a small
 * prime. Also checks that adding two secp256k1 FpPoints with opposite y but different x is undone
 * by subtracting the second.
 */
package com.zalmerix.ecc.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.scheme.CurveList;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** Prime-field elements and points. */
class FpFieldTest {

    @Test
    void inverseIsFullyReducedForEveryElement() throws Exception {
        BigInteger p = BigInteger.valueOf(65521);
        FF field = new FpIntElement();
        field.load(p.toByteArray(), null);
        for (int i = 1; i < 65521; i++) {
            BigInteger x = BigInteger.valueOf(i);
            // modInverse always answers in 0 to p-1, so this equality fails if invert() returns a
            // value that is only congruent to the inverse and not fully reduced.
            assertEquals(x.modInverse(p), field.fromBytes(x.toByteArray()).invert().toBigInteger(), "x=" + i);
        }
    }

    @Test
    void addingPointsWithOppositeYAndOtherXIsNotInfinity() throws Exception {
        // On secp256k1, (beta*x, -y) is a point for every point (x, y), beta a cube root of 1.
        FpParams params = (FpParams) CurveList.byName("secp256k1");
        FF field = new FpIntElement();
        field.load(params.getPrime(), null);
        ECCurve curve = new ECCurve(field.fromBytes(params.getA()), field.fromBytes(params.getB()), null);
        FF x = field.fromBytes(params.getPoint().getX());
        FF y = field.fromBytes(params.getPoint().getY());
        FF beta = field.fromBytes(
                new BigInteger("7ae96a2b657c07106e64479eac3434e99cf0497512f58995c1396c28719501ee", 16).toByteArray());
        ECA g = new FpPoint(x, y, curve);
        // The negated y is formed as 0 - y in the field. Because x*beta differs from x, g + q must
        // come out as an ordinary point, not infinity, or subtracting q could not give back g.
        ECA q = new FpPoint(x.multiply(beta), y.zero().subtract(y), curve);
        assertEquals(g, g.add(q).subtract(q));
    }
}
