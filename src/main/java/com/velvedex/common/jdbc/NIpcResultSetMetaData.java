/*
 * Serves JDBC column metadata from a list of NIpcColumnData entries, indexed from 1 as JDBC
 * requires. The list is copied once when the object is built. Each lookup converts the column
 * number to a zero-based index into that copy. Name, label and display size are read straight from
 * the entry. The column type goes through a fixed mapping from the numeric type codes that
 * ResultSetCb also uses to decode row values.
 */
package com.velvedex.common.jdbc;

import com.velvedex.common.nipc.NIpcColumnData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class NIpcResultSetMetaData
    implements ResultSetMetaData
{

    /**
     * Holds NIpcColumnData elements in column order, so element 0 is JDBC column 1.
     */
    private Vector columns;

    /**
     * Vector.clone is a shallow copy, so columns added to the caller's Vector later are not seen
     * here, though the NIpcColumnData objects themselves are shared.
     */
    public NIpcResultSetMetaData(Vector columns)
    {
        this.columns = (Vector)columns.clone();
    }

    public String getCatalogName(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public String getColumnClassName(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getColumnCount()
        throws SQLException
    {
        return columns.size();
    }

    public int getColumnDisplaySize(int column)
        throws SQLException
    {
        NIpcColumnData colData = null;
        // The column number is 1-based: column 1 reads element 0. Out-of-range numbers, including
        // 0, make elementAt throw ArrayIndexOutOfBoundsException rather than SQLException.
        colData = (NIpcColumnData)columns.elementAt(column - 1);
        return colData.getColumnSize();
    }

    public String getColumnLabel(int column)
        throws SQLException
    {
        // There is no separate label, so the label is always the column name.
        return getColumnName(column);
    }

    public String getColumnName(int column)
        throws SQLException
    {
        NIpcColumnData columnData = null;
        columnData = (NIpcColumnData)columns.elementAt(column - 1);
        return new String(columnData.getName());
    }

    public int getColumnType(int column)
        throws SQLException
    {
        NIpcColumnData colData = null;
        int ipcType = -1;
        int jdbcType = 0;
        // The same 1-based to 0-based conversion as the other lookups.
        colData = (NIpcColumnData)columns.elementAt(column - 1);
        ipcType = colData.getDataType();
        // Map the NIpc column type onto a java.sql.Types value
        switch(ipcType)
        {
        case 1:
            jdbcType = Types.SMALLINT;
            break;

        // Codes 2 and 3 both report INTEGER; ResultSetCb decodes code 3 values as NUnsigned32
        // rather than Integer.
        case 2:
            jdbcType = Types.INTEGER;
            break;

        case 3:
            jdbcType = Types.INTEGER;
            break;

        case 4:
            jdbcType = Types.BIT;
            break;

        case 5:
            jdbcType = Types.DOUBLE;
            break;

        case 6:
            jdbcType = Types.DATE;
            break;

        case 7:
            jdbcType = Types.VARCHAR;
            break;

        // Codes 9 and 10 both report BIGINT; ResultSetCb decodes code 10 values as NUnsigned64
        // rather than Long.
        case 9:
            jdbcType = Types.BIGINT;
            break;

        case 10:
            jdbcType = Types.BIGINT;
            break;

        // Code 8, and any code outside 1 to 10, has no JDBC mapping and raises SQLException with
        // the message looked up under key 2.1.
        case 8:
        default:
            NIpcResourceBundle msgs = NIpcResourceBundle.getInstance();
            throw new SQLException(msgs.getErrorString("2.1", "Invalid column data type"));
        }
        return jdbcType;
    }

    public String getColumnTypeName(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getPrecision(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getScale(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public String getSchemaName(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public String getTableName(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isCurrency(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isDefinitelyWritable(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int isNullable(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isReadOnly(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isSearchable(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isSigned(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isWritable(int column)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    // JDBC 4.0 methods
    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        // Only this object can be unwrapped: if it is an instance of iface it is returned cast,
        // and any other interface is rejected.
        if(iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        // True exactly when unwrap would succeed for the same iface.
        return iface.isInstance(this);
    }
}
