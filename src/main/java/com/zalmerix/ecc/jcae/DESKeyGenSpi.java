package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *	This class is the KeyGeneratorSpi implementation for DES
 */
public
class DESKeyGenSpi extends KeyGeneratorSpi
{

    // Instance fields.
    private CryptoTransform transform;
    private Object[] params;
    private SecureRandom random;

    public DESKeyGenSpi()
    {
	// Slot layout: [0] "DES" or "TDES", [1] the flags array passed to transform.init.
	this.params = new Object[2];
	this.transform = (CryptoTransform)CryptoManager.getInstance(
							CryptoTransform.TYPE, "DESKEYGEN");
				      // The two flags are passed to the key-generation transform. DESSpi uses the
				      // same array for its parity and weak-key checks.
				      this.params[1] = new boolean[] { true, true };
				      // Without init, the default triple DES applies.
				      this.params[0] = "TDES";
	
    }

    /**
    *	@see javax.crypto.KeyGeneratorSpi#engineGenerateKey
    */
    protected SecretKey engineGenerateKey()
    {
	// Code 5 is the transform's key-generation mode. It is reinitialised on every call, so each
	// key is fresh.
	transform.init(5,
		params, this.random);
					      Object obj = transform.transformToObject(null,0,0, true);
					      // A single byte array is a single DES key.
					      if(obj instanceof byte[])
                   return(new SecretKeySpec((byte[])obj, "DES"));
	// must be 3 byte arrays
	byte[][] keys = (byte[][]) obj;
 
 // Otherwise the three 8-byte keys are packed back to back into 24 bytes: 0-7, 8-15 and 16-23.
 // This matches the split that DESSpi performs.
 byte[] k = new byte[24];
					      System.arraycopy(keys[0], 0, k, 0, 8);
					      System.arraycopy(keys[1], 0, k, 8, 8);
					      System.arraycopy(keys[2], 0, k, 16, 8);
					      return(new SecretKeySpec(k, "DES"));
    }

    /**
    *	@see javax.crypto.KeyGeneratorSpi#engineInit
    */
    protected void engineInit(int keysize, SecureRandom random)
    {
					   this.random = random;
					   // The keysize is counted in bits: 56 or 64 gives single DES and 168 or
					   // 192 gives triple DES. Any other value throws.
					   if(keysize == 56 || keysize == 64)
              this.params[0] = "DES";
	else if(keysize == 168 || keysize == 192)
	    this.params[0] = "TDES";
	else throw new IllegalArgumentException("wrong size.");
    }

    /**
    *	@see javax.crypto.KeyGeneratorSpi#engineInit
    */
    protected void engineInit(SecureRandom random)
    {
	// The default is 24-byte triple DES.
	engineInit(192, random);
    }

    /**
    *	@see javax.crypto.KeyGeneratorSpi#engineInit
    */
    protected void engineInit(AlgorithmParameterSpec params,
				    SecureRandom random)
	throws InvalidAlgorithmParameterException
    {
	// The spec is ignored. A 24-byte key is always generated.
	engineInit(192, random);
    }
}
