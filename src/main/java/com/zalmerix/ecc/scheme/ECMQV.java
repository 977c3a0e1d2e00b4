package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECException;
import com.zalmerix.ecc.ECFactory;
import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.spec.SharedInfoParameterSpec;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.util.Random;

/**
 * ECMQV key agreement of SEC 1 ("ECMQV"): init(5, {own static private key, own static public key,
 * own ephemeral private key, own ephemeral public key, peer static public key, peer ephemeral
 * public key, optional SharedInfoParameterSpec}). The final call gives the x coordinate of the
 * shared point as a field-length octet string or, with shared info, that many octets of the KDF
 * of it and the shared info.
 */
public final class ECMQV extends ECTransform {

    /**
     * Holds the caller's array and reads it by index on the final call.
     */
    private Object[] keys;

    public ECMQV() {
        super("ECMQV");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        reset();
        if (mode != 5 || params == null || params.length < 6)
            throw new IllegalArgumentException("wrong params");
        // Only indexes 0 and 2 must be private keys. Index 6 is not checked here; it is cast on
        // the final call.
        for (int i = 0; i < 6; i++)
            if (!((i == 0 || i == 2) ? ECPrivateKey.class : ECPublicKey.class).isInstance(params[i]))
                throw new IllegalArgumentException("wrong params");
        super.init(mode, params, random);
        keys = params;
    }

    public void reset() {
        super.reset();
        keys = null;
    }

    private ECParams params() {
        return ((ECKey) keys[0]).getECParams();
    }

    public int outputSize(int len, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        // Only the final call produces output, one field length of octets.
        return last ? (params().getSize() + 7) / 8 : 0;
    }

    // associate value: the low ceil(f/2) bits of x with the next bit set, f the bit length of n
    private static BigInteger avf(ECPublicKey q, int half) {
        // Example: half = 3 and x = 101101b keep 101b, then set bit 3, giving 1101b = 13.
        return new BigInteger(1, q.getX()).mod(BigInteger.ONE.shiftLeft(half)).setBit(half);
    }

    public int transform(byte[] in, int off, int len, byte[] out, int outOff, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        if (!last)
            return 0;
        ECParams params = params();
        BigInteger n = new BigInteger(1, params.getPointOrder());
        // ceil(f/2). Example: a 163-bit order gives 82.
        int half = (n.bitLength() + 1) / 2;
        // d1 is the own static private value and d2 the own ephemeral one.
        BigInteger d1 = new BigInteger(1, ((ECPrivateKey) keys[0]).getExp());
        BigInteger d2 = new BigInteger(1, ((ECPrivateKey) keys[2]).getExp());
        ECPublicKey peerStatic = (ECPublicKey) keys[4];
        ECPublicKey peerEphemeral = (ECPublicKey) keys[5];

        // s = d2 + avf(Q2) d1 mod n; P = h s (Q2' + avf(Q2') Q1')
        BigInteger s = d2.add(avf((ECPublicKey) keys[3], half).multiply(d1)).mod(n);
        ECA p;
        try {
            ECFactory f = ECFactory.create(params);
            ECA q1 = f.decodePoint(peerStatic.getX(), peerStatic.getY());
            ECA q2 = f.decodePoint(peerEphemeral.getX(), peerEphemeral.getY());
            // multiply(k1, Q, k2) is k1 this + k2 Q
            p = q2.multiply(s, q1, s.multiply(avf(peerEphemeral, half)).mod(n));
            // With cofactor h > 1, P is multiplied by h; a cofactor of 1 skips the multiply.
            if (params.getCofactor() > 1)
                p = p.multiply(BigInteger.valueOf(params.getCofactor()));
        } catch (ECException e) {
            throw new IllegalStateException("cannot do ec operations.");
        }
        // x is padded to the field length, keeping leading zero octets.
        byte[] z = Conversion.I2OSP(p.getAffineX().toBigInteger(), (params.getSize() + 7) / 8);
        if (keys.length > 6 && keys[6] != null)
            z = ECIES.kdf(z, z.length, ((SharedInfoParameterSpec) keys[6]).getSharedInfo());
        // out must have room for a field length of octets from outOff. The input bytes are
        // ignored.
        System.arraycopy(z, 0, out, outOff, z.length);
        return z.length;
    }
}
