/*
 * Backs AlgorithmParameters for elliptic curves. It holds one ECParams curve, which engineInit
 * sets from a spec, an OID or an encoding, and it exports that curve as a spec or as encoded
 * bytes. Encoding and decoding go through the CryptoCodec registered under ECParams, and both
 * refuse to run when rawFormat is true. engineGetEncoded caches the last encoding together with
 * its format name, so a repeated request for the same format skips the codec. engineInit must run
 * before any getter, because every getter reads params.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.codec.CryptoCodec;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.F2mParams;
import com.zalmerix.ecc.interfaces.FpParams;
import com.zalmerix.ecc.system.SystemConfig;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.spec.CurveOIDParameterSpec;

/**
 * The class to instantiate an algorithm parameters
 * object for elliptic curve algorithms.
 *
 * In raw format, encoding and decoding
 * of the parameters are not supported.
 */
public final class ECAlgParamsSpi extends AlgorithmParametersSpi
{

    //true if using raw format
    private boolean rawFormat;


    public ECAlgParamsSpi()
    {
        super();
        // The format and point-compression settings are read from SystemConfig once, at
        // construction, so later configuration changes do not affect this instance.
        rawFormat = (SystemConfig.getConfig().getFormat() == 10) ? true : false;
        ptCompression = SystemConfig.getConfig().getPtCompression();
        curveName = SystemConfig.getConfig().getCurve();
    }


    protected byte[] engineGetEncoded()
        throws IOException
    {
        // A null format selects the default, which is the named-curve encoding.
        return engineGetEncoded(null);
    }

    protected byte[] engineGetEncoded(String format)
        throws IOException
    {
        if (rawFormat)
            throw new IllegalStateException("method non-functional in raw format");
        //default encoding format is the named curve
        if (format == null) format = "namedCurve";
        // The cached bytes are reused only when the requested format equals encodedFormat;
        // otherwise the codec runs again and its result replaces the cache.
        if (encoded == null || !format.equals(encodedFormat))
            try
            {
                CryptoCodec cryptocodec = CryptoCodec.getInstance("ECParams", 11);
                // ImplicitlyCA encodes no curve data, so the codec is initialized with no
                // arguments.
                if (format.equals("ImplicitlyCA"))
                {
                    cryptocodec.init(1, null);
                } else
                if (format.equals("namedCurve"))
                {
                    String oid = params.getOID();
                    // A curve without an OID cannot be written as a named curve, so it fails with
                    // an IOException.
                    if (oid == null)
                        throw new IOException("curve does not have an OID to encode");
                    cryptocodec.init(1, new Object[] {
                        oid
                    });
                } else
                if (format.equals("ECParameters"))
                {
                    Object args[];
                    // For full parameters, slot 0 is a field-type tag (1 for a prime field, 2 for
                    // a binary field) and slots 1 to 6 are filled the same way for both field
                    // types. Slot 7 holds the prime for a prime field, or the field size for a
                    // binary field.
                    if (params instanceof FpParams)
                    {
                        args = new Object[8];
                        args[0] = new Integer(1);
                        args[7] = ((FpParams)params).getPrime();
                    } else
                    {
                        int basisType = ((F2mParams)params).basisType();
                        int basis[] = ((F2mParams)params).getBasis();
                        // Binary fields add a basis tag and its values after slot 7. Basis type 0
                        // gives 9 slots with tag 1, type 1 gives 10 slots with tag 2 and basis[0],
                        // and any other type gives 12 slots with tag 3 and basis[0..2]. For
                        // example, type 1 with basis {37} ends args with 2, 37.
                        if (basisType == 0)
                        {
                            args = new Object[9];
                            args[8] = new Integer(1);
                        } else
                        if (basisType == 1)
                        {
                            args = new Object[10];
                            args[8] = new Integer(2);
                            args[9] = new Integer(basis[0]);
                        } else
                        {
                            args = new Object[12];
                            args[8] = new Integer(3);
                            args[9] = new Integer(basis[0]);
                            args[10] = new Integer(basis[1]);
                            args[11] = new Integer(basis[2]);
                        }
                        args[0] = new Integer(2);
                        args[7] = new Integer(params.getSize());
                    }
                    args[1] = params.getA();
                    args[2] = params.getB();
                    args[3] = params.getSeed();
                    // The base point is encoded using the point-compression setting read at
                    // construction.
                    args[4] = params.getPoint().getEncoded(ptCompression);
                    args[5] = params.getPointOrder();
                    args[6] = new Integer(params.getCofactor());
                    cryptocodec.init(1, args);
                } else
                {
                    throw new IOException("format unrecognized");
                }
                // The encoded bytes are returned in the second slot of the codec's result array.
                Object result[] = cryptocodec.codecToObject(null, true);
                encoded = (byte[])result[1];
                encodedFormat = format;
            }
            catch (RuntimeException runtimeexception)
            {
                // Argument and state errors from the codec become IOException, which is what this
                // method declares; any other runtime exception passes through unchanged.
                if ((runtimeexception instanceof IllegalArgumentException) || (runtimeexception instanceof IllegalStateException))
                    throw new IOException(runtimeexception.getMessage());
                else
                    throw runtimeexception;
            }
        // A copy is returned so that callers cannot alter the cached encoding.
        byte copy[] = new byte[encoded.length];
        System.arraycopy(encoded, 0, copy, 0, copy.length);
        return copy;
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
        throws InvalidParameterSpecException
    {
        AlgorithmParameterSpec algorithmparameterspec;
        // A request for the javax ECParameterSpec gets a converted spec, and CurveOIDParameterSpec
        // gets the curve's OID. Any other class is offered the ECParams object itself, and the
        // isInstance test below rejects a mismatch.
        if (ecParameterSpecClass.isAssignableFrom(specClass))
            algorithmparameterspec = CurveList.toECParameterSpec(params, true);
        else
        if (curveOIDParameterSpecClass.isAssignableFrom(specClass))
            algorithmparameterspec = new CurveOIDParameterSpec(params.getOID());
        else
            algorithmparameterspec = (AlgorithmParameterSpec)params;
        if (specClass.isInstance(algorithmparameterspec))
            return algorithmparameterspec;
        else
            throw new InvalidParameterSpecException((new StringBuffer("specification class: ")).append(specClass.getName()).append(" incompatible with our parameter class").toString());
    }

    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidParameterSpecException
    {
        // A javax ECParams is converted through CurveList first. Only after that is a com.zalmerix
        // ECParams accepted as it is.
        if (algorithmparameterspec instanceof javax.security.interfaces.ECParams)
            params = CurveList.toECParams((javax.security.interfaces.ECParams)algorithmparameterspec);
        else
        if (algorithmparameterspec instanceof CurveOIDParameterSpec)
            params = CurveList.byOID(((CurveOIDParameterSpec)algorithmparameterspec).getOID());
        else
        if (algorithmparameterspec instanceof ECParams)
            params = (ECParams)algorithmparameterspec;
        else
            throw new InvalidParameterSpecException("curve specification class unknown.");
    }

    protected void engineInit(byte encodedParams[])
        throws IOException
    {
        engineInit(encodedParams, null);
    }

    protected void engineInit(byte encodedParams[], String format)
        throws IOException
    {
        if (rawFormat)
            throw new IllegalStateException("method non-functional in raw format");
        if (encodedParams == null)
            throw new IOException("params is null!");
        try
        {
            CryptoCodec cryptocodec = CryptoCodec.getInstance("ECParams", 11);
            cryptocodec.init(2, null);
            // The format name is ignored. The decoded content decides the curve.
            Object decoded[] = cryptocodec.codecToObject(encodedParams, 0, encodedParams.length, true);
            // The second element of the decoded array names the curve. ImplicitlyCA is looked up
            // by name, ECParameters is rejected, and any other string is treated as an OID.
            String curve = (String)decoded[1];
            if (curve.equals("ImplicitlyCA"))
                params = CurveList.byName(curve);
            else
            if (curve.equals("ECParameters"))
                throw new IOException("No support for encoding of full params");
            else
                params = CurveList.byOID(curve);
        }
        catch (RuntimeException runtimeexception)
        {
            if ((runtimeexception instanceof IllegalArgumentException) || (runtimeexception instanceof IllegalStateException))
                throw new IOException(runtimeexception.getMessage());
            else
                throw runtimeexception;
        }
    }

    protected String engineToString()
    {
        // Relies on engineInit having set params.
        return params.toString();
    }

    private ECParams params;
    /**
     * Result of the last successful encode, paired with encodedFormat; it stays null until the
     * first encode.
     */
    private byte encoded[];
    private String encodedFormat;
    private int ptCompression;
    private String curveName;
    /**
     * Class objects that engineGetParameterSpec compares with the caller's requested spec class.
     */
    private static Class ecParameterSpecClass = javax.security.spec.ECParameterSpec.class;
    private static Class curveOIDParameterSpecClass = CurveOIDParameterSpec.class;

}
