/*
 * Represents a curve point as two field elements in the field described by its ECParams, which
 * must be FpParams or F2mParams. Points come either from raw x and y bytes or from a prefix byte
 * followed by coordinates. decodePoint parses that form, tests it against the curve equation, and
 * recovers y for compressed input with sqrtFp over Fp or solveQuadratic over F2m. getEncoded
 * writes the same form back, taking the compression bit from yIsOdd, while packWords, unpackWords
 * and shiftAndReduce serve the exponent arithmetic in sqrtFp.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.FFFactory;
import com.zalmerix.ecc.NoSuchECTypeException;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.interfaces.PointParams;

/** a PointSpec object holds an elliptic curve point 'Q'. */
public class PointSpec implements PointParams {

    private FF xCoord;
    private FF yCoord;
    private ECParams curve;

    public PointSpec(byte[] input, int offset, int length, ECParams curve) {
        if(input == null)
            throw new IllegalArgumentException("encoded form cannot be null.");

        this.curve = curve;

        /** decode the point into 'x' and 'y' */
        decodePoint( input, offset, length);
    }


    /**
     * Both coordinates come from one factory so they share a field; the values are taken as given,
     * without the curve-equation test that decodePoint applies.
     */
    public PointSpec(byte[] x, byte[] y, ECParams curve) {

        this.curve = curve;

        FFFactory ffFactory = getFactory();

        xCoord = ffFactory.newElement(x); 
        yCoord = ffFactory.newElement(y);
    }


    /** derives a new pseudo-random element of the same field from xIn. */
    private FF shiftAndReduce(FF xIn) {

        byte[] bfa = xIn.toBytes();

        /** optimization - reuse the bytestream */
        int idx = bfa.length - 4;
        // alpha is the big-endian value of the last four bytes, for example 00 00 01 02 gives
        // 0x00000102; fewer than four bytes would make the index negative.
        int s0 = ((bfa[ idx++] & 0xff) << 8) ^ (bfa[ idx++] & 0xff);
        int s1 = ((s0 << 8) ^ (bfa[ idx++] & 0xff));
        int alpha = (s1 << 8) ^ (bfa[ idx] & 0xff);
        // Zero would stay zero under the shift below, since no feedback bit is ever set, so it is
        // replaced with a fixed nonzero value.
        if(alpha == 0)
            alpha = 0x55555555;

        int index = bfa.length;

        // Rewrites the bytes from the end, four at a time, each group taking the next state of a
        // shift register that shifts left and XORs a feedback constant when its tested high bit is
        // set.
        while(index >= 4) {
            alpha = (alpha & 0x8000000) != 0 ? ((alpha << 1) ^ 0xd75834bb) : (alpha << 1);
            bfa[ index - 1] = (byte)alpha;
            bfa[ index - 2] = (byte)(alpha >>> 8);
            bfa[ index - 3] = (byte)(alpha >>> 16);
            bfa[ index - 4] = (byte)(alpha >>> 24);
            index -= 4;
        }

        alpha = ((alpha & 0x80000000) != 0) ? ((alpha << 1) ^ 0xd75834bb) : (alpha << 1);
        // The cases fall through, writing the low bytes of one more state from position index down
        // to 0.
        switch(index) {
            case 3:
                bfa[ index--] = (byte)alpha;
                alpha >>>= 8;
            case 2:
                bfa[ index--] = (byte)alpha;
                alpha >>>= 8;
            case 1:
                bfa[ index--] = (byte)alpha;
                alpha >>>= 8;
            case 0:
                bfa[ index] = (byte)alpha;
                break;
        }

        /** build an element of the same field from the bytes */
        return xIn.fromBytes( bfa);
    }


    /** packs big-endian bytes into 32-bit words, least significant word first. */
    private void packWords(byte[] xIn, int[] xWord) {
        /** initialize the array */
        int x = 0;
        // Clearing matters because the tail switch shifts into xWord[x] and unused high words must
        // read as zero.
        while(x < xWord.length)
            xWord[ x++] = 0;

        int index = xIn.length - 1;
        x = 0;
        // Takes four bytes per word from the end while at least five remain; for example 01 02 03
        // 04 05 gives word0 = 0x02030405 and word1 = 0x01, and empty input leaves every word zero.
        while(index >= 4) {
            xWord[ x] = xIn[ index--] & 0xff; 
            xWord[ x] ^= (xIn[ index--] & 0xff) << 8;
            xWord[ x] ^= (xIn[ index--] & 0xff) << 16;
            xWord[ x++] ^= (xIn[ index--] & 0xff) << 24;
        }

        // index + 1 bytes remain, and the fall-through shifts them in from xIn[0] onward, so the
        // first byte ends up most significant.
        switch(index) {
            case 3:
                xWord[ x] = xIn[ index - 3] & 0xff; 
            case 2:
                xWord[ x] = (xWord[ x] << 8) ^ (xIn[ index - 2] & 0xff);
            case 1:
                xWord[ x] = (xWord[ x] << 8) ^ (xIn[ index - 1] & 0xff);
            case 0:
                xWord[ x] = (xWord[ x] << 8) ^ (xIn[ index] & 0xff);
                break;
        }
    }

    public boolean equals(Object o) {
        if(o instanceof PointSpec) {
            PointSpec other = (PointSpec)o;
            return xCoord.equals( other.xCoord) && yCoord.equals( other.yCoord);
        }

        return false;
    }

    public PointParams getDecoded(byte[] encoded, int offset, int length) {
        if(encoded == null)
            throw new NullPointerException("input is null.");

        return new PointSpec( encoded, offset, length, curve);
    }


    /** pointFormat 2 = compressed, 6 = hybrid, anything else = uncompressed. */
    public byte[] getEncoded(int pointFormat) {
        // Bytes per coordinate, rounding the bit size up: size 163 gives (163 + 7) >>> 3 = 21, so
        // a compressed point takes 22 bytes and the other formats 43.
        int totalOctets = (curve.getSize() + 7) >>> 3;
        int yCount = (pointFormat == 2) ? 0 : 1;

        /** the format: F | <x> | <y> */
        byte[] encoded = new byte[ (yCount * totalOctets) + totalOctets + 1];

        if(pointFormat == 2) {
            encoded[ 0] = yIsOdd() ? (byte)3 : (byte)2;
        } else if(pointFormat == 6) {
            encoded[ 0] = yIsOdd() ? (byte)7 : (byte)6;
        } else
            encoded[ 0] = 4;

        byte[] xa = xCoord.toBytes();
        // y is placed right after x's bytes, so with 21-byte coordinates y fills positions 22 to
        // 42.
        System.arraycopy( xa, 0, encoded, 1, xa.length);
        if(yCount != 0) {
            xa = yCoord.toBytes();
            System.arraycopy( xa, 0, encoded, 1 + xa.length, xa.length);
        }

        return encoded;
    }


    /** get the field factory and initialize it with the field definition. */
    private FFFactory getFactory() {
        FFFactory ffFactory = null;
        byte[] prime = null;
        byte[][] basis = null;

        try {
            if( curve instanceof FpParams) {
                ffFactory = FFFactory.getInstance( "FP");
                prime = ((FpParams)curve).getPrime();
            } else if( curve instanceof F2mParams) {
                ffFactory = FFFactory.getInstance( "F2M");
                /** we must pass the DEGREE, m. Not the p(x) value ! */
                int m = curve.getSize();
                // The degree m goes in as four big-endian bytes, for example m = 163 gives 00 00
                // 00 A3; each basis exponent is packed the same way, and a null basis stays null.
                prime = new byte[] { (byte)(m >>> 24), (byte)(m >>> 16), (byte)(m >>> 8), (byte)m };
                int[] tmp = ((F2mParams)curve).getBasis();
                if( tmp != null) {
                    basis = new byte[ tmp.length][];
                    for(int x=0;x<tmp.length;x++) {
                        int k = tmp[ x];
                        basis[ x] = new byte[] { (byte)(k >>> 24), (byte)(k >>> 16), (byte)(k >>> 8), (byte)k };
                    }
                }
            } else {
                throw new NoSuchECTypeException("unknown ec type.");
            }

            ffFactory.init( prime, basis);
        } catch(Exception e) {
            throw new IllegalArgumentException("no math classes.");
        }

        return ffFactory;
    }


    public byte[] getX() {
        return xCoord.toBytes();
    }


    public byte[] getY() {
        return yCoord.toBytes();
    }

    /** solves z^2 + z = fe over F2m with the half-trace; returns null when there is no solution. */
    private FF solveQuadratic(FF fe) {

        FF tmp, acc = fe;
        tmp = fe;

        // Adds fe^(4^i) while 2i < m: for m = 163 the loop runs 81 times, so acc sums 82 terms,
        // the half-trace for odd m.
        for( int t=2;t<curve.getSize();t += 2) {
            tmp = tmp.square();
            tmp = tmp.square();
            acc = acc.add( tmp);
        }

        /** check z^2 + z == fe */
        FF cpy = acc.square();
        cpy = cpy.add( acc);
        // Because of this check, an fe with no solution yields null rather than a wrong root; the
        // other solution, when one exists, is acc + 1.
        if( cpy.equals( fe))
            return acc;
        else
            return null;
    }

    /** unpacks 32-bit words, least significant word first, into big-endian bytes. */
    private void unpackWords(int[] word, byte[] bout) {
        // Inverse of packWords: bout is filled from its end, with word[0] supplying the last four
        // bytes, so word needs at least one entry per four bytes, rounded up.
        int index = 0, x = bout.length - 1;
        while(x >= 4) {
            int w = word[ index++];
            bout[ x--] = (byte)w;
            bout[ x--] = (byte)(w >>> 8);
            bout[ x--] = (byte)(w >>> 16);
            bout[ x--] = (byte)(w >>> 24);
        }

        int w = word[ index];
        switch(x) {
            case 3:
                bout[ x--] = (byte)w; w >>>= 8;
            case 2:
                bout[ x--] = (byte)w; w >>>= 8;
            case 1:
                bout[ x--] = (byte)w; w >>>= 8;
            case 0:
                bout[ x] = (byte)w;
                break;
        }
    }


    /** 
     * decodes a compressed, uncompressed or hybrid point into xCoord and yCoord.
     * For compressed points y is recovered from x and the parity bit of the format byte.
     */
    private void decodePoint(byte[] encodedForm, int offset, int length) {

        if(encodedForm == null)
            throw new IllegalArgumentException("null input.");

        /** 0 = compressed, 1 = uncompressed, 2 = hybrid */
        int pointIndex = -1;
        switch( encodedForm[ offset]) {
            case 2:
            case 3:
                pointIndex = 0;
                break;
            case 4:
                pointIndex = 1;
                break;
            case 6:
            case 7:
                pointIndex = 2;
                break;
        }

        if(pointIndex == -1)
            throw new IllegalArgumentException("wrong pt compression format");

        /** the parity bit of the compressed y */
        int eb = 1 & encodedForm[ offset];

        int totalOctets = (curve.getSize() + 7) >>> 3;
        int yCount = (pointIndex == 0) ? 0 : 1;

        /** the format: F | <x> | <y> */
        int encodedLength = (yCount * totalOctets) + totalOctets + 1;

        // Longer input is accepted and its extra bytes are ignored.
        if(length < encodedLength)
            throw new IllegalArgumentException("insufficient input length.");

        /** expand the byte array and construct the xCoord */
        byte[] xBytes = new byte[ totalOctets];
        // The pre-increment moves offset past the prefix, so x starts there and y starts
        // totalOctets further on.
        System.arraycopy( encodedForm, ++offset, xBytes, 0, xBytes.length);
        xCoord = getFactory().newElement( xBytes);

        FF tmp, x0;
        if( yCount == 1) {

            byte[] yBytes = new byte[ totalOctets];
            System.arraycopy( encodedForm, offset + yBytes.length, yBytes, 0, yBytes.length);
            yCoord = xCoord.fromBytes( yBytes);

            if( curve instanceof FpParams) {

                /** y^2 = x^3 + ax + b */
                x0 = xCoord.square();
                tmp = x0.add( x0.fromBytes( curve.getA())).multiply( xCoord);
                tmp = tmp.add( tmp.fromBytes( curve.getB()));
                x0 = yCoord.square();
            } else {

                /** y^2 + xy = x^3 + ax^2 + b */
                x0 = xCoord.square();
                tmp = xCoord.add( x0.fromBytes( curve.getA())).multiply( x0);
                tmp = tmp.add( tmp.fromBytes( curve.getB()));
                x0 = xCoord.add( yCoord).multiply( yCoord);
            }

            if(!(x0.equals(tmp)))
                throw new IllegalArgumentException("invalid point.");
        } else {

            if( curve instanceof FpParams) {

                /** y^2 = x^3 + ax + b */
                x0 = xCoord.square();
                tmp = x0.add( x0.fromBytes( curve.getA())).multiply( xCoord);
                tmp = tmp.add( tmp.fromBytes( curve.getB()));

                yCoord = sqrtFp( tmp);
                if(yCoord == null)
                    throw new IllegalArgumentException("bad Fp point.");

                /** pick the root with the requested parity */
                byte[] dout = yCoord.toBytes();
                // For odd p, replacing y with p − y flips its low bit when y is nonzero, so the
                // root kept matches the prefix's parity bit.
                if( eb != (1 & dout[ dout.length - 1]))
                    yCoord = yCoord.zero().subtract( yCoord);
                /** this is used in the test to confirm Y */
                x0 = yCoord.square();
            } else {

                /** y^2 + xy = x^3 + ax^2 + b, with y = z.x and z^2 + z = x + a + b/x^2 */
                x0 = xCoord.square();
                if(xCoord.equals( xCoord.zero()))
                    throw new IllegalArgumentException("bad F2m point.");
                tmp = x0.invert();
                tmp = tmp.multiply( tmp.fromBytes( curve.getB()));
                x0 = tmp.add( tmp.fromBytes( curve.getA())).add( xCoord);

                yCoord = solveQuadratic( x0);
                if(yCoord == null)
                    throw new IllegalArgumentException("bad F2m point.");

                /** pick the root with the requested parity */
                byte[] dout = yCoord.toBytes();
                // z and z + 1 are the two solutions, so adding one switches between them; the
                // parity tested is that of z = y/x, as yIsOdd encodes it.
                if(eb != (1 & dout[ dout.length - 1])) {
                    yCoord = yCoord.add( yCoord.one());
                }

                // With y = z·x, tmp becomes (x + a + b/x^2)·x^2 = x^3 + a·x^2 + b, so the test
                // below checks the curve equation once more.
                yCoord = yCoord.multiply( xCoord);
                tmp = x0.multiply( xCoord.square());
                x0 = xCoord.add( yCoord).multiply( yCoord);
            }

            if(!(x0.equals(tmp)))
                throw new IllegalArgumentException("invalid point.");
        }
    }


    /** computes a square root of fe modulo the prime; returns null when fe has none. */
    private FF sqrtFp(FF fe) {

        FF two = fe.one().add( fe.one());
        FF four = two.add( two);

        // a copy, since the exponent words are unpacked into it below
        byte[] prime = ((FpParams)curve).getPrime().clone();
        int[] word = new int[ (prime.length + 3) / 4];
        int wordMax = word.length;

        boolean folded = false;
        packWords( prime, word);
        // word[0] holds the lowest 32 bits of p, so its low bits give p mod 4 here and p mod 8
        // below.
        if( (word[ 0] & 3) == 3) {

            /** p = 3 mod 4: root = fe^((p + 1) / 4) */
            int c;
            // Shifts the multiword value right by two, with Java masking << -2 to << 30 to carry
            // the next word's low bits in; word becomes (p − 3) / 4, and adding one gives (p + 1)
            // / 4.
            for(c = 0; c < wordMax - 1; c++)
                word[ c] = (word[ c] >>> 2) ^ (word[ c + 1] << -2);
            word[ c] >>>= 2;

            unpackWords( word, prime);
            packWords( fe.one().add( fe.fromBytes( prime)).toBytes(), word);

            FF beta = fe.one();
            // Square-and-multiply from bit size − 2, the highest bit (p + 1) / 4 can have: for p =
            // 7 and size 3, exponent 2 sets beta to fe at bit 1 and squares it at bit 0.
            for(int bi = curve.getSize() - 2; bi >= 0; bi--) {
                beta = beta.square();
                if( (word[ bi / 32] & (1 << (bi % 32))) != 0)
                    beta = beta.multiply( fe);
            }
            if(beta.square().equals(fe))
                return beta;
            return null;
        }

        if( (word[ 0] & 7) == 5) {

            /** p = 5 mod 8 */
            int c;
            // Shifting right by three gives (p − 5) / 8, and adding one gives (p + 3) / 8, whose
            // top bit is at most size − 4.
            for(c = 0; c < wordMax - 1; c++) {
                word[ c] >>>= 3;
                word[ c] |= word[ c + 1] << -3;
            }
            word[ c] >>>= 3;

            unpackWords( word, prime);
            byte[] base = fe.one().add( fe.fromBytes( prime)).toBytes();
            packWords( base, word);

            FF beta = fe.one();
            for(int bi = curve.getSize() - 4; bi >= 0; bi--) {
                beta = beta.square();
                if( (word[ bi / 32] & (1 << (bi % 32))) != 0)
                    beta = beta.multiply( fe);
            }
            if(beta.square().equals(fe))
                return beta;

            // When beta^2 = −fe, multiplying by 2·4^((p − 5)/8) = 2^((p − 1)/4), a square root of
            // −1 modulo p for p ≡ 5 (mod 8), gives the root; word is first turned back into (p −
            // 5) / 8.
            FF gamma = fe.one();
            unpackWords( word, base);
            packWords( fe.fromBytes( base).subtract( gamma).toBytes(), word);
            for(int bi = curve.getSize() - 4; bi >= 0; bi--) {
                gamma = gamma.square();
                if( (word[ bi / 32] & (1 << (bi % 32))) != 0)
                    gamma = gamma.multiply( four);
            }
            FF root = beta.multiply( gamma.multiply( two));
            if(root.square().equals(fe))
                return root;
            return null;
        }

        /** general case: Lucas sequences over pseudo-random candidates */
        int c;
        // Shifting right by one gives (p − 1) / 2, and adding one gives (p + 1) / 2, whose bits
        // drive the Lucas loop.
        for(c = 0; c < wordMax - 1; c++) {
            word[ c] >>>= 1;
            word[ c] |= word[ c + 1] << -1;
        }
        word[ c] >>>= 1;

        unpackWords( word, prime);
        byte[] base = fe.one().add( fe.fromBytes( prime)).toBytes();
        packWords( base, word);

        FF a = fe;
        FF check;
        do {
            a = shiftAndReduce( a);
            FF u = fe.zero();
            FF v = fe.one();
            // Walks the exponent bits from size − 1 down, updating (u, v) from a and fe at each
            // step and once more where the bit is set; v is returned only if v^2 = fe.
            for(int bi = curve.getSize() - 1; bi >= 0; bi--) {
                FF nextU = v.multiply( two).add( u.multiply( a)).multiply( u);
                FF uSquared = u.square();
                u = nextU;
                FF product = uSquared.multiply( fe);
                v = v.square().subtract( product);
                if( (word[ bi / 32] & (1 << (bi % 32))) != 0) {
                    FF shiftedU = u.multiply( a).add( v);
                    FF scaled = u.multiply( fe);
                    v = fe.zero().subtract( scaled);
                    u = shiftedU;
                }
            }
            check = v.square();
            if(check.equals( fe))
                return v;

            // Only after the first failed try, Euler's criterion fe^((p − 1)/2) = 1 is tested, so
            // a non-residue returns null instead of trying more candidates; word is then restored
            // to (p + 1) / 2.
            if( folded == false) {
                folded = true;

                /** once: make sure fe is a quadratic residue at all */
                FF one = fe.one();
                unpackWords( word, base);
                byte[] half = fe.fromBytes( base).subtract( one).toBytes();
                packWords( half, word);
                FF euler = fe;
                // euler starts at fe, standing for the top bit of (p − 1) / 2 at position size −
                // 2, so the loop covers bits size − 3 down to 0.
                for(int bi = curve.getSize() - 3; bi >= 0; bi--) {
                    euler = euler.square();
                    if( (word[ bi / 32] & (1 << (bi % 32))) != 0)
                        euler = euler.multiply( fe);
                }
                unpackWords( word, half);
                base = fe.fromBytes( half).add( one).toBytes();
                packWords( base, word);
                if(!euler.equals( fe.one()))
                    return null;
            }
        } while(!check.equals( fe));

        return null;
    }

    public String toString() {
        return new StringBuffer("[ X: ").append( xCoord.toString()).append(" Y: ").append( yCoord.toString()).append(" ] ").toString();
    }

    /** returns true when the compression bit is set: y odd over Fp, y/x odd over F2m. */
    private boolean yIsOdd() {

        byte[] bytes;

        // The bit is y's own low bit over Fp and the low bit of y/x over F2m, the value
        // decodePoint matches when choosing between z and z + 1.
        if( curve instanceof FpParams) 
            bytes = yCoord.toBytes();
        else { 
            /** if x is 0 just return false */
            if(xCoord.equals( xCoord.zero()))
                return false;

            bytes = xCoord.invert().multiply( yCoord).toBytes();
        }

        return (bytes[ bytes.length - 1] & 1) == 1;
    }
}
