/*
 * Converts elliptic-curve keys between key specs and provider key objects for the JCA KeyFactory
 * API. Spec inputs are rebuilt from an exponent, coordinates or an encoded point, after CurveList
 * turns the curve spec into provider curve parameters. PKCS#8 and X.509 encodings are decoded by
 * one shared CryptoTransform, which each decode call re-initialises before use. Every key built
 * here carries the encoding format and point-compression setting read from SystemConfig when the
 * factory was constructed, so later config changes do not reach an existing factory.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.PointParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.security.spec.ECParameterSpec;
import javax.security.spec.ECPrivateKeySpec;
import javax.security.spec.ECPublicKeySpec;
import javax.security.spec.ECRawPublicKeySpec;

public final class ECKeyFactorySpi extends KeyFactorySpi {
    /**
     * Curve spec looked up under the name "ImplicitlyCA"; it is handed to the decoder with every
     * PKCS#8 or X.509 decode.
     */
    private AlgorithmParameterSpec curveSpec;
    private CryptoTransform transform;
    private int format;
    private int ptCompression;

    private static final Class privateKeyClass = com.zalmerix.ecc.interfaces.ECPrivateKey.class;
    private static final Class publicKeyClass = com.zalmerix.ecc.interfaces.ECPublicKey.class;
    private static final Class x509SpecClass = X509EncodedKeySpec.class;
    private static final Class pkcs8SpecClass = PKCS8EncodedKeySpec.class;
    private static final Class rawPublicKeySpecClass = ECRawPublicKeySpec.class;

    public ECKeyFactorySpi() {
	SystemConfig config = SystemConfig.getConfig();
	curveSpec = CurveList.byName("ImplicitlyCA");
	format = config.getFormat();
	ptCompression = config.getPtCompression();
	// One transform instance serves both private and public decoding, so its init must come right
	// before each transformToObject call.
	transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "KEYFAC");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec key) throws InvalidKeySpecException {
	if (key instanceof ECPrivateKeySpec) {
	    ECPrivateKeySpec spec = (ECPrivateKeySpec) key;
	    ECParams params = CurveList.toECParams(spec.getParams());
	    return new ECPrivateKey(format, spec.getExp(), params);
	} else if (key instanceof PKCS8EncodedKeySpec) {
	    byte[] encoded = ((PKCS8EncodedKeySpec) key).getEncoded();
	    // Mode 5 with the wanted key interface and the curve spec tells the decoder what to
	    // produce; the decoded provider key is then wrapped so it carries this factory's format.
	    transform.init(5,
			   new Object[] {privateKeyClass, curveSpec},
			   null);
	    return new ECPrivateKey(format, 
				    (com.zalmerix.ecc.interfaces.ECPrivateKey)
				    transform.transformToObject(encoded, 0, encoded.length, true));
	}
	// Any other spec type is rejected, including X509EncodedKeySpec passed to this private-key
	// method.
	throw new InvalidKeySpecException("does not support "+key.getClass().getName());
    }
    
    protected PublicKey engineGeneratePublic(KeySpec key) throws InvalidKeySpecException {
	if (key instanceof ECPublicKeySpec) {
	    ECPublicKeySpec spec = (ECPublicKeySpec) key;
	    ECParameterSpec paramSpec = spec.getParams();
	    return new ECPublicKey(format, ptCompression,
				   spec.getX(), spec.getY(), CurveList.toECParams(paramSpec));
	} else if (key instanceof X509EncodedKeySpec) {
	    byte[] encoded = ((X509EncodedKeySpec) key).getEncoded();
	    // Same decoding path as the PKCS#8 branch, but asking for the public-key interface.
	    transform.init(5,
			   new Object[] {publicKeyClass, curveSpec},
			   null);
	    return new ECPublicKey(format, ptCompression,
				   (com.zalmerix.ecc.interfaces.ECPublicKey)
				   transform.transformToObject(encoded, 0, encoded.length, true));
	} else if (key instanceof ECRawPublicKeySpec) {
	    ECRawPublicKeySpec spec = (ECRawPublicKeySpec) key;
	    ECParameterSpec paramSpec = spec.getParams();
	    byte[] pt = spec.getPt();
	    ECParams params = CurveList.toECParams(paramSpec);
	    // The encoded point is decoded through the curve's point parameters into x and y, which
	    // then build the key as in the ECPublicKeySpec branch.
	    PointParams point = params.getPoint().getDecoded(pt, 0, pt.length);
	    return new ECPublicKey(format, ptCompression,
				   point.getX(), point.getY(), params);
	}
	throw new InvalidKeySpecException("does not support "+key.getClass().getName());
    }
    
    protected KeySpec engineGetKeySpec(Key key, Class spec) throws InvalidKeySpecException {
	KeySpec kSpec;
	// isAssignableFrom(spec) matches the requested class and its subclasses, so a request for a
	// broad type such as KeySpec matches none of the three encoded or raw types; it reaches the
	// last branch and gets an ECPrivateKeySpec or ECPublicKeySpec.
	if (key instanceof ECKey) {
	    kSpec = null;
	    if (x509SpecClass.isAssignableFrom(spec)) {
		// The encoding is handed out only when the key reports "X.509" as its format; any other
		// format leaves kSpec null and the call throws below.
		if ((key instanceof com.zalmerix.ecc.interfaces.ECPublicKey) &&
		    key.getFormat().equals("X.509")) {
		    kSpec = new X509EncodedKeySpec(((ECKey)key).getEncoded());
		}
	    } else if (pkcs8SpecClass.isAssignableFrom(spec)) {
		if ((key instanceof com.zalmerix.ecc.interfaces.ECPrivateKey) &&
		    key.getFormat().equals("PKCS#8")) {
		    kSpec = new PKCS8EncodedKeySpec(((ECKey)key).getEncoded());
		}
	    } else if (rawPublicKeySpecClass.isAssignableFrom(spec)) {
		if (key instanceof com.zalmerix.ecc.interfaces.ECPublicKey) {
		     com.zalmerix.ecc.interfaces.ECPublicKey pubKey =
			 (com.zalmerix.ecc.interfaces.ECPublicKey)key;
		     // The point is re-encoded with this factory's compression setting, not one stored in
		     // the key.
		     byte[] bytes = pubKey.getPoint().getEncoded(ptCompression);
		     ECParameterSpec params = CurveList.toECParameterSpec(pubKey.getECParams(), true);
		     kSpec = new ECRawPublicKeySpec(bytes, params);
		}
	    } else {
		ECParameterSpec params =
		    CurveList.toECParameterSpec(((ECKey)key).getECParams(), true);
		if (key instanceof com.zalmerix.ecc.interfaces.ECPrivateKey) {
		    byte[] exp = ((com.zalmerix.ecc.interfaces.ECPrivateKey) key).getExp();
		    kSpec = new ECPrivateKeySpec(exp, params);
		} else {
		    com.zalmerix.ecc.interfaces.ECPublicKey pubKey =
			(com.zalmerix.ecc.interfaces.ECPublicKey)key;
		    kSpec = new ECPublicKeySpec(pubKey.getX(), pubKey.getY(), params);
		}
		// Catches a mismatched request: asking for ECPublicKeySpec with a private key builds an
		// ECPrivateKeySpec, which fails isInstance and leads to the exception.
		if (!spec.isInstance(kSpec))
		    kSpec = null;
	    }
	    if (kSpec == null) {
		throw new InvalidKeySpecException("does not support "+spec.getName());
	    }
	    return kSpec;
	}
	throw new InvalidKeySpecException("do not support "+key.getClass().getName());
    }
    
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	// Keys of the provider's own interface are returned unchanged.
	if (key instanceof ECKey)
	    return key;
	if (key instanceof javax.security.interfaces.ECKey) {
	    javax.security.interfaces.ECKey ecKey = (javax.security.interfaces.ECKey)key;
	    ECParams params = CurveList.toECParams(ecKey.getParams());
	    // A javax EC key that is not a private key is cast and rebuilt as a public key.
	    if (key instanceof javax.security.interfaces.ECPrivateKey) {
		byte[] exp = ((javax.security.interfaces.ECPrivateKey)key).getExp();
		return new ECPrivateKey(format, exp, params);
	    }
	    javax.security.interfaces.ECPublicKey pubKey =
		(javax.security.interfaces.ECPublicKey)key;
	    return new ECPublicKey(format, ptCompression, pubKey.getX(), pubKey.getY(), params);
	}
	throw new InvalidKeyException("invalid key"+key.getClass().getName());
    }
}
