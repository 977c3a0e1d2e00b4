/*
 * Validates DES or triple-DES parameters and passes the joined key, cipher mode and IV to the JDK
 * block-cipher base through start. Each key is checked in turn for length and against the optional
 * parity and weak-key flags. Any failure calls reset before throwing.
 */
package com.zalmerix.ecc.scheme;

import java.security.InvalidKeyException;
import java.util.Random;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES and triple DES ("DES"): init(3 or 4, {"DES/ECB" ... "TDES/CFB64", boolean[] {parity check,
 * weak-key check}, byte[8] or byte[3][8] keys, IV}). Modes ECB, CBC, CFB64 and OFB64; the block
 * cipher is the JDK's "DES" or "DESede" (encrypt-decrypt-encrypt with keys 1, 2, 3).
 */
public final class DES extends JDKBlockCipher {

    public DES() {
        super("DES");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        reset();
        if ((mode != 3 && mode != 4) || params == null || params.length < 3
                || !(params[0] instanceof String) || params[2] == null)
            throw new IllegalArgumentException("wrong params");
        super.init(mode, params, random);

        String name = (String) params[0];
        // For "TDES/CBC" this gives "CBC"; a name without '/' gives indexOf -1, so the whole name
        // becomes the mode.
        String cipherMode = name.substring(name.indexOf('/') + 1);
        boolean[] checks = (boolean[]) params[1];
        // A single byte[] key is wrapped so both forms run through the same loop; three 8-byte
        // keys become one 24-byte key.
        byte[][] keys = (params[2] instanceof byte[][]) ? (byte[][]) params[2]
                : new byte[][]{(byte[]) params[2]};
        byte[] key = new byte[keys.length * 8];
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].length != 8) {
                reset();
                throw new IllegalArgumentException("Bad key length.");
            }
            // DESKeySpec throws InvalidKeyException when fewer than 8 bytes follow the offset, and
            // that is rethrown as IllegalArgumentException.
            try {
                if ((checks != null && checks[0] && !DESKeySpec.isParityAdjusted(keys[i], 0))
                        || (checks != null && checks[1] && DESKeySpec.isWeak(keys[i], 0))) {
                    reset();
                    throw new IllegalArgumentException("bad key");
                }
            } catch (InvalidKeyException e) {
                reset();
                throw new IllegalArgumentException(e.getMessage());
            }
            System.arraycopy(keys[i], 0, key, i * 8, 8);
        }

        IvParameterSpec iv = null;
        if (!cipherMode.equals("ECB")) {
            if (params.length < 4 || params[3] == null) {
                reset();
                throw new IllegalArgumentException("Need IV.");
            }
            iv = new IvParameterSpec((byte[]) params[3]);
        }
        // One key selects DES; any other count selects DESede over the joined key bytes.
        String algorithm = (keys.length == 1) ? "DES" : "DESede";
        start(algorithm + "/" + cipherMode, key, algorithm, iv);
    }
}
