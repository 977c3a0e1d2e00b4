/*
 * Parses the body of a return-value token into public fields that callers read directly. The
 * buffer starts at a one-byte name length, and the parser walks it with a single cursor p: it
 * skips the name, takes the status, skips four bytes and reads the type code. From there the
 * layout splits on tdsVersion 112, and the type is re-derived once the actual length is known. The
 * value bytes are copied into bData only when the value is not null.
 */
package com.zallevia.jsql;

/**
 * Stream packet for a return value (TDS token 0xAC)
 */
public final class StreamRetValue implements StreamPacket
{
  public int   nStatus;
  public int   nDataType;
  public int   nMaxLen;
  public int   nActLen;
  public byte[] bData;
  public boolean bIsNull;
  public int packetType;

  /**
   * Only the packet type is set here; the status, type, lengths and data keep their Java defaults.
   */
  public StreamRetValue() {  
    packetType = DBComms.TOKEN_RETURN_VALUE;
  }
  
  public StreamRetValue(byte[] b, int tdsVersion) throws JSQLException
  {
    int len = b.length;
    int p = 0;
    int stringLen = 0;

    stringLen = (b[p++] & 0xff );
    // The name is skipped rather than stored; for example, a length byte of 5 moves p from 1 to 6.
    p += stringLen;
    nStatus = b[p++] & 0xff;
    p += 4;
    nDataType = b[p++] & 0xff;
    int lengthSize = 0;

    if(tdsVersion < 112){
        // Older streams use their own type codes, so they are mapped before any of the comparisons
        // below.
        nDataType = DataTypes.fromV6StreamType(nDataType);
    }    
    
    if(tdsVersion >= 112){
        // The same width is used twice: once to skip the maximum-length field and again to read
        // the actual length that follows.
        lengthSize = DataTypes.getStreamLengthSize(nDataType, tdsVersion);
        p += lengthSize;
        if(tdsVersion >= 113 && (nDataType == DataTypes.BIGVARCHAR_TYPE || nDataType == DataTypes.BIGCHAR_TYPE || nDataType == DataTypes.NVARCHAR_TYPE || nDataType == DataTypes.NCHAR_TYPE)) p += DataTypes.tds71CharDataExtrasLen; // collation
        int precision = 0, scale = 0 ;
        if(nDataType == DataTypes.DECIMAL_TYPE || nDataType == DataTypes.NUMERIC_TYPE){
            precision = b[p++] & 0xff;
            scale = b[p++] & 0xff;
        }
        // COLUMN / PARAMETER DATA
        if(lengthSize == 1){
            nActLen = b[p++] & 0xff;
            bIsNull =  (nActLen == 0);
        }
        if(lengthSize == 2){
            nActLen = Util.readShort(b, p) & 0xFFFF;
            p += 2;
            // For two-byte lengths only 0xFFFF means null, so a length of 0 leaves bIsNull false
            // and produces an empty bData.
            if(nActLen == 0x0000FFFF  ) bIsNull = true;
        }
        if(lengthSize ==  4){
            nActLen = Util.readInt(b, p);
            p += 4;
            bIsNull =  (nActLen == 0);
        }
    }
    else{
        // In the older layout the maximum length, precision and scale only advance p; nothing else
        // reads them.
        int maxlen = b[p++] & 0xff;
        if(nDataType == DataTypes.DECIMAL_TYPE || nDataType == DataTypes.NUMERIC_TYPE){
            int precision = b[p++] & 0xff;
            int scale = b[p++] & 0xff;
        }
        nActLen = b[p++] & 0xff;
        if(nActLen == 0){
            bIsNull = true;
        }
    }
    // This runs after nActLen is known, so the length can take part in choosing the final type.
    nDataType = DataTypes.deriveType(nDataType, nActLen, false);
    if(!bIsNull){
        bData = new byte[nActLen];
        System.arraycopy(b, p, bData, 0, nActLen);
        p += nActLen;
    }
  } // end constructor 
}
