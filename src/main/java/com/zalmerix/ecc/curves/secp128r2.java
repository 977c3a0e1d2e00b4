/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp128r2</i>' curve.
 */
public final class secp128r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffdffffffffffffffffffffffff");
        // This p is the same as secp128r1's, but a here is not p - 3.
        props.put("a", "d6031998d1b3bbfebf59cc9bbff9aee1");
        props.put("b", "5eeefca380d02919dc2c6558bb6d8a5d");
        props.put("seed", "004d696e67687561517512d8f03431fce63b88f4");
        props.put("baseAtX", "7b6aa5d85e572983e6fb32a7cdebc140");
        props.put("baseAtY", "27b6916a894d3aee7106fe805fc34b44");
        props.put("n", "3fffffff7fffffffbe0024720613b5a3");
        // h is 4, and n's leading digit 3 gives it 126 bits against p's 128, about a quarter of p.
        props.put("h", "4");
        props.put("oid", "1.3.132.0.29");
    }

    public Properties getProperties() {
        return props;
    }
}
