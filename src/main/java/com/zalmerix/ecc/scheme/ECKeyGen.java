/*
 * Generates an EC key pair on the curve given to init. A private scalar drawn from the caller's
 * Random is multiplied with the base point. Both halves are wrapped as key specs in the encoding
 * and point compression from SystemConfig, and each transformToObject call gives a fresh pair.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECException;
import com.zalmerix.ecc.ECFactory;
import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.spec.PointSpec;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.util.Random;

/**
 * EC key-pair generation ("KEYGEN"): init(5, {ECParams}, random), then transformToObject gives
 * ECKey[] {private key, public key}.
 */
public final class ECKeyGen extends ECTransform {

    private ECParams params;

    public ECKeyGen() {
        super("KEYGEN");
    }

    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        reset();
        // A Random must be supplied; no default source is created here.
        if (mode != 5 || p == null || !(p[0] instanceof ECParams) || random == null)
            throw new IllegalArgumentException("wrong params");
        super.init(mode, p, random);
        params = (ECParams) p[0];
    }

    public void reset() {
        super.reset();
        params = null;
    }

    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        BigInteger n = new BigInteger(1, params.getPointOrder());
        BigInteger k;
        // private value uniform in [1, n-1]
        do {
            // Rejection sampling: for n = 11 (4 bits) the draws span 0 to 15 and only 1 to 10 are
            // kept. Since n is at least half of 2^bitLength, most draws succeed.
            k = new BigInteger(n.bitLength(), rnd);
        } while (k.signum() == 0 || k.compareTo(n) >= 0);
        ECA q;
        try {
            q = ECFactory.create(params).getBasePoint().multiply(k);
        } catch (ECException e) {
            throw new IllegalStateException("cannot do ec operations.");
        }
        // The private value is padded to the octet length of n, so a 256-bit n always gives 32
        // octets.
        byte[] exp = Conversion.I2OSP(k, (n.bitLength() + 7) / 8);
        PointSpec point = new PointSpec(q.getAffineX().toBytes(), q.getAffineY().toBytes(), params);
        return new ECKey[]{
                new ECPrivateKeySpec(encoding, exp, params),
                new ECPublicKeySpec(encoding, SystemConfig.getConfig().getPtCompression(), point, params)};
    }
}
