package com.zalmerix.ecc.rsa;

import java.security.SecureRandom;
import java.util.Random;

/**
 * EME-OAEP encoding ("EME-OAEP-Encode"): DB = lHash || PS || 01 || M is masked with MGF1 of a random
 * seed, and the seed with MGF1 of the masked DB.
 */
public final class EMEOAEPEncode extends EMEOAEP implements outputSizeSelectable {

    public EMEOAEPEncode() {
        super("EME-OAEP-Encode");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        // A null random defaults to a new SecureRandom, which the seed needs.
        super.init(mode, params, (random != null) ? random : new SecureRandom());
    }

    public int maxIn(int paddedBlockLen) {
        return paddedBlockLen - 2 * hLen - 1;
    }

    public int outputSize(int len, boolean last) {
        return len + 2 * hLen + 1;
    }

    /** fills out from outOff to its end with the padded block. */
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // The block size is the room left in out, not derived from inLen, so callers size out to
        // the padded length.
        int k = out.length - outOff;
        if (inLen > maxIn(k))
            throw new IllegalArgumentException("message too long.");
        byte[] em = new byte[k];
        byte[] seed = new byte[hLen];
        rnd.nextBytes(seed);
        System.arraycopy(seed, 0, em, 0, hLen);
        System.arraycopy(labelHash(), 0, em, hLen, hLen);
        // The zeros between lHash and this 01 byte form PS, supplied by the new array.
        em[k - inLen - 1] = 1;
        System.arraycopy(in, inOff, em, k - inLen, inLen);
        // DB is masked from the seed, then the seed from the masked DB; decoding undoes these in
        // reverse.
        mask(em, 0, hLen, em, hLen, k - hLen);
        mask(em, hLen, k - hLen, em, 0, hLen);
        System.arraycopy(em, 0, out, outOff, k);
        return k;
    }
}
