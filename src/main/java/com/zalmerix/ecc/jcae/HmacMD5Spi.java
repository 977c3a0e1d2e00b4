package com.zalmerix.ecc.jcae;

/**
 * The public <code>MacSpi</code> for HMAC over MD5.
 */
public final class HmacMD5Spi extends HMACSpi {
    /**
     * Public and without arguments for the provider; the name selects the digest.
     */
    public HmacMD5Spi() {
	super("MD5");
    }
}
