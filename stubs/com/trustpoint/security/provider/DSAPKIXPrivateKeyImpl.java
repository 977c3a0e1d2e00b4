/*
 * Stand-in for com.trustpoint.security.provider.DSAPKIXPrivateKeyImpl of the external Trustpoint
 * toolkit: a DSA private key whose getEncoded() gives the PKCS#8 encoding. The encoding is done by the
 * JDK's own DSA KeyFactory (provider "SUN").
 */
package com.trustpoint.security.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;

public class DSAPKIXPrivateKeyImpl {
    private final DSAParams params;
    private final BigInteger x;

    public DSAPKIXPrivateKeyImpl(DSAParams params, BigInteger x) {
        this.params = params;
        this.x = x;
    }

    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("DSA", "SUN").generatePrivate(
                    new DSAPrivateKeySpec(x, params.getP(), params.getQ(), params.getG())).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
