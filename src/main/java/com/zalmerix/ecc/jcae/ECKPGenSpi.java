/*
 * Generates elliptic-curve key pairs with the KEYGEN CryptoTransform. The results are wrapped in
 * this package's ECPublicKey and ECPrivateKey, using the format and point-compression settings
 * read from SystemConfig at construction. initialize chooses the curve and random source and
 * initializes the transform. generateKeyPair fills in defaults and initializes the transform first
 * when that has not yet been done.
 */
package com.zalmerix.ecc.jcae;

import static com.zalmerix.ecc.scheme.CurveList.F2MCURVE;
import static com.zalmerix.ecc.scheme.CurveList.FPCURVE;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public final class ECKPGenSpi extends KeyPairGenerator
{

    public ECKPGenSpi()
    {
        super("ECDSA");
        random = null;
        paramSpec = null;
        keyGenTransform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "KEYGEN");
        format = SystemConfig.getConfig().getFormat();
        ptCompression = SystemConfig.getConfig().getPtCompression();
    }

    public KeyPair generateKeyPair()
    {
        // Without explicit initialization, a new SecureRandom and the curve secp256r1 are used.
        // The transform is initialized lazily on the first call.
        if (random == null)
            random = new SecureRandom();
        if (paramSpec == null)
            paramSpec = CurveList.byName("secp256r1");
        if (keyGenTransform.getMode() == 0)
            try
            {
                initialize(paramSpec, random);
            }
            catch (InvalidAlgorithmParameterException _ex) { }
        // The transform returns the private key in slot 0 and the public key in slot 1.
        ECKey keys[] = (ECKey[])keyGenTransform.transformToObject(null, 0, 0, true);
        return new KeyPair(new ECPublicKey(format, ptCompression, (com.zalmerix.ecc.interfaces.ECPublicKey)keys[1]), new ECPrivateKey(format, (com.zalmerix.ecc.interfaces.ECPrivateKey)keys[0]));
    }

    public void initialize(int keySize, SecureRandom securerandom)
    {
        try
        {
            // a prime-field curve of that size first, else a binary one
            ECParams params = null;
            try
            {
                // A failed prime-field lookup is swallowed so that the binary-field lookup can
                // run; a failure in the binary-field lookup propagates as an
                // IllegalArgumentException.
                params = CurveList.bySize(keySize, FPCURVE);
            }
            catch (IllegalArgumentException notFp) { }
            initialize(params != null ? params : CurveList.bySize(keySize, F2MCURVE), securerandom);
        }
        catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception)
        {
            // initialize(int, SecureRandom) declares no checked exception, so a rejected curve is
            // rethrown as an unchecked one.
            throw new IllegalArgumentException(invalidalgorithmparameterexception.getMessage());
        }
    }

    public void initialize(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidAlgorithmParameterException
    {
        // Only ECParams specs are accepted. The transform is then initialized with mode code 5 and
        // the spec as its single argument.
        if (!(algorithmparameterspec instanceof ECParams))
            throw new InvalidAlgorithmParameterException("wrong params");
        paramSpec = algorithmparameterspec;
        random = securerandom;
        keyGenTransform.init(5, new Object[] {
            paramSpec
        }, random);
    }

    private SecureRandom random;
    private AlgorithmParameterSpec paramSpec;
    private CryptoTransform keyGenTransform;
    private int format;
    private int ptCompression;
}
