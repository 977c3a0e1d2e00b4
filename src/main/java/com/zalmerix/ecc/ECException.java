package com.zalmerix.ecc;

/**
 * Base of the checked exceptions raised by the EC and modular arithmetic factories.
 */
public class ECException extends Exception {
    /**
     * Without a message, getMessage returns null.
     */
    public ECException() {
        super();
    }

    public ECException(String message) {
        super(message);
    }
}
