/*
 * Keeps a row's original values beside pending updates. setValue writes to a separate array and
 * flags the column, getValue prefers a flagged value, and commitUpdates copies flagged values over
 * the originals. The deleted, dirty and on-insert states are plain flags; dirty is set only by
 * checkUpdated and cleared by commitUpdates or clearUpdates.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

class CRSRow
    extends CRSBaseRow
    implements Serializable, Cloneable
{

    /**
     * Copies the first numColumns references from data without copying the objects themselves. A
     * shorter data array throws ArrayIndexOutOfBoundsException.
     */
    CRSRow(int numColumns, Object []data)
    {
        values = new Object[numColumns];
        for(int i=0; i<numColumns; i++) {
            values[i] = data[i];
        }
        updatedValues = new Object[numColumns];
        updatedFlags = new BitSet(numColumns);
        this.numColumns = numColumns;
    }

    CRSRow(int numColumns)
    {
        values = new Object[numColumns];
        updatedValues = new Object[numColumns];
        updatedFlags = new BitSet(numColumns);
        this.numColumns = numColumns;
    }


    /**
     * Takes a 0-based index, unlike getValue and setValue.
     */
    protected boolean isColumnUpdated(int columnNumber)
    {
        return updatedFlags.get(columnNumber);
    }

    protected Object getValue(int columnIndex)
        throws SQLException
    {
         // A flagged column returns its updated value even when that value is null, so an update
         // to null hides the original.
         if(isColumnUpdated(columnIndex-1))
             return updatedValues[columnIndex-1];
         else
             return values[columnIndex-1];
    }

    protected void clearUpdates()
    {
        this.dirty = false;
        for(int index=0;index<numColumns;index++)
        {
           updatedValues[index] = null;
           updatedFlags.clear(index);
        }
    }

    protected void clearDeleted()
    {
        this.deleted = false;
    }

    protected void clearInsert()
    {
        this.onInsertRow = false;
    }

    protected boolean isOnInsertRow()
    {
        return onInsertRow;
    }

    protected boolean isDeleted()
    {
        return this.deleted;
    }

    protected boolean isDirty()
    {
        return this.dirty;
    }

    /**
     * Writes the original directly and leaves any pending update in place, so getValue still
     * returns the update for a flagged column.
     */
    protected void setOriginalValue(int columnIndex, Object value)
    {
        values[columnIndex-1] = value;
    }

    protected void commitUpdates()
    {
        for(int index=0;index<numColumns;index++)
            if(isColumnUpdated(index))
            {
               values[index] = updatedValues[index];
               updatedValues[index] = null;
               updatedFlags.clear(index);
            }

        this.dirty = false;
    }

    protected void setValue(int columnIndex, Object value)
    {
        updatedValues[columnIndex-1] = value;
        markColumnUpdated(columnIndex-1);
    }

    private void markColumnUpdated(int columnIndex)
    {
        updatedFlags.set(columnIndex);
    }

    protected void markInserted()
    {
        this.onInsertRow = true;
    }

    protected void markDeleted()
    {
        deleted = true;
    }

    /**
     * Must be called after setValue for isDirty to report pending updates; it only ever sets
     * dirty, never clears it.
     */
    protected void checkUpdated()
    {
        for(int index=0;index<numColumns;index++)
        {
            if(isColumnUpdated(index))
            {
                this.dirty  = true;
                break;
            }
        }
    }

    private Object[] updatedValues;

    private int numColumns;

    private BitSet updatedFlags;

    private boolean deleted;

    private boolean dirty;

    private boolean onInsertRow;
}
