/*
 * Stand-in for com.trustpoint.asn.AsnMember of the external Trustpoint ASN.1 toolkit, with only the
 * members asn1/CharacteristicTwo uses.
 */
package com.trustpoint.asn;

/**
 * Describes one member of a SEQUENCE: its type and name, which AsnSequence.setValue checks; the
 * optionality, default and context tag are taken but not needed here.
 */
public class AsnMember {
    final Class type;
    final String name;

    public AsnMember(Class type, String name, boolean optional) {
        this(type, name, optional, null, -1);
    }

    public AsnMember(Class type, String name, boolean optional, Object defaultValue, int tag) {
        this.type = type;
        this.name = name;
    }
}
