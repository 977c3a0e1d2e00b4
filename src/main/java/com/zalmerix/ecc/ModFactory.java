/*
 * Picks a modular-arithmetic implementation from the "MOD" entries and configures it with a
 * modulus, which is staged in paramData only while initImpl runs.
 */
package com.zalmerix.ecc;

public final class ModFactory extends Factory {

    // a modular factory is created with the given modulus
    protected ModFactory(byte[] mod) throws ECException {
        super("MOD");
        setModulus(mod);
    }

    public final Mod getZero() {
        if (impl == null) {
            throw new IllegalStateException("factory not initialized.");
        }
        return ((Mod) impl).zero();
    }

    public final Mod fromBytes(byte[] bytesParam) {
        if (impl == null) {
            throw new IllegalStateException("factory not initialized.");
        }
        return ((Mod) impl).fromBytes(bytesParam);
    }

    /**
     * Any failure to find an implementation that accepts the modulus is printed and rethrown as
     * UnsupportedModException with the same message.
     */
    public static final ModFactory create(byte[] order)
            throws UnsupportedModException {
        try {
            return new ModFactory(order);
        } catch (ECException x) {
            x.printStackTrace();
            throw new UnsupportedModException(x.getMessage());
        }
    }

    protected void apply() throws ECException {
        ((Mod) impl).setModulus(paramData);
    }

    /**
     * Can be called again to change the modulus; initImpl then tries the cached instances first.
     */
    public final void setModulus(byte[] order) throws ECException {
        paramData = order;
        initImpl();
        paramData = null;
    }
}
