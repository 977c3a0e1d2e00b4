/*
 * Holds an EC private value with its curve parameters and converts it to and from an encoded form
 * through a CryptoCodec fetched lazily for the stored codec version. The decoding constructor runs
 * the encoded bytes through the codec, rejects explicit parameters and picks the curve from the
 * decoded identifier. getEncoded runs the codec with the curve OID. Equality and hashing go by the
 * numeric value of the private bytes.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.codec.CryptoCodec;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.scheme.CurveList;

/**
 * Counterpart of ECPublicKeySpec: holds the private value of an EC key and encodes it as PKCS#8.
 */
public class ECPrivateKeySpec implements ECPrivateKey {

    private byte[] exp;
    private ECParams params;
    private int codecVersion;
    /**
     * Created on first use by getCodec and shared by decoding and encoding, so init is called
     * before each use.
     */
    private transient CryptoCodec codec = null;

    public ECPrivateKeySpec(int codecVersion, byte[] exp, ECParams params) {
        if (exp == null)
            throw new IllegalArgumentException("parameters cannot be null.");
        this.codecVersion = codecVersion;
        this.exp = exp;
        this.params = params;
    }

    /**
     * builds a new ECPrivateKeySpec instance from an encoded private key; an encoded curve name
     * wins over params and an implicit curve keeps them, as in ECPublicKeySpec.
     */
    public ECPrivateKeySpec(int codecVersion, ECParams params, byte[] encoded, int offset, int length) {
        this.codecVersion = codecVersion;
        this.params = params;
        String id = (params == null) ? null : params.getOID();
        getCodec().init(2, (id == null) ? null : new Object[]{id});
        Object[] decoded = getCodec().codecToObject(encoded, offset, length, true);
        String oid = (String) decoded[1];
        if (oid.equals("ECParameters"))
            throw new IllegalArgumentException("cannot decode full params");
        // Example: params with OID "1.3.132.0.1" and a decoded "1.3.132.0.7" give the curve looked
        // up by that name, while a matching OID keeps params. When params is null, id is null, so
        // any identifier other than "ImplicitlyCA" is looked up.
        if (oid.equals("ImplicitlyCA") ? (params == null) : !oid.equals(id))
            this.params = CurveList.byName(oid);
        this.exp = (byte[]) decoded[2];
    }

    private CryptoCodec getCodec() {
        if (codec == null)
            codec = CryptoCodec.getInstance("ECPrivateKey", codecVersion);
        return codec;
    }

    public boolean equals(Object o) {
        if (o instanceof ECPrivateKeySpec) {
            ECPrivateKeySpec other = (ECPrivateKeySpec) o;
            // Compared as unsigned integers, so a value with an extra leading zero byte equals one
            // without; params must be equal or both null. hashCode uses only exp, which agrees
            // with this.
            return new java.math.BigInteger(1, exp).equals(new java.math.BigInteger(1, other.exp))
                    && (params == null ? other.params == null : params.equals(other.params));
        }
        return false;
    }

    public int hashCode() {
        return new java.math.BigInteger(1, exp).hashCode();
    }

    public String getAlgorithm() {
        return "ECPrivateKey";
    }

    public String getFormat() {
        return getCodec().getFormat();
    }

    public byte[] getEncoded() {
        String id = (params == null) ? null : params.getOID();
        getCodec().init(1, (id == null) ? null : new Object[]{id});
        // The codec returns an array whose second element is the encoded key.
        return (byte[]) getCodec().codecToObject(exp, 0, exp.length, true)[1];
    }

    public byte[] getExp() {
        return exp;
    }

    public ECParams getECParams() {
        return params;
    }
}
