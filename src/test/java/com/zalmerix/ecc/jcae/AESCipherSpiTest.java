/*
 * Checks the library's AES cipher through the standard Cipher API against known answers. A helper
 * builds a cipher from a hex key and an optional hex IV and runs one doFinal; the tests compare
 * its output for three key sizes in the default mode, for four modes in both directions on a
 * four-block message, and for a CBC decryption whose IV comes in as AlgorithmParameters. The
 * provider is registered once before all tests, since every getInstance call names it.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.spec.AESParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AES through the JCA with the published vectors of FIPS-197 (C.1-C.3) and SP 800-38A (F.1-F.4). */
class AESCipherSpiTest {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * Runs once before any test; asking for a cipher by provider name fails with
     * NoSuchProviderException until the provider is registered.
     */
    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ZalmerixProvider());
    }

    /**
     * A null iv means init with the key alone; otherwise the IV bytes are wrapped in an
     * AESParameterSpec. All strings are hex.
     */
    private static byte[] run(String transformation, int opmode, String key, String iv, String in)
            throws Exception {
        Cipher c = Cipher.getInstance(transformation, "Zalmerix");
        SecretKeySpec k = new SecretKeySpec(HEX.parseHex(key), "AES");
        if (iv == null)
            c.init(opmode, k);
        else
            c.init(opmode, k, new AESParameterSpec(HEX.parseHex(iv)));
        return c.doFinal(HEX.parseHex(in));
    }

    /**
     * The keys are 32, 48 and 64 hex digits, that is 16, 24 and 32 bytes; one 16-byte block is
     * expected to give exactly 16 bytes of output, so no padding block is added.
     */
    @Test
    void fips197KeySizesWithDefaultMode() throws Exception {
        String pt = "00112233445566778899aabbccddeeff";
        assertArrayEquals(HEX.parseHex("69c4e0d86a7b0430d8cdb78070b4c55a"),
                run("AES", Cipher.ENCRYPT_MODE, "000102030405060708090a0b0c0d0e0f", null, pt));
        assertArrayEquals(HEX.parseHex("dda97ca4864cdfe06eaf70a0ec0d7191"),
                run("AES", Cipher.ENCRYPT_MODE, "000102030405060708090a0b0c0d0e0f1011121314151617", null, pt));
        assertArrayEquals(HEX.parseHex("8ea2b7ca516745bfeafc49904b496089"),
                run("AES", Cipher.ENCRYPT_MODE,
                        "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", null, pt));
        // Decrypting the 128-bit key's ciphertext has to give the plaintext back.
        assertArrayEquals(HEX.parseHex(pt),
                run("AES", Cipher.DECRYPT_MODE, "000102030405060708090a0b0c0d0e0f", null,
                        "69c4e0d86a7b0430d8cdb78070b4c55a"));
    }

    @Test
    void sp80038aModesBothWays() throws Exception {
        String key = "2b7e151628aed2a6abf7158809cf4f3c";
        String iv = "000102030405060708090a0b0c0d0e0f";
        // 128 hex digits make 64 bytes, four whole blocks, so NoPadding accepts the message in
        // every mode.
        String pt = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
                + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
        String[][] cases = {
                {"ECB", "3ad77bb40d7a3660a89ecaf32466ef97f5d3d58503b9699de785895a96fdbaaf"
                        + "43b1cd7f598ece23881b00e3ed0306887b0c785e27e8ad3f8223207104725dd4"},
                {"CBC", "7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
                        + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7"},
                {"CFB64", "3b3fd92eb72dad20333449f8e83cfb4ac8a64537a0b3a93fcde3cdad9f1ce58b"
                        + "26751f67a3cbb140b1808cf187a4f4dfc04b05357c5d1c0eeac4c66f9ff7f2e6"},
                {"OFB64", "3b3fd92eb72dad20333449f8e83cfb4a7789508d16918f03f53c52dac54ed825"
                        + "9740051e9c5fecf64344f7a82260edcc304c6528f659c77866a510d9c1d6ae5e"}};
        for (String[] c : cases) {
            // Each case only swaps the mode; padding stays off.
            String t = "AES/" + c[0] + "/NoPadding";
            assertArrayEquals(HEX.parseHex(c[1]), run(t, Cipher.ENCRYPT_MODE, key, iv, pt), c[0]);
            // Decryption uses the same key and IV and has to return the plaintext.
            assertArrayEquals(HEX.parseHex(pt), run(t, Cipher.DECRYPT_MODE, key, iv, c[1]), c[0]);
        }
        // the IV also comes in as AlgorithmParameters
        AlgorithmParameters ap = AlgorithmParameters.getInstance("AES");
        ap.init(new IvParameterSpec(HEX.parseHex(iv)));
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding", "Zalmerix");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HEX.parseHex(key), "AES"), ap);
        // cases[1][1] is the CBC ciphertext, so decrypting it with the IV passed this way has to
        // give the plaintext.
        assertArrayEquals(HEX.parseHex(pt), c.doFinal(HEX.parseHex(cases[1][1])));
    }
}
