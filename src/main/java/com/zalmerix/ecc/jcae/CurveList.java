/*
 * Gives the provider classes one place to look up named curves and to convert between the
 * library's ECParams and the javax ECParameterSpec. The three lookups forward unchanged to the
 * scheme package's class of the same simple name. toECParameterSpec picks the prime or binary
 * constructor by the runtime type of its argument, and toECParams picks the matching library spec
 * by whether a prime is present.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.interfaces.PointParams;
import com.zalmerix.ecc.spec.F2mParameterSpec;
import com.zalmerix.ecc.spec.FpParameterSpec;

import javax.security.spec.ECParameterSpec;

/**
 * The named-curve catalogue for the SPIs, and the conversions between the library's ECParams and
 * the javax.security EC parameter spec.
 */
final class CurveList {

    /**
     * Private, so the class only serves its static methods.
     */
    private CurveList() {
    }

    static ECParams byName(String name) {
        return com.zalmerix.ecc.scheme.CurveList.byName(name);
    }

    static ECParams byOID(String oid) {
        return com.zalmerix.ecc.scheme.CurveList.byOID(oid);
    }

    static ECParams bySize(int size, int type) {
        return com.zalmerix.ecc.scheme.CurveList.bySize(size, type);
    }

    /** the javax form of p; the flag is carried for the callers, which all pass true. */
    static ECParameterSpec toECParameterSpec(ECParams p, boolean full) {
        PointParams g = p.getPoint();
        if (p instanceof FpParams)
            return new ECParameterSpec(((FpParams) p).getPrime(), p.getA(), p.getB(), p.getSeed(),
                    g.getX(), g.getY(), p.getPointOrder(), p.getCofactor(), p.getOID());
        // Anything that is not FpParams is cast to F2mParams here, so any other ECParams type
        // throws ClassCastException.
        return new ECParameterSpec(p.getSize(), ((F2mParams) p).getBasis(), p.getA(), p.getB(),
                p.getSeed(), g.getX(), g.getY(), p.getPointOrder(), p.getCofactor(), p.getOID());
    }

    static ECParams toECParams(javax.security.interfaces.ECParams params) {
        ECParameterSpec s = (ECParameterSpec) params;
        // A null prime sends the spec to the F2m branch, which reads m and the basis instead.
        if (s.getPrime() != null)
            return new FpParameterSpec(s.getA(), s.getB(), s.getSeed(), s.getGx(), s.getGy(),
                    s.getOrder(), s.getCofactor(), s.getPrime(), s.getOID(), s.getOID());
        return new F2mParameterSpec(s.getA(), s.getB(), s.getSeed(), s.getGx(), s.getGy(),
                s.getOrder(), s.getCofactor(), s.getM(), s.getBasis(), s.getOID(), s.getOID());
    }
}
