/*
 * Converts an ECDSA signature between separate r and s byte arrays and one blob: the raw
 * concatenation r||s when version is 10, otherwise a DER SEQUENCE of two INTEGERs. Decoding splits
 * or parses the blob back into r and s.
 */
package com.zalmerix.ecc.codec;

import java.util.Vector;

/**
 * ECDSA signature (r, s): raw r||s, or DER SEQUENCE { INTEGER r, INTEGER s }.
 */
final class ECDSACodec extends CryptoCodec {

    protected Object[] encode(Vector parts) {
        byte[] r = (byte[]) parts.elementAt(0);
        byte[] s = (byte[]) parts.elementAt(1);
        if (version == 10)
            return new Object[]{null, concat(new byte[][]{r, s})};
        return new Object[]{null, sequence(new byte[][]{integer(r), integer(s)})};
    }

    protected Object[] decode(byte[] in) {
        if (version == 10) {
            // Raw input carries no lengths, so it is cut at the midpoint. With an odd byte count,
            // the extra byte goes to s.
            int half = in.length / 2;
            byte[] r = new byte[half], s = new byte[in.length - half];
            System.arraycopy(in, 0, r, 0, half);
            System.arraycopy(in, half, s, 0, s.length);
            return new Object[]{null, r, s};
        }
        Vector seq = elements(element(elements(in), 0, SEQUENCE));
        return new Object[]{null, unsigned(element(seq, 0, INTEGER)), unsigned(element(seq, 1, INTEGER))};
    }
}
