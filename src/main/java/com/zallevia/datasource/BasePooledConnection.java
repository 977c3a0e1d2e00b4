package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A PooledConnection that wraps one physical connection and hands out logical handles by
 * reflection, so it works with any connection class that has a
 * getLogicalConnectionHandle(BasePooledConnection, Method) method.
 */
public class BasePooledConnection implements PooledConnection {

    private Vector<ConnectionEventListener> listeners;
    private Connection physicalConnection;
    private Method logicalHandleMethod;
    private Method notifyMethod;

    /**
     * Create a pooled connection
     */
    public BasePooledConnection(BaseDatasource ds, String user, String password)
            throws SQLException {
        //Find the notifyEvent() method
        Class<?> cls, p[];
        cls = this.getClass();
        p = new Class[1];
        p[0] = SQLException.class;
        try {
            // getMethod only finds public methods, so notifyEvent must stay public with exactly
            // one SQLException parameter or construction fails.
            notifyMethod = cls.getMethod("notifyEvent", p);
        } catch (NoSuchMethodException t) {
            throw (new SQLException("Cannot create BasePooledConnection, cant find notify method:" + t.toString()));
        }

        //Open the physical connection
        physicalConnection = ds.getDBConnection(user, password, this);

        //Find the method on the physical connection that hands out logical
        //connection handles
        cls = physicalConnection.getClass();
        // The handle method must take (BasePooledConnection, Method) in that order, matching the
        // argument array built in getConnection.
        p = new Class[2];
        p[0] = BasePooledConnection.class;
        p[1] = Method.class;

        try {

            logicalHandleMethod = cls.getMethod("getLogicalConnectionHandle", p);

        } catch (NoSuchMethodException t) {
            throw (new SQLException("Cannot create BasePooledConnection, cannot clone "
                    + "physical connections with this connection:"
                    + t.toString()));
        }

        // Listeners are created last, so a constructor that throws leaves no half-built listener
        // list.
        listeners = new Vector<>();

    }

    //------------------------------------------------------------------------
    /**
     * Get a logical connection handle on the physical connection
     */
    public Connection getConnection() throws SQLException {

        // These checks make a closed or half-built pooled connection fail with a message instead
        // of a NullPointerException inside invoke.
        if (logicalHandleMethod == null) {
            throw (new SQLException("Clone method is null for pooled connection:" + this.toString()));
        } else if (notifyMethod == null) {
            throw (new SQLException("Notify method is null for pooled connection:" + this.toString()));
        } else if (physicalConnection == null) {
            throw (new SQLException("Physical connection was previously closed for pooled connection:" + this.toString()));
        }

        try {
            // The physical connection receives this object and the notify method, so a logical
            // handle can report close or error back through notifyEvent.
            Object[] objects = new Object[2];
            objects[0] = this;
            objects[1] = notifyMethod;
            return (Connection) logicalHandleMethod.invoke(physicalConnection, objects);

        } catch (InvocationTargetException t) {
            // The cause is printed and only its text is kept; the original exception object is not
            // chained into the new SQLException.
            t.getTargetException().printStackTrace();
            throw (new SQLException(t.getTargetException().toString()));

        } catch (IllegalAccessException t) {
            throw (new SQLException(t.toString()));
        }
    }
    
    //------------------------------------------------------------
    /**
     * Ping the connection (always reports it as alive)
     */
    public boolean pingConnection() {
        return true;
    }

    //------------------------------------------------------------------------
    /**
     * Access the actual physical connection
     */
    public Connection getPhysicalConnection() {
        return physicalConnection;
    }

    //------------------------------------------------------------------------
    /**
     * Issue events to the registered listeners to let them know if the
     * connection is in error or has been closed and returned to the pool
     */
    public void notifyEvent(SQLException e) {

        // The size is read once, so a listener added or removed during the loop can shift or skip
        // entries; null entries are skipped.
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            ConnectionEventListener listener = listeners.elementAt(i);
            if (listener != null) {
                ConnectionEvent ev = new ConnectionEvent(this, e);

                // A null exception means a normal close that returns the connection to the pool;
                // any other value reports a fatal error.
                if (e == null) {
                    //Normal call back, connection is being closed and
                    //returned to the pool of connections
                    listener.connectionClosed(ev);
                } else {
                    //An error happened so the pool should remove this connection
                    listener.connectionErrorOccurred(ev);
                }
            }
        }
    }
    
    //------------------------------------------------------------
    /**
     * Add a listener for pool events (used by connection pools)
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    //------------------------------------------------------------
    /**
     * Shutdown the connection and release resources
     */
    public void close() throws SQLException {
        // Calling close twice throws NullPointerException, because the reference is cleared after
        // the first close.
        physicalConnection.close();
        physicalConnection = null;
    }

    //------------------------------------------------------------
    /**
     * Remove a connection event listener
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    //------------------------------------------------------------
    /**
     * Statement events are not supported
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }

    //------------------------------------------------------------
    /**
     * Statement events are not supported
     */
    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
