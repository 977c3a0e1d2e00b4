/*
 * Holds the parameters of a curve over GF(2^m) by passing the curve values to FFParameterSpec and
 * keeping up to three basis exponents of its own, with -1 marking an unset one. The constructors
 * differ only in how the basis arrives: none, one value, three values or an array. basisType and
 * getBasis report which values are set, and equals and toString add them to the inherited curve
 * values.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.util.Conversion;

/**
 * F2mParameterSpec holds all values for a curve over the field GF(2^m).
 *
 */
public class F2mParameterSpec extends FFParameterSpec 
    implements F2mParams {

    /**
     * PointSpec.getFactory reads these through getBasis and passes each to the F2M field factory
     * as four big-endian bytes.
     */
    private int basisK1;
    private int basisK2;
    private int basisK3;

    public F2mParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                            byte[] po, int cf, int size, int basisK1, int basisK2, int basisK3,
                            String ecType, String oid) {

        super(a, b, seed, gPatX, gPatY, po, cf, size, ecType, oid);

        this.basisK1 = -1;
        this.basisK2 = -1;
        this.basisK3 = -1;

        // The values are stored as given, -1 included, so passing k1 with k2 = -1 reads back as a
        // one-value basis.
        this.basisK1 = basisK1;
        this.basisK2 = basisK2;
        this.basisK3 = basisK3;
    }


    public F2mParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                            byte[] po, int cf, int size, int basisK1,
                            String ecType, String oid) {

        this(a, b, seed, gPatX, gPatY, po, cf, size, basisK1, -1, -1, ecType, oid);
    }


    public F2mParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                            byte[] po, int cf, int size, String ecType, String oid) {

        this(a, b, seed, gPatX, gPatY, po, cf, size, -1, -1, -1, ecType, oid);
    }

    
    public F2mParameterSpec(byte[] a, byte[] b, byte[] seed, byte[] gPatX, byte[] gPatY,
                            byte[] po, int cf, int size, int[] basisK, 
                            String ecType, String oid) {

        super(a, b, seed, gPatX, gPatY, po, cf, size, ecType, oid);

        /** -1 marks an unset basis value */
        this.basisK1 = -1;
        this.basisK2 = -1;
        this.basisK3 = -1;
        // A null array leaves all three unset (basisType 0); length 1 fills k1 only, length 3
        // fills all three, and any other length, including 0 or 2, is rejected.
        if(basisK != null) {
            if( basisK.length == 1)
                this.basisK1 = basisK[ 0];
            else if( basisK.length == 3) {
                this.basisK1 = basisK[ 0];
                this.basisK2 = basisK[ 1];
                this.basisK3 = basisK[ 2];
            } else {
                throw new IllegalArgumentException("basis not recognized");
            }
        }
    }


    /** 0 = no basis values, 1 = one basis value, 2 = three basis values */
    public int basisType() {

        // Only k1 and k2 are tested, so k3 never affects the result: for example k1 = 5, k2 = -1,
        // k3 = 7 gives type 1.
        if( basisK1 == -1)
            return 0;

        if(basisK2 == -1)
            return 1;

        return 2;
    }


    public boolean equals(Object o) {

        if(o instanceof F2mParameterSpec) {

            F2mParameterSpec other = (F2mParameterSpec)o;

            boolean sameCurve = super.equals(o);
            boolean sameSize = (getSize() == other.getSize());

            // The non-short-circuit & evaluates every comparison; unset basis values match only
            // other unset ones, both being -1.
            if(sameCurve & sameSize & (((basisK1 == other.basisK1) & 
                                (basisK2 == other.basisK2) & 
                                (basisK3 == other.basisK3)))) {
                return true;
            }else
                return false;
        }

        return false;
    }


    public int[] getBasis() {
        // Returns a new array on each call, so callers can't change the stored values through it;
        // type 0 gives null rather than an empty array.
        switch( basisType()) {
            case 0:
                return null;
            case 1:
                return new int[] { basisK1 };
            default:
                return new int[] { basisK1, basisK2, basisK3 };
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[ FieldType: F2m").append(
            " curveAtA: ").append( Conversion.OS2Hex( a, 8)).append( 
            " curveAtB: ").append( Conversion.OS2Hex( b, 8)).append( 
            " seed: ").append( (seed == null) ? "NULL" : Conversion.OS2Hex( seed, 8)).append(
            " baseAtX: ").append( Conversion.OS2Hex( GPatX, 8)).append(
            " baseAtY: ").append( Conversion.OS2Hex( GPatY, 8)).append(
            " order: ").append( Conversion.OS2Hex( po, 8)).append(
            " cf: ").append( Integer.toString(cf)).append(
            " size: ").append( Integer.toString( getSize())).append(
            " basis: ").append( 
            " k: ").append( (basisK1 == -1) ? "NULL " : Integer.toString( basisK1)).append(
            " k2: ").append( (basisK2 == -1) ? "NULL " : Integer.toString( basisK2)).append(
            " k3: ").append( (basisK3 == -1) ? "NULL " : Integer.toString( basisK3)).append(
            " ]");

        return sb.toString();
    }
}
