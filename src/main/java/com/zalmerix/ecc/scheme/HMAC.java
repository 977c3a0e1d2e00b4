package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.system.CryptoManager;

import java.util.Random;

/**
 * HMAC of RFC 2104 ("HMAC") over a digest transform of this library: init(5, {digest name ("SHA-1",
 * "MD5"), key}). Data goes in with non-final calls; the final call writes the MAC and starts again
 * with the same key.
 */
public final class HMAC extends CryptoTransform {

    // block length of SHA-1 and MD5
    private static final int BLOCK = 64;

    private CryptoTransform digest;
    private byte[] innerPad;
    private byte[] outerPad;

    public HMAC() {
        super("HMAC");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        reset();
        if (mode != 5 || params == null || params.length < 2
                || !(params[0] instanceof String) || !(params[1] instanceof byte[]))
            throw new IllegalArgumentException("wrong params");
        super.init(mode, params, random);
        // The digest object is reused when the name matches and replaced otherwise.
        if (digest == null || !digest.getAlgorithm().equals(params[0]))
            digest = (CryptoTransform) CryptoManager.getInstance(TYPE, (String) params[0]);

        byte[] key = (byte[]) params[1];
        // a key longer than the block is replaced by its digest
        if (key.length > BLOCK) {
            digest.init(5, null, null);
            // For SHA-1, a 100-byte key becomes 20 bytes, which are then zero-padded to the block.
            key = digest.transform(key, 0, key.length, true);
        }
        innerPad = new byte[BLOCK];
        outerPad = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            // Shorter keys are padded with zeros up to 64 bytes.
            byte k = (i < key.length) ? key[i] : 0;
            innerPad[i] = (byte) (k ^ 0x36);
            outerPad[i] = (byte) (k ^ 0x5c);
        }
        // The inner digest is primed, so data can be streamed in right away.
        start();
    }

    // the inner digest begins with the key xor ipad
    private void start() {
        digest.init(5, null, null);
        digest.transform(innerPad, 0, BLOCK, false);
    }

    /**
     * The digest is kept so a later init with the same name can reuse it.
     */
    public void reset() {
        super.reset();
        innerPad = null;
        outerPad = null;
    }

    public int outputSize(int len, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // The MAC length equals the digest length.
        return last ? digest.outputSize(0, true) : 0;
    }

    public int transform(byte[] in, int off, int len, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // Null or empty input is skipped, so a final call with no data just finishes the MAC.
        if (in != null && len > 0)
            digest.transform(in, off, len, false);
        if (!last)
            return 0;
        // Finishes the inner hash H(K ^ ipad || data).
        byte[] inner = digest.transform(null, 0, 0, true);
        digest.init(5, null, null);
        digest.transform(outerPad, 0, BLOCK, false);
        digest.transform(inner, 0, inner.length, false);
        byte[] mac = digest.transform(null, 0, 0, true);
        System.arraycopy(mac, 0, out, outOff, mac.length);
        // Restarts with the same key, so the next message needs no new init.
        start();
        return mac.length;
    }
}
