package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.util.Random;

/**
 * Base of the EME-OAEP encoder and decoder of PKCS #1 v2: init(5, {hash name, "MGF1"}), the hash
 * being a digest transform ("SHA-1", "MD5", "MD2") that also drives MGF1; the label is empty. The
 * block is maskedSeed || maskedDB, without the leading 00 octet.
 */
abstract class EMEOAEP extends CryptoTransform {

    protected CryptoTransform hash;
    protected int hLen;

    protected EMEOAEP(String algorithm) {
        super(algorithm);
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        // Only mode 5 with {hash name, "MGF1"} is accepted. Another mask function or a non-string
        // hash name is refused.
        if (mode != 5 || params == null || params.length < 2 || !"MGF1".equals(params[1])
                || !(params[0] instanceof String))
            throw new IllegalArgumentException("wrong params");
        super.init(mode, params, random);
        // The digest transform is reused across inits as long as the hash name stays the same.
        if (hash == null || !hash.getAlgorithm().equals(params[0]))
            hash = (CryptoTransform) CryptoManager.getInstance(TYPE, (String) params[0]);
        // hLen is the digest output length, for example 20 for SHA-1 and 16 for MD5.
        hLen = hash.outputSize(0, true);
    }

    /** the hash of the empty label. */
    protected final byte[] labelHash() {
        // Restarts the shared digest, so any hashing in progress on hash is lost.
        hash.init(5, null, null);
        return hash.transform(null, 0, 0, true);
    }

    /** xors MGF1(seed) into block[off, off + len). */
    protected final void mask(byte[] seed, int seedOff, int seedLen, byte[] block, int off, int len) {
        // MGF1: block i is Hash(seed || i), with i as 4 big-endian bytes, and the last block is
        // cut short. With SHA-1 and len 107, six hashes are needed.
        for (int counter = 0, done = 0; done < len; counter++) {
            hash.init(5, null, null);
            hash.transform(seed, seedOff, seedLen, false);
            byte[] c = {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter};
            byte[] t = hash.transform(c, 0, 4, true);
            for (int i = 0; i < t.length && done < len; i++)
                block[off + done++] ^= t[i];
        }
    }
}
