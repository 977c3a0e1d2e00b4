/*
 * Adapts a DES engine from CryptoManager to CipherSpi, for single DES or a three-key form chosen
 * by the algorithm string given to the protected constructor. engineInit accepts only a SecretKey
 * whose algorithm is "DES". The key must be 8 bytes for "DES" and 24 bytes otherwise, and the 24
 * bytes are split into three 8-byte keys, each checked for parity and weakness through DESKeySpec.
 * Every mode except ECB requires an IvParameterSpec, and no IV is ever generated. The slots, an
 * operation code and the random source go to the transform's init, which each final call repeats.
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
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *	This class is the	<code>CipherSpi</code> implementation for DES
 */
class DESSpi extends CipherSpi
{
	/**
	 * Engine shared by all data calls and by the initialized check.
	 */
	private CryptoTransform transform;
	/**
	 * Slots for the transform's init: 0 "algorithm/mode", 1 check flags, 2 key bytes or three key
	 * arrays, 3 IV.
	 */
	private Object[] initParams;
	/**
	 * Operation code from engineInit, replayed after each final call.
	 */
	private int transformMode;
	/**
	 * Random source stored only to be passed to the transform; this class draws no bytes from it.
	 */
	private SecureRandom random;
	/**
	 * Read by engineInit both for the IV requirement and for slot 0.
	 */
	private String cipherMode = "ECB";
	/**
	 * Decides key length and checks: "DES" needs 8 bytes, any other value needs 24.
	 */
	private String algorithm;

	// Constructor.
	protected DESSpi(String algorithm)
	{
		// The algorithm string is fixed for this instance's lifetime.
		this.algorithm = algorithm;
		// The same "DES" engine serves single and triple forms; slot 0 tells it which.
		this.transform =
			(CryptoTransform)CryptoManager.getInstance(
						CryptoTransform.TYPE, "DES" );
		// Four slots, filled on each engineInit.
		this.initParams = new Object[4];
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineDoFinal
	 */
	protected final byte[] engineDoFinal(byte[] input, int inputOffset,
		int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Guards against use before engineInit.
		ensureInitialized();
		byte []b = transform.transform(input, inputOffset,
						inputLen, true);
		// Restores the engine with the stored slots so the instance can run another operation.
		transform.init(this.transformMode, this.initParams, this.random);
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

		// Uses the final-call size to check room in output.
		if((output.length - outputOffset) <
			transform.outputSize(inputLen, true))
			throw new ShortBufferException();

		int bytes = transform.transform(input,
			inputOffset, inputLen, output, outputOffset, true);
		// Re-init follows the final block in this form too.
		transform.init(this.transformMode, this.initParams, this.random);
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
		// In ECB slot 3 is never written, so this is null until a non-ECB init, and it keeps the
		// last IV after a later ECB init.
		return((byte[])initParams[3]);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetOutputSize
	 */
	protected final int engineGetOutputSize(int inputLen)
	{
		// Sizes a non-final step.
		return(transform.outputSize(inputLen, false));
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineGetParameters
	 */
	protected final AlgorithmParameters engineGetParameters()
	{
		// No AlgorithmParameters object is produced.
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
			// Requests an IvParameterSpec, which the IV check below requires outside ECB.
			engineInit(opmode, key, (params == null) ? null :
				params.getParameterSpec(IvParameterSpec.class), random);
		}
		catch(InvalidParameterSpecException e)
		{
			// Rewrapped as the exception type this overload declares.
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
			// A null spec works only in ECB, since other modes need an IV.
			engineInit(opmode, key,
							(AlgorithmParameterSpec) null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// An IV failure here is rethrown as InvalidKeyException, the only exception this
			// overload may declare.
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
		// Triple keys must also report "DES" as their algorithm.
		if(!((key instanceof SecretKey)
					&& (key.getAlgorithm().equals("DES"))))
			throw new InvalidKeyException("wrong key");
		byte[] enc = key.getEncoded();
		// For "DES" a 24-byte key is refused, and for other names an 8-byte key is refused.
		if(this.algorithm.equals("DES"))
		{
			if(enc.length != 8)
				throw new InvalidKeyException("Incorrect length");
		}
		else
			if(enc.length != 24)
				throw new InvalidKeyException("incorrect length.");
		if(this.algorithm.equals("DES"))
		{
			// A single key is stored as one array; the triple form below stores three.
			this.initParams[2] = enc;
			// Checks parity first, then weakness, both at offset 0 of the 8-byte key.
			if(!(DESKeySpec.isParityAdjusted(enc,0)))
				throw new InvalidKeyException("bad key");
			if(DESKeySpec.isWeak(enc, 0))
				throw new InvalidKeyException("bad key");
		}
		else
		{
			// Splits the 24 bytes in order: bytes 0-7, 8-15 and 16-23 become the three keys.
			byte[][] keys = new byte[3][8];
			System.arraycopy( enc, 0, keys[0], 0, 8);
			System.arraycopy( enc, 8, keys[1],
				0, 8);
			System.arraycopy( enc, 16, keys[2],
				0, 8);
			this.initParams[2] = keys;
			// The first key is checked for every non-DES name.
			if(!DESKeySpec.isParityAdjusted(keys[0],0))
				throw new InvalidKeyException("bad keys");
			if(DESKeySpec.isWeak(keys[0], 0))
				throw new InvalidKeyException("bad keys");
			// The second and third keys are checked only for the exact name "TDES"; any other
			// non-DES name checks only the first.
			if(this.algorithm.equals("TDES"))
			{
				if(!(DESKeySpec.isParityAdjusted(keys[1],0)))
					throw new InvalidKeyException("bad keys");
					if(DESKeySpec.isWeak(keys[1], 0))
					throw new InvalidKeyException("bad keys");
				if(!(DESKeySpec.isParityAdjusted(keys[2],0)))
					throw new InvalidKeyException("bad keys");
				if(DESKeySpec.isWeak(keys[2], 0))
					throw new InvalidKeyException("bad keys");
			}
		}

		// Outside ECB an IvParameterSpec is required for encryption and decryption alike, so CBC
		// with a null spec throws "need IV"; in ECB any spec is ignored.
		if(!(this.cipherMode.equals("ECB") ||
				(params instanceof IvParameterSpec)))
			throw new InvalidAlgorithmParameterException("need IV");
		// The IV is taken as given, with no length check here.
		if(!this.cipherMode.equals("ECB"))
			this.initParams[3] = ((IvParameterSpec)params).getIV();

		this.random = random;
		// For example, "TDES" with CBC gives "TDES/CBC".
		this.initParams[0] = this.algorithm
					+ "/" + this.cipherMode;
		// A new flag array is made on each init, so no earlier caller holds it.
		this.initParams[1] = new boolean[] { true, true }; 
			// parity & weak key checks.
		if(opmode == Cipher.ENCRYPT_MODE)
		{
			// The encrypt code, recorded so final calls can repeat init.
			this.transformMode = 3;
		}
		else if(opmode == Cipher.DECRYPT_MODE)
		{
			// The decrypt code, used the same way.
			this.transformMode = 4;
		}
		else
			throw new IllegalArgumentException("opmode wrong.");
		// Runs only after every key and IV check has passed.
		transform.init(this.transformMode, this.initParams, this.random);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineSetMode
	 */
	protected final void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
	    this.cipherMode = mode;

	    // Only these four names pass, matched with case.
	    if(!(this.cipherMode.equals("ECB") ||
			this.cipherMode.equals("CBC") ||
			this.cipherMode.equals("OFB64")||
			this.cipherMode.equals("CFB64"))) 
		{
		    throw new NoSuchAlgorithmException("mode not supported: "+mode);
		}
      	}

	/**
	 *	@see javax.crypto.CipherSpi#engineSetPadding
	 */
	protected final void engineSetPadding(String padding)
						throws NoSuchPaddingException
	{
	    // NoPadding is the only padding, in any letter case.
	    if(!padding.equalsIgnoreCase("NOPADDING"))
		throw new NoSuchPaddingException("padding not supported: "+padding);
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineUpdate
	 */
	protected final byte[] engineUpdate(byte[] input,
		int inputOffset, int inputLen)
	{
		// Update needs an incremental transform, and this is checked before initialization.
		if(!(transform.isIncremental()))
			throw new IllegalStateException("not stream cipher.");

		ensureInitialized();
		// Null, empty or out-of-range input returns null rather than an exception.
		if(!(inputLen > 0 && input != null && 
			(input.length - inputOffset >= inputLen)))
			return(null);

		// The non-final flag means no re-init here.
		return(transform.transform(input, inputOffset, inputLen, false));
	}

	/**
	 *	@see javax.crypto.CipherSpi#engineUpdate
	 */
	protected final int engineUpdate(byte[] input, 
		int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		if(!(transform.isIncremental()))
			throw new IllegalStateException("not stream cipher.");

		ensureInitialized();
		// Invalid input returns 0 and writes nothing.
		if(!(input != null && inputLen > 0 && 
			(input.length - inputOffset >= inputLen)))
			return(0);

		// The same array object is refused for input and output, whatever the offsets.
		if(input == output)
			throw new IllegalArgumentException("input == output.");

		// Missing or short output throws ShortBufferException before transforming.
		if(!(output != null && (output.length - outputOffset >= 
			transform.outputSize(inputLen, false) )) )
			throw new ShortBufferException();

		// Returns the byte count the transform reports.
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
		// Shared guard for every update and final path.
		if(this.transform.getMode() == 0)
			throw new IllegalStateException("not initialized.");
	}
}
