package com.zalmerix.ecc.interfaces;

/**
 * An EC private key; its curve comes from getECParams.
 */
public interface ECPrivateKey extends ECKey {
    /** the private value. */
    byte[] getExp();
}
