/*
 * Holds a characteristic-two curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect113r1</i>' curve.
 */
public final class sect113r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "3088250ca6e7c7fe649ce85820f7");
        props.put("b", "e8bee4d3e2260744188be0e9c723");
        props.put("seed", "10e723ab14d696e6768756151756febf8fcb49a9");
        props.put("baseAtX", "9d73616f35f4ab1407d73562c10f");
        props.put("baseAtY", "a52830277958ee84d1315ed31886");
        props.put("n", "100000000000000d9ccec8a39e56f");
        // m and k1 are hex: "71" is 113 and "9" is 9. A single k with no k2 or k3 fits the
        // trinomial basis.
        props.put("m", "71");
        props.put("k1", "9");
        // The cofactor is 2.
        props.put("h", "2");
        props.put("oid", "1.3.132.0.4");
    }

    public Properties getProperties() {
        return props;
    }
}
