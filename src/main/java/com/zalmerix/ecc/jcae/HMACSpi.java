/*
 * Adapts a CryptoTransform named "HMAC" to the JCE Mac API for the digest named by a subclass.
 * Update calls stream bytes with the final flag false, and doFinal makes an empty final call whose
 * output is the tag.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

abstract class HMACSpi extends MacSpi {

    private CryptoTransform transform;
    private String algorithm;
    private int macLength;

    protected HMACSpi(String algorithm) {
	transform = (CryptoTransform)
	    CryptoManager.getInstance(CryptoTransform.TYPE, "HMAC");
	this.algorithm = algorithm;
	// initialise with a dummy key to learn the MAC length
	transform.init(5,
		       new Object[] {algorithm, new byte[] {1}}, null);
	// outputSize(0, true) gives the tag length, which for HMAC depends on the digest alone, so the
	// dummy key's value does not matter.
	macLength = transform.outputSize(0, true);
    }

    protected final byte[] engineDoFinal() {
	return transform.transform(null, 0, 0, true);
    }

    protected final int engineGetMacLength() {
	return macLength;
    }

    protected final void engineInit(Key key, AlgorithmParameterSpec spec)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// The spec argument is ignored; the key contributes only its encoded bytes.
	transform.init(5,
		       new Object[] {algorithm, key.getEncoded()}, null);
    }

    protected final void engineReset() {
	// When the transform mode is not 0, a final call with no input finishes any pending
	// computation and its tag is discarded.
	if (transform.getMode() != 0) {
	    transform.transform(null, 0, 0, true);
	}
    }

    protected final void engineUpdate(byte input) {
	byte[] bytes = new byte[1];
	bytes[0] = input;
	transform.transform(bytes, 0, 1, false); 
    }

    protected final void engineUpdate(byte[] input, int offset, int len) {
	transform.transform(input, offset, len, false); 
    }
}
