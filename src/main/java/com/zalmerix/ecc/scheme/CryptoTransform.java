package com.zalmerix.ecc.scheme;

import java.util.Random;

/**
 * Base of every transform handed out by CryptoManager. Modes: 0 uninitialised, 1 sign, 2 verify,
 * 3 encrypt, 4 decrypt, 5 key generation, digest and other one-way work.
 */
public abstract class CryptoTransform {

    public static final String TYPE = "CryptoTransform";

    protected int mode;
    protected Random rnd;
    private String algorithm;

    // reset() is not called here: subclasses' reset would run on a half-built object.
    protected CryptoTransform(String algorithm) {
        // Only the name is stored; mode stays 0 until init.
        this.algorithm = algorithm;
    }

    /**
     * Subclasses validate their params first and then call this to record the mode and random
     * source.
     */
    public void init(int mode, Object[] params, Random r) throws IllegalArgumentException {
        this.mode = mode;
        this.rnd = r;
    }

    public int getMode() {
        return mode;
    }

    public void reset() {
        mode = 0;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The input unit is one byte, so any input length is accepted.
     */
    public int inputSize() {
        return 1;
    }

    public boolean isIncremental() {
        return true;
    }

    /** 0 here, for the transforms that hand back objects through transformToObject instead of bytes. */
    public int outputSize(int len, boolean last) {
        return 0;
    }

    public int transform(byte[] in, int off, int len, byte[] out, int outOff, boolean last) {
        return 0;
    }

    /** runs the transform into a new array trimmed to the bytes written. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        // outputSize may overestimate, as ECIES does; the copy below trims the result to the n
        // bytes actually written.
        byte[] out = new byte[outputSize(len, last)];
        int n = transform(in, off, len, out, 0, last);
        if (n == out.length)
            return out;
        byte[] trimmed = new byte[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * By default the object result is simply the byte result.
     */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        return transform(in, off, len, last);
    }

    /**
     * Only subclasses that override this support verification.
     */
    public boolean verify(byte[] sign, int off, int len) {
        throw new IllegalStateException("not verifiable.");
    }
}
