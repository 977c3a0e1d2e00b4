/*
 * Checks power, product, sum, inverse and zero from ModFactory against BigInteger doing the same
 * operations modulo one prime.
 */
package com.zalmerix.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** Modular arithmetic through ModFactory. */
class ModFactoryTest {

    @Test
    void powerProductAndInverse() throws Exception {
        BigInteger p = new BigInteger("db7c2abf62e35e668076bead208b", 16);
        BigInteger x = new BigInteger("4ba30ab5e892b4e1649dd0928643", 16);
        BigInteger y = new BigInteger("51def1815db5ed74fcc34c85d709", 16);
        BigInteger e = new BigInteger("36df0aafd8b8d7597ca10520d04b", 16);
        // toByteArray is big-endian and gains a leading zero byte when the top bit is set, as for
        // p whose first byte is db, so create and fromBytes get that form.
        ModFactory f = ModFactory.create(p.toByteArray());
        Mod mx = f.fromBytes(x.toByteArray());
        Mod my = f.fromBytes(y.toByteArray());
        assertEquals(x.modPow(e, p), mx.pow(e).toBigInteger());
        assertEquals(x.multiply(y).mod(p), mx.multiply(my).toBigInteger());
        assertEquals(x.add(y).mod(p), mx.add(my).toBigInteger());
        assertEquals(x.modInverse(p), mx.invert().toBigInteger());
        assertEquals(BigInteger.ZERO, f.getZero().toBigInteger());
    }
}
