/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp224r1</i>' curve.
 */
public final class secp224r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "ffffffffffffffffffffffffffffffff000000000000000000000001");
        // a = p - 3. Because p ends in ...000001, subtracting 3 borrows through the zeros, so a
        // reads ...fefff...fffe instead of differing in one digit.
        props.put("a", "fffffffffffffffffffffffffffffffefffffffffffffffffffffffe");
        props.put("b", "b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4");
        props.put("seed", "bd71344799d5c7fcdc45b59fa3b9ab8f6a948bc5");
        props.put("baseAtX", "b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21");
        props.put("baseAtY", "bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34");
        props.put("n", "ffffffffffffffffffffffffffff16a2e0b8f03e13dd29455c5c2a3d");
        props.put("h", "1");
        props.put("oid", "1.3.132.0.33");
    }

    /**
     * Returns the shared instance, so a put by one caller reaches every later one.
     */
    public Properties getProperties() {
        return props;
    }
}
