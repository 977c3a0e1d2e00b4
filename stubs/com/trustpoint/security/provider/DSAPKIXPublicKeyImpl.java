/*
 * Stand-in for com.trustpoint.security.provider.DSAPKIXPublicKeyImpl of the external Trustpoint
 * toolkit: a DSA public key whose getEncoded() gives the X.509 encoding. The encoding is done by the
 * JDK's own DSA KeyFactory (provider "SUN").
 */
package com.trustpoint.security.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;

public class DSAPKIXPublicKeyImpl {
    private final DSAParams params;
    private final BigInteger y;

    public DSAPKIXPublicKeyImpl(DSAParams params, BigInteger y) {
        this.params = params;
        this.y = y;
    }

    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("DSA", "SUN").generatePublic(
                    new DSAPublicKeySpec(y, params.getP(), params.getQ(), params.getG())).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
