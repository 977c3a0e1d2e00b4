/*
 * Computes 24-byte LM and NTLM responses to an 8-byte server challenge. Each public method first
 * derives a 16-byte password hash (DES of a fixed constant for LM, MD4 of the UTF-16LE password
 * for NTLM) and passes it to challengeResponse, which cuts it into three 7-byte DES keys for
 * desEncrypt. No state is kept between calls, and each DES step builds its own Cipher.
 */
package com.zallevia.jsql;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM version 1 challenge responses for the domain login. Each response is 24 bytes: the
 * 16-byte password hash, padded to 21 bytes, gives three DES keys that each encrypt the
 * 8-byte server challenge.
 */
public final class NTLMUtil
{
    private static final byte[] lmMagic = { 'K', 'G', 'S', '!', '@', '#', '$', '%' };

    private NTLMUtil()
    {
    }

    /** LM response: the hash is the magic constant encrypted with the upper-cased password
     */
    public static byte[] getLMResponse(String password, byte[] challenge) throws Exception
    {
        // The password is cut or zero-padded to exactly 14 bytes, so characters past the 14th do
        // not change the response; the halves at offsets 0 and 7 are the two DES keys.
        byte[] pwd = new byte[14];
        byte[] oem = password.toUpperCase().getBytes("ISO-8859-1");
        System.arraycopy(oem, 0, pwd, 0, Math.min(oem.length, 14));
        byte[] hash = new byte[16];
        System.arraycopy(desEncrypt(pwd, 0, lmMagic), 0, hash, 0, 8);
        System.arraycopy(desEncrypt(pwd, 7, lmMagic), 0, hash, 8, 8);
        return challengeResponse(hash, challenge);
    }

    /** NTLM response: the hash is MD4 of the UTF-16LE password
     */
    public static byte[] getNTLMResponse(String password, byte[] challenge) throws Exception
    {
        return challengeResponse(md4(password.getBytes("UTF-16LE")), challenge);
    }

    private static byte[] challengeResponse(byte[] hash, byte[] challenge) throws Exception
    {
        // Five zero bytes pad the hash so the third key, at offset 14, has 7 bytes: hash bytes 14
        // and 15 followed by five zeros.
        byte[] keys = new byte[21];
        System.arraycopy(hash, 0, keys, 0, 16);
        byte[] response = new byte[24];
        for (int i = 0; i < 3; i++)
            System.arraycopy(desEncrypt(keys, i * 7, challenge), 0, response, i * 8, 8);
        return response;
    }

    /** Encrypts 8 bytes with the DES key made from the 7 bytes at offset (parity bits added)
     */
    private static byte[] desEncrypt(byte[] key7, int offset, byte[] data) throws Exception
    {
        // Spreads the 56 key bits seven to a byte in the high bits: for bytes 1 to 6, byte i joins
        // the low i bits of input byte i-1 with the high 8-i bits of input byte i, and the low bit
        // is left for parity.
        byte[] key = new byte[8];
        key[0] = key7[offset];
        for (int i = 1; i < 7; i++)
            key[i] = (byte) ((key7[offset + i - 1] << (8 - i)) | ((key7[offset + i] & 0xff) >>> i));
        key[7] = (byte) (key7[offset + 6] << 1);
        // Forces odd parity through the low bit: 0x40 has one set bit and stays 0x40, while 0x00
        // becomes 0x01.
        for (int i = 0; i < 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(data, 0, 8);
    }

    // MD4 (RFC 1320); the standard JDK providers do not offer it
    private static byte[] md4(byte[] input)
    {
        // Pads with 0x80, zeros and the bit length, low byte first, to a multiple of 64 bytes. A
        // 32-byte input gives bitLen 256 and padLen 64, with 0x80 at index 32 and bytes 56 and 57
        // set to 0x00 and 0x01.
        int bitLen = input.length * 8;
        int padLen = ((input.length + 8) / 64 + 1) * 64;
        byte[] msg = new byte[padLen];
        System.arraycopy(input, 0, msg, 0, input.length);
        msg[input.length] = (byte) 0x80;
        for (int i = 0; i < 4; i++)
            msg[padLen - 8 + i] = (byte) (bitLen >>> (8 * i));

        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        for (int block = 0; block < padLen; block += 64) {
            for (int i = 0; i < 16; i++)
                x[i] = Util.readInt(msg, block + i * 4);
            int aa = a, bb = b, cc = c, dd = d;
            for (int i = 0; i < 16; i += 4) {
                a = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], 3);
                d = Integer.rotateLeft(d + ((a & b) | (~a & c)) + x[i + 1], 7);
                c = Integer.rotateLeft(c + ((d & a) | (~d & b)) + x[i + 2], 11);
                b = Integer.rotateLeft(b + ((c & d) | (~c & a)) + x[i + 3], 19);
            }
            for (int i = 0; i < 4; i++) {
                a = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[i] + 0x5a827999, 3);
                d = Integer.rotateLeft(d + ((a & b) | (a & c) | (b & c)) + x[i + 4] + 0x5a827999, 5);
                c = Integer.rotateLeft(c + ((d & a) | (d & b) | (a & b)) + x[i + 8] + 0x5a827999, 9);
                b = Integer.rotateLeft(b + ((c & d) | (c & a) | (d & a)) + x[i + 12] + 0x5a827999, 13);
            }
            // With the offsets i, i+8, i+4 and i+12 below, round 3 reads the words as 0, 8, 4, 12,
            // 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15.
            int[] order = { 0, 2, 1, 3 };
            for (int j = 0; j < 4; j++) {
                int i = order[j];
                a = Integer.rotateLeft(a + (b ^ c ^ d) + x[i] + 0x6ed9eba1, 3);
                d = Integer.rotateLeft(d + (a ^ b ^ c) + x[i + 8] + 0x6ed9eba1, 9);
                c = Integer.rotateLeft(c + (d ^ a ^ b) + x[i + 4] + 0x6ed9eba1, 11);
                b = Integer.rotateLeft(b + (c ^ d ^ a) + x[i + 12] + 0x6ed9eba1, 15);
            }
            a += aa;
            b += bb;
            c += cc;
            d += dd;
        }
        byte[] digest = new byte[16];
        int[] state = { a, b, c, d };
        // Writes a, b, c and d low byte first: digest byte 5 is bits 8 to 15 of b.
        for (int i = 0; i < 16; i++)
            digest[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
        return digest;
    }
}
