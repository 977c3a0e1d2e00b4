/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table built once at
 * class load.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp256r1</i>' curve.
 */
public final class secp256r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        // p is 64 hex digits with a leading f, so it is 256 bits, and ECParamsCodec's fieldBytes
        // comes out as (256 + 7) / 8 = 32 bytes for a and b.
        props.put("p", "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff");
        // a = p - 3: the two strings differ only in the final digit, c against f.
        props.put("a", "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc");
        props.put("b", "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b");
        props.put("seed", "c49d360886e704936a6678e1139d26b7819f7e90");
        props.put("baseAtX", "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296");
        props.put("baseAtY", "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5");
        props.put("n", "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");
        props.put("h", "1");
        props.put("oid", "1.2.840.10045.3.1.7");
    }

    public Properties getProperties() {
        return props;
    }
}
