/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp128r1</i>' curve.
 */
public final class secp128r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffdffffffffffffffffffffffff");
        // a = p - 3, since the two strings differ only in the last digit, c against f.
        props.put("a", "fffffffdfffffffffffffffffffffffc");
        props.put("b", "e87579c11079f43dd824993c2cee5ed3");
        // The seed keeps its leading zeros, 40 digits or 20 bytes, unlike the numeric values.
        props.put("seed", "000e0d4d696e6768756151750cc03a4473d03679");
        props.put("baseAtX", "161ff7528b899b2d0c28607ca52c5b86");
        props.put("baseAtY", "cf5ac8395bafeb13c02da292dded7a83");
        props.put("n", "fffffffe0000000075a30d1b9038a115");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.28");
    }

    public Properties getProperties() {
        return props;
    }
}
