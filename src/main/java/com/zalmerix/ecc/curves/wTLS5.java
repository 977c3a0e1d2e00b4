/*
 * Builds the string parameter table for this binary-field curve once at class initialization,
 * using the same keys as the sect tables, including seed and k1 to k3.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>wTLS5</i>' curve.
 */
public final class wTLS5
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "72546b5435234a422e0789675f432c89435de5242");
        props.put("b", "c9517d06d5240d3cff38c74b20b6cd4d6f9dd4d9");
        props.put("seed", "d2c0fb15760860def1eef4d696e6768756151754");
        props.put("baseAtX", "7af69989546103d79329fcc3d74880f33bbe803cb");
        props.put("baseAtY", "1ec23211b5966adea1d3f87f7ea5848aef0b7ca9f");
        props.put("n", "400000000000000000001e60fc8821cc74daeafc1");
        props.put("m", "a3");
        props.put("k1", "8");
        props.put("k2", "2");
        props.put("k3", "1");
        props.put("h", "2");
        props.put("oid", "1.2.840.10045.3.0.1");
    }

    public Properties getProperties() {
        return props;
    }
}
