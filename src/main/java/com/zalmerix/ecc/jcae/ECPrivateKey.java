package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.spec.ECPrivateKeySpec;

import java.security.spec.KeySpec;

import javax.security.interfaces.ECParams;

/**
 * EC private key that also serves as a key spec; javax curve parameters are converted lazily.
 */
final class ECPrivateKey extends ECPrivateKeySpec implements javax.security.interfaces.ECPrivateKey, KeySpec {

    /**
     * Built on the first getParams call and then returned every time.
     */
    private ECParams cachedParams = null;

    public ECPrivateKey(int format, byte[] exp, com.zalmerix.ecc.interfaces.ECParams params) {
	super(format, exp, params);
    }

    /**
     * Takes the exponent and curve from key, but uses the format given here.
     */
    public ECPrivateKey(int format, com.zalmerix.ecc.interfaces.ECPrivateKey key) {
	super(format, key.getExp(), key.getECParams());
    }

    public ECParams getParams() {
	if (cachedParams == null)
	    cachedParams = CurveList.toECParameterSpec(getECParams(), true);
	return cachedParams;
    }
}
