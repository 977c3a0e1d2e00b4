package com.zalmerix.ecc.codec;

import java.math.BigInteger;
import java.util.Vector;

/**
 * X9.62 curve parameters: ImplicitlyCA (NULL), namedCurve (OID) or explicit ECParameters. The
 * encode slots are: 0 field type (1 prime, 2 characteristic two), 1 a, 2 b, 3 seed, 4 encoded
 * base point, 5 order, 6 Integer cofactor, 7 prime bytes or Integer m, 8 basis tag (1 GN, 2 TP,
 * 3 PP), 9 to 11 Integer k's. Decoding gives "ImplicitlyCA", "ECParameters" or the OID string.
 */
final class ECParamsCodec extends CryptoCodec {

    private static final String PRIME_FIELD = "1.2.840.10045.1.1";
    private static final String CHAR_TWO_FIELD = "1.2.840.10045.1.2";
    private static final String BASIS = "1.2.840.10045.1.2.3.";

    protected Object[] encode(Vector parts) {
        // Null params means ImplicitlyCA and a single slot means a named curve. Only a full slot
        // array builds explicit ECParameters.
        if (params == null || params.length == 1)
            return new Object[]{null, curveId(params)};
        byte[] fieldId;
        int fieldBytes;
        if (((Integer) params[0]).intValue() == 1) {
            byte[] p = (byte[]) params[7];
            // Field elements are sized to the prime's byte length. For example, a 521-bit prime
            // gives (521 + 7) / 8 = 66 bytes.
            fieldBytes = (new BigInteger(1, p).bitLength() + 7) / 8;
            fieldId = sequence(new byte[][]{oid(PRIME_FIELD), integer(p)});
        } else {
            int m = ((Integer) params[7]).intValue();
            int basis = ((Integer) params[8]).intValue();
            // Characteristic two uses the same sizing, so m = 409 gives 52 bytes.
            fieldBytes = (m + 7) / 8;
            byte[] basisParams;
            if (basis == 1)
                basisParams = tlv(NULL, new byte[0]);
            else if (basis == 2)
                basisParams = integer(((Integer) params[9]).intValue());
            else {
                // X9.62 lists the pentanomial exponents k1 < k2 < k3
                int[] k = {((Integer) params[9]).intValue(), ((Integer) params[10]).intValue(),
                        ((Integer) params[11]).intValue()};
                // Sorting lets the k's arrive in any order, so 8, 3, 2 are written as 2, 3, 8.
                java.util.Arrays.sort(k);
                basisParams = sequence(new byte[][]{integer(k[0]), integer(k[1]), integer(k[2])});
            }
            // The basis tag is appended to the basis arc, so tag 2 yields the OID ending in .3.2.
            fieldId = sequence(new byte[][]{oid(CHAR_TWO_FIELD),
                    sequence(new byte[][]{integer(m), oid(BASIS + basis), basisParams})});
        }
        byte[] seed = (byte[]) params[3];
        // The BIT STRING content starts with a zero unused-bits byte ahead of the seed.
        byte[] curve = sequence(new byte[][]{
                tlv(OCTET_STRING, fieldElement((byte[]) params[1], fieldBytes)),
                tlv(OCTET_STRING, fieldElement((byte[]) params[2], fieldBytes)),
                (seed == null) ? null : tlv(BIT_STRING, concat(new byte[][]{new byte[]{0}, seed}))});
        // The leading INTEGER 1 is the ECParameters version.
        byte[] ecParameters = sequence(new byte[][]{integer(1), fieldId, curve,
                tlv(OCTET_STRING, (byte[]) params[4]), integer((byte[]) params[5]),
                integer(((Integer) params[6]).intValue())});
        return new Object[]{null, ecParameters};
    }

    /**
     * Left-pads with zeros to the field size, so a and b shorter than the field still encode at a
     * fixed length.
     */
    private static byte[] fieldElement(byte[] value, int len) {
        return com.zalmerix.ecc.util.Conversion.I2OSP(new BigInteger(1, value), len);
    }

    protected Object[] decode(byte[] in) {
        return new Object[]{null, curveName((Object[]) elements(in).elementAt(0))};
    }
}
