/*
 * Builds the parameter table of this binary-field curve once, with a seed, three k entries and its
 * coefficient a stored as 1; all values are strings, and the longer ones span several source
 * lines.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect283r1</i>' curve.
 */
public final class sect283r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "1");
        props.put("b",
        "27b680ac8b8596da5a4af8a19a0303fca97fd7645309fa2a581485af6263e313b79a2f5"
        );
        props.put("seed", "77e2b07370eb0f832a6dd5b62dfc88cd06bb84be");
        props.put("baseAtX",
        "5f939258db7dd90e1934f8c70b0dfec2eed25b8557eac9c80e2e198f8cdbecd86b12053"
        );
        props.put("baseAtY",
        "3676854fe24141cb98fe6d4b20d02b4516ff702350eddb0826779c813f0df45be8112f4"
        );
        props.put("n",
        "3ffffffffffffffffffffffffffffffffffef90399660fc938a90165b042a7cefadb307"
        );
        props.put("m", "11b");
        props.put("k1", "c");
        props.put("k2", "7");
        props.put("k3", "5");
        // The h entry is 2, against 4 in sect283k1, which has the same m and k values.
        props.put("h", "2");
        props.put("oid", "1.3.132.0.17");
    }

    public Properties getProperties() {
        return props;
    }
}
