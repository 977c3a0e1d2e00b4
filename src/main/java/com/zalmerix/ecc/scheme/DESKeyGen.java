package com.zalmerix.ecc.scheme;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.DESKeySpec;

/**
 * DES and triple-DES key generation ("DESKEYGEN"): init(5, {"DES" | "TDES", boolean[] {set parity,
 * avoid weak keys}}, random), then transformToObject gives byte[8] or byte[3][8].
 */
public final class DESKeyGen extends CryptoTransform {

    private boolean triple;
    private boolean[] checks;

    public DESKeyGen() {
        super("DESKEYGEN");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        reset();
        if (mode != 5 || params == null || !("DES".equals(params[0]) || "TDES".equals(params[0])))
            throw new IllegalArgumentException("wrong params");
        // If no random source is given, a new SecureRandom is used.
        super.init(mode, params, (random != null) ? random : new SecureRandom());
        triple = params[0].equals("TDES");
        // If params[1] is missing, both checks default to false.
        checks = (params.length > 1 && params[1] != null) ? (boolean[]) params[1] : new boolean[2];
    }

    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        if (!triple)
            return newKey();
        // The three keys are drawn independently.
        return new byte[][]{newKey(), newKey(), newKey()};
    }

    private byte[] newKey() {
        byte[] key = new byte[8];
        try {
            // A weak key is discarded and all 8 bytes are drawn again.
            do {
                rnd.nextBytes(key);
                // odd parity: the low bit of each byte makes its number of set bits odd
                if (checks[0])
                    for (int i = 0; i < 8; i++)
                        key[i] = (byte) ((key[i] & 0xfe) | ((Integer.bitCount(key[i] & 0xfe) + 1) & 1));
            } while (checks[1] && DESKeySpec.isWeak(key, 0));
        } catch (InvalidKeyException e) {
            // isWeak throws only for short input, and this key is always 8 bytes long.
            throw new IllegalStateException(e.getMessage());
        }
        return key;
    }
}
