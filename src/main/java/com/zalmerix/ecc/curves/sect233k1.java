/*
 * Builds a static parameter table for this binary-field curve once, with a and b stored as the
 * strings 0 and 1.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect233k1</i>' curve.
 */
public final class sect233k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "0");
        props.put("b", "1");
        // No seed entry is put in this table, so a lookup of seed yields null.
        props.put("baseAtX", "17232ba853a7e731af129f22ff4149563a419c26bf50a4c9d6eefad6126");
        props.put("baseAtY", "1db537dece819b7f70f555a67c427a8cd9bf18aeb9b56e0c11056fae6a3");
        props.put("n", "8000000000000000000000000000069d5bb915bcd46efb1ad5f173abdf");
        props.put("m", "e9");
        props.put("k1", "4a");
        props.put("h", "4");
        props.put("oid", "1.3.132.0.26");
    }

    public Properties getProperties() {
        return props;
    }
}
