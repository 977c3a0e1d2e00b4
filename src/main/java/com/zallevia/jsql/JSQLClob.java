package com.zallevia.jsql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Standard implementation of <code>java.sql.Clob</code>.
 *
 */
public class JSQLClob implements Clob, Serializable
{
	private JSQLConnection connection;
	private TdsCharacterInputStream sourceStream;
	private TdsBinaryInputStream binaryStream;
	private String columnName;
	private String tableName;
	private String textPointer;
	/**
	 * Taken from the stream's dataMode. A non-zero value means two bytes per char, so length()
	 * halves the byte count.
	 */
	private int wideCharFlag;

	/**
	 * Create a Clob from the given TdsCharacterInputStream
	 *
	 * @param sinstream - the string stream to use to create the clob
	 */
	public JSQLClob(TdsCharacterInputStream sinstream)
	{
	  sourceStream = sinstream;

	  binaryStream = sinstream.binaryStream;
	  connection = binaryStream.connection;
	  columnName = binaryStream.columnName;
	  tableName = binaryStream.tableName;
	  textPointer = binaryStream.textPointer;
	  wideCharFlag = binaryStream.dataMode;
	}

	/**
	 * Returns a stream of the Clob's bytes
	 *
	 * @return the stream of ascii characters
	 */
	public InputStream getAsciiStream() throws JSQLException
	{

		// Mode 0 reads bytes; length() runs a query first.
		return new TdsBinaryInputStream( connection, binaryStream.sourceStatement, length(), textPointer, binaryStream.columnIndex,0);

	}


	/**
	 * Returns a character reader stream over this Clob
	 *
	 * @return the Reader stream containing the character data
	 */
	public Reader getCharacterStream() throws JSQLException
	{

		// Mode 1 reads characters.
		return new TdsCharacterInputStream( connection, binaryStream.sourceStatement, length(), textPointer, binaryStream.columnIndex,1);

	}


	/**
	 * Get the string value from the clob
	 *
	 * @return the string value read from the clob
	 */
	public String getSubString(long position, int length) throws SQLException
	{
	    // The length query runs before the arguments are checked.
	    long clobLen = length();

		if (position <= 0)
	        throw new IndexOutOfBoundsException("Position should be greater than 0.");
	    if (length < 0)
	        throw new IndexOutOfBoundsException("Length is invalid.");
	    else if (length == 0)
	        return "";
	    else if ((position + length - 1L) > clobLen)
	        throw new IndexOutOfBoundsException("Position and length specified is greater than the actual data length :" + clobLen);

		// READTEXT takes a 0-based offset, hence position-1.
		String query = "READTEXT " + tableName + "." + columnName +" 0x" + textPointer + " " + (position-1) + " " + length ;

		Statement statement = connection.createUncachedStatement();
		ResultSet rs = statement.executeQuery(query);
		rs.next();
		String result = rs.getString(1);
		statement.close();

       return( result );

	}

	/**
	 * Get the length of the clob
	 *
	 * @return the length of the clob
	 */
	public long length() throws JSQLException
	{
		try
		{
			String query = "select datalength(" + columnName + ") from "
						 + tableName + " WHERE textptr(" + columnName
						 + ") = 0x" + textPointer + "";

			long len = 0;
			Statement statement = connection.createUncachedStatement();
			ResultSet rs = statement.executeQuery(query);
			rs.next();
			len = rs.getLong(1);
			statement.close();
		    if(wideCharFlag==0)
			    return( len );
			else
				return len/2;
		}
		catch (SQLException e)
		{
			JSQLException.makeFromDriverError( binaryStream.connection, null,e.getMessage(), null, false);
		}
		return 0;
	}

	public long position(Clob searchstr, long start) throws SQLException {

		return position(searchstr.getSubString(1,(int)searchstr.length()),start);
	}

    public long position(String searchstr,long start) throws SQLException
    {
    	// PATINDEX searches from the first character, so a later start is searched in the text below
    	if (searchstr.length() < 8000 && start == 1)
    	{
			// The search text is bound as a parameter, while the table and column names go into
			// the SQL text.
			String query = "SELECT PATINDEX(?," +
						   tableName + "." + columnName +
						   ") FROM " + tableName + " WHERE textptr(" +  columnName
						   + ") = 0x" + textPointer + "";

			PreparedStatement statement = connection.prepareStatementUncached(query);
			// %, _ and [ in the search string stand for themselves, not for pattern wildcards
			statement.setString(1, "%" + searchstr.replaceAll("([\\[%_])", "[$1]") + "%");
			ResultSet rs = statement.executeQuery();
			rs.next();
			int result = rs.getInt(1);
			statement.close();

			/* PATINDEX returns 0 on no index so convert it to -1 */
			if (result == 0)
				 return -1;
			// PATINDEX is already 1-based, like JDBC positions.
			return result;
    	}
    	else
    	{
    	// For an empty value, getSubString returns "" before its range check, and the search then
    	// gives -1.
    	String clobStr = getSubString(1,(int)this.length());
    	// indexOf is 0-based: start 3 searches from index 2, and a hit at index 4 returns 5.
    	int idx = clobStr.indexOf(searchstr,(int)start-1);
		if(idx != -1){
      	return idx + 1;
    	}
		return idx;
       }
    }

    public void truncate(long len) throws SQLException {


    long length = this.length();
    if(len >= length) {
        return;
    }

    // Deletes from offset len to the end. For length 10 and len 4, it deletes 6 chars from offset
    // 4.
    String query = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer + " " + len + " " + (length - len);
    Statement st = connection.createUncachedStatement();
    st.execute(query);
    st.close();

    }

    /**
     * Retrieves a stream to be used to write Ascii characters to the
     * <code>CLOB</code> value that this <code>Clob</code> object designates at
     * the position <code>pos</code>.
     * @param pos the position at which to start writing to the <code>Clob</code> value
     *            that this <code>Clob</code> object designates
     * @return a <code>OutputStream</code> to which ascii stream can be
     *  written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public  OutputStream setAsciiStream(long pos) throws SQLException {

    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);

      // The 1-based pos becomes a 0-based offset.
      return new TdsBinaryOutputStream(pos-1 , connection, textPointer, tableName, columnName);
    }

    /**
     * Retrieves a stream to be used to write a stream of characters to the
     * <code>CLOB</code> value that this <code>Clob</code> object represents, starting
     * at position <code>pos</code>.
     *
     * @param pos the position at which to start writing to the <code>CLOB</code>
     * value
     * @return a <code>Writer</code> to which a stream of characters can be
     *  written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public Writer setCharacterStream(long pos) throws SQLException {

    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);
    return new TdsCharacterWriter(pos-1 , connection, textPointer, tableName, columnName);
    }

/**
 * Writes a string <code>str</code> to <code>Clob</code> that begins at
 * <code>pos</code>
 * @param pos position in <code>Clob</code> to start writing the string
 * @param str the string to be written to the <code>Clob</code>
 *        designated by this <code>Clob</code> object
 * @return the number of characters written
 * @exception SQLException if there is an error accessing the
 * <code>Clob</code>
 */
public int setString(long pos, String str) throws SQLException{
    // str.length() is read here, so a null str throws NullPointerException before the
    // four-argument form's null check.
    return setString(pos,str,0,str.length());
}

/**
 * Writes <code>len</code> characters of <code>str</code>, starting at
 * character <code>offset</code>, to the <code>Clob</code> designated by this
 *  <code>Clob</code> object, starting at position <code>pos</code>.
 *
 *
 * @param pos the position at which to start writing to this
 * <code>Clob</code> object
 * @param str the string to be written to the <code>Clob</code>
 * designated by this <code>Clob</code> object
 * @param offset the start offset in <i>str</i> :where to start writing from
 * from into the string
 * @param len the number of characters to be written to the
 * <code>Clob</code> value designated by this <code>Clob</code> object
 * @return the number of characters written
 * @exception SQLException if there is an error accessing the
 * <code>Clob</code>
 */
public int setString(long pos, String str,int offset, int len) throws SQLException{

    // A null or empty str writes nothing and returns 0 before pos is checked.
    if(str == null || str.length()== 0) return 0;
    if (pos < 0)
        JSQLException.makeFromDriverError( connection, null, "Illegal position specified. Should be >=0.", null, false);

    // Throws StringIndexOutOfBoundsException when offset+len runs past the end of str.
    String actual = str.substring(offset,offset+len);
    // Single quotes are doubled so they stay inside the literal: "it's" is sent as 'it''s'. A
    // delete length of 0 inserts instead of overwriting.
    String query = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer + " " + (pos-1) + " " + 0  + " '" + actual.replaceAll("'", "''") + "'";
    Statement st = connection.createUncachedStatement();
    st.execute(query);
    st.close();
    return len;


}

    // JDBC 4.x
    public void free() {
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {

        return new java.io.StringReader(getSubString(pos, (int) length));
    }
}
