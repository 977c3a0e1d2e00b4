/*
 * Supplies the fixed parameter set of a binary-field curve as string properties keyed by name. The
 * static block fills one shared Properties object, and getProperties returns that same object, so
 * changes made by any caller are seen by every later caller.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>b_571</i>' curve.
 */
public final class B_571
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "1");
        props.put("b",
        "2f40e7e2221f295de297117b7f3d62f5c6a97ffcb8ceff1cd6ba8ce4a9a18ad84ffabbd8efa59332be7ad6756a66e294afd185a78ff12aa520e4de739baca0c7ffeff7f2955727a"
        );
        props.put("n",
        "3FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE661CE18FF55987308059B186823851EC7DD9CA1161DE93D5174D66E8382E9BB2FE84E47"
        );
        props.put("seed", "2aa058f73a0e33ab486b0f610410c53a7f132310");
        props.put("baseAtX",
        "303001d34b856296c16c0d40d3cd7750a93d1d2955fa80aa5f40fc8db7b2abdbde53950f4c0d293cdd711a35b67fb1499ae60038614f1394abfa3b4c850d927e1e7769c8eec2d19"
        );
        props.put("baseAtY",
        "37bf27342da639b6dccfffeb73d69d78c6c27a6009cbbca1980f8533921e8a684423e43bab08a576291af8f461bb2a8b3531d2f0485c19b16e2f1516e23dd3c1a4827af1b8ac15b"
        );

        // Binary-field sets such as this one carry "m" and "k1" to "k3" entries instead of a prime
        // "p".
        props.put("m", "23b");
        props.put("k1", "a");
        props.put("k2", "5");
        props.put("k3", "2");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.39");
    }

    public Properties getProperties() {
        return props;
    }
}
