/*
 * Holds a characteristic-two curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect131r2</i>' curve.
 */
public final class sect131r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "3e5a88919d7cafcbf415f07c2176573b2");
        props.put("b", "4b8266a46c55657ac734ce38f018f2192");
        props.put("seed", "985bd3adbad4d696e676875615175a21b43a97e3");
        props.put("baseAtX", "356dcd8f2f95031ad652d23951bb366a8");
        props.put("baseAtY", "648f06d867940a5366d9e265de9eb240f");
        props.put("n", "400000000000000016954a233049ba98f");
        // Same field as sect131r1: m is 131 in hex, and the three k values give the pentanomial
        // basis.
        props.put("m", "83");
        // The k values are stored descending (8, 3, 2). ECParamsCodec sorts any three it is given
        // ascending before encoding them.
        props.put("k1", "8");
        props.put("k2", "3");
        props.put("k3", "2");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.23");
    }

    public Properties getProperties() {
        return props;
    }
}
