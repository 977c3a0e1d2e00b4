/*
 * EC public key giving its point whole and as separate coordinates.
 */
package com.zalmerix.ecc.interfaces;

public interface ECPublicKey extends ECKey {
    PointParams getPoint();

    byte[] getX();

    byte[] getY();
}
