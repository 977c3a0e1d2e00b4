package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.codec.CryptoCodec;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.interfaces.PointParams;
import com.zalmerix.ecc.scheme.CurveList;

public class ECPublicKeySpec implements ECPublicKey {

    private PointParams point = null; /** the public key value */
    private ECParams params = null; /** can be null */
    /**
     * Version handed to CryptoCodec.getInstance, so it picks the codec used by both the decoding
     * constructor and getEncoded.
     */
    private int codecVersion;
    /**
     * Point format byte choice passed to PointSpec.getEncoded: 2 compressed, 6 hybrid, anything
     * else uncompressed.
     */
    private int pointFormat;

    /** transient for nice serialization (transient data members are not serialized). */
    private transient CryptoCodec codec = null;

    /**
     * builds a new ECPublicKeySpec instance.
     *
     * @param point the public point consisting of [x,y].
     * @param params the [a,b,seed,p,t,gpatx,gpaty,order,h] parameters.
     * @param codecVersion the codec version to use.
     * @param pointFormat the point compression format as defined by the ANSI X9.62 std.
     * @throws IllegalArgumentException when point is null.
     */
    public ECPublicKeySpec(int codecVersion, int pointFormat, PointParams point, ECParams params) {

        this.codecVersion = codecVersion;
        this.pointFormat = pointFormat;
        // The fields above are already set by the time this throws, but the object is never
        // returned.
        if (point == null)
            throw new IllegalArgumentException("parameters cannot be null.");

        this.point = point;
        this.params = params;
    }

    /**
     * builds a new ECPublicKeySpec instance from an encoded public key.
     *
     * @param codecVersion the codec version to use.
     * @param pointFormat the point compression format used when encoding.
     * @param params the curve parameters, can be null.
     * @param encoded the encoded bytes.
     * @param offset the start of the encoding in encoded.
     * @param length the length of the encoding.
     * @throws IllegalArgumentException when the encoding carries full curve parameters.
     */
    public ECPublicKeySpec(int codecVersion, int pointFormat, ECParams params, byte[] encoded, int offset, int length) {

        this.codecVersion = codecVersion;
        this.pointFormat = pointFormat;

        this.params = params;
        String id = null;
        if(params != null)
            id = params.getOID();

        // Mode 2 is the decoding mode; the curve OID is passed only when params carries one,
        // otherwise the codec gets null.
        getCodec().init( 2, (id == null) ? null : new Object[] { id });
        // Element 1 of the result is the curve identifier string and element 2 the raw point
        // bytes.
        Object[] decoded = getCodec().codecToObject( encoded, offset, length, true);

        /** now interpret the output into each class */
        String oid = (String)decoded[1];
        // Explicit curve parameters in the encoding are refused; only named or implicit curves are
        // accepted.
        if(oid.equals("ECParameters"))
            throw new IllegalArgumentException( "cannot decode full params");

        // An implicit curve is the given params, or the configured one when none were given; a
        // named curve wins whenever it differs from the given params or none were given.
        if( oid.equals("ImplicitlyCA") ? (params == null) : !oid.equals(id))
            this.params = CurveList.byName( oid);

        byte[] bytes = (byte[])decoded[2];
        // Must follow the params choice above, since the point is decoded against this.params.
        this.point = new PointSpec( bytes, 0, bytes.length, this.params);
    }

    /** lazily creates the codec. */
    private CryptoCodec getCodec() {

        // The codec is transient, so after deserialization it is rebuilt here on first use.
        if(codec == null) 
            codec = CryptoCodec.getInstance("ECPublicKey", codecVersion);

        return codec;
    }

    public boolean equals(Object o) {
        if(o instanceof ECPublicKeySpec) {
            ECPublicKeySpec other = (ECPublicKeySpec)o;

            // A key built with null params equals only another one without params.
            return point.equals( other.getPoint()) &&
                (params == null ? other.getECParams() == null : params.equals( other.getECParams()));
        }

        return false;
    }

    /**
     * simply returns ECPublicKey per the spec.
     *
     * @return the algorithm name.
     */
    public String getAlgorithm() {
        return "ECPublicKey";
    }

    /** the format reported by the codec. */
    public String getFormat() {
        return getCodec().getFormat();
    }

    /** the public point 'Q'. */
    public PointParams getPoint() {
        return point;
    }

    /** the encoded form of this key. */
    public byte[] getEncoded() {

        // Point bytes come first; the codec then wraps them together with the curve OID.
        byte[] bytes = point.getEncoded( pointFormat);

        String id = null;
        if(params != null)
            id = params.getOID();

        // Mode 1 is the encoding mode, the counterpart of mode 2 used when decoding.
        getCodec().init( 1, (id == null) ? null : new Object[] { id });
        return (byte[])getCodec().codecToObject( bytes, 0, bytes.length, true)[1];
    }

    public byte[] getX() {
        return point.getX();
    }

    public byte[] getY() {
        return point.getY();
    }

    public String toString() {
        // null params are shown as "null".
        return new StringBuffer("[ key: ").append( point.toString()).
            append(" params: ").append( params).
            append(" ] ").toString();
    }

    public ECParams getECParams() {
        return params;
    }
}
