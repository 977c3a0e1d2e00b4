/*
 * Serves JDBC connections from a single ConnectionPool that is built lazily from the pooling
 * properties this data source inherits. Each connection, status and count method goes through
 * ensurePool, so the pool is created on first use from the property values set at that moment, and
 * all later calls share it.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.ConnectionPool;
import com.zallevia.datasource.PoolSettings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class implements simple datasource pooling connections
 * 
 */
public class JSQLPoolingDataSource extends JSQLConnectionPoolDataSource
{

    /**
     * Stays null until the first ensurePool call; only that synchronized method assigns it.
     */
    private ConnectionPool pool;

    private synchronized ConnectionPool ensurePool()
    {
        // The method is synchronized, so two threads racing here share the one pool built.
        if (pool == null) {
            // Each setting is read once here, when the pool is built.
            PoolSettings settings = new PoolSettings();
            settings.initialPoolSize = getInitialPoolSize();
            settings.maxIdleTime = getMaxIdleTime();
            settings.maxPoolSize = getMaxPoolSize();
            settings.minPoolSize = getMinPoolSize();
            settings.managementCycleTime = getPropertyCycle();
            settings.user = getUser();
            settings.password = getPassword();
            settings.validationQuery = "true";
            pool = new ConnectionPool(this, settings);
        }
        return pool;
    }

    /**
     * Creates a new instance of JSQLPoolingDataSource
     */
    public JSQLPoolingDataSource()
    {
        super("com.zallevia.jsql.JSQLPoolingDataSource");
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return ensurePool().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password)
                  throws SQLException
    {
        // These credentials go to the pool with each call, apart from the user and password stored
        // in the pool settings.
        return ensurePool().getConnection(username, password);
    }

    public String getStatus()
    {
        return ensurePool().getPoolStatus();
    }

    public void closeAllConnections() throws SQLException
    {
        // Called for its side effect, so that pool is non-null on the next line.
        ensurePool();
        pool.closeAllConnections();
    }

    public int getConnectionCount()
    {
        return ensurePool().getPhysicalConnectionCount();
    }

    public int getUsedConnectionCount()
    {
        return ensurePool().getInUseCount();
    }

    public int getAvailableConnectionCount()
    {
        return ensurePool().getAvailableCount();
    }

    public int getErroredConnectionCount()
    {
        // Errored connections are reported from the pool's discarded count.
        return ensurePool().getDiscardedCount();
    }

    public int getTimeOutConnectionCount()
    {
        // Timed-out connections are reported from the pool's idle count.
        return ensurePool().getIdleCount();
    }

    public int getLogicalOpennedCount()
    {
        return ensurePool().getTotalLogicalOpened();
    }

    public Exception getLastPhysicalException()
    {
        return ensurePool().getLastException();
    }

    public Date getLastPhysicalExceptionDate()
    {
        return ensurePool().getLastExceptionTime();
    }

}
