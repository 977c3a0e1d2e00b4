/*
 * For each listed curve name, looks up its parameters, checks that the OID lookup gives the same
 * parameters back, then tests that the base point satisfies the curve equation and that
 * multiplying it by the point order gives the point at infinity. A second test registers the
 * library's provider, generates a key pair on two curves, signs and verifies one message, and
 * checks that one flipped signature bit makes verification fail. All the arithmetic goes through
 * the library's own field and point types, not BigInteger.
 */
package com.zalmerix.ecc.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECFactory;
import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.jcae.ZalmerixProvider;
import com.zalmerix.ecc.scheme.CurveList;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/** The data of every named curve that has a data class, checked through the library's own arithmetic. */
class NamedCurvesTest {

    private static final String[] CURVES = {
        "secp112r1", "secp112r2", "secp128r1", "secp128r2", "secp160k1", "secp160r1", "secp160r2",
        "secp192k1", "secp192r1", "secp224k1", "secp224r1", "secp256k1", "secp256r1", "P-384", "P-521",
        "sect113r1", "sect113r2", "sect131r1", "sect131r2", "sect163k1", "sect163r1", "sect163r2",
        "sect193r1", "sect193r2", "sect233k1", "sect233r1", "sect239k1", "sect283k1", "sect283r1",
        "B-409", "K-409", "B-571", "K-571", "wTLS5"};

    @Test
    void basePointLiesOnTheCurveAndHasOrderN() throws Exception {
        for (String name : CURVES) {
            ECParams params = CurveList.byName(name);
            // The name is passed as the assertion message, so a failure shows which curve broke.
            assertEquals(params, CurveList.byOID(params.getOID()), name);
            ECA g = ECFactory.create(params).getBasePoint();
            FF x = g.getAffineX();
            FF y = g.getAffineY();
            // a and b are read into the same field as x, so the equation is evaluated in that
            // field.
            FF a = x.fromBytes(params.getA());
            FF b = x.fromBytes(params.getB());
            FF x3 = x.square().multiply(x);
            FF left;
            FF right;
            // Prime-field curves use y^2 = x^3 + ax + b; the other parameter kind uses the form
            // with the extra xy and ax^2 terms.
            if (params instanceof FpParams) {
                left = y.square();                             // y^2
                right = x3.add(a.multiply(x)).add(b);          // x^3 + ax + b
            } else {
                left = y.square().add(x.multiply(y));          // y^2 + xy
                right = x3.add(a.multiply(x.square())).add(b); // x^3 + ax^2 + b
            }
            // The two sides are compared as BigInteger values.
            assertEquals(right.toBigInteger(), left.toBigInteger(), name + ": G not on the curve");
            // The sign argument 1 reads the order bytes as unsigned, so a set top bit cannot make
            // it negative.
            ECA nG = g.multiply(new BigInteger(1, params.getPointOrder()));
            assertEquals(g.getInfinity(), nG, name + ": nG is not infinity");
        }
    }

    @Test
    void keyGenerationAndEcdsaOnP521AndTrinomialB409() throws Exception {
        Security.addProvider(new ZalmerixProvider());
        byte[] message = "message digest".getBytes(StandardCharsets.US_ASCII);
        for (String name : new String[] {"P-521", "B-409"}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "Zalmerix");
            // The key generator is set up with the curve's parameters directly, not with a name.
            g.initialize(CurveList.byName(name), new SecureRandom());
            KeyPair kp = g.generateKeyPair();
            Signature s = Signature.getInstance("SHA1withECDSA", "Zalmerix");
            s.initSign(kp.getPrivate());
            s.update(message);
            byte[] sig = s.sign();
            s.initVerify(kp.getPublic());
            s.update(message);
            assertTrue(s.verify(sig), name);
            // Flipping the lowest bit of the last byte makes the signature differ in exactly one
            // bit.
            sig[sig.length - 1] ^= 1;
            // The verifier is set up again before the same message is fed to it a second time.
            s.initVerify(kp.getPublic());
            s.update(message);
            assertFalse(s.verify(sig), name);
        }
    }
}
