/*
 * Holds a prime-field curve with a = 0 as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp160k1</i>' curve.
 */
public final class secp160k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffffffffffffffffffffffffffeffffac73");
        // a is 0 and b is 7, and no seed entry exists, so a seed lookup returns null.
        props.put("a", "0");
        props.put("b", "7");
        props.put("baseAtX", "3b4c382ce37aa192a4019e763036f4f5dd4d7ebb");
        props.put("baseAtY", "938cf935318fdced6bc28286531733c3f03c4fee");
        // n has 41 hex digits, one more than p's 40, so it is 161 bits and needs 21 bytes against
        // p's 20.
        props.put("n", "100000000000000000001b8fa16dfab9aca16b6b3");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.9");
    }

    public Properties getProperties() {
        return props;
    }
}
