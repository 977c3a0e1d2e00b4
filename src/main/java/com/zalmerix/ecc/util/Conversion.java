package com.zalmerix.ecc.util;

import java.math.BigInteger;

/**
 * Octet string and integer conversions.
 */
public final class Conversion {

    private Conversion() {
    }

    /** reads the bytes as an unsigned big-endian integer. */
    public static BigInteger OS2IP(byte[] octets) {
        return new BigInteger(1, octets);
    }

    /** writes x as exactly len big-endian bytes; x must fit. */
    public static byte[] I2OSP(BigInteger x, int len) {
        // e.g. len 2 takes 0..65535; 65536 has 17 bits and is refused.
        if (x.signum() < 0 || x.bitLength() > len * 8)
            throw new IllegalArgumentException("integer too large.");
        // toByteArray may add a sign byte, e.g. 255 gives 00 FF; copying only the last n bytes
        // drops it and left-pads with zeros.
        byte[] b = x.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    /** hex digits, with a space after every group bytes. */
    public static String OS2Hex(byte[] octets, int group) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < octets.length; i++) {
            // A group of 0 or less means no spaces.
            if (i > 0 && group > 0 && i % group == 0)
                sb.append(' ');
            sb.append(Character.forDigit((octets[i] >>> 4) & 0xf, 16));
            sb.append(Character.forDigit(octets[i] & 0xf, 16));
        }
        return sb.toString();
    }
}
