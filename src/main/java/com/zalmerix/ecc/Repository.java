/*
 * Maps arithmetic type keys to the fully qualified provider classes a factory tries, in preference
 * order.
 */
package com.zalmerix.ecc;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Names the implementation classes a factory tries, in order, for each arithmetic type.
 */
public final class Repository {
    private static final String PROVIDER = "com.zalmerix.ecc.provider.";
    private static final Hashtable table = new Hashtable();

    static {
        table.put("ECA.FP", new String[]{"FpProjPoint", "FpPoint"});
        table.put("ECA.F2M", new String[]{"F2mPoint"});
        table.put("FF.FP", new String[]{"FpIntElement", "FpElement"});
        table.put("FF.F2M", new String[]{"F2mPentElement", "F2mElement", "F2mIntElement"});
        table.put("MOD", new String[]{"GeneralMod"});
    }

    private Repository() {
    }

    /**
     * Builds a fresh Vector on each call, so callers may change it; an unknown key throws instead
     * of giving an empty list. "MOD" yields the single name com.zalmerix.ecc.provider.GeneralMod.
     */
    public static Vector getImplNames(String key) throws NoSuchECTypeException {
        String[] names = (String[]) table.get(key);
        if (names == null) {
            throw new NoSuchECTypeException("no implementation for " + key);
        }
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) {
            v.addElement(PROVIDER + names[i]);
        }
        return v;
    }
}
