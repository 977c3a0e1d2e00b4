package com.zalmerix.ecc.scheme;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the 8-byte block cipher transforms that hand the block cipher on to the JDK's own
 * provider "SunJCE" (named, so that this library's provider is never picked again). Modes 3
 * encrypt and 4 decrypt; no padding, so the input is a multiple of the block. The final call
 * resets the transform.
 */
abstract class JDKBlockCipher extends CryptoTransform {

    /**
     * Set by start and cleared by reset, so each message needs a fresh start after init.
     */
    private Cipher cipher;

    protected JDKBlockCipher(String algorithm) {
        super(algorithm);
    }

    /** starts the JDK cipher, e.g. "DES/CBC"; spec is null in ECB. */
    protected final void start(String transformation, byte[] key, String keyAlgorithm,
                               AlgorithmParameterSpec spec) {
        try {
            // NoPadding is added here, so callers pass only algorithm and mode; an unknown name
            // ends in the catch below.
            cipher = Cipher.getInstance(transformation + "/NoPadding", "SunJCE");
            cipher.init(mode == 3 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, keyAlgorithm), spec);
        } catch (GeneralSecurityException e) {
            // Clears the half-built state before reporting, so a failed start leaves no cipher
            // behind.
            reset();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public int inputSize() {
        return 8;
    }

    public int outputSize(int len, boolean last) {
        // Output length equals input length; an input that is not whole blocks gives 0.
        if (len % 8 != 0)
            return 0;
        return len;
    }

    public void reset() {
        super.reset();
        cipher = null;
    }

    /**
     * Input must be whole 8-byte blocks, e.g. 16 or 24 bytes; zero is allowed and, with last set,
     * only resets.
     */
    public int transform(byte[] in, int inOff, int len, byte[] out, int outOff, boolean last) {
        if (mode != 3 && mode != 4)
            throw new IllegalStateException("not initialized.");
        if (len < 0 || len % 8 != 0)
            throw new IllegalArgumentException("Wrong block size.");
        int n = 0;
        try {
            if (len > 0)
                n = cipher.update(in, inOff, len, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The final call drops the cipher, so the next message needs init and start again.
        if (last)
            reset();
        return n;
    }
}
