/*
 * Stand-in for com.trustpoint.asn.AsnObject of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** Base of the ASN.1 values. */
public abstract class AsnObject {
}
