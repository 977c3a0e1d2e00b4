package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import com.zallevia.debug.DebugLog;

/**
 * Keeps physical connections keyed by user and password, reuses available ones, and runs a daemon
 * thread that closes idle or excess connections and tops up to the minimum.
 */
public class ConnectionPool implements Runnable, ConnectionEventListener {

    //Pool states for physical connections
    static final int STATE_IN_USE    = 0;
    static final int STATE_AVAILABLE = 1;

    private Date                     poolCreatedTime = new Date();
    private Date                     lastLogicalConnectionTime;
    private Date                     lastPhysicalConnectionTime;

    private Method                   verifyMethod;
    private boolean                  verifyMethodResolved;
    /**
     * Guards every borrow, return, error and maintenance pass; all of them synchronize on this
     * vector.
     */
    private Vector                   connections;
    private Thread                   maintenanceThread;
    private ConnectionPoolDataSource dataSource;
    private int                      poolHitCount;
    private PoolSettings             settings;
    private boolean                  debugEnabled;
    private SQLException             lastException;
    private Date                     lastExceptionTime;
    /** Set by closeAllConnections so maintenance opens none up to the minimum until the next borrow. */
    private boolean                  closed;


    //Counters for status routines
    private int physicalConnectionCount;
    private int inUseCount;
    private int availableCount;
    private int idleCount;
    private int totalLogicalOpened;
    private int totalLogicalClosed;
    private int discardedCount;
    private int totalPhysicalOpened;
    private int totalPhysicalClosed;
    private int idleClosedCount;

    //------------------------------------------------------------------------
    /**
     * Create a connection pool using the supplied connection pool data source
     * and settings
     */
    public ConnectionPool(ConnectionPoolDataSource ds, PoolSettings settings) {

        this.settings = settings;
        connections   = new Vector();
        dataSource    = ds;

        debugEnabled = DebugLog.isEnabled();

        initializePool();
    }

    //------------------------------------------------------------------------
    public Connection getConnection(String user, String password )
                                                            throws SQLException {
        return borrowConnection(user, password);
    }

    //------------------------------------------------------------------------
    public Connection getConnection() throws SQLException {
        return borrowConnection(settings.user, settings.password);
    }

    //------------------------------------------------------------------------
    private Connection borrowConnection(String user, String password)
                                                           throws SQLException {

        // Matching, state change and creation happen under one lock, so two callers cannot take
        // the same available entry.
        synchronized (connections) {


            PooledEntry entry = null;

            if (password == null) {
                password = "";
            }
            if (user == null) {
                user = "";
            }

            //Look for an available connection that is marked as AVAILABLE and has
            //the same user/password as the request
            int size = connections.size();
            for (int i = 0; i < size; i++) {

                PooledEntry pEntry = (PooledEntry)connections.elementAt(i);

                // An entry with an empty stored password matches only an empty request password,
                // since nulls were turned into "" above.
                if (pEntry.state == STATE_AVAILABLE &&
                    user.equals(pEntry.user) &&
                    ((pEntry.password.length()==0) ? (password.length()<=0) :
                                                    (password.equals(pEntry.password)) )) {

                    //Verify the connection when a validation query and a verify
                    //method are available
                    if (settings.validationQuery != null &&
                        settings.validationQuery.length() > 0 &&
                        verifyMethod != null) {

                        try {
                            //Found a connection so call our verify method
                            Object[] params = new Object[1];
                            params[0] = settings.validationQuery;
                            // Verification runs only if the physical connection class has
                            // connectionVerifyMethod(String) returning Boolean. Reflection
                            // failures are ignored and the entry is used anyway.
                            Boolean result = (Boolean)verifyMethod.invoke(pEntry.pooledConnection.getPhysicalConnection(),
                                                                          params);
                            if (!result.booleanValue()) {
                                //Bad connection so discard it and look for another one
                                //(unless its error event has removed it already)
                                if (connections.contains(pEntry)) removeConnection(i);
                                // The entry was removed at index i, so i and size step back to
                                // check the element that moved into that slot.
                                size--; i--;
                                continue;
                            }
                        } catch (InvocationTargetException t) {
                        } catch (IllegalAccessException t) {
                        }
                    }

                    entry = pEntry;
                    break;
                }
            }

            //We did not find an available connection
            if (entry == null) {
                if (settings.maxPoolSize > 0) { //If maxPoolSize is 0 THEN no limit
                    // size counts all entries, in use or not, so with maxPoolSize 5 and five busy
                    // connections the sixth request is refused.
                    if (size>=settings.maxPoolSize) {
                        //We have reached our max, dont create any more
                        throw (new SQLException("Connection refused - the maximum pool size of " + settings.maxPoolSize + " has been reached"));
                    }
                } 
                //Create a new physical connection
                entry = createPhysicalConnection(user, password);
            } else {
                // Counts reuse only; getPoolStatus divides it by totalLogicalOpened to get the hit
                // percentage.
                poolHitCount++;
            }

            if (debugEnabled) {
                DebugLog.log(getClass(), "Issuing logical connection");
            }
            lastLogicalConnectionTime = new Date();

            //Create a logical connection via the pooled connection and mark the
            //entry as in use; if this throws, the entry stays available
            Connection con = entry.pooledConnection.getConnection();
            entry.state = STATE_IN_USE;
            closed = false;

            totalLogicalOpened++;

            return con;
        }
    }

    //------------------------------------------------------------------------
    private void initializePool() {

        if (settings.user == null) {
            settings.user = "";
        }
        if (settings.password==null) {
            settings.password = "";
        }

        //Validate min pool size doesnt exceed max pool size - if it does
        //default to no minimum size (i.e. minimum is 0)
        if (settings.minPoolSize > settings.maxPoolSize) {
            // The minimum is reset only when a maximum is set; with maxPoolSize 0 there is no cap,
            // so any minimum stays.
            if (settings.maxPoolSize > 0) {
                settings.minPoolSize = 0;
            }
        }

        // The maintenance thread starts before the initial connections are made, and setDaemon
        // keeps it from holding the JVM open.
        maintenanceThread = new Thread(this);
        maintenanceThread.setDaemon(true);
        maintenanceThread.start();

        try {
            //Create the initial number of physical connections
            for (int i=0; i<settings.initialPoolSize; i++ ) {
                createPhysicalConnection(settings.user, settings.password);
            }
        } catch (SQLException t) {
            // The first creation failure stops the loop, leaving fewer than initialPoolSize
            // connections without failing construction.
            t.printStackTrace();
        }
    }

    //------------------------------------------------------------------------
    public String getPoolStatus() {

        // Also refreshes the counter fields that the getXxxCount methods read. The counts are taken
        // under the connections lock, so maintenance cannot remove entries while they are counted.
        synchronized (connections) {
            physicalConnectionCount = connections.size();
            availableCount          = 0;
            inUseCount              = 0;
            for (int i=0; i<physicalConnectionCount; i++) {
                PooledEntry entry = (PooledEntry)connections.elementAt(i);
                if (entry.state == STATE_AVAILABLE) {
                    availableCount++;
                }
                if (entry.state == STATE_IN_USE) {
                    inUseCount++;
                }
            }
        }

        String status = "Connection pool status:\n";
        status += "Current physical connections in pool:" + physicalConnectionCount + "\n";
        status += "Current connections in use:" + inUseCount + "\n";
        status += "Current connections available:" + availableCount + "\n";
        status += "Total physical connections openned:" + totalPhysicalOpened + "\n";
        status += "Total physical connections closed:" + totalPhysicalClosed + "\n";
        status += "Total physical connections with fatal errors that were discarded:" + discardedCount + "\n";
        if (lastPhysicalConnectionTime != null) {
            status += "Last physical connection created at:" + lastPhysicalConnectionTime.toString() + "\n";
        }
        if (lastLogicalConnectionTime != null) {
            status += "Last logical connection created at:" + lastLogicalConnectionTime.toString() + "\n";
        }
        if (lastExceptionTime != null) {
            status += "Last physical connection exception at:" + lastExceptionTime.toString() + "\n";
            status += "Exception was:" + lastException.toString() + "\n";
        }
        status += "Total logical connections openned:" + totalLogicalOpened + "\n";
        status += "Total logical connections closed:" + totalLogicalClosed + "\n";
        int percent = 0;
        if (totalLogicalOpened > 0) {
            // Example: 3 reuses out of 4 logical opens gives 300/4 = 75%.
            percent = (poolHitCount * 100) / totalLogicalOpened;
        }
        status += "Pool hit percentage:" + percent + "%\n";
        status += "Idle connections closed:" + idleClosedCount + "\n";
        status += "Initial Pool Size:" + settings.initialPoolSize + "\n";
        status += "Max Pool Size:" + settings.maxPoolSize + "\n";
        status += "Min Pool Size:" + settings.minPoolSize + "\n";
        status += "Max Idle Time:" + settings.maxIdleTime + "\n";
        status += "Management Cycle Time:" + settings.managementCycleTime + " seconds\n";
        status += "Pool created at:" + poolCreatedTime.toString() + "\n";
        if (lastLogicalConnectionTime != null) {
            status += "Last logical connection created at:" + lastLogicalConnectionTime.toString() + "\n";
        }

        return (status);
    }


    //------------------------------------------------------------------------
    /**
     * Creates a new physical connection and marks it as available for use
     */
    private PooledEntry createPhysicalConnection(String user, String password)
                                                            throws SQLException {

        if (debugEnabled) {
            DebugLog.log(getClass(), "Creating new physical connection");
        }

        //Get a pooled connection wrapping a new physical connection
        BasePooledConnection pc = null;

        try {

            // The cast requires the data source to return a BasePooledConnection; any other
            // PooledConnection throws ClassCastException.
            pc = (BasePooledConnection)dataSource.getPooledConnection(user, password);

        } catch (SQLException t) {

            //Error creating connection
            recordError(null, t);

            //Propogate exception
            throw (t);
        }

        lastPhysicalConnectionTime = new Date();

        //Create the entry in our physical connection pool
        PooledEntry entry = new PooledEntry(pc);
        entry.user        = user;
        entry.password    = password;
        entry.lastUsedTime = System.currentTimeMillis();
        // The entry is added to the pool before its state is set, so it briefly holds the default
        // state 0, which is STATE_IN_USE.
        connections.add(entry);

        //Add listener for when the logical connection issues close or issues
        //an error on a logical connection
        pc.addConnectionEventListener(this);

        //Available for use
        entry.state       = STATE_AVAILABLE;

        totalPhysicalOpened++;

        // The verify method is looked up once, on the first physical connection's class, and
        // reused for all later connections.
        if (!verifyMethodResolved) {
            verifyMethodResolved = true;
            Class cls = pc.getPhysicalConnection().getClass();

            Class[] p = new Class[1];
            p[0] = String.class;
            try {
                verifyMethod = cls.getMethod("connectionVerifyMethod", p);
            } catch (NoSuchMethodException t) {
            }
        }

        return (entry);
    }

    //------------------------------------------------------------------------
    /**
     * Callback called by the connection handler when the connection may be
     * returned to the pool
     */
    public void connectionClosed(ConnectionEvent event) {

        // Updated outside the lock, so concurrent closes can lose counts.
        totalLogicalClosed++;

        if (debugEnabled) {
            DebugLog.log(getClass(), "Notified of logical connection close");
        }

        synchronized (connections) {
            //Find the connection to return to the pool
            PooledConnection conn = (PooledConnection)event.getSource();

            //Find the physical connection this logical connection is based on
            for (int i=0, size=connections.size(); i<size; i++) {
                PooledEntry pEntry = (PooledEntry)connections.elementAt(i);
                if (pEntry.pooledConnection == conn) {
                    //Mark this connection as available for use
                    if (pEntry.state == STATE_IN_USE) {
                        pEntry.state       = STATE_AVAILABLE;
                        pEntry.lastUsedTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
    }

    private void recordError(ConnectionEvent event, SQLException ex) {
        // Creation and close failures are counted here as discarded connections too.
        discardedCount++;
        if (event != null) {
            lastException = event.getSQLException();
        } else if (ex!=null) {
            lastException = ex;
        }
        lastExceptionTime = new Date(System.currentTimeMillis());
    }

    //------------------------------------------------------------------------
    /**
     * A logical connection on a connection that is in use has a fatal error
     * so the physical connection is invalid - remove it from the pool
     */
    public void connectionErrorOccurred(ConnectionEvent event) {

        if (debugEnabled) {
            DebugLog.log(getClass(), "Notified of error event");
        }

        recordError(event, null);

        synchronized (connections) {
            //Find the physical connection that is in error
            PooledConnection conn = (PooledConnection)event.getSource();

            //Find the physical connection this logical connection is based on
            for (int i=0, size=connections.size(); i<size; i++) {
                PooledEntry pEntry = (PooledEntry)connections.elementAt(i);
                if (pEntry.pooledConnection == conn) {
                    //Remove and close the connection - it can no longer be returned to
                    //the pool
                    removeConnection(i);
                    break;
                }
            }
        }
    }

    //------------------------------------------------------------------------
    /**
     * Run a pass over the connections stored in our pool to enforce minimum
     * and maximum pool sizes as well as removing idle connections
     */
    private void maintainPool() {

        synchronized (connections) {

            int size = connections.size();
            long now = System.currentTimeMillis();

            //Check to see if its time to eliminate connections in the pool that
            //have been idle too long (Only idle - Can NOT close connections
            //that are marked as in use)
            if (settings.maxIdleTime > 0) {
                for (int i=0; i<size; i++) {
                    PooledEntry entry = (PooledEntry)connections.elementAt(i);
                    //If connection available and was last accessed < time
                    //from NOW
                    if (entry.state == STATE_AVAILABLE &&
                        entry.lastUsedTime != 0) {

                        long diff       = now - entry.lastUsedTime;
                        long diffSecs   = diff/1000;

                        // maxIdleTime is in seconds; with 300, an entry unused for 300.9 s (300
                        // after integer division) is kept and one at 301 s is removed.
                        if (diffSecs > settings.maxIdleTime) {
                            // i steps back to check the entry that moves into slot i
                            removeConnection(i);
                            size--; i--;
                            idleClosedCount++;
                        }
                    }
                }
            }

            //Was a maximum set (0 means unlimited pool size) AND is the pool
            //size greater than the maximum
            size = connections.size(); //Remember to re-get new size if any closed
            if (settings.maxPoolSize>0) {
                // Only available entries are closed, so an all-busy pool can stay above
                // maxPoolSize.
                int count = size-settings.maxPoolSize;
                if (count>0) {
                    //Pool is bigger than the maximum allowed so reduce
                    //it down to the maximum allowed
                    for (int i=0; i<size && count>0; i++) {
                        PooledEntry entry = (PooledEntry)connections.elementAt(i);
                        if (entry.state == STATE_AVAILABLE) {

                            //Only connections that are not in use are closed

                            //close this connection
                            removeConnection(i);
                            size--; i--; //Number still open changes as well
                            count--;
                        }
                    }
                }
            }

            //Was a minimum set (0 means no minimum) AND is the pool
            //size less than the minimum
            if (settings.minPoolSize>0 && !closed) {
                size = connections.size();  //Remember to re-get new size if any closed
                if (size < settings.minPoolSize) {
                    // Creation failures are swallowed and retried on the next cycle.
                    int createThisMany = settings.minPoolSize - size;
                    for (int i=0; i<createThisMany; i++) {
                        try {
                            //Create a new physical connection
                            createPhysicalConnection(settings.user, settings.password);
                        } catch (SQLException t) {}
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------
    public void closeAllConnections() {
        synchronized (connections) {
            while (connections.size()!=0) {
                removeConnection(0);
            }
            closed = true;
        }
    }

    //------------------------------------------------------------------------
    protected boolean removeConnection(int index) {
        PooledEntry   pEntry = (PooledEntry)connections.elementAt(index);
        BasePooledConnection ppc     = pEntry.pooledConnection;

        try {
            // The entry is removed even if close throws; the failure is only recorded.
            ppc.close();
            totalPhysicalClosed++;
        } catch (SQLException t) {
            recordError(null, t);
        }

        connections.remove(index);
        return (true);
    }

    //------------------------------------------------------------------------
    public void run() {

        int delay = 10000; //Default to 10 secs

        // managementCycleTime is in seconds; values below 1 keep the 10 s default. An interrupt
        // ends maintenance for good.
        if (settings.managementCycleTime >= 1) {
            delay = settings.managementCycleTime * 1000;
        }

        try {
            while (true) {
                Thread.sleep(delay);
                //Update the pool
                maintainPool();
            }
        } catch (InterruptedException t) {
        }
    }

    //------------------------------------------------------------------------
    //Methods to access management information about the pool
    //------------------------------------------------------------------------

    public int getPhysicalConnectionCount() {
        getPoolStatus();
        return (physicalConnectionCount);
    }

    public int getInUseCount() {
        getPoolStatus();
        return (inUseCount);
    }

    public int getAvailableCount() {
        getPoolStatus();
        return (availableCount);
    }

    public int getDiscardedCount() {
        getPoolStatus();
        return (discardedCount);
    }

    public int getIdleCount() {
        getPoolStatus();
        return (idleClosedCount);
    }

    public int getTotalLogicalOpened() {
        getPoolStatus();
        return (totalLogicalOpened);
    }

    public int getTotalLogicalClosed() {
        getPoolStatus();
        return (totalLogicalClosed);
    }

    public Date getLastExceptionTime() {
        return (lastExceptionTime);
    }

    public Exception getLastException() {
        return (lastException);
    }
}
