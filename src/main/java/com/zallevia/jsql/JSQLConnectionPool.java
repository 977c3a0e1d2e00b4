/*
 * Wraps one com.zallevia.datasource.ConnectionPool around a JSQLConnectionPoolDataSource. The pool
 * is built on the first call to any public method, using the data source's size, idle and cycle
 * settings and its credentials. Every later call sends connection requests and status counts to
 * that same pool instance.
 */
package com.zallevia.jsql;

import java.sql.Connection;
import java.sql.SQLException;

public class JSQLConnectionPool {
	JSQLConnectionPoolDataSource dataSource;
	com.zallevia.datasource.ConnectionPool pool;
	
	/**
	 * Synchronized so that concurrent first calls build only one pool. The data source's settings
	 * are copied once, so changing them later does not reach a pool that already exists.
	 */
	private synchronized com.zallevia.datasource.ConnectionPool getPool(){
		if(pool == null){
			com.zallevia.datasource.PoolSettings ps = new com.zallevia.datasource.PoolSettings();
			ps.initialPoolSize = dataSource.getInitialPoolSize();
			ps.maxIdleTime = dataSource.getMaxIdleTime();
			ps.maxPoolSize = dataSource.getMaxPoolSize();
			ps.minPoolSize = dataSource.getMinPoolSize();
			ps.managementCycleTime = dataSource.getPropertyCycle();
			ps.user = dataSource.getUser();
			ps.password = dataSource.getPassword();
			ps.validationQuery = "true";
			pool = new com.zallevia.datasource.ConnectionPool(dataSource,  ps);
		}
		return pool;
	}
	
	public JSQLConnectionPool(JSQLConnectionPoolDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException{
		return getPool().getConnection();
	}
	
	public Connection getConnection(String user, String password) throws SQLException{
		return getPool().getConnection(user, password);
	}

	public String getStatus() { return getPool().getPoolStatus(); }

	/**
	 * getPool() runs first so that the pool field is assigned before it is dereferenced.
	 */
	public void closeAllConnections() throws SQLException { getPool(); pool.closeAllConnections(); }

	public int getConnectionCount() { return getPool().getPhysicalConnectionCount();	}

	public int getUsedConnectionCount() { return getPool().getInUseCount(); }

	public int getAvailableConnectionCount() { return getPool().getAvailableCount(); }

	public int getErroredConnectionCount() { return getPool().getDiscardedCount();	}

	public int getTimeOutConnectionCount() { return getPool().getIdleCount(); }

	public int getLogicalOpennedCount() { return getPool().getTotalLogicalOpened(); }
}
