package javax.security.interfaces;

import java.security.PublicKey;

/**
 * An elliptic curve public key: the affine coordinates of the public point.
 */
public interface ECPublicKey extends ECKey, PublicKey {
    /**
     * Affine x of the public point, as a byte array.
     */
    byte[] getX();

    byte[] getY();
}
