/*
 * Multiplies a point on a binary-field curve by a scalar with a Montgomery ladder that keeps only
 * projective X and Z for two points whose difference stays the base point. LadderPoint adds using
 * the base x and doubles using the curve's b. At the end, affine x and y are recovered with one
 * inversion.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;

import java.math.BigInteger;

public class F2mMontPoint
    extends com.zalmerix.ecc.provider.F2mPoint
{

    public F2mMontPoint()
    {
    }

    public F2mMontPoint(FF x, FF y, ECCurve curve)
    {
        super(x, y, curve);
    }

    protected EccPoint createPoint(FF x, FF y, ECCurve curve)
    {
        return new F2mMontPoint(x, y, curve);
    }

    public ECA scalarMultiply(BigInteger d)
    {
        if(d.signum() == -1)
            throw new IllegalArgumentException("scalar cannot be negative");
        if(x.equals(x.zero()))
            return getInfinity();
        int bits = d.bitLength();
        if(bits == 0)
            return getInfinity();
        // Montgomery ladder on projective x-coordinates
        LadderPoint p1 = new LadderPoint(x, x.one());
        LadderPoint p2 = p1.doublePoint();
        for(int i = bits - 1; --i >= 0;)
            if(d.testBit(i))
            {
                p1 = p1.add(p2);
                p2 = p2.doublePoint();
            } else
            {
                p2 = p2.add(p1);
                p1 = p1.doublePoint();
            }

        FF a3;
        if(p2.projX.equals(p2.projX.zero()))
        {
            // (x, x + y) is the negation of the base point on a binary curve.
            a3 = x.add(y);
            return new F2mMontPoint(x, a3, curve);
        }
        // recover the affine x and y of the result from both ladder points
        FF a1 = x.multiply(p2.projZ);
        FF a2 = p1.projZ.multiply(a1).invert();
        // a2 is 1/(x·Z1·Z2), so a3 = X1/Z1 is the affine x of p1.
        a3 = p1.projX.multiply(a2.multiply(a1));
        FF x3 = x.add(a3);
        FF a4 = p2.projX.multiply(x3).add(p2.projZ.multiply(y)).multiply(a2.multiply(p1.projZ)).add(a3).multiply(x3).add(y);
        if(a3.equals(a3.zero()))
            return getInfinity();
        else
            return new F2mMontPoint(a3, a4, curve);
    }

    private class LadderPoint
    {

        private FF projX;
        private FF projZ;

        public LadderPoint add(LadderPoint p2)
        {
            LadderPoint p3 = new LadderPoint();
            FF v1 = projX.multiply(p2.projZ);
            FF v2 = projZ.multiply(p2.projX);
            // The sum uses only X and Z: Z3 = (X1·Z2 + X2·Z1)^2 and X3 = x·Z3 + X1·Z2·X2·Z1.
            p3.projX = v1.add(v2);
            if(!p3.projX.equals(p3.projX.zero()))
            {
                p3.projZ = p3.projX.square();
                p3.projX = x.multiply(p3.projZ).add(v1.multiply(v2));
            } else
            {
                p3.projZ = p3.projX;
            }
            return p3;
        }

        public LadderPoint doublePoint()
        {
            LadderPoint pd = new LadderPoint();
            FF r1 = projX.square();
            FF r2 = projZ.square();
            // Doubling gives Z = X^2·Z^2 and X = X^4 + b·Z^4.
            pd.projZ = r1.multiply(r2);
            FF a4 = curve.getFieldB();
            pd.projX = r1.square().add(a4.multiply(r2.square()));
            return pd;
        }

        public LadderPoint()
        {
        }

        public LadderPoint(FF x, FF z)
        {
            projX = x;
            projZ = z;
        }
    }

}
