/*
 * Holds a prime-field ("fp") curve's parameters as hex strings in a static Properties table built
 * once at class load.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>P_384</i>' curve.
 */
public final class P_384
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p",
        "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff"
        );
        // a equals p minus 3: the two strings differ only in the last digit, c against f.
        props.put("a",
        "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc"
        );
        props.put("b",
        "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef"
        );
        // Unlike the a = 0 curves in this package, this curve carries a seed. ECParamsCodec
        // encodes a seed as a BIT STRING led by a zero unused-bits byte.
        props.put("seed", "a335926aa319a27a1d00896a6773a4827acdac73");
        props.put("baseAtX",
        "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7"
        );
        props.put("baseAtY",
        "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f"
        );
        props.put("n",
        "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973"
        );
        props.put("h", "1");
        props.put("oid", "1.3.132.0.34");
    }

    public Properties getProperties() {
        return props;
    }
}
