/*
 * Adds, doubles, negates and subtracts affine points on an elliptic curve over a binary field,
 * where the negative of (x, y) is (x, x + y). The add method handles the point at infinity,
 * opposite points and distinct points itself, and hands equal points to doublePoint. Each result
 * is built through createPoint, so subclasses can return their own point type.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;

/**
 * The F2mPoint class defines a point of an elliptic
 * curve over GF(2^m). There is a reference to the curve itself.
 *
 */
public class F2mPoint extends EccPoint {

    /** Constructs the default point. */
    public F2mPoint() {
    }

    public F2mPoint(FF x, FF y, ECCurve curve) {
        init(x, y, curve);
    }

    public ECA add(ECA Q) {
        EccPoint p = toEccPoint(Q);
        if (special) return p;
        if (p.special) return this;
        // Q is the negative of this point when its x matches and y equals Q's x plus Q's y, so the
        // sum is the point at infinity.
        if (x.equals(p.x) && y.add(p.x.add(p.y)).equals(y.zero())) {
            return getInfinity();
        }

        FF t, xt, yt;

        if (!x.equals(p.x)) {
            t = y.add(p.y);
            // Chord slope t = (y1 + y2) / (x1 + x2); in GF(2^m), addition and subtraction are the
            // same operation.
            t = x.add(p.x).invert().multiply(t);
            FF tSqrd = t.square();
            xt = tSqrd.add(t);

            xt = xt.add(x).add(p.x).add(curve.getFieldA());
            FF tmp = t.multiply(x.add(xt));
            yt = tmp.add(xt).add(y);

            // A zero result y is returned as the point (0, 0).
            if (yt.equals(yt.zero())) {
                return createPoint(yt, yt, curve);
            }

            return createPoint(xt, yt, curve);
        }

        // Equal x but not negatives means Q equals this point, so the tangent formula applies.
        return doublePoint();
    }

    public ECA doublePoint() {
        if (special) return this;
        FF t, xt, yt;
        // Tangent slope t = x + y / x.
        t = x.invert().multiply(y).add(x);
        FF tSqrd = t.square();
        xt = tSqrd.add(t).add(curve.getFieldA());
        yt = x.square().add(xt.multiply(t.add(t.one())));

        if (yt.equals(yt.zero())) {
            return createPoint(yt, yt, curve);
        }
        return createPoint(xt, yt, curve);
    }

    protected EccPoint createPoint(FF x, FF y, ECCurve curve)
    {
        return new F2mPoint(x, y, curve);
    }

    public ECA negate() {
        // Negation keeps x and replaces y with x + y.
        return createPoint(x, x.add(y), curve);
    }

    public ECA subtract(ECA Q) {
        EccPoint p = toEccPoint(Q);
        return add(createPoint(p.x, p.x.add(p.y), curve));
    }
}
