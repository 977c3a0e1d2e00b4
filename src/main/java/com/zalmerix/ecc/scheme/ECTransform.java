package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.system.SystemConfig;

/**
 * Base of the EC transforms: the output encoding and variant come from SystemConfig.
 */
public abstract class ECTransform extends CryptoTransform {

    /** 10 = raw, 11 = ASN.1 DER. */
    protected int encoding;
    /**
     * Read from SystemConfig along with encoding.
     */
    protected int variant;

    protected ECTransform(String algorithm) {
        super(algorithm);
        // Read once at construction, so later configuration changes do not affect existing
        // instances.
        encoding = SystemConfig.getConfig().getFormat();
        variant = SystemConfig.getConfig().getVariant();
    }
}
