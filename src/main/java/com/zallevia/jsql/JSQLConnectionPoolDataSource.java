package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out BasePooledConnections, which ConnectionPool requires. The pool settings are the
 * standard ConnectionPoolDataSource properties, stored as text like the other settings; sizes are
 * counts and times are in seconds, 0 (also when unset) meaning no limit.
 */
public class JSQLConnectionPoolDataSource extends JSQLDataSource implements ConnectionPoolDataSource {

	public JSQLConnectionPoolDataSource() {
		super("com.zallevia.jsql.JSQLConnectionPoolDataSource");
	}

	/**
	 * For subclasses that pass their own class name.
	 */
	protected JSQLConnectionPoolDataSource(String dataSourceName) {
		super(dataSourceName);
	}

	public PooledConnection getPooledConnection() throws SQLException {
		// Uses the stored user and password, which are null when unset.
		return getPooledConnection(getUser(), getPassword());
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		// Every call makes a new pooled connection; nothing is reused here.
		return new BasePooledConnection(this, user, password);
	}

	public void setInitialPoolSize(int size) {
		// These setters always store a number as text, so the getters read it back. Only text
		// stored through setProperty can read back as 0.
		setProperty("initialPoolSize", "" + size);
	}

	public int getInitialPoolSize() {
		// An unset size reads as 0, which means no limit.
		return intProperty("initialPoolSize");
	}

	public void setMinPoolSize(int size) {
		setProperty("minPoolSize", "" + size);
	}

	public int getMinPoolSize() {
		return intProperty("minPoolSize");
	}

	public void setMaxPoolSize(int size) {
		setProperty("maxPoolSize", "" + size);
	}

	public int getMaxPoolSize() {
		return intProperty("maxPoolSize");
	}

	public void setMaxIdleTime(int seconds) {
		setProperty("maxIdleTime", "" + seconds);
	}

	public int getMaxIdleTime() {
		return intProperty("maxIdleTime");
	}

	public void setPropertyCycle(int seconds) {
		setProperty("propertyCycle", "" + seconds);
	}

	public int getPropertyCycle() {
		return intProperty("propertyCycle");
	}
}
