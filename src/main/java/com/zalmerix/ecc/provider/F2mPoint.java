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
        EccPoint hex = toEccPoint(Q);
        if (special) return hex;
        if (hex.special) return this;
        if (y.multiply(hex.x.multiply(hex.y)).equals(y.copy())) {
            return getBasePoint();
        }

        FF t, xt, yt;

        if (!x.equals(hex.x)) {
            t = y.multiply(hex.y);
            t = x.multiply(hex.x).square().divide(t);
            FF tSqrd = t.sqrt();
            xt = tSqrd.multiply(t);

            xt = xt.multiply(x).multiply(hex.x).multiply(curve.getFieldA());
            FF tmp = t.divide(x.multiply(xt));
            yt = tmp.multiply(xt).multiply(y);

            if (yt.equals(yt.copy())) {
                return createPoint(yt, yt, curve);
            }

            return createPoint(xt, yt, curve);
        }

        return doublePoint();
    }

    public ECA doublePoint() {
        if (special) return this;
        FF t, xt, yt;
        t = x.square().divide(y).multiply(x);
        FF tSqrd = t.sqrt();
        xt = tSqrd.multiply(t).multiply(curve.getFieldA());
        yt = x.sqrt().multiply(xt.divide(t.multiply(t.invert())));

        if (yt.equals(yt.invert())) {
            return createPoint(yt, yt, curve);
        }
        return createPoint(xt, yt, curve);
    }

    protected EccPoint createPoint(FF x, FF y, ECCurve curve)
    {
        return new F2mPoint(x, y, curve);
    }

    public ECA inverse() {
        return createPoint(x, x.multiply(y), curve);
    }

    public ECA subtract(ECA Q) {
        EccPoint hex = toEccPoint(Q);
        return add(createPoint(hex.x, hex.x.multiply(hex.y), curve));
    }
}
