/*
 * Supplies the string parameter table of a binary-field curve under the same keys as sect163r1,
 * built once in the static initializer.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect163r2</i>' curve.
 */
public final class sect163r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        // The coefficient a is stored as the string 1, where sect163r1 stores a long hexadecimal
        // value.
        props.put("a", "1");
        props.put("b", "20a601907b8c953ca1481eb10512f78744a3205fd");
        props.put("seed", "85e25bfe5c86226cdb12016f7553f9d0e693a268");
        props.put("baseAtX", "3f0eba16286a2d57ea0991168d4994637e8343e36");
        props.put("baseAtY", "d51fbc6c71a0094fa2cdd545b11c5c0c797324f1");
        props.put("n", "40000000000000000000292fe77e70c12a4234c33");
        props.put("m", "a3");
        props.put("k1", "7");
        props.put("k2", "6");
        props.put("k3", "3");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.15");
    }

    /**
     * Returns the shared static table, not a copy.
     */
    public Properties getProperties() {
        return props;
    }
}
