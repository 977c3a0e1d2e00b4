/*
 * Implements an RSA Cipher by collecting input in a buffer sized by the underlying CryptoTransform
 * and processing it in one transform call at doFinal. The key type, not the JCE operation mode,
 * picks the direction: a CRT private key selects a decoding scheme and transform mode 4, a public
 * key an encoding scheme and mode 3, with padding choosing PKCS#1 v1.5, OAEP or raw
 * exponentiation. engineSetMode and engineSetPadding only store values, and configureKey reads
 * them at init, so they must be set before engineInit to take effect. After each successful
 * doFinal the transform is re-initialised with the same parameters, so the cipher can be reused
 * without a new init.
 */
package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RSACipherSpi extends CipherSpi {

    /**
     * Transform parameters: slot 0 the key, slot 1 the scheme name, slot 2 the mode name paired
     * with "MGF1".
     */
    private Object[] params;

    private CryptoTransform transform;
    private int opMode;
    private SecureRandom random;
    // JCA defaults: PKCS#1 padding, SHA-1 as the OAEP hash
    private String mode = "SHA-1";
    private String padding = "PKCS1";

    /**
     * Holds input until doFinal; its length is the transform's input size, and bufferedLength
     * counts the bytes filled so far.
     */
    private byte[] buffer;
    private int bufferedLength;

    public RSACipherSpi() {
	transform = (CryptoTransform)
	    CryptoManager.getInstance(CryptoTransform.TYPE, "RSA");

	params = new Object[3];
    }

    protected final byte[] engineDoFinal(byte[] input, int inputOffset,
					 int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
	checkInitialized();
	// Rejects input that would overflow the buffer; for example, with a 256-byte buffer already
	// holding 100 bytes, any doFinal input over 156 bytes throws.
	if(inputLen > buffer.length - bufferedLength)
	    throw new IllegalBlockSizeException("too big.");
	// Cipher.doFinal() with no new input passes a null array.
	if(input != null)
	    System.arraycopy(input, inputOffset, 
			     buffer, bufferedLength, inputLen);
	bufferedLength += inputLen;
	try {
	    byte[] bytes = transform.transform(buffer, 0, bufferedLength, true);
	    // Re-initialising restores a fresh state for the next message with the same key, scheme
	    // and random source.
	    transform.init(opMode, params, random);
	    bufferedLength = 0;
	    return bytes;
	} catch (RuntimeException e) {
	    // Undoes the count, so a failed doFinal leaves bufferedLength as it was before the call;
	    // the failure surfaces as BadPaddingException.
	    bufferedLength -= inputLen;
	    throw new BadPaddingException(e.getMessage());
	}
    }

    protected final int engineDoFinal(byte[] input, int inputOffset,
				      int inputLen, byte[] output,
				      int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
	checkInitialized();
	if(inputLen > buffer.length - bufferedLength)
	    throw new IllegalBlockSizeException("too big.");
	// The output room is checked against the whole buffered message before anything is copied, so
	// a ShortBufferException leaves the buffer untouched.
	if(output.length - outputOffset <
	   transform.outputSize(bufferedLength + inputLen, true))
	    throw new ShortBufferException();
	if(input != null)
	    System.arraycopy(input, inputOffset,
			     buffer, bufferedLength, inputLen);
	bufferedLength += inputLen;
	try {
	    int len = transform.transform(buffer, 0, bufferedLength,
					  output, outputOffset, true);
	    transform.init(opMode, params, random);
	    bufferedLength = 0;
	    return len;
	} catch (RuntimeException e) {
	    bufferedLength -= inputLen;
	    throw new BadPaddingException(e.getMessage());
	}
    }

    protected final int engineGetBlockSize() {
	// Reports the free space left in the buffer rather than a fixed block size, so the value
	// shrinks as update adds input.
	return buffer.length - bufferedLength;
    }

    protected final byte[] engineGetIV() {
	return null;
    }

    protected final int engineGetOutputSize(int inputLen) {
	// Sized from the given length alone, without counting bytes already buffered.
	return transform.outputSize(inputLen, false);
    }

    protected final AlgorithmParameters engineGetParameters() {
	return null;
    }

    protected final void engineInit(int opMode, Key key,
				    AlgorithmParameters al,
				    SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// The AlgorithmParameters argument is ignored, and init proceeds as if no spec were given.
	engineInit(opMode, key, random);
    }

    protected final void engineInit(int opMode, Key key, SecureRandom random)
	throws InvalidKeyException {
	try {
	    // This overload cannot declare InvalidAlgorithmParameterException, so that exception is
	    // rethrown unchecked.
	    engineInit(opMode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new IllegalArgumentException(e.getMessage());
	}
    }

    protected final void engineInit(int opMode, Key key, AlgorithmParameterSpec spec,
				    SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// The opMode argument is not checked; configureKey derives the transform mode from the key.
	if((!(key instanceof RSAPrivateCrtKey)) &&
	   (!(key instanceof RSAPublicKey)))
	    throw new InvalidKeyException("wrong key.");
	this.random = random;
	configureKey(key);
    }

    protected final void engineSetMode(String mode)
	throws NoSuchAlgorithmException {
	this.mode = mode;
	// Each accepted name is placed next to "MGF1" in params[2] at the next init.
	if(!(mode.equals("PKCS1") ||
	     mode.equals("MD2") ||
	     mode.equals("MD5") ||
	     mode.equals("SHA-1") ||
	     mode.equals("RAW")))
	    throw new NoSuchAlgorithmException("mode not supported: "+
					       mode);
    }

    protected final void engineSetPadding(String padding)
	throws NoSuchPaddingException {
	this.padding = padding;
	if(!(padding.equals("PKCS1") ||
	     padding.equals("OAEP") ||
	     padding.equals("NOPADDING")))
	    throw new NoSuchPaddingException("padding not supported: "+
					     padding);
    }

    protected final byte[] engineUpdate(byte[] input, int inputOffset,
					int inputLen) {
	checkInitialized();
	// Null input, a non-positive length or a range past the array end is ignored, and nothing is
	// buffered.
	if((inputLen <= 0) ||
	   (input == null) ||
	   (input.length - inputOffset < inputLen))
	    return null;

	if(inputLen > buffer.length - bufferedLength)
	    throw new IllegalArgumentException("too big.");
	System.arraycopy(input, inputOffset, 
			 buffer, bufferedLength, inputLen);
	bufferedLength += inputLen;

	// Output only ever comes from doFinal, so update returns null.
	return null;
    }

    protected final int engineUpdate(byte[] input, int inputOffset,
				     int inputLen, byte[] output,
				     int outputOffset)
	throws ShortBufferException {
	// Delegates to the buffering update and reports zero bytes written.
	engineUpdate(input, inputOffset, inputLen);
	return 0;
    }

    /**
     * Picks the encode or decode scheme from the key type; mode and padding are read here, SHA-1
     * and PKCS1 unless set.
     */
    private void configureKey(Key key)
	throws InvalidKeyException {
	params[2] = new Object[] {mode, "MGF1"};

	if(key instanceof RSAPrivateCrtKey) {
	    // Any padding other than PKCS1 or OAEP, such as NOPADDING, maps to raw exponentiation.
	    if(padding.equals("PKCS1"))
		params[1] = "EME-PKCS1-v1_5-Decode";
	    else if(padding.equals("OAEP"))
		params[1] = "EME-OAEP-Decode";
	    else
		params[1] = "RawExpRsa";
	    // The JCA CRT key is copied field by field into the provider's own private-key type.
	    RSAPrivateCrtKey rSAKey = (RSAPrivateCrtKey)key;
	    params[0] = new RSAPrivateKey(rSAKey.getModulus(),
					  rSAKey.getPublicExponent(),
					  rSAKey.getPrivateExponent(),
					  rSAKey.getPrimeP(),
					  rSAKey.getPrimeQ(),
					  rSAKey.getPrimeExponentP(),
					  rSAKey.getPrimeExponentQ(),
					  rSAKey.getCrtCoefficient());
	    // transform mode for private-key (decoding) operations
	    opMode = 4;
	} else if(key instanceof RSAPublicKey) {
	    // Same padding-to-scheme mapping as the private branch, using the encoding schemes.
	    if(padding.equals("PKCS1"))
		params[1] = "EME-PKCS1-v1_5-Encode";
	    else if(padding.equals("OAEP"))
		params[1] = "EME-OAEP-Encode";
	    else
		params[1] = "RawExpRsa";
	    RSAPublicKey rSAKey = (RSAPublicKey)key;
	    params[0] =
		new com.zalmerix.ecc.rsa.RSAPublicKey(rSAKey.getModulus(),
						      rSAKey.getPublicExponent());
	    // transform mode for public-key (encoding) operations
	    opMode = 3;
	}
	// A transform that rejects the parameters is reported as an invalid key.
	try {
	    transform.init(opMode, params, random);
	} catch (RuntimeException e) {
	    throw new InvalidKeyException(e.getMessage());
	}

	// The buffer is reallocated on every init, which drops any bytes buffered under the previous
	// key.
	buffer = new byte[transform.inputSize()];
	bufferedLength = 0;
    }

    private void checkInitialized() {
	// Transform mode 0 is taken to mean there has been no successful init yet.
	if(transform.getMode() == 0)
	    throw new IllegalStateException("not initialized.");
    }
}
