/*
 * Checks the provider's elliptic-curve services end to end. Key pairs are made by curve, by size
 * and by default; ECDSA signs and verifies on prime and binary curves. The key factory converts
 * between specs and encodings, AlgorithmParameters handles named, implicit and explicit forms, and
 * curves are looked up by name, OID and size. generate draws fresh pairs and verify checks a
 * signature with SHA1withECDSA. One test passes keys and signatures in both directions between
 * this provider and the JDK's SunEC.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.scheme.CurveList;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.security.spec.CurveOIDParameterSpec;
import javax.security.spec.ECParameterSpec;
import javax.security.spec.ECPrivateKeySpec;
import javax.security.spec.ECPublicKeySpec;
import javax.security.spec.ECRawPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EC key pairs, ECDSA, key factory and parameters through the JCA with the "Zalmerix" provider. */
class ECProviderTest {

    /**
     * Signed in several tests; a one-letter change of it must fail verification.
     */
    private static final byte[] MESSAGE = "message digest".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void setUp() {
        Security.addProvider(new ZalmerixProvider());
    }

    private static KeyPair generate(ECParams curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "Zalmerix");
        g.initialize(curve, new SecureRandom());
        return g.generateKeyPair();
    }

    /**
     * The signers below use the name "ECDSA" while this uses SHA1withECDSA, so the test expects
     * both names to hash the same way.
     */
    private static boolean verify(PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance("SHA1withECDSA", "Zalmerix");
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    void ecdsaOverPrimeAndBinaryCurvesBySpecAndBySize() throws Exception {
        KeyPairGenerator bySize = KeyPairGenerator.getInstance("ECDSA", "Zalmerix");
        // A size instead of a curve: 571 bits must choose a binary-field curve, which the
        // F2mParams check below confirms.
        bySize.initialize(571, new SecureRandom());
        KeyPair[] pairs = {generate(CurveList.byName("secp112r2")), bySize.generateKeyPair(),
                KeyPairGenerator.getInstance("EC", "Zalmerix").generateKeyPair()};
        assertTrue(((com.zalmerix.ecc.interfaces.ECKey) pairs[1].getPublic()).getECParams() instanceof F2mParams);
        // without initialize: the default curve secp256r1
        assertEquals("1.2.840.10045.3.1.7",
                ((com.zalmerix.ecc.interfaces.ECKey) pairs[2].getPublic()).getECParams().getOID());
        for (KeyPair kp : pairs) {
            Signature s = Signature.getInstance("ECDSA", "Zalmerix");
            s.initSign(kp.getPrivate(), new SecureRandom());
            s.update(MESSAGE);
            byte[] sig = s.sign();
            // 0x30 is the DER SEQUENCE tag, so the signature is expected in DER form rather than
            // as raw r and s.
            assertEquals(0x30, sig[0] & 0xff);
            assertTrue(verify(kp.getPublic(), MESSAGE, sig));
            assertFalse(verify(kp.getPublic(), "message digesT".getBytes(StandardCharsets.US_ASCII), sig));
            // The last octet of the DER form belongs to s; one changed bit there must also fail.
            sig[sig.length - 1] ^= 1;
            assertFalse(verify(kp.getPublic(), MESSAGE, sig));
        }
    }

    @Test
    void ecdsaAndKeyEncodingsInteroperateWithTheJdk() throws Exception {
        // P-256 keys made here, used by the JDK; then a P-384 key made by the JDK, used here
        KeyPair kp = generate(CurveList.byName("secp256r1"));
        KeyFactory jdk = KeyFactory.getInstance("EC", "SunEC");
        Signature jdkSig = Signature.getInstance("SHA1withECDSA", "SunEC");
        Signature sig = Signature.getInstance("SHA1withECDSA", "Zalmerix");
        sig.initSign(kp.getPrivate());
        sig.update(MESSAGE);
        // SunEC must parse the X.509 public key encoding made here and verify this provider's
        // signature.
        jdkSig.initVerify(jdk.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())));
        jdkSig.update(MESSAGE);
        assertTrue(jdkSig.verify(sig.sign()));
        // The reverse direction: SunEC signs with a key parsed from this provider's PKCS#8 bytes,
        // and the signature verifies here.
        jdkSig.initSign(jdk.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())));
        jdkSig.update(MESSAGE);
        assertTrue(verify(kp.getPublic(), MESSAGE, jdkSig.sign()));

        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        // A 384-bit key made by the JDK tests that this provider's factory reads a foreign PKCS#8
        // key on a second curve.
        g.initialize(384);
        KeyPair jdkPair = g.generateKeyPair();
        KeyFactory f = KeyFactory.getInstance("EC", "Zalmerix");
        sig.initSign(f.generatePrivate(new PKCS8EncodedKeySpec(jdkPair.getPrivate().getEncoded())));
        sig.update(MESSAGE);
        jdkSig.initVerify(jdkPair.getPublic());
        jdkSig.update(MESSAGE);
        assertTrue(jdkSig.verify(sig.sign()));
    }

    @Test
    void keyFactoryConvertsSpecsAndEncodings() throws Exception {
        KeyPair kp = generate(CurveList.byName("secp112r2"));
        KeyFactory f = KeyFactory.getInstance("EC", "Zalmerix");

        // Both keys are split into spec objects and rebuilt; equal rebuilt keys show that no
        // component is lost.
        ECPublicKeySpec pubSpec = f.getKeySpec(kp.getPublic(), ECPublicKeySpec.class);
        ECPrivateKeySpec privSpec = f.getKeySpec(kp.getPrivate(), ECPrivateKeySpec.class);
        // 1.3.132.0.7 is the OID CurveList gives secp112r2, as the catalogue test checks.
        assertEquals("1.3.132.0.7", pubSpec.getParams().getOID());
        PublicKey pub = f.generatePublic(pubSpec);
        PrivateKey priv = f.generatePrivate(privSpec);
        assertEquals(kp.getPublic(), pub);
        assertEquals(kp.getPrivate(), priv);

        PublicKey x509 = f.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        PrivateKey pkcs8 = f.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        assertEquals("X.509", x509.getFormat());
        assertEquals("PKCS#8", pkcs8.getFormat());
        assertEquals(kp.getPublic(), x509);
        assertEquals(kp.getPrivate(), pkcs8);
        // Re-encoding the parsed public key must reproduce the original bytes exactly, not just an
        // equal key.
        assertArrayEquals(kp.getPublic().getEncoded(), x509.getEncoded());

        ECRawPublicKeySpec raw = f.getKeySpec(kp.getPublic(), ECRawPublicKeySpec.class);
        assertEquals(kp.getPublic(), f.generatePublic(raw));
        // The point's getEncoded(2) form, paired with the raw spec's params, must also rebuild an
        // equal key.
        byte[] compressed = ((com.zalmerix.ecc.interfaces.ECPublicKey) kp.getPublic()).getPoint().getEncoded(2);
        assertEquals(kp.getPublic(), f.generatePublic(new ECRawPublicKeySpec(compressed, raw.getParams())));

        // keys rebuilt through the factory sign and verify with each other
        Signature s = Signature.getInstance("ECDSA", "Zalmerix");
        // pkcs8 and pub were rebuilt by different routes, so a passing verify shows they still
        // form a pair.
        s.initSign(pkcs8);
        s.update(MESSAGE);
        assertTrue(verify(pub, MESSAGE, s.sign()));
    }

    @Test
    void encodedKeysWithAnImplicitCurveKeepTheGivenParamsAndKeysWithoutParamsCompare() throws Exception {
        ECParams p256 = CurveList.byName("secp256r1");
        KeyPair kp = generate(p256);
        com.zalmerix.ecc.interfaces.ECPublicKey pub = (com.zalmerix.ecc.interfaces.ECPublicKey) kp.getPublic();
        byte[] exp = ((com.zalmerix.ecc.interfaces.ECPrivateKey) kp.getPrivate()).getExp();
        // built without params, the keys encode their curve as implicit (NULL)
        var noParams = new com.zalmerix.ecc.spec.ECPublicKeySpec(11, 4, pub.getPoint(), null);
        var noParamsPriv = new com.zalmerix.ecc.spec.ECPrivateKeySpec(11, exp, null);
        byte[] enc = noParams.getEncoded();
        byte[] encPriv = noParamsPriv.getEncoded();
        // The encoding names no curve, so the decoded spec takes the p256 params passed in.
        var decoded = new com.zalmerix.ecc.spec.ECPublicKeySpec(11, 4, p256, enc, 0, enc.length);
        assertEquals(p256, decoded.getECParams());
        assertEquals(pub.getPoint(), decoded.getPoint());
        var decodedPriv = new com.zalmerix.ecc.spec.ECPrivateKeySpec(11, p256, encPriv, 0, encPriv.length);
        assertEquals(p256, decodedPriv.getECParams());

        // equals compares params as well. decoded has p256 where noParams has null, so they
        // differ, while two specs with null params and the same point compare equal.
        assertFalse(noParams.equals(decoded));
        assertTrue(noParams.equals(new com.zalmerix.ecc.spec.ECPublicKeySpec(11, 4, pub.getPoint(), null)));
        assertFalse(noParamsPriv.equals(new com.zalmerix.ecc.spec.ECPrivateKeySpec(11, exp, p256)));
        // toString prints null params literally at the end.
        assertTrue(noParams.toString().endsWith(" params: null ] "));
    }

    @Test
    void algorithmParametersNamedImplicitAndExplicit() throws Exception {
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC", "Zalmerix");
        p.init(new CurveOIDParameterSpec("1.3.132.0.7"));
        // The default encoding of named parameters is the curve's OID.
        byte[] named = p.getEncoded();
        assertArrayEquals(HexFormat.of().parseHex("06052b81040007"), named);
        // The same parameters are also written as ImplicitlyCA, the two-octet NULL, and as
        // ECParameters, the full explicit curve.
        assertArrayEquals(new byte[]{5, 0}, p.getEncoded("ImplicitlyCA"));
        byte[] explicit = p.getEncoded("ECParameters");
        // SEQUENCE { INTEGER 1, SEQUENCE { prime-field, p }, ... }
        String hex = HexFormat.of().formatHex(explicit);
        assertTrue(hex.startsWith("30"));
        // Checked as a hex substring, with the whole encoding in the failure message.
        assertTrue(hex.contains("020101301a06072a8648ce3d0101020f00db7c2abf62e35e668076bead208b"), hex);

        AlgorithmParameters q = AlgorithmParameters.getInstance("EC", "Zalmerix");
        // Decoding the named bytes gives back the OID and, through ECParameterSpec, the full curve
        // values.
        q.init(named);
        assertEquals("1.3.132.0.7", q.getParameterSpec(CurveOIDParameterSpec.class).getOID());
        ECParameterSpec spec = q.getParameterSpec(ECParameterSpec.class);
        // The order bytes are read as an unsigned big-endian number.
        assertEquals(new BigInteger("36df0aafd8b8d7597ca10520d04b", 16), new BigInteger(1, spec.getOrder()));
        AlgorithmParameters implicit = AlgorithmParameters.getInstance("EC", "Zalmerix");
        implicit.init(new byte[]{5, 0});
        // the default implicit curve, sect163k1
        assertEquals("1.3.132.0.1", implicit.getParameterSpec(CurveOIDParameterSpec.class).getOID());
        AlgorithmParameters r = AlgorithmParameters.getInstance("EC", "Zalmerix");
        r.init(spec);
        // Encoding the explicit spec again must give exactly the earlier explicit bytes, so the
        // named and explicit routes agree.
        assertArrayEquals(explicit, r.getEncoded("ECParameters"));
    }

    @Test
    void curveCatalogueByNameOidAndSize() {
        ECParams byName = CurveList.byName("secp112r2");
        // Lookup by name and by OID must return equal objects for the same curve.
        assertEquals(byName, CurveList.byOID("1.3.132.0.7"));
        assertEquals(112, byName.getSize());
        assertEquals(4, byName.getCofactor());
        ECParams k571 = CurveList.byOID("1.3.132.0.38");
        assertEquals(CurveList.byName("K-571"), k571);
        assertEquals(571, k571.getSize());
        // bySize with the binary-field selector must pick an F2mParams curve for 571 bits.
        assertTrue(CurveList.bySize(571, CurveList.F2MCURVE) instanceof F2mParams);
        // An unknown name gives null rather than an exception.
        assertEquals(null, CurveList.byName("no-such-curve"));
        // a listed curve whose parameters are not published has no data
        assertThrows(IllegalArgumentException.class, () -> CurveList.byName("ec113a01"));
    }
}
