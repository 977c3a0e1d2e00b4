package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.util.Random;

/**
 * EME-PKCS1-v1_5 decoding ("EME-PKCS1-v1_5-Decode"): takes the block 02 || PS || 00 || M (without
 * the leading 00 octet) and gives M; a malformed block throws IllegalArgumentException.
 */
public final class EMEPKCS1v15Decode extends CryptoTransform {

    public EMEPKCS1v15Decode() {
        super("EME-PKCS1-v1_5-Decode");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        if (mode != 5)
            throw new IllegalArgumentException("wrong mode");
        super.init(mode, params, random);
    }

    public int outputSize(int len, boolean last) {
        // At least 10 bytes of overhead: the 02 byte, eight PS bytes and the 00.
        return Math.max(0, len - 10);
    }

    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        int end = inOff + inLen;
        // The scan for the 00 separator starts after the 02 byte.
        int i = inOff + 1;
        while (i < end && in[i] != 0)
            i++;
        // PS is at least 8 octets, so the separator comes at position 9 or later
        if (inLen < 11 || in[inOff] != 2 || i == end || i - inOff < 9)
            throw new IllegalArgumentException("decryption error.");
        // Steps past the separator; M is empty when the separator ends the block.
        i++;
        System.arraycopy(in, i, out, outOff, end - i);
        return end - i;
    }
}
