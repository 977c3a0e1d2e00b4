/*
 * Decodes an encoded EC key into a key spec. init records, from the given interface class, whether
 * a private key is wanted, along with an optional implicit curve. Each transformToObject call
 * decodes its input in the encoding taken from SystemConfig.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.SystemConfig;

import java.util.Random;

/**
 * EC key decoding ("KEYFAC"): init(5, {key interface class, implicit curve}), then
 * transformToObject(encoded) gives the PKCS#8 private or X.509 public key.
 */
public final class ECKeyFac extends ECTransform {

    private boolean privateKey;
    private ECParams implicitCurve;

    public ECKeyFac() {
        super("KEYFAC");
    }

    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        reset();
        if (mode != 5 || p == null || !(p[0] instanceof Class))
            throw new IllegalArgumentException("wrong params");
        super.init(mode, p, random);
        // isAssignableFrom makes ECPrivateKey or any subtype of it select private decoding; every
        // other class selects public decoding.
        privateKey = ECPrivateKey.class.isAssignableFrom((Class) p[0]);
        implicitCurve = (p.length > 1) ? (ECParams) p[1] : null;
    }

    /**
     * Each call decodes one complete encoding rather than gathering data over calls.
     */
    public boolean isIncremental() {
        return false;
    }

    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        if (mode != 5)
            throw new IllegalStateException("not initialized.");
        if (privateKey)
            return new ECPrivateKeySpec(encoding, implicitCurve, in, off, len);
        return new ECPublicKeySpec(encoding, SystemConfig.getConfig().getPtCompression(),
                implicitCurve, in, off, len);
    }
}
