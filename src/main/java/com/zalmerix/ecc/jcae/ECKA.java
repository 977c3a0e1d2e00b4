package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base EC key agreement over a named transform. Subclasses collect the keys in the slots of keys
 * through engineInit and engineDoPhase; the secret is computed from them once they are complete.
 */
abstract class ECKA extends KeyAgreementSpi {

    /**
     * Filled by subclasses and handed whole to the transform's mode-5 init.
     */
    protected Object[] keys;
    private CryptoTransform transform;

    protected ECKA(String transformName) {
	transform = (CryptoTransform)
	    CryptoManager.getInstance(CryptoTransform.TYPE, transformName);
    }

    protected abstract boolean isComplete();

    protected byte[] engineGenerateSecret() throws IllegalStateException {
	if (!isComplete())
	    throw new IllegalStateException("key agreement not complete.");
	// Re-initialised from keys on every call and reset afterwards. The keys stay set, so the
	// secret can be requested again.
	transform.init(5, keys, null);
	byte[] secret = transform.transform(null, 0, 0, true);
	transform.reset();
	return secret;
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	throws IllegalStateException, ShortBufferException {
	byte[] secret = engineGenerateSecret();
	// The secret is computed before the size check, and a short buffer is left untouched.
	if (sharedSecret.length - offset < secret.length)
	    throw new ShortBufferException();
	System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
	return secret.length;
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException {
	// The algorithm name is only attached to the key bytes; it is not checked.
	return new SecretKeySpec(engineGenerateSecret(), algorithm);
    }
}
