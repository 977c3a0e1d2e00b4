package com.zalmerix.ecc.scheme;

import java.util.Random;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 ("ARC2"): init(3 or 4, {"ECB" | "CBC" | "CFB64" | "OFB64", Integer effective key bits, key,
 * IV}). The block cipher is the JDK's "RC2", which takes keys of 5 to 128 bytes.
 */
public final class ARC2 extends JDKBlockCipher {

    public ARC2() {
        super("ARC2");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        // Clears any earlier state, so a rejected init leaves the object uninitialised.
        reset();
        if ((mode != 3 && mode != 4) || params == null || params.length < 3
                || !(params[0] instanceof String) || !(params[1] instanceof Integer) || params[2] == null)
            throw new IllegalArgumentException("wrong params");
        // This records the mode before the IV check; the reset below undoes it if the check fails.
        super.init(mode, params, random);

        String cipherMode = (String) params[0];
        // The effective key bits are passed to RC2ParameterSpec separately from the key length.
        int bits = ((Integer) params[1]).intValue();
        // params[3] must be a byte[]; any other type fails with ClassCastException.
        byte[] iv = (params.length > 3) ? (byte[]) params[3] : null;
        // ECB is the only mode that may run without an IV.
        if (iv == null && !cipherMode.equals("ECB")) {
            reset();
            throw new IllegalArgumentException("Need IV.");
        }
        start("RC2/" + cipherMode, (byte[]) params[2], "RC2",
                cipherMode.equals("ECB") ? new RC2ParameterSpec(bits) : new RC2ParameterSpec(bits, iv));
    }
}
