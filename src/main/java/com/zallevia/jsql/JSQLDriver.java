package com.zallevia.jsql;

import com.zallevia.debug.DebugLog;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public final class JSQLDriver implements Driver {
	/**
	 * the property names that connect() takes over from the info argument
	 */
	static String[] knownProperties = {"database", "databaseName", "user", "password", "sqlVersion", "serverName", "logfile", "portNumber", "codepage", "disableStatementPooling", "lockTimeout", "asciiStringParameters", "lastUpdateCount", "booleanLiterals", "applicationName", "trustedAuthentication", "selectMethod", "preExecuteMetaData", "iterativeBatching", "connectionRetryCount","connectionRetryWait", "trustedAuthenticationPort", "domain", "ssl", "sslTrusted", "instanceName", "xopenStates", "enableFailover", "loginTimeout"};  

	/**
	 * Static, so it is shared by every driver instance and holds the properties of the most recent
	 * connect() on any thread, without its password.
	 */
	static Properties activeProperties;

	/**
	 *Register with the JDBC engine.
	 *
	 */
	static {
		// Runs when the class is loaded, so loading the class with Class.forName is enough to
		// register it with DriverManager. A registration failure is only printed, and class
		// loading still succeeds.
		try {
			java.sql.DriverManager.registerDriver(new JSQLDriver());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 *Create a JSQL database connection represented by this
	 *driver.
	 *See java.sql.Driver.connect(String url, Properties info).
	 *To get debugging info about connection information, set
	 *the connection attribute 'logfile'.
	 *This parameter can also be used in the URL of this driver.
	 */
	public Connection connect(String sConnectURL, java.util.Properties info) throws JSQLException {

		if (!acceptsURL(sConnectURL))
			return null; // another driver's URL: the debug log (e.g. a data source's log writer) stays as it is

		try {
			// The fallback to the older log stream API is used when the JVM lacks the log writer
			// method.
			DebugLog.setLogWriter(this, DriverManager.getLogWriter());
		} catch (NoSuchMethodError ex) {
			Util.println("This version of JSQLConnect needs the JVM to support level 1.2 or higher");
			Util.println("JVMs before 1.2 do not support JDBC 2.0");
			Util.println("The current JVM level is:" + Util.getJDKVersion());
			Util.println("Please contact Example Software to obtain a version of JSQLConnect for older JVM's");
			try {
				DebugLog.setLogStream(this,  DriverManager.getLogStream());
			} catch (Exception exx) {
				//do nothing
			}
		}

		java.util.Properties pp = null;
		// Values given in the URL take precedence. Entries from info are only added below, for
		// keys the URL left unset.
		pp = Util.parseUrl(sConnectURL);
		if (pp == null) {
			// Returning null, rather than throwing, lets DriverManager try the other registered
			// drivers for this URL.
			return null;	//can't use this driver with this URL
		}

		//if any properties missing, add them here
		java.lang.Object value = null;
		java.lang.Object key = null;

		int timeout;
		timeout = java.sql.DriverManager.getLoginTimeout();
		// loginTimeout is only passed on when DriverManager has a positive value. 0 means no
		// limit, so it is left out.
		if (timeout > 0) {
			pp.put("loginTimeout", new Integer(timeout).toString());
		}

		//copy known properties from info that the URL did not set
		for (int z = 0; z < this.knownProperties.length; z++) {
			String keyName = this.knownProperties[z];
			if (pp.getProperty(keyName) == null) {
				String itemValue = info.getProperty(keyName);
				if (itemValue != null) {
					pp.put(keyName, itemValue);
				}
			}
		}

		//used by getPropertyInfo(); the password stays out, so it is not handed to later callers
		activeProperties = (Properties) pp.clone();
		activeProperties.remove("password");

		String logfile = null;
		logfile = pp.getProperty("logfile");
		// The log file is set before connecting, so the logon itself gets logged.
		if (logfile != null) {
			DebugLog.setLogFile(this,  logfile);
		}

		JSQLConnection connection = new JSQLConnection();
		// Keeps the original URL on the connection for later reporting.
		connection.sConnectURL = sConnectURL;

		try {
			connection.connect(pp, null);
		} catch (SQLException ex) {
			// Keeps the server's SQLState and error code, and adds the URL, its password masked, to
			// the message for diagnosis.
			throw new JSQLException(connection, "Failed Logon:" + ex.toString() + " url:" + sConnectURL.replaceAll("password=[^:/&?;]*", "password=****"),
					ex.getSQLState(), ex.getErrorCode(), false);
		}
		return connection;
	}

	/**
	 *Checks if this driver can handle the given URL string.
	 */
	public boolean acceptsURL(String url) throws JSQLException {
		// Uses the same parser as connect(), so the two agree on which URLs this driver handles.
		return (Util.parseUrl(url) != null);
	}

	/**
	 * Get the driver's properties, taken from the properties of the
	 * last connect() call (its password left out, so that is always "");
	 * the given URL and info are not used.
	 * See java.sql.Driver.getPropertyInfo(String url, java.util.Properties
	 * info). Properties not known to this driver are
	 * silently ignored by connect().
	 */
	public java.sql.DriverPropertyInfo[] getPropertyInfo(String url,
			java.util.Properties info) throws JSQLException {
		DriverPropertyInfo dpi = null;

		// Exactly 26 entries are filled below. Adding a property without enlarging this array
		// throws ArrayIndexOutOfBoundsException.
		DriverPropertyInfo[] options = new DriverPropertyInfo[26];
		int optionIndex = 0;

		Properties pp = null;
		// Before any connect() call every value below is null or its display default.
		if (this.activeProperties == null) {
			this.activeProperties = new Properties();	//empty when connect() has not been called yet
		}
		pp = this.activeProperties;

		Integer nn = null;
		String property = null;
		String propertyValue= null;

		//user
		property = "user";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = true;
		dpi.description = "User name";	//"java.lang.String"
		options[optionIndex++] = dpi;

		//password
		property = "password";
		propertyValue = pp.getProperty(property);
		// An empty string is shown in place of null, so tools never display a missing password as
		// null.
		if(propertyValue == null){
			propertyValue = "";
		}
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = true;
		dpi.description = "Password";
		options[optionIndex++] = dpi;		

		//database name
		property = "databaseName";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Database to connect to";
		options[optionIndex++] = dpi;

		//servername
		property = "serverName";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){
			// The fallback values in this method are only what is reported. They are not written
			// back into activeProperties and do not affect connect().
			propertyValue = "localhost";
		}
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The host to connect to";
		options[optionIndex++] = dpi;

		property = "portNumber";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){
			propertyValue = "1433";
		}
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The SQL Server port";
		options[optionIndex++] = dpi;

		//logfile
		property = "logfile";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The name of a file to log driver operation to";
		options[optionIndex++] = dpi;

		//codepage
		property = "codepage";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The name of the codepage to use for single byte character types";
		options[optionIndex++] = dpi;

		//sqlVersion
		property = "sqlVersion";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "SQL version - set to 6 to connect with SQL Server 6.5";
		options[optionIndex++] = dpi;

		//'asciiStringParameters'
		property = "asciiStringParameters";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Send prepared string parameters as ascii rather than Unicode";
		options[optionIndex++] = dpi;

		//'booleanLiterals'
		property = "booleanLiterals";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Translate boolean literals true and false to 1 and 0";
		options[optionIndex++] = dpi;
		
		//'applicationName'
		property = "applicationName";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Set the application name for profiling";;
		options[optionIndex++] = dpi;
		
		//'lastUpdateCount'
		property = "lastUpdateCount";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Ensure that only the last update count from an update or insert is returned";
		options[optionIndex++] = dpi;
		
		//'disableStatementPooling'
		property = "disableStatementPooling";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Disable statement pooling";
		options[optionIndex++] = dpi;
		
		//'lockTimeout'
		property = "lockTimeout";
		propertyValue = pp.getProperty(property);
		// The lock timeout is reported as "infinite" when unset. setLockTimeout on the data source
		// stores numbers.
		if(propertyValue == null){ propertyValue = "infinite"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Set the lock timeout";
		options[optionIndex++] = dpi;
		
		//'trustedAuthentication'
		property = "trustedAuthentication";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Enabled Trusted Authentication";
		options[optionIndex++] = dpi;
		
		//'instanceName'
		property = "instanceName";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Set the Instance Name";
		options[optionIndex++] = dpi;
		
		property = "xopenStates";
		propertyValue = pp.getProperty(property);
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Set the SQLException state to XOPEN mode";
		options[optionIndex++] = dpi;
		
		property = "selectMethod";
		propertyValue = pp.getProperty(property);
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Enable Serverside cursors";
		options[optionIndex++] = dpi;
		
		property = "preExecuteMetaData";
		propertyValue = pp.getProperty("preExecuteMetaData");
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Enable BLOB and CLOB Handles";
		options[optionIndex++] = dpi;
		
		property = "iterativeBatching";
		propertyValue = pp.getProperty("iterativeBatching");
		if(propertyValue == null){ propertyValue = "false"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Process each command iteratively";
		options[optionIndex++] = dpi;
		
		property = "connectionRetryCount";
		propertyValue = pp.getProperty("connectionRetryCount");
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The number of times to retry a database connection";
		options[optionIndex++] = dpi;
	
		property = "connectionRetryWait";
		propertyValue = pp.getProperty("connectionRetryWait");
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The number of milliseconds to wait before a connection retry";
		options[optionIndex++] = dpi;
		
		property = "trustedAuthenticationPort";
		propertyValue = pp.getProperty("trustedAuthenticationPort");
		// When unset, this reported default differs from
		// JSQLDataSource.getTrustedAuthenticationPort(), which returns 0.
		if(propertyValue == null){ propertyValue = "1534"; }
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Trusted Authentication Proxy Port.";
		options[optionIndex++] = dpi;
		
		property = "domain";
		propertyValue = pp.getProperty("domain");
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "The domain for which windows network credentials are supplied and should be verified against. ";
		options[optionIndex++] = dpi;
		
		property = "ssl";
		propertyValue = pp.getProperty("ssl");
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Enable SSL database communications";
		options[optionIndex++] = dpi;
		
		property = "sslTrusted";
		propertyValue = pp.getProperty("sslTrusted");
		dpi = new DriverPropertyInfo(property, propertyValue);
		dpi.required = false;
		dpi.description = "Enable requirement for only a trusted database SSL certificate";
		options[optionIndex++] = dpi;
		
		return options;
	}

	/**
	 * Get the Driver major version number, from the version info
	 * See java.sql.Driver.getMajorVersion()
	 */
	public int getMajorVersion() {
		return Util.majorVersion();
	}

	/**
	 * Get the Driver minor version number, from the version info.
	 * See java.sql.Driver.getMinorVersion()
	 */
	public int getMinorVersion() {
		// Any exception from the version lookup yields minor version 0 instead of propagating.
		try {
			return new Integer(Util.minorVersion()).intValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Is this driver JDBC compliant?
	 * See java.sql.Driver.jdbcCompliant() - we always return true.
	 */
	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * The driver logs through DebugLog, not java.util.logging.
	 */
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

}
