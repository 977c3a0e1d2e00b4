package com.zalmerix.ecc.jcae;

/**
 * The public <code>CipherSpi</code> for the "TDES" algorithm of DESSpi.
 */
public final class TDESCipherSpi extends DESSpi
{
	/**
	 * Public and without arguments, so the provider can create it from its class name.
	 */
	public TDESCipherSpi()
	{
		super("TDES");
	}
}
