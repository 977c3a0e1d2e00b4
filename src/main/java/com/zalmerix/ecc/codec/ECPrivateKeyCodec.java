package com.zalmerix.ecc.codec;

import java.util.Vector;

/**
 * EC private key: PKCS#8 PrivateKeyInfo holding an ECPrivateKey structure, or the bare private
 * value in raw format. Decoding gives the curve name in slot 1 and the private value in slot 2.
 */
final class ECPrivateKeyCodec extends CryptoCodec {

    public String getFormat() {
        return (version == 10) ? "RAW" : "PKCS#8";
    }

    protected Object[] encode(Vector parts) {
        byte[] exp = (byte[]) parts.elementAt(0);
        if (version == 10)
            return new Object[]{null, exp};
        // The curve is carried only in the AlgorithmIdentifier. The inner ECPrivateKey holds just
        // version 1 and the private value.
        byte[] algId = sequence(new byte[][]{oid(EC_PUBLIC_KEY), curveId(params)});
        byte[] ecKey = sequence(new byte[][]{integer(1), tlv(OCTET_STRING, exp)});
        // The outer INTEGER 0 is the PrivateKeyInfo version.
        return new Object[]{null, sequence(new byte[][]{integer(0), algId, tlv(OCTET_STRING, ecKey)})};
    }

    protected Object[] decode(byte[] in) {
        if (version == 10)
            return new Object[]{null, (params == null) ? "ImplicitlyCA" : (String) params[0], in};
        Vector info = elements(element(elements(in), 0, SEQUENCE));
        Vector algId = elements(element(info, 1, SEQUENCE));
        // Keys whose algorithm OID is not id-ecPublicKey are rejected before the inner structure
        // is read.
        if (!oidString(element(algId, 0, OID)).equals(EC_PUBLIC_KEY))
            throw new IllegalArgumentException("not an EC key.");
        Vector ecKey = elements(element(elements(element(info, 2, OCTET_STRING)), 0, SEQUENCE));
        return new Object[]{null, curveName((Object[]) algId.elementAt(1)), element(ecKey, 1, OCTET_STRING)};
    }
}
