package com.zalmerix.ecc.codec;

import java.util.Vector;

/**
 * EC public key: X.509 SubjectPublicKeyInfo (id-ecPublicKey, named curve or NULL, point), or the
 * bare encoded point in raw format. Decoding gives the curve name in slot 1 and the point in slot 2.
 */
final class ECPublicKeyCodec extends CryptoCodec {

    public String getFormat() {
        return (version == 10) ? "RAW" : "X.509";
    }

    protected Object[] encode(Vector parts) {
        byte[] point = (byte[]) parts.elementAt(0);
        if (version == 10)
            return new Object[]{null, point};
        byte[] algId = sequence(new byte[][]{oid(EC_PUBLIC_KEY), curveId(params)});
        // The leading zero byte is the BIT STRING unused-bits count, which a whole-byte point
        // leaves at zero.
        byte[] bits = concat(new byte[][]{new byte[]{0}, point});
        return new Object[]{null, sequence(new byte[][]{algId, tlv(BIT_STRING, bits)})};
    }

    protected Object[] decode(byte[] in) {
        // Raw input carries no curve information, so the name comes from params.
        if (version == 10)
            return new Object[]{null, (params == null) ? "ImplicitlyCA" : (String) params[0], in};
        Vector spki = elements(element(elements(in), 0, SEQUENCE));
        Vector algId = elements(element(spki, 0, SEQUENCE));
        if (!oidString(element(algId, 0, OID)).equals(EC_PUBLIC_KEY))
            throw new IllegalArgumentException("not an EC key.");
        byte[] bits = element(spki, 1, BIT_STRING);
        // The unused-bits byte is dropped without being read. An empty BIT STRING makes the length
        // -1, and the allocation throws.
        byte[] point = new byte[bits.length - 1];
        System.arraycopy(bits, 1, point, 0, point.length);
        return new Object[]{null, curveName((Object[]) algId.elementAt(1)), point};
    }
}
