/*
 * Checked ECException subtype for unsupported finite fields; it adds no state.
 */
package com.zalmerix.ecc;

public class UnsupportedFFException extends ECException {
    public UnsupportedFFException() {
        super();
    }

    public UnsupportedFFException(String message) {
        super(message);
    }
}
