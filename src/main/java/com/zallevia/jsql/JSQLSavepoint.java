package com.zallevia.jsql;

import java.sql.Savepoint;

/**
 * A transaction savepoint. An unnamed savepoint takes the connection's next savepoint id;
 * getLabel() gives the name used in SAVE TRAN / ROLLBACK TRAN.
 */
public class JSQLSavepoint implements Savepoint
{
    // the server keeps at most 32 characters of a savepoint name
    private static final int maxLabelLength = 32;

    private JSQLConnection connection;
    private String name;
    private int id;

    public JSQLSavepoint(JSQLConnection conn, String name)
    {
        connection = conn;
        this.name = name;
        if (name == null)
            id = conn.getNextSavepointId();
    }

    public int getSavepointId() throws JSQLException
    {
        if (name != null)
            JSQLException.makeFromDriverError(connection, null, "Named savepoint has no id", null, false);
        return id;
    }

    public String getSavepointName() throws JSQLException
    {
        if (name == null)
            JSQLException.makeFromDriverError(connection, null, "Unnamed savepoint has no name", null, false);
        return name;
    }

    /** The bracket-quoted name (a ] in it doubled), or for an unnamed savepoint one made from its id
     */
    String getLabel()
    {
        String label = (name != null) ? name : "JSQLSavepoint" + id;
        if (label.length() > maxLabelLength)
            label = label.substring(0, maxLabelLength);
        return "[" + label.replace("]", "]]") + "]";
    }
}
