package com.zalmerix.ecc.system;

import java.util.Hashtable;

/**
 * Hands out a new instance of a named service on every call, since transforms and codecs keep
 * state.
 */
public final class CryptoManager {

    private static final Hashtable services = new Hashtable();

    static {
        register("CryptoTransform", "AES", "com.zalmerix.ecc.scheme.AES");
        register("CryptoTransform", "SHA-1", "com.zalmerix.ecc.scheme.SHA1");
        register("CryptoTransform", "MD5", "com.zalmerix.ecc.scheme.MD5");
        register("CryptoTransform", "ECDSA", "com.zalmerix.ecc.scheme.ECDSA");
        register("CryptoTransform", "KEYGEN", "com.zalmerix.ecc.scheme.ECKeyGen");
        register("CryptoTransform", "KEYFAC", "com.zalmerix.ecc.scheme.ECKeyFac");
        register("CryptoTransform", "RSA", "com.zalmerix.ecc.rsa.RSA");
        register("CryptoTransform", "RSAKEYGEN", "com.zalmerix.ecc.rsa.RSAKeyGen");
        register("CryptoTransform", "RSAKEYFAC", "com.zalmerix.ecc.rsa.RSAKeyFactory");
    }

    private CryptoManager() {
    }

    private static void register(String type, String name, String className) {
        services.put(type + "." + name, className);
    }

    public static Object getInstance(String type, String name) {
        String className = (String) services.get(type + "." + name);
        if (className == null)
            throw new IllegalArgumentException(type + " " + name + " not available.");
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " " + name + " cannot be created: " + e);
        }
    }
}
