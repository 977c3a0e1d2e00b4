/*
 * Holds a prime-field curve with a = 0 as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp224k1</i>' curve.
 */
public final class secp224k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffffffffffffffffffffffffffffffffffffffffffeffffe56d");
        // a is 0 and b is 5. There is no seed entry, so ECParamsCodec would leave out the seed BIT
        // STRING.
        props.put("a", "0");
        props.put("b", "5");
        props.put("baseAtX", "a1455b334df099df30fc28a169a467e9e47075a90f7e650eb6b7a45c");
        props.put("baseAtY", "7e089fed7fba344282cafbd6f7e319f7c0b0bd59e2ca4bdb556d61a5");
        props.put("n", "10000000000000000000000000001dce8d2ec6184caf0a971769fb1f7");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.32");
    }

    /**
     * Returns the single static table, not a copy.
     */
    public Properties getProperties() {
        return props;
    }
}
