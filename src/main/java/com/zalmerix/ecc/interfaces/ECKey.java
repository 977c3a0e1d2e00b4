/*
 * A Java key that also reports the curve parameters it belongs to.
 */
package com.zalmerix.ecc.interfaces;

import java.security.Key;

public interface ECKey extends Key {
    ECParams getECParams();
}
