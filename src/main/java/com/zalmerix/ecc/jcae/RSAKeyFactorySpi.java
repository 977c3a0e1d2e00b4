/*
 * Produces RSA keys from encoded or component specs. Encoded specs are first parsed by the
 * library's RSAKEYFAC transform into its own key classes. Their components are then copied into
 * the JDK's RSAPublicKeySpec or RSAPrivateCrtKeySpec. Every spec then goes to the SunRsaSign key
 * factory, which also handles spec extraction and key translation.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for RSA keys. X.509 and PKCS#8 encodings are read by the "RSAKEYFAC" transform; the
 * key objects, with their encodings, are those of the JDK's own RSA key factory.
 */
public final class RSAKeyFactorySpi extends KeyFactorySpi {

    /**
     * Reinitialized with the wanted key class before every parse, so one instance serves both
     * public and private decoding.
     */
    private CryptoTransform transform;
    private KeyFactory keys;

    /**
     * Throws GeneralSecurityException when the SunRsaSign provider or its RSA factory cannot be
     * obtained.
     */
    public RSAKeyFactorySpi() throws GeneralSecurityException {
	transform = (CryptoTransform)
	    CryptoManager.getInstance(CryptoTransform.TYPE, "RSAKEYFAC");
	// requested from the JDK's provider by name, so the lookup does not come back here
	keys = KeyFactory.getInstance("RSA", "SunRsaSign");
    }

    private Object decode(Class keyClass, byte[] encoded) throws InvalidKeySpecException {
	try {
	    // Mode 5 is given the target class as its sole parameter, and the whole encoding is passed
	    // as one final input.
	    transform.init(5, new Object[] {keyClass}, null);
	    return transform.transformToObject(encoded, 0, encoded.length, true);
	} catch (RuntimeException e) {
	    throw new InvalidKeySpecException(e.getMessage());
	}
    }

    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
	if (spec instanceof X509EncodedKeySpec) {
	    RSAPublicKey key = (RSAPublicKey)decode(RSAPublicKey.class,
						    ((X509EncodedKeySpec)spec).getEncoded());
	    // Replacing spec lets the decoded key fall through to the same check as a caller-supplied
	    // RSAPublicKeySpec.
	    spec = new RSAPublicKeySpec(key.n(), key.e());
	}
	if (spec instanceof RSAPublicKeySpec)
	    return keys.generatePublic(spec);
	throw new InvalidKeySpecException("does not support "+spec.getClass().getName());
    }

    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
	if (spec instanceof PKCS8EncodedKeySpec) {
	    RSAPrivateKey key = (RSAPrivateKey)decode(RSAPrivateKey.class,
						      ((PKCS8EncodedKeySpec)spec).getEncoded());
	    // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so the decoded key passes the check
	    // below along with plain private specs.
	    spec = new RSAPrivateCrtKeySpec(key.n(), key.e(), key.d(), key.p(), key.q(),
					    key.dP(), key.dQ(), key.qInv());
	}
	if (spec instanceof java.security.spec.RSAPrivateKeySpec)
	    return keys.generatePrivate(spec);
	throw new InvalidKeySpecException("does not support "+spec.getClass().getName());
    }

    protected KeySpec engineGetKeySpec(Key key, Class spec) throws InvalidKeySpecException {
	// The accepted spec classes and key types are those of the JDK factory.
	return keys.getKeySpec(key, spec);
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	return keys.translateKey(key);
    }
}
