/*
 * Checks the provider's DES, triple DES, RC2 and HMAC against published vectors and the JDK's
 * SunJCE. NOW serves as a three-block plaintext throughout. DES runs in ECB, CBC, CFB64 and OFB64
 * without padding, and the tests also cover reuse after doFinal, input split over update and
 * doFinal, IVs given as AlgorithmParameters, and refusal to decrypt without an IV. Key generation
 * is checked for sizes and parity, RC2 for effective key bits and default parameters, and HMAC for
 * split input and reset.
 */
package com.zalmerix.ecc.jcae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DES, TDES, DES key generation, RC2 and HMAC through the JCA with the "Zalmerix" provider. */
class SymmetricTest {

    private static final HexFormat HEX = HexFormat.of();
    /**
     * 24 octets, three DES blocks, so the NoPadding modes need no padding; ECB uses only the first
     * block.
     */
    private static final byte[] NOW = "Now is the time for all ".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ZalmerixProvider());
    }

    /**
     * Each call makes a new cipher; a null iv is used for ECB.
     */
    private static byte[] run(String transformation, int mode, SecretKey key, IvParameterSpec iv, byte[] in)
            throws Exception {
        Cipher c = Cipher.getInstance(transformation, "Zalmerix");
        c.init(mode, key, iv);
        return c.doFinal(in);
    }

    @Test
    void desInFourModesGivesTheFips81Vectors() throws Exception {
        // FIPS 81 appendix B: key 0123456789abcdef, IV 1234567890abcdef
        SecretKey key = new SecretKeySpec(HEX.parseHex("0123456789abcdef"), "DES");
        IvParameterSpec iv = new IvParameterSpec(HEX.parseHex("1234567890abcdef"));
        String[][] vectors = {
                {"ECB", "3fa40e8a984d4815"},
                {"CBC", "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6"},
                {"CFB64", "f3096249c7f46e51a69e839b1a92f78403467133898ea622"},
                {"OFB64", "f3096249c7f46e5135f24a242eeb3d3f3d6d5be3255af8c3"}};
        for (String[] v : vectors) {
            String t = "DES/" + v[0] + "/NoPadding";
            // ECB gets no IV and one 8-octet block; the other modes get the IV and all 24 octets.
            IvParameterSpec p = v[0].equals("ECB") ? null : iv;
            byte[] plain = v[0].equals("ECB") ? Arrays.copyOf(NOW, 8) : NOW;
            byte[] ct = run(t, Cipher.ENCRYPT_MODE, key, p, plain);
            assertEquals(v[1], HEX.formatHex(ct), v[0]);
            assertArrayEquals(plain, run(t, Cipher.DECRYPT_MODE, key, p, ct), v[0]);
        }
        // a cipher is used again after doFinal, and update plus doFinal match one doFinal
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding", "Zalmerix");
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        // 8 octets through update and 16 through doFinal must chain the same way as one call,
        // giving the full 24-octet vector.
        byte[] first = c.update(NOW, 0, 8);
        byte[] rest = c.doFinal(NOW, 8, 16);
        assertEquals("e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6", HEX.formatHex(first) + HEX.formatHex(rest));
        // After doFinal the cipher is ready again with the same key and IV, so encrypting again
        // gives the same bytes.
        assertEquals("e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6", HEX.formatHex(c.doFinal(NOW)));
        // the IV also comes in as AlgorithmParameters; with none, decryption refuses the key
        AlgorithmParameters ap = AlgorithmParameters.getInstance("DES");
        ap.init(iv);
        // The IV is supplied through AlgorithmParameters this time and must decrypt the CBC
        // vector.
        c.init(Cipher.DECRYPT_MODE, key, ap);
        assertArrayEquals(NOW, c.doFinal(HEX.parseHex("e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6")));
        // CBC decryption has no IV without parameters, so init is refused with
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, key));
    }

    @Test
    void tripleDesAndKeyGeneration() throws Exception {
        // three equal keys make EDE the single DES of the FIPS 81 vector
        byte[] k = HEX.parseHex("0123456789abcdef0123456789abcdef0123456789abcdef");
        // With all three keys equal, encrypt, decrypt and encrypt cancel to one DES encryption, so
        // the single-DES ECB vector must come out. The 24-octet key is passed under the name DES.
        assertEquals("3fa40e8a984d4815", HEX.formatHex(run("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE,
                new SecretKeySpec(k, "DES"), null, Arrays.copyOf(NOW, 8))));

        KeyGenerator g = KeyGenerator.getInstance("DES", "Zalmerix");
        // 56 bits yields one 8-octet key with the DES parity bits set.
        g.init(56);
        byte[] single = g.generateKey().getEncoded();
        assertEquals(8, single.length);
        assertTrue(DESKeySpec.isParityAdjusted(single, 0));
        // A size of 8 bits is refused.
        assertThrows(IllegalArgumentException.class, () -> g.init(8));

        // 168 bits yields a 24-octet key, which is also the default size when init is not called.
        g.init(168);
        SecretKey triple = g.generateKey();
        assertEquals(24, triple.getEncoded().length);
        assertEquals(24, KeyGenerator.getInstance("DES", "Zalmerix").generateKey().getEncoded().length);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        // TDES is this provider's name for triple DES. SunJCE's DESede must decrypt its CFB64
        // output with the same 24 octets and a zero IV.
        byte[] ct = run("TDES/CFB64/NoPadding", Cipher.ENCRYPT_MODE, triple, iv, NOW);
        Cipher jdk = Cipher.getInstance("DESede/CFB64/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(triple.getEncoded(), "DESede"), iv);
        assertArrayEquals(NOW, jdk.doFinal(ct));
        assertArrayEquals(NOW, run("TDES/CFB64/NoPadding", Cipher.DECRYPT_MODE, triple, iv, ct));
    }

    @Test
    void rc2GivesTheRfc2268VectorsWithEffectiveKeyBits() throws Exception {
        // key, effective bits, plaintext, ciphertext (RFC 2268 section 5; keys the JDK's RC2 takes)
        String[][] vectors = {
                {"0000000000000000", "63", "0000000000000000", "ebb773f993278eff"},
                {"ffffffffffffffff", "64", "ffffffffffffffff", "278b27e42e2f0d49"},
                {"3000000000000000", "64", "1000000000000001", "30649edf9be7d2c2"},
                {"88bca90e90875a", "64", "0000000000000000", "6ccf4308974c267f"},
                {"88bca90e90875a7f0f79c384627bafb2", "64", "0000000000000000", "1a807d272bbe5db1"},
                {"88bca90e90875a7f0f79c384627bafb2", "128", "0000000000000000", "2269552ab0f85ca6"},
                {"88bca90e90875a7f0f79c384627bafb216f80a6f85920584c42fceb0be255daf1e", "129",
                        "0000000000000000", "5b78d3a43dfff1f1"}};
        // One cipher is reused across the vectors; each init sets the key and effective bits
        // again.
        Cipher c = Cipher.getInstance("RC2/ECB/NoPadding", "Zalmerix");
        for (String[] v : vectors) {
            SecretKey key = new SecretKeySpec(HEX.parseHex(v[0]), "ARC2");
            // Effective bits can differ from the key length, as in 63 bits with an 8-octet key,
            // and they change the output.
            RC2ParameterSpec spec = new RC2ParameterSpec(Integer.parseInt(v[1]));
            c.init(Cipher.ENCRYPT_MODE, key, spec);
            assertEquals(v[3], HEX.formatHex(c.doFinal(HEX.parseHex(v[2]))), v[0]);
            c.init(Cipher.DECRYPT_MODE, key, spec);
            assertEquals(v[2], HEX.formatHex(c.doFinal(HEX.parseHex(v[3]))), v[0]);
        }
        // without parameters: the key's own 56 bits as effective bits and a fresh IV in CBC, which decryption needs
        Cipher cbc = Cipher.getInstance("ARC2/CBC/NoPadding", "Zalmerix");
        SecretKey key = new SecretKeySpec(HEX.parseHex("88bca90e90875a"), "ARC2");
        // With no parameters, encryption takes 56 effective bits from the 7-octet key and makes a
        // fresh IV, which getIV returns for decryption.
        cbc.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = cbc.doFinal(NOW);
        cbc.init(Cipher.DECRYPT_MODE, key, new RC2ParameterSpec(56, cbc.getIV()));
        assertArrayEquals(NOW, cbc.doFinal(ct));
        Cipher jdk = Cipher.getInstance("RC2/CBC/NoPadding", "SunJCE");
        // SunJCE decrypts with the same 56 effective bits and IV, so these defaults match the
        // JDK's RC2.
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "RC2"), new RC2ParameterSpec(56, cbc.getIV()));
        assertArrayEquals(NOW, jdk.doFinal(ct));
        // the IV and effective bits also come in as AlgorithmParameters
        AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
        ap.init(new RC2ParameterSpec(56, cbc.getIV()));
        // Effective bits and IV given as AlgorithmParameters must decrypt the same ciphertext.
        cbc.init(Cipher.DECRYPT_MODE, key, ap);
        assertArrayEquals(NOW, cbc.doFinal(ct));
        // decryption cannot guess the IV and effective bits: refused, not left uninitialised
        assertThrows(java.security.InvalidKeyException.class, () -> cbc.init(Cipher.DECRYPT_MODE, key));
    }

    @Test
    void hmacGivesTheRfc2202Vectors() throws Exception {
        // 80 octets is longer than the 64-octet block of SHA-1 and MD5, so this case covers a key
        // that is hashed first.
        byte[] longKey = new byte[80];
        Arrays.fill(longKey, (byte) 0xaa);
        byte[][] keys = {HEX.parseHex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Jefe".getBytes(), longKey};
        String[] data = {"Hi There", "what do ya want for nothing?",
                "Test Using Larger Than Block-Size Key - Hash Key First"};
        String[] sha1 = {"b617318655057264e28bc0b6fb378c8ef146be00", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                "aa4ae5e15272d00e95705637ce8a3b55ed402112"};
        String[] md5 = {"9294727a3638bb1c13f48ef8158bfc9d", "750c783e6ab0b503eaa86e310a5db738",
                "6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd"};
        Mac hs = Mac.getInstance("HmacSHA1", "Zalmerix");
        Mac hm = Mac.getInstance("HmacMD5", "Zalmerix");
        // The MAC length is the hash output: 20 octets for SHA-1 and 16 for MD5.
        assertEquals(20, hs.getMacLength());
        assertEquals(16, hm.getMacLength());
        for (int i = 0; i < keys.length; i++) {
            byte[] d = data[i].getBytes(StandardCharsets.US_ASCII);
            // MD5 case 1 has a 16-octet key
            hm.init(new SecretKeySpec(i == 0 ? Arrays.copyOf(keys[0], 16) : keys[i], "HmacMD5"));
            hs.init(new SecretKeySpec(keys[i], "HmacSHA1"));
            assertEquals(sha1[i], HEX.formatHex(hs.doFinal(d)));
            // The same data split after octet 3 over two updates must give the same tag, since the
            // key from init still applies after doFinal.
            hs.update(d, 0, 3);
            hs.update(d, 3, d.length - 3);
            // ready again with the same key after doFinal, and after reset
            assertEquals(sha1[i], HEX.formatHex(hs.doFinal()));
            hm.update(d);
            // reset drops the data buffered by update, so the next doFinal covers d only once.
            hm.reset();
            assertEquals(md5[i], HEX.formatHex(hm.doFinal(d)));
        }
    }
}
