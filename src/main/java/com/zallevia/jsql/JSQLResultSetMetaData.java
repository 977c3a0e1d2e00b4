/*
 * Answers JDBC column metadata for one result set, using the column descriptors held by its
 * statement. Each per-column method first checks the 1-based JDBC index with checkIndex, then
 * reads the array element at index minus one. Type names, class names and searchability come from
 * a DataTypes lookup keyed on the native type code. Catalog and schema names are always empty, and
 * writability depends only on the auto-increment flag.
 */
package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

public final class JSQLResultSetMetaData implements ResultSetMetaData {
	private JSQLConnection connection;
	private JSQLResultSet resultSet;
	
	public int nBeforeExecuteCols;

	public JSQLResultSetMetaData(JSQLConnection connection, JSQLResultSet resultSet) {
		this.connection = connection;
		this.resultSet = resultSet;
	}

	/**
	 * Accepts 1 through the full length of the statement's column array. Anything else, including
	 * 0 and negatives, is passed to makeFromDriverError with the offending index in the message.
	 * The bound is the array length, not the reduced count getColumnCount gives for a server side
	 * cursor.
	 */
	private void checkIndex(int column) throws JSQLException {
		
		if (column > 0
			&&
		column <= resultSet.stmt.columns.column.length) {
		
			return;
		}
		JSQLException.makeFromDriverError(
			connection,
			null,
			"ResultSetMetaData.checkIndex Index out of range:" + column,
			null,
			false);
	}

	/**
	 * Takes a 0-based array index, unlike the public methods, so callers pass column - 1 after
	 * checkIndex. It reaches the descriptors through getStatement rather than the stmt field.
	 */
	private Column getColumn(int column) throws JSQLException {
		JSQLStatement stmt = (JSQLStatement) resultSet.getStatement();

		return stmt.columns.column[column];
	}

	public String getCatalogName(int column) throws JSQLException {
	    checkIndex(column);

		// not supported
		return "";

	}

	public int getColumnCount() throws JSQLException {

		// Stays 0 when the result set, its statement or its descriptors are missing, so a caller
		// gets an empty count instead of an exception. For example, five descriptors on a server
		// side cursor report 4.
		int rc = 0;

		if (resultSet != null
			&& resultSet.stmt != null
			&& resultSet.stmt.columns != null) {

			rc = resultSet.stmt.columns.column.length;
			// a server side cursor carries one extra column that is not reported
			if (resultSet.stmt.isServerSideCursor)
				rc--;
		}
		return rc;
	}

	public int getColumnDisplaySize(int column) throws JSQLException {

		checkIndex(column);

		// JDBC indexes are 1-based, so column 1 reads array element 0.
		return resultSet.stmt.columns.column[column - 1].displaySize;
	}

	public String getColumnLabel(int column) throws JSQLException {

		checkIndex(column);

		// Returns the same descriptor field as getColumnName.
		return resultSet.stmt.columns.column[column - 1].name;
	}

	public String getColumnName(int column) throws JSQLException {

		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].name;
	}

	/**
	 * The JDBC type is derived from both the native type and the length.
	 */
	public int getColumnType(int column) throws JSQLException {
		checkIndex(column);

		int nativeDataType = resultSet.stmt.columns.column[column - 1].dataType;
		int length = resultSet.stmt.columns.column[column - 1].maxLen;

		return DataTypes.nativeTypeToJdbcType(connection, nativeDataType, length);
	}

	public String getColumnTypeName(int column) throws JSQLException {

		checkIndex(column);

		// The DataTypes entry is chosen by native type and maximum length, the same pair that
		// getColumnType uses.
		return DataTypes
			.getDataType(
				resultSet.stmt.columns.column[column - 1].dataType,
				resultSet.stmt.columns.column[column - 1].maxLen)
			.sTypeNameSQLServer;
	}

	public int getPrecision(int column) throws JSQLException {

		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].precision;
	}

	public int getScale(int column) throws JSQLException {
		
		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].scale;
	}

	public String getSchemaName(int column) throws JSQLException {
		checkIndex(column);

		// always return ""
		return "";

	}

	public String getTableName(int column) throws JSQLException {
		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].tableName;
	}

	public boolean isAutoIncrement(int column) throws JSQLException {

		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].autoIncrement;
	}

	public boolean isCaseSensitive(int column) throws JSQLException {

		checkIndex(column);
		
		// Every column is reported case-insensitive, whatever its type.
		return false;
	}

	public boolean isCurrency(int column) throws JSQLException {
		checkIndex(column);
		
		// Only the native money types count as currency.
		switch(resultSet.stmt.columns.column[column - 1].dataType) {
			case DataTypes.SMALLMONEY_CODE:
			case DataTypes.MONEYN_TYPE:
				return true;
			default:		
				return false;
		}
	}

	public boolean isDefinitelyWritable(int column) throws JSQLException {

		checkIndex(column);

		// Reported true for every column, even auto-increment ones that isWritable reports as not
		// writable.
		return true;
	}

	public int isNullable(int column) throws JSQLException {

		checkIndex(column);

		return resultSet.stmt.columns.column[column - 1].nullable;

	}

	public boolean isReadOnly(int column) throws JSQLException {

		checkIndex(column); 
		// Auto-increment columns are the only read-only ones; isWritable returns the inverse of
		// this.
		if (getColumn(column - 1).autoIncrement)
			return true;

		return false; 
	}

	public boolean isSearchable(int column) throws JSQLException {

		checkIndex(column);
		
		// The length is fixed at 0, so only the native type selects the DataTypes entry.
		return DataTypes.getDataType(resultSet.stmt.columns.column[column - 1].dataType, 0).bSearchable;
	}

	public boolean isSigned(int column) throws JSQLException {
		
		checkIndex(column);
		
	 	return DataTypes.isSigned(resultSet.stmt.columns.column[column - 1].dataType);
	}

	public boolean isWritable(int column) throws JSQLException {

		checkIndex(column);

		if (getColumn(column - 1).autoIncrement)
			return false;

		return true;
	}

	public String getColumnClassName(int column) throws JSQLException {

		checkIndex(column);
		
		return DataTypes
			.getDataType(
				resultSet.stmt.columns.column[column - 1].dataType,
				resultSet.stmt.columns.column[column - 1].maxLen)
			.sClassName;
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException {

		// Only a type this object already is can be unwrapped; any other type goes to
		// connection.unsupported() before the cast.
		if (!iface.isInstance(this))
			connection.unsupported();

		return iface.cast(this);
	}

	public boolean isWrapperFor(Class<?> iface) {

		return iface.isInstance(this);
	}
}
