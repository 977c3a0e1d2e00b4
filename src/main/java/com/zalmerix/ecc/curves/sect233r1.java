/*
 * Builds this binary-field curve's parameter table once, with a seed entry and a single k1 entry,
 * all values as strings.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect233r1</i>' curve.
 */
public final class sect233r1
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "1");
        props.put("b", "66647ede6c332c7f8c0923bb58213b333b20e9ce4281fe115f7d8f90ad");
        props.put("seed", "74d59ff07f6b413d0ea14b344b20a2db049b50c3");
        props.put("baseAtX", "fac9dfcbac8313bb2139f1bb755fef65bc391f8b36f8f8eb7371fd558b");
        props.put("baseAtY", "1006a08a41903350678e58528bebf8a0beff867a7ca36716f7e01f81052");
        props.put("n", "1000000000000000000000000000013e974e72f8a6922031d2603cfe0d7");
        props.put("m", "e9");
        props.put("k1", "4a");
        // The h entry is 2 here, while sect233k1, with the same m, stores 4.
        props.put("h", "2");
        props.put("oid", "1.3.132.0.27");
    }

    /**
     * Returns the shared table itself.
     */
    public Properties getProperties() {
        return props;
    }
}
