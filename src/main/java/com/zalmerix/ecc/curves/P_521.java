/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table that is
 * filled once and shared by every caller.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>P_521</i>' curve.
 */
public final class P_521
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p",
        "1ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
        );
        // a differs from p only in its final digit, c against f, so a = p - 3.
        props.put("a",
        "1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffc"
        );
        // Values are written without leading zeros and are not padded to p's length.
        // ECParamsCodec's fieldElement pads a and b back to the field's byte width with I2OSP.
        props.put("b",
        "51953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00"
        );
        props.put("seed", "d09e8800291cb85396cc6717393284aaa0da64ba");
        props.put("baseAtX",
        "c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66"
        );
        props.put("baseAtY",
        "11839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650"
        );
        props.put("n",
        "1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409"
        );
        props.put("h", "1");
        props.put("oid", "1.3.132.0.35");
    }

    /**
     * Returns the shared table itself, not a copy.
     */
    public Properties getProperties() {
        return props;
    }
}
