package com.zalmerix.ecc;

import java.math.BigInteger;

/**
 * The base class for all implementations of elliptic curves.
 * The methods defined in this class are used by the implementation factories
 * to load implementations of certain operations into the each field type.
 */
abstract public class ECA {
    protected FFFactory impl = null;

    // abstract methods for all ECA
    public abstract ECA add(ECA other);

    public abstract ECA multiply(
            BigInteger d, ECA q, BigInteger e);

    public abstract ECA doublePoint();

    public abstract ECA getBasePoint();

    public abstract ECA decodePoint(byte[] x, byte[] y);

    public void setup(byte[] x, byte[] y,
                      byte[] a, byte[] b,
                      byte[] params,
                      byte[][] basis,
                      String type) throws ECException {

        // The field type selects the field implementation; the point and coefficient arguments are not
        // used by this base setup.
        impl = FFFactory.forType(type);
        // Throws ECException if the chosen implementation rejects the parameters, which lets the
        // factory try the next one.
        impl.setParams(params, basis);
    }

    public abstract ECA multiply(BigInteger k);

    public abstract ECA negate();

    public abstract ECA subtract(ECA other);

    public abstract FF getAffineX();

    public abstract FF getAffineY();

    public abstract ECA getInfinity();
}
