package com.zalmerix.ecc.jcae;

/**
 * The public <code>CipherSpi</code> for EC public-key encryption over the "ECIES" transform; slot 0
 * holds the key and slot 1 the shared info.
 */
public final class ECIESCipherSpi extends ECCipher
{
    /**
     * Two slots: the key, then the shared info.
     */
    public ECIESCipherSpi()
    {
        super("ECIES", 2, false);
    }
}
