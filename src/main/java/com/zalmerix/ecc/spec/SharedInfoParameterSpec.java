package com.zalmerix.ecc.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Shared information handed to the EC agreement and encryption transforms.
 */
public class SharedInfoParameterSpec implements AlgorithmParameterSpec {

    private byte[] sharedInfo;

    public SharedInfoParameterSpec(byte[] sharedInfo) {
        // No check is made; the array is kept as given.
        this.sharedInfo = sharedInfo;
    }

    public byte[] getSharedInfo() {
        return sharedInfo;
    }
}
