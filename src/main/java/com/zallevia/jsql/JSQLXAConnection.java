/*
 * Pooled connection that exposes an XA resource over its physical connection. The data source sets
 * the public DTC flags after construction. getXAResource reads them only once, when it first
 * builds and caches the resource, so later changes to the flags do not reach it.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class JSQLXAConnection extends BasePooledConnection implements XAConnection {
	
	private JSQLXAResource xaResource;
	public boolean dtcEnabled;
	public boolean dtcLoggingEnabled;

	public JSQLXAConnection(BaseDatasource datasource, String user, String password) throws SQLException {
		super(datasource, user, password);
	}
	
	@Override
	public XAResource getXAResource() throws SQLException {
		if(xaResource == null)
			xaResource = new JSQLXAResource((JSQLConnection)getPhysicalConnection(), dtcEnabled, dtcLoggingEnabled);
		return xaResource;
	}
}
