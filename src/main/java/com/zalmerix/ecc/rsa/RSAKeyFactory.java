/*
 * Decodes DER-encoded RSA keys into RSAPublicKey or RSAPrivateKey through transformToObject, after
 * init in mode 5 with the key class in p[0]. The public layout is SEQUENCE, algorithm identifier,
 * BIT STRING with a zero unused-bits byte, then an inner SEQUENCE of n and e. The private layout
 * is SEQUENCE, version 0, algorithm identifier, then an OCTET STRING that wraps a SEQUENCE of
 * version 0 and eight INTEGERs. readLength and readInteger report how many bytes they consumed
 * through the shared headerLength field, so each call must be followed by pos += headerLength
 * before the next read. transform and outputSize do nothing and return 0.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.util.Random;

/**
 * ASN.1 decoding.
 */


public final class RSAKeyFactory extends CryptoTransform {

    /**
     * True for the public layout; false, the reset value, for the private layout.
     */
    private boolean publicKey;

    /**
     * Bytes consumed by the latest readLength or readInteger call; the caller adds it to its
     * position.
     */
    private int headerLength;

    /**
     * Fixed byte sequence that must appear verbatim after the outer header, and after the version
     * for private keys.
     */
    private final byte[] algorithmIdentifier = new byte[]{(byte) 0x30, (byte) 0x0D, (byte) 0x06,
            (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86,
            (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x01,
            (byte) 0x05, (byte) 0x00};

    public RSAKeyFactory() {
        super("RSAKEYFAC");
    }

    public void init(int mode, Object[] p, Random random)
            throws IllegalArgumentException {
        boolean ok = false;
        reset();
        super.init(mode, p, random);

        // Needs mode 5 and a non-null p whose first element is one of the two key classes; any
        // other input resets and throws.
        if (mode == 5 && p != null) {
            ok = true;

            if (p[0].equals(RSAPublicKey.class))
                publicKey = true;
            else if (p[0].equals(RSAPrivateKey.class))
                ok = true;
            else
                ok = false;
        }

        if (!ok) {
            reset();

            throw new IllegalArgumentException("wrong params");
        }
    }

    /**
     * Reads one INTEGER at off: tag 0x02, length, content. Afterwards headerLength covers all
     * three, so 02 01 05 gives the value 5 and headerLength 3.
     */
    private BigInteger readInteger(byte[] b, int off) {
        if (b[off++] != (byte) 0x02)
            throw new IllegalArgumentException("not ASN.1 integer");

        int len = readLength(b, off);
        off += headerLength;

        // Rejects a length that runs past the end of the array.
        if (len > b.length - off)
            throw new IllegalArgumentException("wrong length.");

        byte[] tmp = new byte[len];
        System.arraycopy(b, off, tmp, 0, len);

        headerLength = headerLength + len + 1;
        return Conversion.OS2IP(tmp);
    }

    public boolean isIncremental() {
        return false;
    }

    /**
     * Short form: a byte below 0x80 is the length itself and headerLength is 1. Long form: the low
     * 7 bits count the length bytes that follow (at most 4), read big-endian, so 82 01 0A gives
     * 266 with headerLength 3.
     */
    private int readLength(byte[] b, int off) {
        if (off < 0 || off >= b.length)
            throw new IllegalArgumentException("wrong length.");

        int len = b[off];

        if ((len & 0x80) == 0) {
            headerLength = 1;
            return len & 0xff;
        }
        else {
            off++;
            len &= 0x7f;

            if (len > 4 || len > b.length - off)
                throw new IllegalArgumentException("wrong length.");

            int wlen = 0;
            for (int i = 0; i < len; i++, off++)
                wlen = (wlen << 8) ^ (b[off] & 0xff);

            // Four length bytes with the top bit set overflow into a negative int and are
            // rejected.
            if (wlen < 0)
                throw new IllegalArgumentException("wrong length.");

            headerLength = len + 1;
            return wlen;
        }
    }

    public int outputSize(int len, boolean finalBlock) throws IllegalStateException {
        return 0;
    }

    public void reset() {
        super.reset();
        publicKey = false;
    }

    public int transform(byte[] in, int inOff, int inLen,
                         byte[] out, int outOff, boolean finalBlock)
            throws IllegalArgumentException, IllegalStateException {
        return 0;
    }

    public Object transformToObject(byte[] v, int off, int len,
                                    boolean finalBlock)
            throws IllegalArgumentException, IllegalStateException {
        if (mode != 5)
            throw new IllegalStateException("wrong mode");

        int pos = off;

        IllegalArgumentException err = new IllegalArgumentException("wrong value.");

        if (v[pos++] != 0x30)
            throw err;
        // The outer length is read only to step past its header.
        readLength(v, pos);
        pos += headerLength;

        if (!publicKey) { // private
            // The private layout starts with the version INTEGER encoded as 02 01 00.
            if (v[pos++] != 2 || v[pos++] != 1 || v[pos++] != 0)
                throw err;
        }


        int i = 0;
        // Matches the fixed identifier byte by byte; a mismatch stops the loop early and fails the
        // length check below.
        while (i < algorithmIdentifier.length && algorithmIdentifier[i] == v[pos]) {
            i++;
            pos++;
        }

        if (i != algorithmIdentifier.length)
            throw new IllegalArgumentException("not RSA key.");

        if (publicKey) {
            if (v[pos++] != 0x03)
                throw err;
            readLength(v, pos);
            pos += headerLength;

            // The BIT STRING's first content byte (unused bits) must be 0.
            if (v[pos++] != 0)
                throw err;
            if (v[pos++] != 0x30)
                throw err;
            readLength(v, pos);
            pos += headerLength;

            BigInteger n = readInteger(v, pos);
            pos += headerLength;

            BigInteger e = readInteger(v, pos);
            pos += headerLength;

            return new RSAPublicKey(n, e);
        }
        else {
            if (v[pos++] != 0x04)
                throw err;
            readLength(v, pos);
            pos += headerLength;

            if (v[pos++] != 0x30)
                throw err;
            readLength(v, pos);
            pos += headerLength;

            // Checks the inner version 02 01 00 without moving, then skips its three bytes.
            if (v[pos] != 2 || v[pos + 1] != 1 || v[pos + 2] != 0)
                throw err;

            pos += 3;

            // Each pos += headerLength moves past the INTEGER just read, ready for the field named
            // in its trailing comment.
            BigInteger n = readInteger(v, pos);
            pos += headerLength; // e

            BigInteger e = readInteger(v, pos);
            pos += headerLength; // d

            BigInteger d = readInteger(v, pos);
            pos += headerLength; // p

            BigInteger p = readInteger(v, pos);
            pos += headerLength; // q

            BigInteger q = readInteger(v, pos);
            pos += headerLength; // dP

            BigInteger dP = readInteger(v, pos);
            pos += headerLength; // dQ

            BigInteger dQ = readInteger(v, pos);
            pos += headerLength; // qInv
            BigInteger qInv = readInteger(v, pos);
            pos += headerLength;

            return new RSAPrivateKey(n, e, d, p, q, dP, dQ, qInv);
        }
    }
}
