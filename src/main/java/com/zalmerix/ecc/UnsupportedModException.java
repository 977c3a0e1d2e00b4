/*
 * Checked ECException subtype for unsupported moduli; it adds no state of its own.
 */
package com.zalmerix.ecc;

public class UnsupportedModException extends ECException {
    public UnsupportedModException() {
        super();
    }

    public UnsupportedModException(String message) {
        super(message);
    }
}
