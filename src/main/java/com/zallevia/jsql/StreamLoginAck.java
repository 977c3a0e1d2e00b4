/*
 * Parses a login acknowledgement into a protocol version number and a server version string, and
 * picks the maximum decimal precision from the server's major version. The protocol number is
 * computed first because it decides how many bytes the server name takes.
 */
package com.zallevia.jsql;

public final class StreamLoginAck implements StreamPacket {	
	public String sSQLServerVersion;
	public int packetType = DBComms.TOKEN_LOGIN_ACK;
	public int tdsVersion;
	public int maxDecimalPrecision;
	
	public StreamLoginAck( byte [] data ) {
		parse( data );
	}
	
	private void parse( byte [] data ) {
		int position = 0;
		byte tdsMajor;
		int mssqlMajorVersion = 0;
		int mssqlMinorVersion = 0;
		int position2 = 0;
		// TDS Type
		position += 5;
		
		// Version
		tdsMajor = data[1];
		byte tdsMinor = data[2];
		
		if ( tdsMajor > 7 ) {
			tdsVersion = tdsMajor;
		} else {
			// E.g. major 7 and minor 1 give 7*16 + 1 = 113, while majors above 7 are used as they
			// are.
			tdsVersion = ( tdsMajor * 16 ) + tdsMinor;
		}
				
		// The server name is never read. Its byte length, doubled from 112 on, only moves
		// position2 past it to the version bytes.
		int nSQLServerNameLen = data[position++];
		if ( tdsVersion >= 112 ) {
			nSQLServerNameLen *= 2;
		}
						
		position2 = position + nSQLServerNameLen;
		mssqlMajorVersion = data[position2++];
		mssqlMinorVersion = data[position2++];
		
		// remember this is written big endian
		int mssqlSubVerHi = data[position2++]; 
		int mssqlSubVerLo = data[position2++] & 0xff;
		
		position2 += 4;		
		if ( tdsVersion >= 112 ) {
			// The last part joins two bytes high first, e.g. 2 and 0 give 512. Before 112,
			// maxDecimalPrecision stays 0.
			sSQLServerVersion = new StringBuffer().append(String.valueOf(mssqlMajorVersion)).append(".").append(String.valueOf(mssqlMinorVersion)).append(".").append( (mssqlSubVerHi * 256) + mssqlSubVerLo ).toString();
			if ( mssqlMajorVersion == 8 ) {
				maxDecimalPrecision = 38;
			} else {
				maxDecimalPrecision = 28;
			}
		} else {
			// TDS 6 does no report SQL Server version.
			sSQLServerVersion = "6.0";		
		}		
	}

}
