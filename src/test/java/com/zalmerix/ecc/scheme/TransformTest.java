/*
 * Exercises CryptoTransform objects obtained by name from CryptoManager. SHA-1 and MD5 are checked
 * against published vectors, some fed in two parts, and ECDSA signs with a freshly generated
 * secp256r1 key pair, then verifies a signature lying inside a larger buffer.
 */
package com.zalmerix.ecc.scheme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.ecc.system.CryptoManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** The transforms that have no JCA SPI, used through CryptoManager. */
class TransformTest {

    private static CryptoTransform get(String name) {
        return (CryptoTransform) CryptoManager.getInstance(CryptoTransform.TYPE, name);
    }

    /**
     * Feeds each part with the last flag false, then finishes with an empty call whose last flag
     * is true; that final call's return is taken as the digest. p.length() serves as the byte
     * count because US-ASCII gives one byte per character.
     */
    private static byte[] digest(String name, String... parts) {
        CryptoTransform t = get(name);
        t.init(5, null, null);
        for (String p : parts)
            t.transform(p.getBytes(StandardCharsets.US_ASCII), 0, p.length(), false);
        return t.transform(null, 0, 0, true);
    }

    @Test
    void sha1AndMd5PublishedVectors() {
        HexFormat hex = HexFormat.of();
        // FIPS 180 and RFC 1321 test vectors, fed whole and in parts
        assertArrayEquals(hex.parseHex("a9993e364706816aba3e25717850c26c9cd0d89d"), digest("SHA-1", "abc"));
        assertArrayEquals(hex.parseHex("84983e441c3bd26ebaae4aa1f95129e5e54670f1"),
                digest("SHA-1", "abcdbcdecdefdefgefghfghighij", "hijkijkljklmklmnlmnomnopnopq"));
        assertArrayEquals(hex.parseHex("900150983cd24fb0d6963f7d28e17f72"), digest("MD5", "abc"));
        assertArrayEquals(hex.parseHex("57edf4a22be3c955ac49da2e2107b67a"), digest("MD5",
                "1234567890123456789012345678901234567890", "1234567890123456789012345678901234567890"));
    }

    @Test
    void ecdsaVerifiesASignatureAtAnOffsetInALargerBuffer() {
        CryptoTransform keyGen = get("KEYGEN");
        keyGen.init(5, new Object[]{CurveList.byName("secp256r1")}, new SecureRandom());
        // keys[0] goes to the signing init below and keys[1] to the verifying one.
        Object[] keys = (Object[]) keyGen.transformToObject(null, 0, 0, true);
        byte[] message = "message digest".getBytes(StandardCharsets.US_ASCII);
        CryptoTransform ecdsa = get("ECDSA");
        ecdsa.init(1, new Object[]{keys[0]}, new SecureRandom());
        ecdsa.transform(message, 0, message.length, false);
        byte[] sig = ecdsa.transform(null, 0, 0, true);
        // the signature between 3 leading and 4 trailing bytes
        byte[] buffer = new byte[sig.length + 7];
        // Copying to offset 3 leaves 3 zero bytes before the signature and 4 after it, so verify
        // must read only buffer[3] up to buffer[3 + sig.length - 1].
        System.arraycopy(sig, 0, buffer, 3, sig.length);
        ecdsa.init(2, new Object[]{keys[1]}, null);
        ecdsa.transform(message, 0, message.length, true);
        assertTrue(ecdsa.verify(buffer, 3, sig.length));
    }
}
