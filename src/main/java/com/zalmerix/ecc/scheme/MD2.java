package com.zalmerix.ecc.scheme;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * MD2 digest ("MD2", an OAEP hash of RSACipherSpi) handed on to the JDK's own MessageDigest; only
 * mode 5, and the 16-byte result comes on the final call, after which the digest starts again.
 */
public final class MD2 extends CryptoTransform {

    private MessageDigest md;

    public MD2() {
        super("MD2");
    }

    /**
     * Only mode 5 is accepted; each init takes a fresh JDK digest, dropping any unfinished input.
     */
    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        if (mode != 5)
            throw new IllegalArgumentException("wrong mode");
        super.init(mode, params, random);
        try {
            md = MessageDigest.getInstance("MD2");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public int outputSize(int len, boolean last) {
        return last ? 16 : 0;
    }

    public int transform(byte[] in, int off, int len, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // A null input adds nothing, so a last call with null just finishes the digest.
        if (in != null)
            md.update(in, off, len);
        if (!last)
            return 0;
        // digest() also resets md for the next message; out needs 16 free bytes from outOff.
        byte[] d = md.digest();
        System.arraycopy(d, 0, out, outOff, d.length);
        return d.length;
    }
}
