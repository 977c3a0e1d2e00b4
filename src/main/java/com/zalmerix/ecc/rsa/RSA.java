/*
 * Combines an RSA primitive with a padding transform, picked by name, for the four modes sign (1),
 * verify (2), encrypt (3) and decrypt (4). init resets all state and chooses RSAEP for a public
 * key or RSADP for a private key. It records the modulus length in bytes and fetches the padding
 * from CryptoManager, unless the name is RawExpRsa, which skips padding and works on whole
 * modulus-sized blocks. Encrypt and sign pad into modulusBytes-1 bytes and then apply the
 * primitive, while decrypt runs in the opposite order. Verify keeps the padded message from
 * transform so that verify() can compare it with the primitive's output on the signature.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

/**
 * RSA transform; the padding scheme is looked up by name.
 */

public final class RSA extends CryptoTransform {
    /**
     * RSAEP after a public-key init, RSADP after a private-key init; kept across inits and rekeyed
     * through setKey when the key type matches the instance already held.
     */
    private com.zalmerix.ecc.rsa.RSAPrimitive primitive;
    private CryptoTransform padding;

    /**
     * Modulus length rounded up to whole bytes; stays 0 after reset or when init got fewer than
     * two parameters.
     */
    private int modulusBytes;

    /**
     * Padded message built in verify mode, or null when padding failed or transform has not yet
     * received the final block.
     */
    private byte[] expectedSignature;

    private boolean rawExpRsa;

    public RSA() {
        super("RSA");
    }

    /**
     * Reads the octets as a non-negative integer, applies the current primitive and writes the
     * result back as exactly outLen octets.
     */
    private byte[] applyPrimitive(byte[] in, int outLen) {
        BigInteger t = Conversion.OS2IP(in);
        t = primitive.calc(t);

        return Conversion.I2OSP(t, outLen);
    }

    public void init(int mode, Object[] p, Random random)
            throws IllegalArgumentException {
        // Clearing first drops a raw flag or expected signature left from earlier use, so each
        // init starts from the same state.
        reset();
        super.init(mode, p, random);

        // modes: 1 = sign, 2 = verify, 3 = encrypt, 4 = decrypt
        if (mode == 3 || mode == 4 ||
                mode == 1 || mode == 2)
            ;
        else {
            reset();
            throw new IllegalArgumentException("wrong mode");
        }

        // With null or single-element parameters no key, primitive or padding is set, and
        // modulusBytes stays 0.
        if (p != null && p.length >= 2) {
            // p[1] must be a String holding the padding name; the cast fails otherwise.
            String alg = (String) p[1];

            if (alg.equals("RawExpRsa"))
                rawExpRsa = true;
            if (rawExpRsa && (mode == 1 ||
                    mode == 2)) {
                reset();
                throw new IllegalArgumentException(
                        "rawExpRsa supports only encrypt/decrypt");
            }

            // Anything that is not an RSAPublicKey is cast to RSAPrivateKey below.
            boolean pub = p[0] instanceof RSAPublicKey;

            if (mode == 1 && pub) {
                reset();
                throw new IllegalArgumentException("wrong key for sign.");
            }

            if (mode == 2 && (!pub)) {
                reset();
                throw new IllegalArgumentException("wrong key for verify.");
            }

            if (pub) {
                RSAPublicKey op = (RSAPublicKey) p[0];
                if (!(primitive instanceof RSAEP)) {
                    primitive = new RSAEP(op);
                }
                else
                    primitive.setKey(op);

                // (bits + 7) >>> 3 is a ceiling division: a 1023- or 1024-bit modulus gives 128
                // bytes, a 1025-bit one gives 129.
                modulusBytes = (op.n().bitLength() + 7) >>> 3;
            }
            else {
                RSAPrivateKey op = (RSAPrivateKey) p[0];
                if (!(primitive instanceof RSADP)) {
                    primitive = new RSADP(op);
                }
                else
                    primitive.setKey(op);

                // A key built from CRT values alone has no modulus, so its size comes from p * q.
                if (op.hasExponents())
                    modulusBytes = (op.n().bitLength() + 7) >>> 3;
                else
                    modulusBytes = (op.p().multiply(op.q()).bitLength() + 7) >>> 3;
            }

            if (rawExpRsa)
                return;

            // The padding instance is reused while its algorithm name matches; otherwise a new one
            // is looked up.
            if ((padding == null) || !padding.getAlgorithm().equals(alg)) {
                padding = (CryptoTransform) CryptoManager.getInstance(
                        CryptoTransform.TYPE, alg);
            }
            Object paddingParams = null;
            if (p.length >= 3)
                paddingParams = p[2];

            // p[2] is optional and must be an Object[] if given; the padding is always initialised
            // in mode 5, whatever the RSA mode.
            padding.init(5, (Object[]) paddingParams, random);
        }
    }

    /**
     * Encrypt or decrypt: the largest input per call, which padding may shrink through
     * outputSizeSelectable for a modulusBytes-1 output. Sign or verify: 0.
     */
    public int inputSize() {
        if (mode == 3 || mode == 4) {
            if (rawExpRsa)
                return modulusBytes;

            if (padding instanceof outputSizeSelectable) {
                return ((outputSizeSelectable) padding).maxIn(
                        modulusBytes - 1);
            }
            else
                return modulusBytes;

        }
        else if (mode == 1 || mode == 2)
            return 0;

        throw new IllegalStateException("wrong mode.");
    }

    /**
     * Encrypt, and the final sign block, yield a full modulus-sized block; decrypt yields what the
     * padding decodes from modulusBytes-1 bytes; verify and non-final sign blocks yield nothing.
     */
    public int outputSize(int in, boolean finalBlock) {
        if (mode == 3 ||
                (mode == 1 && finalBlock))
            return modulusBytes;
        if (mode == 4) {
            if (rawExpRsa)
                return modulusBytes;

            return padding.outputSize(modulusBytes - 1, true);
        }
        if (mode == 2 ||
                (mode == 1 && !finalBlock))
            return 0;

        throw new IllegalStateException("wrong mode");
    }

    public void reset() {
        super.reset();

        if (primitive != null)
            primitive.reset();
        if (padding != null)
            padding.reset();
        modulusBytes = 0;
        expectedSignature = null;
        rawExpRsa = false;
    }

    public int transform(byte[] in, int inOff, int inLen, byte[] out,
                         int outOff, boolean finalBlock)
            throws IllegalArgumentException, IllegalStateException {
        if (mode != 3 && mode != 4 &&
                mode != 1 && mode != 2) {
            throw new IllegalStateException("wrong mode");
        }

        // Raw mode needs exactly modulusBytes of input and exactly modulusBytes of space from
        // outOff to the end of out: with a 128-byte modulus, out of length 130 and outOff 2
        // passes.
        if (rawExpRsa) {
            if (in == null || inLen != modulusBytes)
                throw new IllegalArgumentException("in size != modulus size.");

            if (out == null || (out.length - outOff != modulusBytes))
                throw new IllegalArgumentException("out size != modulus size");

            byte[] block = new byte[modulusBytes];
            System.arraycopy(in, inOff, block, 0, modulusBytes);
            byte[] result = applyPrimitive(block, modulusBytes);
            System.arraycopy(result, 0, out, outOff, modulusBytes);
            return modulusBytes;
        }

        // Encrypt and decrypt take the whole message in one final call.
        if (!finalBlock &&
                (mode == 3 || mode == 4)) {
            throw new IllegalArgumentException("ENC/DEC not incremental");
        }

        byte[] tmp = null;
        if (mode != 4) {
            // Non-final sign or verify blocks reach the padding with a null output, which just
            // takes in the data and returns 0 here.
            if (finalBlock) {
                tmp = new byte[modulusBytes - 1];
            }

            try {
                padding.transform(in, inOff, inLen, tmp, 0, finalBlock);
                // Verify stops once the message is padded; the signature itself is checked later
                // in verify().
                if (mode == 2 && finalBlock) {
                    expectedSignature = tmp;
                    return 0;
                }
            }
            catch (IllegalArgumentException e) {
                // In verify mode a padding failure is not thrown: expectedSignature stays null, so
                // verify() returns false.
                if (mode == 2)
                    return 0;

                throw e;
            }

            if (!finalBlock)
                return 0;

            // The modulusBytes-1 padded block comes out of the primitive at the full modulus
            // length.
            inLen = modulusBytes;
        }
        else {
            // Decrypt copies the ciphertext and fixes the primitive's output at modulusBytes-1
            // bytes, the size the padding decoder is given.
            tmp = new byte[inLen];
            System.arraycopy(in, inOff, tmp, 0, tmp.length);
            inLen = modulusBytes - 1;
        }

        tmp = applyPrimitive(tmp, inLen);

        if (mode == 4)
            tmp = padding.transform(tmp, 0, tmp.length, true);

        System.arraycopy(tmp, 0, out, outOff, tmp.length);
        return tmp.length;
    }

    public boolean verify(byte[] buf, int off, int len) {
        if (mode != 2)
            throw new IllegalStateException("wrong mode");

        // A signature of the wrong length, or a missing expected value, fails without applying the
        // primitive.
        if (len != modulusBytes || expectedSignature == null)
            return false;

        byte[] t = new byte[len];
        System.arraycopy(buf, off, t, 0, len);
        t = applyPrimitive(t, modulusBytes - 1);

        if (expectedSignature.length != t.length)
            return false;

        // MessageDigest.isEqual compares the recovered block with the expected padded message byte
        // for byte.
        return MessageDigest.isEqual(expectedSignature, t);
    }
}
