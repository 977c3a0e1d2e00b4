/*
 * Implements a JCA key factory for DSA. It turns DSAPublicKeySpec and DSAPrivateKeySpec into the
 * nested key classes, turns any DSA key back into the matching spec, and converts other DSA key
 * implementations into the nested classes. Each nested key holds its key value plus its own
 * DSAParamsImpl copy of P, Q and G, taken from the key or spec it was built from. Encoding is
 * delegated to the imported PKIX key classes and is refused when the shared SystemConfig format is
 * 10.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.system.SystemConfig;
import com.trustpoint.security.provider.DSAPKIXPrivateKeyImpl;
import com.trustpoint.security.provider.DSAPKIXPublicKeyImpl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class DSAKeyFactorySpi extends KeyFactorySpi
{
    protected PrivateKey engineGeneratePrivate(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // Only DSAPrivateKeySpec is accepted; any other spec, including a public one, is rejected
        // with its class name in the message.
        if (keyspec instanceof DSAPrivateKeySpec)
            return new DSAPrivateKeyImpl((DSAPrivateKeySpec)keyspec);
        else
            throw new InvalidKeySpecException((new StringBuffer("does not support ")).append(keyspec.getClass().getName()).toString());
    }

    protected PublicKey engineGeneratePublic(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // Only DSAPublicKeySpec is accepted here; a private spec is rejected like any other class.
        if (keyspec instanceof DSAPublicKeySpec)
            return new DSAPublicKeyImpl((DSAPublicKeySpec)keyspec);
        else
            throw new InvalidKeySpecException((new StringBuffer("does not support ")).append(keyspec.getClass().getName()).toString());
    }

    protected KeySpec engineGetKeySpec(Key key, Class specClass)
        throws InvalidKeySpecException
    {
        // The public branch runs only when the requested class is DSAPublicKeySpec or a supertype
        // of it. A public key asked for a private spec falls through the next test and ends in the
        // exception below.
        if ((key instanceof DSAPublicKey) && publicKeySpecClass.isAssignableFrom(specClass))
        {
            DSAPublicKey dsapublickey = (DSAPublicKey)key;
            DSAParams dsaparams = dsapublickey.getParams();
            // The spec is rebuilt from Y and the key's P, Q and G, so the key's getParams must
            // return a non-null object here.
            return new DSAPublicKeySpec(dsapublickey.getY(), dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
        }
        if ((key instanceof DSAPrivateKey) && privateKeySpecClass.isAssignableFrom(specClass))
        {
            DSAPrivateKey dsaprivatekey = (DSAPrivateKey)key;
            DSAParams dsaparams1 = dsaprivatekey.getParams();
            // The private spec carries X, the secret value, together with the same three domain
            // values.
            return new DSAPrivateKeySpec(dsaprivatekey.getX(), dsaparams1.getP(), dsaparams1.getQ(), dsaparams1.getG());
        }
        else
        {
            throw new InvalidKeySpecException((new StringBuffer("do not support ")).append(key.getClass().getName()).toString());
        }
    }

    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        // Keys that are already one of the nested classes come back unchanged. Other DSAPrivateKey
        // or DSAPublicKey implementations are copied into new nested instances, and anything else
        // is rejected.
        if (key instanceof DSAPrivateKeyImpl)
            return key;
        if (key instanceof DSAPublicKeyImpl)
            return key;
        if (key instanceof DSAPrivateKey)
            return new DSAPrivateKeyImpl((DSAPrivateKey)key);
        if (key instanceof DSAPublicKey)
            return new DSAPublicKeyImpl((DSAPublicKey)key);
        else
            throw new InvalidKeyException((new StringBuffer("invalid key")).append(key.getClass().getName()).toString());
    }

    /**
     * Class objects that engineGetKeySpec compares with the caller's requested spec class; the
     * static block below sets each of them once.
     */
    private static final Class privateKeySpecClass;
    private static final Class publicKeySpecClass;

    static 
    {
        privateKeySpecClass = DSAPrivateKeySpec.class;
        publicKeySpecClass = DSAPublicKeySpec.class;
    }

    /**
     * Holder of the DSA domain values P (prime), Q (subprime) and G (generator) copied out of a
     * key or spec. The fields have no setters, so the values stay as constructed.
     */
    static class DSAParamsImpl
        implements DSAParams
    {
        public BigInteger getG()
        {
            return generator;
        }

        public BigInteger getP()
        {
            return prime;
        }

        public BigInteger getQ()
        {
            return subprime;
        }

        public String toString()
        {
            // Prints all three values in hexadecimal; for example, a prime of 23 appears as "P:
            // 17".
            return (new StringBuffer("[ P: ")).append(prime.toString(16)).append(" Q: ").append(subprime.toString(16)).append(" G: ").append(generator.toString(16)).append(" ]").toString();
        }

        private DSAParamsImpl()
        {
        }

        protected DSAParamsImpl(BigInteger p, BigInteger q, BigInteger g)
        {
            prime = p;
            subprime = q;
            generator = g;
        }

        private BigInteger prime;
        private BigInteger subprime;
        private BigInteger generator;
    }


    /**
     * DSA private key holding X and its own DSAParamsImpl. Both constructors copy P, Q and G into
     * a fresh DSAParamsImpl rather than keeping the caller's object.
     */
    static class DSAPrivateKeyImpl
        implements DSAPrivateKey
    {

        public String getAlgorithm()
        {
            return "DSA";
        }

        public byte[] getEncoded()
        {
            // Format 10 is the configuration value that ECAlgParamsSpi treats as raw format; in
            // that case no encoding is produced and the call throws. Otherwise the bytes come from
            // the imported PKIX private key class built from params and X.
            if (SystemConfig.getConfig().getFormat() == 10)
                throw new IllegalStateException("need Trustpoint toolkit.");
            else
                return (new DSAPKIXPrivateKeyImpl(params, privateValue)).getEncoded();
        }

        public String getFormat()
        {
            // Returns PKCS#8 regardless of the configured format, even when getEncoded would
            // throw.
            return "PKCS#8";
        }

        public DSAParams getParams()
        {
            return params;
        }

        public BigInteger getX()
        {
            return privateValue;
        }

        public String toString()
        {
            // Only the parameters are printed; the private value X is left out of the string.
            return (new StringBuffer("[ Private key, Parameters: ")).append(params.toString()).append(" ]").toString();
        }

        private BigInteger privateValue;
        private DSAParamsImpl params;

        private DSAPrivateKeyImpl()
        {
        }

        protected DSAPrivateKeyImpl(DSAPrivateKey dsaprivatekey)
        {
            privateValue = dsaprivatekey.getX();
            DSAParams dsaparams = dsaprivatekey.getParams();
            // The source key's params object is not kept; its three values are copied into a new
            // DSAParamsImpl.
            params = new DSAParamsImpl(dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
        }

        protected DSAPrivateKeyImpl(DSAPrivateKeySpec dsaprivatekeyspec)
        {
            privateValue = dsaprivatekeyspec.getX();
            params = new DSAParamsImpl(dsaprivatekeyspec.getP(), dsaprivatekeyspec.getQ(), dsaprivatekeyspec.getG());
        }
    }


    /**
     * DSA public key holding Y and its own DSAParamsImpl, built the same way as the private key
     * class.
     */
    static class DSAPublicKeyImpl
        implements DSAPublicKey
    {

        public String getAlgorithm()
        {
            return "DSA";
        }

        public byte[] getEncoded()
        {
            // The same format 10 check as the private key applies; otherwise the encoding comes
            // from the imported PKIX public key class built from params and Y.
            if (SystemConfig.getConfig().getFormat() == 10)
                throw new IllegalStateException("need Trustpoint toolkit.");
            else
                return (new DSAPKIXPublicKeyImpl(params, publicValue)).getEncoded();
        }

        public String getFormat()
        {
            // Returns X.509 regardless of the configured format.
            return "X.509";
        }

        public DSAParams getParams()
        {
            return params;
        }

        public BigInteger getY()
        {
            return publicValue;
        }

        public String toString()
        {
            // Unlike the private key, the public value Y is included, in hexadecimal, ahead of the
            // parameters.
            return (new StringBuffer("[ Public key: ")).append(publicValue.toString(16)).append(" Parameters: ").append(params.toString()).append(" ]").toString();
        }

        private BigInteger publicValue;
        private DSAParamsImpl params;

        private DSAPublicKeyImpl()
        {
        }

        protected DSAPublicKeyImpl(DSAPublicKey dsapublickey)
        {
            publicValue = dsapublickey.getY();
            DSAParams dsaparams = dsapublickey.getParams();
            params = new DSAParamsImpl(dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
        }

        protected DSAPublicKeyImpl(DSAPublicKeySpec dsapublickeyspec)
        {
            publicValue = dsapublickeyspec.getY();
            params = new DSAParamsImpl(dsapublickeyspec.getP(), dsapublickeyspec.getQ(), dsapublickeyspec.getG());
        }
    }

}
