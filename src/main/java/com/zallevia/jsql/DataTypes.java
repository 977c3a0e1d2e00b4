/*
 * Maps SQL Server native type codes read from the protocol stream to descriptors holding the SQL92
 * name, server name, Java class and JDBC type. The lookup uses a 256-slot table indexed by code,
 * built once when the class loads. deriveType first folds stream codes for fixed-length or
 * length-qualified variants onto table indexes; getDataType then returns the descriptor, reading
 * an 8-byte INTN from the last slot as bigint. Reverse lookups from a JDBC type scan from index 0,
 * so the lowest matching code wins. Other helpers give length-prefix sizes, fixed byte widths,
 * signedness and fixed-length status per code.
 */
package com.zallevia.jsql;

import java.sql.Types;

/**

 This class isn't for public use.

<br><br>Maps SQL Server native type codes to their SQL92 names, SQL Server names,
Java class names and JDBC types.

*/

public final class DataTypes {

	/**
	 * Slots with no entry stay null; getDataType hides them behind a blank descriptor.
	 */
	private static DataType [] dataTypes = null;
    public static final int  tds71CharDataExtrasLen = 5;
    public static final int SHORT_STRING_MAX_SIZE = 4000;

	/* Static initializer method to set up cache of datatype to type converter */
	static  { if (dataTypes==null) initTypeTable(); }

    /**
     * Fixed-length stream codes; getStreamByteLength gives their widths and deriveType folds them
     * onto table indexes.
     */
    static final int BIT_TYPE = 0x32;
	static final int INT8_TYPE = 0x7f;
	static final int INT4_TYPE = 0x38;
	static final int INT2_TYPE = 0x34;
	static final int INT1_TYPE = 0x30;
	static final int FLOAT8_TYPE = 0x3e;
	static final int FLOAT4_TYPE = 0x3b;
	static final int DATETIME4_TYPE = 0x3a;
	static final int DATETIME8_TYPE = 0x3d;
	static final int MONEY4_TYPE = 0x7a;
	static final int MONEY8_TYPE = 0x3c;

	/**
	 * Variable-length stream codes, most of which also index the table directly.
	 */
	static final int BITN_TYPE = 0x68;
	static final int INTN_TYPE = 0x26;
	static final int BIGCHAR_TYPE = 0xAF;
	static final int BIGBINARY_TYPE = 0xAD;
	static final int IMAGE_TYPE = 0x22;
	static final int TEXT_TYPE = 0x23;
	static final int DECIMAL_TYPE = 0x6A;
	static final int NUMERIC_TYPE = 0x6C;
	static final int MONEYN_TYPE = 0x6E;
	static final int FLOATN_TYPE = 0x6D;
	static final int DATETIMEN_TYPE = 0x6F;
	static final int NCHAR_TYPE = 0xEF;
	static final int NVARCHAR_TYPE = 0xE7;
	static final int UNIQUEIDENTIFIER_TYPE = 0x24;
	static final int NTEXT_TYPE = 0x63;
	static final int BIGVARCHAR_TYPE = 0xA7;
	static final int BIGVARBINARY_TYPE = 0xA5;

	/**
	 * Codes used as table indexes and as deriveType results for the smaller integer, datetime,
	 * money and float variants; isFixedLength treats SMALLMONEY_CODE as variable and the other
	 * four as fixed.
	 */
	static final int TINYINT_CODE = 0x0a;
	static final int SMALLINT_CODE = 0x0b;
	static final int SMALLDATETIME_CODE = 0x0c;
	static final int SMALLMONEY_CODE = 0x0e;
	static final int REAL_CODE = 0x10;

	/**
	 * Older-protocol codes, translated by fromV6StreamType.
	 */
	static final int V6_BIGCHAR_TYPE = 0x27;
	static final int V6_CHAR_TYPE = 0x2f;
	static final int V6_VARBINARY_TYPE = 0x25;
	static final int V6_BINARY_TYPE = 0x2d;
	static final int SQLVARIANT_TYPE = 0x62;


    /* Declare static method to initialize datatype to type converter */
    static void initTypeTable() {

      // Covers every value an unsigned byte can hold; slot 255 is free for bigint because none of
      // the codes above uses it.
      int MAX_TYPE_NUM = 256;

      dataTypes = new DataType[MAX_TYPE_NUM];

      // The static initializer calls this before the constants below it in the source are
      // initialized, but they are compile-time constants, so their values are already in place.
      dataTypes[INTN_TYPE]         = new DataType("int","int","java.lang.Integer",Types.INTEGER);
	  dataTypes[TINYINT_CODE]      = new DataType("tinyint","tinyint","java.lang.Short",Types.TINYINT);
      dataTypes[SMALLINT_CODE]     = new DataType("smallint","smallint","java.lang.Short",Types.SMALLINT);
      dataTypes[IMAGE_TYPE]        = new DataType("longvarbinary","image","[B",Types.LONGVARBINARY);
      // Image is the only entry marked not searchable; every other entry keeps the constructor's
      // true.
      dataTypes[IMAGE_TYPE].bSearchable = false;
      dataTypes[TEXT_TYPE]         = new DataType("longvarchar","text","java.lang.String",Types.LONGVARCHAR);
      dataTypes[NTEXT_TYPE]        = new DataType("longvarchar","ntext","java.lang.String",Types.LONGVARCHAR);
      dataTypes[BIGCHAR_TYPE]      = new DataType("char","char","java.lang.String",Types.CHAR);

      dataTypes[BIGVARCHAR_TYPE]   = new DataType("varchar","varchar","java.lang.String",Types.VARCHAR);
      dataTypes[NCHAR_TYPE]        = new DataType("char","nchar","java.lang.String",Types.CHAR);
      dataTypes[NVARCHAR_TYPE]     = new DataType("char","nvarchar","java.lang.String",Types.CHAR);
      dataTypes[BIGBINARY_TYPE]    = new DataType("binary","binary","[B",Types.BINARY);
      dataTypes[BIGVARBINARY_TYPE] = new DataType("varbinary","varbinary","[B",Types.VARBINARY);
      dataTypes[BITN_TYPE]	       = new DataType("bit","bit","java.lang.Boolean",Types.BIT);
      dataTypes[REAL_CODE]         = new DataType("real","real","java.lang.Float",Types.FLOAT);
      dataTypes[MONEYN_TYPE]       = new DataType("decimal","money","java.math.BigDecimal",Types.DECIMAL);
      dataTypes[DATETIMEN_TYPE]    = new DataType("timestamp","datetime","java.sql.Timestamp",Types.TIMESTAMP);
      dataTypes[SMALLDATETIME_CODE]= new DataType("timestamp","smalldatetime","java.sql.Timestamp",Types.TIMESTAMP);
      dataTypes[DECIMAL_TYPE]      = new DataType("decimal","decimal","java.math.BigDecimal",Types.DECIMAL);
      dataTypes[NUMERIC_TYPE]      = new DataType("numeric","numeric","java.math.BigDecimal",Types.NUMERIC);
      dataTypes[FLOATN_TYPE]       = new DataType("float", "float","java.lang.Double",Types.DOUBLE);
      dataTypes[SMALLMONEY_CODE]   = new DataType("decimal","smallmoney","java.math.BigDecimal",Types.DECIMAL);
      dataTypes[UNIQUEIDENTIFIER_TYPE]   = new DataType("char","uniqueidentifier","java.lang.String",Types.CHAR);

      // Read by getDataType only for an INTN of length 8, and found by the reverse lookups for
      // Types.BIGINT.
      dataTypes[MAX_TYPE_NUM-1] = new DataType("bigint","bigint","java.lang.Long",Types.BIGINT);

  }

    /* Derive a DataType object from a passed nativeType, using our static lookup table. */

    public static DataType getDataType(int iType, int length) {

        // an 8 byte INTN is a bigint, kept in the last slot of the table
        if ((length == 8) && (iType == INTN_TYPE)) {
            // Example: getDataType(INTN_TYPE, 8) reads slot 255 and yields bigint with
            // Types.BIGINT, while length 4 reads the int entry.
            iType = dataTypes.length-1;
        }

        DataType   dt = dataTypes[iType];
        if (null != dt) {
            return dt;
        } else {
            // Codes with no entry get a fresh blank descriptor with empty names, Types.NULL and
            // not searchable; a code outside 0..255 fails on the array index.
            return (new DataType());
        }
    }



    /**
     * Folds the old char codes to BIGCHAR_TYPE and the old binary codes to BIGBINARY_TYPE; any
     * other code comes back unchanged.
     */
    public static int fromV6StreamType(int streamType) {
    	switch (streamType) {
    	case V6_BIGCHAR_TYPE:
    		streamType = BIGCHAR_TYPE;
    		break;

    	case V6_CHAR_TYPE:
    		streamType = BIGCHAR_TYPE;
    		break;

    	case V6_VARBINARY_TYPE:
    		streamType = BIGBINARY_TYPE;
    		break;

    	case V6_BINARY_TYPE:
    		streamType = BIGBINARY_TYPE;
    		break;
    	}
    	return streamType;
    }


/** Map a JDBC type to the SQL Server name of the data type. */
	public static String dataTypeNameFromJDBCType( int wantedJDBCType )
	{
		// Example: Types.LONGVARCHAR matches TEXT_TYPE (0x23) before NTEXT_TYPE (0x63), so "text"
		// is returned; no match gives an empty string.
		int l = dataTypes.length;
		for (int i=0; i < l; i++) {
			if ( (null!=dataTypes[i]) && (dataTypes[i].nJdbcType==wantedJDBCType) ) {
				return(dataTypes[i].sTypeNameSQLServer);
			}
		}
		return("");
	}

    public static int dataTypeFromJDBCType( int jdbcType ) {
      int l = dataTypes.length;
      for (int i=0; i<l; i++) {
          if ((dataTypes[i]!=null)&&(dataTypes[i].nJdbcType==jdbcType)) {
              // Returns the lowest matching code; when nothing matches it returns 0, a slot that
              // holds no entry.
              return(i);
          }
      }
      return(0);
    }

    /* Derive the main internal data type from a stream type and its length. */
	public static int deriveType(int nType, int nLength, boolean longChar)
	{
		// Branches are tried in order and the first match wins. Examples: INTN with length 2 gives
		// SMALLINT_CODE, DATETIMEN with length 4 gives SMALLDATETIME_CODE, FLOAT8_TYPE gives
		// FLOATN_TYPE, INT8_TYPE gives INTN_TYPE, and BIGBINARY with longChar gives BIGVARBINARY.
		// INTN with length 8 matches no branch and comes back as INTN_TYPE, which getDataType then
		// maps to bigint.
		if((nType == BIGCHAR_TYPE) && (longChar))
			return BIGVARCHAR_TYPE;
		else if(((nType == INTN_TYPE) && (nLength == 4))
		|| (INT4_TYPE == nType) || (INT8_TYPE == nType))
			return INTN_TYPE;
		else if(((nType == INTN_TYPE) && (nLength == 2))
		|| (INT2_TYPE == nType))
			return SMALLINT_CODE;
		else if(((nType == INTN_TYPE) && (nLength == 1))
		|| (INT1_TYPE == nType))
			return TINYINT_CODE;
		else if (((DATETIMEN_TYPE == nType) && (nLength == 4))
		|| (DATETIME4_TYPE == nType))
			return SMALLDATETIME_CODE;
		else if ((DATETIME8_TYPE == nType))
			return DATETIMEN_TYPE;
		else if ((MONEY4_TYPE == nType)
		      || ((MONEYN_TYPE == nType) && (nLength == 4)))
			return SMALLMONEY_CODE;
		else if ((MONEY8_TYPE == nType))
			return MONEYN_TYPE;
		else if ((FLOAT4_TYPE == nType)
		      || ((FLOATN_TYPE == nType) && (nLength == 4)))
			return REAL_CODE;
		else if (FLOAT8_TYPE == nType)
			return FLOATN_TYPE;
		else if (BIT_TYPE == nType)
			return BITN_TYPE;
		else if (longChar && (nType == BIGCHAR_TYPE))
			return BIGVARCHAR_TYPE;
		else if (longChar && (nType == BIGBINARY_TYPE))
			return BIGVARBINARY_TYPE;
		else
			return nType;
	}

	/**
	 * Byte count of the length prefix before a value of this type on the stream. The listed
	 * character, binary and variant types take 2 bytes at a tdsVersion of 0x070 or higher and 1
	 * below it. Image, text and ntext take 4, and every other code takes 1.
	 */
	public static int getStreamLengthSize(int nType, int tdsVersion)
	{
		// We encode differently depending on which protocol version we are using.
        switch (nType)
        {
            case SQLVARIANT_TYPE:
            case BIGCHAR_TYPE:
            case BIGVARCHAR_TYPE:
            case BIGBINARY_TYPE:
            case BIGVARBINARY_TYPE:
            case NCHAR_TYPE:
            case NVARCHAR_TYPE:
                if(tdsVersion >= 0x070)
                    return 2;
                else
                    return 1;
            case IMAGE_TYPE:
            case TEXT_TYPE:
            case NTEXT_TYPE:
                return 4;
            default:
                return 1;
        }
	}


	/**
	 * Same lowest-code scan as dataTypeNameFromJDBCType, returning the Java class name instead,
	 * for example "[B" for Types.LONGVARBINARY; unmatched types give an empty string.
	 */
	public static String classNameFromJDBCType( int wantedJDBCType )
	{
		int l = dataTypes.length;
		for (int i=0; i<l; i++) {
			if ( (null!=dataTypes[i]) && (dataTypes[i].nJdbcType==wantedJDBCType) ) {
				return(dataTypes[i].sClassName);
			}
		}
		return("");
	}


    /* obtain size for fixed length type */

    public static int getStreamByteLength(int nType) {

        // Widths in bytes for the listed codes, including 8 for FLOATN_TYPE, MONEYN_TYPE and
        // DATETIMEN_TYPE; any other code, INTN_TYPE among them, returns 0.
        switch (nType) {
          case INT4_TYPE:
			  return 4;
          case INT2_TYPE:
			  return 2;
          case INT1_TYPE:
			  return 1;
          case MONEY4_TYPE:
			  return 4;
          case MONEY8_TYPE:
			  return 8;
          case DATETIME8_TYPE:
			  return 8;
          case DATETIME4_TYPE:
			  return 4;
          case FLOAT4_TYPE:
			  return 4;
          case FLOAT8_TYPE:
			  return 8;
          case BIT_TYPE:
			  return 1;
          case DATETIMEN_TYPE:
			  return 8;
          case FLOATN_TYPE:
			  return 8;
          case SMALLMONEY_CODE:
			  return 4;
          case BITN_TYPE:
			  return 1;
          case INT8_TYPE:
			  return 8;
          case MONEYN_TYPE:
			  return 8;
          default:
			  return 0;
        }
    }

	public static int nativeTypeToJdbcType(JSQLConnection JC,int nativeType, int length) throws JSQLException {

        // Unknown codes come back as a blank descriptor, so they map to Types.NULL; an INTN of
        // length 8 maps to Types.BIGINT.
        DataType dt = getDataType(nativeType,length);
        if (dt == null) {
            JSQLException.makeFromDriverError( JC, null, "DataTypes.nativeTypeToJdbcType Unknown native type:" + nativeType, null, true);
        }
		return dt.nJdbcType;
	}

    public static boolean isSigned(int nType)
    {
        // Only the listed codes count as signed; TINYINT_CODE, INT2_TYPE, INT1_TYPE and any
        // unlisted code return false.
        switch (nType)
        {
            case INT8_TYPE:
            case INTN_TYPE:
            case INT4_TYPE:
			case SMALLINT_CODE:
            case REAL_CODE:
            case FLOATN_TYPE:
            case SMALLMONEY_CODE:
            case MONEYN_TYPE:
            case DECIMAL_TYPE:
            case NUMERIC_TYPE:
                return true;
            default:
                return false;
        }
    }

    /* determine if a stream of this type is fixed length or variable length */
    public static boolean isFixedLength(JSQLConnection JC,int nType,int length) throws JSQLException
    {
        // The first group returns true and the nullable and variable codes return false. An
        // unrecognized code raises a driver error and returns false if that call returns.
        switch (nType)
        {
			case INT4_TYPE:
            case INT2_TYPE:
            case INT1_TYPE:
            case MONEY4_TYPE :
            case MONEY8_TYPE:
            case DATETIME8_TYPE :
            case DATETIME4_TYPE:
            case FLOAT4_TYPE:
            case FLOAT8_TYPE:
            case BIT_TYPE :
            case TINYINT_CODE:
            case SMALLINT_CODE:
            case REAL_CODE:
            case INT8_TYPE:
            case SMALLDATETIME_CODE:
				return true;
            case INTN_TYPE:            //38
            case BITN_TYPE :     //104
            case MONEYN_TYPE:    //110
            case DATETIMEN_TYPE: //111
            case SMALLMONEY_CODE:
            case FLOATN_TYPE:    //109
            case NCHAR_TYPE:
            case NVARCHAR_TYPE:
            case UNIQUEIDENTIFIER_TYPE:
            case IMAGE_TYPE:
            case TEXT_TYPE:
            case NTEXT_TYPE:
            case BIGCHAR_TYPE:
            case BIGVARCHAR_TYPE:
            case BIGBINARY_TYPE:
            case BIGVARBINARY_TYPE:
			case DECIMAL_TYPE:
			case NUMERIC_TYPE:
            case SQLVARIANT_TYPE:
				return false;
            default:
    			JSQLException.makeFromDriverError( JC, null, "DataTypes.IsFixedLength Unrecognized column type:" + nType, null, true);
				return false;
        }

    }



}
