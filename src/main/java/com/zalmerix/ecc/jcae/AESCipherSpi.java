/*
 * Adapts an AES block engine from CryptoManager to the JCE CipherSpi contract, so each Cipher call
 * becomes a call on one CryptoTransform. engineSetMode and engineSetPadding record or check
 * settings, and engineInit validates the key and parameters, fills a four-slot array and hands it
 * to the transform's init with an operation code. Update and final calls then push bytes through
 * the transform. Each final call re-runs init with the stored slots, code and random source, so
 * these fields carry state between calls. engineSetMode must come before engineInit, because the
 * mode is read only during init.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.security.spec.AESParameterSpec;

/**
 *	This class is the	<code>CipherSpi</code> implementation for AES.
 */
public final
class AESCipherSpi extends CipherSpi
{
  /**
   * Engine looked up once per instance; every data call and the initialized check go through it.
   */
  private CryptoTransform transform;
  /**
   * Slots passed to the transform's init: 0 mode name, 1 block length (from the spec, or 128), 2
   * encoded key bytes, 3 IV.
   */
  private Object[] initParams;
  /**
   * Operation code from engineInit (3 for encrypt, 4 for decrypt), kept so final calls can re-run
   * init the same way.
   */
  private int transformMode;
  /**
   * Random source from the last engineInit, possibly null, passed again on every re-init.
   */
  private SecureRandom random;
    /**
     * Only read inside engineInit, so a mode set after init takes effect at the next init.
     */
    private String cipherMode = "ECB";

	// Constructor.
	public AESCipherSpi()
	{
		this.transform =
			(CryptoTransform)CryptoManager.getInstance(
						CryptoTransform.TYPE, "AES" );
		this.initParams = new Object[4];
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineDoFinal
	 */
	protected final byte[] engineDoFinal(byte[] input, int inputOffset,
		int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Stops with IllegalStateException before bytes reach an engine that was never
		// initialized.
		ensureInitialized();
                byte[] b = transform.transform(input, inputOffset,
						inputLen, true);
		// reinitialize so the cipher can be reused after doFinal
		transform.init(this.transformMode, initParams, this.random);
		return(b);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineDoFinal
	 */
	protected final int engineDoFinal(byte[] input, int inputOffset,
		int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, 
		BadPaddingException
	{
		ensureInitialized();
		// Room is measured with the final-call size: a 40-byte output array at offset 30 leaves 10
		// bytes, so a 16-byte final result fails here before anything is transformed.
		if((output.length - outputOffset) <
			transform.outputSize(inputLen, true))
			throw new ShortBufferException();

		int bytes = transform.transform(input,
			inputOffset, inputLen, output, outputOffset, true);
		transform.init(this.transformMode, initParams, this.random);
		return(bytes);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetBlockSize
	 */
	protected final int engineGetBlockSize()
	{
		// Reports whatever input unit the transform declares as its block.
		return(transform.inputSize());
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetIV
	 */
	protected final byte[] engineGetIV()
	{
		// Returns the array held in slot 3, not a copy; it is null before the first engineInit.
		return((byte[])initParams[3]);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetOutputSize
	 */
	protected final int engineGetOutputSize(int inputLen)
	{
		// Sizes a non-final step, so it may differ from the size checked in the buffer form of
		// engineDoFinal.
		return(transform.outputSize(inputLen, false));
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetParameters
	 */
	protected final AlgorithmParameters engineGetParameters()
	{
		return(null);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineInit
	 */
	protected final void engineInit(int opmode, 
		Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException,
		InvalidAlgorithmParameterException
	{
		// AES parameters carry the IV as an IvParameterSpec, which becomes an AESParameterSpec.
		try
		{
			// A null parameters object becomes a null spec, which leads to the default path with a
			// random IV.
			engineInit(opmode, key, (params == null) ? null : new AESParameterSpec(
				params.getParameterSpec(IvParameterSpec.class).getIV()), random);
		}
		catch(InvalidParameterSpecException e)
		{
			// Rewraps the exception so callers see only types this overload declares.
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineInit
	 */
	protected final void engineInit(int opmode, 
		Key key, SecureRandom random)
		throws InvalidKeyException
	{
		try
		{
			// The cast selects the AlgorithmParameterSpec overload, and null there means default
			// parameters.
			engineInit(opmode, key,
							(AlgorithmParameterSpec) null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// Only InvalidKeyException may leave this overload, so decrypting in CBC with no IV
			// surfaces as one.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineInit
	 */
	protected final void engineInit(int opmode, Key key, 
		AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException,
		InvalidAlgorithmParameterException
	{
		// The key must be a SecretKey whose algorithm is exactly "AES", letter case included.
		if(!((key instanceof SecretKey)
				&& (key.getAlgorithm().equals("AES"))))
			throw new InvalidKeyException("wrong key");
		this.initParams[2] = key.getEncoded();
		// Only 16-, 24- or 32-byte keys pass; a 20-byte key fails here, after slot 2 is already
		// written.
		if((((byte[])this.initParams[2]).length != 16) &&
				(((byte[])this.initParams[2]).length != 24) &&
				(((byte[])this.initParams[2]).length != 32) )
			throw new InvalidKeyException("Invalid Key Size.");

		if(params == null)
		{
			// Decryption cannot invent an IV, so outside ECB it requires an explicit AESParameterSpec.
			if(opmode == Cipher.DECRYPT_MODE && !cipherMode.equals("ECB"))
				throw new InvalidAlgorithmParameterException("wrong params");
			// With no spec, encryption defaults to a 128-bit block length and a fresh random
			// 16-byte IV. A new SecureRandom is used when none is supplied.
			this.initParams[1] = new Integer(128);
			byte[] iv = new byte[16];
			((random != null) ? random : new SecureRandom()).nextBytes(iv);
			this.initParams[3] = iv;
		}
		else
		{
			// Any other spec type, a plain IvParameterSpec included, is refused.
			if(params instanceof AESParameterSpec)
			{
				AESParameterSpec aesparams = (AESParameterSpec) params;
				// Block length and IV are taken as the spec gives them, with no length check here.
				this.initParams[1] = aesparams.getblockLen();
				this.initParams[3] = aesparams.getIV();
			}
			else
				throw new InvalidAlgorithmParameterException("wrong params");
		}

		// cipherMode is ECB unless engineSetMode chose another. The transform receives the mode name in slot 0.
		this.initParams[0] = cipherMode;
		this.random = random;

		// Any opmode other than encrypt or decrypt, such as wrap, throws an unchecked exception
		// after the slots are filled.
		if(opmode == Cipher.ENCRYPT_MODE)
			this.transformMode = 3;
		else if(opmode == Cipher.DECRYPT_MODE)
			this.transformMode = 4;
		else
			throw new IllegalArgumentException("opmode wrong.");
		// Init runs only after every check passes, so a failure above leaves the transform as it
		// was, though slots written earlier keep their new values.
		transform.init(this.transformMode, this.initParams, this.random);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineSetMode
	 */
	protected final void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
	    this.cipherMode = mode;
	    
	    // Names are compared with case, so "cbc" is refused.
	    if(!(this.cipherMode.equals("ECB") ||
			this.cipherMode.equals("CBC") ||
			this.cipherMode.equals("OFB64")||
			this.cipherMode.equals("CFB64"))) {
		throw new NoSuchAlgorithmException("mode not supported: "+mode);
		}
      	}

	/**
	 *	@see javax.crypto.CipherSpi#engineSetPadding
	 */
	protected final void engineSetPadding(String padding)
							throws NoSuchPaddingException
	{
	    // Only NoPadding is accepted, in any letter case.
	    if(!padding.equalsIgnoreCase("NOPADDING"))
			throw new NoSuchPaddingException("padding not supported: "+padding);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineUpdate
	 */
	protected final byte[] engineUpdate(byte[] input,
		int inputOffset, int inputLen)
	{
		// This check runs before the initialized check, so an engine that is not incremental
		// refuses update even before engineInit.
		if(!transform.isIncremental())
			throw new IllegalStateException("not stream cipher.");

		ensureInitialized();
		// Null, empty or out-of-range input returns null instead of throwing; for example, offset
		// 10 with length 8 on a 16-byte array.
		if(!(inputLen > 0 && input != null && 
			(input.length - inputOffset >= inputLen)))
			return(null);

		// The false flag marks a non-final step, so no re-init follows.
		return(transform.transform(input, inputOffset, inputLen, false));
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineUpdate
	 */
	protected final int engineUpdate(byte[] input, 
		int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		if(!transform.isIncremental())
			throw new IllegalStateException("not stream cipher.");

		ensureInitialized();
		// Returns 0 for null, empty or out-of-range input, matching the other update overload.
		if(!(input != null && inputLen > 0 && 
			(input.length - inputOffset >= inputLen)))
			return(0);

		// The same array is refused even when the two ranges would not overlap.
		if(input == output)
			throw new IllegalArgumentException("input == output.");

		// A null output array throws ShortBufferException, not NullPointerException.
		if(!(output != null && (output.length - outputOffset >= 
			transform.outputSize(inputLen, false) )) )
			throw new ShortBufferException();

		return(transform.transform(input, inputOffset, inputLen, 
			output, outputOffset, false));
	}

	/**
		* Checks that the underlying CryptoTransform object has been initialized.
		* @throws IllegalStateException if the underlying CryptoTransform
		* object is not initialized.
		*/
	private void ensureInitialized()
	{
		if(this.transform.getMode() == 0)
			throw new IllegalStateException("not initialized.");
	}
}
