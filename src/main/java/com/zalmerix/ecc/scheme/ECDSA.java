package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.ECA;
import com.zalmerix.ecc.ECException;
import com.zalmerix.ecc.ECFactory;
import com.zalmerix.ecc.FF;
import com.zalmerix.ecc.FFFactory;
import com.zalmerix.ecc.codec.CryptoCodec;
import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;

import java.math.BigInteger;
import java.util.Random;

/**
 * ECDSA over the curve of the key given to init. In mode 1 the final transform call writes an
 * encoded (r, s) signature; in mode 2 the result comes from verify.
 */
public final class ECDSA extends ECTransform {

  //hash type from the system configuration
  private int hashType =     
        SystemConfig.getConfig().getHashType();

  private ECKey key;
  private FFFactory factory; //arithmetic modulo the point order
  private ECA curveOps; //base point
  private ECA publicPoint; //public key point
  private CryptoTransform hashTransform;
  private byte[] digest;
  private CryptoCodec codec;

  public ECDSA(){
    super("ECDSA");
    hashTransform = (CryptoTransform)CryptoManager.
                    getInstance(CryptoTransform.TYPE, "SHA-1");
    codec = CryptoCodec.getInstance("ECDSA", encoding);
  }

  /**
   * Returns the number of significant bits in an unsigned big-endian value, e.g. {0x00, 0x01,
   * 0x00} gives 8 + 0 + 1 = 9. An all-zero or empty array gives 0.
   */
  private static int bitLength(byte[] array){
    if (array == null){
      throw new IllegalArgumentException("array is null");
    }

    int i;
    //find the first non-zero byte
    for (i = 0; i < array.length && array[i] == 0; i++);

    //special case of 0 value
    if (i == array.length){
      return 0;
    }

    int nLength = (array.length - i - 1) * 8;
    //find the highest order bit
    int b;
    // Bytes are sign-extended to int before the shift, but only bits 0 to 7 are tested, so a top
    // bit of 0x80 is still found at b = 7.
    for (b = 7; b >= 0 && ((array[i] >>> b & 1) != 1); b--);

	return nLength+b+1;
  }

  /**
   * Only hashType 17 finishes the running hash here; with hashType 18 the digest stored by
   * transform is used as is.
   */
  private byte[] getDigest(){
    if (hashType == 17){
      digest = hashTransform.transform(null,0,0,true);
    }

    //clear the leading bits of the 160-bit digest beyond the point order's length
    int digitShift, digitByteShift;
    // With variant 16, bits beyond the order's length are cleared in place, not shifted out. A
    // 113-bit order gives a shift of 47: five whole bytes are zeroed, and byte 5 is masked with 1.
    // An order of 160 bits or more leaves the digest unchanged.
    if (variant == 16){
      digitShift = (160 - bitLength(key.getECParams().getPointOrder()));
      if (digitShift >= 1){
        for (digitByteShift = 0; digitByteShift < digitShift/8; digitByteShift++){
          digest[digitByteShift] = 0x00;
        }
        if (digitShift % 8 != 0){
          digest[digitByteShift] &= (1 << (8 - digitShift%8)) - 1;
        }
      }
    }
    return digest;
  }

  public void init(int mode, Object[] params, Random rand)
  throws IllegalArgumentException {

    boolean initOk = false;
    // Clears key and curve state from any earlier use before the new parameters are checked.
    reset();
    super.init(mode, params, rand);

    if (params != null){
      // params must be non-null, and mode 1 also needs a random source; any mode other than 1 or 2
      // is rejected.
      if ((mode == 1 && rand != null) ||
          mode == 2){
        initOk = true;
      }
    }

    if (!initOk){
      reset();
      throw new IllegalArgumentException("wrong params");
    }

    hashTransform.init(5, null, rand);
    // params[0] must be an ECKey; in mode 2 it must also be an ECPublicKey, since its point is
    // decoded below.
    key = (ECKey)params[0]; 

    try {
      ECFactory cFactory = ECFactory.create(key.getECParams());
      factory = FFFactory.getInstance("FP");
      factory.init(key.getECParams().getPointOrder(), null);
      curveOps = cFactory.getBasePoint();
      if (mode == 2){
        //create public pt from the public key
        //we are verifying
        ECPublicKey ecKey = (ECPublicKey)key;
        publicPoint = cFactory.decodePoint(ecKey.getX(), ecKey.getY());
      }
    } catch (ECException ecx){
      reset();
      throw new IllegalStateException("cannot do ec operations.");
    }
  }

  public boolean isVerifiable(){
    return true;
  }

  public int outputSize(int inputLength, boolean isFinal)
  throws IllegalStateException {
    if (mode != 1 && mode != 2){
      throw new IllegalStateException("wrong mode");
    }

    // Only the final call in mode 1 writes output.
    if (!isFinal || (isFinal && mode == 2)){
      return 0;
    }

    // The size follows from the byte length of n: a 163-bit order gives 21 bytes, so 42 with
    // encoding 10 and 51 with encoding 11.
    int nLength = (bitLength(key.getECParams().getPointOrder())+7)/8;

    if (encoding == 10)
      return 2 * nLength;
    if (encoding == 11)
      return 9 + 2 * nLength;

    return 0;
  } 


  public void reset(){
    super.reset();
    key = null;
    factory = null;
    hashTransform.reset();
    curveOps = null;
    publicPoint = null;
  }

  public int transform(byte[] in, int off, int len, byte[] out,
                       int out_off, boolean isFinal)
  throws IllegalArgumentException, IllegalStateException {
    if (mode != 1 && mode != 2){
      throw new IllegalStateException("wrong mode");
    }

    if (in != null){
      //the input is the digest itself
      if (hashType == 18){
        digest = new byte[len];
        System.arraycopy(in, off, digest, 0, len);
      } else {
        hashTransform.transform(in, off, len, false);
      }
    }

    if (!isFinal || (isFinal && mode == 2)){
      return 0;
    }

    FF digestValue = factory.createElement(getDigest());
    FF a, b, u, v; //interim values
    BigInteger order = new BigInteger(1, key.getECParams().getPointOrder());

    //signer's private value
    u = factory.createElement(((ECPrivateKey)key).getExp());

    // A fresh ephemeral key is drawn on each pass, and the loop repeats until both r and s are
    // non-zero.
    do {
      try {
        //generate an ephemeral key pair
        CryptoTransform kGen = (CryptoTransform)
          CryptoManager.getInstance(CryptoTransform.TYPE, "KEYGEN");
        kGen.init(5,
                  new Object[]{key.getECParams()},
                  rnd);
        Object[] tmpKey = (Object[])kGen.transformToObject(null, 0, 0, true);
 
        //ephemeral private value modulo the point order
        FFFactory genFF = FFFactory.getInstance("FP");
        genFF.init(key.getECParams().getPointOrder(), null);
        a = genFF.createElement(((ECPrivateKey)tmpKey[0]).getExp());

        //x coordinate of the ephemeral public point
        ECFactory genFactory = ECFactory.create(key.getECParams());
        b = genFactory.decodePoint(((ECPublicKey)tmpKey[1]).getX(),
                                   ((ECPublicKey)tmpKey[1]).getY()).getAffineX();

      } catch (ECException ecx){
        reset();
        throw new IllegalStateException("cannot do ec operations.");
      }

      //r: the x coordinate modulo the point order
      v = factory.createElement(b.toBytes());

      //s = k^-1 * (digest + private value * r) modulo the point order
      BigInteger rInt = v.toBigInteger();
      BigInteger kInt = a.toBigInteger().mod(order);
      BigInteger sInt = BigInteger.ZERO;
      // s is left at zero when r or k is zero, so the loop draws again instead of inverting zero.
      if (rInt.signum() != 0 && kInt.signum() != 0){
        sInt = kInt.modInverse(order).multiply(
                 digestValue.toBigInteger().add(
                   u.toBigInteger().multiply(rInt))).mod(order);
      }
      a = factory.createElement(sInt.toByteArray());
    } while (v.toBigInteger().signum() == 0 || a.toBigInteger().signum() == 0);

    //output 
    byte[] r, s;
    r = v.toBytes();
    s = a.toBytes();
    
    // The codec takes r first and s in the final call; index 1 of its final result holds the
    // encoded signature.
    codec.init(1, null);
    //ignore output byte
    codec.codecToObject(r, 0, r.length, false);
    Object[] dataToSign = codec.codecToObject(s, 0, s.length, true);
    byte[] rsSig = (byte[])dataToSign[1];
    // The buffer is checked only after signing, so a short buffer throws with nothing written and
    // the signature is discarded.
    if (out.length - out_off < rsSig.length){
      throw new IllegalArgumentException("output buffer too short.");
    }

    System.arraycopy(rsSig, 0, out, out_off, rsSig.length);
    return rsSig.length;
  }

  /**
   * Checks the encoded signature (r, s) against the digest of the
   * data passed to transform.
   **/
  public boolean verify(byte[] sign, int off, int len){
    if (mode != 2)
       throw new IllegalStateException("wrong mode.");

    //get to the right part of the signature
    codec.init(2, null);

    Object[] dataToUnsign =
      codec.codecToObject(sign, off, len, true);

    byte[] r = (byte[])dataToUnsign[1];
    byte[] s = (byte[])dataToUnsign[2];

    //r and s must both lie in [1, n-1]
    BigInteger order = new BigInteger(1, key.getECParams().getPointOrder());
    BigInteger rInt = new BigInteger(1, r);
    BigInteger sInt = new BigInteger(1, s);
    // Rejecting values outside this range keeps s invertible below, and keeps a value of n or more
    // from matching r after reduction.
    if (rInt.signum() == 0 || rInt.compareTo(order) >= 0 ||
        sInt.signum() == 0 || sInt.compareTo(order) >= 0){
      return false;
    }

    FF a, b, u;

    //hash the message
    a = factory.createElement(getDigest());


    b = factory.createElement(r);

    u = factory.createElement(s);

    //w = s^-1
    FF w = u.invert();
    // u1 = e*w and u2 = r*w mod n are the scalars for the base point and the public point.
    FF nu = a.multiply(w);
    FF nv = b.multiply(w);
    //combine the base point and the public point
    ECA resPoint = curveOps.multiply(nu.toBigInteger(),
                                     publicPoint,
                                     nv.toBigInteger());

    // The x coordinate is reduced mod n before comparing, as in signing.
    FF resX = factory.createElement(resPoint.getAffineX().toBytes());
    //return true if resX == r
    return resX.equals(b);
  }
}
