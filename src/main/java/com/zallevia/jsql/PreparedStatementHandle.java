/*
 * Records a database-issued prepared statement handle with its SQL text and a numeric signature of
 * its parameter types. A later execution with the same SQL and an equivalent parameter layout can
 * then be matched and reuse the handle. The pool calls hashParams when looking up handles, so both
 * sides compute the signature the same way.
 */
package com.zallevia.jsql;

import java.sql.Types;

public class PreparedStatementHandle {
	public int databaseIssuedHandle;
	public String stmtSql;
	public long nParamHash;
	public Parameter [] stmtParams;

	public PreparedStatementHandle( JSQLConnection con, int handle, String sql, Parameter [] params ) {
		databaseIssuedHandle = handle;
		stmtSql = sql;
		// The hash uses the connection's asciiStringParameters flag, the same flag the pool passes
		// on lookup, so the two values are comparable.
		nParamHash = hashParams( params, con.asciiStringParameters );
		// With null params, stmtParams stays null and nParamHash is 0.
		if ( params != null ) {
			stmtParams = new Parameter[ params.length ];
			for( int i = 0 ; i < params.length ; i++ ) {
				stmtParams[i] = params[i].copy();
			}
		}
	}

	/**
	 * Each parameter adds its type code times ten to the power of its position, e.g. INTEGER (4)
	 * then VARCHAR (12) gives 4*1 + 12*10 = 124.
	 */
	public static long hashParams( Parameter [] params, boolean asciiString ) {
		if ( params == null ) {
			return 0;
		}

		long hash = 0;
		long multiplier = 1;
		int maxStrLen = DataTypes.SHORT_STRING_MAX_SIZE;		
		if ( asciiString ) {
			// With ASCII strings, a CHAR value may be twice as long before it is hashed as
			// LONGVARCHAR.
			maxStrLen *= 2;
		}

		for ( int i = 0 ; i < params.length ; i++ ) {
			int nType = params[i].nType;
			if ( params[i].nType == Types.DECIMAL ) {
				// A DECIMAL adds its scale, or 4 when the value is null, so scale 2 gives 3 + 2 =
				// 5.
				nType += ((params[i].bigDecimalValue == null) ? 4 : params[i].bigDecimalValue.scale());
			}

			// does string size cross unicode boundary?
			if ( ( params[i].nType == Types.CHAR ) && ( ( params[i].strValue != null ) && ( params[i].strValue.length() > maxStrLen ) ) ) {
				nType = Types.LONGVARCHAR;
			}

			if ( ( params[i].nType == Types.BINARY ) 
					&& ( ( params[i].byteArrayValue != null ) && ( params[i].byteArrayValue.length > 8000 ) ) ) {
				nType = Types.LONGVARBINARY;
			}

			hash += nType * multiplier;
			multiplier *= 10;
		}
		return hash;
	}	
}
