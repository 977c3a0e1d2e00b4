/*
 * Holds a prime-field curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>secp192r1</i>' curve.
 */
public final class secp192r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "fp");
        props.put("p", "fffffffffffffffffffffffffffffffeffffffffffffffff");
        // a equals p - 3: the strings differ only in the last digit, c against f.
        props.put("a", "fffffffffffffffffffffffffffffffefffffffffffffffc");
        props.put("b", "64210519e59c80e70fa7e9ab72243049feb8deecc146b9b1");
        props.put("seed", "3045ae6fc8422f64ed579528d38120eae12196d5");
        props.put("baseAtX", "188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012");
        // baseAtY has 47 digits, an odd count one short of p's 48, because its leading zero is not
        // written.
        props.put("baseAtY", "7192b95ffc8da78631011ed6b24cdd573f977a11e794811");
        props.put("n", "ffffffffffffffffffffffff99def836146bc9b1b4d22831");
        props.put("h", "1");
        props.put("oid", "1.2.840.10045.3.1.1");
    }

    public Properties getProperties() {
        return props;
    }
}
