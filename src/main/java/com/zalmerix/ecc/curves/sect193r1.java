/*
 * Builds this curve's parameter table once at class initialization, as hexadecimal strings under
 * the keys type, a, b, seed, base point, n, m, k1, h and oid.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect193r1</i>' curve.
 */
public final class sect193r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "17858feb7a98975169e171f77b4087de098ac8a911df7b01");
        props.put("b", "fdfb49bfe6c3a89facadaa7a1e5bbc7cc1c2e5d831478814");
        props.put("seed", "103faec74d696e676875615175777fc5b191ef30");
        props.put("baseAtX", "1f481bc5f0ff84a74ad6cdf6fdef4bf6179625372d8c0c5e1");
        props.put("baseAtY", "25e399f2903712ccf3ea9e3a1ad17fb0b3201b6af7ce1b05");
        props.put("n", "1000000000000000000000000c7f34a778f443acc920eba49");
        props.put("m", "c1");
        // Only k1 is given here, where the sect163 tables carry k1, k2 and k3, so getProperty for
        // k2 or k3 returns null.
        props.put("k1", "f");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.24");
    }

    public Properties getProperties() {
        return props;
    }
}
