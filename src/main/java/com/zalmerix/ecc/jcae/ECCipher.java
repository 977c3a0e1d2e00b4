/*
 * Adapts a named CryptoTransform from CryptoManager to the JCE CipherSpi contract for
 * elliptic-curve encryption. engineInit maps the cipher mode to the transform's mode code, stores
 * the key (or its encoding) and any shared info in initArgs, and initializes the transform. The
 * doFinal and update methods then pass bytes straight to the transform. Every data method requires
 * a transform mode other than 0, so init must come first, and each doFinal resets the transform
 * after producing its output.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.security.spec.SharedInfoParameterSpec;

class ECCipher extends CipherSpi
{

    /**
     * argCount sizes the argument array handed to the transform, and a second slot enables shared
     * info. encodeKeys passes key.getEncoded() instead of the key object and skips the EC key type
     * checks in engineInit.
     */
    protected ECCipher(String transformName, int argCount, boolean encodeKeys)
    {
        transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, transformName);
        initArgs = new Object[argCount];
        this.encodeKeys = encodeKeys;
    }

    protected final byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        ensureInitialized();
        byte output[] = transform.transform(input, inputOffset, inputLen, true);
        // reset runs only after a transform that returns normally; if transform throws, reset is
        // skipped.
        transform.reset();
        return output;
    }

    protected final int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        ensureInitialized();
        // The space check uses the final output size for inputLen input bytes.
        if (output.length - outputOffset < transform.outputSize(inputLen, true))
            throw new ShortBufferException();
        int written = transform.transform(input, inputOffset, inputLen, output, outputOffset, true);
        transform.reset();
        return written;
    }

    protected final int engineGetBlockSize()
    {
        // The block size reported to the JCE is the transform's input size.
        return transform.inputSize();
    }


    protected final byte[] engineGetIV()
    {
        return null;
    }

    protected final int engineGetOutputSize(int inputLen)
    {
        // This asks the transform for a non-final output size, whereas doFinal checks space
        // against the final size.
        return transform.outputSize(inputLen, false);
    }

    protected final AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    protected final void engineInit(int opmode, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, securerandom);
    }

    protected final void engineInit(int opmode, Key key, SecureRandom securerandom)
        throws InvalidKeyException
    {
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, securerandom);
        }
        catch (InvalidAlgorithmParameterException _ex) { }
    }

    protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        int mode = 0;
        // Encrypt maps to mode code 3 and decrypt to mode code 4. Any other opmode leaves mode at
        // 0 and is refused below, so wrap and unwrap are not supported.
        if (opmode == Cipher.ENCRYPT_MODE)
        {
            if (!encodeKeys && !(key instanceof ECPublicKey))
                throw new InvalidKeyException("must be an ECPublicKey.");
            mode = 3;
        }
        if (opmode == Cipher.DECRYPT_MODE)
        {
            if (!encodeKeys && !(key instanceof ECPrivateKey))
                throw new InvalidKeyException("must be an ECPrivateKey.");
            mode = 4;
        }
        if (mode == 0)
            throw new IllegalArgumentException("wrong mode.");

        // With encodeKeys, the transform receives the key's encoded bytes; otherwise it receives
        // the key object whose type was checked above.
        if(encodeKeys) initArgs[0] = key.getEncoded();
        else initArgs[0] = key;

        // Shared info is used only when the cipher was built with a second argument slot. It is
        // converted to the internal spec type, and cleared on every init so an earlier value is
        // not reused.
        if (initArgs.length > 1)
            initArgs[1] = null;
        if (initArgs.length > 1 && (algorithmparameterspec instanceof SharedInfoParameterSpec))
        {
            SharedInfoParameterSpec sharedinfoparameterspec = (SharedInfoParameterSpec)algorithmparameterspec;
            initArgs[1] = new com.zalmerix.ecc.spec.SharedInfoParameterSpec(sharedinfoparameterspec.getSharedInfo());
        }
        // The caller's SecureRandom is passed to the transform unchanged.
        transform.init(mode, initArgs, securerandom);
    }

    protected final void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
    }

    protected final void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
    }

    protected final byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        // The stream check comes before the initialization check, so a non-incremental transform
        // reports that first, even when it is not initialized.
        if (!transform.isIncremental())
            throw new IllegalStateException("not stream cipher.");
        ensureInitialized();
        // Null, empty or out-of-range input returns null instead of throwing. For example,
        // inputOffset 8 with inputLen 4 on a 10-byte array returns null.
        if (inputLen <= 0 || input == null || (input.length - inputOffset) < inputLen)
            return null;
        else
            return transform.transform(input, inputOffset, inputLen, false);
    }

    protected final int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException
    {
        if (!transform.isIncremental())
            throw new IllegalStateException("not stream cipher.");
        ensureInitialized();
        if (input == null || inputLen <= 0 || (input.length - inputOffset) < inputLen)
            return 0;
        // Passing the same array as input and output is refused outright, even when the two ranges
        // do not overlap.
        if (input == output)
            throw new IllegalArgumentException("input == output.");
        // Output space is checked against the non-final output size for inputLen bytes.
        if (output == null || (output.length - outputOffset) < transform.outputSize(inputLen, false))
            throw new ShortBufferException();
        else
            return transform.transform(input, inputOffset, inputLen, output, outputOffset, false);
    }

    private void ensureInitialized()
    {
        // Mode 0 means init has not run; engineInit never passes mode 0 to the transform.
        if (transform.getMode() == 0)
            throw new IllegalStateException("not initialized.");
    }


    private CryptoTransform transform;
    private Object[] initArgs;
    private boolean encodeKeys;
}
