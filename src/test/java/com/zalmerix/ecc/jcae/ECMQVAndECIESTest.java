/*
 * Tests the provider's ECMQV key agreement and ECIES cipher on secp112r2 and sect163k1, with fresh
 * key pairs drawn through generate. agree feeds one side's keys into a KeyAgreement, and calling
 * it again with the roles swapped must give the same secret, with and without shared info. The
 * ECIES test encrypts and decrypts a fixed message. Changed ciphertext, shared info that does not
 * match, and another pair's private key must each raise IllegalArgumentException.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CurveList;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.security.spec.SharedInfoParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ECMQV key agreement and ECIES encryption through the JCA with the "Zalmerix" provider. */
class ECMQVAndECIESTest {

    private static final byte[] MESSAGE = "attack at dawn, bring the usual".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void addProvider() {
        // Registered once for the whole class; every getInstance below names the provider, so its
        // place in the provider list does not matter.
        Security.addProvider(new ZalmerixProvider());
    }

    private static KeyPair generate(ECParams curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "Zalmerix");
        // Initialised with the catalogue's curve object itself; each call returns an independent
        // pair.
        g.initialize(curve, new SecureRandom());
        return g.generateKeyPair();
    }

    // own static and ephemeral pairs, then the peer's static and ephemeral public keys
    private static byte[] agree(KeyPair s, KeyPair e, KeyPair peerS, KeyPair peerE, AlgorithmParameterSpec spec)
            throws Exception {
        // Keys go in this fixed order: own static public, own ephemeral private and public, then
        // the peer's static and ephemeral public keys. Both parties use the same order, and only
        // the last doPhase sets lastPhase, after which generateSecret is called. A null spec means
        // agreement without shared info.
        KeyAgreement ka = KeyAgreement.getInstance("ECMQV", "Zalmerix");
        ka.init(s.getPrivate(), spec);
        ka.doPhase(s.getPublic(), false);
        ka.doPhase(e.getPrivate(), false);
        ka.doPhase(e.getPublic(), false);
        ka.doPhase(peerS.getPublic(), false);
        ka.doPhase(peerE.getPublic(), true);
        return ka.generateSecret();
    }

    @Test
    void ecmqvPartiesReachTheSameSecret() throws Exception {
        // secp112r2 has cofactor 4, sect163k1 cofactor 2
        for (String name : new String[]{"secp112r2", "sect163k1"}) {
            ECParams curve = CurveList.byName(name);
            KeyPair a1 = generate(curve), a2 = generate(curve), b1 = generate(curve), b2 = generate(curve);
            byte[] za = agree(a1, a2, b1, b2, null);
            // The secret is the field size rounded up to whole octets: 112 bits gives (112 + 7) /
            // 8 = 14, and 163 bits gives 170 / 8 = 21.
            assertEquals((curve.getSize() + 7) / 8, za.length);
            // With the roles swapped, B's pairs act as static and ephemeral and A's public keys as
            // the peer's, and the bytes must still match.
            assertArrayEquals(za, agree(b1, b2, a1, a2, null), name);
            SharedInfoParameterSpec info = new SharedInfoParameterSpec("Alice and Bob".getBytes());
            byte[] ka = agree(a1, a2, b1, b2, info);
            assertArrayEquals(ka, agree(b1, b2, a1, a2, info), name);
            // The same four pairs with shared info must give a secret different from za.
            assertFalse(Arrays.equals(za, ka));
            // an init without shared info after one with it agrees without shared info
            KeyAgreement reused = KeyAgreement.getInstance("ECMQV", "Zalmerix");
            reused.init(a1.getPrivate(), info);
            reused.init(a1.getPrivate());
            for (Key k : new Key[]{a1.getPublic(), a2.getPrivate(), a2.getPublic(), b1.getPublic()})
                reused.doPhase(k, false);
            reused.doPhase(b2.getPublic(), true);
            assertArrayEquals(za, reused.generateSecret(), name);
            // another ephemeral key on one side gives another secret
            assertFalse(Arrays.equals(za, agree(b1, generate(curve), a1, a2, null)), name);
        }
    }

    @Test
    void eciesRoundTripAndTamperedOrForeignCiphertextFails() throws Exception {
        for (String name : new String[]{"secp112r2", "sect163k1"}) {
            KeyPair kp = generate(CurveList.byName(name));
            Cipher c = Cipher.getInstance("ECIES", "Zalmerix");
            c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            byte[] ct = c.doFinal(MESSAGE);
            c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            // A second encryption of the same message under the same key must give different
            // bytes.
            assertFalse(Arrays.equals(ct, c.doFinal(MESSAGE)));
            c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            // Decrypting in two pieces, 10 octets through update and the rest through doFinal,
            // must give the same plaintext as a single call.
            c.update(ct, 0, 10);
            assertArrayEquals(MESSAGE, c.doFinal(ct, 10, ct.length - 10), name);

            // the shared info must match; the init without it clears it again
            SharedInfoParameterSpec info = new SharedInfoParameterSpec(new byte[]{1, 2, 3});
            c.init(Cipher.ENCRYPT_MODE, kp.getPublic(), info);
            byte[] withInfo = c.doFinal(MESSAGE);
            c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), info);
            assertArrayEquals(MESSAGE, c.doFinal(withInfo));
            c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            // An init without shared info does not keep the earlier info, so the ciphertext made
            // with info is refused.
            assertThrows(IllegalArgumentException.class, () -> c.doFinal(withInfo));

            // Flips one bit at two places: 52 octets before the end (MESSAGE is 31 octets, plus
            // 21) and the last octet. Each altered copy gets a fresh decrypt init and must be
            // refused.
            for (int at : new int[]{ct.length - MESSAGE.length - 21, ct.length - 1}) {
                byte[] bad = ct.clone();
                bad[at] ^= 1;
                c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
                assertThrows(IllegalArgumentException.class, () -> c.doFinal(bad), name);
            }
            // A private key from a fresh pair on the same curve must not decrypt ct.
            c.init(Cipher.DECRYPT_MODE, generate(CurveList.byName(name)).getPrivate());
            assertThrows(IllegalArgumentException.class, () -> c.doFinal(ct), name);
        }
    }
}
