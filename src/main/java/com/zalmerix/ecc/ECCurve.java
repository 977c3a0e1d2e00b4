package com.zalmerix.ecc;

import java.math.BigInteger;

/**
 * Use to denote the equation parameters for an EC.
 */
public final class ECCurve {

    private FF fieldA = null;
    private FF fieldB = null;
    private BigInteger order = null;

    public ECCurve(
            FF a, FF b, BigInteger corder) {
        fieldA = a;
        fieldB = b;
        order = corder;
    }

    /**
     * Use to obtain the equation coeffecient a.
     *
     * @return the equation coeffecient a.
     */
    public FF getFieldA() {
        return this.fieldA;
    }

    /**
     * Use to obtain the equation coeffecient b.
     *
     * @return the equation coeffecient b.
     */
    public FF getFieldB() {
        return this.fieldB;
    }

    /**
     * Use to obtain the order of the curve.
     *
     * @return the order.
     */
    public BigInteger getOrder() {
        return this.order;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if the objects are equal;
     * <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ECCurve)) {
            return false;
        }
        ECCurve other = (ECCurve) obj;
        // Only the two coefficients are compared; curves differing only in order are equal, and
        // hashCode is not overridden to match.
        return fieldA.equals(other.fieldA) && fieldB.equals(other.fieldB);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        // Throws NullPointerException if either coefficient was constructed as null.
        return new StringBuffer("[A: ").append(fieldA.toString()).
                append(" B: ").append(fieldB.toString()).append(" ]").toString();
    }
}
