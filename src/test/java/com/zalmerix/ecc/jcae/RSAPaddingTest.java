/*
 * Tests PKCS #1 v1.5 and OAEP padding through round trips within the provider and with the JDK's
 * SunJCE cipher in both directions. One 1024-bit pair made by SunRsaSign is shared by all cases,
 * so the modulus is k = 128 octets. run initialises a cipher with the public key to encrypt or the
 * private key to decrypt, then finishes in one doFinal.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RSA with PKCS #1 v1.5 and OAEP padding through the "Zalmerix" provider, against the JDK's. */
class RSAPaddingTest {

    private static final byte[] MESSAGE = "attack at dawn".getBytes(StandardCharsets.US_ASCII);
    /**
     * Set once in setUp and read by every run call.
     */
    private static KeyPair keys;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new ZalmerixProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1024);
        keys = g.generateKeyPair();
    }

    // oaepHash: for the JDK's cipher, OAEP with MGF1 over that hash, as this provider does
    private static byte[] run(Cipher c, String oaepHash, int mode, byte[] in) throws Exception {
        // A null oaepHash gives null params, which is what this provider's ciphers receive. The
        // JDK's OAEP cipher instead gets MGF1 over the same hash and the default empty label.
        c.init(mode, mode == Cipher.ENCRYPT_MODE ? keys.getPublic() : keys.getPrivate(), oaepHash == null ? null
                : new OAEPParameterSpec(oaepHash, "MGF1", new MGF1ParameterSpec(oaepHash), PSource.PSpecified.DEFAULT));
        return c.doFinal(in);
    }

    @Test
    void paddingsRoundTripBothWaysWithTheJdk() throws Exception {
        // this provider's transformation, the JDK's and its OAEP hash ("": no JDK counterpart)
        String[][] cases = {
                {"RSA/PKCS1/PKCS1", "RSA/ECB/PKCS1Padding", null},
                {"RSA/SHA-1/OAEP", "RSA/ECB/OAEPPadding", "SHA-1"},
                {"RSA/MD5/OAEP", "RSA/ECB/OAEPPadding", "MD5"},
                {"RSA/MD2/OAEP", "", null}};
        for (String[] t : cases) {
            Cipher ours = Cipher.getInstance(t[0], "Zalmerix");
            byte[] ct = run(ours, null, Cipher.ENCRYPT_MODE, MESSAGE);
            // Every ciphertext is one modulus-sized block of 128 octets.
            assertEquals(128, ct.length);
            assertArrayEquals(MESSAGE, run(ours, null, Cipher.DECRYPT_MODE, ct), t[0]);
            if (!t[1].isEmpty()) {
                Cipher jdk = Cipher.getInstance(t[1], "SunJCE");
                // Ciphertext made here must decrypt under the JDK, and JDK ciphertext must decrypt
                // here.
                assertArrayEquals(MESSAGE, run(jdk, t[2], Cipher.DECRYPT_MODE, ct), t[0]);
                assertArrayEquals(MESSAGE, run(ours, null, Cipher.DECRYPT_MODE,
                        run(jdk, t[2], Cipher.ENCRYPT_MODE, MESSAGE)), t[0]);
            }
            // a changed block is refused
            ct[5] ^= 1;
            // One flipped bit in octet 5 must surface as BadPaddingException, not as wrong
            // plaintext.
            assertThrows(BadPaddingException.class, () -> run(ours, null, Cipher.DECRYPT_MODE, ct), t[0]);
        }
        // the largest messages: k - 11 octets for PKCS #1 v1.5, k - 2 hLen - 2 for OAEP
        Cipher pkcs1 = Cipher.getInstance("RSA/PKCS1/PKCS1", "Zalmerix");
        // PKCS #1 v1.5: 128 - 11 = 117 octets must fit and come back whole.
        assertEquals(117, run(pkcs1, null, Cipher.DECRYPT_MODE,
                run(pkcs1, null, Cipher.ENCRYPT_MODE, new byte[117])).length);
        Cipher oaep = Cipher.getInstance("RSA/SHA-1/OAEP", "Zalmerix");
        oaep.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // With SHA-1, hLen is 20, so 128 - 40 - 2 = 86 octets fit and 87 must be refused.
        assertThrows(IllegalBlockSizeException.class, () -> oaep.doFinal(new byte[87]));
        assertEquals(128, oaep.doFinal(new byte[86]).length);
    }
}
