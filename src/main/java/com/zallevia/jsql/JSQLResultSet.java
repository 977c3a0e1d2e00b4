package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * JDBC interface class of an SQL result set.
 */
public final class JSQLResultSet implements ResultSet
{
	/**
	 * Cursor position, row data and pending updates all live on this statement. This class
	 * forwards most calls to it.
	 */
	public JSQLStatement stmt;
	protected ResultSetMetaData metaData;
	/**
	 * Set only by close. checkClosed tests it, and getMetaData is the only caller shown.
	 */
	private boolean closed;
	/**
	 * Created lazily by makeUpdateStmt and reused for every later insert, update and delete.
	 */
	private JSQLStatement updateStmt;

	public JSQLResultSet(JSQLStatement stmt)
	{
		this.stmt = stmt;
		closed = false;
	}

	public void checkClosed() throws JSQLException
	{
		if (closed)
			JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "ResultSet is closed", null, false);
	}
	/**
	 * close
	 *
	 * @throws JSQLException
	 */
	public void close() throws JSQLException
	{
		// The server cursor is closed before the result is marked closed. A later close calls
		// closeServerCursor again.
		if (stmt != null)
			stmt.closeServerCursor();
		closed = true;
		// Dropping the cached metadata means nothing is held after close. getMetaData refuses to
		// run once closed is set.
		metaData = null;
	}

	/**
	 * findColumn
	 *
	 * @param columnName String
	 * @return int
	 * @throws JSQLException
	 */
	public int findColumn(String columnName) throws JSQLException
	{
		Columns columns = stmt.columns;

		// Names are matched without regard to case and the first match wins, so with duplicate
		// names the earlier column is returned. The index returned is 1-based.
		for (int i = 0; i < columns.column.length; ++i)
		{
			if (columns.column[i].name.equalsIgnoreCase(columnName))
				return i+1;
		}
		// SQLState 07009 marks an invalid column descriptor.
		JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "Invalid column name:"+columnName, "07009", false);
		return 0;
	}

	/**
	 * notSupported
	 */
    protected void notSupported() throws JSQLException
    {
        JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "Not Supported", null, false);
    }

	/**
	 * clearWarnings
	 * @throws JSQLException
	 */
	public void clearWarnings() throws JSQLException
	{
		return;
	}

	/**
	 * relative
	 *
	 * @param rows int
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean relative(int rows) throws JSQLException
	{
		return stmt.relative(rows);
	}

	/**
	 * next
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean next() throws JSQLException
	{
		// Moving forward one row is a relative move of +1. previous uses -1.
		return stmt.relative(1);
	}

	/**
	 * wasNull
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean wasNull() throws JSQLException
	{
		// Reflects the last field read through stmt. It is meaningful only after a get call.
		return stmt.bWasNull;
	}

	/**
	 * isBeforeFirst
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean isBeforeFirst() throws JSQLException
	{
	    if (stmt.isServerSideCursor)
	    {
	        // A result with no rows is never before the first row. A server-side cursor tests this
	        // by row count, and a client-side result tests it with bHasRows.
	        if (stmt.rowCount() == 0)
	            return false;
	    }
	    else if (!stmt.bHasRows)
	    {
	    	return false;
	    }
		// The before-first position is kept as the marker -99 in relativeRow, not as a row number.
		return (stmt.relativeRow == -99); // before-first marker
	}

	/**
	 * isAfterLast
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean isAfterLast() throws JSQLException
	{
	    if (stmt.isServerSideCursor)
	    {
	        if (stmt.rowCount() == 0)
	            return false;
	    }
	    else if (!stmt.bHasRows)
	    {
	    	return false;
	    }
		// The after-last position is kept as the marker -98 in relativeRow.
		return (stmt.relativeRow == -98); // after-last marker
	}

	/**
	 * isFirst
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean isFirst() throws JSQLException
	{
		return (getRow() == 1);
	}

	/**
	 * isLast
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean isLast() throws JSQLException
	{
		int row = getRow();
		// Row 0 means there is no current row, which also covers an empty result whose rowCount is
		// 0.
		if (row == 0)
			return false;
		return (row == stmt.rowCount());
	}

	/**
	 * beforeFirst
	 * @throws JSQLException
	 */
	public void beforeFirst() throws JSQLException
	{
		stmt.beforeFirst();
	}

	/**
	 * afterLast
	 * @throws JSQLException
	 */
	public void afterLast() throws JSQLException
	{
		stmt.afterLast();
	}

	/**
	 * first
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean first() throws JSQLException
	{
		// Uses absolute numbering, so first() is row 1 on every cursor kind.
		return absolute(1);
	}

	/**
	 * last
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean last() throws JSQLException
	{
	    // A server-side cursor moves to the end through its own call. Otherwise absolute(-1)
	    // selects the last row by counting from the end.
	    if (stmt.isServerSideCursor)
	        return stmt.last();
		return absolute(-1);
	}

	/**
	 * getRow
	 *
	 * @return int
	 * @throws JSQLException
	 */
	public int getRow() throws JSQLException
	{
		return stmt.getRow();
	}

	/**
	 * absolute
	 *
	 * @param row int
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean absolute(int row) throws JSQLException
	{
		return stmt.absolute(row);
	}

	/**
	 * previous
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean previous() throws JSQLException
	{
		return relative(-1);
	}

	/**
	 * getWarnings
	 *
	 * @return SQLWarning
	 * @throws JSQLException
	 */
	public SQLWarning getWarnings() throws JSQLException
	{
		return null;
	}

	/**
	 * setFetchDirection
	 *
	 * @param direction int
	 * @throws JSQLException
	 */
	public void setFetchDirection(int direction) throws JSQLException
	{
		stmt.fetchDirection = direction;
	}

	/**
	 * getFetchDirection
	 *
	 * @return int
	 * @throws JSQLException
	 */
	public int getFetchDirection() throws JSQLException
	{
		return stmt.fetchDirection;
	}

	/**
	 * setFetchSize
	 *
	 * @param rows int
	 * @throws JSQLException
	 */
	public void setFetchSize(int rows) throws JSQLException
	{
		// A negative size is rejected. Zero leaves the current fetch size unchanged.
		if (rows < 0)
			JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "Fetch size cannot be negative", null, false);
		if (rows > 0)
			stmt.fetchSize = rows;
	}

	/**
	 * getFetchSize
	 *
	 * @return int
	 * @throws JSQLException
	 */
	public int getFetchSize() throws JSQLException
	{
		return stmt.fetchSize;
	}

	/**
	 * getType
	 *
	 * @return int
	 * @throws JSQLException
	 */
	public int getType() throws JSQLException
	{
		return stmt.getResultSetType();
	}

	/**
	 * getConcurrency
	 *
	 * @return int
	 * @throws JSQLException
	 */
	public int getConcurrency() throws JSQLException
	{
		return stmt.getResultSetConcurrency();
	}

	/**
	 * getAsciiStream
	 *
	 * @param columnIndex int
	 * @return InputStream
	 * @throws JSQLException
	 */
	public InputStream getAsciiStream(int columnIndex) throws JSQLException
	{
		// The raw column bytes are returned without any character set conversion.
		byte[] b = getBytes(columnIndex);
		if (b == null)
			return null;
		return new ByteArrayInputStream(b);
	}

	/**
	 * getAsciiStream
	 *
	 * @param columnName String
	 * @return InputStream
	 * @throws JSQLException
	 */
	public InputStream getAsciiStream(String columnName) throws JSQLException
	{
		return getAsciiStream(findColumn(columnName));
	}

	/**
	 * getBigDecimal
	 *
	 * @param columnIndex int
	 * @param scale int
	 * @return BigDecimal
	 * @throws JSQLException
	 * @deprecated
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws JSQLException
	{
		return (BigDecimal)stmt.getRowsetField(columnIndex, Types.DECIMAL);
	}

	/**
	 * getBigDecimal
	 *
	 * @param columnName String
	 * @param scale int
	 * @return BigDecimal
	 * @throws JSQLException
	 * @deprecated
	 */
	public BigDecimal getBigDecimal(String columnName, int scale) throws JSQLException
	{
		return getBigDecimal(findColumn(columnName), scale);
	}

	/**
	 * getBinaryStream
	 *
	 * @param columnIndex int
	 * @return InputStream
	 * @throws JSQLException
	 */
	public InputStream getBinaryStream(int columnIndex) throws JSQLException
	{
		Object rv = stmt.getRowsetField(columnIndex, Types.LONGVARBINARY);
		// A streamed value arrives as a TdsBinaryInputStream. Other values are expected to be held
		// in memory as a ByteArrayInputStream, and null passes through the cast.
		if (rv instanceof TdsBinaryInputStream)
			return ((TdsBinaryInputStream)rv);
		return (java.io.ByteArrayInputStream)rv;
	}

	/**
	 * getBinaryStream
	 *
	 * @param columnName String
	 * @return InputStream
	 * @throws JSQLException
	 */
	public InputStream getBinaryStream(String columnName) throws JSQLException
	{
		return getBinaryStream(findColumn(columnName));
	}

	/**
	 * getBoolean
	 *
	 * @param columnIndex int
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean getBoolean(int columnIndex) throws JSQLException
	{
		Object	rv;

		rv = stmt.getRowsetField(columnIndex, Types.BIT);
		// SQL NULL reads as false. wasNull tells it apart from a real false.
		if (rv == null)
			return false;
		return (Boolean)rv;
	}

	/**
	 * getBoolean
	 *
	 * @param columnName String
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean getBoolean(String columnName) throws JSQLException
	{
		return getBoolean(findColumn(columnName));
	}

	/**
	 * getByte
	 *
	 * @param columnIndex int
	 * @return byte
	 * @throws JSQLException
	 */
	public byte getByte(int columnIndex) throws JSQLException
	{
		// A narrowing cast keeps only the low 8 bits, so 300 comes back as 44 and 255 comes back
		// as -1.
		return (byte)(getInt(columnIndex));
	}

	/**
	 * getByte
	 *
	 * @param columnName String
	 * @return byte
	 * @throws JSQLException
	 */
	public byte getByte(String columnName) throws JSQLException
	{
		return getByte(findColumn(columnName));
	}

	/**
	 * getBytes
	 *
	 * @param columnIndex int
	 * @return byte[]
	 * @throws JSQLException
	 */
	public byte[] getBytes(int columnIndex) throws JSQLException
	{
		return (byte[])stmt.getRowsetField(columnIndex, Types.BINARY);
	}

	/**
	 * getBytes
	 *
	 * @param columnName String
	 * @return byte[]
	 * @throws JSQLException
	 */
	public byte[] getBytes(String columnName) throws JSQLException
	{
		return getBytes(findColumn(columnName));
	}

	/**
	 * getDate
	 *
	 * @param columnIndex int
	 * @return Date
	 * @throws JSQLException
	 */
	public Date getDate(int columnIndex) throws JSQLException
	{
		Timestamp	ts;

		ts = getTimestamp(columnIndex);
		if (ts == null)
			return null;
		// The full millisecond value is kept, so a time of day in the column is carried into the
		// Date.
		return new Date(ts.getTime());
	}

	/**
	 * getDate
	 *
	 * @param columnName String
	 * @return Date
	 * @throws JSQLException
	 */
	public Date getDate(String columnName) throws JSQLException
	{
		return getDate(findColumn(columnName));
	}

	/**
	 * getDouble
	 *
	 * @param columnIndex int
	 * @return double
	 * @throws JSQLException
	 */
	public double getDouble(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.DOUBLE);
		// SQL NULL reads as 0 here and in getFloat and getLong.
		if (rv == null)
			return 0;
		return (Double)rv;
	}

	/**
	 * getDouble
	 *
	 * @param columnName String
	 * @return double
	 * @throws JSQLException
	 */
	public double getDouble(String columnName) throws JSQLException
	{
		return getDouble(findColumn(columnName));
	}

	/**
	 * getFloat
	 *
	 * @param columnIndex int
	 * @return float
	 * @throws JSQLException
	 */
	public float getFloat(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.FLOAT);
		if (rv == null)
			return 0;
		return (Float)rv;
	}

	/**
	 * getFloat
	 *
	 * @param columnName String
	 * @return float
	 * @throws JSQLException
	 */
	public float getFloat(String columnName) throws JSQLException
	{
		return getFloat(findColumn(columnName));
	}

	/**
	 * getInt
	 *
	 * @param columnIndex int
	 * @return int
	 * @throws JSQLException
	 */
	public int getInt(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.INTEGER);
		// A null column gives stmt.nRowSetIntValue rather than a fixed 0. Call wasNull to tell a
		// null from a real value.
		if (rv == null)
			return stmt.nRowSetIntValue;
		return (Integer)rv;
	}

	/**
	 * getInt
	 *
	 * @param columnName String
	 * @return int
	 * @throws JSQLException
	 */
	public int getInt(String columnName) throws JSQLException
	{
		return getInt(findColumn(columnName));
	}

	/**
	 * getLong
	 *
	 * @param columnIndex int
	 * @return long
	 * @throws JSQLException
	 */
	public long getLong(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.BIGINT);
		if (rv == null)
			return 0;
		return (Long)rv;
	}

	/**
	 * getLong
	 *
	 * @param columnName String
	 * @return long
	 * @throws JSQLException
	 */
	public long getLong(String columnName) throws JSQLException
	{
		return getLong(findColumn(columnName));
	}

	/**
	 * getMetaData
	 *
	 * @return ResultSetMetaData
	 * @throws JSQLException
	 */
	public ResultSetMetaData getMetaData() throws JSQLException
	{
		// The metadata is created once and cached until close.
		checkClosed();
		if (metaData == null)
			metaData = new JSQLResultSetMetaData(stmt.jdbcConnection, this);
		return metaData;
	}

	/**
	 * getObject
	 *
	 * @param columnIndex int
	 * @return Object
	 * @throws JSQLException
	 */
	public Object getObject(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.NULL);
		if (rv == null)
			return null;
		// The column metadata array is 0-based while columnIndex is 1-based.
		switch (stmt.columns.column[columnIndex-1].dataType)
		{
		// TDS text and character column types
		case DataTypes.TEXT_TYPE:
		case DataTypes.NTEXT_TYPE:
		case DataTypes.BIGVARCHAR_TYPE:
		case DataTypes.BIGCHAR_TYPE:
		case DataTypes.NVARCHAR_TYPE:
		case DataTypes.NCHAR_TYPE:
			return rv;
		default:
			return rv;
		}
	}

	/**
	 * getObject
	 *
	 * @param columnName String
	 * @return Object
	 * @throws JSQLException
	 */
	public Object getObject(String columnName) throws JSQLException
	{
		return getObject(findColumn(columnName));
	}

	/**
	 * getShort
	 *
	 * @param columnIndex int
	 * @return short
	 * @throws JSQLException
	 */
	public short getShort(int columnIndex) throws JSQLException
	{
		// A narrowing cast keeps only the low 16 bits of the int value.
		return (short)getInt(columnIndex);
	}

	/**
	 * getShort
	 *
	 * @param columnName String
	 * @return short
	 * @throws JSQLException
	 */
	public short getShort(String columnName) throws JSQLException
	{
		return getShort(findColumn(columnName));
	}

	/**
	 * getString
	 *
	 * @param columnIndex int
	 * @return String
	 * @throws JSQLException
	 */
	public String getString(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.CHAR);
		if (rv == null)
			return null;
		return (String)rv;
	}

	/**
	 * getString
	 *
	 * @param columnName String
	 * @return String
	 * @throws JSQLException
	 */
	public String getString(String columnName) throws JSQLException
	{
		return getString(findColumn(columnName));
	}

	/**
	 * getTime
	 *
	 * @param columnIndex int
	 * @return Time
	 * @throws JSQLException
	 */
	public Time getTime(int columnIndex) throws JSQLException
	{
		Timestamp	ts = getTimestamp(columnIndex);
		if (ts == null)
			return null;
		// Year 70 is 1970, month 0 is January and date 1 is the first, so only the time of day
		// stays in the millisecond value. This changes the Timestamp object that getTimestamp
		// returned.
		ts.setYear(70);
		ts.setMonth(0);
		ts.setDate(1);
		return new Time(ts.getTime());
	}

	/**
	 * getTime
	 *
	 * @param columnName String
	 * @return Time
	 * @throws JSQLException
	 */
	public Time getTime(String columnName) throws JSQLException
	{
		return getTime(findColumn(columnName));
	}

	/**
	 * getTimestamp
	 *
	 * @param columnIndex int
	 * @return Timestamp
	 * @throws JSQLException
	 */
	public Timestamp getTimestamp(int columnIndex) throws JSQLException
	{
		return (Timestamp)stmt.getRowsetField(columnIndex, Types.TIMESTAMP);
	}

	/**
	 * getTimestamp
	 *
	 * @param columnName String
	 * @return Timestamp
	 * @throws JSQLException
	 */
	public Timestamp getTimestamp(String columnName) throws JSQLException
	{
		return getTimestamp(findColumn(columnName));
	}

	/**
	 * getUnicodeStream
	 *
	 * @param columnIndex int
	 * @return InputStream
	 * @throws JSQLException
	 * @deprecated
	 */
	public InputStream getUnicodeStream(int columnIndex) throws JSQLException
	{
		String	s;

		s = getString(columnIndex);
		if (s == null)
			return null;
		// The string is encoded with the platform default charset, not a fixed Unicode encoding.
		return new ByteArrayInputStream(s.getBytes());	/* default encoding */
	}

	/**
	 * getUnicodeStream
	 *
	 * @param columnName String
	 * @return InputStream
	 * @throws JSQLException
	 * @deprecated
	 */
	public InputStream getUnicodeStream(String columnName) throws JSQLException
	{
		return getUnicodeStream(findColumn(columnName));
	}

	/**
	 * getObject
	 *
	 * @param columnIndex int
	 * @param map Map
	 * @return Object
	 * @throws JSQLException
	 */
	public Object getObject(int columnIndex, Map map) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getRef
	 *
	 * @param columnIndex int
	 * @return Ref
	 * @throws JSQLException
	 */
	public Ref getRef(int columnIndex) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getBlob
	 *
	 * @param columnIndex int
	 * @return Blob
	 * @throws JSQLException
	 */
	public Blob getBlob(int columnIndex) throws JSQLException
	{
	    // With either flag set, the field comes back as the driver's LOB object. Otherwise the
	    // whole value is read into memory and wrapped.
	    if (stmt.preExecuteMetaData == true || stmt.useLobObjects == true)
	        return (JSQLBlob)stmt.getRowsetField(columnIndex, Types.BLOB);
	    return new DataBlob(stmt.jdbcConnection, getBytes(columnIndex));
	}

	/**
	 * getClob
	 *
	 * @param columnIndex int
	 * @return Clob
	 * @throws JSQLException
	 */
	public Clob getClob(int columnIndex) throws JSQLException
	{
	    // Same choice as getBlob. Without the flags the column is read as a string and wrapped.
	    if (stmt.preExecuteMetaData == true || stmt.useLobObjects == true)
	        return (JSQLClob)stmt.getRowsetField(columnIndex, Types.CLOB);
	    return new DataClob(stmt.jdbcConnection, getString(columnIndex));
	}

	/**
	 * getArray
	 *
	 * @param columnIndex int
	 * @return Array
	 * @throws JSQLException
	 */
	public Array getArray(int columnIndex) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getObject
	 *
	 * @param columnName String
	 * @param map Map
	 * @return Object
	 * @throws JSQLException
	 */
	public Object getObject(String columnName, Map map) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getRef
	 *
	 * @param columnName String
	 * @return Ref
	 * @throws JSQLException
	 */
	public Ref getRef(String columnName) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getBlob
	 *
	 * @param columnName String
	 * @return Blob
	 * @throws JSQLException
	 */
	public Blob getBlob(String columnName) throws JSQLException
	{
		return getBlob(findColumn(columnName));
	}

	/**
	 * getClob
	 *
	 * @param columnName String
	 * @return Clob
	 * @throws JSQLException
	 */
	public Clob getClob(String columnName) throws JSQLException
	{
		return getClob(findColumn(columnName));
	}

	/**
	 * getArray
	 *
	 * @param columnName String
	 * @return Array
	 * @throws JSQLException
	 */
	public Array getArray(String columnName) throws JSQLException
	{
	    notSupported();
		return null;
	}

	/**
	 * getTimestamp
	 *
	 * @param columnIndex int
	 * @param cal Calendar
	 * @return Timestamp
	 * @throws JSQLException
	 */
	public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws JSQLException
	{
		Timestamp	t;

		// The calendar is handed over through stmt.cal for this one read, then reset to null so
		// later reads without a calendar do not pick it up.
		stmt.cal = cal;
		t = getTimestamp(columnIndex);
		stmt.cal = null;
		return t;
	}

	/**
	 * getTimestamp
	 *
	 * @param columnName String
	 * @param cal Calendar
	 * @return Timestamp
	 * @throws JSQLException
	 */
	public Timestamp getTimestamp(String columnName, Calendar cal) throws JSQLException
	{
		return getTimestamp(findColumn(columnName), cal);
	}

	/**
	 * getDate
	 *
	 * @param columnIndex int
	 * @param cal Calendar
	 * @return Date
	 * @throws JSQLException
	 */
	public Date getDate(int columnIndex, Calendar cal) throws JSQLException
	{
		Date d;

		// The same hand-over is used here. getDate itself reads through getTimestamp, so the
		// calendar applies to that conversion.
		stmt.cal = cal;
		d = getDate(columnIndex);
		stmt.cal = null;
		return d;
	}

	/**
	 * getDate
	 *
	 * @param columnName String
	 * @param cal Calendar
	 * @return Date
	 * @throws JSQLException
	 */
	public Date getDate(String columnName, Calendar cal) throws JSQLException
	{
		return getDate(findColumn(columnName), cal);
	}

	/**
	 * getTime
	 *
	 * @param columnIndex int
	 * @param cal Calendar
	 * @return Time
	 * @throws JSQLException
	 */
	public Time getTime(int columnIndex, Calendar cal) throws JSQLException
	{
		Time  t;

		stmt.cal = cal;
		t = getTime(columnIndex);
		stmt.cal = null;
		return t;
	}

	/**
	 * getTime
	 *
	 * @param columnName String
	 * @param cal Calendar
	 * @return Time
	 * @throws JSQLException
	 */
	public Time getTime(String columnName, Calendar cal) throws JSQLException
	{
		return getTime(findColumn(columnName), cal);
	}

	/**
	 * getCursorName
	 *
	 * @return String
	 * @throws JSQLException
	 */
	public String getCursorName() throws JSQLException
	{
		JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "Not supported", null, false);
		return null;
	}

	/**
	 * getCharacterStream
	 *
	 * @param columnIndex int
	 * @return Reader
	 * @throws JSQLException
	 */
	public Reader getCharacterStream(int columnIndex) throws JSQLException
	{
		Object rv;

		rv = stmt.getRowsetField(columnIndex, Types.LONGVARCHAR);
		if (rv == null)
			return null;
		// A streamed value is already a Reader. Otherwise the whole string is wrapped.
		if (rv instanceof TdsCharacterInputStream)
			return (TdsCharacterInputStream)rv;
		return new StringReader((String)rv);
	}

	/**
	 * getCharacterStream
	 *
	 * @param columnName String
	 * @return Reader
	 * @throws JSQLException
	 */
	public Reader getCharacterStream(String columnName) throws JSQLException
	{
		return getCharacterStream(findColumn(columnName));
	}

	/**
	 * getBigDecimal
	 *
	 * @param columnIndex int
	 * @return BigDecimal
	 * @throws JSQLException
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws JSQLException
	{
		return (BigDecimal)stmt.getRowsetField(columnIndex, Types.DECIMAL);
	}

	/**
	 * getBigDecimal
	 *
	 * @param columnName String
	 * @return BigDecimal
	 * @throws JSQLException
	 */
	public BigDecimal getBigDecimal(String columnName) throws JSQLException
	{
		return getBigDecimal(findColumn(columnName));
	}

	/**
	 * rowUpdated
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean rowUpdated() throws JSQLException
	{
	   	return false;
	}

	/**
	 * rowInserted
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean rowInserted() throws JSQLException
	{
	    return false;
	}

	/**
	 * rowDeleted
	 *
	 * @return boolean
	 * @throws JSQLException
	 */
	public boolean rowDeleted() throws JSQLException
	{
	    return false;
	}

	/**
	 * updateNull
	 *
	 * @param columnIndex int
	 * @throws JSQLException
	 */
	public void updateNull(int columnIndex) throws JSQLException
	{
		// Asking for the column with Types.NULL is the whole effect. No value field is set.
		stmt.getColumn(columnIndex, Types.NULL);
	}

	/**
	 * updateBoolean
	 *
	 * @param columnIndex int
	 * @param booleanValue boolean
	 * @throws JSQLException
	 */
	public void updateBoolean(int columnIndex, boolean booleanValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.BIT).booleanValue = booleanValue;
	}

	/**
	 * updateByte
	 *
	 * @param columnIndex int
	 * @param intValue byte
	 * @throws JSQLException
	 */
	public void updateByte(int columnIndex, byte intValue) throws JSQLException
	{
		// Java bytes are signed but the value is sent as TINYINT, so negative bytes are mapped to
		// 0..255. For example -1 becomes 255 and -128 becomes 128, while 0..127 pass through
		// unchanged.
		if (intValue < 0)
			stmt.getColumn(columnIndex, Types.TINYINT).intValue = intValue + 256;
		else
			stmt.getColumn(columnIndex, Types.TINYINT).intValue = intValue;
	}

	/**
	 * updateShort
	 *
	 * @param columnIndex int
	 * @param intValue short
	 * @throws JSQLException
	 */
	public void updateShort(int columnIndex, short intValue) throws JSQLException
	{
		// Shorts are stored as INTEGER with the value unchanged.
		stmt.getColumn(columnIndex, Types.INTEGER).intValue = intValue;
	}

	/**
	 * updateInt
	 *
	 * @param columnIndex int
	 * @param intValue int
	 * @throws JSQLException
	 */
	public void updateInt(int columnIndex, int intValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.INTEGER).intValue = intValue;
	}

	/**
	 * updateLong
	 *
	 * @param columnIndex int
	 * @param longValue long
	 * @throws JSQLException
	 */
	public void updateLong(int columnIndex, long longValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.BIGINT).longValue = longValue;
	}

	/**
	 * updateFloat
	 *
	 * @param columnIndex int
	 * @param floatValue float
	 * @throws JSQLException
	 */
	public void updateFloat(int columnIndex, float floatValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.FLOAT).floatValue = floatValue;
	}

	/**
	 * updateDouble
	 *
	 * @param columnIndex int
	 * @param doubleValue double
	 * @throws JSQLException
	 */
	public void updateDouble(int columnIndex, double doubleValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.DOUBLE).doubleValue = doubleValue;
	}

	/**
	 * updateBigDecimal
	 *
	 * @param columnIndex int
	 * @param bigDecimalValue BigDecimal
	 * @throws JSQLException
	 */
	public void updateBigDecimal(int columnIndex, BigDecimal bigDecimalValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.DECIMAL).bigDecimalValue = bigDecimalValue;
	}

	/**
	 * updateString
	 *
	 * @param columnIndex int
	 * @param strValue String
	 * @throws JSQLException
	 */
	public void updateString(int columnIndex, String strValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.CHAR).strValue = strValue;
	}

	/**
	 * updateBytes
	 *
	 * @param columnIndex int
	 * @param byteArrayValue byte[]
	 * @throws JSQLException
	 */
	public void updateBytes(int columnIndex, byte[] byteArrayValue) throws JSQLException
	{
		stmt.getColumn(columnIndex, Types.BINARY).byteArrayValue = byteArrayValue;
	}

	/**
	 * updateDate
	 *
	 * @param columnIndex int
	 * @param date Date
	 * @throws JSQLException
	 */
	public void updateDate(int columnIndex, Date date) throws JSQLException
	{
		if (date == null)
			updateNull(columnIndex);
		else
		{
			// Rebuilding the Date from year, month and day drops any time of day. The stored value
			// is therefore local midnight of that date.
			date = new Date(date.getYear(), date.getMonth(), date.getDate());
			stmt.getColumn(columnIndex, Types.DATE).timestampValue = date.getTime();
		}
	}

	/**
	 * updateTime
	 *
	 * @param columnIndex int
	 * @param time Time
	 * @throws JSQLException
	 */
	public void updateTime(int columnIndex, Time time) throws JSQLException
	{
		if (time == null)
			updateNull(columnIndex);
		else
			stmt.getColumn(columnIndex, Types.TIME).timestampValue = time.getTime();
	}

	/**
	 * updateTimestamp
	 *
	 * @param columnIndex int
	 * @param timestamp Timestamp
	 * @throws JSQLException
	 */
	public void updateTimestamp(int columnIndex, Timestamp timestamp) throws JSQLException
	{
		if (timestamp == null)
			updateNull(columnIndex);
		else
		{
			// getTime holds the milliseconds of the nanos
			stmt.getColumn(columnIndex, Types.TIMESTAMP).timestampValue = timestamp.getTime();
		}
	}

	/**
	 * updateAsciiStream
	 *
	 * @param columnIndex int
	 * @param inputStreamReference InputStream
	 * @param inputStreamLength int
	 * @throws JSQLException
	 */
	public void updateAsciiStream(int columnIndex, InputStream inputStreamReference, int inputStreamLength) throws JSQLException
	{
		if (inputStreamReference == null)
			updateNull(columnIndex);
		else
		{
			Parameter p = stmt.getColumn(columnIndex, Types.LONGVARCHAR);

			// Only the stream reference and length are stored. The stream is not read here, so it
			// must stay open until the row is sent by insertRow or updateRow.
			p.inputStreamReference = inputStreamReference;
			p.inputStreamLength    = inputStreamLength;
		}
	}

	/**
	 * updateBinaryStream
	 *
	 * @param columnIndex int
	 * @param inputStreamReference InputStream
	 * @param inputStreamLength int
	 * @throws JSQLException
	 */
	public void updateBinaryStream(int columnIndex, InputStream inputStreamReference, int inputStreamLength) throws JSQLException
	{
		if (inputStreamReference == null)
			updateNull(columnIndex);
		else
		{
			Parameter p = stmt.getColumn(columnIndex, Types.LONGVARBINARY);

			p.inputStreamReference = inputStreamReference;
			p.inputStreamLength    = inputStreamLength;
		}
	}

	/**
	 * updateCharacterStream
	 *
	 * @param columnIndex int
	 * @param inputReaderReference Reader
	 * @param inputStreamLength int
	 * @throws JSQLException
	 */
	public void updateCharacterStream(int columnIndex,
			Reader inputReaderReference,
			int inputStreamLength) throws JSQLException
	{
		if (inputReaderReference == null)
			updateNull(columnIndex);
		else
		{
			Parameter p = stmt.getColumn(columnIndex, Types.LONGVARCHAR);

			// As with the byte streams, the reader is only stored here and is read later when the
			// row is sent.
			p.inputReaderReference = inputReaderReference;
			p.inputStreamLength    = inputStreamLength;
		}
	}

	/**
	 * updateObject
	 *
	 * @param columnIndex int
	 * @param o Object
	 * @throws JSQLException
	 */
	public void updateObject(int columnIndex, Object o) throws JSQLException
	{
		if (o == null)
			updateNull(columnIndex);
		else
		{
			// Dispatch depends on the runtime class alone. Timestamp and Time are not subclasses
			// of java.sql.Date, so they reach their own branches. Any other class is sent as its
			// toString() text.
			if (o instanceof String)
				updateString(columnIndex, (String)o);
			else
			if (o instanceof Integer)
				updateInt(columnIndex, ((Integer)o).intValue());
			else
			if (o instanceof Date)
				updateDate(columnIndex, (Date)o);
			else
			if (o instanceof Timestamp)
				updateTimestamp(columnIndex, (Timestamp)o);
			else
			if (o instanceof Float)
				updateFloat(columnIndex, ((Float)o).floatValue());
			else
			if (o instanceof BigDecimal)
				updateBigDecimal(columnIndex, (BigDecimal)o);
			else
			if (o instanceof byte[])
				updateBytes(columnIndex, (byte[])o);
			else
			if (o instanceof Byte)
				updateByte(columnIndex, ((Byte)o).byteValue());
			else
			if (o instanceof Long)
				updateLong(columnIndex, ((Long)o).longValue());
			else
			if (o instanceof Double)
				updateDouble(columnIndex, ((Double)o).doubleValue());
			else
			if (o instanceof Short)
				updateShort(columnIndex, ((Short)o).shortValue());
			else
			if (o instanceof Time)
				updateTime(columnIndex, (Time)o);
			else
			if (o instanceof Boolean)
				updateBoolean(columnIndex, ((Boolean)o).booleanValue());
			else
				updateString(columnIndex, o.toString());
		}
	}

	/**
	 * updateObject
	 *
	 * @param columnIndex int
	 * @param obj Object
	 * @param targetSqlType int
	 * @throws JSQLException
	 */
	public void updateObject(int columnIndex, Object obj, int targetSqlType)
	throws JSQLException
	{
		// targetSqlType is not used. Conversion follows the object's class only.
		updateObject(columnIndex, obj);
	}

	/**
	 * updateNull
	 *
	 * @param columnName String
	 * @throws JSQLException
	 */
	public void updateNull(String columnName) throws JSQLException
	{
		updateNull(findColumn(columnName));
	}

	/**
	 * updateBoolean
	 *
	 * @param columnName String
	 * @param value boolean
	 * @throws JSQLException
	 */
	public void updateBoolean(String columnName, boolean value) throws JSQLException
	{
		updateBoolean(findColumn(columnName), value);
	}

	/**
	 * updateByte
	 *
	 * @param columnName String
	 * @param value byte
	 * @throws JSQLException
	 */
	public void updateByte(String columnName, byte value) throws JSQLException
	{
		updateByte(findColumn(columnName), value);
	}

	/**
	 * updateShort
	 *
	 * @param columnName String
	 * @param value short
	 * @throws JSQLException
	 */
	public void updateShort(String columnName, short value) throws JSQLException
	{
		updateShort(findColumn(columnName), value);
	}

	/**
	 * updateInt
	 *
	 * @param columnName String
	 * @param value int
	 * @throws JSQLException
	 */
	public void updateInt(String columnName, int value) throws JSQLException
	{
		updateInt(findColumn(columnName), value);
	}

	/**
	 * updateLong
	 *
	 * @param columnName String
	 * @param value long
	 * @throws JSQLException
	 */
	public void updateLong(String columnName, long value) throws JSQLException
	{
		updateLong(findColumn(columnName), value);
	}

	/**
	 * updateFloat
	 *
	 * @param columnName String
	 * @param value float
	 * @throws JSQLException
	 */
	public void updateFloat(String columnName, float value) throws JSQLException
	{
		updateFloat(findColumn(columnName), value);
	}

	/**
	 * updateDouble
	 *
	 * @param columnName String
	 * @param value double
	 * @throws JSQLException
	 */
	public void updateDouble(String columnName, double value) throws JSQLException
	{
		updateDouble(findColumn(columnName), value);
	}

	/**
	 * updateBigDecimal
	 *
	 * @param columnName String
	 * @param value BigDecimal
	 * @throws JSQLException
	 */
	public void updateBigDecimal(String columnName, BigDecimal value) throws JSQLException
	{
		updateBigDecimal(findColumn(columnName), value);
	}

	/**
	 * updateString
	 *
	 * @param columnName String
	 * @param value String
	 * @throws JSQLException
	 */
	public void updateString(String columnName, String value) throws JSQLException
	{
		updateString(findColumn(columnName), value);
	}

	/**
	 * updateBytes
	 *
	 * @param columnName String
	 * @param value byte[]
	 * @throws JSQLException
	 */
	public void updateBytes(String columnName, byte[] value) throws JSQLException
	{
		updateBytes(findColumn(columnName), value);
	}

	/**
	 * updateDate
	 *
	 * @param columnName String
	 * @param date Date
	 * @throws JSQLException
	 */
	public void updateDate(String columnName, Date date) throws JSQLException
	{
		updateDate(findColumn(columnName), date);
	}

	/**
	 * updateTime
	 *
	 * @param columnName String
	 * @param time Time
	 * @throws JSQLException
	 */
	public void updateTime(String columnName, Time time) throws JSQLException
	{
		updateTime(findColumn(columnName), time);
	}

	/**
	 * updateTimestamp
	 *
	 * @param columnName String
	 * @param timestamp Timestamp
	 * @throws JSQLException
	 */
	public void updateTimestamp(String columnName, Timestamp timestamp) throws JSQLException
	{
		updateTimestamp(findColumn(columnName), timestamp);
	}

	/**
	 * updateAsciiStream
	 *
	 * @param columnName String
	 * @param stream InputStream
	 * @param length int
	 * @throws JSQLException
	 */
	public void updateAsciiStream(String columnName, InputStream stream, int length) throws JSQLException
	{
		updateAsciiStream(findColumn(columnName), stream, length);
	}

	/**
	 * updateBinaryStream
	 *
	 * @param columnName String
	 * @param stream InputStream
	 * @param length int
	 * @throws JSQLException
	 */
	public void updateBinaryStream(String columnName, InputStream stream, int length) throws JSQLException
	{
		updateBinaryStream(findColumn(columnName), stream, length);
	}

	/**
	 * updateCharacterStream
	 *
	 * @param columnName String
	 * @param reader Reader
	 * @param length int
	 * @throws JSQLException
	 */
	public void updateCharacterStream(String columnName, Reader reader, int length) throws JSQLException
	{
		updateCharacterStream(findColumn(columnName), reader, length);
	}

	/**
	 * updateObject
	 *
	 * @param columnName String
	 * @param obj Object
	 * @param targetSqlType int
	 * @throws JSQLException
	 */
	public void updateObject(String columnName, Object obj, int targetSqlType) throws JSQLException
	{
		updateObject(findColumn(columnName), obj, targetSqlType);
	}

	/**
	 * updateObject
	 *
	 * @param columnName String
	 * @param value Object
	 * @throws JSQLException
	 */
	public void updateObject(String columnName, Object value) throws JSQLException
	{
		updateObject(findColumn(columnName), value);
	}

    public void makeUpdateStmt() throws JSQLException
    {
        // A separate statement sends the insert, update and delete requests over the same
        // connection and dbCom. It is forward-only and read-only because it never carries a result
        // of its own.
        updateStmt = new JSQLStatement(stmt.jdbcConnection, stmt.dbCom, ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY, null, false, false, false, false, stmt.tdsVersion);
        // It shares the columns object rather than copying it, so values set through the update
        // methods are the ones putRowRPC sends.
        updateStmt.columns = stmt.columns;
        updateStmt.isServerSideCursor = stmt.isServerSideCursor;
    }

    private void checkUpdatable() throws JSQLException
    {
        // Only results read through a server-side cursor accept insertRow, updateRow and
        // deleteRow.
        if (stmt.isServerSideCursor == false)
            JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "Result set is not updateable", null, false);
    }

	/**
	 * insertRow
	 *
	 * @throws JSQLException
	 */
	public void insertRow() throws JSQLException
	{
        checkUpdatable();
        if (updateStmt == null)
            makeUpdateStmt();
        // The two flags select the operation: (true, false) inserts, (false, false) updates and
        // (false, true) deletes. The update statement is created on first use and reused after
        // that.
        updateStmt.putRowRPC(stmt, true, false);
    	// Pending column values are cleared after sending so they do not carry over into the next
    	// insert or update. deleteRow sends no values and does not clear them.
    	stmt.clearColumnsValues();
	}

	/**
	 * updateRow
	 *
	 * @throws JSQLException
	 */
	public void updateRow() throws JSQLException
	{
        checkUpdatable();
        if (updateStmt == null)
            makeUpdateStmt();
        // Sends the pending column values as an update of the current row.
        updateStmt.putRowRPC(stmt, false, false);
    	stmt.clearColumnsValues();
	}

	/**
	 * deleteRow
	 *
	 * @throws JSQLException
	 */
	public void deleteRow() throws JSQLException
	{
        checkUpdatable();
        if (updateStmt == null)
            makeUpdateStmt();
        // Sends a delete of the current row. Pending column values are left in place.
        updateStmt.putRowRPC(stmt, false, true);
	}

	/**
	 * refreshRow
	 *
	 * @throws JSQLException
	 */
	public void refreshRow() throws JSQLException
	{
	    if (stmt.getRow() == 0)
			JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, "No current row", null, false);
        // Moves to the same row number again. It is only allowed while a row is current.
        absolute(stmt.getRow());
	}

	/**
	 * cancelRowUpdates
	 *
	 * @throws JSQLException
	 */
	public void cancelRowUpdates() throws JSQLException
	{
		stmt.clearColumnsValues();
	}

	/**
	 * moveToInsertRow
	 *
	 * @throws JSQLException
	 */
	public void moveToInsertRow() throws JSQLException
	{
	}

	/**
	 * moveToCurrentRow
	 *
	 * @throws JSQLException
	 */
	public void moveToCurrentRow() throws JSQLException
	{
	}

	/**
	 * getStatement
	 *
	 * @return Statement
	 * @throws JSQLException
	 */
	public Statement getStatement() throws JSQLException
	{
		return stmt;
	}

	/**
	 * updateClob
	 *
	 * @param columnIndex int
	 * @param clob Clob
	 * @throws JSQLException
	 */
	public void updateClob(int columnIndex, Clob clob) throws JSQLException
	{
		if (clob == null)
			updateNull(columnIndex);
		else
		{
			try
			{
				// The Clob's contents are passed on as a reader with its length, so they are read
				// when the row is sent.
				updateCharacterStream(columnIndex, clob.getCharacterStream(), (int)clob.length());
			}
			catch (SQLException e)
			{
				// A failure while reading the Clob is reported as a driver error carrying the
				// original message text.
				JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, e.toString(), null, false);
			}
		}
	}

	/**
	 * updateClob
	 *
	 * @param columnName String
	 * @param clob Clob
	 * @throws JSQLException
	 */
	public void updateClob(String columnName, Clob clob) throws JSQLException
	{
		updateClob(findColumn(columnName), clob);
	}

	/**
	 * updateBlob
	 *
	 * @param columnIndex int
	 * @param blob Blob
	 * @throws JSQLException
	 */
	public void updateBlob(int columnIndex, Blob blob) throws JSQLException
	{
		if (blob == null)
			updateNull(columnIndex);
		else
		{
			try
			{
				// The Blob is passed on as a binary stream with its length, just as
				// updateBinaryStream stores it.
				updateBinaryStream(columnIndex, blob.getBinaryStream(), (int)blob.length());
			}
			catch (SQLException e)
			{
				// A failure while reading the Blob is reported as a driver error carrying the
				// original message text.
				JSQLException.makeFromDriverError(stmt.jdbcConnection, stmt, e.toString(), null, false);
			}
		}
	}

	/**
	 * updateBlob
	 *
	 * @param columnName String
	 * @param blob Blob
	 * @throws JSQLException
	 */
	public void updateBlob(String columnName, Blob blob) throws JSQLException
	{
		updateBlob(findColumn(columnName), blob);
	}

	/**
	 * updateArray
	 *
	 * @param columnIndex int
	 * @param array Array
	 * @throws JSQLException
	 */
	public void updateArray(int columnIndex, Array array) throws JSQLException
	{
		// Arrays are rejected with the driver's not-supported error instead of a silent no-op.
		throw Util.notSupportedBySQLServer("updateArray");
	}

	/**
	 * updateArray
	 *
	 * @param columnName String
	 * @param array Array
	 * @throws JSQLException
	 */
	public void updateArray(String columnName, Array array) throws JSQLException
	{
		throw Util.notSupportedBySQLServer("updateArray");
	}

	/**
	 * updateRef
	 *
	 * @param columnIndex int
	 * @param ref Ref
	 * @throws JSQLException
	 */
	public void updateRef(int columnIndex, Ref ref) throws JSQLException
	{
		throw Util.notSupportedBySQLServer("updateRef");
	}

	/**
	 * updateRef
	 *
	 * @param columnName String
	 * @param ref Ref
	 * @throws JSQLException
	 */
	public void updateRef(String columnName, Ref ref) throws JSQLException
	{
		throw Util.notSupportedBySQLServer("updateRef");
	}

	/**
	 * getURL
	 *
	 * @param columnIndex int
	 * @return URL
	 * @throws JSQLException
	 */
	public URL getURL(int columnIndex) throws JSQLException
	{
		// URL values are rejected in the same way.
		throw Util.notSupportedBySQLServer("get URL");
	}

	/**
	 * getURL
	 *
	 * @param columnName String
	 * @return URL
	 * @throws JSQLException
	 */
	public URL getURL(String columnName) throws JSQLException
	{
		throw Util.notSupportedBySQLServer("get URL");
	}

	// JDBC 4.x methods: long lengths and N-variants go to the existing methods, String columns
	// through findColumn, SQLXML through the string value; the rest are refused through notSupported()

	public boolean isClosed()
	{
		return closed;
	}

	public int getHoldability() throws JSQLException
	{
		return stmt.jdbcConnection.getHoldability();
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws JSQLException
	{
		notSupported();
		return null;
	}

	public <T> T getObject(String columnName, Class<T> type) throws JSQLException
	{
		return getObject(findColumn(columnName), type);
	}

	public String getNString(int columnIndex) throws JSQLException
	{
		return getString(columnIndex);
	}

	public String getNString(String columnName) throws JSQLException
	{
		return getString(columnName);
	}

	public Reader getNCharacterStream(int columnIndex) throws JSQLException
	{
		return getCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnName) throws JSQLException
	{
		return getCharacterStream(columnName);
	}

	public java.sql.NClob getNClob(int columnIndex) throws JSQLException
	{
		notSupported();
		return null;
	}

	public java.sql.NClob getNClob(String columnName) throws JSQLException
	{
		return getNClob(findColumn(columnName));
	}

	public java.sql.RowId getRowId(int columnIndex) throws JSQLException
	{
		notSupported();
		return null;
	}

	public java.sql.RowId getRowId(String columnName) throws JSQLException
	{
		return getRowId(findColumn(columnName));
	}

	public java.sql.SQLXML getSQLXML(int columnIndex) throws JSQLException
	{
		String s = getString(columnIndex);
		return s == null ? null : new JSQLXML(s);
	}

	public java.sql.SQLXML getSQLXML(String columnName) throws JSQLException
	{
		return getSQLXML(findColumn(columnName));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws JSQLException
	{
		updateAsciiStream(columnIndex, x, (int) length);
	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws JSQLException
	{
		updateAsciiStream(columnName, x, (int) length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws JSQLException
	{
		notSupported();
	}

	public void updateAsciiStream(String columnName, InputStream x) throws JSQLException
	{
		updateAsciiStream(findColumn(columnName), x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws JSQLException
	{
		updateBinaryStream(columnIndex, x, (int) length);
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws JSQLException
	{
		updateBinaryStream(columnName, x, (int) length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws JSQLException
	{
		notSupported();
	}

	public void updateBinaryStream(String columnName, InputStream x) throws JSQLException
	{
		updateBinaryStream(findColumn(columnName), x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateCharacterStream(String columnName, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnName, x, (int) length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws JSQLException
	{
		notSupported();
	}

	public void updateCharacterStream(String columnName, Reader x) throws JSQLException
	{
		updateCharacterStream(findColumn(columnName), x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnName, x, (int) length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws JSQLException
	{
		notSupported();
	}

	public void updateNCharacterStream(String columnName, Reader x) throws JSQLException
	{
		updateNCharacterStream(findColumn(columnName), x);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws JSQLException
	{
		updateBinaryStream(columnIndex, x, (int) length);
	}

	public void updateBlob(String columnName, InputStream x, long length) throws JSQLException
	{
		updateBinaryStream(columnName, x, (int) length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws JSQLException
	{
		notSupported();
	}

	public void updateBlob(String columnName, InputStream x) throws JSQLException
	{
		updateBlob(findColumn(columnName), x);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateClob(String columnName, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnName, x, (int) length);
	}

	public void updateClob(int columnIndex, Reader x) throws JSQLException
	{
		notSupported();
	}

	public void updateClob(String columnName, Reader x) throws JSQLException
	{
		updateClob(findColumn(columnName), x);
	}

	public void updateNClob(int columnIndex, java.sql.NClob x) throws JSQLException
	{
		updateClob(columnIndex, x);
	}

	public void updateNClob(String columnName, java.sql.NClob x) throws JSQLException
	{
		updateClob(columnName, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateNClob(String columnName, Reader x, long length) throws JSQLException
	{
		updateCharacterStream(columnName, x, (int) length);
	}

	public void updateNClob(int columnIndex, Reader x) throws JSQLException
	{
		notSupported();
	}

	public void updateNClob(String columnName, Reader x) throws JSQLException
	{
		updateNClob(findColumn(columnName), x);
	}

	public void updateNString(int columnIndex, String x) throws JSQLException
	{
		updateString(columnIndex, x);
	}

	public void updateNString(String columnName, String x) throws JSQLException
	{
		updateString(columnName, x);
	}

	public void updateRowId(int columnIndex, java.sql.RowId x) throws JSQLException
	{
		notSupported();
	}

	public void updateRowId(String columnName, java.sql.RowId x) throws JSQLException
	{
		notSupported();
	}

	public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException
	{
		updateString(columnIndex, x == null ? null : x.getString());
	}

	public void updateSQLXML(String columnName, java.sql.SQLXML x) throws SQLException
	{
		updateSQLXML(findColumn(columnName), x);
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException
	{
		if (!iface.isInstance(this))
			notSupported();
		return iface.cast(this);
	}

	public boolean isWrapperFor(Class<?> iface)
	{
		return iface.isInstance(this);
	}
}
