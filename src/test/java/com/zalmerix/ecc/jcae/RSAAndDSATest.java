/*
 * Checks the provider's RSA key generation with a given size and with no size, and raw RSA with no
 * padding against BigInteger arithmetic. Its RSA and DSA key factories are compared with keys made
 * by the JDK's SunRsaSign and SUN providers. The factory tests compare parsed values, encodings
 * and format names with the JDK's keys.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSAAndDSATest {

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ZalmerixProvider());
    }

    @Test
    void rsaKeyPairAndRawCipher() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "Zalmerix");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        assertEquals(1024, pub.getModulus().bitLength());

        // m[0] stays zero and 0x5a's top set bit is bit 6 of octet 1, so m < 2^1015. That is below
        // any 1024-bit modulus, so the raw encryption can be inverted.
        byte[] m = new byte[128];
        m[1] = 0x5a;
        m[127] = 0x11;
        Cipher c = Cipher.getInstance("RSA/RAW/NOPADDING", "Zalmerix");
        c.init(Cipher.ENCRYPT_MODE, pub);
        byte[] ct = c.doFinal(m);
        // The ciphertext must equal m^e mod n exactly, so no padding is added.
        assertEquals(new BigInteger(1, m).modPow(pub.getPublicExponent(), pub.getModulus()), new BigInteger(1, ct));
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // Decryption keeps the leading zero octet and returns all 128 octets, like m.
        assertArrayEquals(m, c.doFinal(ct));
        // update, then doFinal with no new input, returned or into an array
        c.update(ct);
        // doFinal with no arguments finishes the input buffered by update.
        assertArrayEquals(m, c.doFinal());
        c.update(ct);
        byte[] out = new byte[128];
        // The array form writes at offset 0 into out and returns the count, 128.
        assertEquals(128, c.doFinal(out, 0));
        assertArrayEquals(m, out);
        // with no size given, a 2048-bit key
        KeyPair dflt = KeyPairGenerator.getInstance("RSA", "Zalmerix").generateKeyPair();
        assertEquals(2048, ((RSAPublicKey) dflt.getPublic()).getModulus().bitLength());
    }

    @Test
    void rsaKeyFactoryReadsX509AndPkcs8() throws Exception {
        // A JDK-made pair supplies standard X.509 and PKCS#8 bytes to parse.
        KeyPair jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        KeyFactory f = KeyFactory.getInstance("RSA", "Zalmerix");
        RSAPublicKey pub = (RSAPublicKey) f.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        // The parsed private key must be a CRT key, and the CRT coefficient must survive parsing
        // along with the private exponent.
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) f.generatePrivate(
                new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertEquals(((RSAPublicKey) jdk.getPublic()).getModulus(), pub.getModulus());
        assertEquals(((RSAPrivateCrtKey) jdk.getPrivate()).getPrivateExponent(), priv.getPrivateExponent());
        assertEquals(((RSAPrivateCrtKey) jdk.getPrivate()).getCrtCoefficient(), priv.getCrtCoefficient());
    }

    @Test
    void dsaKeyFactoryEncodesPkix() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(1024);
        KeyPair jdk = g.generateKeyPair();
        DSAPublicKey y = (DSAPublicKey) jdk.getPublic();
        DSAPrivateKey x = (DSAPrivateKey) jdk.getPrivate();
        KeyFactory f = KeyFactory.getInstance("DSA", "Zalmerix");
        DSAPublicKey pub = (DSAPublicKey) f.generatePublic(new DSAPublicKeySpec(y.getY(),
                y.getParams().getP(), y.getParams().getQ(), y.getParams().getG()));
        DSAPrivateKey priv = (DSAPrivateKey) f.generatePrivate(new DSAPrivateKeySpec(x.getX(),
                x.getParams().getP(), x.getParams().getQ(), x.getParams().getG()));
        // Keys built from p, q, g and the key value must encode to the same bytes and format names
        // as the JDK's own.
        assertArrayEquals(jdk.getPublic().getEncoded(), pub.getEncoded());
        assertArrayEquals(jdk.getPrivate().getEncoded(), priv.getEncoded());
        assertEquals(jdk.getPublic().getFormat(), pub.getFormat());
        assertEquals(jdk.getPrivate().getFormat(), priv.getFormat());
        // translateKey takes the JDK's key, and getKeySpec on the result must return the same y.
        assertEquals(y.getY(), f.getKeySpec(f.translateKey(jdk.getPublic()), DSAPublicKeySpec.class).getY());
        // the private value stays out of the key's text
        assertFalse(priv.toString().contains(x.getX().toString(16)));
    }
}
