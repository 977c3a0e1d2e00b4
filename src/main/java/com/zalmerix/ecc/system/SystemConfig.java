package com.zalmerix.ecc.system;

/**
 * Library-wide settings, read by the transforms and SPIs when they are built.
 */
public final class SystemConfig {

    /**
     * One shared instance; every value below is a fixed constant.
     */
    private static final SystemConfig config = new SystemConfig();

    private SystemConfig() {
    }

    /**
     * Callers read settings from this one object.
     */
    public static SystemConfig getConfig() {
        return config;
    }

    /** 10 = raw, 11 = ASN.1 DER. */
    public int getFormat() {
        return 11;
    }

    /** 2 = compressed, 6 = hybrid, 4 = uncompressed points. */
    public int getPtCompression() {
        return 4;
    }

    /** the curve behind "ImplicitlyCA". */
    public String getCurve() {
        return "sect163k1";
    }

    /** 17 = ECDSA hashes its input with SHA-1, 18 = the input is the digest. */
    public int getHashType() {
        return 17;
    }

    /** 16 = clear the leading digest bits beyond the point order; 0 = standard ECDSA. */
    public int getVariant() {
        return 0;
    }
}
