/*
 * Wraps an EC public point and its provider curve parameters as a key usable through the javax EC
 * public-key interface, building the javax-style parameters only on first request.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.spec.PointSpec;

import java.security.spec.KeySpec;

import javax.security.interfaces.ECParams;

final class ECPublicKey extends ECPublicKeySpec implements javax.security.interfaces.ECPublicKey, KeySpec {

    private ECParams cachedParams = null;

    public ECPublicKey(int format, int compression, com.zalmerix.ecc.interfaces.ECPublicKey key) {
	super(format, compression, key.getPoint(), key.getECParams());
    }

    public ECPublicKey(int format, int compression, byte[] x, byte[] y, com.zalmerix.ecc.interfaces.ECParams params) {
	super(format, compression, new PointSpec(x, y, params), params);
    }

    public ECParams getParams() {
	// Converted once and kept, so later calls return the same object.
	if (cachedParams == null)
	    cachedParams = CurveList.toECParameterSpec(getECParams(), true);
	return cachedParams;
    }
}
