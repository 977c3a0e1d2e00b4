/*
 * Runs SQL text over an NIpc session and blocks the calling thread until the reply has been
 * collected into an NIpcResultSet. executeQuery first finds the session's connection in
 * NIpcConnectionStore and waits a bounded time while it is still connecting. It then builds a
 * request for the server and registers a ContextClass under the request's message id with
 * ResponseContextMgr. After flushing the request, it suspends until ResultSetCb's complete handler
 * wakes it or the timeout expires. The resultSet field holds the latest reply and is shared by
 * getResultSet, close and executeUpdate.
 */
package com.velvedex.common.jdbc;

import com.velvedex.common.nipc.ConnectionContext;
import com.velvedex.common.nipc.ContextClass;
import com.velvedex.common.nipc.NIpcConnectionStore;
import com.velvedex.common.nipc.NIpcSession;
import com.velvedex.common.nipc.NIpcThreadOps;
import com.velvedex.common.nipc.RequestMessage;
import com.velvedex.common.nipc.ResponseContextMgr;
import com.smartsockets.TipcException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class NIpcStatement extends NIpcThreadOps
    implements Statement
{

    /**
     * Replaced on every executeQuery; null until the first query runs.
     */
    private NIpcResultSet resultSet;
    private String server;
    /**
     * Seconds, as a double; executeQuery converts it to milliseconds for suspend.
     */
    private double timeout;
    private NIpcResourceBundle msgs;
    private NIpcSession session;

    /**
     * new String(serverName) throws NullPointerException when serverName is null, so a server name
     * is required.
     */
    public NIpcStatement(String serverName, double timeout, NIpcSession session)
        throws SQLException
    {
        resultSet = null;
        server = null;
        this.timeout = 0.0D;
        msgs = null;
        this.session = null;
        server = new String(serverName);
        this.timeout = timeout;
        msgs = NIpcResourceBundle.getInstance();
        this.session = session;
    }

    public void addBatch(String sql)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void cancel()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void clearBatch()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void clearWarnings()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void close()
        throws SQLException
    {
        // Closes only the most recent result set; earlier ones were already replaced in the field.
        if(resultSet != null)
            resultSet.close();
    }

    public boolean execute(String s)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int[] executeBatch()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    /**
     * Synchronized so one statement runs one query at a time: the resultSet field and the
     * suspend/wake cycle of this thread-ops object are per statement.
     */
    public synchronized ResultSet executeQuery(String query)
        throws SQLException
    {
        ContextClass sqlThread = null;
        ConnectionContext cc = null;
        // Together with the 1000 ms sleep this bounds the wait at about ten seconds. With a limit
        // of 10, the loop sleeps at most 10 times.
        byte connectionLimit = 10;
        int i = 0;
        try
        {
            NIpcConnectionStore connStore = NIpcConnectionStore.getInstance();
            // The store is looked up by session on each call, so a connection dropped since the
            // statement was created is caught here.
            cc = connStore.getConnectionBySession(session);
            if(cc == null)
            {
                System.out.println("NIpcStatement::Lost connection to the server.");
                throw new SQLException(msgs.getErrorString("2.22", "Lost connection to the server."), msgs.getErrorString("2.6", "NETWORK"));
            }
            // Poll once a second, at most connectionLimit times, while the connection state is 1
            while(cc.getConnectionState() == ConnectionContext.CONNECTING && i < connectionLimit)
            {
                i++;
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException ex) { }
            }
            // Only a refused state stops the query here; a connection still connecting after the
            // last poll goes on to send.
            if(cc.getConnectionState() == ConnectionContext.REFUSED)
            {
                System.out.println("NIpcStatement::Connection to the server has been refused");
                throw new SQLException(msgs.getErrorString("2.20", "Connection to the server has been refused"), msgs.getErrorString("2.6", "NETWORK"));
            }
            // A fresh result set per query, which is also the data object the response callbacks
            // fill through the context.
            resultSet = new NIpcResultSet();
            RequestMessage rpc = new NIpcLanguageCmd(query, session);
            // buildmsg returns the message id, which is the key callbacks use to find this query's
            // context.
            int msgId = rpc.buildmsg(server);
            // ResultSetCb looks this context up by the same message id, the same -99 value and the
            // received message type, then fills resultSet through getData and calls wakeThread on
            // it.
            sqlThread = new ContextClass(this, resultSet, msgId, -99, 1);
            // Registered before flush so that a quick reply can already find the context; a
            // callback that finds no context only logs and returns.
            ResponseContextMgr.getInstance().addContext(sqlThread);
            setState(false);
            rpc.flush();
            // Wait until the response callbacks wake this thread or the timeout runs out
            suspend((long)(timeout * 1000L));
            // Removed whether or not the reply finished, so messages arriving later find no
            // context and are dropped by the callbacks.
            ResponseContextMgr.getInstance().removeContext(sqlThread);
            // Only ResultSetCb.completeCb sets complete, so this is false when suspend returned
            // without a completion message.
            if(resultSet.getComplete())
            {
                // The error string comes from a publish message and the error code from a done or
                // complete message; either one marks the query as failed.
                if(resultSet.getErrorString() != null || resultSet.getErrorCode() != 0)
                {
                    // The message is the code, a space, then the string: code 5 with string "bad"
                    // gives "5 bad", and code 7 with no string gives "7 null".
                    throw new SQLException((new StringBuffer()).append(resultSet.getErrorCode()).append(" ").append(resultSet.getErrorString()).toString());
                }
            } else
            {
                throw new SQLException(NIpcResourceBundle.getErrorString("2.5", "Network Timeout"), NIpcResourceBundle.getErrorString("2.6", "NETWORK"));
            }
        }
        catch(TipcException e)
        {
            // Messaging errors keep their error number as the SQLException vendor code.
            throw new SQLException(e.getMessage(), NIpcResourceBundle.getErrorString("2.6", "NETWORK"), e.getErrNum());
        }
        return resultSet;
    }

    /**
     * Runs as a query and returns the rows-affected count from the done message.
     */
    public int executeUpdate(String sql)
        throws SQLException
    {
        // Any error or timeout throws from executeQuery first. Otherwise the count is the first
        // field of the done message, stored by ResultSetCb.doneCb.
        return ((NIpcResultSet)executeQuery(sql)).getRowsAffected();
    }

    public Connection getConnection()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getFetchDirection()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getFetchSize()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getMaxFieldSize()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getMaxRows()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean getMoreResults()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getQueryTimeout()
        throws SQLException
    {
        // Fractional seconds are truncated: a timeout of 2.5 reports 2.
        return (int)timeout;
    }

    public ResultSet getResultSet()
        throws SQLException
    {
        // Returns the result of the most recent executeQuery, even after close, or null before any
        // query.
        return resultSet;
    }

    public int getResultSetConcurrency()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getResultSetType()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getUpdateCount()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setCursorName(String name)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setEscapeProcessing(boolean escape)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setFetchDirection(int direction)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setFetchSize(int rows)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setMaxFieldSize(int max)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setMaxRows(int max)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setQueryTimeout(int seconds)
        throws SQLException
    {
        // Takes effect on the next executeQuery, which reads the field when it suspends.
        timeout = seconds;
    }

    // JDBC 3.0 and 4.x methods
    public boolean getMoreResults(int current)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public ResultSet getGeneratedKeys()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int executeUpdate(String sql, int[] columnIndexes)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int executeUpdate(String sql, String[] columnNames)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean execute(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean execute(String sql, int[] columnIndexes)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean execute(String sql, String[] columnNames)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public int getResultSetHoldability()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isClosed()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void setPoolable(boolean poolable)
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isPoolable()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public void closeOnCompletion()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

    public boolean isCloseOnCompletion()
        throws SQLException
    {
        throw new SQLException("Not implemented", "JDBC", -99);
    }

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
