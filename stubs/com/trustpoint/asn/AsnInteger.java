/*
 * Stand-in for com.trustpoint.asn.AsnInteger of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** ASN.1 INTEGER. */
public class AsnInteger extends AsnObject {
}
