/*
 * Performs arithmetic modulo a prime p on little-endian arrays of 32-bit words, with word 0 the
 * least significant. load takes p as big-endian bytes and fills poly and the precomputed reduction
 * array. The four-argument constructor and every result built here pass those two arrays on, so
 * elements of one field share them. add and subtract correct by p at most once, and multiply folds
 * high words back with reduction and finishes in reduceMod. invert runs a binary algorithm on
 * signed magnitudes, and the private array helpers are the word-level primitives these methods
 * share.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.UnsupportedFFException;

import java.math.BigInteger;

/**
 * Element of a prime field, held as an array of 32-bit words.
 */
public final class FpIntElement extends FFIntElement
{
    /**
     * Constant used by multiply and reduce to fold a word sitting above the modulus back into range;
     * load sets it to 2^(32*(n+1)) mod p, where n is the word count of poly.
     */
    private int[] reduction;

    /**
     * Masks a sign-extended int to its unsigned 32-bit value in a long, so word sums and products
     * are never read as negative.
     */
    private static final long wordMask = 0xFFFFFFFFL;

    public FpIntElement()
    {
        super();
    }

    /**
     * Keeps p and r as given rather than copying them; results built by this class pass the same
     * two arrays on.
     */
    public FpIntElement(int degree, int[] w, int[] p, int[] r)
    {
        super(degree, w);
        poly = p;
        reduction = r;
    }

    /**
     * Narrows an operand for the arithmetic methods; null or any other FF subtype fails the
     * instanceof test and raises ClassCastException.
     */
    protected FpIntElement cast(Object obj)
    {
        if(!(obj instanceof FpIntElement))
        {
            throw new ClassCastException("incompatible class");
        }
        return (FpIntElement)obj;
    }

    /**
     * Adds the two elements, then subtracts p at most once, which is enough when both inputs are
     * below p because their sum is then below 2p.
     */
    public FF add(FF obj)
    {
        int n = words.length;
        int t = cast(obj).words.length;
        int[] x, y;
        // Puts the longer word array in x so the second loop only has to carry through x's extra
        // words.
        if (n < t)
        {
            x = cast(obj).words;
            y = this.words;
        }
        else
        {
            x = this.words;
            y = cast(obj).words;
        }

        // One word longer than x, but the carry out of x's top word stays in sum and is never
        // stored in z.
        int[] z = new int[x.length + 1];

        long sum = 0;
        int i;
        for (i = 0; i < y.length; i++)
        {
            sum += (x[i] & wordMask) + (y[i] & wordMask);
            z[i] = (int)sum;
            sum >>>= 32;
        }

        for (; i < x.length; i++)
        {
            sum += (x[i] & wordMask);
            z[i] = (int)sum;
            sum >>>= 32;
        }

        // Scans from the top for the first word where z and p differ; i ends at -1 when z equals
        // p.
        i = poly.length - 1;
        while (i >= 0 && (z[i] & wordMask) == (poly[i] & wordMask))
        {
            i--;
        }
        // Subtracts p when the sum overflowed or is at least p; with a one-word p = 7, 4 + 5 = 9
        // becomes 2. Any borrow past the top poly word is discarded.
        if (sum != 0 || i < 0 || (z[i] & wordMask) > (poly[i] & wordMask))
        {
            long diff = 0;
            for (i = 0; i < poly.length; i++)
            {
                diff += (z[i] & wordMask) - (poly[i] & wordMask);
                z[i] = (int)diff;
                // The arithmetic shift leaves the borrow as -1 or 0 for the next word.
                diff >>= 32;
            }
        }

        // Keeps only poly.length words, dropping the spare top word of z.
        int[] out = new int[poly.length];
        System.arraycopy(z, 0, out, 0, poly.length);

        return new FpIntElement(degree, out, poly, reduction);
    }

    /**
     * Adds x and y word by word into z, which may be x or y itself because each word is read
     * before it is written there. Throws IllegalArgumentException when z is shorter than the
     * longer input.
     */
    private static boolean addArrays(int[] x, int[] y, int[] z)
    {
        int[] xd, yd; // x and y with the longest first
        boolean endCarry;
        if (x.length < y.length)
        {
            xd = y;
            yd = x;
        }
        else
        {
            xd = x;
            yd = y;
        }
        // make sure z is long enough
        if (z.length < xd.length)
        {
            throw new IllegalArgumentException();
        }
        // report the final carry only if z is as long as xd
        if (z.length == xd.length)
        {
            endCarry = true;
        }
        else
        {
            endCarry = false;
        }

        long sum = 0;
        int i;
        for (i = 0; i < yd.length; i++)
        {
            sum += (xd[i] & wordMask) + (yd[i] & wordMask);
            z[i] = (int)sum;
            sum >>>= 32;
        }
        // Past the shorter array only the carry is added, so 0xFFFFFFFF + 1 in one word ripples
        // into the longer array's next words.
        for (;i < xd.length; i++)
        {
            sum += (xd[i] & wordMask);
            if (i < z.length)
            {
                z[i] = (int)sum;
            }
            sum >>>= 32;
        }

        if (endCarry)
        {
            return sum != 0;
        }
        return false;
    }
    
    /**
     * Adds len words of x from xStart and of y from yStart into z from zStart, returning whether a
     * carry left the last word. That carry is not written anywhere, so the caller must handle it.
     * multiply and reduce pass the same array and offset for x and z.
     */
    private static boolean addSegment(int[] x, int xStart, int[] y, int yStart,
                                      int len, int[] z, int zStart)
    {
        long sum = 0;
        int i;
        for (i = 0; i < len; i++)
        {
            sum += (x[xStart + i] & wordMask) + (y[yStart + i] & wordMask);
            z[zStart + i] = (int) sum;
            sum >>>= 32;
        }

        return sum != 0;
    }

    /**
     * Counts the significant bits of an unsigned big-endian byte array, skipping leading zero
     * bytes. For {0x00, 0x01, 0x80}, i = 1, size = 8 for the last byte, and the top byte 0x01 adds
     * 1, giving 9. Empty or all-zero input gives 0.
     */
    private static int bitLength(byte[] data)
    {
        int size = 0;
        int i = 0;

        if (data == null)
        {
            throw new IllegalArgumentException("array is null");
        }

        while (i < data.length && data[i] == 0)
        {
            i++;
        }
        if (i == data.length)
        {
            return 0;
        }

        size = ((data.length - i - 1) * 8);
        int mask = 7;
        // Scans the leading nonzero byte from bit 7 down; the & 0x1 drops the sign-extension bits
        // of negative bytes.
        while (mask >= 0)
        {
            if (((data[i] >>> mask) & 0x1) == 1)
            {
                return size + (mask + 1);
            }
            mask--;
        }
        return size;
    }

    /**
     * Only the words are compared, from the most significant down; poly and reduction are not
     * compared.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FpIntElement))
        {
            return false;
        }
        int[] w = ((FpIntElement)obj).words;
        // elements of fields of other sizes have other word counts
        if (w.length != words.length)
        {
            return false;
        }
        for (int i = words.length - 1; i >= 0; i--)
        {
            if (words[i] != w[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns zero(), which builds an all-zero element of the same field.
     */
    public FF zeroElement()
    {
        return this.zero();
    }

    /**
     * Converts the bytes to words through wordsFromBytes, reduces them in place below p, and keeps
     * the low poly.length words.
     */
    public FF fromBytes(byte[] bytes)
    {
        int[] w = wordsFromBytes(bytes);
        reduce(w);
        // reduce writes its result only into the low poly.length words, so a longer array is cut
        // to that length here.
        if (w.length > poly.length)
        {
            // truncate w
            int[] z = new int[poly.length];
            System.arraycopy(w, 0, z, 0, z.length);
            w = z;
        }
        return new FpIntElement(this.degree, w, poly, reduction);
    }

    /**
     * Sets the field from a big-endian prime; basis must be null for a prime field. degree becomes
     * the prime's bit length and poly its words.
     */
    public void load(byte[] prime, byte[][] basis)
      throws UnsupportedFFException
    {
        if (prime == null)
        {
            throw new UnsupportedFFException("prime cannot be null.");
        }
        if (basis != null)
        {
            throw new UnsupportedFFException("param must be null.");
        }
        degree = bitLength(prime);
        poly = wordsFromBytes(prime);
        // tooBig is n + 1 all-ones words, 2^(32(n+1)) - 1. Reducing it and then adding 1 avoids
        // handing reduceMod a number longer than the n + 1 words it reads.
        int[] tooBig = new int[poly.length + 1];
        for (int i = 0; i < tooBig.length; i++)
        {
            tooBig[i] = -1;
        }
        int[] red = reduceMod(tooBig);
        // Adds into red in place; red has n words, so the final carry is returned and ignored
        // here.
        addArrays(new int[]{1}, red, red);
        reduction = red;
    }

    // Computes the multiplicative inverse with a binary shift-and-subtract algorithm.
    public FF invert()
    {
        // Finds the top nonzero word; an all-zero element has no inverse.
        int i;
        for (i = words.length - 1; i >= 0 && words[i] == 0; i--)
        {
            // continue
        }
        if (i < 0)
        {
            throw new IllegalArgumentException("Zero does not have an inverse");
        }

        // u and v start as p, and w starts as this element a, each one word wider to leave room
        // for shifts. b and c start at 0 and 1 and keep b*a ≡ u and c*a ≡ w (mod p). b and c hold
        // magnitudes, and bFlag and cFlag mark them as negative.
        int[] u = new int[poly.length + 1];
        System.arraycopy(poly, 0, u, 0, poly.length);
        int[] v = new int[poly.length + 1];
        System.arraycopy(poly, 0, v, 0, poly.length);
        int[] w = new int[words.length + 1];
        System.arraycopy(words, 0, w, 0, words.length);

        int[] b = new int[poly.length + 1];
        boolean bFlag = false;
        int[] c = new int[poly.length + 1];
        boolean cFlag = false;
        c[0] = 1;

        while (true)
        {
            // Strips factors of two from u at most 31 bits per pass, because a shift count of 32
            // would act as 0 in Java.
            while ((u[0] & 0x1) == 0)
            {
                int jump;
                for (jump = 0; (u[0] & 0x1) == 0 && jump < 31; jump++)
                {
                    u[0] >>>= 1;
                }
                if (u.length > 1)
                {
                    // x << -jump shifts left by 32 - jump, since Java uses only the low five bits
                    // of the count; with jump = 3 it moves the next word's low 3 bits into the top
                    // of this word.
                    u[0] ^= (u[1] << -jump);
                }
                for (int j = 1; j < u.length - 1; j++)
                {
                    u[j] = u[j] >>> jump ^ (u[j + 1] << -jump);
                }
                u[u.length - 1] >>>= jump;

                // Halves b once for each bit removed from u, keeping b*a ≡ u. An odd b first has p
                // added or subtracted in signed form, which makes it even when p is odd.
                while (jump-- > 0)
                {
                    if ((b[0] & 0x1) != 0)
                    {
                        if (bFlag)
                        {
                            addArrays(b, v, b);
                        }
                        else
                        {
                            // subtractArrays returns true when p exceeded b, leaving the magnitude
                            // p - b with a negative sign.
                            bFlag = subtractArrays(b, v, b);
                        }
                    }
                    for (int j = 0; j < b.length - 1; j++)
                    {
                        b[j] = b[j] >>> 1 ^ (b[j + 1] << -1);
                    }
                    b[b.length - 1] >>>= 1;
                }
            }

            // The same halving for w, with c kept in step.
            while ((w[0] & 0x1) == 0)
            {
                int jump;
                for (jump = 0; (w[0] & 0x1) == 0 && jump < 31; jump++)
                {
                    w[0] >>>= 1;
                }
                if (w.length > 1)
                {
                    w[0] ^= (w[1] << -jump);
                }
                for (int j = 1; j < w.length - 1; j++)
                {
                    w[j] = w[j] >>> jump ^ (w[j + 1] << -jump);
                }
                w[w.length - 1] >>>= jump;

                while (jump-- > 0)
                {
                    if ((c[0] & 0x1) != 0)
                    {
                        if (cFlag)
                        {
                            addArrays(c, v, c);
                        }
                        else
                        {
                            cFlag = subtractArrays(c, v, c);
                        }
                    }
                    for (int j = 0; j < c.length - 1; j++)
                    {
                        c[j] = c[j] >>> 1 ^ (c[j + 1] << -1);
                    }
                    c[c.length - 1] >>>= 1;
                }
            }

            // Finds the top word where u and w differ, stopping at word 0.
            int k;
            for (k = u.length - 1; k > 0 && u[k] == w[k]; k--)
            {
                // continue
            }
            // When u < w, sets w = w - u and c = c - b in signed form; otherwise u = u - w and b =
            // b - c. The four branches choose between adding and subtracting magnitudes by the two
            // signs; for example, a negative c minus a positive b adds the magnitudes and stays
            // negative.
            if ((u[k] & wordMask) < (w[k] & wordMask))
            {
                subtractArrays(w, u, w);
                if (cFlag)
                {
                    if (bFlag)
                    {
                        cFlag = subtractArrays(b, c, c);
                    }
                    else
                    {
                        addArrays(c, b, c);
                    }
                }
                else
                {
                    if (bFlag)
                    {
                        addArrays(c, b, c);
                    }
                    else
                    {
                        cFlag = subtractArrays(c, b, c);
                    }
                }
            }
            else
            {
                subtractArrays(u, w, u);
                if (bFlag)
                {
                    if (cFlag)
                    {
                        bFlag = subtractArrays(c, b, b);
                    }
                    else
                    {
                        addArrays(b, c, b);
                    }
                }
                else
                {
                    if (cFlag)
                    {
                        addArrays(b, c, b);
                    }
                    else
                    {
                        bFlag = subtractArrays(b, c, b);
                    }
                }
            }

            // The loop ends when u reaches zero; w must then be exactly 1, or the element has no
            // inverse.
            for (k = 0; k < u.length && u[k] == 0; k++)
            {
                // continue
            }
            if (k == u.length)
            {
                for (k = w.length - 1; k >= 0 && w[k] == 0; k--)
                {
                    // continue
                }
                if (k != 0 || w[k] != 1)
                {
                    throw new IllegalArgumentException("element not invertible");
                }
                // Turns a negative c into p - |c|, subtracting again while the magnitude still
                // exceeds p.
                bFlag = cFlag;
                while (bFlag)
                {
                    bFlag = subtractArrays(v, c, c);
                }
                // Returns c directly when it is already below p; otherwise reduceMod brings it
                // into range.
                for (k = poly.length - 1; k >= 0 && c[k] == poly[k]; k--)
                {
                    // continue
                }
                int[] finalWords;
                if (c[poly.length] != 0 || k < 0 || (c[k] & wordMask) > (poly[k] & wordMask))
                {
                    finalWords = reduceMod(c);
                }
                else
                {
                    finalWords = new int[poly.length];
                    System.arraycopy(c, 0, finalWords, 0, finalWords.length);
                }
                return new FpIntElement(degree, finalWords, poly, reduction);
            }
        }
    }

    /**
     * Multiplies by Horner's rule over the words of the other operand from the top, keeping the
     * accumulator in a window of w that slides down one word per step. The word leaving the top at
     * index j is worth w[j]*2^(32j), which is congruent to w[j]*reduction*2^(32h) once h = j - n -
     * 1, so it is replaced by that product added at h.
     */
    public FF multiply(FF obj)
    {
        int[] w = new int[poly.length << 1];
        int[] x = this.words;
        int[] y = cast(obj).words;
        int[] t = new int[poly.length + 1];

        boolean carry;
        int i, h, j;
        i = y.length - 1;
        j = w.length - 1;
        // With n = 8 and 8-word operands, w has 16 words, j = 15 and h = 7, so the first partial
        // product fills words 7 to 15.
        h = j - x.length;
        multiplyWordAt(y[i], x, 0, x.length, w, h);
        i--;
        while (i >= 0)
        {
            multiplyWordAt(w[j], reduction, 0, reduction.length, t, 0);

            w[j--] = 0;
            h--;

            // A carry out of word j - 1 is worth 2^(32j) again, so it is folded the same way by
            // adding reduction at h.
            carry = addSegment(w, h, t, 0, t.length, w, h);
            if (carry)
            {
                carry = addSegment(w, h, reduction, 0, reduction.length, w, h);
            }
            // If that add carries too, the carry goes into word h + reduction.length; only a wrap
            // of that word to zero needs another fold.
            while (carry)
            {
                w[h + reduction.length]++;
                if (w[h + reduction.length] == 0)
                {
                    carry = addSegment(w, h, reduction, 0, reduction.length, w, h);
                }
                else
                {
                    carry = false;
                }
            }

            // The Horner step adds the next lower word of y times x at the new window position.
            multiplyWordAt(y[i], x, 0, x.length, t, 0);
            carry = addSegment(w, h, t, 0, t.length, w, h);
            if (carry)
            {
                carry = addSegment(w, h, reduction, 0, reduction.length, w, h);
            }

            while (carry)
            {
                w[h + reduction.length]++;
                if (w[h + reduction.length] == 0)
                {
                    carry = addSegment(w, h, reduction, 0, reduction.length, w, h);
                }
                else
                {
                    carry = false;
                }
            }

            i--;
        }

        // The low n + 1 words hold the accumulated value, and reduceMod brings it below p.
        System.arraycopy(w, 0, t, 0, t.length);
        int[] result = reduceMod(t);

        return new FpIntElement(this.degree, result, poly, reduction);
    }

    /**
     * Multiplies src by a 32-bit integer and stores the value in dest.
     */
    private static void multiplyWord(int uint32, int[] src, int len, int[] dest)
    {
        // Writes len + 1 words to dest, the last one being the final carry, so dest needs one more
        // word than len; len is clipped to src.length.
        long carry = 0;
        long x = (uint32 & wordMask);
        if (len > src.length)
        {
            len = src.length;
        }
        int i;
        for (i = 0; i < len; i++)
        {
            // A 32-bit product plus a 32-bit carry is at most 2^64 - 2^32, so it fits the long's
            // 64 bits read as unsigned, and >>> keeps it unsigned.
            carry = x * (src[i] & wordMask) + carry;
            dest[i] = (int)carry;
            carry >>>= 32;
        }
        dest[i] = (int)carry;
    }

    /**
     * Multiplies a segment of src by a 32-bit integer and stores the value
     * in dest, starting at destOffset.
     */
    private static void multiplyWordAt(int uint32, int[] src, int offset, int len, int[] dest, int destOffset)
    {
        // Like multiplyWord, but reads src from offset without clipping len and writes len + 1
        // words from destOffset.
        long carry = 0;
        long x = (uint32 & wordMask);
        int i;
        for (i = 0; i < len; i++)
        {
            carry = x * (src[offset + i] & wordMask) + carry;
            dest[destOffset + i] = (int)carry;
            carry >>>= 32;
        }
        dest[destOffset + i] = (int)carry;
    }

    /**
     * Word 0 is the least significant, so setting it to 1 gives the element 1.
     */
    public FF one()
    {
        int[] w = new int[poly.length];
        w[0] = 1;
        return new FpIntElement(this.degree, w, poly, reduction);
    }

    /**
     * Attempts to reduce the given array to F_p.
     *
     * @param w The array to attempt to reduce.
     */
    private void reduce(int[] w)
    {
        // Finds the top nonzero word; a value whose top word sits below p's top word is already
        // below p and is left alone.
        int i = w.length - 1;
        while (i >= 0 && w[i] == 0)
        {
            i--;
        }
        if (i == -1 || i < poly.length - 1)
        {
            return;
        }
        // With the same top index, compares with p word by word from the top: a value equal to p
        // becomes zero, and a smaller one is returned unchanged.
        if (i == poly.length - 1)
        {
            int j = poly.length - 1;
            while (j >= 0 && w[i] == poly[j])
            {
                i--;
                j--;
            }
            if (i == -1)
            {
                for (i = 0; i < w.length; )
                {
                    w[i++] = 0;
                }
                return;
            }
            if ((w[i] & wordMask) < (poly[j] & wordMask))
            {
                return;
            }
        }

        // Each word j above index n is worth w[j]*2^(32(n+1))*2^(32*off) with off = j - n - 1, so
        // it is replaced by w[j]*reduction added at off. tmp has n + 1 words to hold that product.
        int[] tmp = new int[poly.length + 1];

        boolean carry;
        int j;
        for (j = i; j > poly.length; j--)
        {
            multiplyWord(w[j], this.reduction, this.reduction.length, tmp);
            w[j] = 0;
            int off = j - tmp.length;
            carry = addSegment(w, off, tmp, 0, tmp.length, w, off);
            // A carry out of word j - 1 is worth 2^(32j) and is folded the same way; reduction is
            // padded to n + 1 words so the add reaches word j - 1.
            if (carry)
            {
                int[] red = this.reduction;
                if (this.reduction.length != poly.length + 1)
                {
                    red = new int[poly.length + 1];
                    System.arraycopy(this.reduction, 0, red, 0, this.reduction.length);
                }
                while (carry)
                {
                    carry = addSegment(w, off, red, 0, red.length, w, off);
                }
            }
        }
        // Passes at most the low n + 1 words to reduceMod, and its n-word result overwrites the
        // low words of w.
        if(w.length < tmp.length)
        {
            System.arraycopy(w, 0, tmp, 0, w.length);
        }
        else
        {
            System.arraycopy(w, 0, tmp, 0, tmp.length);
        }
        int[] result = reduceMod(tmp);
        System.arraycopy(result, 0, w, 0, result.length);
    }

    // Reduces w modulo the prime by repeated estimated subtraction.
    private int[] reduceMod(int[] w)
    {
        // temporary arrays are 2 words larger than the modulus
        int[] a = new int[poly.length + 2];
        int[] b = new int[poly.length + 2];

        // Reads only the low n + 1 words of w, where n is poly.length; w must have at least n
        // words.
        System.arraycopy(w, 0, a, 0, poly.length);
        if (w.length > poly.length)
        {
            a[poly.length] = w[poly.length];
        }

        // top word of the divisor, rounded up
        long d = (poly[poly.length - 1] & wordMask) + 1;
        // c holds a's second-highest word, which forms the quotient estimate's numerator together
        // with a[n].
        long c = (a[poly.length - 1] & wordMask);

        // i stays >= 0 while a is larger than the modulus
        int i = poly.length - 1;
        // A nonzero a[n] skips the comparison, because a then has more words than p.
        if (a[poly.length] == 0)
        {
            i = poly.length - 1;
            while (i >= 0 && a[i] == poly[i])
            {
                i--;
            }
            if (i >= 0 && (a[i] & wordMask) < (poly[i] & wordMask))
            {
                i = -1;
            }
        }

        while (i >= 0)
        {
            int s;
            // key is a[n]*2^32 + a[n-1]. Dividing by d, one more than p's top word, gives q with
            // q*p no larger than a, so a never goes negative. With p's top word 0xFFFFFFFF, d =
            // 2^32 and q = a[n].
            long key = (c ^ ((a[poly.length] & wordMask) << 32));
            long q;
            // A key with its top bit set reads as negative in a long, so it is halved unsigned
            // before dividing and doubled after, which can only lower q.
            if (key < 0)
            {
                q = ((key >>> 1) / d) << 1;
            }
            else
            {
                q = key / d;
            }
            // q = 1 still makes progress, because the loop runs only while a is at least p.
            if (q == 0)
            {
                q = 1;
            }
            // A q wider than 32 bits is multiplied in two halves: the high half times p is shifted
            // up one word and added to the low half times p.
            if (q >>> 32 != 0)
            {
                int[] t = new int[poly.length + 2];
                multiplyWord((int)(q >>> 32), poly, poly.length, t);
                for (s = t.length - 1; s > 0; s--)
                {
                    t[s] = t[s - 1];
                }
                t[0] = 0;
                multiplyWord((int)q, poly, poly.length, b);
                addArrays(t, b, b);
            }
            else
            {
                multiplyWord((int)q, poly, poly.length, b);
            }
            // subtractArrays yields the magnitude of a - q*p, which is the true difference because
            // q*p does not exceed a.
            subtractArrays(a, b, a);
            c = (a[poly.length - 1] & wordMask);
            if (a[poly.length] == 0)
            {
                i = poly.length - 1;
                while (i >= 0 && a[i] == poly[i])
                {
                    i--;
                }
                if (i >= 0 && (a[i] & wordMask) < (poly[i] & wordMask))
                {
                    i = -1;
                }
            }
        }

        // a is below p here, so its low n words are the result.
        int[] out = new int[poly.length];
        System.arraycopy(a, 0, out, 0, out.length);
        return out;
    }

    public FF square()
    {
        // Returns the field product of this element with itself, through multiply.
        return multiply(this);
    }

    /**
     * Computes |this - obj| and, when obj is larger, replaces it with p - |this - obj|; with p =
     * 7, 2 - 5 first gives 3 and then 4.
     */
    public FF subtract(FF obj)
    {
        int[] w = new int[poly.length];
        int[] x = cast(obj).words;
        // Compares from this element's top word, indexing obj's words at the same positions; equal
        // inputs give zero.
        int i = this.words.length - 1;
        while (i >= 0 && this.words[i] == x[i])
        {
            i--;
        }
        if (i < 0)
        {
            return new FpIntElement(this.degree, w, poly, reduction);
        }

        int[] y, z;
        boolean reverse = false;
        if ((this.words[i] & wordMask) < (x[i] & wordMask))
        {
            y = x;
            z = this.words;
            reverse = true;
        }
        else
        {
            y = this.words;
            z = x;
        }

        long borrow = 0;

        for (i = 0; i < y.length; i++)
        {
            borrow = (y[i] & wordMask) - (z[i] & wordMask) - borrow;
            w[i] = (int)borrow;
            // A negative difference sets the long's high 32 bits, which becomes a borrow of 1 for
            // the next word.
            if ((borrow & 0xFFFFFFFF00000000L) != 0)
            {
                borrow = 1;
            }
            else
            {
                borrow = 0;
            }
        }

        if (reverse)
        {
            borrow = 0;
            for (i = 0; i < poly.length; i++)
            {
                borrow = (poly[i] & wordMask) - (w[i] & wordMask) - borrow;
                w[i] = (int)borrow;
                if ((borrow & 0xFFFFFFFF00000000L) != 0)
                {
                    borrow = 1;
                }
                else
                {
                    borrow = 0;
                }
            }
        }
        return new FpIntElement(this.degree, w, poly, reduction);
    }

    /**
     * Writes |x - y| into z and returns true when y was larger, letting callers track the sign.
     * The scan reads y at every index of x, and the loop writes z at every index of the larger
     * array.
     */
    private static boolean subtractArrays(int[] x, int[] y, int[] z)
    {
        // find the highest word in which x and y differ
        int i = x.length - 1;
        while (i >= 0 && x[i] == y[i])
        {
            i--;
        }
        // arrays are equal!
        if (i < 0)
        {
            for (i = 0; i < z.length; i++)
            {
                z[i] = 0;
            }
            return false;
        }
        int[] w, v;
        boolean reverse = false;
        if ((x[i] & wordMask) < (y[i] & wordMask))
        {
            w = y;
            v = x;
            reverse = true;
        }
        else
        {
            w = x;
            v = y;
        }

        long borrow = 0;

        for (i = 0; i < w.length; i++)
        {
            borrow = (w[i] & wordMask) - (v[i] & wordMask) + borrow;
            z[i] = (int)borrow;
            // The arithmetic shift turns a negative word difference into -1, which is added as the
            // borrow to the next word.
            borrow >>= 32;
        }

        return reverse;
    }
    
    /**
     * Signum 1 makes BigInteger read the bytes from toBytes as a non-negative big-endian
     * magnitude.
     */
    public BigInteger toBigInteger()
    {
        return new BigInteger(1, toBytes());
    }

    /**
     * Returns a big-endian byte representation of the given words.
     */
    private byte[] wordsToBytes(int[] ints)
    {
        byte[] b = new byte[ints.length * 4];
        // Starts with the last word, the most significant: {0x00000001, 0x00000002} gives the
        // bytes 00 00 00 02 00 00 00 01.
        int i = ints.length - 1;
        int j = 0;
        while (i >= 0)
        {
            b[j++] = (byte)(ints[i] >>> 24);
            b[j++] = (byte)(ints[i] >>> 16);
            b[j++] = (byte)(ints[i] >>> 8);
            b[j++] = (byte)ints[i];
            i--;
        }
        return b;
    }

    /**
     * Builds a fresh all-zero array of poly.length words tied to this element's field.
     */
    public FF zero()
    {
        int[] w = new int[poly.length];
        return new FpIntElement(this.degree, w, poly, reduction);
    }
}
