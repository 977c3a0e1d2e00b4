/*
 * Registers this provider with the JCA by mapping each service type and algorithm to the class
 * name that the framework instantiates when the service is requested.
 */
package com.zalmerix.ecc.jcae;

import java.security.Provider;

/**
 * The JCA provider "Zalmerix": registers the SPIs of this package under their algorithm names.
 */
public final class ZalmerixProvider extends Provider {

    /**
     * Prefix joined to the simple class names; an SPI class that is moved or renamed must have its
     * entry changed to match.
     */
    private static final String JCAE = "com.zalmerix.ecc.jcae.";

    public ZalmerixProvider() {
	super("Zalmerix", "1.0", "Zalmerix provider (EC, ECDSA, ECMQV, AES, ARC2, DES, TDES, HMAC, RSA, DSA)");

	put("KeyPairGenerator.ECDSA", JCAE + "ECKPGenSpi");
	// Alias entries map a second name onto the canonical one, so EC requests get the ECDSA
	// classes.
	put("Alg.Alias.KeyPairGenerator.EC", "ECDSA");
	put("KeyFactory.ECDSA", JCAE + "ECKeyFactorySpi");
	put("Alg.Alias.KeyFactory.EC", "ECDSA");
	put("AlgorithmParameters.ECDSA", JCAE + "ECAlgParamsSpi");
	put("Alg.Alias.AlgorithmParameters.EC", "ECDSA");
	put("Signature.ECDSA", JCAE + "ECDSASignatureSpi");
	put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
	put("KeyAgreement.ECMQV", JCAE + "ECMQVSpi");
	put("Cipher.ECIES", JCAE + "ECIESCipherSpi");

	put("Cipher.AES", JCAE + "AESCipherSpi");
	// A space inside the key marks a service attribute; these two list the modes and paddings AES
	// accepts, separated by vertical bars.
	put("Cipher.AES SupportedModes", "ECB|CBC|OFB64|CFB64");
	put("Cipher.AES SupportedPaddings", "NOPADDING");
	put("Cipher.ARC2", JCAE + "ARC2CipherSpi");
	put("Alg.Alias.Cipher.RC2", "ARC2");
	put("Cipher.DES", JCAE + "DESCipherSpi");
	put("Cipher.TDES", JCAE + "TDESCipherSpi");
	put("Alg.Alias.Cipher.DESede", "TDES");
	put("KeyGenerator.DES", JCAE + "DESKeyGenSpi");
	put("Mac.HmacSHA1", JCAE + "HmacSHA1Spi");
	put("Mac.HmacMD5", JCAE + "HmacMD5Spi");

	put("Cipher.RSA", JCAE + "RSACipherSpi");
	put("KeyPairGenerator.RSA", JCAE + "RSAKPGenSpi");
	put("KeyFactory.RSA", JCAE + "RSAKeyFactorySpi");
	put("KeyFactory.DSA", JCAE + "DSAKeyFactorySpi");
    }
}
