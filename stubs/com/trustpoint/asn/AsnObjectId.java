/*
 * Stand-in for com.trustpoint.asn.AsnObjectId of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** ASN.1 OBJECT IDENTIFIER in dotted form, e.g. "1.2.840.10045.1.2.3.1". */
public class AsnObjectId extends AsnObject {
    public AsnObjectId(String oid) {
        for (String arc : oid.split("\\.", -1)) {
            if (arc.isEmpty() || !arc.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("bad object identifier: " + oid);
            }
        }
    }
}
