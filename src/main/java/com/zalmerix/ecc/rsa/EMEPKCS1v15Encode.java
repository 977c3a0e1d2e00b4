package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.SecureRandom;
import java.util.Random;

/**
 * EME-PKCS1-v1_5 encoding of PKCS #1 ("EME-PKCS1-v1_5-Encode"): the message fills the output block
 * as 02 || PS || 00 || M, PS being at least 8 random non-zero octets. The block leaves out the
 * leading 00 octet, which RSA's one-byte-shorter block stands for. init(5, ...) takes no parameters
 * of its own.
 */
public final class EMEPKCS1v15Encode extends CryptoTransform implements outputSizeSelectable {

    public EMEPKCS1v15Encode() {
        super("EME-PKCS1-v1_5-Encode");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        if (mode != 5)
            throw new IllegalArgumentException("wrong mode");
        super.init(mode, params, (random != null) ? random : new SecureRandom());
    }

    public int maxIn(int paddedBlockLen) {
        return paddedBlockLen - 10;
    }

    public int outputSize(int len, boolean last) {
        return len + 10;
    }

    /** fills out from outOff to its end with the padded block. */
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // k is the room left in out. For example, k = 127 allows at most 117 message bytes.
        int k = out.length - outOff;
        if (inLen > maxIn(k))
            throw new IllegalArgumentException("message too long.");
        out[outOff] = 2;
        byte[] nonZero = new byte[1];
        // PS runs from after the 02 byte up to the separator: k - inLen - 2 bytes, which is at
        // least 8 whenever inLen <= maxIn(k).
        for (int i = outOff + 1; i < out.length - inLen - 1; i++) {
            // Zero bytes are drawn again so that none can be taken for the separator.
            do {
                rnd.nextBytes(nonZero);
            } while (nonZero[0] == 0);
            out[i] = nonZero[0];
        }
        out[out.length - inLen - 1] = 0;
        System.arraycopy(in, inOff, out, out.length - inLen, inLen);
        // The whole block is always written, and its length is returned whatever inLen is.
        return k;
    }
}
