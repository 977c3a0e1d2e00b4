/*
 * Generates RSA key pairs through a CryptoTransform named "RSAKEYGEN" and hands the results out as
 * JCA keys. Each generation re-initialises the transform with the current size and random source
 * and takes back a private and a public key. It copies their components into CRT and public key
 * specs, and an RSA KeyFactory from a named provider builds the final key objects. If either the
 * factory or the transform cannot be obtained, the constructor throws InstantiationException.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key pair generator; the default size is 2048 bits, and the smallest accepted is 512.
 */
public final class RSAKPGenSpi extends KeyPairGenerator {
    private int keySize;
    private SecureRandom random;

    /**
     * Created once in the constructor and reused for every pair.
     */
    CryptoTransform keyGenTransform;
    KeyFactory keyFactory;

    public RSAKPGenSpi() throws InstantiationException {
	super("RSA");
	keySize = 2048;
	try {
	    keyFactory = KeyFactory.getInstance("RSA", "Zalmerix");
	    keyGenTransform = (CryptoTransform)
		CryptoManager.getInstance(CryptoTransform.TYPE, "RSAKEYGEN");
	} catch (Exception e) {
	    throw new InstantiationException(e.getMessage());
	}
    }

    public KeyPair generateKeyPair() {

	// Covers both a generator that was never initialised and one initialised with a null random
	// source.
	if(random == null)
	    random = new SecureRandom();
	keyGenTransform.init(5,
			     new Object[] {new Integer(keySize)}, random);
	// The transform returns an array whose slot 0 is the private key and slot 1 the public key.
	Object[] keys = (Object[])keyGenTransform.transformToObject(null, 0, 0, true);

	RSAPrivateKey rsaPriv = (RSAPrivateKey)keys[0];
	RSAPublicKey rsaPub = (RSAPublicKey)keys[1];

	RSAPrivateCrtKeySpec crtSpec =
	    new RSAPrivateCrtKeySpec(rsaPriv.n(),
				     rsaPriv.e(),
				     rsaPriv.d(),
				     rsaPriv.p(), rsaPriv.q(),
				     rsaPriv.dP(), rsaPriv.dQ(),
				     rsaPriv.qInv());
	RSAPublicKeySpec pubSpec = 
	    new RSAPublicKeySpec(rsaPub.n(), rsaPub.e());
	try {
	    PrivateKey priv = keyFactory.generatePrivate(crtSpec);
	    PublicKey pub = keyFactory.generatePublic(pubSpec);
	    // KeyPair takes the public key first.
	    return new KeyPair(pub, priv);
	} catch (InvalidKeySpecException e) {
	    e.printStackTrace();
	}
	return null;
    }

    public void initialize(int size, SecureRandom random) {
	// For example, 1024 is stored, while 511 throws and keeps the previous size and random source.
	if(size >= 512) {
	    this.keySize = size;
	    this.random = random;
	} else
	    throw new IllegalArgumentException("minimal size is 512");
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException {
	// Parameter specs are never accepted; only the size-based initialize configures generation.
	throw new InvalidAlgorithmParameterException("invalid method");
    }
}
