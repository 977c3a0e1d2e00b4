package com.zallevia.jsql;

/**
 * The column descriptors of one result.
 */
public class Columns
{
    public Column[] column;

    public Columns(int n)
    {
        // The slots stay null until they are filled.
        column = new Column[n];
    }

    /** Takes the names from a separate name list (TDS 4.2 sends names apart from the formats)
     */
    public void merge(Columns names)
    {
        if (names == null)
            return;
        // Only the first n columns, where n is the shorter length, get names. A null slot on
        // either side is skipped, and only the name is copied.
        int n = Math.min(column.length, names.column.length);
        for (int i = 0; i < n; i++) {
            if (column[i] != null && names.column[i] != null)
                column[i].name = names.column[i].name;
        }
    }
}
