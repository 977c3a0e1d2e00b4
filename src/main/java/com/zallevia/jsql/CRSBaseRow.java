/*
 * Base for cached rows: subclasses allocate the values array and implement per-column reads and
 * writes; getValues exposes the array itself.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;

abstract class CRSBaseRow
    implements Serializable, Cloneable
{
    protected abstract Object getValue(int columnIndex) throws SQLException;
    protected abstract void setValue(int columnIndex, Object value) throws SQLException;
    protected Object []getValues()
    {
        return values;
    }
    protected Object[] values;
}
