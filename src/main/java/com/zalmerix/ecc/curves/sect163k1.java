/*
 * Holds a characteristic-two curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect163k1</i>' curve.
 */
public final class sect163k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "1");
        // a and b are both 1, and there is no seed entry, so a seed lookup returns null.
        props.put("b", "1");
        props.put("baseAtX", "2fe13c0537bbc11acaa07d793de4e6d5e5c94eee8");
        props.put("baseAtY", "289070fb05d38ff58321f2e800536d538ccdaa3d9");
        props.put("n", "4000000000000000000020108a2e0cc0d99f8a5ef");
        // m is written "a3", which is 163 in hex. k1 to k3 are 7, 6 and 3, giving the pentanomial
        // basis.
        props.put("m", "a3");
        props.put("k1", "7");
        props.put("k2", "6");
        props.put("k3", "3");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.1");
    }

    public Properties getProperties() {
        return props;
    }
}
