/*
 * Generates an RSA key pair in mode 5. init needs a non-null Random and p, takes the bit size from
 * p[0] and an optional public exponent from p[1] as unsigned big-endian bytes. transformToObject
 * draws pairs of probable primes until the exponent is coprime to p-1 and q-1, the modulus has
 * exactly keySize bits and p differs from q. It then derives d and the CRT values and returns
 * {private key, public key}. reset restores size 512, certainty 80 and no exponent.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.util.Random;

/**
 * RSA key generation engine.
 */

public final class RSAKeyGen extends CryptoTransform {
    private int keySize;

    private BigInteger publicExponent;

    /**
     * Certainty for BigInteger's probable-prime constructor: a returned composite has probability
     * at most 2^-80.
     */
    private int certainty = 80;

    public RSAKeyGen() {
        super("RSA");

        reset();
    }

    public void init(int mode, Object[] p, Random random)
            throws IllegalArgumentException {
        reset();
        super.init(mode, p, random);

        if (mode == 5 && random != null && p != null) {
            keySize = ((Integer) p[0]).intValue();

            if (p.length >= 2) {
                publicExponent = new BigInteger(1, (byte[]) p[1]);
            }
        }
        else {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
    }

    public int outputSize(int len, boolean finalBlock) {
        return 0;
    }

    public void reset() {
        super.reset();
        keySize = 512;

        certainty = 80;
        publicExponent = null;
    }

    public int transform(byte[] in, int inOff, int inLen,
                         byte[] out, int outOff, boolean finalBlock)
            throws IllegalArgumentException, IllegalStateException {
        return 0;
    }

    public Object transformToObject(byte[] in, int off, int len,
                                    boolean finalBlock)
            throws IllegalArgumentException, IllegalStateException {
        if (mode != 5)
            throw new IllegalStateException("not init");

        BigInteger one = BigInteger.valueOf(1);
        if (publicExponent == null) {
            // Without p[1] a fixed default exponent is stored in the field and used from then on.
            publicExponent = new BigInteger(new byte[]{1, 0, 1});
        }

        BigInteger n, p, q, qMinus1, pMinus1, dP, dQ;

        while (true) {
            // p gets the larger half of the bits and q the rest: keySize 1025 gives 513 and 512. A
            // product of a- and b-bit numbers has a+b or a+b-1 bits, so the loop retries until it
            // is exact.
            p = new BigInteger((keySize + 1) / 2, certainty, rnd);
            pMinus1 = p.subtract(one);

            q = new BigInteger(keySize - (keySize + 1) / 2, certainty, rnd);
            qMinus1 = q.subtract(one);

            if (publicExponent.gcd(pMinus1).equals(one) &&
                    publicExponent.gcd(qMinus1).equals(one)) {

                n = p.multiply(q);

                if (n.bitLength() == keySize && !p.equals(q))
                    break;
            }
        }

        // These inverses exist because the loop only exits when the exponent is coprime to p-1 and
        // q-1; qInv is q^-1 mod p.
        dP = publicExponent.modInverse(pMinus1);
        dQ = publicExponent.modInverse(qMinus1);
        BigInteger qInv = q.modInverse(p);

        // clearBit(0) turns an odd prime into prime-1, so phi is (p-1)(q-1) and d = e^-1 mod phi.
        BigInteger phi = p.clearBit(0).multiply(q.clearBit(0));

        BigInteger d = publicExponent.modInverse(phi);

        Object[] ret = new Object[2];
        ret[0] = new RSAPrivateKey(n, publicExponent, d,
                p, q, dP, dQ, qInv);
        ret[1] = new RSAPublicKey(n, publicExponent);

        return ret;
    }
}
