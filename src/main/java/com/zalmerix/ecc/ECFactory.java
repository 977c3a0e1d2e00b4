/*
 * Builds elliptic-curve implementations. create turns the parameter object into field bytes;
 * setParams then stages the point, coefficients and field data in fields and runs initImpl from
 * Factory, which calls apply, and so ECA.setup, on each candidate implementation. The staged data
 * is cleared afterwards. The point accessors work only once an implementation has been accepted.
 */
package com.zalmerix.ecc;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.interfaces.FpParams;

/**
 * The <code>ECFactory</code> class is used to construct
 * elliptic curve implementations.
 */
public final class ECFactory extends Factory {

    private String type;
    private byte[] pointX, pointY, coefA, coefB;

    /**
     * Implementation names are looked up under "ECA." plus the type, for example "ECA.FP"; the
     * type is kept for the setup call.
     */
    protected ECFactory(String name) throws NoSuchECTypeException {
        super(new StringBuffer("ECA.").append(name).toString());
        type = name;
    }

    public ECA getBasePoint() {
        if (impl == null) {
            throw new IllegalStateException("not initialized.");
        }
        // The loaded implementation returns the point it was set up with, the base point G.
        return ((ECA) impl).getBasePoint();
    }

    public ECA decodePoint(byte[] xParam, byte[] yParam) {
        if (impl == null) {
            throw new IllegalStateException("factory not initialized.");
        }
        if (xParam == null || yParam == null) {
            throw new IllegalArgumentException("params cannot be null.");
        }
        return ((ECA) impl).decodePoint(xParam, yParam);
    }

    // static factories

    public static final ECFactory create(ECParams param)
            throws NoSuchECTypeException, ECException {
        if (param == null) {
            throw new NullPointerException("param cannot be null");
        }
        ECFactory factory = null;
        // A prime-field parameter passes its prime bytes unchanged, while a binary-field one gets
        // a 4-byte size and an optional basis instead. Any other type is rejected before anything
        // is staged.
        if (param instanceof FpParams) {
            factory = forType("FP");
            factory.paramData = ((FpParams) param).getPrime();
        } else if (param instanceof F2mParams) {
            factory = forType("F2M");
            // field size as a big-endian 4-byte value
            int size = param.getSize();
            // For example, size 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}, because the shifts
            // take each byte from most to least significant.
            factory.paramData =
                    new byte[]{(byte) (size >>> 24), (byte) (size >>> 16),
                            (byte) (size >>> 8), (byte) size};
            int[] basis = ((F2mParams) param).getBasis();
            // A null basis leaves basisData null, and that null is what setup receives.
            if (basis != null) {
                factory.basisData = new byte[basis.length][];
                for (int i = 0; i < basis.length; i++) {
                    int val = basis[i];
                    factory.basisData[i] =
                            new byte[]{(byte) (val >>> 24), (byte) (val >>> 16),
                                    (byte) (val >>> 8), (byte) val};
                }
            }
        } else {
            throw new NoSuchECTypeException("unknown ec type.");
        }

        factory.coefA = param.getA();
        factory.coefB = param.getB();
        factory.pointX = param.getPoint().getX();
        factory.pointY = param.getPoint().getY();
        // setParams stores these values again and throws ECException when no implementation
        // accepts them, so create either returns a ready factory or throws.
        factory.setParams(
                factory.pointX, factory.pointY, factory.coefA, factory.coefB,
                factory.paramData, factory.basisData);
        return factory;
    }

    public static final ECFactory forType(String type)
            throws NoSuchECTypeException {
        return new ECFactory(type);
    }

    protected void apply() throws ECException {
        ((ECA) impl).setup(
                pointX, pointY, coefA, coefB, paramData, basisData, type);
    }

    public final void setParams(byte[] x, byte[] y,
                                byte[] a, byte[] b,
                                byte[] params,
                                byte[][] basis)
            throws ECException {

        pointX = x;
        pointY = y;
        coefA = a;
        coefB = b;
        paramData = params;
        basisData = basis;
        initImpl();
        // The staged values are cleared after initImpl, so only apply sees them during
        // initialisation; a later call must supply all of them again.
        coefA = null;
        coefB = null;
        pointX = null;
        pointY = null;
        paramData = null;
        basisData = null;
    }

}
