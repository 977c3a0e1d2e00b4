package com.zallevia.jsql;

/**
 * The connection settings for one host: the primary one or a failover host.
 * All values are kept as given, as text.
 */
public class ConnectionProperties implements java.io.Serializable
{
    /**
     * False unless set.
     */
    public boolean bFailoverEligible;

    /**
     * Each field is null when not given, except databaseName. Numbers and switches stay as text,
     * such as "1433" for the port.
     */
    public String serverName;
    public String portNumber;
    // empty when no database is given, so the login carries an empty initial catalog
    public String databaseName = "";
    public String user;
    public String password;
    public String sqlVersion;
    public String logfile;
    public String codepage;
    public String disableStatementPooling;
    public String lockTimeout;
    public String loginTimeout;
    public String asciiStringParameters;
    public String booleanLiterals;
    public String lastUpdateCount;
    public String applicationName;
    public String instanceName;
    public String trustedAuthentication;
    public String xopenStates;
    public String enableFailover;
    public String selectMethod;
    public String preExecuteMetaData;
    public String iterativeBatching;
    public String connectionRetryCount;
    public String connectionRetryWait;
    public String trustedAuthenticationPort;
    public String domain;
    public String ssl;
    public String sslTrusted;

    public ConnectionProperties()
    {
    }
}
