/*
 * Represents points of a curve over a prime field in Jacobian coordinates, where the stored (x, y,
 * z) stands for the affine point (x/z², y/z³), so addition, doubling, negation and comparison need
 * no field inversion. A z of zero marks the point at infinity through the inherited special flag.
 * A z equal to one sets the affine flag, which lets add, doublePoint and equals skip
 * multiplications by z. Inversions happen only when converting to affine form in toAffine and the
 * coordinate getters, and once per table in precompute, which builds affine odd multiples of a
 * point followed by their negations.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECCurve;
import com.zalmerix.ecc.FF;

public class FpProjPoint extends FpPoint {
    /**
     * Projective z coordinate: zero means infinity, and one means x and y are already the affine
     * values.
     */
    protected FF zCoord;
    /**
     * True only when z is known to be one; add, doublePoint, equals and the getters rely on it to
     * drop z scaling, so it must never be set for any other z.
     */
    protected boolean affine = false;

    public FpProjPoint() {
    }

    /**
     * Builds an affine point, with z set to the field's one so that the Jacobian formulas still
     * apply unchanged.
     */
    public FpProjPoint(FF xValue, FF yValue, ECCurve curve) {
        this.init(xValue, yValue, curve);
        this.zCoord = xValue.one();
        this.affine = true;
    }

    /**
     * Both flags are derived from z here, so a result of add or doublePoint whose z happens to be
     * one also takes the cheaper affine paths later.
     */
    public FpProjPoint(FF xValue, FF yValue, FF zValue, ECCurve curve) {
        super(xValue, yValue, curve);
        this.zCoord = zValue;
        if (this.zCoord.equals(zValue.zero())) {
            this.special = true;
        }

        if (this.zCoord.equals(zValue.one())) {
            this.affine = true;
        }

    }

    /**
     * Uses the Jacobian formulas: u1, u2 and s1, s2 bring both x and y values to the common
     * denominators z1²z2² and z1³z2³, h and r are their differences, and the result has z =
     * h·z1·z2, with each z factor skipped for an affine operand. Equal u and equal s mean the same
     * point, so doubling is used instead; equal u with different s means P plus its negation,
     * giving infinity. A non-FpProjPoint argument throws ClassCastException.
     */
    public ECA add(ECA other) {
        FpProjPoint point = this.toFpProjPoint(other);
        if (this.special) {
            return point;
        } else if (point.special) {
            return this;
        } else {
            FF zero = this.x.zero();
            FF u1;
            FF s1;
            if (!point.affine) {
                FF otherZ2 = point.zCoord.square();
                u1 = this.x.multiply(otherZ2);
                FF otherZ3 = otherZ2.multiply(point.zCoord);
                s1 = this.y.multiply(otherZ3);
            } else {
                u1 = this.x;
                s1 = this.y;
            }

            FF h;
            FF s2;
            if (!this.affine) {
                FF ownZ2 = this.zCoord.square();
                FF u2 = point.x.multiply(ownZ2);
                FF ownZ3 = this.zCoord.multiply(ownZ2);
                h = u2.subtract(u1);
                s2 = point.y.multiply(ownZ3);
            } else {
                h = point.x.subtract(u1);
                s2 = point.y;
            }

            FF r = s2.subtract(s1);
            if (h.equals(zero)) {
                return r.equals(zero) ? this.doublePoint() : this.infinity();
            } else {
                FF partialZ;
                if (!point.affine) {
                    partialZ = h.multiply(point.zCoord);
                } else {
                    partialZ = h;
                }

                FF newZ;
                if (!this.affine) {
                    newZ = this.zCoord.multiply(partialZ);
                } else {
                    newZ = partialZ;
                }

                FF h2 = h.square();
                FF u1h2 = u1.multiply(h2);
                FF h3 = h.multiply(h2);
                FF newX = r.square().subtract(h3).subtract(u1h2.add(u1h2));
                FF s1h3 = h3.multiply(s1);
                FF newY = u1h2.subtract(newX).multiply(r).subtract(s1h3);
                return new FpProjPoint(newX, newY, newZ, this.curve);
            }
        }
    }

    /**
     * Doubles on a short Weierstrass curve with coefficient a from getFieldA: m = 3x² + a·z⁴, s =
     * 4xy², newX = m² − 2s, newY = m(s − newX) − 8y⁴, newZ = 2yz. For an affine point z⁴ and z are
     * one, so a is used directly and newZ is 2y. A point with y of zero gets newZ of zero, which
     * the constructor marks as infinity.
     */
    public ECA doublePoint() {
        if (this.special) {
            return this;
        } else {
            FF fieldA = this.curve.getFieldA();
            FF scaledA;
            if (!this.affine) {
                scaledA = fieldA.multiply(this.zCoord.square().square());
            } else {
                scaledA = fieldA;
            }

            FF x2 = this.x.square();
            FF m = scaledA.add(x2).add(x2).add(x2);
            FF newZ;
            if (!this.affine) {
                FF yz = this.y.multiply(this.zCoord);
                newZ = yz.add(yz);
            } else {
                newZ = this.y.add(this.y);
            }

            FF y2 = this.y.square();
            FF xy2 = this.x.multiply(y2);
            FF s2 = xy2.add(xy2);
            FF s = s2.add(s2);
            FF newX = m.square().subtract(s).subtract(s);
            FF t = s.subtract(newX).multiply(m);
            FF y4 = y2.square();
            FF y4Twice = y4.add(y4);
            FF y4Quad = y4Twice.add(y4Twice);
            FF newY = t.subtract(y4Quad.add(y4Quad));
            return new FpProjPoint(newX, newY, newZ, this.curve);
        }
    }

    /**
     * Compares without inversion by cross-multiplying: x1·z2² = x2·z1² and y1·z2³ = y2·z1³ hold
     * when both triples describe the same affine point. Only when both are affine does it use the
     * inherited coordinate comparison. Null or any other type yields false through the caught
     * ClassCastException.
     */
    public boolean equals(Object other) {
        try {
            FpProjPoint point = this.toFpProjPoint(other);
            if (this.special != point.special) {
                return false;
            } else if (this.affine & point.affine) {
                return super.equals(other);
            } else {
                FF ownZ2 = this.zCoord.square();
                FF otherZ2 = point.zCoord.square();
                FF scaled = this.x.multiply(otherZ2);
                if (scaled.equals(point.x.multiply(ownZ2))) {
                    scaled = this.y.multiply(otherZ2.multiply(point.zCoord));
                    return scaled.equals(point.y.multiply(ownZ2.multiply(this.zCoord)));
                } else {
                    return false;
                }
            }
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Points built here are affine, with z of one.
     */
    protected EccPoint createPoint(FF xValue, FF yValue, ECCurve curve) {
        return new FpProjPoint(xValue, yValue, curve);
    }

    /**
     * Throws instead of converting, so other point types make add fail and equals return false.
     */
    protected FpProjPoint toFpProjPoint(Object object) {
        if (object instanceof FpProjPoint) {
            return (FpProjPoint) object;
        } else {
            throw new ClassCastException();
        }
    }

    /**
     * Entries 0 to 4 hold P, 3P, 5P, 7P and 9P, each obtained by adding the double of P to the
     * previous entry; entries 5 to 9 hold their negations in the same order.
     */
    protected ECA[] precompute(ECA point) {
        ECA[] table = new ECA[10];
        ECA doubled = point.doublePoint();
        table[0] = point;
        table[1] = point.add(doubled);
        table[2] = table[1].add(doubled);
        table[3] = table[2].add(doubled);
        table[4] = table[3].add(doubled);
        // These casts require the argument to be an FpProjPoint.
        FF z0 = ((FpProjPoint) table[0]).zCoord;
        FF z1 = ((FpProjPoint) table[1]).zCoord;
        FF z2 = ((FpProjPoint) table[2]).zCoord;
        FF z3 = ((FpProjPoint) table[3]).zCoord;
        FF z4 = ((FpProjPoint) table[4]).zCoord;
        FF z01 = z0.multiply(z1);
        FF z23 = z2.multiply(z3);
        FF z234 = z23.multiply(z4);
        // one shared field operation over the product of all z coordinates
        FF combined = z01.multiply(z234).invert();
        FF others = null;

        for (int i = 0; i <= 4; ++i) {
            // product of the z coordinates of all points except the i-th
            switch (i) {
                case 0:
                    others = z1.multiply(z234);
                    break;
                case 1:
                    others = z0.multiply(z234);
                    break;
                case 2:
                    others = z01.multiply(z3).multiply(z4);
                    break;
                case 3:
                    others = z01.multiply(z2).multiply(z4);
                    break;
                case 4:
                    others = z01.multiply(z23);
                    break;
                default:
                    break;
            }

            // zFactor is 1/z_i: the inverse of all five z values times the other four, e.g. for i
            // = 2, (z0z1z2z3z4)⁻¹·z0z1z3z4 = z2⁻¹.
            FF zFactor = combined.multiply(others);
            FF zFactor2 = zFactor.square();
            EccPoint current = (EccPoint) table[i];
            FF newX = current.x.multiply(zFactor2);
            FF newY = current.y.multiply(zFactor2.multiply(zFactor));
            // Rebuilt with z of one, and negate keeps that z, so entries 5 to 9 are affine too.
            table[i] = new FpProjPoint(newX, newY, this.curve);
            table[i + 5] = table[i].negate();
        }

        return table;
    }

    /**
     * Only y changes, to zero minus y; z stays, so the affine and infinity status carry over.
     */
    public ECA negate() {
        return new FpProjPoint(this.x, this.x.zero().subtract(this.y), this.zCoord, this.curve);
    }

    /**
     * Divides x by z² and y by z³ with one inversion; infinity yields a new infinity point and
     * affine points are returned as they are.
     */
    protected ECA toAffine() {
        if (this.special) {
            return this.infinity();
        } else if (this.affine) {
            return this;
        } else {
            FF zFactor = this.zCoord.invert();
            FF zFactor2 = zFactor.square();
            return new FpProjPoint(this.x.multiply(zFactor2), this.y.multiply(zFactor.multiply(zFactor2)), this.curve);
        }
    }

    public ECA subtract(ECA other) {
        return this.add(other.negate());
    }

    /**
     * Always prints the affine coordinates.
     */
    public String toString() {
        return this.affine ? super.toString() : this.toAffine().toString();
    }

    public FF getX() {
        return this.affine ? this.x : ((FpProjPoint) this.toAffine()).getX();
    }

    public FF getY() {
        return this.affine ? this.y : ((FpProjPoint) this.toAffine()).getY();
    }

    // Callers read the affine coordinates through getAffineX and getAffineY.
    public FF getAffineX() {
        // The special check matters: getX on infinity would keep converting, since toAffine
        // returns another point with z of zero, whereas here the stored zero x is returned.
        return (this.affine || this.special) ? this.x : this.getX();
    }

    public FF getAffineY() {
        return (this.affine || this.special) ? this.y : this.getY();
    }

    /**
     * Infinity is all zeros; the constructor sets special from the zero z.
     */
    public ECA infinity() {
        FF zero = this.x.zero();
        return new FpProjPoint(zero, zero, zero, this.curve);
    }
}
