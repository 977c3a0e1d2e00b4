package com.zalmerix.ecc.util;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.math.BigInteger;

/**
 * This class implements a random number generator using SHA-1.
 * Differences between this RNG and java.util.Random include:
 *
 * <p>- The Random constructor accepts byte array seeds in addition to
 * the long seed in java.util.Random.</p>
 *
 * <p>- In addition, this class extends the java.util.Random class by allowing
 * the user to add additional data to the PRNG's seed material. This is
 * provided by the <code>addSeed</code> method.</p>
 *
 * <p>- Optionally, a prime can be given to restrict the range of the
 * generated output.</p>
 *
 * @see Random#addSeed
 *
 */
public class Random extends java.util.Random {
    // no initialiser: it would wipe the seed that super() sets through setSeed
    private BigInteger seed;
    private BigInteger pendingSeed;
    private BigInteger prime;
    private int blockCount;
    private boolean strictOrder;
    private static final int hashLength;
    private static CryptoTransform hash;
    private static final byte[] padding;
    private static final BigInteger one = BigInteger.valueOf(1);
    private static final BigInteger modulus;

    static {
        hash = (CryptoTransform) CryptoManager.getInstance(
                                     CryptoTransform.TYPE, "SHA-1");
        hashLength = hash.outputSize(0, true);

        padding = new byte[hash.inputSize() - hashLength];
        modulus = BigInteger.valueOf(0).setBit(hashLength*8);
    }

    /**
     * Creates a Random number generator.
     */
    public Random() {
        super();
    }

    /**
     * Creates a Random number generator using a single long seed.
     * @param seed initial seed value.
     */
    public Random(long seed) {
        super(seed);
        this.seed = BigInteger.valueOf(seed);
    }

    /**
     * Creates a Random number generator using a byte array seed.
     * @param seed initial seed value.
     */
    public Random(byte[] seed) {
        // The superclass is seeded from the low 64 bits so its own methods are seeded too.
        super(new BigInteger(1, seed).longValue());
        this.seed = new BigInteger(1, seed);
    }

    /**
     * Creates a Random number generator using a byte array seed and another
     * byte array to be used as a prime to restrict the range of the final
     * output.
     * @param seed initial seed value.
     * @param prime prime to be used to restrict the range of the output.
     * @param strictFf whether each generated block is reduced modulo the
     *      prime; in that case the prime must be exactly 160 bits long.
     * @exception IllegalArgumentException when the prime is not indeed a
     *      prime, or when strict and the prime is not 160 bits long.
     */
    public Random(byte[] seed, byte[] prime, boolean strictFf)
        throws IllegalArgumentException {
        this.strictOrder = strictFf;
        this.prime = new BigInteger(1, prime);
        // Certainty 80 bounds the chance of accepting a composite at 2^-80.
        if (!this.prime.isProbablePrime(80) ||
            (strictFf && (this.prime.bitLength() != 160))) {
            throw new IllegalArgumentException("wrong prime.");
        }

        // Blocks needed to cover the prime, rounded up; a 160-bit prime with a 20-byte digest gives
        // (160+159)/160 = 1 and a 200-bit one 2.
        blockCount = (this.prime.bitLength()+8*hashLength-1)/(8*hashLength);
        blockCount = (blockCount < 1) ? 1 : blockCount;
        this.seed = new BigInteger(1, seed);
    }

    /**
     * Add additional material to a random number generator that
     * may optionally have been seeded. If it has not been seeded yet,
     * the material becomes the initial seed.
     * @param seed additional seed material.
     */
    public void addSeed(byte[] seed) {
        if (this.seed==null) {
            this.seed = new BigInteger(1, seed);
        } else {
            this.pendingSeed = new BigInteger(1, seed);
            // Generating and discarding one block folds the new material into the seed
            // immediately.
            nextBytes(new byte[this.hashLength]);
        }
    }

    private void generateBlock(byte[] buffer, int offset) {
        BigInteger s = this.seed;
        // Pending material from addSeed is mixed into one hash input only; the stored seed changes
        // through the update below, and the pending value is cleared so it is used once.
        if (this.pendingSeed!=null) {
            s = s.add(this.pendingSeed);
            this.pendingSeed = null;
        }

        // The seed is reduced modulo 2^(8*hashLength), so it always fits in exactly hashLength
        // bytes even after repeated additions grow it.
        byte[] b = Conversion.I2OSP(s.mod(modulus), hashLength);
        byte[] temp;
        // The digest object is static and shared by every instance, so init and both transforms
        // must run under one lock to keep inputs from interleaving.
        synchronized (hash) {
            hash.init(5, null, null);
            hash.transform(b, 0, hashLength, false);
            // The zero padding fills the remainder of one hash input block after the hashLength
            // seed bytes.
            temp = hash.transform(padding, 0, padding.length, true);
        }

        BigInteger seedPlus = new BigInteger(1, temp);

        // in strict mode each block is reduced to be < prime.
        if (strictOrder && prime!=null) {
            seedPlus = seedPlus.mod(prime);
            temp = Conversion.I2OSP(seedPlus, hashLength);
        }

        // Each block advances the state by the digest plus one, so the next block hashes a
        // different value even when the digest reduces to zero in strict mode.
        this.seed = this.seed.add(seedPlus).add(one);

        // Only the low-order bytes of the digest that fit after offset are copied; with a 20-byte
        // digest, a 10-byte buffer and offset 0, pos is 10 and the last 10 bytes land at
        // buffer[0..9].
        int pos = temp.length-buffer.length-offset;
        pos = pos < 0 ? 0 : pos;

        System.arraycopy(temp, pos, buffer, offset, temp.length-pos);
    }

    /**
     * Generate random bytes to fill the given buffer. If a prime restricts
     * the range and the buffer is longer than the generated output, the
     * leading bytes of the buffer are left zero.
     * @param buffer the buffer to write random bytes into.
     * @exception IllegalStateException if this generator has not been seeded.
     */
    public void nextBytes(byte[] buffer) throws IllegalStateException {
        if (buffer==null)
            return;

        if (this.seed==null)
            throw new IllegalStateException("Rng never seeded with an " +
                "initial seed value.");

        // zerofill the buffer == output
        for ( int i=0; i < buffer.length; i++){
            buffer[i] = (byte) 0x00 ;
        }

        // without a prime, the number of blocks follows the buffer length
        if (this.prime==null)
            blockCount = (buffer.length+hashLength-1)/hashLength;

        byte[] temp = new byte[blockCount * hashLength];
        for(int i=0, offset=0; i < blockCount; i++, offset+=hashLength)
            generateBlock(temp, offset);

        // if a prime is present and not strict, the output is reduced
        // into the range [1, prime].
        if (this.prime!=null && !strictOrder) {
            // Non-strict mode reduces the whole concatenated output at once, giving a value from 1
            // up to the prime.
            BigInteger newSeed = new BigInteger(1,temp);
            newSeed = newSeed.mod(prime).add(one);
            temp = Conversion.I2OSP(newSeed, temp.length);
        }

        // array copy the temp bytes
        int diff = (temp.length - buffer.length);
        // When temp is shorter than the buffer, its bytes go right-aligned and the leading buffer
        // bytes stay zero; when longer, its leading bytes are dropped.
        int pos = diff < 0 ? -diff : 0;
        System.arraycopy(temp, diff<0 ? 0 : diff, buffer, pos, buffer.length-pos);
    }

    /**
     * Sets the seed from a single long value. Use <code>addSeed</code> to
     * mix additional material into an existing seed.
     * @param seed initial seed value.
     * @see #addSeed
     */
    public synchronized void setSeed(long seed) {
        super.setSeed(seed);
        this.seed = BigInteger.valueOf(seed);
    }
}
