/*
 * Supplies the parameter table of one curve over a binary field, with every value as a string,
 * filled once when the class is initialized and returned by getProperties.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect163r1</i>' curve.
 */
public final class sect163r1
implements CurveProps {

    /**
     * One instance is shared by every caller, and getProperties hands it out without copying, so a
     * put made by any caller is seen by all later ones.
     */
    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "7b6882caaefa84f9554ff8428bd88e246d2782ae2");
        props.put("b", "713612dcddcb40aab946bda29ca91f73af958afd9");
        props.put("seed", "24b7b137c8a14d696e6768756151756fd0da2e5c");
        props.put("baseAtX", "369979697ab43897789566789567f787a7876a654");
        props.put("baseAtY", "435edb42efafb2989d51fefce3c80988f41ff883");
        props.put("n", "3ffffffffffffffffffff48aab689c29ca710279b");
        props.put("m", "a3");
        props.put("k1", "7");
        props.put("k2", "6");
        props.put("k3", "3");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.2");
    }

    public Properties getProperties() {
        return props;
    }
}
