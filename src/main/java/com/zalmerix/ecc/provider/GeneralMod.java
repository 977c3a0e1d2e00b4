/*
 * Wraps a prime-field element from FpIntElement as a Mod, delegating arithmetic to it and
 * returning each result in a new instance, so values are not changed in place. The modulus is
 * fixed once through setModulus on an instance from the public constructor, which then holds zero
 * and serves as a factory through zero, one and fromBytes. pow recodes the exponent into signed
 * digits from the bits of 3·e and e. It groups them into windows through computeWindow and
 * multiplies by odd powers and their inverses from precomputeTable.
 */
package com.zalmerix.ecc.provider;

import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.Mod;
import com.zalmerix.ecc.UnsupportedFFException;
import com.zalmerix.ecc.UnsupportedModException;

import java.math.BigInteger;

public class GeneralMod extends Mod {
    /**
     * Null until setModulus runs on an instance from the public constructor; every operation
     * dereferences it.
     */
    private FF element;

    public GeneralMod() {
    }

    private GeneralMod(FF element) {
        this.element = element;
    }

    /**
     * A modulus that FpIntElement rejects becomes an IllegalArgumentException.
     */
    private GeneralMod(byte[] value, byte[] modulus) {
        FF field = new FpIntElement();

        try {
            field.load(modulus, null);
            this.element = field.fromBytes(value);
        } catch (UnsupportedFFException e) {
            throw new IllegalArgumentException();
        }
    }

    public Mod add(Mod other) {
        return new GeneralMod(this.element.add(this.toGeneralMod(other).element));
    }

    /**
     * Only GeneralMod operands are accepted; any other Mod raises ClassCastException.
     */
    private GeneralMod toGeneralMod(Mod mod) {
        if (mod instanceof GeneralMod) {
            return (GeneralMod) mod;
        } else {
            throw new ClassCastException("incompatible class.");
        }
    }

    // windowed processing of the exponent, using the bits of 3 * exponent against those of exponent
    private Mod windowedPow(BigInteger exponent) {
        // Bit i of 3e against bit i of e gives the non-adjacent-form digit at position i − 1:
        // tripled set with e clear is +1, the reverse is −1. Since 3e and e always share bit 0,
        // the loop stops at bit 1, and an exponent of 0 skips the loop and returns one.
        BigInteger tripled = exponent.multiply(BigInteger.valueOf(3L));
        Mod[] table = this.precomputeTable(this);
        int[] window = new int[]{-1, -1};
        Mod result = this.one();

        for (int bit = tripled.bitLength() - 1; bit >= 1; --bit) {
            // A new window is looked up only when none is pending; window[1] counts the squarings
            // left before its entry is multiplied in.
            if (window[1] < 0) {
                this.computeWindow(bit, exponent, tripled, window);
            }

            // For exponent 7, tripled is 10101 in binary: bit 4 yields index 3 (base⁷) with count
            // 3, so the multiply happens after the squaring at bit 1, giving base⁷.
            result = result.square();
            if (window[1] == 0) {
                result = result.multiply(table[window[0]]);
            }

            --window[1];
        }

        return result;
    }

    public boolean equals(Object other) {
        return other instanceof GeneralMod ? this.element.equals(((GeneralMod) other).element) : false;
    }

    public Mod pow(BigInteger exponent) {
        return this.windowedPow(exponent);
    }

    public Mod zero() {
        return new GeneralMod(this.element.zeroElement());
    }

    public Mod fromBytes(byte[] bytes) {
        return new GeneralMod(this.element.fromBytes(bytes));
    }

    /**
     * Sets window[0] to the table index and window[1] to the number of bits until it is applied;
     * both are -1 when the bit at the given position does not start a window.
     */
    protected void computeWindow(int bit, BigInteger exponent, BigInteger tripled, int[] window) {
        // Positions below zero are read as clear because BigInteger.testBit throws
        // ArithmeticException for a negative index.
        boolean tripledBit = tripled.testBit(bit);
        boolean exponentBit = exponent.testBit(bit);
        boolean tripledBit2;
        boolean exponentBit2;
        if (bit - 2 < 0) {
            tripledBit2 = false;
            exponentBit2 = false;
        } else {
            tripledBit2 = tripled.testBit(bit - 2);
            exponentBit2 = exponent.testBit(bit - 2);
        }

        boolean tripledBit3;
        boolean exponentBit3;
        if (bit - 3 < 0) {
            tripledBit3 = false;
            exponentBit3 = false;
        } else {
            tripledBit3 = tripled.testBit(bit - 3);
            exponentBit3 = exponent.testBit(bit - 3);
        }

        // Indices 0 to 4 come from tripled set with exponent clear, and 5 to 9 from the reverse.
        // This matches precomputeTable, where 5 to 9 are the inverses of 0 to 4.
        if (tripledBit && !exponentBit) {
            // A +1 here and +1 two positions lower is 4 + 1 = 5 relative to the lower position, so
            // base⁵ is applied after two more squarings; +1 then −1 gives 3. Three positions lower
            // gives 8 ± 1, that is 9 or 7.
            if (tripledBit2 && !exponentBit2) {
                window[0] = 2;
                window[1] = 2;
            } else if (!tripledBit2 && exponentBit2) {
                window[0] = 1;
                window[1] = 2;
            } else if (tripledBit3 && !exponentBit3) {
                window[0] = 4;
                window[1] = 3;
            } else if (!tripledBit3 && exponentBit3) {
                window[0] = 3;
                window[1] = 3;
            } else {
                // A lone +1: base is multiplied right after this bit's squaring.
                window[0] = 0;
                window[1] = 0;
            }
        } else if (!tripledBit && exponentBit) {
            // Mirrors the positive case with negated digits, so −5, −3, −9, −7 and −1 map to the
            // inverse entries.
            if (!tripledBit2 && exponentBit2) {
                window[0] = 7;
                window[1] = 2;
            } else if (tripledBit2 && !exponentBit2) {
                window[0] = 6;
                window[1] = 2;
            } else if (!tripledBit3 && exponentBit3) {
                window[0] = 9;
                window[1] = 3;
            } else if (tripledBit3 && !exponentBit3) {
                window[0] = 8;
                window[1] = 3;
            } else {
                window[0] = 5;
                window[1] = 0;
            }
        } else {
            // A zero digit: nothing is multiplied and the next bit starts a fresh lookup.
            window[0] = -1;
            window[1] = -1;
        }

    }

    /**
     * Allowed once; a second call or a rejected modulus raises UnsupportedModException, and
     * afterwards the instance holds zero.
     */
    public void setModulus(byte[] modulus) throws UnsupportedModException {
        if (this.element != null) {
            throw new UnsupportedModException("already initialized.");
        } else {
            FF field = new FpIntElement();

            try {
                field.load(modulus, null);
                this.element = field.zeroElement();
            } catch (UnsupportedFFException e) {
                throw new UnsupportedModException();
            }
        }
    }

    public Mod invert() {
        return new GeneralMod(this.element.invert());
    }

    /**
     * Entries 0 to 4 are base followed by repeated products with squared. Entries 5 to 9 invert
     * them in the same order, matching the indices from computeWindow.
     */
    protected Mod[] precomputeTable(GeneralMod base) {
        // Only odd powers are needed, since every window value (±1, 4 ± 1, 8 ± 1) is odd; the odd
        // powers cost one squaring and four multiplications.
        Mod[] table = new GeneralMod[10];
        Mod squared = base.multiply(base);
        table[0] = base;
        table[1] = base.multiply(squared);
        table[2] = table[1].multiply(squared);
        table[3] = table[2].multiply(squared);
        table[4] = table[3].multiply(squared);
        table[5] = table[0].invert();
        table[6] = table[1].invert();
        table[7] = table[2].invert();
        table[8] = table[3].invert();
        table[9] = table[4].invert();
        return table;
    }

    public Mod multiply(Mod other) {
        return new GeneralMod(this.element.multiply(this.toGeneralMod(other).element));
    }

    public Mod one() {
        return new GeneralMod(this.element.one());
    }

    public Mod square() {
        return new GeneralMod(this.element.square());
    }

    public Mod addElement(Mod other) {
        return new GeneralMod(this.element.add(this.toGeneralMod(other).element));
    }

    public BigInteger toBigInteger() {
        return this.element.toBigInteger();
    }

    public byte[] toBytes() {
        return this.element.toBytes();
    }

    public String toString() {
        return this.element.toString();
    }

    public Mod zeroElement() {
        return new GeneralMod(this.element.zero());
    }
}
