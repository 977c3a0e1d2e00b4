/*
 * Holds a small prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp112r1</i>' curve.
 */
public final class secp112r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "db7c2abf62e35e668076bead208b");
        // a equals p - 3: the two strings differ only in the final digit, 8 against b.
        props.put("a", "db7c2abf62e35e668076bead2088");
        props.put("b", "659ef8ba043916eede8911702b22");
        props.put("seed", "00f50b028e4d696e676875615175290472783fb1");
        // Hex values are not zero-padded, so baseAtX has 27 digits where p has 28, an odd length.
        props.put("baseAtX", "9487239995a5ee76b55f9c2f098");
        props.put("baseAtY", "a89ce5af8724c0a23e0e0ff77500");
        props.put("n", "db7c2abf62e35e7628dfac6561c5");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.6");
    }

    public Properties getProperties() {
        return props;
    }
}
