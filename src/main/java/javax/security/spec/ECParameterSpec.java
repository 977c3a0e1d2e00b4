package javax.security.spec;

import javax.security.interfaces.ECParams;

/**
 * Elliptic curve domain parameters: the field (a prime p, or a degree m with its reduction
 * basis), the coefficients a and b, the base point (gx, gy), its order n and the cofactor h. The
 * OID names the curve when it is a named one (may be null).
 */
public class ECParameterSpec implements ECParams {

    private final byte[] prime;
    private final int m;
    private final int[] basis;
    private final byte[] a, b, seed, gx, gy, order;
    private final int cofactor;
    private final String oid;

    /** a curve over GF(p). */
    public ECParameterSpec(byte[] prime, byte[] a, byte[] b, byte[] seed, byte[] gx, byte[] gy,
                           byte[] order, int cofactor, String oid) {
        this(prime, 0, null, a, b, seed, gx, gy, order, cofactor, oid);
    }

    /** a curve over GF(2^m); basis holds none, one or three reduction exponents. */
    public ECParameterSpec(int m, int[] basis, byte[] a, byte[] b, byte[] seed, byte[] gx, byte[] gy,
                           byte[] order, int cofactor, String oid) {
        this(null, m, basis, a, b, seed, gx, gy, order, cofactor, oid);
    }

    /**
     * The public constructors pick the field: a prime with m 0 and no basis, or a null prime with
     * m and basis. Arrays are stored without copying.
     */
    private ECParameterSpec(byte[] prime, int m, int[] basis, byte[] a, byte[] b, byte[] seed,
                            byte[] gx, byte[] gy, byte[] order, int cofactor, String oid) {
        this.prime = prime;
        this.m = m;
        this.basis = basis;
        this.a = a;
        this.b = b;
        this.seed = seed;
        this.gx = gx;
        this.gy = gy;
        this.order = order;
        this.cofactor = cofactor;
        this.oid = oid;
    }

    /** the prime p, or null for a binary field. */
    public byte[] getPrime() {
        return prime;
    }

    /** the degree m of a binary field, or 0 for a prime field. */
    public int getM() {
        return m;
    }

    /**
     * Null for a prime field; for a binary field none, one or three exponents, as given.
     */
    public int[] getBasis() {
        return basis;
    }

    public byte[] getA() {
        return a;
    }

    public byte[] getB() {
        return b;
    }

    public byte[] getSeed() {
        return seed;
    }

    public byte[] getGx() {
        return gx;
    }

    public byte[] getGy() {
        return gy;
    }

    public byte[] getOrder() {
        return order;
    }

    public int getCofactor() {
        return cofactor;
    }

    /**
     * Null when the curve is not a named one.
     */
    public String getOID() {
        return oid;
    }
}
