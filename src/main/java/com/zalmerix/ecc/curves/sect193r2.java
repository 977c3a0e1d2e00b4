/*
 * Holds this curve's parameter strings in a static table built at class initialization, keyed like
 * sect193r1 with a single k entry.
 */
package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implements the '<i>sect193r2</i>' curve.
 */
public final class sect193r2
implements CurveProps {

    private static final Properties props;

    static {
        props = new Properties();
        props.put("type", "f2m");
        props.put("a", "163f35a5137c2ce3ea6ed8667190b0bc43ecd69977702709b");
        props.put("b", "c9bb9e8927d4d64c377e2ab2856a5b16e3efb7f61d4316ae");
        props.put("seed", "10b7b4d696e676875615175137c8a16fd0da2211");
        props.put("baseAtX", "d9b67d192e0367c803f39e1a7e82ca14a651350aae617e8f");
        props.put("baseAtY", "1ce94335607c304ac29e7defbd9ca01f596f927224cdecf6c");
        props.put("n", "10000000000000000000000015aab561b005413ccd4ee99d5");
        props.put("m", "c1");
        props.put("k1", "f");
        props.put("h", "2");
        props.put("oid", "1.3.132.0.25");
    }

    /**
     * Every call returns the same mutable Properties object, so a caller that changes it affects
     * all other users of this curve.
     */
    public Properties getProperties() {
        return props;
    }
}
