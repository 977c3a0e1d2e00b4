/*
 * Holds a characteristic-two curve's parameters as hex strings in a static Properties table.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect131r1</i>' curve.
 */
public final class sect131r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "7a11b09a76b562144418ff3ff8c2570b8");
        props.put("b", "217c05610884b63b9c6c7291678f9d341");
        props.put("seed", "4d696e676875615175985bd3adbada21b43a97e2");
        props.put("baseAtX", "81baf91fdf9833c40f9c181343638399");
        props.put("baseAtY", "78c6e7ea38c001f73c8134b1b4ef9e150");
        props.put("n", "400000000000000023123953a9464b54d");
        // m is hex for 131. With k1, k2 and k3 all present, the field uses the pentanomial basis.
        props.put("m", "83");
        // The k values run largest first (8, 3, 2). Any three k values ECParamsCodec receives are
        // sorted ascending there, so this order does not reach its DER output.
        props.put("k1", "8");
        props.put("k2", "3");
        props.put("k3", "2");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.22");
    }

    public Properties getProperties() {
        return props;
    }
}
