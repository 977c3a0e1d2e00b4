/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp160r1</i>' curve.
 */
public final class secp160r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "ffffffffffffffffffffffffffffffff7fffffff");
        // a = p - 3: the strings differ only in the final digit, c against f.
        props.put("a", "ffffffffffffffffffffffffffffffff7ffffffc");
        props.put("b", "1c97befc54bd7a8b65acf89f81d4d4adc565fa45");
        props.put("seed", "1053cde42c14d696e67687561517533bf3f83345");
        props.put("baseAtX", "4a96b5688ef573284664698968c38bb913cbfc82");
        props.put("baseAtY", "23a628553168947d59dcc912042351377ac5fb32");
        // n has 41 hex digits with a leading 1, so it is 161 bits, one bit above p's 160.
        props.put("n", "100000000000000000001f4c8f927aed3ca752257");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.8");
    }

    public Properties getProperties() {
        return props;
    }
}
