/*
 * Holds the constant property set for a binary-field curve, built once in the static block. Unlike
 * the other binary-field set, it has no "seed" entry, and its coefficients are the short values
 * "0" and "1".
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>K_571</i>' curve.
 */
public final class K_571
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "0");
        props.put("b", "1");
        props.put("n",
        "20000000000000000000000000000000000000000000000000000000000000000000000131850e1f19a63e4b391a8db917f4138b630d84be5d639381e91deb45cfe778f637c1001"
        );
        props.put("baseAtX",
        "26eb7a859923fbc82189631f8103fe4ac9ca2970012d5d46024804801841ca44370958493b205e647da304db4ceb08cbbd1ba39494776fb988b47174dca88c7e2945283a01c8972"
        );
        props.put("baseAtY",
        "349dc807f4fbf374f4aeade3bca95314dd58cec9f307a54ffc61efc006d8a2c9d4979c0ac44aea74fbebbb9f772aedcb620b01a7ba7af1b320430c8591984f601cd4c143ef1c7a3"
        );

        props.put("m", "23b");
        props.put("k1", "a");
        props.put("k2", "5");
        props.put("k3", "2");
        props.put("h", "4");
        props.put("oid", "1.3.132.0.38");
    }

    /**
     * The returned Properties is the single static instance, not a copy, so callers should not
     * modify it.
     */
    public Properties getProperties() {
        return props;
    }
}
