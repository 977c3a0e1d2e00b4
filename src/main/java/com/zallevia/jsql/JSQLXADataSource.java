/*
 * Data source that hands out XA connections with database auto-commit turned off on the physical
 * connection. The two DTC settings are stored as string properties and read again on each
 * getXAConnection call. The flags are set before the connection is returned, ahead of any
 * getXAResource call that reads them.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JSQLXADataSource extends JSQLConnectionPoolDataSource implements XADataSource {

	@Override
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		JSQLXAConnection xaConnection = new JSQLXAConnection(this, user, password); 
		((JSQLConnection)xaConnection.getPhysicalConnection()).databaseAutoCommitMode = false;

		// Defaults to false, so an unset property leaves DTC off. Only the exact text "true" or
		// "1" enables it; "TRUE" or "yes" count as false because the match is case-sensitive.
		xaConnection.dtcEnabled = false;
		String dtc = getDtcEnabled();
		if(dtc != null)
			xaConnection.dtcEnabled = dtc.equals("true") || dtc.equals("1");
		
		xaConnection.dtcLoggingEnabled = false;
		String dtcLogging = getDtcLoggingEnabled();
		if(dtcLogging != null)
			xaConnection.dtcLoggingEnabled = dtcLogging.equals("true") || dtcLogging.equals("1");
		
		return xaConnection;
	}
	
	@Override
	public XAConnection getXAConnection() throws SQLException {
		// Uses the data source's stored user and password properties.
		return getXAConnection(getUser(), getPassword());
	}
	
	/**
	 * Set the status of the DTC controller.
	 */
	public void setDtcEnabled(String value) {
		setProperty("dtcEnabled", value);
	}
	
	/**
	 * Get the status of the DTC controller.
	 */
	public String getDtcEnabled() {
		return getPropertyValue("dtcEnabled");
	}
	
	/**
	 * Set the status of the DTC logging.
	 */
	public void setDtcLoggingEnabled(String value) {
		setProperty("dtcLoggingEnabled", value);
	}
	
	/**
	 * Get the status of the DTC logging.
	 */
	public String getDtcLoggingEnabled() {
		return getPropertyValue("dtcLoggingEnabled");
	}
}
