/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp160r2</i>' curve.
 */
public final class secp160r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        // This p is the same as secp160k1's. a is p - 3, ending in 0 where p ends in 3.
        props.put("p", "fffffffffffffffffffffffffffffffeffffac73");
        props.put("a", "fffffffffffffffffffffffffffffffeffffac70");
        props.put("b", "b4e134d3fb59eb8bab57274904664d5af50388ba");
        props.put("seed", "b99b99b099b323e02709a4d696e6768756151751");
        props.put("baseAtX", "52dcb034293a117e1f4ff11b30f7199d3144ce6d");
        props.put("baseAtY", "feaffef2e331f296e071fa0df9982cfea7d43f2e");
        // Like secp160r1, n has 41 hex digits, giving 161 bits against p's 160.
        props.put("n", "100000000000000000000351ee786a818f3a1a16b");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.30");
    }

    public Properties getProperties() {
        return props;
    }
}
