/*
 * Holds a characteristic-two curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect113r2</i>' curve.
 */
public final class sect113r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "689918dbec7e5a0dd6dfc0aa55c7");
        props.put("b", "95e9a9ec9b297bd4bf36e059184f");
        props.put("seed", "10c0fb15760860def1eef4d696e676875615175d");
        // baseAtX has 29 digits with a leading 1, 113 bits, while baseAtY has 28 because a leading
        // zero is not written.
        props.put("baseAtX", "1a57a6a7b26ca5ef52fcdb8164797");
        props.put("baseAtY", "b3adc94ed1fe674c06e695baba1d");
        props.put("n", "10000000000000108789b2496af93");
        // As hex, m is 113 and k1 is 9, the same field as sect113r1.
        props.put("m", "71");
        props.put("k1", "9");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.5");
    }

    public Properties getProperties() {
        return props;
    }
}
