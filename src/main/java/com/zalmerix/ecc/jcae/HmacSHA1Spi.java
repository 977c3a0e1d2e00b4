package com.zalmerix.ecc.jcae;

/**
 * The public <code>MacSpi</code> for HMAC over SHA-1.
 */
public final class HmacSHA1Spi extends HMACSpi {
    /**
     * Public and without arguments for the provider; the name selects the digest.
     */
    public HmacSHA1Spi() {
	super("SHA-1");
    }
}
