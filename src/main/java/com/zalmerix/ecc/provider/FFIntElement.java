/*
 * Abstract base for field elements held as an array of 32-bit words, least significant word first,
 * sized from the field degree as (degree + 31)/32. It converts between big-endian byte arrays and
 * that word array, and it returns copies of the words and of a reduction polynomial array, poly.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;

import java.math.BigInteger;

/**
 * This class is the common superclass for all finite fields based on
 * integers.
 *
 */
public abstract class FFIntElement extends FF
{
    protected FFIntElement() {}

    /**
     * degree is assigned first because wordsFromBytes sizes its result from it.
     */
    protected FFIntElement(int degree, byte[] value) {
        this.degree = degree;
        words = wordsFromBytes(value);
    }

    protected FFIntElement(int degree, int[] value) {
        this.degree = degree;
        // Example: degree 163 gives (163 + 31)/32 = 6 words. A shorter value is padded with zero
        // high words, and a longer one is rejected.
        int numWords = (degree + 31)/32;
        words = new int[numWords];
        if (value.length > words.length) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(value, 0, words, 0, value.length);
    }

    /**
     * Returns a fresh array, so callers can change it without touching this element; poly must be
     * non-null.
     */
    protected int[] copyPoly() {
        int[] copy = new int[poly.length];
        System.arraycopy(poly, 0, copy, 0, copy.length);
        return copy;
    }

    public byte[] toBytes() {
        // Word 0 fills the last four bytes, so the output is big-endian: words {0x05060708,
        // 0x01020304} give bytes 01 02 03 04 05 06 07 08 before the result goes to fitToLength
        // with degree.
        byte[] out = new byte[words.length * 4];
        int outIndex = out.length - 1;
        int currentWord;
        for (int i = 0; i < words.length; i++)
        {
            currentWord = words[i];

            // each word is written from its least to its most significant
            // byte, filling the array from the end.
            out[outIndex--] = (byte) currentWord;
            out[outIndex--] = (byte) (currentWord >>> 8);
            out[outIndex--] = (byte) (currentWord >>> 16);
            out[outIndex--] = (byte) (currentWord >>> 24);
        }
        return fitToLength(out, degree);
    }

    /**
     * Field degree in bits; the default of 3 applies only when no constructor sets it.
     */
    protected int degree = 3;
    protected int[] words = null;
    protected int[] poly = null;

    protected int[] copyWords() {
        int[] copy = new int[words.length];
        System.arraycopy(words, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Converts big-endian bytes into 32-bit words, least significant
     * word first.
     */
    protected int[] wordsFromBytes(byte[] val) {
        // count the leading zeros.
        int start = 0;
        // Leading zero bytes do not count toward the size needed.
        while (start < val.length && val[start] == 0)
            start++;

        int outLength = (val.length - start + 3)/4;
        int expectedWords = (degree + 31)/32;
        int[] temp;
        // The array gets whichever is larger: enough words for the significant bytes, or the words
        // the degree needs.
        if (outLength > expectedWords) {
            temp = new int[outLength];
        } else {
            temp = new int[expectedWords];
        }
        int currentByte = val.length;
        int currentWord;
        int i = 0;
        // Takes full four-byte groups from the end of val. Since the array holds at least enough
        // words for every significant byte, stopping at temp.length can only leave leading zero
        // bytes unread.
        for (; i < temp.length && currentByte >= 4; i++)
        {
            currentWord = val[currentByte - 1] & 0xff;
            currentWord = (val[currentByte - 2] & 0xff) << 8 ^ currentWord;
            currentWord = (val[currentByte - 3] & 0xff) << 16 ^ currentWord;
            currentWord = (val[currentByte - 4] & 0xff) << 24 ^ currentWord;
            temp[i] = currentWord;
            currentByte -= 4;
        }

        if (i < temp.length) {
            // Leftover 1 to 3 bytes are the first bytes of val and form the top, partial word.
            // Example: five bytes 01 02 03 04 05 give word 0 = 0x02030405; currentByte is then 1,
            // and word 1 = 0x01.
            switch (currentByte) {
            case 3:
                temp[i++] =
                    (val[2] & 0xff) ^
                    (val[1] & 0xff) << 8 ^
                    (val[0] & 0xff) << 16;
                break;
            case 2:
                temp[i++] =
                    (val[1] & 0xff) ^
                    (val[0] & 0xff) << 8;
                break;
            case 1:
                temp[i++] = val[0] & 0xff;
                break;
            }
        }
        return temp;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ value: ");
        buffer.append(new BigInteger(1, toBytes()).toString(16));
        buffer.append(" ]");
        return buffer.toString();
    }
}
