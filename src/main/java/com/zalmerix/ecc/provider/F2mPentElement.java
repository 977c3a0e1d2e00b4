/*
 * Represents an element of GF(2^m) that is reduced by a trinomial or pentanomial x^degree + x^a (+
 * x^b + x^c) + 1. The field value is kept in an unpacked form: a BigInteger whose big-endian bytes
 * each hold one coefficient, 0 or 1, with the highest power first. packBits turns this into the
 * usual packed form, where bit k is the coefficient of x^k, and unpackBits goes back. Addition
 * works directly on the unpacked form. multiply, invert and square pack their operands, work on
 * packed bits, and build the result through the public constructor, which unpacks it and calls
 * reduce. degree and reductionTerms come from load or from the constructor arguments, and every
 * element derived by these methods carries them along.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.UnsupportedFFException;

import java.math.BigInteger;

/**
 * This class extends the FF class to support polynomial basis
 * elements. It supports tri- and pentanomial basis.
 *
 */
public class F2mPentElement extends FF
{
    /**
     * Instantiates a new GF(2^m) element with 0 for the
     * field value.
     */
    public F2mPentElement() {
        // degree stays 0, reductionTerms stays {-1, -1, -1} and the reductor cache stays null
        // until load is called.
        value = BigInteger.valueOf(0);
    }

    /**
     * Instantiates a new GF(2^m) element.
     */
    public F2mPentElement(BigInteger val, int degree, int[] terms) {
        // val is read as packed bits and stored one coefficient per byte; for example val 5
        // (binary 101) becomes bytes {1, 0, 1}. The copy below reads exactly three entries, so
        // terms needs at least three. reduce then brings the value below the field degree.
        value = new BigInteger(1, unpackBits(val.toByteArray()));
        this.degree = degree;
        System.arraycopy(terms, 0, reductionTerms, 0,
                         reductionTerms.length);
        reduce();
    }

    /**
     * Builds an element from a value that is already in unpacked form, as produced by add, zero,
     * one and invert. The result uses the caller's terms array itself, so elements made this way
     * share one array with their source, and a load on any of them changes the terms of all.
     * reduce is skipped when the caller passes false.
     */
    private F2mPentElement(BigInteger val, int degree, int[] terms,
                           boolean reduce)
    {
        // For an unpacked value every byte is 0 or 1, so the two's-complement round trip adds no
        // sign byte and keeps the value unchanged.
        value = new BigInteger(val.toByteArray());
        this.degree = degree;
        reductionTerms = terms;
        System.arraycopy(terms, 0, reductionTerms, 0,
                         reductionTerms.length);
        if (reduce) {
            reduce();
        }
    }

    /**
     * Narrows an Object to this class and throws ClassCastException for any other type, including
     * null; equals relies on that exception to return false.
     */
    private F2mPentElement cast(Object val) {
        if (!(val instanceof F2mPentElement)) {
            throw new ClassCastException();
        }
        return (F2mPentElement)val;
    }

    /**
     * Field value in unpacked form: one coefficient (0 or 1) per big-endian byte, highest power
     * first.
     */
    protected BigInteger value = null;
    /**
     * Packed reduction polynomial, built on first use by getReductor; load resets it to null so it
     * is rebuilt for the new parameters.
     */
    protected BigInteger reductor = null;
    /**
     * Field degree m; a reduced value has at most m coefficients.
     */
    protected int degree;
    /**
     * Middle exponents of the reduction polynomial; -1 marks an unused slot, so a trinomial fills
     * only slot 0.
     */
    protected int[] reductionTerms = { -1, -1, -1 };
    public FF add(FF x) {
        F2mPentElement other = cast(x);
        // In characteristic 2, addition is coefficient-wise XOR. Because every byte of both
        // operands is 0 or 1, the XOR is again a valid unpacked value no longer than the longer
        // operand, so no reduction is done.
        return new F2mPentElement(value.xor(other.value), degree,
                                  reductionTerms, false);
    }

    /**
     * Inverse of unpackBits: packs eight one-coefficient bytes into each output byte, working from
     * the end so that the last input byte becomes bit 0 of the last output byte. Example: {1, 0,
     * 1} gives one byte, with args[2] at bit 0, args[1] at bit 1 and args[0] at bit 2, which is 5.
     * Input bytes are expected to be 0 or 1, since any other value would spill into neighbouring
     * bits.
     */
    private static byte[] packBits(byte[] args) {
        if (args == null) {
            throw new NullPointerException("arg cannot be null.");
        }
        // Rounds up so that a final group of fewer than eight bytes still gets an output byte; 9
        // inputs give 2 bytes.
        byte[] ret = new byte[(args.length + 7)/8];
        int i = ret.length - 1;
        int j = args.length - 1;
        while (i >= 0) {
            for (int k = 0; k < 8; k++) {
                if (j >= 0) {
                    ret[i] |= (args[j--] << k);
                } else {
                    // Once the input is used up, the remaining high bits of the first output byte
                    // stay 0.
                    break;
                }
            }
            i--;
        }
        return ret;
    }

    /**
     * Compares only the coefficient values; degree and reductionTerms play no part, and any
     * argument that is not an F2mPentElement yields false.
     */
    public boolean equals(Object v) {
        try {
            F2mPentElement r = cast(v);
            return value.equals(r.value);
        } catch (ClassCastException cce) {
            return false;
        }
    }

    /**
     * Reads args as an unsigned big-endian integer and emits one byte per bit, most significant
     * bit first, so the array length equals the bit length; {5} gives {1, 0, 1}. Zero yields an
     * empty array, which new BigInteger(1, ...) turns back into 0.
     */
    private static byte[] unpackBits(byte[] args) {
        BigInteger tmp = new BigInteger(1, args);
        byte[] ret = new byte[tmp.bitLength()];
        int i = tmp.bitLength() - 1;
        int j = 0;
        while (i >= 0) {
            if (tmp.testBit(i)) {
                ret[j] = 1;
            } else {
                ret[j] = 0;
            }
            i--;
            j++;
        }
        return ret;
    }

    public FF zeroElement() {
        return new F2mPentElement(BigInteger.valueOf(0L), degree,
                                  reductionTerms, true);
    }

    /**
     * val is read as unsigned big-endian packed bits, and the public constructor reduces it, so an
     * input longer than degree bits is brought into the field.
     */
    public FF fromBytes(byte[] val) {
        if (val == null) {
            throw new NullPointerException("val cannot be null.");
        }
        return new F2mPentElement(new BigInteger(1, val), degree,
                                  reductionTerms);
    }

    /**
     * Builds the packed reduction polynomial and caches it: x^degree + 1, plus x^t for each
     * positive term t. Example: degree 3 with terms {1, -1, -1} shifts 1 to 8, bit 0 makes 9, and
     * bit 1 makes 11 (binary 1011, x^3 + x + 1).
     */
    private BigInteger getReductor() {
        if (reductor == null) {
            BigInteger tmp = BigInteger.valueOf(1L);
            tmp = tmp.shiftLeft(degree);
            tmp = tmp.setBit(0);
            for (int i = 0; i < reductionTerms.length; i++) {
                if (reductionTerms[i] > 0) {
                    tmp = tmp.setBit(reductionTerms[i]);
                }
            }
            reductor = tmp;
        }
        return reductor;
    }

    /**
     * Initializes the parameters of the field.
     *
     * @param size the degree of the field
     */
    public void load(byte[] size, byte[][] reductionPoly)
        throws UnsupportedFFException
    {
        if (size == null) {
            throw new NullPointerException("size cannot be null.");
        }
        // The cache is cleared and degree is set before the basis checks, so a call that throws
        // still leaves the new degree in place.
        reductor = null;
        // size is an unsigned big-endian integer; intValue keeps only its low 32 bits.
        degree = new BigInteger(1, size).intValue();
        if (reductionPoly == null) {
            throw new UnsupportedFFException("not tri or pentanomial basis.");
        }
        // One entry means a trinomial and three mean a pentanomial; any other count is rejected.
        int reductionLength = reductionPoly.length;
        if (reductionLength != 1 && reductionLength != 3) {
            throw new UnsupportedFFException("not tri or pentanomial basis.");
        }
        // Only as many slots as there are entries are written, so after a one-entry load, slots 1
        // and 2 keep their previous contents (-1 on a default-constructed element).
        for (int i = 0; i < reductionPoly.length; i++) {
            reductionTerms[i] = new BigInteger(1, reductionPoly[i]).intValue();
        }
    }

    /**
     * Extended Euclidean algorithm over GF(2)[x] on packed bits. c starts as the reduction
     * polynomial and z as this value, and g2 and g1 track multipliers with g2 * value ≡ c and g1 *
     * value ≡ z modulo the reductor. Each pass cancels the top bit of whichever of c and z has the
     * larger bit length, by XORing in a shifted copy of the other and applying the same shift
     * between the g values. When z or c reaches 1, its multiplier is the inverse.
     */
    public FF invert() {
        BigInteger a = BigInteger.valueOf(0L);
        BigInteger b = BigInteger.valueOf(1L);
        BigInteger g1 = b;
        BigInteger g2 = a;
        BigInteger c = getReductor();
        BigInteger z = new BigInteger(1, packBits(value.toByteArray()));

        if (c.compareTo(a) == 0) {
            return new F2mPentElement(a, degree, reductionTerms, true);
        }
        // 0 has no inverse and 1 is its own inverse, so both are returned unchanged.
        if (z.compareTo(a) == 0 || z.compareTo(b) == 0) {
            return new F2mPentElement(value, degree, reductionTerms, true);
        }

        // A bitLength is the polynomial degree plus one; only differences between them are used,
        // as shift amounts.
        int dc = c.bitLength();
        int dz = z.bitLength();

        while ((z.compareTo(a) != 0) && (c.compareTo(a) != 0))
        {

            if (z.compareTo(b) == 0) {
                // g1 is packed and may exceed the field degree, so the public constructor unpacks
                // and reduces it.
                return new F2mPentElement(g1, degree, reductionTerms);
            }

            if (c.compareTo(b) == 0) {
                return new F2mPentElement(g2, degree, reductionTerms);
            }

            // Example with reductor 1011 (x^3 + x + 1) and value x (z = 10): c ^= z<<2 gives 0011
            // and g2 = 100; then c ^= z gives 0001 and g2 = 101. c is now 1, so the inverse is x^2
            // + 1, and indeed x(x^2 + 1) = x^3 + x ≡ 1.
            if (dc >= dz) {
                c = c.xor(z.shiftLeft(dc - dz));
                g2 = g2.xor(g1.shiftLeft(dc - dz));
                dc = c.bitLength();
            } else {
                z = z.xor(c.shiftLeft(dz - dc));
                g1 = g1.xor(g2.shiftLeft(dz - dc));
                dz = z.bitLength();
            }
        }

        // Reached only if c or z becomes 0 before either becomes 1, which means the value shares a
        // factor with the reductor; zero is returned in that case.
        return new F2mPentElement(a, degree, reductionTerms, true);
    }

    public FF multiply(FF x) {
        F2mPentElement other = cast(x);
        // Both operands are packed, so bit i is the coefficient of x^i.
        BigInteger a = new BigInteger(1, packBits(value.toByteArray()));
        BigInteger b = new BigInteger(1, packBits(other.value.toByteArray()));
        BigInteger tmp = BigInteger.valueOf(0L);
        // Carry-less product: XOR adds the shifted copies of b mod 2.
        for (int i = 0; i < a.bitLength(); i++) {
            if (a.testBit(i)) {
                tmp = tmp.xor(b.shiftLeft(i));
            }
        }
        // The product can have up to 2*degree - 1 coefficients; the public constructor unpacks it,
        // and reduce brings it back within degree.
        return new F2mPentElement(tmp, degree, reductionTerms);
    }

    public FF one() {
        return new F2mPentElement(BigInteger.valueOf(1L), degree,
                                  reductionTerms, true);
    }

    /**
     * Long division by the reductor on the unpacked form. Working from the highest coefficient
     * down, each set coefficient of x^n with n >= degree is cleared by XORing in the reductor
     * shifted by n - degree, which flips x^(n-degree+t) for each term t and also flips
     * x^(n-degree). Later iterations see these flips, so set bits that land in other high
     * positions are reduced too. Only the last degree bytes are then kept.
     */
    private void reduce() {
        byte[] val = value.toByteArray();
        // toByteArray drops leading zeros, so the length is the highest set power plus one; a
        // length of degree or less means the value is already reduced.
        if (val.length <= degree) return;
        for (int i = val.length; i > degree; i--) {
            // val[val.length - i] holds the coefficient of x^(i-1).
            boolean b = ((val[val.length - i] & 1) == 1);
            if (b) {
                for (int j = 0; j < reductionTerms.length; j++) {
                    if (reductionTerms[j] >= 0) {
                        // Example with degree 3, terms {1, -1, -1} and value x^3 (bytes {1, 0, 0,
                        // 0}): i = 4 finds the top coefficient set, flips index 2 (x^1) and index
                        // 3 (x^0), and keeping the last three bytes gives {0, 1, 1}, which is x +
                        // 1.
                        val[val.length - i + degree - reductionTerms[j]] ^= 1;
                    }
                }
                // This flip accounts for the reductor's constant term. The top coefficient itself
                // is not cleared, because it lies outside the bytes kept below.
                val[val.length - i + degree] ^= 1;
            }
        }
        byte[] ret = new byte[degree];
        System.arraycopy(val, val.length - degree, ret, 0, ret.length);
        for (int i = 0; i < ret.length; i++) {
            // Keeps every byte at 0 or 1, as the unpacked form requires.
            ret[i] &= 1;
        }
        value = new BigInteger(1, ret);
    }

    /**
     * Works on the packed bytes from toBytes. Each byte is mapped through spreadTable to a 16-bit
     * entry, which is written high byte first, so the result has twice as many bytes; the public
     * constructor then unpacks and reduces it.
     */
    public FF square() {
        byte[] packedbits = toBytes();
        byte[] tempbits = new byte[packedbits.length * 2];
        int lsb = 0;
        int index = 0;
        for (int i = 0; i < packedbits.length; i++) {
            // Maps the signed byte to an index from 0 to 255; -1 becomes 255.
            index = (packedbits[i] + 256) % 256;
            tempbits[lsb++] = (byte)(spreadTable[index] >> 8);
            tempbits[lsb++] = (byte)spreadTable[index];
        }
        return new F2mPentElement(new BigInteger(1, tempbits), degree,
                                  reductionTerms);
    }

    /**
     * In characteristic 2, subtraction is the same as addition.
     */
    public FF subtract(FF x) {
        return add(x);
    }

    /**
     * Returns the packed form, where bit k is the coefficient of x^k.
     */
    public BigInteger toBigInteger() {
        return new BigInteger(1, toBytes());
    }

    /**
     * Packs the unpacked value back into bits and passes it to fitToLength with the degree.
     */
    public byte[] toBytes() {
        return fitToLength(packBits(value.toByteArray()), degree);
    }

    /**
     * Both parts are shown packed, in hex; the call builds and caches the reductor if it is not
     * cached yet.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("[ Value: ");
        buf.append(toBigInteger().toString(16));
        buf.append(" Reductor: ").append(getReductor().toString(16));
        buf.append(" ]");
        return buf.toString();
    }

    public FF zero() {
        return new F2mPentElement(BigInteger.valueOf(0L), degree,
                                  reductionTerms, true);
    }

    /**
     * Table of 256 short entries indexed by an unsigned byte value; only square reads it. Entry 0
     * keeps the default 0.
     */
    private static final short[] spreadTable;
    static {
        // initialize spreadTable
        spreadTable = new short[256];
        spreadTable[1]=(short)1;                spreadTable[2]=(short)4;
        spreadTable[3]=(short)5;                spreadTable[4]=(short)16;
        spreadTable[5]=(short)17;               spreadTable[6]=(short)20;
        spreadTable[7]=(short)21;               spreadTable[8]=(short)64;
        spreadTable[9]=(short)65;               spreadTable[10]=(short)68;
        spreadTable[11]=(short)69;              spreadTable[12]=(short)80;
        spreadTable[13]=(short)81;              spreadTable[14]=(short)84;
        spreadTable[15]=(short)85;              spreadTable[16]=(short)256;
        spreadTable[17]=(short)257;             spreadTable[18]=(short)260;
        spreadTable[19]=(short)261;             spreadTable[20]=(short)272;
        spreadTable[21]=(short)273;             spreadTable[22]=(short)276;
        spreadTable[23]=(short)277;             spreadTable[24]=(short)320;
        spreadTable[25]=(short)321;             spreadTable[26]=(short)324;
        spreadTable[27]=(short)325;             spreadTable[28]=(short)336;
        spreadTable[29]=(short)337;             spreadTable[30]=(short)340;
        spreadTable[31]=(short)341;             spreadTable[32]=(short)1024;
        spreadTable[33]=(short)1025;            spreadTable[34]=(short)1028;
        spreadTable[35]=(short)1029;            spreadTable[36]=(short)1040;
        spreadTable[37]=(short)1041;            spreadTable[38]=(short)1044;
        spreadTable[39]=(short)1045;            spreadTable[40]=(short)1088;
        spreadTable[41]=(short)1089;            spreadTable[42]=(short)1092;
        spreadTable[43]=(short)1093;            spreadTable[44]=(short)1104;
        spreadTable[45]=(short)1105;            spreadTable[46]=(short)1108;
        spreadTable[47]=(short)1109;            spreadTable[48]=(short)1280;
        spreadTable[49]=(short)1281;            spreadTable[50]=(short)1284;
        spreadTable[51]=(short)1285;            spreadTable[52]=(short)1296;
        spreadTable[53]=(short)1297;            spreadTable[54]=(short)1300;
        spreadTable[55]=(short)1301;            spreadTable[56]=(short)1344;
        spreadTable[57]=(short)1345;            spreadTable[58]=(short)1348;
        spreadTable[59]=(short)1349;            spreadTable[60]=(short)1360;
        spreadTable[61]=(short)1361;            spreadTable[62]=(short)1364;
        spreadTable[63]=(short)1365;            spreadTable[64]=(short)4096;
        spreadTable[65]=(short)4097;            spreadTable[66]=(short)4100;
        spreadTable[67]=(short)4101;            spreadTable[68]=(short)4112;
        spreadTable[69]=(short)4113;            spreadTable[70]=(short)4116;
        spreadTable[71]=(short)4117;            spreadTable[72]=(short)4160;
        spreadTable[73]=(short)4161;            spreadTable[74]=(short)4164;
        spreadTable[75]=(short)4165;            spreadTable[76]=(short)4176;
        spreadTable[77]=(short)4177;            spreadTable[78]=(short)4180;
        spreadTable[79]=(short)4181;            spreadTable[80]=(short)4352;
        spreadTable[81]=(short)4353;            spreadTable[82]=(short)4356;
        spreadTable[83]=(short)4357;            spreadTable[84]=(short)4368;
        spreadTable[85]=(short)4369;            spreadTable[86]=(short)4372;
        spreadTable[87]=(short)4373;            spreadTable[88]=(short)4416;
        spreadTable[89]=(short)4417;            spreadTable[90]=(short)4420;
        spreadTable[91]=(short)4421;            spreadTable[92]=(short)4432;
        spreadTable[93]=(short)4433;            spreadTable[94]=(short)4436;
        spreadTable[95]=(short)4437;            spreadTable[96]=(short)5120;
        spreadTable[97]=(short)5121;            spreadTable[98]=(short)5124;
        spreadTable[99]=(short)5125;            spreadTable[100]=(short)5136;
        spreadTable[101]=(short)5137;           spreadTable[102]=(short)5140;
        spreadTable[103]=(short)5141;           spreadTable[104]=(short)5184;
        spreadTable[105]=(short)5185;           spreadTable[106]=(short)5188;
        spreadTable[107]=(short)5189;           spreadTable[108]=(short)5200;
        spreadTable[109]=(short)5201;           spreadTable[110]=(short)5204;
        spreadTable[111]=(short)5205;           spreadTable[112]=(short)5376;
        spreadTable[113]=(short)5377;           spreadTable[114]=(short)5380;
        spreadTable[115]=(short)5381;           spreadTable[116]=(short)5392;
        spreadTable[117]=(short)5393;           spreadTable[118]=(short)5396;
        spreadTable[119]=(short)5397;           spreadTable[120]=(short)5440;
        spreadTable[121]=(short)5441;           spreadTable[122]=(short)5444;
        spreadTable[123]=(short)5445;           spreadTable[124]=(short)5456;
        spreadTable[125]=(short)5457;           spreadTable[126]=(short)5460;
        spreadTable[127]=(short)5461;           spreadTable[128]=(short)16384;
        spreadTable[129]=(short)16385;          spreadTable[130]=(short)16388;
        spreadTable[131]=(short)16389;          spreadTable[132]=(short)16400;
        spreadTable[133]=(short)16401;          spreadTable[134]=(short)16404;
        spreadTable[135]=(short)16405;          spreadTable[136]=(short)16448;
        spreadTable[137]=(short)16449;          spreadTable[138]=(short)16452;
        spreadTable[139]=(short)16453;          spreadTable[140]=(short)16464;
        spreadTable[141]=(short)16465;          spreadTable[142]=(short)16468;
        spreadTable[143]=(short)16469;          spreadTable[144]=(short)16640;
        spreadTable[145]=(short)16641;          spreadTable[146]=(short)16644;
        spreadTable[147]=(short)16645;          spreadTable[148]=(short)16656;
        spreadTable[149]=(short)16657;          spreadTable[150]=(short)16660;
        spreadTable[151]=(short)16661;          spreadTable[152]=(short)16704;
        spreadTable[153]=(short)16705;          spreadTable[154]=(short)16708;
        spreadTable[155]=(short)16709;          spreadTable[156]=(short)16720;
        spreadTable[157]=(short)16721;          spreadTable[158]=(short)16724;
        spreadTable[159]=(short)16725;          spreadTable[160]=(short)17408;
        spreadTable[161]=(short)17409;          spreadTable[162]=(short)17412;
        spreadTable[163]=(short)17413;          spreadTable[164]=(short)17424;
        spreadTable[165]=(short)17425;          spreadTable[166]=(short)17428;
        spreadTable[167]=(short)17429;          spreadTable[168]=(short)17472;
        spreadTable[169]=(short)17473;          spreadTable[170]=(short)17476;
        spreadTable[171]=(short)17477;          spreadTable[172]=(short)17488;
        spreadTable[173]=(short)17489;          spreadTable[174]=(short)17492;
        spreadTable[175]=(short)17493;          spreadTable[176]=(short)17664;
        spreadTable[177]=(short)17665;          spreadTable[178]=(short)17668;
        spreadTable[179]=(short)17669;          spreadTable[180]=(short)17680;
        spreadTable[181]=(short)17681;          spreadTable[182]=(short)17684;
        spreadTable[183]=(short)17685;          spreadTable[184]=(short)17728;
        spreadTable[185]=(short)17729;          spreadTable[186]=(short)17732;
        spreadTable[187]=(short)17733;          spreadTable[188]=(short)17744;
        spreadTable[189]=(short)17745;          spreadTable[190]=(short)17748;
        spreadTable[191]=(short)17749;          spreadTable[192]=(short)20480;
        spreadTable[193]=(short)20481;          spreadTable[194]=(short)20484;
        spreadTable[195]=(short)20485;          spreadTable[196]=(short)20496;
        spreadTable[197]=(short)20497;          spreadTable[198]=(short)20500;
        spreadTable[199]=(short)20501;          spreadTable[200]=(short)20544;
        spreadTable[201]=(short)20545;          spreadTable[202]=(short)20548;
        spreadTable[203]=(short)20549;          spreadTable[204]=(short)20560;
        spreadTable[205]=(short)20561;          spreadTable[206]=(short)20564;
        spreadTable[207]=(short)20565;          spreadTable[208]=(short)20736;
        spreadTable[209]=(short)20737;          spreadTable[210]=(short)20740;
        spreadTable[211]=(short)20741;          spreadTable[212]=(short)20752;
        spreadTable[213]=(short)20753;          spreadTable[214]=(short)20756;
        spreadTable[215]=(short)20757;          spreadTable[216]=(short)20800;
        spreadTable[217]=(short)20801;          spreadTable[218]=(short)20804;
        spreadTable[219]=(short)20805;          spreadTable[220]=(short)20816;
        spreadTable[221]=(short)20817;          spreadTable[222]=(short)20820;
        spreadTable[223]=(short)20821;          spreadTable[224]=(short)21504;
        spreadTable[225]=(short)21505;          spreadTable[226]=(short)21508;
        spreadTable[227]=(short)21509;          spreadTable[228]=(short)21520;
        spreadTable[229]=(short)21521;          spreadTable[230]=(short)21524;
        spreadTable[231]=(short)21525;          spreadTable[232]=(short)21568;
        spreadTable[233]=(short)21569;          spreadTable[234]=(short)21572;
        spreadTable[235]=(short)21573;          spreadTable[236]=(short)21584;
        spreadTable[237]=(short)21585;          spreadTable[238]=(short)21588;
        spreadTable[239]=(short)21589;          spreadTable[240]=(short)21760;
        spreadTable[241]=(short)21761;          spreadTable[242]=(short)21764;
        spreadTable[243]=(short)21765;          spreadTable[244]=(short)21776;
        spreadTable[245]=(short)21777;          spreadTable[246]=(short)21780;
        spreadTable[247]=(short)21781;          spreadTable[248]=(short)21824;
        spreadTable[249]=(short)21825;          spreadTable[250]=(short)21828;
        spreadTable[251]=(short)21829;          spreadTable[252]=(short)21840;
        spreadTable[253]=(short)21841;          spreadTable[254]=(short)21844;
        spreadTable[255]=(short)21845;
    }
}
