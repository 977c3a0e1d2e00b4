/*
 * Represents elements of the binary field GF(2^degree) as arrays of 32-bit words, lowest word
 * first. The field polynomial is x^degree + 1 plus one term for a trinomial or three terms for a
 * pentanomial, taken from reductionTerms. Addition is word-wise XOR. multiply and square first
 * build a double-length product, then pass it to reduce, which folds every bit at or above degree
 * back below it. invert runs a binary extended Euclid against the polynomial from copyPoly. degree
 * and reductionTerms must be set by a constructor or setParameters before any arithmetic, since
 * reduce and copyPoly read them.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.UnsupportedFFException;

import java.math.BigInteger;

public final class F2mIntElement
    extends FFIntElement
{
    /**
     * Middle exponents of the field polynomial, with -1 marking an unused slot; reduce treats a
     * negative second entry as a trinomial, and copyPoly sets bits only for positive entries.
     */
    protected int[] reductionTerms = new int[] { -1, -1, -1 };

    /**
     * Read only by square: each byte of an input word picks one entry, and two entries are joined
     * into one output word.
     */
    static private final short[] squareTable =
    {
        0x0000,0x0001,0x0004,0x0005,0x0010,0x0011,0x0014,0x0015,
        0x0040,0x0041,0x0044,0x0045,0x0050,0x0051,0x0054,0x0055,
        0x0100,0x0101,0x0104,0x0105,0x0110,0x0111,0x0114,0x0115,
        0x0140,0x0141,0x0144,0x0145,0x0150,0x0151,0x0154,0x0155,
        0x0400,0x0401,0x0404,0x0405,0x0410,0x0411,0x0414,0x0415,
        0x0440,0x0441,0x0444,0x0445,0x0450,0x0451,0x0454,0x0455,
        0x0500,0x0501,0x0504,0x0505,0x0510,0x0511,0x0514,0x0515,
        0x0540,0x0541,0x0544,0x0545,0x0550,0x0551,0x0554,0x0555,
        0x1000,0x1001,0x1004,0x1005,0x1010,0x1011,0x1014,0x1015,
        0x1040,0x1041,0x1044,0x1045,0x1050,0x1051,0x1054,0x1055,
        0x1100,0x1101,0x1104,0x1105,0x1110,0x1111,0x1114,0x1115,
        0x1140,0x1141,0x1144,0x1145,0x1150,0x1151,0x1154,0x1155,
        0x1400,0x1401,0x1404,0x1405,0x1410,0x1411,0x1414,0x1415,
        0x1440,0x1441,0x1444,0x1445,0x1450,0x1451,0x1454,0x1455,
        0x1500,0x1501,0x1504,0x1505,0x1510,0x1511,0x1514,0x1515,
        0x1540,0x1541,0x1544,0x1545,0x1550,0x1551,0x1554,0x1555,
        0x4000,0x4001,0x4004,0x4005,0x4010,0x4011,0x4014,0x4015,
        0x4040,0x4041,0x4044,0x4045,0x4050,0x4051,0x4054,0x4055,
        0x4100,0x4101,0x4104,0x4105,0x4110,0x4111,0x4114,0x4115,
        0x4140,0x4141,0x4144,0x4145,0x4150,0x4151,0x4154,0x4155,
        0x4400,0x4401,0x4404,0x4405,0x4410,0x4411,0x4414,0x4415,
        0x4440,0x4441,0x4444,0x4445,0x4450,0x4451,0x4454,0x4455,
        0x4500,0x4501,0x4504,0x4505,0x4510,0x4511,0x4514,0x4515,
        0x4540,0x4541,0x4544,0x4545,0x4550,0x4551,0x4554,0x4555,
        0x5000,0x5001,0x5004,0x5005,0x5010,0x5011,0x5014,0x5015,
        0x5040,0x5041,0x5044,0x5045,0x5050,0x5051,0x5054,0x5055,
        0x5100,0x5101,0x5104,0x5105,0x5110,0x5111,0x5114,0x5115,
        0x5140,0x5141,0x5144,0x5145,0x5150,0x5151,0x5154,0x5155,
        0x5400,0x5401,0x5404,0x5405,0x5410,0x5411,0x5414,0x5415,
        0x5440,0x5441,0x5444,0x5445,0x5450,0x5451,0x5454,0x5455,
        0x5500,0x5501,0x5504,0x5505,0x5510,0x5511,0x5514,0x5515,
        0x5540,0x5541,0x5544,0x5545,0x5550,0x5551,0x5554,0x5555
    };

    /**
     * Read only by invert, indexed by the low four bits left after the 16, 8 and 4-bit zero checks
     * on g0's lowest word; the entry is added to the shift count w.
     */
    static protected final byte[] trailingZeroTable =
    {
        4,0,1,0,2,0,1,0,3,0,1,0,2,0,1,0
    };
    
    /**
     * Read only by invert, indexed by the top four bits of the highest nonzero word after it is
     * shifted left; the entry is subtracted from h.
     */
    static protected final byte[] bitLengthTable =
    {
        4,3,2,2,1,1,1,1,0,0,0,0,0,0,0,0
    };

    public F2mIntElement()
    {
        super();
    }

    /**
     * terms must have at least three entries. Exactly three are copied and any extra entries are
     * ignored.
     */
    public F2mIntElement(int degree, int[] terms, byte[] words)
    {
        super(degree, words);
        System.arraycopy(terms, 0, this.reductionTerms, 0, this.reductionTerms.length);
    }   

    public F2mIntElement(int degree, int[] terms, int[] words)
    {
        super(degree, words);
        System.arraycopy(terms, 0, this.reductionTerms, 0, this.reductionTerms.length);
    }   

    protected F2mIntElement asF2mIntElement(Object o)
    {
        // instanceof is false for null, so null also throws ClassCastException, which equals
        // catches to return false.
        if (!(o instanceof F2mIntElement)) throw new ClassCastException();
        return (F2mIntElement) o;
    }
       
    public FF add(FF f)
    {
        FFIntElement other = asF2mIntElement(f);
        // The result takes other's length and XORs this element's words in, e.g. {0x6} + {0x3}
        // gives {0x5}; XOR never raises the degree, so no reduction is needed.
        int[] temp = new int[other.words.length];
        System.arraycopy(other.words, 0, temp, 0, temp.length);
        for (int i = 0; i < this.words.length; i++){ 
            temp[i] ^= this.words[i];
        }
        return new F2mIntElement(this.degree, this.reductionTerms, temp);
    }
    
    public boolean equals(Object o)
    {
        try{
            FFIntElement other = asF2mIntElement(o);
            // The same array is equal at once; otherwise both need the same word count and every
            // word equal.
            if (this.words == other.words){
                return true;
            } else if (this.words.length == other.words.length){
                for(int i=0;i<words.length;i++){ 
                    if(this.words[i]!=other.words[i]){
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (ClassCastException e){
            return false;
        }
    }
    
    public FF zero()
    {
        return new F2mIntElement(this.degree, this.reductionTerms, new int[1]);
    }
    
    public FF fromBytes(byte[] bytes)
    {
        return new F2mIntElement(this.degree, this.reductionTerms, bytes);
    }
    
    protected int[] copyPoly()
    {
        if (this.poly == null){
            // The polynomial sets bit degree, bit 0 and each positive term, e.g. degree 163 with
            // terms {7, 6, 3} sets bits 163, 7, 6, 3 and 0; it is built once and cached in poly
            // until setParameters clears it.
            BigInteger p = BigInteger.valueOf(1L).setBit(this.degree);
            for(int i=0;i<this.reductionTerms.length;i++){
                if (this.reductionTerms[i] > 0) p = p.setBit(this.reductionTerms[i]);
            }
            this.poly = wordsFromBytes(p.toByteArray());
        }
        return super.copyPoly();
    }

    public void setParameters(byte[] rep, byte[][] basis)
        throws UnsupportedFFException
    {
        if (rep == null) {
            throw new UnsupportedFFException("size cannot be null.");
        }
        // rep is read as an unsigned big-endian integer, and intValue keeps its low 32 bits.
        this.degree = new BigInteger(1, rep).intValue();
        if ((basis != null) && (basis.length <= 3)) {
            for (int i=0;i<basis.length;i++){
                // Up to three basis entries become reduction terms in order; slots past
                // basis.length keep their earlier values.
                this.reductionTerms[i] = new BigInteger(1, basis[i]).intValue();
            }
        }
        if (basis == null) {
            throw new UnsupportedFFException("Gaussian basis not supported.");
        }
        // Clearing poly makes the next copyPoly rebuild it from the new degree and terms.
        this.poly = null;
    }
        
    public FF invert(){
        FF zero = zeroElement();
        // Zero has no inverse, so zero is returned.
        if(this.equals(zero)) return zero;
        // a stays the field polynomial and is added to g1 to make it even before halving; b starts
        // as the polynomial and is swapped with g0.
        int[] a = copyPoly();
        int[] b = copyPoly();
        int u = this.degree;

        int len = b.length;
        int[] g0 = new int[len];
        int[] z = copyWords();

        // g0 starts as this element, padded to the polynomial's word count, with g1 = 1 and g2 =
        // 0, so g0 ≡ g1·this and b ≡ g2·this modulo the polynomial; every later step keeps both
        // relations.
        System.arraycopy(z, 0, g0, 0, z.length);
        len = a.length;
        int[] g1 = new int[len];
        g1[0] = 1;
        int[] g2 = new int[len];

        int j,f;
        for(j=z.length-1; j>=0 && z[j]==0; j--);
        // h starts at the top bit index of the highest nonzero word and drops as leading zeros are
        // shifted out, e.g. the single word 0x5 takes h through 31, 15, 7, 3 and then 2.
        int h = ((j+1)<<5) - 1;
        j = z[j];
        if((j & 0xFFFF0000)==0) { j <<= 16; h -= 16; }
        if((j & 0xFF000000)==0) { j <<= 8;  h -= 8; }
        if((j & 0xF0000000)==0) { j <<= 4;  h -= 4; }
        h -= bitLengthTable[j>>>28];

        while(true){
            while(true){
                int w;
                // w counts the low zero bits of g0[0] in the same way from the bottom: 16, 8 and
                // 4, then the table entry.
                j = g0[0];
                if((j & 0x0000FFFF)==0) { w = 16;j >>>= 16; } else w = 0;
                if((j & 0x000000FF)==0) { w += 8;  j >>>=8; }
                if((j & 0x0000000F)==0) { w += 4;  j >>>=4; }
                w += trailingZeroTable[j & 0x0000000F];
                f = w;
                if(w>0){
                    for(int i=0;i<g0.length-1;i++){
                        // f is 1 to 32, so each word is shifted together with the next one as a
                        // long; a shift of 32 (a zero low word) moves the next word down whole.
                        g0[i] = (int)(((long)g0[i+1] << 32 | g0[i] & 0xFFFFFFFFL) >>> f);
                    }
                    g0[g0.length-1] = (int)((g0[g0.length-1] & 0xFFFFFFFFL) >>> f);
                    // Shifting g0 right by f divides it by x^f, so its top index h drops by f.
                    h -= f;
                    while(f>0){
                        // g1 must also be divided by x, f times, to keep g0 ≡ g1·this; when g1 is
                        // odd, the polynomial is added first so the halving is exact.
                        if((g1[0] & 1)!=0){
                            for(int i=0;i<a.length;i++){
                                g1[i] ^= a[i];
                            }
                        }
                        for(int i=0;i<g1.length-1;i++){
                            // A shift count of -1 acts as 31, so each word takes the low bit of
                            // the next word into its top bit.
                            g1[i] = g1[i] >>> 1 ^ g1[i+1] << -1;
                        }
                        g1[g1.length-1] = g1[g1.length-1] >>> 1;
                        f--;
                    }
                }
                // After a whole zero word g0 may still be even, so its low zero bits are counted
                // again.
                if(w==32) continue;
                // h == 0 means g0 is 1, so by the kept relation g1 is the inverse.
                if(h==0){
                    return new F2mIntElement(this.degree, this.reductionTerms, g1);
                }
                // Swap
                if(h<u){
                    int[] g = g0; g0 = b; b = g;
                    f = h; h = u; u = f;
                    g = g1; g1 = g2; g2 = g;
                }
                // g0 and b are both odd here, so their sum is even and the next pass shifts it
                // down; g2 is added to g1 so both relations still hold.
                for(int i=0;i<g0.length;i++){
                    g0[i] ^= b[i];
                }
                for(int i=0;i<g1.length;i++){
                    g1[i] ^= g2[i];
                }
            }
        }
    }
    
    public FF multiply(FF f)
    {
        int[] f_words = asF2mIntElement(f).words;
        int[] t_words = this.words;
        // temp holds f shifted left by the current bit count; its extra word keeps bits shifted
        // past f's top word.
        int[] temp = new int[f_words.length + 1];
        // z has room for the full unreduced product, e.g. up to 12 words for two 6-word operands.
        int[] z = new int[t_words.length + f_words.length];
        System.arraycopy(f_words, 0, temp, 0, f_words.length);
        for (int shift = 0; shift < 32; shift++){
            for (int j = 0; j < t_words.length; j++){
                // For bit shift of word j, f·x^(32j+shift) is added by XORing temp into z from
                // word j on.
                if (((t_words[j] >>> shift) & 1) != 0){
                    for (int k = 0; k < temp.length; k++){
                        z[j+k] ^= temp[k];
                    }
                }
            }
            int carry = temp[0];
            temp[0] <<= 1;
            for (int i = 1; i < temp.length; i++){
                int carry2 = temp[i]; 
                // carry >>> -1 acts as >>> 31, bringing the previous word's top bit into the low
                // bit.
                temp[i] = (temp[i] << 1) ^ ((carry >>> -1));
                carry = carry2;
            }
        }
        return new F2mIntElement(this.degree, this.reductionTerms, reduce(z));
    }

    public FF one()
    {
        return new F2mIntElement(this.degree, this.reductionTerms, new int[] { 1 });
    }

    protected int[] reduce(int[] z)
    {
        int[] zz = new int[z.length];
        System.arraycopy(z, 0, zz, 0, z.length);
        int[] nk = null, nj = null;

        // A negative second term selects a trinomial, so only degree and reductionTerms[0] give
        // fold distances.
        if(this.reductionTerms[1]<0){
            nk = new int[2];
            nj = new int[2];

            // nk and nj are the word and bit offsets of one fold distance; bit p ≥ degree moves to
            // p - degree and to p - (degree - t) for each term t, e.g. degree 163 and term 7 give
            // distance 156, nk 4, nj 28.
            nk[1] = (this.degree - this.reductionTerms[0]) >> 5;
            nj[1] = (this.degree - this.reductionTerms[0]) & 0x1F;

        } else {
            nk = new int[4];
            nj = new int[4];

            nk[3] = (this.degree - this.reductionTerms[0]) >> 5;
            nj[3] = (this.degree - this.reductionTerms[0]) & 0x1F;

            nk[2] = (this.degree - this.reductionTerms[1]) >> 5;
            nj[2] = (this.degree - this.reductionTerms[1]) & 0x1F;

            nk[1] = (this.degree - this.reductionTerms[2]) >> 5;
            nj[1] = (this.degree - this.reductionTerms[2]) & 0x1F;

        }
        nk[0] = this.degree >> 5;
        nj[0] = this.degree & 0x1F;

        // Passes go from the top bit down in steps of degree - reductionTerms[0]; the highest copy
        // of bit i lands at i - (degree - reductionTerms[0]), just below bits, where the next pass
        // starts.
        for(int i=zz.length*32-1;i>=this.degree;i-=(this.degree-this.reductionTerms[0])){
            int bits = i-(this.degree-this.reductionTerms[0])+1;
            if(bits<this.degree) bits = this.degree;
            int in = bits>>5;
            for(int j=i>>5;j>in;j--){
                int v = zz[j];
                zz[j] = 0;
                for(int k=0;k<nk.length;k++){
                    int x = j-nk[k];
                    if(nj[k]>0){
                        zz[x] ^= v >>> nj[k];
                        // v << -nj[k] acts as v << (32 - nj[k]), so a word split by a nonzero bit
                        // offset spreads over words x and x-1.
                        zz[x-1] ^= v << -nj[k];
                    } else {
                        zz[x] ^= v;
                    }
                }
            }

            // In the boundary word only the bits at and above bits & 31 are moved; the lower bits
            // stay.
            int v = zz[in] & (-1<<(bits&0x1F));
            zz[in] &= -1 ^ (-1<<(bits&0x1F));
            for(int k=0;k<nk.length;k++){
                int x = in-nk[k];
                if(nj[k]>0){
                    zz[x] ^= v>>>nj[k];
                    // The spill into the word below is skipped when x is word 0.
                    if(x>0){
                        zz[x-1] ^= v << -nj[k];
                    }
                } else {
                    zz[x] ^= v;
                }
            }
        }
        // The result is cut to ceil(degree / 32) words, e.g. 6 for degree 163, because every bit
        // at or above degree is now zero.
        int len = (zz.length <= ((this.degree+31)>>5) ? zz.length:((this.degree+31)>>5));
        int[] temp = new int[len];
        System.arraycopy(zz, 0, temp, 0, temp.length);
        return temp;
    }

    public FF square()
    {
        // Each input word yields two output words, so z is twice as long before reduce.
        int[] z = new int[2*words.length];
        for(int i=0,j=0;i<words.length;i++){
            int v = words[i];
            // The low two bytes fill z[j] and the high two fill z[j+1]; entries are at most
            // 0x5555, so widening a short adds no sign bits.
            z[j++] = squareTable[(v >>> 8)&0xFF]<<16 ^ squareTable[v&0xFF];
            z[j++] = squareTable[(v >>> 24)&0xFF]<<16 ^ squareTable[(v >>> 16)&0xFF];
        }
        return new F2mIntElement(this.degree, this.reductionTerms, reduce(z));
    }

    public FF addElement(FF b)
    {
        return add(b);
    }
    
    public BigInteger toBigInteger()
    {
        // toBytes is read as an unsigned magnitude, so the result is never negative.
        return new BigInteger(1, toBytes());
    }

    public FF zeroElement()
    {
        return new F2mIntElement(this.degree, this.reductionTerms, new int[1]);
    }

    // Over GF(2) the difference is the sum.
    public FF subtract(FF f)
    {
        return add(f);
    }

    public void load(byte[] rep, byte[][] basis)
        throws UnsupportedFFException
    {
        setParameters(rep, basis);
    }
}
