/*
 * Buffers the values of a row being inserted and flags each column once a value is set. Reading an
 * unset column throws. isReadyToInsert checks the flags against column nullability. getValue and
 * setValue take 1-based indexes, while markInserted takes 0-based ones.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

class CRSInsertRow
    extends CRSBaseRow
    implements Serializable, Cloneable
{

    CRSInsertRow(int numColumns)
    {
        values = new Object[numColumns];
        insertedFlags = new BitSet(numColumns);
        this.numColumns = numColumns;
    }

    protected Object getValue(int columnIndex)
        throws SQLException
    {
         // A column set to null counts as inserted; only columns never set throw.
         if(!insertedFlags.get(columnIndex-1))
             throw new SQLException("No value has been inserted");

         return values[columnIndex-1];
    }

    protected void clearInserted()
    {
        for(int index=0;index<numColumns;index++)
            insertedFlags.clear(index);

    }

    protected boolean isReadyToInsert(RowSetMetaData md)
        throws SQLException
    {
        for(int index=0;index<numColumns;index++)
            if(!insertedFlags.get(index) && md.isNullable(index+1)==ResultSetMetaData.columnNoNulls)
                return false;
            // True only when every column reported as columnNoNulls has been set. Nullable columns
            // or those of unknown nullability never block.
            return true;
    }

    protected void markInserted(int index)
    {
        insertedFlags.set(index);
    }

    protected void setValue(int columnIndex, Object value)
    {
        values[columnIndex-1] = value;
        markInserted(columnIndex-1);
    }

    private int numColumns;

    private BitSet insertedFlags;
}
