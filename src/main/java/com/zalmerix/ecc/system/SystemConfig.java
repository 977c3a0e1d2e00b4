package com.zalmerix.ecc.system;

/**
 * Library-wide settings, read by the transforms and SPIs when they are built. Each can be set by
 * a system property (zalmerix.ecc.format, .ptCompression, .curve, .hashType, .variant).
 */
public final class SystemConfig {

    private static final SystemConfig config = new SystemConfig();

    private SystemConfig() {
    }

    public static SystemConfig getConfig() {
        return config;
    }

    /** 10 = raw, 11 = ASN.1 DER. */
    public int getFormat() {
        return Integer.getInteger("zalmerix.ecc.format", 11).intValue();
    }

    /** 2 = compressed, 6 = hybrid, 4 = uncompressed points. */
    public int getPtCompression() {
        return Integer.getInteger("zalmerix.ecc.ptCompression", 4).intValue();
    }

    /** the curve behind "ImplicitlyCA". */
    public String getCurve() {
        return System.getProperty("zalmerix.ecc.curve", "sect163k1");
    }

    /** 17 = ECDSA hashes its input with SHA-1, 18 = the input is the digest. */
    public int getHashType() {
        return Integer.getInteger("zalmerix.ecc.hashType", 17).intValue();
    }

    /** 16 = clear the leading digest bits beyond the point order; 0 = standard ECDSA. */
    public int getVariant() {
        return Integer.getInteger("zalmerix.ecc.variant", 0).intValue();
    }
}
