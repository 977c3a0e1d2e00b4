/*
 * Holds a prime-field curve with a = 0 as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp192k1</i>' curve.
 */
public final class secp192k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffffffffffffffffffffffffffffffffffeffffee37");
        // a is 0 and b is 3, with no seed entry, so a seed lookup returns null.
        props.put("a", "0");
        props.put("b", "3");
        props.put("baseAtX", "db4ff10ec057e9ae26b07d0280b7f4341da5d1b1eae06c7d");
        props.put("baseAtY", "9b2f2f6d9c5628a7844163d015be86344082aa88d95e2f9d");
        props.put("n", "fffffffffffffffffffffffe26f2fc170f69466a74defd8d");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.31");
    }

    /**
     * Returns the shared instance, so any change a caller makes is seen by later callers.
     */
    public Properties getProperties() {
        return props;
    }
}
