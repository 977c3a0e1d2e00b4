/*
 * Builds finite field elements through an implementation picked by type, whose name gets the
 * prefix "FF." as in the Repository keys FF.FP and FF.F2M. The field and basis must be given
 * through setParams or init before any element is made.
 */
package com.zalmerix.ecc;

/**
 * The <code>FFFactory</code> class is used to construct
 * finite field implementations.
 */
public final class FFFactory extends Factory {

    protected FFFactory(String name) throws NoSuchECTypeException {
        super(new StringBuffer("FF.").append(name).toString());
    }

    public static final FFFactory forType(String type)
            throws NoSuchECTypeException {
        return new FFFactory(type);
    }

    public static final FFFactory getInstance(String type)
            throws NoSuchECTypeException {
        return forType(type);
    }

    /**
     * Hands the stored field bytes and basis to the implementation's load.
     */
    protected void apply() throws ECException {
        ((FF) impl).load(paramData, basisData);
    }

    public final void setParams(byte[] field, byte[][] basis) throws ECException {
        paramData = field;
        basisData = basis;
        // apply reads both fields, so they are cleared only after initImpl.
        initImpl();
        paramData = null;
        basisData = null;
    }

    public final void init(byte[] field, byte[][] basis) throws ECException {
        setParams(field, basis);
    }

    public FF elementFromBytes(byte[] value) {
        // impl is still null when the factory has not been initialized, so such calls fail at once
        // instead of later.
        if (impl == null) {
            throw new IllegalStateException("factory not initialized.");
        }
        return ((FF) impl).fromBytes(value);
    }

    public FF createElement(byte[] value) {
        return elementFromBytes(value);
    }

    public FF newElement(byte[] value) {
        return elementFromBytes(value);
    }
}
