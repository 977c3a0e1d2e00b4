package com.zalmerix.ecc.curves;

import java.util.Properties;

/**
 * Implemented by each named-curve data class; all values are hex strings.
 */
public interface CurveProps {
    /**
     * The implementations shown all return one shared static table, so any change a caller makes
     * is seen by every later caller.
     */
    Properties getProperties();
}
