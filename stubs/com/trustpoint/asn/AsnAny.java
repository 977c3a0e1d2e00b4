/*
 * Stand-in for com.trustpoint.asn.AsnAny of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** ASN.1 ANY: a member that accepts a value of any type. */
public class AsnAny extends AsnObject {
}
