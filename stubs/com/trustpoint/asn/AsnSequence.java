/*
 * Stand-in for com.trustpoint.asn.AsnSequence of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/** ASN.1 SEQUENCE whose members are described by an AsnMember table. */
public class AsnSequence extends AsnObject {
    private final AsnMember[] members;
    private final AsnObject[] values;

    public AsnSequence(AsnMember[] members) {
        this.members = members;
        this.values = new AsnObject[members.length];
    }

    /** sets member index; the value must be of the member's type, or any type for AsnAny. */
    public void setValue(int index, AsnObject value) {
        Class type = members[index].type;
        if (value != null && type != AsnAny.class && !type.isInstance(value)) {
            throw new IllegalArgumentException(members[index].name + " must be " + type.getName());
        }
        values[index] = value;
    }

    /** the table name used to decode instances; null when none is set. */
    public String getTableName(int objectLevel) {
        return null;
    }
}
