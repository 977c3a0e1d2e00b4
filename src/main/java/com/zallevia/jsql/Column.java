package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

/**
 * Describes one result column. It is also a Parameter, so that the update methods of a
 * cursor result set can hold new values in it for sending back to the server.
 */
public class Column extends Parameter
{
    public String name;
    // derived type code, as known by DataTypes
    public int dataType;
    // type and length as sent on the wire, needed to read the row data
    public int streamType;
    public int maxLen;
    public int precision;
    public int scale;
    public int displaySize;
    public String tableName;
    public boolean autoIncrement;
    /**
     * Stays unknown for a column built from a name only.
     */
    public int nullable = ResultSetMetaData.columnNullableUnknown;

    public Column(String name)
    {
        this.name = name;
    }

    /**
     * status1 and status2 are the user type, status3 and status4 the column flags.
     */
    public Column(String name, int streamType, int maxLen, int precision, String tableName, int scale,
            byte status1, byte status2, byte status3, byte status4)
    {
        this.name = name;
        this.streamType = streamType;
        this.maxLen = maxLen;
        this.precision = precision;
        this.tableName = tableName;
        this.scale = scale;
        dataType = DataTypes.deriveType(streamType, maxLen, false);
        // Bit 0x01 of status3 set means nullable, clear means no nulls; this constructor never
        // leaves it unknown.
        nullable = (status3 & 0x01) != 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
        // Bit 0x10 of status3 marks an auto-increment column.
        autoIncrement = (status3 & 0x10) != 0;
        // Needs dataType, so it must come after deriveType.
        displaySize = getDisplaySize(dataType, maxLen, precision);
    }

    private static int getDisplaySize(int type, int length, int precision)
    {
        switch (type) {
        case DataTypes.BITN_TYPE:
            return 1;
        case DataTypes.TINYINT_CODE:
            return 3;
        case DataTypes.SMALLINT_CODE:
            return 6;
        case DataTypes.INTN_TYPE:
            // An 8-byte integer gives 20, and any other length gives 11.
            return length == 8 ? 20 : 11;
        case DataTypes.REAL_CODE:
            return 14;
        case DataTypes.FLOATN_TYPE:
            return 24;
        case DataTypes.SMALLMONEY_CODE:
            return 12;
        case DataTypes.MONEYN_TYPE:
            return 21;
        case DataTypes.DECIMAL_TYPE:
        case DataTypes.NUMERIC_TYPE:
            // Precision 10 gives 12.
            return precision + 2;
        case DataTypes.SMALLDATETIME_CODE:
            return 16;
        case DataTypes.DATETIMEN_TYPE:
            return 23;
        case DataTypes.UNIQUEIDENTIFIER_TYPE:
            return 36;
        case DataTypes.NCHAR_TYPE:
        case DataTypes.NVARCHAR_TYPE:
            // Length is in bytes, so 40 gives 20.
            return length / 2;
        case DataTypes.BIGBINARY_TYPE:
        case DataTypes.BIGVARBINARY_TYPE:
            // 16 bytes gives 32.
            return length * 2;
        case DataTypes.IMAGE_TYPE:
        case DataTypes.TEXT_TYPE:
        case DataTypes.NTEXT_TYPE:
            // Types with no fixed bound report Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        default:
            return length;
        }
    }
}
