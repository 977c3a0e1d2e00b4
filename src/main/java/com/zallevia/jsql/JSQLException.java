package com.zallevia.jsql;

import java.sql.SQLException;

/**
 * The driver's SQLException. Errors found by the driver itself and errors returned by the
 * server both end up here; the static make methods always throw, so code after a call to them
 * is never reached.
 */
public class JSQLException extends SQLException
{
    // server error numbers and their SQL99 / X/Open states
    private static final int[] errorNumbers =
        { 2601, 2627, 515, 547, 1205, 208, 207, 2714, 102, 156, 170, 8152, 8115, 8134 };
    private static final String[] sql99States =
        { "23000", "23000", "23000", "23000", "40001", "42S02", "42S22", "42S01", "42000", "42000", "42000", "22001", "22003", "22012" };
    private static final String[] xopenStates =
        { "23000", "23000", "23000", "23000", "40001", "S0002", "S0022", "S0001", "37000", "37000", "37000", "22001", "22003", "22012" };

    public JSQLException(JSQLConnection conn, String reason, String sqlState, int vendorCode, boolean fatal)
    {
        super(reason, sqlState, vendorCode);
        if (conn != null)
            conn.log("SQLException: " + reason + " state:" + sqlState + " code:" + vendorCode
                    + (fatal ? " (fatal)" : ""));
    }

    /**
     * Throws an error found by the driver. A null state becomes the general error state.
     */
    public static void makeFromDriverError(JSQLConnection conn, IOBuffer source, String message,
            String sqlState, boolean fatal) throws JSQLException
    {
        if (sqlState == null)
            sqlState = generalState(conn);
        throw new JSQLException(conn, message, sqlState, 0, fatal);
    }

    /**
     * Throws an error returned by the server, with its error number as the vendor code.
     */
    public static void makeFromDatabaseError(JSQLConnection conn, IOBuffer source, String message,
            StreamError err, boolean fatal) throws JSQLException
    {
        throw new JSQLException(conn, message, generateStateCode(conn, err.nErrorNum, err.tdsState),
                err.nErrorNum, fatal);
    }

    /**
     * Maps a server error number to a SQL state, X/Open style when the connection asks for it.
     */
    public static String generateStateCode(JSQLConnection conn, int errorNumber, int tdsState)
    {
        boolean xopen = conn != null && conn.xopenStates;
        for (int i = 0; i < errorNumbers.length; i++)
        {
            if (errorNumbers[i] == errorNumber)
                return xopen ? xopenStates[i] : sql99States[i];
        }
        return generalState(conn);
    }

    private static String generalState(JSQLConnection conn)
    {
        return (conn != null && conn.xopenStates) ? "S1000" : "HY000";
    }
}
