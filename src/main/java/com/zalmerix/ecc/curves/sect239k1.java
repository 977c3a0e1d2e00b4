/*
 * Builds the parameter table of this binary-field curve once, storing a as 0, b as 1 and one k
 * entry, with no seed.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect239k1</i>' curve.
 */
public final class sect239k1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "0");
        props.put("b", "1");
        props.put("baseAtX", "29a0b6a887a983e9730988a68727a8b2d126c44cc2cc7b2a6555193035dc");
        props.put("baseAtY", "76310804f12e549bdb011c103089e73510acb275fc312a5dc6b76553f0ca");
        props.put("n", "2000000000000000000000000000005a79fec67cb6e91f1c1da800e478a5");
        props.put("m", "ef");
        props.put("k1", "9e");
        props.put("h", "4");
        props.put("oid", "1.3.132.0.3");
    }

    /**
     * Hands out the static instance itself, so changes made by one caller are visible to every
     * later call.
     */
    public Properties getProperties() {
        return props;
    }
}
