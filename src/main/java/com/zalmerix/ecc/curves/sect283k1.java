/*
 * Builds this binary-field curve's parameter table once in a static initializer, with k1, k2 and
 * k3 entries and no seed; a and b are the strings 0 and 1.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect283k1</i>' curve.
 */
public final class sect283k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "0");
        props.put("b", "1");
        // Long values are wrapped across lines, but each one is still a single string literal.
        props.put("baseAtX",
        "503213f78ca44883f1a3b8162f188e553cd265f23c1567a16876913b0c2ac2458492836"
        );
        props.put("baseAtY",
        "1ccda380f1c9e318d90f95d07e5426fe87e45c0e8184698e45962364e34116177dd2259"
        );
        props.put("n",
        "1ffffffffffffffffffffffffffffffffffe9ae2ed07577265dff7f94451e061e163c61"
        );
        props.put("m", "11b");
        props.put("k1", "c");
        props.put("k2", "7");
        props.put("k3", "5");
        props.put("h", "4");
        props.put("oid", "1.3.132.0.16");
    }

    public Properties getProperties() {
        return props;
    }
}
