package com.zallevia.datasource;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import com.zallevia.debug.DebugLog;

/**
 * Keeps every data source setting as a named string property, under the names the connection's
 * connect(Properties, BasePooledConnection) reads, and opens connections of the class named by
 * connectionClassName by reflection.
 */
public abstract class BaseDatasource implements Serializable {

    private Properties properties = new Properties();
    private String dataSourceClassName;
    private String connectionClassName;
    /**
     * Transient, so a deserialized data source has no log writer until one is set again.
     */
    private transient PrintWriter logWriter;

    protected BaseDatasource(String dataSourceClassName, String connectionClassName) {
        this.dataSourceClassName = dataSourceClassName;
        this.connectionClassName = connectionClassName;
    }

    //------------------------------------------------------------------------
    /**
     * Set a named property; a null value removes it
     */
    public void setProperty(String name, String value) {
        // Properties refuses null values, so null means removal; an empty string is kept as a
        // value.
        if (value == null)
            properties.remove(name);
        else
            properties.setProperty(name, value);
    }

    public String getPropertyValue(String name) {
        return properties.getProperty(name);
    }

    //------------------------------------------------------------------------
    // Standard data source properties

    public void setUser(String user) {
        setProperty("user", user);
    }

    public String getUser() {
        return getPropertyValue("user");
    }

    public void setPassword(String password) {
        setProperty("password", password);
    }

    public String getPassword() {
        return getPropertyValue("password");
    }

    public void setServerName(String serverName) {
        setProperty("serverName", serverName);
    }

    public String getServerName() {
        return getPropertyValue("serverName");
    }

    public void setPortNumber(int portNumber) {
        // Stored as decimal text, so 1433 becomes "1433".
        setProperty("portNumber", "" + portNumber);
    }

    public int getPortNumber() {
        return intProperty("portNumber");
    }

    public void setDatabaseName(String databaseName) {
        setProperty("databaseName", databaseName);
    }

    public String getDatabaseName() {
        return getPropertyValue("databaseName");
    }

    /**
     * Login timeout in seconds, 0 for none
     */
    public void setLoginTimeout(int seconds) {
        setProperty("loginTimeout", "" + seconds);
    }

    public int getLoginTimeout() {
        return intProperty("loginTimeout");
    }

    /**
     * A property stored as text, read back as an int; 0 when unset or not a number
     */
    protected int intProperty(String name) {
        try {
            // An unset name gives null and an exception, caught as 0. " 1433 " reads as 1433 after
            // trim, and "abc" reads as 0.
            return Integer.parseInt(getPropertyValue(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    //------------------------------------------------------------------------
    /**
     * The log writer is handed to the driver's debug log
     */
    public void setLogWriter(PrintWriter out) {
        logWriter = out;
        // DebugLog's writer is static, so setting it here changes the log for every data source
        // and connection in the JVM.
        DebugLog.setLogWriter(this, out);
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Only this object itself is offered; there is no wrapped delegate.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this))
            throw new SQLException("Not a wrapper for " + iface.getName());
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    //------------------------------------------------------------------------
    public Connection getConnection() throws SQLException {
        // An unset user or password passes as null, which leaves the stored property as it is.
        return getConnection(getUser(), getPassword());
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return getDBConnection(user, password, null);
    }

    //------------------------------------------------------------------------
    /**
     * Open a physical connection with the stored properties, user and password replaced when
     * given. A pooled connection passed in becomes the owner of the physical connection.
     */
    public Connection getDBConnection(String user, String password, BasePooledConnection pooled)
                                                            throws SQLException {
        // A copy, so a user or password passed for one call does not change the stored settings.
        Properties p = (Properties) properties.clone();
        // A null argument keeps the stored value, while an empty string replaces it.
        if (user != null)
            p.setProperty("user", user);
        if (password != null)
            p.setProperty("password", password);

        // The log file is set before the connection is built, so the logon gets logged.
        if (p.getProperty("logfile") != null)
            DebugLog.setLogFile(this, p.getProperty("logfile"));

        try {
            // The class needs an accessible no-argument constructor and a public
            // connect(Properties, BasePooledConnection). A missing class, constructor or method
            // becomes an SQLException below. A result that is not a Connection fails the cast with
            // ClassCastException.
            Class<?> cls = Class.forName(connectionClassName);
            Object connection = cls.getDeclaredConstructor().newInstance();
            return (Connection) cls.getMethod("connect", Properties.class, BasePooledConnection.class)
                    .invoke(connection, p, pooled);
        } catch (InvocationTargetException e) {
            // An SQLException from connect reaches the caller unchanged. Any other exception is
            // reported by its text with the data source class name.
            if (e.getTargetException() instanceof SQLException)
                throw (SQLException) e.getTargetException();
            throw new SQLException(dataSourceClassName + ": " + e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new SQLException(dataSourceClassName + ": cannot create " + connectionClassName + ": " + e);
        }
    }
}
