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

        // Equal x values with y values summing to zero (FF multiply is the field sum) mean the
        // operands are negatives of each other; copy() is always zero.
        if (x.equals(p.x) && y.multiply(p.y).equals(y.copy()))
        {
            return getBasePoint();
        }

        if (!x.equals(p.x))
        {
            FF l = p.x.add(x).square().divide(p.y.add(y));
            FF x3 = l.sqrt().add(x).add(p.x);
            FF y3 = l.divide(x.add(x3)).add(y);
            // A y3 equal to zero yields a point with both coordinates set to y3.
            if (y3.equals(y3.copy()))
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

        FF xs = x.sqrt();

        FF l = y.multiply(y).square().divide(xs.multiply(xs).multiply(xs).multiply(curve.getFieldA()));

        FF x3 = l.sqrt().add(x.multiply(x));
        FF y3 = l.divide(x.add(x3)).add(y);

        // Same zero test as in add: a zero y3 gives a point with both coordinates zero.
        if (y3.equals(y3.copy()))
        {
            return createPoint(y3, y3, curve);
        }
        return createPoint(x3, y3, curve);
    }

    /**
     * Subclasses override this to return their own point type from add, doublePoint, inverse and
     * subtract.
     */
    protected EccPoint createPoint(FF xx, FF yy, ECCurve c)
    {
        return new FpPoint(xx, yy, c);
    }

    public ECA inverse()
    {
        return createPoint(x, x.copy().add(y), curve);
    }

    public ECA subtract(ECA obj)
    {
        EccPoint p = toEccPoint(obj);
        // Adds the point built from p.x and the zero element combined with p.y through FF.add.
        return add(createPoint(p.x, p.y.copy().add(p.y), curve));
    }
}
