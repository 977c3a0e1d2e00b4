/*
 * Collects the keys for an ECMQV key agreement in a seven-slot array inherited from ECKA. Init
 * stores the first local private key in slot 0, each doPhase fills the next slot, and slot 6 holds
 * optional shared info. Slot 2 must be a private key and slots 1, 3, 4 and 5 public keys;
 * isComplete reports true once slots 0 to 5 are all set.
 */
package com.zalmerix.ecc.jcae;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.security.spec.SharedInfoParameterSpec;

public final class ECMQVSpi extends ECKA {

    private int phase;

    public ECMQVSpi() {
	super("ECMQV");
	phase = 0;
	keys = new Object[7];
    }

    protected Key engineDoPhase(Key key, boolean lastPhase)
	throws InvalidKeyException, IllegalStateException {
	// Once slot 5 is filled phase is 6, so any further doPhase throws here.
	if(phase > 5)
	    throw new IllegalStateException("how did we get here?");
	switch(phase) {
	case 2:
	    if(!(key instanceof ECPrivateKey))
		throw new InvalidKeyException("use second local private key.");
	    keys[phase++] = key;
	    break;
	case 0:
	    // Phase 0 means engineInit has not run yet.
	    throw new IllegalStateException("first local private key not initialized.");
	default:
	    if(!(key instanceof ECPublicKey))
		throw new InvalidKeyException("use first local public key.");
	    keys[phase++] = key;
	    break;
	}
	return null;
    }

    protected void engineInit(Key key, SecureRandom random)
	throws InvalidKeyException {
	if(!(key instanceof ECPrivateKey))
	    throw new InvalidKeyException("incompatible private key");
	keys[0] = key;
	phase = 1;
	// an init without a spec uses no shared info
	keys[6] = null;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec spec,
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(key, random);
	keys[6] = null;
	// A spec of any other type, or null, leaves no shared info.
	if(spec instanceof SharedInfoParameterSpec) {
	    SharedInfoParameterSpec sharedSpec = (SharedInfoParameterSpec)spec;
	    keys[6] = new com.zalmerix.ecc.spec.SharedInfoParameterSpec(
	      sharedSpec.getSharedInfo());
	}
    }

    protected boolean isComplete() {
	// Stops before the last slot because shared info is optional.
	for(int i = 0; i < keys.length-1; i++)
	    if(keys[i] == null)
		return false;
	return true;
    }
}
