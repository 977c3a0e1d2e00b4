package com.zalmerix.ecc.jcae;

/**
 * The public <code>CipherSpi</code> for the "DES" algorithm of DESSpi.
 */
public final class DESCipherSpi extends DESSpi
{
	/**
	 * Public and without arguments, so the provider can create it from its class name.
	 */
	public DESCipherSpi()
	{
		super("DES");
	}
}
