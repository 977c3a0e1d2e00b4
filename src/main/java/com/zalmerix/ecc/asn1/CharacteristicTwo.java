package com.zalmerix.ecc.asn1;

import com.trustpoint.asn.AsnAny;
import com.trustpoint.asn.AsnInteger;
import com.trustpoint.asn.AsnMember;
import com.trustpoint.asn.AsnObject;
import com.trustpoint.asn.AsnObjectId;
import com.trustpoint.asn.AsnSequence;

/**
 * Optional parametes for a curve over F2M.
 */
public class CharacteristicTwo extends AsnSequence {

    public static final AsnObjectId GNBASIS =
            new AsnObjectId("1.2.840.10045.1.2.3.1");
    public static final AsnObjectId TPBASIS =
            new AsnObjectId("1.2.840.10045.1.2.3.2");
    public static final AsnObjectId PPBASIS =
            new AsnObjectId("1.2.840.10045.1.2.3.3");

    /**
     * The table name to be used for decoding form instances. All instances
     * of this class will use this table name.
     */
    public static final String TABLE = "ECCharacteristicTwo";

    // The names used to refer to the members of this class.
    private static final String FIELD_SIZE_NAME = "Field Size";
    private static final String BASIS_NAME = "Basis";
    private static final String VALUE_NAME = "Value";

    /**
     * Member order fixes the indexes used by setValue: 0 field size, 1 basis OID, 2 basis-specific
     * value.
     */
    private static AsnMember[] info = {
        new AsnMember(AsnInteger.class, FIELD_SIZE_NAME, false),
        new AsnMember(AsnObjectId.class, BASIS_NAME, false),
        new AsnMember(AsnAny.class, VALUE_NAME, false, null, 1)
    };

    /**
     * Allocate a <code>CharacteristicTwo</code> Object. All Characteristic Two
     * object created by this constructor will use the universal table name:
     * "ECCharacteristicTwo".
     */
    public CharacteristicTwo() {
        super(info);
    }

    public CharacteristicTwo(AsnInteger p_fieldSize, int p_basisType,
                             AsnObject p_value) {

        this();

        setValue(0, p_fieldSize);

        // 1 selects the GN basis, 2 the TP basis, anything else the PP basis
        if (p_basisType == 1) {
            setValue(1, GNBASIS);
        } else if (p_basisType == 2) {
            setValue(1, TPBASIS);
        } else {
            setValue(1, PPBASIS);
        }

        // The value is stored unchecked, so it must match the chosen basis.
        setValue(2, p_value);
    }

    /**
     * The table name to use to decode form instances.
     *
     * @param p_objectLevel This parameter is not used for <code>
     * CharacteristicTwo</code> objects.
     * @return the value defined by the constant TABLE.
     */
    public String getTableName(int p_objectLevel) {
        return TABLE;
    }

}
