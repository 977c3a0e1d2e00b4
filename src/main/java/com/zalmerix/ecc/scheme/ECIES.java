package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.ECException;
import com.zalmerix.ecc.ECFactory;
import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.spec.PointSpec;
import com.zalmerix.ecc.spec.SharedInfoParameterSpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.ecc.util.Conversion;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

/**
 * ECIES of SEC 1 ("ECIES"): init(3, {recipient's public key, optional SharedInfoParameterSpec},
 * random) or init(4, {recipient's private key, ...}). The message is collected and handled on the
 * final call. The ciphertext is R || EM || D: R the encoded ephemeral point, EM the message xored
 * with the KDF of the shared x coordinate and the shared info, D an HMAC-SHA-1 tag of EM under the
 * 20 KDF octets that follow.
 */
public final class ECIES extends ECTransform {

    /**
     * The SHA-1 output length. It is also the length of the MAC key taken from the KDF output.
     */
    private static final int MAC_LEN = 20;

    private ECKey key;
    private byte[] sharedInfo;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private CryptoTransform mac;

    public ECIES() {
        super("ECIES");
        // The HMAC is created once and re-initialised with a fresh key for each tag.
        mac = (CryptoTransform) CryptoManager.getInstance(TYPE, "HMAC");
    }

    public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
        reset();
        if (params == null || !((mode == 3 && params[0] instanceof ECPublicKey)
                || (mode == 4 && params[0] instanceof ECPrivateKey)))
            throw new IllegalArgumentException("wrong params");
        super.init(mode, params, (random != null) ? random : new SecureRandom());
        key = (ECKey) params[0];
        // Without shared info, sharedInfo stays null and the KDF hashes only z and the counter.
        if (params.length > 1 && params[1] != null)
            sharedInfo = ((SharedInfoParameterSpec) params[1]).getSharedInfo();
    }

    public void reset() {
        super.reset();
        key = null;
        sharedInfo = null;
        buffer.reset();
    }

    private int fieldLength() {
        // Octet length of the field size. Example: 163 bits gives 21.
        return (key.getECParams().getSize() + 7) / 8;
    }

    /** the final output size: R and D added on encryption, taken off (R at its shortest) on decryption. */
    public int outputSize(int len, boolean last) {
        if (mode != 3 && mode != 4)
            throw new IllegalStateException("not initialized.");
        int total = buffer.size() + len;
        if (mode == 3)
            return 1 + 2 * fieldLength() + total + MAC_LEN;
        // Assumes a compressed R, so the estimate can exceed the real plaintext length; it is
        // never negative.
        return Math.max(0, total - 1 - fieldLength() - MAC_LEN);
    }

    /**
     * the ANSI X9.63 KDF with SHA-1 named by SEC 1: SHA-1(z || counter || sharedInfo) for the
     * 4-octet counter 1, 2, ..., cut to length octets.
     */
    static byte[] kdf(byte[] z, int length, byte[] sharedInfo) {
        CryptoTransform sha = (CryptoTransform) CryptoManager.getInstance(TYPE, "SHA-1");
        byte[] k = new byte[length];
        // Each SHA-1 block adds 20 octets. Example: length 30 takes counters 1 and 2 and uses 20 +
        // 10 octets.
        for (int counter = 1, done = 0; done < length; counter++) {
            // The digest restarts for each counter value.
            sha.init(5, null, null);
            sha.transform(z, 0, z.length, false);
            // The counter is encoded as 4 octets, big-endian.
            byte[] c = {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter};
            sha.transform(c, 0, 4, false);
            if (sharedInfo != null)
                sha.transform(sharedInfo, 0, sharedInfo.length, false);
            byte[] h = sha.transform(null, 0, 0, true);
            int n = Math.min(h.length, length - done);
            System.arraycopy(h, 0, k, done, n);
            done += n;
        }
        return k;
    }

    // the tag of em[off, off + len) under the MAC key k[len, len + MAC_LEN)
    private byte[] tag(byte[] k, int len, byte[] em, int off) {
        byte[] macKey = new byte[MAC_LEN];
        // The MAC key comes from the KDF octets after the mask, so the mask and the MAC key never
        // share octets.
        System.arraycopy(k, len, macKey, 0, MAC_LEN);
        mac.init(5, new Object[]{"SHA-1", macKey}, null);
        return mac.transform(em, off, len, true);
    }

    public int transform(byte[] in, int off, int len, byte[] out, int outOff, boolean last) {
        if (mode != 3 && mode != 4)
            throw new IllegalStateException("not initialized.");
        // Input is only buffered until the final call; non-final calls write nothing.
        if (in != null && len > 0)
            buffer.write(in, off, len);
        if (!last)
            return 0;
        byte[] data = buffer.toByteArray();
        // The buffer is emptied here, so the next message starts fresh even if a later step
        // throws.
        buffer.reset();
        ECParams params = key.getECParams();
        int fl = fieldLength();
        byte[] result;
        try {
            ECFactory f = ECFactory.create(params);
            if (mode == 3) {
                // ephemeral key pair (k, R); z is the x coordinate of k Q
                CryptoTransform kGen = (CryptoTransform) CryptoManager.getInstance(TYPE, "KEYGEN");
                kGen.init(5, new Object[]{params}, rnd);
                ECKey[] pair = (ECKey[]) kGen.transformToObject(null, 0, 0, true);
                byte[] r = ((ECPublicKey) pair[1]).getPoint().getEncoded(SystemConfig.getConfig().getPtCompression());
                ECPublicKey q = (ECPublicKey) key;
                BigInteger z = f.decodePoint(q.getX(), q.getY())
                        .multiply(new BigInteger(1, ((ECPrivateKey) pair[0]).getExp())).getAffineX().toBigInteger();
                // z is padded to the field length, keeping leading zero octets, before it enters
                // the KDF.
                byte[] k = kdf(Conversion.I2OSP(z, fl), data.length + MAC_LEN, sharedInfo);
                result = new byte[r.length + data.length + MAC_LEN];
                System.arraycopy(r, 0, result, 0, r.length);
                for (int i = 0; i < data.length; i++)
                    result[r.length + i] = (byte) (data[i] ^ k[i]);
                // The tag covers the masked EM part, not the plaintext.
                System.arraycopy(tag(k, data.length, result, r.length), 0, result, r.length + data.length, MAC_LEN);
            } else {
                // R is compressed (02, 03) or carries both coordinates; z is the x coordinate of d R
                int rLen = (data.length > 0 && (data[0] == 2 || data[0] == 3)) ? 1 + fl : 1 + 2 * fl;
                // Guards the slicing below. The shortest valid ciphertext is an R followed by a
                // 20-octet tag.
                if (data.length < rLen + MAC_LEN)
                    throw new IllegalArgumentException("ciphertext too short.");
                PointSpec r = new PointSpec(data, 0, rLen, params);
                BigInteger z = f.decodePoint(r.getX(), r.getY())
                        .multiply(new BigInteger(1, ((ECPrivateKey) key).getExp())).getAffineX().toBigInteger();
                int mLen = data.length - rLen - MAC_LEN;
                byte[] k = kdf(Conversion.I2OSP(z, fl), mLen + MAC_LEN, sharedInfo);
                byte[] d = new byte[MAC_LEN];
                System.arraycopy(data, rLen + mLen, d, 0, MAC_LEN);
                // The tag is checked before any plaintext is produced, so a mismatch gives no
                // output.
                if (!MessageDigest.isEqual(d, tag(k, mLen, data, rLen)))
                    throw new IllegalArgumentException("mac check failed.");
                result = new byte[mLen];
                for (int i = 0; i < mLen; i++)
                    result[i] = (byte) (data[rLen + i] ^ k[i]);
            }
        } catch (ECException e) {
            // EC failures are turned into an unchecked exception.
            throw new IllegalStateException("cannot do ec operations.");
        }
        // The output size is checked after the work is done, so the buffered message is already
        // gone if out is too short.
        if (out.length - outOff < result.length)
            throw new IllegalArgumentException("output buffer too short.");
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }
}
