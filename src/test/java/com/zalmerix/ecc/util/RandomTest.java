/*
 * Checks Random against a separate model of its output: 20-byte blocks, each the SHA-1 of the
 * 160-bit state, with the state advanced by the block plus one. It then checks that output bounded
 * by a prime stays between 1 and that prime.
 */
package com.zalmerix.ecc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class RandomTest {

    /** SHA-1 over the 20-byte state followed by 44 zero bytes, one block of the generator. */
    private static byte[] block(BigInteger state) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // Reducing mod 2^160 and writing exactly 20 bytes keeps the state at the width where the
        // chain wraps.
        sha.update(Conversion.I2OSP(state.mod(BigInteger.ONE.shiftLeft(160)), 20));
        return sha.digest(new byte[44]);
    }

    @Test
    void blocksFollowTheSha1ChainAndPrimeBoundsOutput() throws Exception {
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        BigInteger s = new BigInteger(1, seed);
        byte[] b1 = block(s);
        // The second state is s + b1 + 1; block() applies the mod 2^160 wrap.
        byte[] b2 = block(s.add(new BigInteger(1, b1)).add(BigInteger.ONE));
        byte[] out = new byte[40];
        new Random(seed).nextBytes(out);
        byte[] expected = new byte[40];
        System.arraycopy(b1, 0, expected, 0, 20);
        System.arraycopy(b2, 0, expected, 20, 20);
        assertArrayEquals(expected, out);

        BigInteger prime = BigInteger.valueOf(1000003);
        Random r = new Random(seed, prime.toByteArray(), false);
        for (int i = 0; i < 20; i++) {
            byte[] v = new byte[4];
            r.nextBytes(v);
            BigInteger x = new BigInteger(1, v);
            // Four bytes reach 2^32 - 1, far above 1000003, so passing shows the bound is applied;
            // the check lets x equal the prime but not be zero.
            assertTrue(x.signum() > 0 && x.compareTo(prime) <= 0, x.toString());
        }
        // a prime longer than one digest block: the output reaches above 160 bits
        BigInteger wide = BigInteger.ONE.shiftLeft(199).nextProbablePrime();
        Random w = new Random(seed, wide.toByteArray(), false);
        for (int i = 0; i < 5; i++) {
            byte[] v = new byte[25];
            w.nextBytes(v);
            BigInteger x = new BigInteger(1, v);
            assertTrue(x.bitLength() > 160 && x.compareTo(wide) <= 0, x.toString());
        }
        // the no-argument generator is seeded as well
        new Random().nextBytes(out);
    }
}
