/*
 * Stand-in for com.trustpoint.asn.AsnInteger of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

import java.math.BigInteger;

/** ASN.1 INTEGER. */
public class AsnInteger extends AsnObject {
    private final BigInteger value;

    public AsnInteger(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }
}
