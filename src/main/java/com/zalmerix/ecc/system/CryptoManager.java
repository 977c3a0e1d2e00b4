/*
 * Maps a service type and name to an implementing class name in a static table filled once when
 * the class loads. Each lookup builds a fresh object of that class through reflection, so state
 * kept in one instance never reaches another.
 */
package com.zalmerix.ecc.system;

import java.util.Hashtable;

/**
 * Hands out a new instance of a named service on every call, since transforms and codecs keep
 * state.
 */
public final class CryptoManager {

    /**
     * Keys are "type.name", for example "CryptoTransform.MD2", and values are fully qualified
     * class names. Lookups are exact and case-sensitive.
     */
    private static final Hashtable services = new Hashtable();

    static {
        register("CryptoTransform", "AES", "com.zalmerix.ecc.scheme.AES");
        register("CryptoTransform", "SHA-1", "com.zalmerix.ecc.scheme.SHA1");
        register("CryptoTransform", "MD5", "com.zalmerix.ecc.scheme.MD5");
        register("CryptoTransform", "MD2", "com.zalmerix.ecc.scheme.MD2");
        register("CryptoTransform", "HMAC", "com.zalmerix.ecc.scheme.HMAC");
        register("CryptoTransform", "DES", "com.zalmerix.ecc.scheme.DES");
        register("CryptoTransform", "DESKEYGEN", "com.zalmerix.ecc.scheme.DESKeyGen");
        register("CryptoTransform", "ARC2", "com.zalmerix.ecc.scheme.ARC2");
        register("CryptoTransform", "ECDSA", "com.zalmerix.ecc.scheme.ECDSA");
        register("CryptoTransform", "KEYGEN", "com.zalmerix.ecc.scheme.ECKeyGen");
        register("CryptoTransform", "KEYFAC", "com.zalmerix.ecc.scheme.ECKeyFac");
        register("CryptoTransform", "ECMQV", "com.zalmerix.ecc.scheme.ECMQV");
        register("CryptoTransform", "ECIES", "com.zalmerix.ecc.scheme.ECIES");
        register("CryptoTransform", "RSA", "com.zalmerix.ecc.rsa.RSA");
        register("CryptoTransform", "RSAKEYGEN", "com.zalmerix.ecc.rsa.RSAKeyGen");
        register("CryptoTransform", "RSAKEYFAC", "com.zalmerix.ecc.rsa.RSAKeyFactory");
        register("CryptoTransform", "EME-PKCS1-v1_5-Encode", "com.zalmerix.ecc.rsa.EMEPKCS1v15Encode");
        register("CryptoTransform", "EME-PKCS1-v1_5-Decode", "com.zalmerix.ecc.rsa.EMEPKCS1v15Decode");
        register("CryptoTransform", "EME-OAEP-Encode", "com.zalmerix.ecc.rsa.EMEOAEPEncode");
        register("CryptoTransform", "EME-OAEP-Decode", "com.zalmerix.ecc.rsa.EMEOAEPDecode");
    }

    private CryptoManager() {
    }

    private static void register(String type, String name, String className) {
        // A later registration under the same key replaces the earlier class name.
        services.put(type + "." + name, className);
    }

    public static Object getInstance(String type, String name) {
        // Example: ("CryptoTransform", "MD2") finds com.zalmerix.ecc.scheme.MD2 and returns a new
        // MD2 built with its public no-argument constructor.
        String className = (String) services.get(type + "." + name);
        if (className == null)
            throw new IllegalArgumentException(type + " " + name + " not available.");
        try {
            // A missing class, a missing no-argument constructor, or an exception thrown while
            // constructing all surface as IllegalArgumentException carrying the cause's text.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " " + name + " cannot be created: " + e);
        }
    }
}
