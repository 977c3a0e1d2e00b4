/*
 * Reverses the OAEP masking: the input is copied, the seed is recovered with MGF1 of the masked
 * DB, then DB is recovered with MGF1 of that seed, and the padding is checked.
 */
package com.zalmerix.ecc.rsa;

import java.security.MessageDigest;

/**
 * EME-OAEP decoding ("EME-OAEP-Decode"): unmasks the seed and DB and gives M; a wrong label hash
 * or a missing 01 separator throws IllegalArgumentException.
 */
public final class EMEOAEPDecode extends EMEOAEP {

    public EMEOAEPDecode() {
        super("EME-OAEP-Decode");
    }

    public int outputSize(int len, boolean last) {
        // With SHA-1, hLen is 20, so a 127-octet block gives at most 127 - 41 = 86 octets of M;
        // max keeps shorter input at 0.
        return Math.max(0, len - 2 * hLen - 1);
    }

    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        if (inLen < 2 * hLen + 1)
            throw new IllegalArgumentException("decryption error.");
        byte[] em = new byte[inLen];
        System.arraycopy(in, inOff, em, 0, inLen);
        mask(em, hLen, inLen - hLen, em, 0, hLen);
        mask(em, 0, hLen, em, hLen, inLen - hLen);
        byte[] lHash = new byte[hLen];
        System.arraycopy(em, hLen, lHash, 0, hLen);
        // The zero padding octets start right after the label hash, at offset 2 * hLen, and end at
        // the 01 separator.
        int i = 2 * hLen;
        while (i < inLen && em[i] == 0)
            i++;
        if (!MessageDigest.isEqual(lHash, labelHash()) || i == inLen || em[i] != 1)
            throw new IllegalArgumentException("decryption error.");
        i++;
        System.arraycopy(em, i, out, outOff, inLen - i);
        return inLen - i;
    }
}
