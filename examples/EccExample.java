import com.zalmerix.ecc.jcae.ZalmerixProvider;
import com.zalmerix.ecc.scheme.CurveList;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.spec.AESParameterSpec;

/**
 * Adds the "Zalmerix" provider, makes an EC key pair on a named curve, signs and verifies a
 * message with ECDSA, and encrypts and decrypts it with AES in CBC mode.
 * Usage: EccExample [curveName [message]]
 */
public class EccExample {
	public static void main(String[] args) throws Exception {
		// With no arguments the example signs and encrypts a fixed message on curve K-571; a
		// second argument replaces the message.
		String curve = args.length > 0 ? args[0] : "K-571";
		byte[] message = (args.length > 1 ? args[1] : "attack at dawn, bring snacks").getBytes("UTF-8");
		// The provider must be added before the getInstance calls that ask for it by name, or they
		// throw NoSuchProviderException.
		Security.addProvider(new ZalmerixProvider());
		SecureRandom random = new SecureRandom();
		HexFormat hex = HexFormat.of();

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "Zalmerix");
		kpg.initialize(CurveList.byName(curve), random);
		KeyPair kp = kpg.generateKeyPair();
		System.out.println("curve:      " + curve);
		System.out.println("public key: " + hex.formatHex(kp.getPublic().getEncoded()));

		Signature signer = Signature.getInstance("ECDSA", "Zalmerix");
		signer.initSign(kp.getPrivate(), random);
		signer.update(message);
		byte[] sig = signer.sign();
		System.out.println("signature:  " + hex.formatHex(sig));
		// initVerify resets the object, so the message has to be fed again before verify.
		signer.initVerify(kp.getPublic());
		signer.update(message);
		System.out.println("verified:   " + signer.verify(sig));

		byte[] key = new byte[16], iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(iv);
		// NoPadding: the input must fill whole 16-byte blocks
		byte[] padded = new byte[(message.length + 15) / 16 * 16];
		// Bytes past the message stay zero. The default 28-byte message becomes 32 bytes, two
		// blocks, and an empty message gives no block.
		System.arraycopy(message, 0, padded, 0, message.length);
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding", "Zalmerix");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new AESParameterSpec(iv));
		byte[] ct = aes.doFinal(padded);
		System.out.println("ciphertext: " + hex.formatHex(ct));
		// Decryption needs the same key and IV. Initialising again also resets the cipher after
		// doFinal.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new AESParameterSpec(iv));
		// trim drops the zero padding bytes, since they are below the space character.
		System.out.println("decrypted:  " + new String(aes.doFinal(ct), "UTF-8").trim());
	}
}
