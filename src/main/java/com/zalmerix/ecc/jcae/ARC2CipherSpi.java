/*
 * Adapts an ARC2 block engine from CryptoManager to CipherSpi, and routes Cipher calls through one
 * CryptoTransform. engineInit checks that the key is an "ARC2" SecretKey of 1 to 128 bytes. It
 * then takes the effective key bits and IV from an RC2ParameterSpec, or for encryption only
 * derives them from the key length and fresh random bytes. Those values, the mode name and the key
 * fill four slots that are passed to the transform's init. Every final call re-runs that init from
 * the stored slots, so state lives in the fields between operations, and the mode chosen before
 * engineInit is the one the transform receives.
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
import javax.crypto.spec.RC2ParameterSpec;

/**
 *	This class is the	<code>CipherSpi</code> implementation for ARC2.
 */
public final
class ARC2CipherSpi extends CipherSpi
{
  /**
   * Engine shared by every data call and by the initialized check.
   */
  private CryptoTransform transform;
  /**
   * Slots for the transform's init: 0 mode name, 1 effective key bits, 2 key bytes, 3 IV.
   */
  private Object[] initParams;
  /**
   * Operation code from engineInit, replayed by both final calls.
   */
  private int transformMode;
  /**
   * Random source from the last engineInit, possibly null, passed on every re-init.
   */
  private SecureRandom random;
    /**
     * Read only in engineInit, so engineSetMode must precede it to matter.
     */
    private String cipherMode = "ECB";

	// Constructor.
	public ARC2CipherSpi()
	{
		this.transform =
			(CryptoTransform)CryptoManager.getInstance(
						CryptoTransform.TYPE, "ARC2" );
		this.initParams = new Object[4];
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineDoFinal
	 */
	protected final byte[] engineDoFinal(byte[] input, int inputOffset,
		int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Refuses to run before engineInit has initialized the transform.
		ensureInitialized();
		byte[] b = transform.transform(input, inputOffset,
						inputLen, true);
		// Re-runs init with the same slots, so the next operation starts from the same key and IV.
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
		// Checks room using the final-call size before any bytes are written to output.
		if((output.length - outputOffset) <
			transform.outputSize(inputLen, true))
			throw new ShortBufferException();

		int bytes = transform.transform(input,
			inputOffset, inputLen, output, outputOffset, true);
		// Replays the stored init after the final block, as the array form does.
		transform.init(this.transformMode, initParams, this.random);
		return(bytes);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetBlockSize
	 */
	protected final int engineGetBlockSize()
	{
		// Block size is the transform's declared input unit.
		return(transform.inputSize());
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetIV
	 */
	protected final byte[] engineGetIV()
	{
		// Returns slot 3 as stored, either the spec's IV or the random 8 bytes, not a copy.
		return((byte[])initParams[3]);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetOutputSize
	 */
	protected final int engineGetOutputSize(int inputLen)
	{
		// Passes false, sizing a non-final step.
		return(transform.outputSize(inputLen, false));
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetParameters
	 */
	protected final AlgorithmParameters engineGetParameters()
	{
		// No AlgorithmParameters object is built; callers learn the IV through engineGetIV.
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
		try
		{
			// Asks for an RC2ParameterSpec, so parameters that cannot supply one end in the catch
			// below.
			engineInit(opmode, key, (params == null) ? null :
				params.getParameterSpec(RC2ParameterSpec.class), random);
		}
		catch(InvalidParameterSpecException e)
		{
			// Converted to the exception type this overload declares.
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
			// The cast picks the spec overload, and null there selects default parameters.
			engineInit(opmode, key,
							(AlgorithmParameterSpec) null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// Decryption without parameters fails below, and reaches the caller as
			// InvalidKeyException through this overload.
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
		// The key's algorithm must read exactly "ARC2".
		if(!((key instanceof SecretKey)
			&& (key.getAlgorithm().equals("ARC2"))))
			throw new InvalidKeyException("wrong key");
		this.initParams[2] = key.getEncoded();
		// Key length must be 1 to 128 bytes; a 16-byte key passes and, with no spec, gives 128
		// effective bits.
		if(((byte[])this.initParams[2]).length > 128 ||
			((byte[])this.initParams[2]).length < 1)
			throw new InvalidKeyException("wrong key");
		if(params == null)
		{
			// Unlike the AES adapter, decryption with no spec fails in every mode, ECB included.
			if(opmode == Cipher.DECRYPT_MODE)
				throw new InvalidAlgorithmParameterException("wrong params");
			// With no spec, encryption uses the key's own length in bits as the effective key bits
			// and a fresh random 8-byte IV.
			this.initParams[1] = new Integer(((byte[])this.initParams[2]).length * 8);
			byte[] iv = new byte[8];
			((random != null) ? random : new SecureRandom()).nextBytes(iv);
			this.initParams[3] = iv;
		}
		else
		{
			// Only RC2ParameterSpec is accepted; an IvParameterSpec is refused.
			if(params instanceof RC2ParameterSpec)
			{
				RC2ParameterSpec rc2params = (RC2ParameterSpec) params;
				// Effective bits come from the spec, independent of the actual key length.
				int bits = rc2params.getEffectiveKeyBits();
				// An RC2ParameterSpec built without an IV gives null here.
				this.initParams[3] = rc2params.getIV();
				this.initParams[1] = new Integer(bits);
			}
			else
				throw new InvalidAlgorithmParameterException("wrong params");
		}
		// The mode name goes in as set, for example "CFB64".
		this.initParams[0] = cipherMode;
		this.random = random;

		// Encrypt and decrypt map to codes 3 and 4; any other opmode throws after the slots are
		// filled.
		if(opmode == Cipher.ENCRYPT_MODE)
			this.transformMode = 3;
		else if(opmode == Cipher.DECRYPT_MODE)
			this.transformMode = 4;
		else
			throw new IllegalArgumentException("opmode wrong.");
		// Runs last, so any failed check above leaves the transform untouched.
		transform.init(this.transformMode, this.initParams, this.random);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineSetMode
	 */
	protected final void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
	    this.cipherMode = mode;
	    
	    // Mode names are matched case-sensitively.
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
	    // Any padding name other than NoPadding, in any case, is refused.
	    if(!padding.equalsIgnoreCase("NOPADDING"))
			throw new NoSuchPaddingException("padding not supported: "+padding);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineUpdate
	 */
	protected final byte[] engineUpdate(byte[] input,
		int inputOffset, int inputLen)
	{
		// Update needs an incremental transform, and this is checked even before initialization.
		if(!transform.isIncremental())
			throw new IllegalStateException("not stream cipher.");

		ensureInitialized();
		// Null, zero-length or over-long input returns null rather than throwing.
		if(!(inputLen > 0 && input != null && 
			(input.length - inputOffset >= inputLen)))
			return(null);

		// The non-final flag means there is no re-init after update.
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
		// Invalid input returns 0, and output is left untouched.
		if(!(input != null && inputLen > 0 && 
			(input.length - inputOffset >= inputLen)))
			return(0);

		// Compares array identity, so passing the same buffer is refused whatever the offsets.
		if(input == output)
			throw new IllegalArgumentException("input == output.");

		// Null output or too little room throws ShortBufferException.
		if(!(output != null && (output.length - outputOffset >= 
			transform.outputSize(inputLen, false) )) )
			throw new ShortBufferException();

		// Returns the count the transform reports writing.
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
		// Every update and final path depends on this check.
		if(this.transform.getMode() == 0)
			throw new IllegalStateException("not initialized.");
	}
}
