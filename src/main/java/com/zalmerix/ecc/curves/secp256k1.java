/*
 * Holds a prime-field curve with a = 0 as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp256k1</i>' curve.
 */
public final class secp256k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f");
        // a is 0 and b is 7. There is no seed entry, so a seed lookup returns null and
        // ECParamsCodec skips that field.
        props.put("a", "0");
        props.put("b", "7");
        props.put("baseAtX", "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798");
        props.put("baseAtY", "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8");
        props.put("n", "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.10");
    }

    /**
     * Returns the shared table itself.
     */
    public Properties getProperties() {
        return props;
    }
}
