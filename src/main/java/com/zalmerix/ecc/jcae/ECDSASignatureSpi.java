/*
 * Connects the JCA Signature engine to the library's ECDSA transform. Each init method checks the
 * key interface and initializes the transform in mode 1 for signing or mode 2 for verifying.
 * Update calls feed data with last=false, and the final call with last=true either returns the
 * signature or closes the input before verify checks the given bytes.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * ECDSA signatures over the "ECDSA" transform, which hashes the data with SHA-1 and encodes (r, s)
 * in the configured format.
 */
public final class ECDSASignatureSpi extends SignatureSpi {

    /**
     * Holds the hashing state from init through the updates to the final sign or verify; each
     * Signature object has its own transform.
     */
    private CryptoTransform transform;

    public ECDSASignatureSpi() {
	transform = (CryptoTransform)
	    CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
	engineInitSign(key, null);
    }

    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
	if (!(key instanceof com.zalmerix.ecc.interfaces.ECPrivateKey))
	    throw new InvalidKeyException("must be an EC private key.");
	// signing needs a random source for the ephemeral key
	init(1, key, (random != null) ? random : new SecureRandom());
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
	if (!(key instanceof com.zalmerix.ecc.interfaces.ECPublicKey))
	    throw new InvalidKeyException("must be an EC public key.");
	init(2, key, null);
    }

    /**
     * Turns a RuntimeException from the transform into the checked InvalidKeyException, keeping
     * its message.
     */
    private void init(int mode, Object key, SecureRandom random) throws InvalidKeyException {
	try {
	    transform.init(mode, new Object[] {key}, random);
	} catch (RuntimeException e) {
	    throw new InvalidKeyException(e.getMessage());
	}
    }

    protected void engineUpdate(byte b) throws SignatureException {
	engineUpdate(new byte[] {b}, 0, 1);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
	// Input is only accumulated here, and the transform's return value is ignored.
	transform.transform(b, off, len, false);
    }

    protected byte[] engineSign() throws SignatureException {
	try {
	    return transform.transform(null, 0, 0, true);
	} catch (RuntimeException e) {
	    throw new SignatureException(e.getMessage());
	}
    }

    protected boolean engineVerify(byte[] sig) throws SignatureException {
	try {
	    // The output of this final call is discarded; the call only ends the input. Only
	    // IllegalArgumentException is mapped to SignatureException, so other runtime exceptions
	    // pass through.
	    transform.transform(null, 0, 0, true);
	    return transform.verify(sig, 0, sig.length);
	} catch (IllegalArgumentException e) {
	    throw new SignatureException(e.getMessage());
	}
    }

    protected void engineSetParameter(String param, Object value) {
	throw new InvalidParameterException("no parameters.");
    }

    protected Object engineGetParameter(String param) {
	throw new InvalidParameterException("no parameters.");
    }
}
