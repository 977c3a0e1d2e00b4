/*
 * Stand-in for com.trustpoint.asn.AsnSequence of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** ASN.1 SEQUENCE whose members are described by an AsnMember table. */
public class AsnSequence extends AsnObject {
    private final AsnMember[] members;

    public AsnSequence(AsnMember[] members) {
        this.members = members;
    }

    /**
     * sets member index; the value must be of the member's type, or any type for AsnAny. Nothing
     * here reads the values back, so only the check is kept.
     */
    public void setValue(int index, AsnObject value) {
        Class type = members[index].type;
        if (value != null && type != AsnAny.class && !type.isInstance(value)) {
            throw new IllegalArgumentException(members[index].name + " must be " + type.getName());
        }
    }
}
