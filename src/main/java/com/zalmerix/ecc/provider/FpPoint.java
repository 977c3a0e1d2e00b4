package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;

/**
 * Represents a point on an elliptic curve.
 */
public class FpPoint extends EccPoint
{
    public FpPoint()
    {
        super();
    }

    public FpPoint(FF xx, FF yy, ECCurve c)
    {
        init(xx, yy, c);
    }

    public ECA add(ECA obj)
    {
        EccPoint p = toEccPoint(obj);
        // A special point works as the identity here: adding it returns the other operand.
        if (special)
        {
            return p;
        }
        if (p.special)
        {
            return this;
        }

        // Equal x values with y values summing to zero mean the operands are negatives of each
        // other.
        if (x.equals(p.x) && y.add(p.y).equals(y.zero()))
        {
            return getInfinity();
        }

        if (!x.equals(p.x))
        {
            FF l = p.x.subtract(x).invert().multiply(p.y.subtract(y));
            FF x3 = l.square().subtract(x).subtract(p.x);
            FF y3 = l.multiply(x.subtract(x3)).subtract(y);
            // A y3 equal to zero yields a point with both coordinates set to y3.
            if (y3.equals(y3.zero()))
            {
                return createPoint(y3, y3, curve);
            }
            return createPoint(x3, y3, curve);
        }
        else
        {
            return doublePoint();
        }
    }

    public ECA doublePoint()
    {
        if (special)
        {
            return this;
        }

        FF xs = x.square();

        FF l = y.add(y).invert().multiply(xs.add(xs).add(xs).add(curve.getFieldA()));

        FF x3 = l.square().subtract(x.add(x));
        FF y3 = l.multiply(x.subtract(x3)).subtract(y);

        // Same zero test as in add: a zero y3 gives a point with both coordinates zero.
        if (y3.equals(y3.zero()))
        {
            return createPoint(y3, y3, curve);
        }
        return createPoint(x3, y3, curve);
    }

    /**
     * Subclasses override this to return their own point type from add, doublePoint, negate and
     * subtract.
     */
    protected EccPoint createPoint(FF xx, FF yy, ECCurve c)
    {
        return new FpPoint(xx, yy, c);
    }

    public ECA negate()
    {
        return createPoint(x, x.zero().subtract(y), curve);
    }

    public ECA subtract(ECA obj)
    {
        EccPoint p = toEccPoint(obj);
        // Adds the point built from p.x and zero minus p.y.
        return add(createPoint(p.x, p.y.zero().subtract(p.y), curve));
    }
}
