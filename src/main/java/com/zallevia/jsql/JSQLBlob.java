/*
 * Exposes a server-side image or text column value as a JDBC Blob without holding its bytes. It
 * keeps the table, column and text pointer copied from the TdsBinaryInputStream it was built from,
 * and most calls go back to the server. length runs a datalength query and reads open a fresh
 * TdsBinaryInputStream. Searches load the whole value and hand it to DataBlob. truncate and
 * setBytes issue UPDATETEXT statements against the same text pointer. Positions passed in are
 * 1-based and become 0-based server offsets.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JSQLBlob implements  Blob, Serializable {

	private TdsBinaryInputStream sourceStream;
    private JSQLConnection connection;
    /**
     * Set from the stream's total length and refreshed by truncate; reads call length() instead of
     * using it.
     */
    private long length;
	private String textPointer;
	private String tableName;
	private String columnName;


  protected JSQLBlob( TdsBinaryInputStream tdsBinStream)
    throws JSQLException {
	sourceStream = tdsBinStream;
    length=tdsBinStream.totalLength;
    tableName = tdsBinStream.tableName;
    columnName = tdsBinStream.columnName;
    textPointer = tdsBinStream.textPointer;
    connection = tdsBinStream.connection;
  }


    public InputStream getBinaryStream() throws JSQLException {

	// Each call opens a new stream over the same column and text pointer, sized by a fresh length
	// query.
	return new TdsBinaryInputStream( sourceStream.connection,
		sourceStream.sourceStatement, length(), textPointer,
		sourceStream.columnIndex,sourceStream.dataMode);
    }


    public byte[] getBytes(long start, int length) throws JSQLException {
    	if (start <= 0)
            JSQLException.makeFromDriverError( sourceStream.connection, null, "Invalid position index:" + start, null, false);
 		byte data[] = new byte[length];
		try{
		InputStream dta = getBinaryStream();
            // Example: on a 5-byte blob, getBytes(3, 4) skips 2 bytes, reads the 3 that remain and
            // returns a 3-byte array.
            dta.skip(start-1);
            // past the end of the blob fewer bytes are read, and only those are returned
            int got = 0, n;
            while (got < length && (n = dta.read(data, got, length - got)) > 0) got += n;
            dta.close();
            if (got < length) data = java.util.Arrays.copyOf(data, got);
        }catch(IOException e){
        	throw new JSQLException ( null, e.getMessage(),null, 0,false);
        }
		return(  data );
    }

    public  long length() throws JSQLException{
       try
       {
       // Matches the row by its text pointer; datalength gives the size in bytes.
       String query = "select datalength(" + columnName + ") from " + tableName + " WHERE textptr(" + columnName + ") = 0x" + textPointer + ""; 
       Statement st = connection.createUncachedStatement();	
       ResultSet rs = st.executeQuery( query );
       rs.next();
       long len = rs.getLong(1);
       st.close();
       return( len );
       }
       catch(SQLException e)
       {
       	throw new JSQLException( null, e.getMessage(),null, 0,false);
       } 
    }

    public  long position(Blob pattern, long start) throws JSQLException{
		// Loads the entire value into memory and lets DataBlob do the search.
		byte dta[] = getBytes(1,(int)length());
		DataBlob dbLob = new DataBlob(connection,dta);
			long res = dbLob.position(pattern,start);
			dta = null;
			return(res);
		}


    public  long position(byte[] pattern, long start) throws JSQLException{
		byte dta[] = getBytes(1,(int)length());
		DataBlob dbLob = new DataBlob(connection,dta);
			long res = dbLob.position(pattern,start);
			dta = null;
			return(res);
		}

    public void truncate(long len) throws SQLException {
    length = length();
    if(len >= length) {
        return;
}
// Example: a 10-byte value truncated to 4 deletes 6 bytes starting at offset 4, leaving the first
// 4.
String query = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer + " " + len + " " + (length - len);
Statement st = connection.createUncachedStatement();
st.execute(query);
st.close();
}


    public OutputStream setBinaryStream(long pos) throws SQLException {
    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);
    // pos 1 becomes offset 0 for the output stream.
    return new TdsBinaryOutputStream(pos-1,connection,textPointer,tableName,columnName);
}

    public int setBytes(long pos, byte[] bytes) throws SQLException {
    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);
    return setBytes(pos,bytes,0,bytes.length);
}

    public int setBytes(long pos, byte[] b, int off, int len) throws SQLException {
    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);
    // Copies just the requested slice, so only len bytes are bound to the parameter.
    byte[] tmp = new byte[len];
    System.arraycopy(b,off,tmp,0,len);
    try{
        // Writes at offset pos-1 with a delete length of 0, so no existing bytes are removed.
        String query = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer + " " + (pos-1) + " " + 0 + " ?";
        PreparedStatement ps = connection.prepareStatementUncached(query);
        ps.setBytes(1,tmp);
        ps.execute();
        ps.close();
        }
        catch(Exception e)
        {
        	// Any failure, SQLException included, is rewrapped with its message only.
        	throw new JSQLException( null, e.getMessage(),null, 0,false);
        }
     return len;
 }

    // JDBC 4.x
    public void free() {
    }

    public InputStream getBinaryStream(long pos, long length) throws JSQLException {
        // Reads the range through getBytes, so a range running past the end yields a shorter
        // stream.
        return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
    }
}
