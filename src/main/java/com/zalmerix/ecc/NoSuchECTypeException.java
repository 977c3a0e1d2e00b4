/*
 * Checked exception for a type key with no registered implementation.
 */
package com.zalmerix.ecc;

public class NoSuchECTypeException extends ECException {
    public NoSuchECTypeException() {
        super();
    }

    public NoSuchECTypeException(String message) {
        super(message);
    }
}
