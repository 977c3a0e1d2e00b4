package com.zalmerix.ecc.rsa;

/**
 * Marks the RSA key types the primitives accept.
 */
public interface RSAKey {
}
