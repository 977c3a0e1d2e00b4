/*
 * Holds a query result in memory and exposes it through the JDBC ResultSet interface. The producer
 * describes the columns with addColumn, appends every cell with addColumnValue (row by row, in
 * column order), and sets the row count with setRowsAffected. The reader then moves forward with
 * next and reads cells through getInt, getString or getObject, by 1-based column number or by name
 * through findColumn. Each reader finds its cell in one flat value list from currentRow and the
 * column count, so the column list must be complete before reading starts. Other ResultSet
 * operations throw an SQLException with state "JDBC" and vendor code -99.
 */
package com.velvedex.common.jdbc;

import com.velvedex.common.nipc.NIpcColumnData;
import com.velvedex.common.nipc.NUnsigned32;
import com.velvedex.common.nipc.NUnsigned64;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 *	SQL result object to mimic java.sql.ResultSet.
 */

public class NIpcResultSet implements java.sql.ResultSet {
	/**
	 * Column descriptions in the order they were added. Position i here is JDBC column number i +
	 * 1, and the size of this vector is the row width used in every cell index computation.
	 */
	private Vector columns;
	/**
	 * Every cell of every row in one flat, row-major list. With 3 columns, row 0 occupies
	 * positions 0 to 2 and row 1 occupies 3 to 5. Each element's class must match its column's
	 * data type code, because the readers cast it by that code.
	 */
	private Vector dataValues;
	/**
	 * Row count that next() walks up to. It is set only through setRowsAffected, not derived from
	 * the size of dataValues, so the two can disagree.
	 */
	private int noRows = 0;
	/**
	 * Flag that is only stored and returned through setComplete and getComplete; nothing in this
	 * class reads it.
	 */
	private boolean complete = false;
	/**
	 * Zero-based index of the row the readers use. It is -1 until the first successful next(), so
	 * next() must be called before any getter.
	 */
	private int currentRow = -1;
	/**
	 * Holds the metadata object built by the most recent getMetaData call; each call replaces it.
	 */
	private NIpcResultSetMetaData metaData;
	private NIpcResourceBundle msgs = null;
	/**
	 * Last text passed to setErrorString, or null if none was set.
	 */
	private String errorString = null;
	/**
	 * First nonzero code passed to setErrorCode since construction or since the last
	 * zeroErrorCode. It is 0 when no error has been recorded.
	 */
	private int errorCode;

	/**
	 * These instance fields hide the ResultSet interface constants of the same names and hold the
	 * same values.
	 */
	int FETCH_FORWARD = 1000;
	int FETCH_REVERSE = 1001;
	int FETCH_UNKNOWN = 1002;
	int TYPE_FORWARD_ONLY = 1003;
	int TYPE_SCROLL_INSENSITIVE = 1004;
	int TYPE_SCROLL_SENSITIVE = 1005;
	int CONCUR_READ_ONLY = 1007;
	int CONCUR_UPDATABLE = 1008;

	/**
 	 *	Construct a  NIpc object.
	 */

	public NIpcResultSet() {
		// Both vectors start with room for 100 elements and grow by 100 at a time. A 3-column
		// result with 50 rows (150 cells) therefore grows dataValues once, to a capacity of 200.
		dataValues = new Vector(100, 100); 
		columns = new Vector(100, 100);
		noRows = 0;
		errorCode = 0;
		// Kept for the object's lifetime. The error messages below are built through the static
		// NIpcResourceBundle.getErrorString instead.
		msgs = NIpcResourceBundle.getInstance();
	}

	public boolean absolute( int row ) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Add column to data.
	 */

	public void addColumn(NIpcColumnData column) {
		NIpcColumnData newcol;

		// Stores a new NIpcColumnData built from the argument rather than the caller's object. The
		// order of the calls fixes the column numbers, so the first call defines column 1.
		newcol = new NIpcColumnData(column);
		columns.addElement(newcol);
	}

	/**
	 * Add column data value.
	 */

	public void addColumnValue(Object value) {
		// Appends with no check against the column's type or the row width. A value whose class
		// does not match its column's type code fails with a ClassCastException only when it is
		// read. A short row shifts every later cell into the wrong column.
		dataValues.addElement(value);
	}

	/*
	ResultSet
	 */
	public void afterLast() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void beforeFirst() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void clearWarnings() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	*/
	public void close() throws SQLException { }

	/*
	ResultSet
	 */
	public void deleteRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public int findColumn(String columnName) throws SQLException {
		// Runs a linear, case-insensitive scan over the columns in order and returns the 1-based
		// number of the first match. With columns "ID" and "Name", findColumn("name") stops at
		// position 1 and returns 2. If two columns share a name, the earlier one always wins.
		int index = 0;
		int foundIt = 0;
		int columnCount;
		NIpcColumnData colData;
		String colName = null;

		// A null name is rejected with message key "2.24" before the scan, so the comparison below
		// never receives null as its argument.
		if (columnName == null)
			throw new SQLException(NIpcResourceBundle.getErrorString("2.24", "Column name must be specified"));

		columnCount = getColumnCount();
		// foundIt works as the stop flag. index is advanced only on a miss, so after a hit it
		// still points at the matching 0-based position.
		while ((foundIt == 0) && (index < columnCount)) {
			colData = (NIpcColumnData) columns.elementAt(index);
			colName = colData.getName();
			if (colName.equalsIgnoreCase(columnName)) {
				foundIt = 1;
			} else {
				index++;
			}
		}
		// Converts the 0-based vector position to the 1-based number that getInt, getString and
		// getObject expect, which subtract 1 again.
		if (foundIt == 1) {
			index++;
			return(index);
		}
		index = 0;
		// An unmatched name ends in an SQLException under key "2.25", with the requested name
		// appended to the message. findColumn never returns 0 or a negative number.
		throw new SQLException(NIpcResourceBundle.getErrorString("2.25", "Column Name does not exist in result set. ") + columnName);
	}

	/*
	ResultSet
	 */
	public boolean first() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.sql.Array getArray(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.sql.Array getArray(String colName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.math.BigDecimal getBigDecimal(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.math.BigDecimal getBigDecimal(String colName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}
	 
	/*
	ResultSet
	 */
	public java.io.InputStream getBinaryStream(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.io.InputStream getBinaryStream(String colName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Blob getBlob(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Blob getBlob(String colName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean getBoolean(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public byte getByte(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public byte getByte(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public byte[] getBytes(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Reader getCharacterStream(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Clob getClob(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Get column data.
	 */

	public NIpcColumnData getColumn(int columnNo) {
		// Takes a 0-based position, unlike the JDBC getters. getColumn(0) describes the column
		// that getInt(1) reads. An out-of-range position fails in the Vector lookup.
		return (NIpcColumnData) columns.elementAt(columnNo);
	}

	/**
	 * Get column count.
	 */

	public int getColumnCount() {
		// This value is the row width in the cell index formula. Adding a column after cells have
		// been appended changes where every existing row appears to start.
		return columns.size();
	}

	/**
	 * Get complete.
	*/
            
	public boolean getComplete() {
		// Returns whatever setComplete last stored, and false if it was never called.
		return(complete);
	}

	/*
	ResultSet
	 */
	public int getConcurrency() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public String getCursorName() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Date getDate(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Date getDate(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Date getDate(String columnName, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public double getDouble(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public double getDouble(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Get error code.
	*/

	public int getErrorCode() {
		// Because setErrorCode keeps the first nonzero code, this returns the earliest recorded
		// error rather than the latest.
		return(errorCode);
	}

	/**
	 * Get error string.
	 */

	public String getErrorString() {
		// Returns null until setErrorString has been called.
		return(errorString);
	}

	/*
	ResultSet
	 */
	public int getFetchDirection() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public int getFetchSize() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public float getFloat(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public float getFloat(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Get int
	 */
	public int getInt(int columnNo) throws SQLException {
		NIpcColumnData colData;
		int colDataType = -1;
		int index;
		Integer intValue = null;
		Boolean boolValue;

		// columnNo is 1-based as in JDBC, while columns is 0-based. Column 0 or a number above
		// the column count fails in the Vector lookup, not with an SQLException.
		colData = (NIpcColumnData) columns.elementAt((columnNo - 1));
		colDataType = colData.getDataType();

		// Finds the cell in the flat list as row times width plus column offset. With 4 columns,
		// currentRow 2 and columnNo 3, the index is 2 * 4 + 2 = 10. Before next() has succeeded,
		// currentRow is -1 and the index is negative, which the check below does not catch.
		index = currentRow * getColumnCount() + (columnNo - 1);
		// When the flat list holds fewer cells than noRows times the width, an index past the end
		// returns 0 instead of failing. Callers cannot tell this case apart from a stored zero.
		if (index >= dataValues.size()) {
			return(0);
		}
		
		// Data type codes: 1 short, 2 int, 3 unsigned 32, 4 boolean, 5 double,
		// 6 date, 7 string, 9 long, 10 unsigned 64.
		switch (colDataType) {
			// Maps true to 1 and false to 0, so a boolean column can be read as a number.
			case 4:
				boolValue = (Boolean) dataValues.elementAt(index);
				if (boolValue) {
					intValue = new Integer(1);
				} else if (!boolValue) {
					intValue = new Integer(0);
				}
				break;
			case 1:
				// Short and Integer values widen into an int without any change.
				intValue = new Integer(
					((Short) dataValues.elementAt(index)).intValue());
				break;
			case 2:
				intValue = new Integer(
					((Integer) dataValues.elementAt(index)).intValue());
				break;
			case 9:
				// Long.intValue keeps only the low 32 bits. A stored 4294967297L reads as 1, and
				// 2147483648L reads as -2147483648.
				intValue = new Integer(
					((Long) dataValues.elementAt(index)).intValue());
				break;
			case 10:
				// The unsigned wrappers convert through their own intValue methods. What happens
				// to values above the signed int range depends on those classes.
				intValue = new Integer(
					((NUnsigned64) dataValues.elementAt(index)).intValue());				
				break;
			case 3:
				intValue = new Integer(
					((NUnsigned32) dataValues.elementAt(index)).intValue());
				break;
			case 5:
				// Double.intValue truncates toward zero and clamps to the int range. 3.9 reads as
				// 3, -3.9 as -3, NaN as 0, and 1e12 as 2147483647.
				intValue = new Integer(
					((Double) dataValues.elementAt(index)).intValue());
				break;
			// Date and string columns are refused with key "2.11" rather than parsed. A numeric
			// string column therefore cannot be read through getInt.
			case 6:
			case 7:
				throw new SQLException(NIpcResourceBundle.getErrorString("2.11", "Invalid type conversion"));
		    // Any type code not listed above, such as 8, falls here with key "2.1". getObject and
		    // getString reject unknown codes the same way.
		    default:
		    	throw new SQLException(NIpcResourceBundle.getErrorString("2.1", "Invalid column data type"));
		}

		return(intValue.intValue());
	}

	/*
	ResultSet
	 */
	public int getInt(String columnName) throws SQLException {
		// Resolves the name through findColumn first, so an unknown or null name throws before any
		// cell is touched.
		return getInt(findColumn(columnName));
	}

	/*
	ResultSet
	 */
	public long getLong(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public long getLong(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		// Builds a fresh metadata object over the live columns vector on every call and keeps it
		// in metaData. Each call returns a different instance.
		metaData = new NIpcResultSetMetaData(columns);
		return(metaData);
	}

	/*
	ResultSet
	 */
	public Object getObject(int columnNo) throws SQLException {
		NIpcColumnData colData = null;
		int colDataType = -1;
		Object colValue = null;
		int index = 0;
		
		colData = (NIpcColumnData) columns.elementAt((columnNo - 1));
		colDataType = colData.getDataType();
		
		// Uses the same row-major formula as getInt. Here a missing trailing cell yields null
		// rather than 0.
		index = currentRow * getColumnCount() + (columnNo - 1);
		if (index >= dataValues.size()) 
			return(null);
		
		// Each case returns the stored object itself, with its class checked by the cast. Date
		// columns come back as the stored java.util.Date, not as java.sql.Date.
		switch (colDataType) {
			case 4:
				colValue = (Boolean) dataValues.elementAt(index);
				break;
			case 1:
				colValue = (Short) dataValues.elementAt(index);
				break;
			case 2:
				colValue = (Integer) dataValues.elementAt(index);
				break;
			case 9:
				colValue = (Long) dataValues.elementAt(index);
				break;
			case 6:
			 	colValue = (java.util.Date) dataValues.elementAt(index);
				break;
			case 5:
				colValue = (Double) dataValues.elementAt(index);
				break;
			case 7:
				colValue = (String) dataValues.elementAt(index);
				break;
			case 3:
				// Unsigned columns return the result of toLong or toBigInteger, not the stored
				// NUnsigned32 or NUnsigned64 wrapper.
				colValue = ((NUnsigned32) dataValues.elementAt(index)).toLong();
				break;
			case 10:
				colValue = ((NUnsigned64) dataValues.elementAt(index)).toBigInteger();
				break;
			default:
				throw new SQLException(NIpcResourceBundle.getErrorString("2.1", "Invalid column data type"));
		}
		return(colValue);
	}

	/*
	ResultSet
	 */
	public java.lang.Object getObject(int i, java.util.Map map) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public java.lang.Object getObject(String colName) throws SQLException {
		int index = 0;

		// findColumn either returns a number of at least 1 or throws, so an unknown name surfaces
		// as an SQLException rather than a null result.
		index = findColumn(colName);
		if (index > 0)
			return(getObject(index));
		return null;
	}

	/*
	ResultSet
	 */
	public java.lang.Object getObject(String colName, java.util.Map map) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Ref getRef(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Ref getRef(String colName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public int getRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Rows affected.
	*/

	public int getRowsAffected() {
		// Reports the row count given to setRowsAffected, the same number that bounds next().
		return(noRows);
	}

	/*
	ResultSet
	 */
	public short getShort(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public short getShort(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Statement getStatement() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Get String
	 */
	public String getString(int columnNo) throws SQLException {
		NIpcColumnData colData;
		int colDataType = -1;
		String stringValue = null;
		int index;

		colData = (NIpcColumnData) columns.elementAt((columnNo - 1));
		colDataType = colData.getDataType();

		// Same index rule as getInt: a negative row before next() fails, and a cell past the end
		// of the list returns null.
		index = currentRow * getColumnCount() + (columnNo - 1);
		if (index >= dataValues.size()) {
			return(null);
		}

		switch (colDataType) {
			case 4:
				stringValue = new String(
				    ((Boolean) dataValues.elementAt(index)).toString());
				break;
			case 1:
				stringValue = new String(
					((Short) dataValues.elementAt(index)).toString());
				break;
			case 2:
				stringValue = new String(
				    ((Integer) dataValues.elementAt(index)).toString());
				break;
			case 9:
				stringValue = new String(
				    ((Long) dataValues.elementAt(index)).toString());
				break;
			case 6:
				// Dates are rendered as whole seconds since the epoch, not as calendar text.
				// getTime() is divided by 1000 with integer division, which truncates toward zero:
				// 1500 ms gives "1" and -1500 ms gives "-1".
				stringValue = new String
				    (Long.toString(((java.util.Date) dataValues.elementAt(index)).getTime()/1000));
				break;
			case 5:
				stringValue = new String(
				    ((Double) dataValues.elementAt(index)).toString());
				break;
			case 7:
				// String cells are returned as a new String holding the same characters. Other
				// types use their own toString, so a boolean column gives "true" or "false" and a
				// double gives text such as "2.5".
				stringValue = new String((String) dataValues.elementAt(index));
				break;
			case 3:
				// Unsigned columns use their wrapper's toString, so the text format comes from
				// NUnsigned32 and NUnsigned64.
				stringValue = new String(
				    ((NUnsigned32) dataValues.elementAt(index)).toString());
				break;
			case 10:
				stringValue = new String(
				    ((NUnsigned64) dataValues.elementAt(index)).toString());
				break;
			default:
				throw new SQLException(NIpcResourceBundle.getErrorString("2.1", "Invalid column data type"));
		}
		return(stringValue);
	}

	/*
	ResultSet
	 */
	public String getString(String columnName) throws SQLException {
		// A name lookup followed by the numeric getter. Matching is case-insensitive and picks the
		// first column with the name.
		return getString(findColumn(columnName));
	}

	/*
	ResultSet
	 */
	public Time getTime(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Time getTime(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Time getTime(String columnName, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public Timestamp getTimestamp(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */

	public Timestamp getTimestamp(String columnName, Calendar calendar) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public int getType() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public InputStream getUnicodeStream(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void insertRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean isAfterLast() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean isBeforeFirst() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean isFirst() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean isLast() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean last() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void moveToInsertRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Moves to the next row while rows remain.
	 */
	public boolean next() throws SQLException {
		// Moves forward one row only while a next row exists within noRows. With noRows 2, the
		// first two calls return true (rows 0 and 1) and the third returns false, leaving
		// currentRow at 1. With noRows 0, the first call already returns false.
		if ((currentRow + 1) < noRows) {
			currentRow++;
			return true;
		} else {
			return false;
		}
	}

	/*
	ResultSet
	 */
	public boolean previous() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void refreshRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean relative(int i) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean rowDeleted() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean rowInserted() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean rowUpdated() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	*	Set complete flag.
	*/

	public void setComplete(boolean complete) {
		// Only stores the flag for getComplete; no reading or movement in this class depends on
		// it.
		this.complete = complete;
	}

	/**
	*	Set error code.
	*/

	public void setErrorCode(int eCode) {
		// The first nonzero code sticks, so setErrorCode(5) followed by setErrorCode(7) leaves 5.
		// Passing 0 while the code is 0 keeps it at 0, so a later nonzero code can still be
		// recorded. zeroErrorCode is the only way to clear it.
		if (errorCode == 0)
			errorCode = eCode;
	}

	/**
	*	Set error string.
	*/

	public void setErrorString(String eString) {
		// Unlike the error code, each call replaces the previous text, so the code and the string
		// can describe different errors.
		errorString = new String(eString);
	}

	/*
	ResultSet
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void setFetchSize(int rows) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Rows affected.
	*/

	public void setRowsAffected(int numberRows) {
		// The only place noRows is set. It must be given the number of complete rows appended
		// through addColumnValue, or next() will stop early or reach rows with missing cells.
		noRows = numberRows;
	}

	/*
	ResultSet
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBoolean(String columnName, boolean x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateByte(String columnName, byte x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateBytes(String columnName, byte[] x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateDate(String columnName, Date x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateDouble(String columnName, double x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateFloat(String columnName, float x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateInt(String columnName, int x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateLong(String columnName, long x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateNull(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateObject(String columnName, Object x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	/** @deprecated */
	public void updateObject(String columnName, Object x, int scale) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateRow() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateShort(String columnName, short x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateString(String columnName, String x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateTime(String columnName, Time x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/*
	ResultSet
	 */
	public boolean wasNull() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	/**
	 * Zero error code.
	 */

	public void zeroErrorCode() {
		// Resets the code so that the next nonzero setErrorCode is recorded again. The error
		// string is left unchanged.
		errorCode = 0;
	}

	// JDBC 3.0 and 4.x methods
	public java.net.URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Casts the result of getObject(int) to the requested class. An integer column asked for
		// as Long.class throws ClassCastException rather than converting. A missing trailing cell
		// comes back as null, which passes the cast.
		return type.cast(getObject(columnIndex));
	}

	public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public java.sql.NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public String getNString(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public java.net.URL getURL(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateArray(String columnName, java.sql.Array x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		// Name lookup followed by the same cast rule as the numeric form, so an unknown name
		// throws SQLException before any cast happens.
		return type.cast(getObject(columnName));
	}

	public java.sql.RowId getRowId(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateRowId(String columnName, java.sql.RowId x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNString(String columnName, String x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(String columnName, java.sql.NClob x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(String columnName, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNClob(String columnName, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public java.sql.NClob getNClob(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public java.sql.SQLXML getSQLXML(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateSQLXML(String columnName, java.sql.SQLXML x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public String getNString(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public Reader getNCharacterStream(String columnName) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateCharacterStream(String columnName, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(String columnName, InputStream x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(String columnName, Reader x) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public void updateClob(String columnName, Reader x, long length) throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public int getHoldability() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public boolean isClosed() throws SQLException {
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns this object when it is an instance of the requested interface, such as
		// java.sql.ResultSet.class. Any other interface ends in the SQLException.
		if(iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not implemented", "JDBC", -99);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Uses the same isInstance test as unwrap, so a true answer here guarantees that unwrap
		// succeeds for the same interface.
		return iface.isInstance(this);
	}
}
