/*
 * Fills the AES S-box, inverse S-box and eight round-table arrays once, in the static initialiser.
 * The values come from the GF(2^8) multiply below, so any later reader sees complete tables.
 */
package com.zalmerix.ecc.scheme;

/**
 * AES lookup tables, computed once in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1.
 */
final class AESUtil {

    static final int[] sboxWords = new int[256];
    static final int[] invSboxWords = new int[256];
    static final int[] encTable0 = new int[256];
    static final int[] encTable1 = new int[256];
    static final int[] encTable2 = new int[256];
    static final int[] encTable3 = new int[256];
    static final int[] decTable0 = new int[256];
    static final int[] decTable1 = new int[256];
    static final int[] decTable2 = new int[256];
    static final int[] decTable3 = new int[256];

    private AESUtil() {
    }

    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0)
                r ^= a;
            // Multiplies a by x: the shift, reduced by 0x11b when bit 7 was set, keeps a within 8
            // bits.
            a = ((a & 0x80) != 0) ? ((a << 1) ^ 0x11b) : (a << 1);
            b >>>= 1;
        }
        return r;
    }

    static {
        int[] sbox = new int[256];
        int[] inv = new int[256];
        for (int x = 0; x < 256; x++) {
            // multiplicative inverse, then the affine map
            int y = 0;
            // A brute-force search for the inverse; for x = 0 the loop is skipped and y stays 0,
            // so sbox[0] comes out as 0x63.
            for (int c = 1; x != 0 && c < 256; c++)
                if (mul(x, c) == 1) {
                    y = c;
                    break;
                }
            int s = y ^ (y << 1) ^ (y << 2) ^ (y << 3) ^ (y << 4);
            // The shifts reach bit 11, and folding the bits above 8 back down turns each shift
            // into a left rotation of y.
            s = (s ^ (s >>> 8) ^ 0x63) & 0xff;
            sbox[x] = s;
            inv[s] = x;
        }
        for (int x = 0; x < 256; x++) {
            int s = sbox[x], i = inv[x];
            sboxWords[x] = s * 0x01010101;
            invSboxWords[x] = i * 0x01010101;
            // Column word 2s, s, s, 3s from the top byte down; the rotations below give the same
            // column for the other three byte positions.
            encTable0[x] = (mul(s, 2) << 24) | (s << 16) | (s << 8) | mul(s, 3);
            decTable0[x] = (mul(i, 0x0e) << 24) | (mul(i, 0x09) << 16) | (mul(i, 0x0d) << 8) | mul(i, 0x0b);
            encTable1[x] = Integer.rotateRight(encTable0[x], 8);
            encTable2[x] = Integer.rotateRight(encTable0[x], 16);
            encTable3[x] = Integer.rotateRight(encTable0[x], 24);
            decTable1[x] = Integer.rotateRight(decTable0[x], 8);
            decTable2[x] = Integer.rotateRight(decTable0[x], 16);
            decTable3[x] = Integer.rotateRight(decTable0[x], 24);
        }
    }
}
