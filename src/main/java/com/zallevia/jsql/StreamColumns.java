/*
 * Decodes column metadata from a result-set token into the columns field. processBytes either
 * hands a column-name token to parseColumnNames or reads a metadata token. For each column it
 * reads, in order, the status bytes, the type, an optional table name, the length, precision and
 * scale, and from version 112 on the name. getPrecision and getScale fill a precision or scale the
 * stream did not supply. The layout depends on the tdsVersion passed in, with 112 and 113 as
 * thresholds.
 */
package com.zallevia.jsql;

public final class StreamColumns implements StreamPacket {
	public Columns columns;
	public int packetType = DBComms.TOKEN_COL_METADATA;

	StreamColumns() {		
	}

	/**
	 * Reads the whole array from index 0 as names, each preceded by a one-byte length. A length
	 * that runs past the end is cut to the bytes left, so the returned position is always
	 * data.length. The columns field is replaced with Column objects that carry only names.
	 */
	private final int parseColumnNames( JSQLConnection con, byte [] data, int offset) {
		int totalLen = data.length;
		int columnCount = 0;
		java.util.ArrayList names = new java.util.ArrayList();
		String s = null;

		int position;
		for( position = 0 ; position < totalLen ; ) {
			int nLen = data[position++] & 0xff;
			if ( nLen > totalLen - position ) {
				nLen = totalLen - position;
			}
			byte [] bytes = new byte[ nLen ];
			System.arraycopy(data, position, bytes, 0, nLen );
			s = new String( bytes );			
			position += nLen;
			names.add( s );
			columnCount++;
		}
		columns = new Columns( columnCount );
		for ( int i = 0 ; i < columnCount ; i++ ) {
			columns.column[i] = new Column( (String)names.get(i) );
		}
		return position;
	}

	/**
	 * Only money and datetime types get a non-zero scale, e.g. DATETIMEN gives 0 with maxLen 4 and
	 * 3 with maxLen 8.
	 */
	private int getScale( int nStreamType, int nMaxLen ) {
		int scale = 0;
		if ( nStreamType == DataTypes.MONEY8_TYPE ) {
			scale = 4;
		}
		if ( nStreamType == DataTypes.MONEY4_TYPE ) {
			scale = 4;
		}
		if ( nStreamType == DataTypes.MONEYN_TYPE ) {
			scale = 4;
		}
		if ( nStreamType == DataTypes.DATETIME4_TYPE ) {
			scale = 0;
		}
		if ( nStreamType == DataTypes.DATETIME8_TYPE ) {
			scale = 3;
		}		
		if ( nStreamType == DataTypes.DATETIMEN_TYPE ) {
			if ( nMaxLen == 4 ) {
				scale = 0;
			} else {
				scale = 3;
			}
		}		
		return scale;		
	}

	/**
	 * Later checks overwrite earlier ones. For INTN the byte length picks the digit count, e.g. 8
	 * bytes gives 19. For NCHAR and NVARCHAR the byte length is halved, so 100 bytes gives 50.
	 */
	private int getPrecision( int nStreamType, int nMaxLen ) {
		int precision = 0;
		if ( nStreamType == DataTypes.BITN_TYPE || nStreamType == DataTypes.BIT_TYPE ) {
			precision = 1;
		}
		if ( nStreamType == DataTypes.INT8_TYPE ) {
			precision = 0;
		}
		if ( nStreamType == DataTypes.INT4_TYPE ) {
			precision = 10;
		}
		if ( nStreamType == DataTypes.INT2_TYPE ) {
			precision = 5;
		}
		if ( nStreamType == DataTypes.INT1_TYPE ) {
			precision = 3;
		}
		if ( nStreamType == DataTypes.INTN_TYPE ) {			
			if ( nMaxLen == 4 ) {
				precision = 10;
			}
			if ( nMaxLen == 2 ) {
				precision = 5 ;
			}
			if ( nMaxLen == 1 ) {
				precision = 3;
			}
			if ( nMaxLen == 8 ) {
				precision = 19;
			}
		}
		if ( nStreamType == DataTypes.MONEY8_TYPE ) {
			precision = 19;
		}
		if ( nStreamType == DataTypes.MONEY4_TYPE ) {
			precision = 10;
		}
		if ( nStreamType == DataTypes.MONEYN_TYPE  ) {
			precision = 19;
			if ( nMaxLen == 4 ) {
				precision = 10;
			}
		}
		if (( nStreamType == DataTypes.FLOATN_TYPE ) || (  nStreamType == DataTypes.FLOAT8_TYPE ) ){	
			if ( ( nStreamType == DataTypes.FLOATN_TYPE) && ( nMaxLen == 4 ) ) {
				precision = 24;
			} else {
				precision = 53;
			}		
		}
		if ( ( nStreamType == DataTypes.REAL_CODE ) || ( nStreamType == DataTypes.FLOAT4_TYPE ) ) {
			precision = 24;
		}
		if ( ( nStreamType == DataTypes.REAL_CODE ) || ( nStreamType == DataTypes.FLOAT4_TYPE ) ) {
			precision = 24;
		}
		if ( nStreamType == DataTypes.DATETIME4_TYPE ) {
			precision = 16;
		}
		if ( nStreamType == DataTypes.DATETIME8_TYPE ) {
			precision = 23;
		}		
		if ( nStreamType == DataTypes.DATETIMEN_TYPE ) {
			if ( nMaxLen == 4 ) {
				precision = 16;
			} else {
				precision = 23;
			}
		}		
		if ( ( nStreamType == DataTypes.NCHAR_TYPE) ||  ( nStreamType == DataTypes.NVARCHAR_TYPE ) ) {
			precision = nMaxLen/2;
		}
		if ( ( nStreamType == DataTypes.IMAGE_TYPE ) || ( nStreamType == DataTypes.TEXT_TYPE ) ) {
			precision = Integer.MAX_VALUE;
		}
		
		return precision;
	}

	/**
	 * Returns the number of bytes consumed from offset, except for the column-name token, where it
	 * returns the end position from parseColumnNames.
	 */
	public final int processBytes( byte tokenType , JSQLConnection con, byte [] data, int offset, int tdsVersion )  throws JSQLException {
		if ( tokenType == DBComms.TOKEN_COL_NAME ) {
			return parseColumnNames( con, data, offset );
		}					

		StringBuffer sb = new StringBuffer();
		int columnCount = 0;
		int maxLen = 0;
		int totalLen = 0;
		int endOfListLen = 0;
		short declaredColumns = 0;
		int position;
		position = offset;
		java.util.ArrayList columnList = new java.util.ArrayList();

		// From 112 on, the token starts with a column count. Before that it starts with the byte
		// length of the column list, and the loop ends once position reaches offset plus that
		// length.
		if ( tdsVersion >= 112 ) {
			declaredColumns = Util.readShort(data, position);
			position += 2;
		} else {
			totalLen = Util.readShort(data, position);
			endOfListLen = offset + totalLen;
			position += 2;
		}
		
		// Common fields to all columns		
		byte nStatus2 = 0;
		byte nStatus3 = 0;
		byte nStatus4 = 0;
		while ( true ) {
			if ( tdsVersion >= 112 ) {
				if ( columnCount >= declaredColumns ) {
					break;
				}
			} else {
				if ( position >= endOfListLen ) {
					break;
				}
			}
			String tableName;
			String columnName = null;
			int precision = 0;
			int scale = 0;
			int nStreamType = 0;
			maxLen = 0;
			// Four status bytes per column are passed to Column unchanged.
			byte nStatus1 = data[position++];
			nStatus2 = data[position++];
			nStatus3 = data[position++];
			nStatus4 = data[position++];

			nStreamType = data[position++] & 0xff;
			if ( tdsVersion < 112 ) {
				// Earlier type codes are mapped so that all later checks compare against one set
				// of type constants.
				nStreamType = DataTypes.fromV6StreamType( nStreamType );
			}
			
			boolean isTextType = false;
			if ( ( nStreamType == DataTypes.IMAGE_TYPE ) || ( nStreamType == DataTypes.TEXT_TYPE ) || ( nStreamType == DataTypes.NTEXT_TYPE  ) )  {
				// Skips four bytes before the table name. From 113 on, text and ntext also skip
				// tds71CharDataExtrasLen more.
				position += 4;
				if ( tdsVersion >= 113 ) {
					if ( ( nStreamType == DataTypes.TEXT_TYPE ) || ( nStreamType == DataTypes.NTEXT_TYPE ) ) {
						position += DataTypes.tds71CharDataExtrasLen;
					}
				}
				
				int tableNameLength = 0;
				tableNameLength = Util.readShort(data, position);
				position += 2;
				sb.setLength( 0 );
				for ( int i = 0 ; i < tableNameLength ; i++ ) {
					// Table name characters take two bytes each from 112 on and one byte each
					// before.
					int c = tdsVersion >= 112 ? Util.readShort(data, position) : data[position] & 0xff;
					position += tdsVersion >= 112 ? 2 : 1;
					sb.append( (char)c);
				}
				tableName = new String(sb);
				// Marks that the length step below must be skipped, so maxLen stays 0 for these
				// types.
				isTextType = true;				
			} else {
				tableName = "";
			}

			if ( nStreamType  == DataTypes.SQLVARIANT_TYPE ) {
				JSQLException.makeFromDriverError( con, null, "Data type 'variant' not supported", null, false);
			}			
			if ( ( nStreamType == DataTypes.DECIMAL_TYPE ) || ( nStreamType == DataTypes.NUMERIC_TYPE ) ) {				
				// Decimal and numeric carry a length byte followed by precision and scale bytes,
				// read as signed values. Setting isTextType keeps the generic length step from
				// reading again.
				maxLen = data[position];
				if ( ( nStreamType != DataTypes.INTN_TYPE ) || ( maxLen == 8 ) ) {
					position++;
					precision = data[position++];
					scale = data[position++];
					isTextType = true;
				}								
			}

			if ( isTextType == false ) {
				// Fixed-length types send no length and take their size from the type. Variable
				// types send one or two length bytes, depending on type and version.
				if ( DataTypes.isFixedLength( con, nStreamType, tdsVersion ) ) {
					maxLen = DataTypes.getStreamByteLength( nStreamType );
				} else {				
					if ( DataTypes.getStreamLengthSize( nStreamType, tdsVersion ) == 2 ) {
						maxLen = Util.readShort(data, position);
						position += 2;
					} else {
						maxLen = (data[position] & 0xff);
						position++;
					}
				}
			}

			// A precision or scale of 0, whether absent or sent as 0, is replaced by the value
			// derived from type and length.
			if ( precision == 0 ) {
				precision = getPrecision( nStreamType, maxLen ); 
			}
			
			if ( scale == 0 ) {
				scale = getScale( nStreamType, maxLen ); 
			}
			
			if ( tdsVersion >= 112 ) {
				if ( tdsVersion >= 113 ) {
					// From 113 on, these character types carry extra bytes after their length,
					// skipped before the name.
					if ( ( nStreamType == DataTypes.BIGCHAR_TYPE ) || ( nStreamType == DataTypes.BIGVARCHAR_TYPE ) || ( nStreamType == DataTypes.NCHAR_TYPE ) || ( nStreamType == DataTypes.NVARCHAR_TYPE ) ) {
						position += DataTypes.tds71CharDataExtrasLen;								
					}
				}
				
				// ColName Length Byte
				int nNameSize = data[position++] & 0xff;
				sb.setLength( 0 );
				for ( int i = 0 ; i < nNameSize ; i++ ) {
					int c = Util.readShort(data, position);
					position += 2;
					sb.append( (char)c);
				}
				columnName = new String( sb );
			}
			 
			columnList.add( new Column( columnName, nStreamType, maxLen, precision, tableName, scale, nStatus1, nStatus2, nStatus3, nStatus4 ) );
			columnCount++;			
		}
		
		// The array is sized after the loop because the pre-112 layout gives no column count up
		// front.
		columns = new Columns( columnCount );		
		for ( int i = 0 ; i < columnCount ; i++ ) {
			columns.column[i] = (Column)columnList.get( i );												
		}		
		return ( position-offset );
	}
}
