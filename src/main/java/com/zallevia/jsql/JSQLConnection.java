/*
 * Implements a JDBC Connection to SQL Server by writing TDS packets into the buffer inherited from
 * IOBuffer and exchanging them over a DBComms socket. connect turns the caller's Properties into
 * ten per-host ConnectionProperties sets, then tries each host with a retry loop: through a native
 * trusted-authentication proxy, through a timed helper thread (run), or by opening the socket
 * directly and sending a login record followed by a batch of session setup SQL. Once connected it
 * marks the connection open and checks the license connection limit with a query on the new
 * session. Statements receive this connection's dbCom and current flags when created, while
 * transactions, savepoints and settings are driven by raw T-SQL batches sent through
 * executeRawSql. Pooled logical connections are built by cloning a physical connection's fields,
 * sharing its socket and prepared statement pool, and hand themselves back on close through a
 * reflected notify method.
 */
package com.zallevia.jsql;

import com.zallevia.debug.DebugLog;
import com.zallevia.datasource.BasePooledConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;

/**
 * The JSQLConnection class defines a Connection to an SQL database.
 */
public class JSQLConnection extends IOBuffer implements java.sql.Connection, Runnable, Serializable {

    /** connection must be physical */
    public static final int TYPE_REGULAR = 0;

    /** connection must be from connection pool */
    public static final int TYPE_FROM_POOLED = 1;

    /**
     * Kind codes read by createStatementOfKind: simple builds a JSQLStatement, prepared a
     * JSQLPreparedStatement and callable a JSQLCallableStatement; any other value makes it return
     * null.
     */
    static final int statementTypeSimple = 0;

    static final int statementTypePrepared = 1;

    static final int statementTypeCallable = 2;

    //number of sets of failover settings
    static final int failoverHostCount = 10;

    //NTLM message signature "NTLMSSP\0"
    private static final byte[] ntlmSignature = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    //UDP port of the named instance resolution service
    static int namedInstanceResolutionPort = 1434;

    //shared proxy port for all proxied connections for the this JVM
    static int proxyPortForJvm = 0;

    //marks a value that has not been set
    private static final int unsetValue = -1;

    /**
     * Written by run on the timed connect thread when opening the socket fails; connect polls it
     * alongside dbCom so the wait can end before the timeout. connect clears it before each thread
     * start.
     */
    private Exception threadConnectError;

    /**
     * Inputs for run, passed through fields because a Thread built from this object takes no
     * arguments; connect fills them in just before starting the thread.
     */
    private String threadServerName;

    private int threadPort;

    private int threadTdsVersion;

    // flag indicating whether or not to support prepared statement pooling
    public boolean disableStatementPooling;

    // flag indicating whether or not to use asciiStringParameters
    public boolean asciiStringParameters;

    // flag indicating whether or not to use boolean literals
    public boolean booleanLiterals;

    // flag altering behavior of return code after updates
    public boolean lastUpdateCount;

    // flag trusted authentication option
    public boolean trustedAuthentication;

    // value of select method to use for this connection
    public String selectMethod;

    // SSL enable feature
    public String sslEnabled;

    // SSL trusted option
    public boolean sslTrusted;

    // lock timeout, -1 when not set
    public int lockTimeout;

    // flag indicating whether we prexecute to retrieve metadata
    public boolean preExecuteMetaData;

    // iterative batching option
    public boolean iterativeBatching;

    // connect retry count - used for failover
    public int connectionRetryCount;

    // connect retry wait - used for failover
    public int connectionRetryWait;

    // initial connection properties object
    public Properties activeConnectionProperties;

    // trusted authentication port
    public int trustedAuthenticationPort;

    //NTLM domain
    public String domain;

    //application name property
    private String clientAppName;

    // pending setting, copied when cloning
    private String pendingSetting;

    /** codepage/encoding to use for parsing strings in recordsets */
    private String codepage;

    /**
     * connection URL
     */
    public String sConnectURL;

    /**
     * SQL Server version string
     */
    public String sqlServerVersion;

    //XOpen Standard for SQL States
    public boolean xopenStates;

    //is this connection in autocommit transaction mode
    //defaults to true
    public boolean databaseAutoCommitMode = true;

    /**
     * Connection Flag, set when the connection is opened and cleared when it is closed.
     */
    public boolean bIsOpen;

    /**
     * Connection ID. A per connection numerical identifier.
     */
    public int connectionID = 0;

    /**
     * Logging Flag, true when debug logging is enabled.
     * @see #log
     */
    public boolean isLogging;

    /**
     * Prepared Statement pool. Used to keep track of the SQL Server generated handles
     * of prepared statements.
     */
    public PreparedStatementPool prepStmtPool;

    //this is the max number of significant digits for a decimal parameter
    //set at login time
    public int maxDecimalPrecision = 28;

    //indicates what version of SQL Server we are dealing with
    public boolean isSQL2005;

    // source of connection ids

    private static int connectionCounter = 0;

    // serializes trusted authentication connects

    private static Object connectLock = new Object();

    /**
     * Current database selected. Default is <pre> master </pre>
     */
    private String currentDatabase;

    /**
     * Unique counter used for savepoint naming
     */
    private int savepointCounter = 10000;

    /**
     * Transaction isolation level for this connection
     */
    private int transactionIsolation = TRANSACTION_READ_COMMITTED;

    //pool of objects used to read values from result sets

    private PacketRequestor[] requestors;

    //if this connection comes from a connection pool, keep a reference to it
    private BasePooledConnection pooledConnection;

    /**
     * Invoked reflectively on pooledConnection by notifyPooledConnection with a single argument.
     * getLogicalConnectionHandle sets it on the physical connection, and clone copies it onto each
     * logical connection so that close can hand the logical connection back.
     */
    private Method poolNotifyMethod;

    //dbmetadata object, normally retrieved via method call

    private DatabaseMetaData metaData;

    //failover properties

    private ConnectionProperties[] failoverProperties;

    //true in failover mode

    private boolean failoverEnabled;

    //licensed number of connections, -1 until validated or when invalid

    static int licenseConnectionLimit = -1;

    /**
     * validation query for connection pool
     */
    public boolean connectionVerifyMethod(String pValidationQuery) {

        // The query sent is SELECT 0 whatever pValidationQuery holds. Any SQLException from
        // sending or reading the reply becomes false, so isValid reports false instead of throwing
        // an SQLException.
        try {

            cbufferAppendString("SELECT 0");

            // The third argument is true, the same position executeRawSql uses for its
            // pSuppressErrors flag.
            sendAndReceive(DBComms.PKT_QUERY, 0, true);

            // Retypes the shared first requestor to wait for column metadata, so a reply that
            // reaches the result columns of SELECT 0 counts as success.
            requestors[0].setType(DBComms.TOKEN_COL_METADATA);

            processPackets(this, requestors, 1, "ConnectionVerify", false);

            return true;

        } catch (SQLException e) {

            return false;

        }

    }

    /**
     * A connection counts as logical only when it belongs to a pool and is not the pool's physical
     * connection itself; close uses this to choose between handing the object back to the pool and
     * closing the socket.
     */
    public boolean isLogicalConnection() {

        if (pooledConnection == null) return false;
        else {

            return pooledConnection.getPhysicalConnection() != this;

        }
    }

    /**
     *  Retrieves a connection id (used for categorizing connections in error messages and debug log).
     */

    private static synchronized int nextConnectionId() {

        // Synchronized on the class, so two connections built at the same moment never get the
        // same id; the first id handed out is 1.
        connectionCounter++;

        return connectionCounter;

    }

    /**
     * Default constructor. Allocates the communications buffer
     * with a <pre> 4k </pre> size
     * by calling its <b><font color=blue>super</font>(4096, false)</b>.
     */
    public JSQLConnection() {

        // Allocates the 4096-byte communications buffer before init runs; every login record,
        // query and RPC later built in this class is appended into it.
        super(4096, false);

        init();

    }

    /** Initialization method
     */
    public void init() {

        // Logging is decided once, when the object is built, so enabling DebugLog later does not
        // make an existing connection's log calls write anything.
        isLogging = DebugLog.isEnabled();
        connectionID = nextConnectionId();

        // the current database starts as master
        currentDatabase = "master";

        // set up requestor objects for requestors for items in server responses 
        // such as metadata

        int poolSize = 5;

        // Five reusable requestors, but the methods in this class only use the first entry,
        // retyping it before each use and passing a count of 1 to processPackets. Because the
        // entry is shared, two such calls must not overlap on one connection.
        requestors = new PacketRequestor[poolSize];

        for (int i = 0; i < poolSize; i++) {

            requestors[i] = new PacketRequestor();

        }

    }

    /**
     * Reports the operation through makeFromDriverError with the message Not Supported and no SQL
     * state.
     */
    protected void unsupported() throws JSQLException {

        JSQLException.makeFromDriverError(this, this, "Not Supported", null, false);

    }

    /**
     * Set a failover property by host ID
     */
    private void setFailoverProperty(String pPropertyName, String pPropertyValue, boolean pFailoverEnabled) throws JSQLException {

        // oneHostOnly stays 1, meaning the value is copied unchanged into all ten host sets,
        // unless failover is on and the first % in the value is followed by a digit, which
        // switches to per-host parsing.
        int oneHostOnly = 1;

        //determine if one host only or all hosts

        if (pFailoverEnabled) {

            final char delimeterChar = '%';

            // A null value keeps one-host mode, where the loop below then stores nothing because
            // substringValue stays null.
            if (pPropertyValue != null) {

                int index = pPropertyValue.indexOf(delimeterChar);

                if (index >= 0) {

                    // Guards charAt against a % that is the last character of the value.
                    if (index < pPropertyValue.length() - 1) {

                        char tempChar = pPropertyValue.charAt(index + 1);

                        if ((tempChar >= '0' && tempChar <= '9')) {

                            oneHostOnly = 0;

                        }
                    }
                }
            }
        } //end failover property parsing

        //go through each property and get the failover value

        for (int i = 0; i < failoverHostCount; i++) {

            String substringValue = null;

            if (oneHostOnly != 0) {

                substringValue = pPropertyValue;

            } else {

                // Builds the two-character marker %i; since i stops at 9 it is always one digit,
                // which is why the host's text starts two characters after the marker.
                String findStr = "" + '%' + i;

                int marker1 = pPropertyValue.indexOf(findStr);

                if (marker1 >= 0) {

                    // A host's text runs up to the next %, normally the next host's marker, or to
                    // the end of the value. Example with failover on: %0alpha%1beta gives host 0
                    // alpha (from index 2 up to the % at 7) and host 1 beta, while hosts 2 to 9
                    // receive nothing.
                    int marker2 = pPropertyValue.indexOf('%', marker1 + 1);

                    if (marker2 >= 0) {

                        substringValue = pPropertyValue.substring(marker1 + 2,
                                marker2);

                    } else {

                        substringValue = pPropertyValue.substring(marker1 + 2,
                                pPropertyValue.length());

                    }
                }

                // Eligibility accumulates over all properties: a host becomes eligible as soon as
                // any property names it with a %i marker. In one-host mode no flag is ever set
                // here, so connect treats hosts after the first as ineligible.
                failoverProperties[i].bFailoverEligible |= (marker1 >= 0);

            }

            // A host that got no text for this property keeps whatever value it already had. Each
            // property name matches at most one of the branches below, and an unknown name stores
            // nothing.
            if (substringValue != null) {

                if (pPropertyName.equals("serverName"))
                    failoverProperties[i].serverName = substringValue;

                if (pPropertyName.equals("portNumber"))
                    failoverProperties[i].portNumber = substringValue;

                if (pPropertyName.equals("databaseName"))
                    failoverProperties[i].databaseName = substringValue;

                if (pPropertyName.equals("user"))
                    failoverProperties[i].user = substringValue;

                if (pPropertyName.equals("password"))
                    failoverProperties[i].password = substringValue;

                if (pPropertyName.equals("sqlVersion"))
                    failoverProperties[i].sqlVersion = substringValue;

                if (pPropertyName.equals("logfile"))
                    failoverProperties[i].logfile = substringValue;

                if (pPropertyName.equals("codepage"))
                    failoverProperties[i].codepage = substringValue;

                if (pPropertyName.equals("disableStatementPooling"))
                    failoverProperties[i].disableStatementPooling = substringValue;

                if (pPropertyName.equals("lockTimeout"))
                    failoverProperties[i].lockTimeout = substringValue;

                if (pPropertyName.equals("loginTimeout"))
                    failoverProperties[i].loginTimeout = substringValue;

                if (pPropertyName.equals("asciiStringParameters"))
                    failoverProperties[i].asciiStringParameters = substringValue;

                if (pPropertyName.equals("booleanLiterals"))
                    failoverProperties[i].booleanLiterals = substringValue;

                if (pPropertyName.equals("lastUpdateCount"))
                    failoverProperties[i].lastUpdateCount = substringValue;

                if (pPropertyName.equals("applicationName"))
                    failoverProperties[i].applicationName = substringValue;

                if (pPropertyName.equals("instanceName"))
                    failoverProperties[i].instanceName = substringValue;

                if (pPropertyName.equals("trustedAuthentication"))
                    failoverProperties[i].trustedAuthentication = substringValue;

                if (pPropertyName.equals("xopenStates"))
                    failoverProperties[i].xopenStates = substringValue;

                if (pPropertyName.equals("enableFailover"))
                    failoverProperties[i].enableFailover = substringValue;

                if (pPropertyName.equals("selectMethod"))
                    failoverProperties[i].selectMethod = substringValue;

                if (pPropertyName.equals("preExecuteMetaData"))
                    failoverProperties[i].preExecuteMetaData = substringValue;

                if (pPropertyName.equals("iterativeBatching"))
                    failoverProperties[i].iterativeBatching = substringValue;

                if (pPropertyName.equals("connectionRetryCount"))
                    failoverProperties[i].connectionRetryCount = substringValue;

                if (pPropertyName.equals("connectionRetryWait"))
                    failoverProperties[i].connectionRetryWait = substringValue;

                if (pPropertyName.equals("trustedAuthenticationPort"))
                    failoverProperties[i].trustedAuthenticationPort = substringValue;

                if (pPropertyName.equals("domain"))
                    failoverProperties[i].domain = substringValue;

                if (pPropertyName.equals("ssl"))
                    failoverProperties[i].ssl = substringValue;

                if (pPropertyName.equals("sslTrusted"))
                    failoverProperties[i].sslTrusted = substringValue;

            }

        } //end loop going through each property and setting

    }

    /**
     * Only the exact strings 1 and true count as true; True, TRUE, yes and null are all false.
     */
    private boolean isTrueValue(String pString) {

        if (pString == null)
            return false;

        return pString.equals("1") || pString.equals("true");

    }

    /**
     * create the physical connection using a timeout
     */
    public Connection connect(Properties connectionProperties, BasePooledConnection pooledConnection) throws JSQLException {

        // Kept so that JTAInstallx can open a second connection with the same settings, and copied
        // to logical connections by clone.
        this.activeConnectionProperties = connectionProperties;

        this.pooledConnection = pooledConnection;

        // Ten fresh host sets are created on every call, so per-host values from an earlier
        // connect do not carry over.
        failoverProperties = new ConnectionProperties[failoverHostCount];

        for (int i = 0; i < failoverHostCount; i++) {

            failoverProperties[i] = new ConnectionProperties();

        }

        ConnectionProperties cp = null;

        boolean failoverMode = false;

        String propertyName, propertyValue;

        propertyName = "enableFailover";

        propertyValue = connectionProperties.getProperty(propertyName);

        if (propertyValue != null) {

            // Only the exact text true turns on per-host parsing here; unlike isTrueValue, the
            // value 1 does not.
            failoverMode = propertyValue.equals("true");

        }

        propertyName = "user";

        propertyValue = connectionProperties.getProperty(propertyName);

        // A missing user or password becomes an empty string, so the login record code can take
        // their lengths without a null check.
        if (propertyValue == null)
            propertyValue = "";

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "password";

        propertyValue = connectionProperties.getProperty(propertyName);

        if (propertyValue == null)
            propertyValue = "";

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "databaseName";

        propertyValue = connectionProperties.getProperty(propertyName);

        // database is accepted as an alias; the result may still be null, which useDatabaseSql
        // treats as no database.
        if (propertyValue == null)
            propertyValue = connectionProperties.getProperty("database");

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        // Kept only for the log message written before the host loop.
        String database = propertyValue;

        propertyName = "serverName";

        propertyValue = connectionProperties.getProperty(propertyName);

        if (propertyValue == null)
            propertyValue = connectionProperties.getProperty("host");

        if (propertyValue == null)
            propertyValue = "localhost";

        // Keeps the full server text, including any backslash and instance part; this is the name
        // performLogin writes into the login record on the socket path, not the per-host
        // cp.serverName.
        String hostName = propertyValue;

        //support new style connections of form host\instance

        int i;

        String instance = null;

        // For host\instance, the instance part is looked up by a UDP query to the host and
        // replaced with the TCP port text the host returns, and only the host part is stored as
        // serverName.
        if ((i = propertyValue.indexOf('\\')) >= 0) {

            instance = propertyValue.substring(i + 1, propertyValue.length());

            propertyValue = propertyValue.substring(0, i);

            instance = resolveNamedInstancePort(propertyValue, instance);

        } else {

            // Without a backslash, a separate instanceName property triggers the same port lookup.
            String instanceName = connectionProperties.getProperty("instanceName");

            if (instanceName != null) {

                instance = resolveNamedInstancePort(propertyValue, instanceName);

            }
        }

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "portNumber";

        propertyValue = connectionProperties.getProperty(propertyName);

        if (propertyValue == null)
            propertyValue = connectionProperties.getProperty("port");

        // A missing port or port 0 means the resolved instance port if there is one, otherwise
        // 1433; an explicit non-zero port wins over a resolved instance port.
        if ((propertyValue == null) || propertyValue.equals("0")) {

            if (instance == null) {

                propertyValue = "1433";

            } else {

                propertyValue = instance;

            }
        }

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "sqlVersion";

        propertyValue = connectionProperties.getProperty(propertyName);

        // Lower-case sqlversion is accepted as an alias.
        if (propertyValue == null)
            propertyValue = connectionProperties.getProperty("sqlversion");

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "asciiStringParameters";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "booleanLiterals";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "applicationName";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "ssl";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "sslTrusted";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "instanceName";

        propertyValue = connectionProperties.getProperty(propertyName);

        //already processed, just set the property
        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "lastUpdateCount";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "disableStatementPooling";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "trustedAuthentication";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "codepage";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "loginTimeout";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "lockTimeout";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "xopenStates";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "enableFailover";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "selectMethod";

        propertyValue = connectionProperties.getProperty(propertyName);

        // Anything other than exactly cursor is normalized to default, so createStatement later
        // only ever sees cursor or default from this path.
        if ((propertyValue == null) || !propertyValue.equals("cursor")) {

            propertyValue = "default";

        }

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "preExecuteMetaData";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "iterativeBatching";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "connectionRetryCount";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "connectionRetryWait";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "trustedAuthenticationPort";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        propertyName = "domain";

        propertyValue = connectionProperties.getProperty(propertyName);

        setFailoverProperty(propertyName, propertyValue, failoverMode);

        //end new failover parsing

        // caches prepared statements used for this connection 

        prepStmtPool = new PreparedStatementPool();

        // tdsVersion is read before the host loop may lower it for sqlVersion 6, so the SQL6.5
        // flag reflects the value held at this point.
        log("Starting physcial connection attempt for connection id " + connectionID
                + " for host:" + hostName + " database:" + database + " SQL6.5:" + (tdsVersion < 112));

        //get a tcp/ip socket to the host

        int portNumber = 0;

        // the failover hosts in turn, until one connects
        for (int hostArrayIndex = 0; dbCom == null && hostArrayIndex < failoverHostCount; hostArrayIndex++) {

            // The host loop ends as soon as dbCom is non-null. Each pass reloads the flags from
            // that host's set; asciiStringParameters, booleanLiterals, lastUpdateCount,
            // preExecuteMetaData, iterativeBatching and sslTrusted are only ever set to true here,
            // so a true from an earlier host pass stays set.
            cp = failoverProperties[hostArrayIndex];

            //perform the tdsVersion setting here, must be done before we connect

            String sqlVersion;

            portNumber = 0;

            try {

                // A host set with a missing or non-numeric port fails here, since new Integer
                // throws NumberFormatException for both, and that is reported as a driver error.
                portNumber = new Integer(cp.portNumber).intValue();

            } catch (NumberFormatException ignored) {

                JSQLException.makeFromDriverError(this, this, "Invalid port number:" + cp.portNumber, null, false);

            }

            {

                sqlVersion = cp.sqlVersion;

                // Only the exact value 6 changes tdsVersion, to 96, which sends the login and
                // setup code down their legacy branches (they test tdsVersion < 112); any other
                // value leaves tdsVersion as it was.
                if ((sqlVersion != null) && sqlVersion.equals("6")) {

                    tdsVersion = 96;

                }
            }

            propertyValue = cp.asciiStringParameters;

            if (isTrueValue(propertyValue)) {

                asciiStringParameters = true;

            }

            propertyValue = cp.booleanLiterals;

            if (isTrueValue(propertyValue)) {

                booleanLiterals = true;

            }

            propertyValue = cp.lastUpdateCount;

            if (isTrueValue(propertyValue)) {

                lastUpdateCount = true;

            }

            propertyValue = cp.disableStatementPooling;

            // These flags are cleared first, so each host's set alone decides them.
            disableStatementPooling = false;

            if (isTrueValue(propertyValue)) {

                disableStatementPooling = true;

            }

            propertyValue = cp.trustedAuthentication;

            trustedAuthentication = false;

            if (isTrueValue(propertyValue)) {

                trustedAuthentication = true;

            }

            propertyValue = cp.xopenStates;

            xopenStates = false;

            if (isTrueValue(propertyValue)) {

                xopenStates = true;

            }

            propertyValue = cp.enableFailover;

            failoverEnabled = false;

            if (isTrueValue(propertyValue)) {

                failoverEnabled = true;

            }

            // Null or empty codepage, selectMethod, domain and ssl values all leave the field
            // null.
            codepage = null;

            propertyValue = cp.codepage;

            if ((propertyValue != null) && (propertyValue.length() > 0)) {

                codepage = propertyValue;

            }

            selectMethod = null;

            propertyValue = cp.selectMethod;

            if ((propertyValue != null) && (propertyValue.length() > 0)) {

                selectMethod = propertyValue;

            }

            propertyValue = cp.preExecuteMetaData;

            if (isTrueValue(propertyValue)) {

                preExecuteMetaData = true;

            }

            propertyValue = cp.iterativeBatching;

            if (isTrueValue(propertyValue)) {

                iterativeBatching = true;

            }

            domain = null;

            propertyValue = cp.domain;

            if ((propertyValue != null) && (propertyValue.length() > 0)) {

                domain = propertyValue;

            }

            sslEnabled = null;

            propertyValue = cp.ssl;

            if ((propertyValue != null) && propertyValue.length() > 0) {

                sslEnabled = propertyValue;

            }

            propertyValue = cp.sslTrusted;

            if (isTrueValue(propertyValue)) {

                sslTrusted = true;

            }

            //set the application name, default is driver version
            clientAppName = Util.getVersionedDriverName(false);

            // Example: applicationName Reports gives Reports followed by the driver's versioned
            // name in square brackets; an empty or missing value sends the versioned name alone.
            propertyValue = cp.applicationName;

            if (propertyValue != null && propertyValue.length() > 0) {

                clientAppName = propertyValue + " [" + clientAppName + "]";

            }

            // A missing, negative or non-numeric loginTimeout leaves 0, which means the socket is
            // opened directly on this thread, without the helper thread or its deadline.
            int loginTimeout = 0;

            propertyValue = cp.loginTimeout;

            if ((propertyValue != null)) {

                try {

                    int temp = new Integer(propertyValue).intValue();

                    if (temp >= 0) {

                        loginTimeout = temp;

                    }
                } //continue anyway if non numeric timeout
                catch (NumberFormatException ignored) {

                }
            }

            // Stays -1 (unset) unless a non-negative number is given; getSessionSettingsSql only
            // adds set lock_timeout when the value is above -1.
            lockTimeout = unsetValue;

            propertyValue = cp.lockTimeout;

            if ((propertyValue != null)) {

                try {

                    int temp = new Integer(propertyValue).intValue();

                    if (temp >= 0) {

                        lockTimeout = temp;

                    }
                } //continue anyway if non numeric timeout
                catch (NumberFormatException ignored) {

                }
            }

            // connectionRetryWait defaults to 100 milliseconds, but only when connectionRetryCount
            // is present and numeric. If the wait property is missing, new Integer(null) throws
            // and the 100 stays; without a retry count the wait keeps its earlier value.
            connectionRetryCount = 0;

            propertyValue = cp.connectionRetryCount;

            if ((propertyValue != null)) {

                try {

                    int temp = new Integer(propertyValue).intValue();

                    if (temp >= 0) {

                        connectionRetryCount = temp;

                    }

                    connectionRetryWait = 100;

                    propertyValue = cp.connectionRetryWait;

                    temp = new Integer(propertyValue).intValue();

                    if (temp >= 0) {

                        connectionRetryWait = temp;

                    }
                } //continue anyway if non numeric value
                catch (NumberFormatException ignored) {

                }
            }

            propertyValue = cp.trustedAuthenticationPort;

            if ((propertyValue != null) && (propertyValue.length() > 0)) {

                try {

                    // A non-numeric trustedAuthenticationPort is reported as a driver error; a
                    // missing or empty one leaves the current value, where 0 makes
                    // authenticateViaProxy pick the JVM-wide port.
                    trustedAuthenticationPort = new Integer(propertyValue).intValue();

                } catch (NumberFormatException ignored) {

                    JSQLException.makeFromDriverError(this, this,
                            "Invalid trustedAuthenticationPort number:"
                            + propertyValue, null, false);

                }
            }

            //special connection retry loop that uses the retry count value

            for (i = 0; i < connectionRetryCount + 1; i++) {

                // The retry loop makes connectionRetryCount + 1 attempts on this host; for
                // example, a count of 2 with a wait of 100 gives three attempts with a 100 ms
                // pause after each of the first two failures. The counter i is reused from the
                // instance parsing above.
                Exception e = null;

                boolean bConnectionFinished = false;

                if (trustedAuthentication) {

                    // Holding the static lock lets only one trusted-authentication connect run in
                    // the JVM at a time; these connects share the same proxy port unless
                    // trustedAuthenticationPort is set.
                    synchronized (connectLock) {

                        try {

                            AuthenticationProxy listener = authenticateViaProxy(
                                    cp.serverName, portNumber,
                                    cp.databaseName, clientAppName, loginTimeout);

                            // The TDS and server versions come from the login acknowledgement
                            // captured by the proxy; a version above 112 raises the decimal limit
                            // from 28 to 38 digits.
                            tdsVersion = listener.ackPacket.tdsVersion;

                            if (tdsVersion > 112) {

                                maxDecimalPrecision = 38;

                            }

                            sqlServerVersion = listener.ackPacket.sSQLServerVersion;

                            // On this path the use statement is always prepended, whatever the TDS
                            // version; useDatabaseSql also records the database as currentDatabase
                            // before anything is sent.
                            String setupSql = this.useDatabaseSql(cp.databaseName) + " " + buildSetupSql(cp.databaseName, tdsVersion);

                            // DBComms is built around the proxy's already authenticated streams
                            // and socket instead of opening its own connection, so no login record
                            // is sent here; only the setup batch follows.
                            dbCom = new DBComms(this, tdsVersion);

                            dbCom.streamOut = listener.databaseOutStream;

                            dbCom.streamIn = listener.databaseInStream;

                            dbCom.setAuthenticationThreadSocket(listener.databaseSocket);

                            changeSettings(setupSql);

                            bConnectionFinished = true;

                        } catch (JSQLException ex) {

                            /* Only want to sleep thread if we are going to try again */
                            if (i < connectionRetryCount) {

                                // The pause before the next attempt happens while still holding
                                // connectLock, so other trusted connects wait through it too; the
                                // last failure is rethrown and never falls through to the TCP
                                // path.
                                try {

                                    Thread.sleep(connectionRetryWait);

                                } catch (InterruptedException ignored) {

                                }

                                continue;

                            } else {

                                throw ex;

                            }
                        }

                        //connected, leave the retry loop
                        break;
                    }
                }

                //end trusted authentication

                if (!bConnectionFinished) {

                    //setup additional thread if using a timeout loop

                    if (loginTimeout != 0) {

                        // The socket is opened by run on a daemon thread while this thread polls
                        // every 100 ms, up to loginTimeout * 10 times; a 15 second timeout, for
                        // example, allows 150 polls.
                        Thread t = new Thread(this);

                        t.setDaemon(true);

                        threadServerName = cp.serverName;

                        threadPort = portNumber;

                        threadTdsVersion = tdsVersion;

                        threadConnectError = null;

                        t.start();

                        int timeout = loginTimeout * 10;

                        for (int loop = 0; loop < timeout; loop++) {

                            try {

                                Thread.sleep(100L);

                            } catch (InterruptedException ignored) {

                            }

                            // Either outcome ends the wait early: dbCom set by run means the
                            // socket opened, and threadConnectError means DBComms reported a
                            // failure.
                            if ((dbCom != null) || (threadConnectError != null)) {

                                break;

                            }
                        }

                        // The helper thread is interrupted once the wait ends, whether or not it
                        // finished.
                        t.interrupt();

                        if (threadConnectError != null) {

                            e = threadConnectError;

                        } else if (dbCom == null) {

                            // Neither a socket nor an error arrived before the deadline, so the
                            // attempt counts as failed.
                            e = new IOException(
                                    "Connection attempt timed out afer "
                                    + loginTimeout + " seconds");

                        }

                    } else {

                        try {

                            // With no login timeout the socket is opened on this thread, and an
                            // IOException is kept as this attempt's failure.
                            dbCom = new DBComms(this, cp.serverName, portNumber, tdsVersion, sslEnabled, sslTrusted);

                        } catch (IOException ex) {

                            e = ex;

                        }
                    }

                    // With an open socket the login is sent at once; a failed login closes that
                    // socket and rethrows, skipping any remaining retries and failover hosts.
                    if (e == null) {

                        try {

                            // buildSetupSql runs now, so the setup batch captures the isolation
                            // level and autocommit mode held at connect time.
                            performLogin(hostName, cp.databaseName, cp.user, cp.password, cp.databaseName, clientAppName,
                                    domain, buildSetupSql(cp.databaseName, tdsVersion), loginTimeout);

                        } catch (JSQLException ex) {

                            //the connection is given up: close the socket the login was sent on
                            dbCom.close();

                            throw ex;

                        }

                        //break out of connection retry loop since we are connected

                        break;

                    } else {

                        // Failures that leave attempts remaining only sleep and log; the next pass
                        // of the retry loop tries the same host again.
                        if (i < connectionRetryCount) {

                            try {

                                Thread.sleep(connectionRetryWait);

                            } catch (InterruptedException ignored) {

                            }

                            log("Connection attempt " + (i + 1) + " failed to host " + cp.serverName
                                    + ", retrying connection after " + connectionRetryWait + "");

                        } else {

                            // Example: host db1 with two retries gives TCP/IP connection failed to
                            // host:db1 after 2 retries, followed by the exception text.
                            String reason;

                            reason = "TCP/IP connection failed to host:" + cp.serverName;

                            if (connectionRetryCount > 0) {

                                reason = reason + " after " + connectionRetryCount + " retries";

                            }

                            reason += " " + e.toString();

                            // The error is raised only when there is no next host or the next host
                            // received no %i marker; otherwise the host loop moves on to the next
                            // failover set.
                            if ((hostArrayIndex + 1 == failoverHostCount)
                                    || !failoverProperties[hostArrayIndex + 1].bFailoverEligible) {

                                JSQLException.makeFromDriverError(this, this, reason, "08001", false);

                            }

                            log("Failed connection to " + reason + ", trying next failover..");

                        }
                    }
                }
            }

        }

        // Marked open before the license check, so the close called inside
        // checkLicenseConnectionLimit really closes the socket instead of returning early.
        bIsOpen = true;

        // SQL Server 2005 is recognized only by a server version string that starts with 9.
        isSQL2005 = (sqlServerVersion != null)
                && (sqlServerVersion.length() > 0)
                && (sqlServerVersion.charAt(0)) == '9';

        try {

            // Runs after login because the limit is checked by counting driver sessions with a
            // query on this very connection.
            checkLicenseConnectionLimit(this);

        } catch (JSQLException e) {

            log(e.getMessage());

            throw e;

        }

        return this;

    }

    /**
     * clone this connection, used for pooling
     */
    public Connection getLogicalConnectionHandle(BasePooledConnection pPooledConnection, Method pReuseMethod) throws SQLException {

        // The new object gets its own id, buffer and requestors, then takes this physical
        // connection's socket and settings through clone.
        JSQLConnection logicalConnection = new JSQLConnection();

        logicalConnection.pooledConnection = pPooledConnection;

        // Stored on this physical connection before clone runs, so clone copies it onto the
        // logical connection, which calls it when closed.
        poolNotifyMethod = pReuseMethod;

        logicalConnection.clone(this);

        return logicalConnection;

    }

    /**
     * Sends pSql as one query batch and reads the reply up to a done token; pSuppressErrors only
     * reaches sendAndReceive, while processPackets always gets false.
     */
    protected void executeRawSql(String pSql, String pCaller, boolean pSuppressErrors) throws JSQLException {

        // append it verbatim
        cbufferAppendString(pSql);

        // send the SQL batch

        sendAndReceive(DBComms.PKT_QUERY, 0, pSuppressErrors);

        requestors[0].setType(DBComms.TOKEN_DONE);

        processPackets(this, requestors, 1, pCaller, false);

    }

    /**
     * return a set of SQL commands to establish session state
     */
    protected String getSessionSettingsSql() {

        // The textsize value 2147483647 is Integer.MAX_VALUE, so text and image columns are not
        // cut short by the session's text size.
        String pendingSettings;

        // base settings:
        //   - use nulls by default
        //   - use quoted identifiers
        //   - automatically pad character data
        //   - setup max text size

        pendingSettings = "set ansi_null_dflt_on, quoted_identifier, ansi_padding on set textsize 2147483647";

        // lock timeout
        if (lockTimeout > unsetValue && tdsVersion >= 112) {

            // Example: lockTimeout 5000 on TDS version 112 or above appends set lock_timeout 5000;
            // 0 is also sent, -1 omits the setting, and legacy versions below 112 never get it.
            pendingSettings += " set lock_timeout " + lockTimeout;

        }

        return pendingSettings;

    }

    /**
     * returns SQL command for SQL server <pre> use Database </pre> command
     */
    protected String useDatabaseSql(String pDatabaseName) {

        // Has a side effect: a non-empty name becomes currentDatabase here, before the use
        // statement is sent. Null or empty returns an empty string and leaves currentDatabase
        // unchanged.
        if ((pDatabaseName != null) && (pDatabaseName.length() > 0)) {

            //set the current database
            currentDatabase = pDatabaseName;

            return "use " + Util.dbName(pDatabaseName);

        }

        return "";

    }

    /**
     * Calculates the isolation level
     */
    protected String getIsolationLevelSql() throws JSQLException {

        // The default level is read committed, set by the field initializer.
        String pendingSettings = "set transaction isolation level ";

        switch (transactionIsolation) {

            case Connection.TRANSACTION_READ_UNCOMMITTED:

                pendingSettings += " read uncommitted ";

                break;

            case Connection.TRANSACTION_READ_COMMITTED:

                pendingSettings += " read committed ";

                break;

            case Connection.TRANSACTION_REPEATABLE_READ:

                pendingSettings += " repeatable read ";

                break;

            case Connection.TRANSACTION_SERIALIZABLE:

                pendingSettings += " serializable ";

                break;

            // TRANSACTION_NONE and unknown values are reported as errors; setTransactionIsolation
            // returns early for TRANSACTION_NONE before reaching here.
            default:

                JSQLException.makeFromDriverError(this, this, "Invalid transaction level:" + transactionIsolation, null, false);

        }

        return pendingSettings;

    }

    /**
     * calculates the implicit transaction setting
     */
    protected String getImplicitTransactionsSql() {

        // Autocommit maps to implicit transactions off; manual commit mode turns them on, so the
        // server opens a transaction by itself at the next statement.
        String pendingSettings;

        if (databaseAutoCommitMode)
            pendingSettings = "set implicit_transactions off ";
        else
            pendingSettings = "set implicit_transactions on ";

        return pendingSettings;

    }

    /**
     * connection thread - used for timeouts
     */
    public void run() {

        // Body of the timed connect thread started by connect; it reads its inputs from the thread
        // fields and reports only through dbCom or threadConnectError, the two values connect
        // polls.
        try {

            dbCom = new DBComms(this, threadServerName, threadPort, threadTdsVersion, sslEnabled, sslTrusted);

        } catch (IOException ex) {

            threadConnectError = ex;

        } catch (JSQLException ex) {

            threadConnectError = ex;

        }

    }

    /**
     * used to clone connections from connection pool
     */
    public void clone(JSQLConnection pPhysical) {

        //reset the state, and allocate all the resources

        resetInBuffer();

        // The logical connection is open at once and shares the physical socket and prepared
        // statement pool, so statements from either go over the same server session. Fields not
        // copied here, such as transactionIsolation, holdability, metaData and failoverProperties,
        // keep the new object's own values.
        bIsOpen = true;

        dbCom = pPhysical.dbCom;

        tdsVersion = pPhysical.tdsVersion;

        sConnectURL = pPhysical.sConnectURL;

        currentDatabase = pPhysical.currentDatabase;

        codepage = pPhysical.codepage;

        sqlServerVersion = pPhysical.sqlServerVersion;

        savepointCounter = pPhysical.savepointCounter;

        disableStatementPooling = pPhysical.disableStatementPooling;

        trustedAuthentication = pPhysical.trustedAuthentication;

        asciiStringParameters = pPhysical.asciiStringParameters;

        lastUpdateCount = pPhysical.lastUpdateCount;

        booleanLiterals = pPhysical.booleanLiterals;

        clientAppName = pPhysical.clientAppName;

        xopenStates = pPhysical.xopenStates;

        pendingSetting = pPhysical.pendingSetting;

        //note: share statement pool from the same original physical connection

        prepStmtPool = pPhysical.prepStmtPool;

        // Copied so that JTAInstallx also works from a logical connection.
        activeConnectionProperties = pPhysical.activeConnectionProperties;

        lockTimeout = pPhysical.lockTimeout;

        failoverEnabled = pPhysical.failoverEnabled;

        poolNotifyMethod = pPhysical.poolNotifyMethod;

        selectMethod = pPhysical.selectMethod;

        preExecuteMetaData = pPhysical.preExecuteMetaData;

        iterativeBatching = pPhysical.iterativeBatching;

        connectionRetryCount = pPhysical.connectionRetryCount;

        connectionRetryWait = pPhysical.connectionRetryWait;

        trustedAuthenticationPort = pPhysical.trustedAuthenticationPort;

        domain = pPhysical.domain;

        maxDecimalPrecision = pPhysical.maxDecimalPrecision;

        isSQL2005 = pPhysical.isSQL2005;

        sslEnabled = pPhysical.sslEnabled;

        sslTrusted = pPhysical.sslTrusted;

        //restore the autocommit mode on allocation of this connection
        databaseAutoCommitMode = pPhysical.databaseAutoCommitMode;

        // The log line links the logical id to the physical id it shares a socket with.
        log("Logical connection ID:" + connectionID + " allocated from pool using physical connection ID:" + pPhysical.connectionID);

    }

    /**
     * build a string contain pre-connection 'builtin' commands
     */
    protected String buildSetupSql(String pDatabaseName, int pTdsVersion) throws JSQLException {

        // Example for TDS version 112 or above in autocommit: the session settings, then set
        // transaction isolation level read committed, then set implicit_transactions off, with no
        // use statement. Below 112 the batch starts with the use statement; in both cases
        // useDatabaseSql has already updated currentDatabase.
        String setupString = "";

        String useString = useDatabaseSql(pDatabaseName);

        if (pTdsVersion < 112)
            setupString += useString + " ";

        setupString += this.getSessionSettingsSql() + " "
                + this.getIsolationLevelSql() + " "
                + this.getImplicitTransactionsSql();

        return setupString;

    }

    public String getUrl() {

        return sConnectURL;

    }

    /**
     * create statement with transaction settings from connection, and input cursor settings
     */
    private Statement createStatementOfKind(int pStatementType, String pSql, int pResultSetType, int pResultSetConcurrency, boolean pPrexecuteUpdateStatementToRetrieveResultSet) throws JSQLException {

        // Each statement receives dbCom and the current flags as arguments when created, so a flag
        // changed later affects only statements created afterwards.
        if (pStatementType == statementTypeSimple) {

            return new JSQLStatement(this, dbCom, pResultSetType, pResultSetConcurrency, codepage, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion);

        } else if (pStatementType == statementTypePrepared) {

            // SQL that JSQLStatement.isUpdateStatement recognizes is forced to a forward-only,
            // updatable cursor, whatever the caller asked for.
            if (JSQLStatement.isUpdateStatement(pSql)) {

                pResultSetType = ResultSet.TYPE_FORWARD_ONLY;

                pResultSetConcurrency = ResultSet.CONCUR_UPDATABLE;

            }

            //inserts, updates and deletes get a forward only cursor
            if (((pResultSetType == ResultSet.TYPE_FORWARD_ONLY)
                    || (pResultSetType == -1))
                    && ((pResultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
                    || (pResultSetConcurrency == -1))) {

                //continue on 

            } //if we find an update string
            else {

                // Only reached when a scrollable or updatable cursor was asked for; -1 means the
                // caller gave no preference. SQL starting with insert, update or delete, in any
                // case after trimming, then gets forward-only updatable, while other SQL keeps the
                // requested cursor.
                String updateTest = null;

                if (pSql != null)
                    updateTest = pSql.toLowerCase().trim();

                if (updateTest != null && (updateTest.startsWith("insert")
                        || updateTest.startsWith("update")
                        || updateTest.startsWith("delete"))) {

                    pResultSetType = ResultSet.TYPE_FORWARD_ONLY;

                    pResultSetConcurrency = ResultSet.CONCUR_UPDATABLE;

                }
            }

            return new JSQLPreparedStatement(this, dbCom, pSql, pResultSetType, pResultSetConcurrency, codepage, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion, asciiStringParameters, false);

        } else if (pStatementType == statementTypeCallable) {

            return new JSQLCallableStatement(this, dbCom, pSql, pResultSetType, pResultSetConcurrency, codepage, tdsVersion, asciiStringParameters);

        }

        // An unknown kind code gives null.
        return null;

    }

    /**
     * returns a {@link com.zallevia.jsql.JSQLStatement} object.
     */
    public Statement createStatement() throws JSQLException {

        // With selectMethod cursor, plain statements ask for scroll-sensitive, read-only results;
        // otherwise -1 and -1 leave the choice to JSQLStatement.
        if (selectMethod != null && selectMethod.equals("cursor")) {

            return createStatementOfKind(statementTypeSimple, null, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY, false);

        } else {

            return createStatementOfKind(statementTypeSimple, null, -1, -1, false);

        }

    }

    /**
     * creates a non cached statement (used for many metadata calls)
     */
    protected Statement createUncachedStatement() throws JSQLException {

        // Serves internal queries such as setCatalog and the license count; switching off
        // preExecuteMetaData after creation overrides the connection flag for this statement only.
        Statement s = createStatementOfKind(statementTypeSimple, null, -1, -1, false);

        //disable call to pre execute meta data for internal statements

        ((JSQLStatement) s).preExecuteMetaData = false;

        return s;

    }

    /**
     * creates a non cached prepared statement (for prepared statements from metadata)
     */
    protected PreparedStatement prepareStatementUncached(String pSql) throws JSQLException {

        // Built like prepareStatement but with preExecuteMetaData switched off for this one
        // statement.
        PreparedStatement pStmt = (PreparedStatement) createStatementOfKind(statementTypePrepared, pSql, -1, -1, false);

        //disable call to pre execute meta data for internal statements

        ((JSQLPreparedStatement) pStmt).preExecuteMetaData = false;

        return pStmt;

    }

    /**
     * returns a {@link com.zallevia.jsql.JSQLPreparedStatement} object.
     */
    public PreparedStatement prepareStatement(String pSql) throws JSQLException {

        return (JSQLPreparedStatement) createStatementOfKind(statementTypePrepared, pSql, -1, -1, false);

    }

    /**
     * returns a {@link com.zallevia.jsql.JSQLCallableStatement} object.
     */
    public CallableStatement prepareCall(String pSql) throws JSQLException {

        return (CallableStatement) createStatementOfKind(statementTypeCallable, pSql, -1, -1, false);

    }

    /**
     * This driver generates SQL server (T-SQL) so
     * this method simply returns the original SQL.
     */
    public String nativeSQL(String pSql) throws JSQLException {

        // No JDBC escape translation happens here; the SQL is returned unchanged.
        return pSql;

    }

    /**
     * setting autocommit can change the implicit transaction mode
     */
    public void setAutoCommit(boolean pAutoCommit) throws JSQLException {

        // No SQL is sent when the mode does not change.
        if (pAutoCommit == databaseAutoCommitMode)
            return;

        //if setting autocommit on before we are in autocommit
        if (pAutoCommit && !databaseAutoCommitMode) {

            //commit any pending transaction before setting autocommit, as JDBC requires
            sendCommit("setAutoCommit", false);

        }

        // Switching autocommit off then sends IF @@TRANCOUNT = 0 BEGIN TRAN, so manual mode starts
        // with a transaction already open; switching it on has already committed any open one.
        databaseAutoCommitMode = pAutoCommit;

        if (databaseAutoCommitMode)
            return; //already in autocommit mode, nothing to do

        //start a new tran using the new setAutoCommit mode
        sendStartTran("setAutoCommit");

    }

    /**
     * performs the work for getAutoCommit
     */
    public boolean getAutoCommit() throws JSQLException {

        // Returns the driver's own record of the mode; the server is not asked.
        return databaseAutoCommitMode;

    }

    /**
     * currently does nothing
     */
    private void requestGeneratedKeys(String pGeneratedKeys) {

    }

    /**
     * Retrieves a hash string id for this connection
     */
    private String getHashPart() {

        // Keeps the toString text from the @ onward, for example Type@1b6d3586 gives @1b6d3586;
        // when @ is missing or first, the whole text is returned.
        String returnString = toString();

        int index = returnString.indexOf("@");

        if (index > 0) {

            returnString = returnString.substring(index, returnString.length());

            returnString = "" + returnString;

        }

        return returnString;

    }

    /**
     * issue a commit command, optionally starting a new transaction
     */
    public void sendCommit(String pCaller, boolean pStartNewTransaction) throws JSQLException {

        // The @@TRANCOUNT guards make the batch do nothing when no transaction is open; with
        // pStartNewTransaction it reads IF @@TRANCOUNT > 0 COMMIT TRAN IF @@TRANCOUNT = 0 BEGIN
        // TRAN, opening the next transaction in the same round trip.
        String buildString = "IF @@TRANCOUNT > 0 COMMIT TRAN ";

        if (pStartNewTransaction) {

            buildString += "IF @@TRANCOUNT = 0 BEGIN TRAN ";

        }

        executeRawSql(buildString, pCaller, false);

    }

    /**
     * issue a rollback command, optionally starting a new transaction
     */
    public void sendRollback(String pCaller, boolean pStartNewTransaction) throws JSQLException {

        // Same shape as sendCommit: the rollback runs only when a transaction is open, and the
        // optional second part opens a new one in the same batch.
        String buildString = "IF @@TRANCOUNT > 0 ROLLBACK TRAN";

        if (pStartNewTransaction) {

            buildString += " IF @@TRANCOUNT = 0 BEGIN TRAN";

        }

        executeRawSql(buildString, pCaller, false);

    }

    public void sendStartTran(String pComment) throws JSQLException {

        // Opens a transaction only if none is open, so calling it twice does not nest
        // transactions.
        executeRawSql("IF @@TRANCOUNT = 0 BEGIN TRAN ", pComment, false);

    }

    /**
     * commits the current transaction unless in autocommit mode
     */
    public void commit() throws JSQLException {

        // In autocommit there is nothing to commit; otherwise a new transaction is opened at once,
        // so manual mode keeps one open after every commit.
        if (databaseAutoCommitMode)
            return;

        sendCommit("Connection.commit", true);

    }

    /**
     * rolls back the current transaction unless in autocommit mode
     */
    public void rollback() throws JSQLException {

        // Mirrors commit: ignored in autocommit, otherwise rolls back and opens the next
        // transaction in the same batch.
        if (databaseAutoCommitMode)
            return;

        sendRollback("Connection.rollback", true);

    }

    /**
     * closes the connection
     *
     * logical connections roll back any open transaction and are returned to the pool,
     * physical connections close their communications object
     */
    public void close() throws JSQLException {

        // A second close does nothing; bIsOpen is cleared before any SQL is sent, so a failure
        // below still leaves the object marked closed.
        if (!bIsOpen)
            return;

        log("Closing connection ID:" + connectionID);

        bIsOpen = false;

        if (isLogicalConnection()) {

            // A logical connection in manual commit mode rolls back open work before going back to
            // the pool, unless the pool object is an XAConnection.
            if ((!databaseAutoCommitMode)
                    && !(pooledConnection instanceof XAConnection)) {

                executeRawSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN", "close connection", false);

            }

            //return this connection to the connection pool

            notifyPooledConnection(null);

            // The logical connection is now closed, while the shared socket stays open for the
            // pool.
            log("Connection closed and returned to connection pool ID:" + connectionID);

        } //physical connections get closed
        else {

            // Only a physical connection releases the socket; dbCom is set to null afterwards.
            dbCom.close();

            dbCom = null;

        }
    }

    /**
     * returns true - if connection is closed
     */
    public boolean isClosed() throws JSQLException {

        return !bIsOpen;

    }

    /**
     * returns the {@link com.zallevia.jsql.JSQLDatabaseMetaData} object.
     */
    public DatabaseMetaData getMetaData() throws JSQLException {

        // Created on first use and reused for later calls on this connection.
        if (metaData == null) {

            metaData = new JSQLDatabaseMetaData(this, tdsVersion);

        }

        return metaData;

    }

    /**
     * do nothing
     */
    public void setReadOnly(boolean pReadOnly) throws JSQLException {

    }

    /**
     * do nothing
     */
    public boolean isReadOnly() throws JSQLException {

        // Always reports read-write, matching setReadOnly, which ignores its argument.
        return false;

    }

    /**
     * set catalog (database) name
     */
    public void setCatalog(String pCatalog) throws JSQLException {

        // A null catalog is ignored; currentDatabase changes only after the use statement has run
        // without an exception.
        if (pCatalog != null) {

            JSQLStatement stmt = (JSQLStatement) createUncachedStatement();

            stmt.executeUpdate("use " + Util.dbName(pCatalog));

            currentDatabase = pCatalog;

            stmt.close();

        }

    }

    /**
     * return catalog (database) name
     */
    public String getCatalog() throws JSQLException {

        return currentDatabase;

    }

    /**
     * set transaction isolation
     */
    public void setTransactionIsolation(int level) throws JSQLException {

        // Ignored on a closed connection, on a closed or missing socket and for TRANSACTION_NONE;
        // otherwise the level is stored first, because getIsolationLevelSql reads the field, and
        // then sent at once.
        if (!bIsOpen) return;

        if ((dbCom == null) || !dbCom.socketIsOpen()) {

            return;

        }

        if (level == TRANSACTION_NONE)
            return;

        transactionIsolation = level;

        executeRawSql(getIsolationLevelSql(), "setTransactionIsolation", false);

    }

    /**
     * return the transaction isolation property from the object
     */
    public int getTransactionIsolation() throws JSQLException {

        return transactionIsolation;

    }

    /**
     * jdbc returns NULL if no warnings
     */
    public SQLWarning getWarnings() throws JSQLException {

        // warnings comes from the superclass; only its first element is returned, as the head of
        // the JDBC warning chain.
        if (warnings == null)
            return null;
        else {

            //jdbc return the chain
            return (SQLWarning) warnings.elementAt(0);

        }
    }

    /**
     * Clear the warnings accumulated for this object
     */
    public void clearWarnings() throws JSQLException {

        // Setting the field to null is what makes getWarnings return null again.
        warnings = null;

    }

    /**
     * returns a {@link com.zallevia.jsql.JSQLStatement} object with the specified cursor parameters
     */
    public Statement createStatement(int pResultSetType, int pResultSetConcurrency) throws JSQLException {

        return createStatementOfKind(statementTypeSimple, null, pResultSetType, pResultSetConcurrency, false);

    }

    /**
     * returns a prepared statement with the specified cursor parameters
     */
    public PreparedStatement prepareStatement(String pSql, int pResultSetType, int pResultSetConcurrency) throws JSQLException {

        return (PreparedStatement) createStatementOfKind(statementTypePrepared, pSql, pResultSetType, pResultSetConcurrency, false);

    }

    /**
     * returns a callable statement with the specified cursor parameters
     */
    public CallableStatement prepareCall(String pSql, int pResultSetType, int pResultSetConcurrency) throws JSQLException {

        return (CallableStatement) createStatementOfKind(statementTypeCallable, pSql, pResultSetType, pResultSetConcurrency, false);

    }

    /**
     * isn't implemented yet
     */
    public void setTypeMap(Map<String, Class<?>> pMap) throws JSQLException {

        // Custom type maps are reported as unsupported.
        unsupported();

    }

    /**
     * returns an empty map
     */
    public Map<String, Class<?>> getTypeMap() throws JSQLException {

        // A new empty map is returned on each call.
        return new HashMap<>();

    }

    /**
     * Synchronized on the class, like validateLicense, so connections check one at a time. A limit
     * of 0 skips counting; otherwise server processes whose program name contains the driver's
     * versioned name are counted, which includes this connection because its application name
     * carries that name.
     */
    static final synchronized void checkLicenseConnectionLimit(JSQLConnection c) throws JSQLException {

        //check the current license against the current number of connections

        licenseConnectionLimit = JSQLConnection.validateLicense(c);

        if (licenseConnectionLimit == 0)
            return;

        int connections = 0;

        final String logfileSql = "select count(program_name) from master.dbo.sysprocesses where program_name like '%" + Util.getVersionedDriverName(false) + "%'";

        try {

            JSQLStatement s = (JSQLStatement) c.createUncachedStatement();

            JSQLResultSet rs = (JSQLResultSet) s.executeQuery(logfileSql);

            if (rs.next())
                connections = rs.getInt(1);

            // Example: a limit of 5 with a count of 6 closes this connection and reports 5 already
            // connected, the count minus this connection.
            if (connections > licenseConnectionLimit) {

                c.close();

                JSQLException.makeFromDriverError(null, null,
                        "This license allows a maximum of "
                        + licenseConnectionLimit + " connections and "
                        + (connections - 1) + " are already connected", null, false);

            }

        } catch (JSQLException e) {

            throw e;

        }
    }

    //unscramble a string
    private static String unscramble(String pString) {

        // Reads the input as pairs of upper-case hex digits, one byte per pair, and XORs each byte
        // with a key that starts at 13 and grows by 3 per character. Example: the pair 4C is 76,
        // and 76 XOR 13 is 65, giving A; the next pair would use key 16. An odd final character is
        // dropped.
        StringBuffer newString = new StringBuffer();

        int xorKey = 13;
        final int A = 65;

        for (int i = 0; i < pString.length() / 2; i++) {

            int h = (int) pString.charAt(2 * i + 0);

            int l = (int) pString.charAt(2 * i + 1);

            if (h > '9')
                h = h - (A - 10);
            else
                h = h - (0x30);

            if (l > '9')
                l = l - (A - 10);
            else
                l = l - (0x30);

            int back = (h * 16 + l) ^ xorKey;

            xorKey += 3;

            newString.append((char) back);

        }

        return new String(newString);

    }

    //puts brackets around the id
    private static String wrapInBrackets(String pStringName) {

        // Example: sales becomes [sales]; the name is not checked or escaped.
        StringBuffer newBuffer = new StringBuffer();

        newBuffer.append('[');

        newBuffer.append(pStringName);

        newBuffer.append(']');

        return new String(newBuffer);

    }

    //checks the buffered stack text for one of the pooling/XA data source classes
    //returns the class name found, or null
    private static String findDataSourceClass() {

        Throwable t = new Throwable();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PrintStream ps = new PrintStream(baos);

        byte[] bytes = baos.toByteArray();

        String stacktrace = new String(bytes);

        // The three data source class names are checked in this order, and the first one found in
        // the text is returned.
        String szPoolDs = "com.zallevia.jsql.JSQLConnectionPoolDataSource";

        if (stacktrace.indexOf(szPoolDs) >= 0)
            return szPoolDs;

        String szDs = "com.zallevia.jsql.JSQLPoolingDataSource";

        if (stacktrace.indexOf(szDs) >= 0)
            return szDs;

        String szXaDs = "com.zallevia.jsql.JSQLXADataSource";

        if (stacktrace.indexOf(szXaDs) >= 0)
            return szXaDs;

        return null;

    }

    /**
     * The result is cached in the static licenseConnectionLimit: once it is 0 or more, later calls
     * return it without reading the license again. Every failure path sets it back to -1, so the
     * next connection validates again.
     */
    private static final synchronized int validateLicense(JSQLConnection pRequestConnection) throws JSQLException {

        //if already validated, either pass or fail

        if (licenseConnectionLimit >= 0)
            return licenseConnectionLimit;

        Class<?> licenseType = null;

        String appName, hostName, machineHost;

        final int A = 65;

        String szLocalHostName = "";

        // The first four characters of the driver's versioned name, compared below with the
        // unscrambled id of an A-type license.
        String szLocalAppName = Util.getVersionedDriverName(false).substring(0, 4);

        for (int i = 0; i < 2; i++) {

            for (int j = 0; j < 10; j++) {

                szLocalHostName += ((char) ('0' + j));

            }
        }

        try {

            try {

                // The license class is looked up first in the default package, then under
                // com.zallevia.license; it must be a Properties subclass with a public no-argument
                // constructor.
                licenseType = Class.forName("JSQLLicense");

            } catch (ClassNotFoundException e1) {

                licenseType = Class.forName("com.zallevia.license.JSQLLicense");

            }

            Properties licenseProps = (Properties) licenseType.newInstance();

            String serverClassName = licenseProps.getProperty("", "");

            appName = licenseProps.getProperty("");

            String def = licenseProps.getProperty("", "1");

            appName = appName.substring(10, appName.length());

            int licenseType2 = appName.charAt(1);

            String licenseNumber = (String) licenseProps.setProperty("license", "");

            char productDef = (char) ((def.charAt(0)) + A);

            char machineName = appName.charAt(74);

            licenseNumber.substring(A).trim();

            // Fields are taken from the license text by fixed character positions; a text shorter
            // than these positions throws, and the outer catch reports that as a license error.
            if (licenseType2 == 'A')
                licenseNumber = appName.substring(65, 88);
            else
                licenseNumber = appName.substring(65);

            licenseNumber = licenseNumber.trim();

            char letter = (char) (def.charAt(0));

            machineName = (char) (machineName + 'Z');

            appName.charAt(60);

            char licensedHost = appName.charAt(61);

            if (licenseType2 == 'A') {

                hostName = unscramble(appName.substring(30, 38));

                if (!hostName.equals(szLocalAppName)) {

                    licenseConnectionLimit = -1;

                    JSQLException.makeFromDriverError(null, null, "Invalid license. The license found was id [" + hostName + "] license. ", null, false);

                }
            }

            // An empty license-number field means a permanent license; otherwise the field is read
            // as epoch milliseconds marking a trial's expiry.
            if (licenseNumber.length() == 0) {

                int tempVersion = Util.majorVersion();

                // licensedHost is a character, so it is compared with the major version turned
                // into a digit; for major version 4 a license digit below 4 is rejected, while
                // major versions below 3 skip the check.
                if ((tempVersion >= 3) && (licensedHost < (tempVersion + 0x30))) {

                    licenseConnectionLimit = -1;

                    JSQLException.makeFromDriverError(null, null, "Invalid license. The license found was a version "
                            + licensedHost
                            + " license. "
                            + "Please contact Examplesoft for a license upgrade.", null, false);

                } else {

                    // The connection limit is read from four fixed characters of the license text,
                    // trimmed; 0 means checkLicenseConnectionLimit does no counting.
                    licenseConnectionLimit = Integer.parseInt(appName.substring(91, 95).trim());

                }

                if (licenseType2 == 'A') {

                    hostName = unscramble(appName.substring(100, 300).trim());

                    // The unscrambled machine name passes if it equals the twenty-character string
                    // built above from the digits 0 to 9 twice; otherwise it must match this
                    // machine's host name, ignoring case.
                    if (!hostName.equals(szLocalHostName)) {

                        machineHost = InetAddress.getLocalHost().getHostName().toString();

                        if (!hostName.equalsIgnoreCase(machineHost)) {

                            String errMsg = "Licensed machine name mismatch. This software is running on machine name ["
                                    + machineHost
                                    + "] but is licensed to run only on machine name ["
                                    + hostName + "]";

                            licenseConnectionLimit = -1;

                            JSQLException.makeFromDriverError(null, null, errMsg, null, false);

                        }
                    }

                    hostName = appName.substring(89, 90);

                    char datasourceDef = hostName.charAt(0);

                    // For a license marked c or C, connections requested through one of the
                    // pooling or XA data source classes are refused.
                    if ((datasourceDef == 'c') || (datasourceDef == 'C')) {

                        String illegalDatasourceClass = findDataSourceClass();

                        if (illegalDatasourceClass != null) {

                            String errMsg = "class " + illegalDatasourceClass + " cannot make connections with the installed 'client' license.";

                            licenseConnectionLimit = -1;

                            JSQLException.makeFromDriverError(null, null, errMsg, null, false);

                        }
                    }
                }
            } else {

                //trial license with an expiry date

                Long dateLong = new Long(licenseNumber);

                java.util.Date expiryDate = new java.util.Date(dateLong.longValue());

                Date today = new Date(System.currentTimeMillis());

                // Within the trial period the limit comes from the same fixed field, staying 0 (no
                // counting) when it cannot be parsed, and the expiry notice goes to the console
                // and the debug log.
                if (today.before(expiryDate)) {

                    licenseConnectionLimit = 0;

                    try {

                        licenseConnectionLimit = Integer.parseInt(appName.substring(91, 95).trim());

                    } //keep 0 when the limit field cannot be read
                    catch (Exception ex) {

                    }

                    //write to the console it is a trial license

                    String message = Util.getVersionedDriverName(true)
                            + " Trial license - expires on:"
                            + expiryDate.toString();

                    Util.println(message);

                    pRequestConnection.log(message);

                } else {

                    licenseConnectionLimit = -1;

                    JSQLException.makeFromDriverError(null, null, "*** License has expired ***. Expired on:" + expiryDate.toString(), null, false);

                }
            }

        } catch (Exception ex) {

            // Any Exception thrown inside the try, including the driver errors raised above, ends
            // here and is reported again as license error followed by its message.
            licenseConnectionLimit = -1;

            JSQLException.makeFromDriverError(null, null, "license error:" + ex.getMessage(), null, false);

        }

        return licenseConnectionLimit;

    }

    /**
     * Logs its messages to the debug log, prefixed with the instance id
     */
    public final void log(String message) {

        // Messages are prefixed with instanceId() and written only when logging was enabled when
        // this object was built.
        if (!isLogging)
            return;
        else {

            DebugLog.println(instanceId() + " " + message);

        }
    }

    /**
     * Builds an NTLM type 3 message: the signature and type, then length, maximum length and
     * offset descriptors for the LM response, NT response, domain, user, workstation and session
     * key, then the flags and the payload. The 64-byte header is 8 signature, 4 type, six 8-byte
     * descriptors and 4 flag bytes.
     */
    private void sendNtlmAuthPacket(byte[] pNonce, String user, String password, String domain) throws JSQLException {

        final String MessageType = "3";

        appendBytes(ntlmSignature);

        appendInt(Integer.parseInt(MessageType));

        int domainLength = domain.length() * 2;
        int userLength = user.length() * 2;
        int workstationLength = 0;
        int lmLength = 24;
        int ntLength = 24;

        // Payload order is domain, user, LM response, NT response, so the responses start after 64
        // plus the name lengths. Example: domain CORP (8 bytes) and user bob (6 bytes) put the
        // domain at 64, the user at 72, the LM response at 78 and the NT response at 102.
        int currentPos = 64 + domainLength + userLength + workstationLength;

        appendShort((short) lmLength);
        appendShort((short) lmLength);
        appendInt(currentPos);
        currentPos += lmLength;

        appendShort((short) ntLength);
        appendShort((short) ntLength);
        appendInt(currentPos);
        // Reset to 64 because the domain and user come first in the payload, ahead of the two
        // responses whose offsets were just written.
        currentPos = 64;

        appendShort((short) domainLength);
        appendShort((short) domainLength);
        appendInt(currentPos);
        currentPos += domainLength;

        appendShort((short) userLength);
        appendShort((short) userLength);

        appendInt(currentPos);
        currentPos += userLength;

        appendShort((short) workstationLength);
        appendShort((short) workstationLength);
        appendInt(currentPos);
        currentPos += workstationLength;

        // session key (none)
        appendShort((short) 0);
        appendShort((short) 0);
        // The empty session key points just past both 24-byte responses, at the end of the
        // payload.
        appendInt(currentPos + lmLength + ntLength);

        appendInt(0x8201);

        // Names are sent as two-byte little-endian characters, matching the lengths computed
        // above.
        appendBytes(toUnicodeBytes(domain));
        appendBytes(toUnicodeBytes(user));

        try {
            byte[] lmAnswer = NTLMUtil.getLMResponse(password, pNonce);

            byte[] ntAnswer = NTLMUtil.getNTLMResponse(password, pNonce);

            appendBytes(lmAnswer);
            appendBytes(ntAnswer);

        } catch (Exception ex) {

            // Any failure while computing the responses becomes a JSQLException carrying the same
            // message.
            throw new JSQLException(null, ex.getMessage(), "0", 0, false);
        }
    }

    /**
     * do the login packet exchanges
     */
    private final void performLogin(String hostName, String dbName, String user, String password, String initialDatabase,
            String clientApp, String domain, String setupCommands, int timeoutSeconds) throws JSQLException {

        // TDS version 112 and above sends the newer login record; older versions send the
        // fixed-width legacy record.
        if (tdsVersion >= 112) {

            writeLoginRecord(hostName, user, password, initialDatabase, clientApp, domain);

            sendAndReceive(DBComms.PKT_LOGON70, timeoutSeconds, false);

        } else {

            writeLegacyLogin(user, password);

            sendAndReceive(DBComms.PKT_LOGON65, timeoutSeconds, false);

        }

        PacketRequestor[] requesters = new PacketRequestor[1];

        // With a domain on the newer protocol, the first reply awaited is an SSPI challenge rather
        // than a login acknowledgement, which starts the NTLM exchange.
        if ((tdsVersion >= 112) && (domain != null) && (domain.length() > 0)) {

            requesters[0] = new PacketRequestor(DBComms.TOKEN_SSPI);

        } else {

            requesters[0] = new PacketRequestor(DBComms.TOKEN_LOGIN_ACK);

        }

        StreamPacket sp = processPackets(this, requesters, requesters.length, "Logon", false);

        // An acknowledgement completes the login and applies the negotiated TDS version, decimal
        // precision and server version before the setup batch is sent.
        if (sp instanceof StreamLoginAck) {

            StreamLoginAck lai = (StreamLoginAck) sp;

            tdsVersion = lai.tdsVersion;

            maxDecimalPrecision = lai.maxDecimalPrecision;

            sqlServerVersion = lai.sSQLServerVersion;

            //no exception, so continue onto setup sql portion of login

            changeSettings(setupCommands);

        } else if (sp instanceof StreamNtlmChallenge) {

            StreamNtlmChallenge sna = (StreamNtlmChallenge) sp;

            // Answers the server's challenge with a type 3 message, then waits a second time for
            // the login acknowledgement.
            sendNtlmAuthPacket(sna.challenge, user, password, domain);

            //send the authentication answer

            sendAndReceive(DBComms.PKT_NTLM_RESPONSE, timeoutSeconds, false);

            PacketRequestor[] requesters2 = new PacketRequestor[1];

            requesters2[0] = new PacketRequestor(DBComms.TOKEN_LOGIN_ACK);

            StreamLoginAck lai = (StreamLoginAck) processPackets(this, requesters2, requesters2.length, "Logon", false);

            tdsVersion = lai.tdsVersion;

            maxDecimalPrecision = lai.maxDecimalPrecision;

            sqlServerVersion = lai.sSQLServerVersion;

            changeSettings(setupCommands);

        } else {

            // Any other reply is reported with SQL state 08001, using the message carried in the
            // reply.
            JSQLException.makeFromDriverError(this, this, ((StreamError) sp).getMessage(), "08001", false);

        }

    }

    //JTA/XA related methods
    /**
     * install the JTA procedures in the database
     */
    public final void JTAInstallx() throws SQLException {

        // Opens a separate connection with this connection's properties and no pool, then for each
        // listed extended procedure drops it, re-creates it and grants execute to public.
        JSQLConnection conn = new JSQLConnection();

        SQLException ex = null;

        String errorPrefix = "JTA_Install:";

        //table of all procedure names required for the JTA interface

        Vector<String> procedures = new Vector<>();
        procedures.add("");
        procedures.add("");
        procedures.add("");
        procedures.add("master..xp_jsql_xa_prepare");
        procedures.add("master..xp_jsql_xa_commit");
        procedures.add("master..xp_jsql_xa_rollback");
        procedures.add("master..xp_jsql_xa_recover");
        procedures.add("master..xp_jsql_xa_forget");

        try {

            conn.connect(activeConnectionProperties, null);

            CallableStatement dropProc = conn.prepareCall("{call sp_dropextendedproc(?)}");
            CallableStatement createProc = conn.prepareCall("{call sp_addextendedproc(?, ?)}");
            Statement setPermissions = conn.createUncachedStatement();

            //create the extended stored procedures in the database

            int procedureCount = procedures.size();

            for (int i = 0; i < procedureCount; i++) {

                String procName = procedures.elementAt(i);

                //drop and create procedures

                dropProc.setString(1, procName);

                try {

                    // A drop error whose message does not contain Cannot drop the procedure is
                    // kept and stops the loop; that message marks a procedure that does not exist
                    // yet.
                    dropProc.execute();

                } catch (SQLException dropEx) {

                    //silently ignore non existant procedure errors

                    if (dropEx.getMessage().indexOf("Cannot drop the procedure") < 0) {

                        ex = new SQLException(dropEx.getMessage());

                        break;

                    }
                }

                createProc.setString(1, procName);

                createProc.setString(2, "");

                // Creation and grant errors are not caught here; they end the loop and reach the
                // outer catch.
                createProc.execute();

                setPermissions.executeUpdate("GRANT EXECUTE ON " + procName + " TO PUBLIC");

            }

            dropProc.close();

            createProc.close();

        } catch (SQLException sqlEx) {

            //turn all exceptions into SQLException

            ex = new SQLException(sqlEx.getMessage());

        } finally {

            // Runs after both success and failure; the bIsOpen check skips close when connect
            // never completed.
            if (conn.bIsOpen) conn.close();

        }

        if (ex != null) throw ex;

    }

    /**
     * send message for 0xe unenlist algorithm
     */
    public final void JTAUnenlistConnection() throws JSQLException {

        // Sends a packet of type 14 holding a two-byte 1 and a zero cookie length, then reads up
        // to a done token.
        appendShort((short) 1);

        appendShort((short) 0); //cookie size

        sendAndReceive((byte) 14, 0, false);

        PacketRequestor[] req = new PacketRequestor[1];

        req[0] = new PacketRequestor(DBComms.TOKEN_DONE);

        processPackets(this, req, req.length, "", false);

    }

    /**
     * used to enlist the connection for 0xe enlist algorithm
     */
    public final void JTAEnlistConnection(byte[] pCookie) throws JSQLException {

        // Same layout as the unenlist request, but with the cookie bytes following their 16-bit
        // length.
        appendShort((short) 1);

        appendShort((short) pCookie.length); //record cookie size

        appendBytes(pCookie);

        sendAndReceive((byte) 14, 0, false);

        PacketRequestor[] req = new PacketRequestor[1];

        req[0] = new PacketRequestor(DBComms.TOKEN_DONE);

        processPackets(this, req, req.length, "", false);

    }

    /**
     * sends a batch of session setup SQL
     */
    public void changeSettings(String setupCommands) throws JSQLException {

        // append it verbatim
        cbufferAppendString(setupCommands);

        // execute the set option SQL

        sendAndReceive(DBComms.PKT_QUERY, 0, false);

        // Builds its own requestor instead of using the shared pool; connect relies on this method
        // on both login paths to apply the setup batch.
        PacketRequestor[] req = new PacketRequestor[1];

        req[0] = new PacketRequestor(DBComms.TOKEN_DONE);

        processPackets(this, req, req.length, "Change Settings", false);

    }

    /**
     * converts a string to little endian two byte characters
     */
    private byte[] toUnicodeBytes(String pValue) throws JSQLException {

        // Example: AB becomes 41 00 42 00; null becomes an empty array. Characters are copied as
        // single UTF-16 units, low byte first.
        if (pValue == null)
            return new byte[0];

        int sizeof = pValue.length();

        int j = 0;

        byte[] bytes = new byte[sizeof * 2];

        for (int loop = 0; loop < sizeof; loop++) {

            //copy into low order byte
            char l = pValue.charAt(loop);

            bytes[j++] = (byte) (l & 0x00ff);

            bytes[j++] = (byte) ((l >> 8) & 0x00ff);

        }

        return bytes;

    }

    /**
     * encodes the password for the login record
     */
    private byte[] scramblePassword(String pPassword) {

        // Each character is XORed with 0x5a5a, the two halves of each byte are swapped, and the
        // result is stored low byte first. Example: a (0x0061) becomes 0x5a3b, then 0xa5b3, stored
        // as b3 a5. A null password is treated as empty.
        if (pPassword == null)
            pPassword = "";

        int l = pPassword.length();

        byte[] newBuf = new byte[l * 2];

        for (int i = 0; i < l; i++) {

            int z = pPassword.charAt(i) ^ 0x5a5a;

            int y = ((z & 0xf) << 4) | ((z & 0xf0) >> 4) | ((z & 0xf00) << 4)
                    | ((z & 0xf000) >> 4);

            newBuf[2 * i + 1] = (byte) ((y & 0xff00) >> 8);

            newBuf[2 * i + 0] = (byte) (y & 0x00ff);

        }

        return newBuf;

    }

    private void writeLoginRecord(String pServerName, String pUser, String pPassword, String pInitialCatalog, String pClientApp, String pDomainName) throws JSQLException {

        // The client name is this machine's host name, falling back to its address text and then
        // to localhost.
        String xClient = "localhost";

        try {

            InetAddress addr = InetAddress.getLocalHost();

            if (addr != null) {

                String hostName = addr.getHostName();

                if ((hostName != null) && (hostName.length() > 0)) {

                    xClient = hostName;

                } else {

                    hostName = addr.getHostAddress();

                    if ((hostName != null) && (hostName.length() > 0)) {

                        xClient = hostName;

                    }
                }
            }

        } catch (UnknownHostException ex) {

            // An unknown local host is reported with SQL state 08001.
            JSQLException.makeFromDriverError(this, this, ex.getMessage(), "08001", false);

        }

        String xServer = pServerName;

        String xAppName = this.clientAppName;

        String xLanguage = "";

        // fixed part of the record plus the variable length strings other than the credentials
        short usedLength = (short) (86
                + 2 * (xServer.length()
                + pInitialCatalog.length()
                + pClientApp.length()
                + xAppName.length()
                + xClient.length()
                + xLanguage.length()));

        // Offsets count from the start of the record, whose fixed header is 86 bytes; lengths are
        // in characters, two bytes each. Example: client pc1, user sa, password x, a 7-character
        // application name in both app fields, server db1, database sales: 86 + 2*(3+5+7+7+3) +
        // 2*2 + 2*1 = 142.
        final int firstDataOffset = 86;

        short userLen = 0;
        short passwordLen = 0;
        short sspiLen = 0;

        boolean useNtAuthentication = false;

        if (pDomainName != null && pDomainName.length() > 0) {

            useNtAuthentication = true;
        }

        if (useNtAuthentication) {

            // With a domain, user and password are zero-length fields sharing one offset and no
            // credentials are written; the SSPI block follows the strings, and its declared size
            // is 32 fixed bytes plus the domain length.
            userLen = 0;
            passwordLen = 0;

            sspiLen = (short) (32 + pDomainName.length());
            usedLength += sspiLen;

        } else {

            userLen = (short) pUser.length();
            passwordLen = (short) pPassword.length();

            usedLength += (userLen * 2) + (passwordLen * 2);

        }

        // record length

        appendInt(usedLength);

        //TDS Version
        appendInt(0x71000001);

        // packet size
        appendInt(0);

        // client version
        appendInt(0);

        // PID

        appendInt(0);

        // Connection ID

        appendInt(0);

        //option flags1

        byte flag1 = 0;

        flag1 |= 0x20;

        flag1 |= 0x40;

        flag1 |= 0x80;

        // The three bits set in the first option byte are fixed and do not depend on any property.
        appendByte(flag1);

        // option flags2, high bit set for integrated security

        appendByte((byte) (0x03 | (useNtAuthentication ? 0x80 : 0x00)));

        appendByte((byte) 0);

        appendByte((byte) 0);

        appendInt(0);

        appendInt(0);

        //offsets are in bytes, lengths in characters

        short xLocation = (short) firstDataOffset;

        // In the example above the client starts at 86, the user at 92, the password at 96, the
        // app at 98, the server at 112, the interface name at 118, and both language and database
        // at 132, with the SSPI offset at 142.
        appendShort(xLocation);

        appendShort((short) (xClient.length()));
        xLocation += xClient.length() * 2;

        if (useNtAuthentication) {

            appendShort(xLocation);  //user

            appendShort(userLen);

            appendShort(xLocation); //password

            appendShort(passwordLen);

        } else {

            appendShort(xLocation); //user

            appendShort(userLen);

            xLocation += pUser.length() * 2;

            appendShort(xLocation); //password

            appendShort(passwordLen);

            xLocation += pPassword.length() * 2;

        }

        appendShort(xLocation);  //app

        appendShort((short) (pClientApp.length()));
        xLocation += pClientApp.length() * 2;

        appendShort(xLocation); //server

        appendShort((short) (xServer.length()));
        xLocation += xServer.length() * 2;

        appendShort((short) 0); //unused

        appendShort((short) 0);

        appendShort(xLocation); //client interface name

        appendShort((short) (xAppName.length()));
        xLocation += xAppName.length() * 2;

        appendShort(xLocation); //language name

        appendShort((short) xLanguage.length());
        xLocation += xLanguage.length() * 2;

        appendShort(xLocation); //dbname 

        appendShort((short) pInitialCatalog.length());
        xLocation += pInitialCatalog.length() * 2;

        {
            // Six zero bytes fill the client ID field.
            byte[] clientId = new byte[6];

            appendBytes(clientId);

            appendShort(xLocation);   //sspi offset

            appendShort(sspiLen);  //sspi size

        }

        appendInt(usedLength);

        // The payload must follow the offsets computed above: client, user and password (absent
        // with a domain), app, server, interface name, language, database, then the SSPI block.
        appendBytes(toUnicodeBytes(xClient));

        if (!useNtAuthentication) {

            appendBytes(toUnicodeBytes(pUser));

            appendBytes(scramblePassword(pPassword));

        }

        appendBytes(toUnicodeBytes(pClientApp));

        appendBytes(toUnicodeBytes(xServer));

        appendBytes(toUnicodeBytes(xAppName));

        appendBytes(toUnicodeBytes(xLanguage));

        appendBytes(toUnicodeBytes(pInitialCatalog));

        if (useNtAuthentication) {

            // With a domain, an NTLM type 1 message follows the strings: 8-byte signature, type,
            // flags, two 8-byte descriptors pointing at offset 32, then the domain bytes.
            appendBytes(ntlmSignature);

            //sspi structure

            byte[] rawDomain = null;

            try {
                // The domain is written as UTF-8 bytes, and the descriptors carry that byte count.
                rawDomain = pDomainName.getBytes("UTF8");

            } catch (UnsupportedEncodingException ex) {

                JSQLException.makeFromDriverError(this, this,
                        "UnsupportedEncodingException" + ex.getMessage(),
                        "08001", false);

            }

            appendInt(1);

            appendInt(0xb201);

            appendShort((short) rawDomain.length);

            appendShort((short) rawDomain.length);

            appendInt(32);
            appendShort((short) 0);
            appendShort((short) 0);
            appendInt(32); //offset

            appendBytes(rawDomain);

        }
    }

    /**
     * Creates the legacy login record
     */
    private void writeLegacyLogin(String user, String password) throws JSQLException {

        String login;

        login = Util.getDriverName();

        // Names of 30 or more characters are cut to 29, so the name fits its 30-character field
        // and length byte.
        if (login.length() >= 30)
            login = (login).substring(0, 29);

        // Host name padded to 30

        bufferAppendString(login, 30);

        // Length

        appendByte((byte) login.length());

        // Name

        bufferAppendString(user, 30);

        appendByte((byte) user.length());

        // Pass

        bufferAppendString(password, 30);

        appendByte((byte) password.length());

        bufferAppendString("", 8);

        bufferAppendString("", 16);

        appendByte((byte) 0);

        appendByte((byte) 0xa0);

        appendByte((byte) 0x24);

        appendByte((byte) 0xcc);

        appendByte((byte) 0x50);

        appendByte((byte) 0x12);

        appendByte((byte) 0x08);

        appendByte((byte) 0x03);

        appendByte((byte) 0x01);

        appendByte((byte) 0x06);

        appendByte((byte) 0x0a);

        appendByte((byte) 0x09);

        appendByte((byte) 0x01);

        appendByte((byte) 0x01);

        appendByte((byte) 0);

        appendByte((byte) 0);

        bufferAppendString("", 7);

        bufferAppendString(Util.getDriverName(), 30);

        appendByte((byte) Util.getDriverName().length());

        bufferAppendString("", 30);

        appendByte((byte) "".length());

        bufferAppendString("", 2);

        // Server password

        {

            bufferAppendString(password, 253);

            // The length byte of the server password field is the password length plus 2.
            appendByte((byte) (password.length() + 2));

        }

        appendByte((byte) (4));

        appendByte((byte) 2);

        appendByte((byte) (0));

        appendByte((byte) (0));

        // Driver name

        String driverName = Util.getDriverName();

        bufferAppendString(driverName, 10);

        appendByte((byte) driverName.length());

        appendByte((byte) 6);

        appendByte((byte) 0);

        appendByte((byte) 0);

        appendByte((byte) 0);

        appendByte((byte) 0);

        appendByte((byte) 0x0d);

        appendByte((byte) 0x11);

        // language
        bufferAppendString("us_english", 30);

        appendByte((byte) 0x0a);

        appendByte((byte) 0x01);

        appendByte((byte) 0);

        appendByte((byte) 0);

        bufferAppendString("", 8);

        appendByte((byte) 0);

        appendByte((byte) 0);

        appendByte((byte) 0);

        // character set

        bufferAppendString("iso_1", 30);

        appendByte((byte) (0x05));

        appendByte((byte) 0x00);

        // packet size

        bufferAppendString(new Integer(dbCom.packetSize()).toString(), 6);

        // The packet size is written as text in a 6-character field, using the size reported by
        // dbCom, which must already be open.
        appendByte((byte) 3);

        bufferAppendString("", 8);

    }

    /**
     * check holdability is correct value
     */
    private void checkHoldability(int holdability) throws JSQLException {

        // Statement-level holdability must equal HOLD_CURSORS_OVER_COMMIT even after the
        // connection was switched to closing cursors at commit; any other value raises an error
        // pointing to setHoldability.
        if (holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {

            final String errorMessage = "SQL Server only supports holdability at the connection level. Please use connection.setHoldability()";

            JSQLException.makeFromDriverError(this, this, errorMessage, null, false);

        }

    }

    /**
     * createStatement(resultSetType, resultSetConcurrency) with holdability
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws JSQLException {

        checkHoldability(resultSetHoldability);

        return createStatement(resultSetType, resultSetConcurrency);

    }

    /**
     * prepareStatement(resultSetType, resultSetConcurrency) with hold
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws JSQLException {

        checkHoldability(resultSetHoldability);

        return prepareStatement(sql, resultSetType, resultSetConcurrency);

    }

    /**
     * prepareCall(resultSetType, resultSetConcurrency) with hold
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws JSQLException {

        checkHoldability(resultSetHoldability);

        return prepareCall(sql, resultSetType, resultSetConcurrency);

    }

    /**
     * jdbc3.0 methods prepareStatement with generated keys
     * ref com.zallevia.jsql.JSQLPreparedStatement 
     */
    public PreparedStatement prepareStatement(String pSql, int pAutoGeneratedKeys) throws JSQLException {

        JSQLPreparedStatement pStmt = (JSQLPreparedStatement) prepareStatement(pSql);

        // Only RETURN_GENERATED_KEYS sets the flag; NO_GENERATED_KEYS or any other value leaves it
        // false.
        pStmt.bRequestedGeneratedKeys = (pAutoGeneratedKeys == java.sql.Statement.RETURN_GENERATED_KEYS);

        return pStmt;

    }

    /**
     * prepareStatement with generated keys
     * ref com.zallevia.jsql.JSQLPreparedStatement 
     */
    public PreparedStatement prepareStatement(String pSql, int[] pColumnIndexes) throws JSQLException {

        // A null array means no keys are requested; a non-null array must have exactly one entry,
        // and any such array turns the flag on.
        if ((pColumnIndexes != null) && (pColumnIndexes.length != 1)) {

            JSQLException.makeFromDriverError(this, this,
                    "Invalid column index array, its length must be 1", null, false);

        }

        JSQLPreparedStatement pStmt = (JSQLPreparedStatement) prepareStatement(pSql);

        pStmt.bRequestedGeneratedKeys = (pColumnIndexes != null);

        return pStmt;

    }

    /**
     * prepareStatement with generated keys
     * ref com.zallevia.jsql.JSQLPreparedStatement 
     */
    public PreparedStatement prepareStatement(String pSql, String[] pColumnNames) throws JSQLException {

        // Same rule as the column index variant: null requests nothing, otherwise exactly one
        // name.
        if ((pColumnNames != null) && (pColumnNames.length != 1)) {

            JSQLException.makeFromDriverError(this, this,
                    "Invalid column name array, its length must be 1", null, false);

        }

        JSQLPreparedStatement pStmt = (JSQLPreparedStatement) prepareStatement(pSql);

        pStmt.bRequestedGeneratedKeys = (pColumnNames != null);

        return pStmt;

    }

    /**
     * create a savepoint with a name
     */
    public Savepoint setSavepoint(String pName) throws JSQLException {

        // The label comes from JSQLSavepoint and is sent at once as SAVE TRAN; the savepoint is
        // returned only if the server accepted it.
        JSQLSavepoint savepoint = new JSQLSavepoint(this, pName);

        executeRawSql("SAVE TRAN " + savepoint.getLabel(), "setSavepoint", false);

        return savepoint;

    }

    /**
     * create a savepoint without a name
     */
    public Savepoint setSavepoint() throws JSQLException {

        JSQLSavepoint savepoint = new JSQLSavepoint(this, null);

        executeRawSql("SAVE TRAN " + savepoint.getLabel(), "setSavepoint", false);

        return savepoint;

    }

    /**
     * not supported by SQL Server
     */
    public void releaseSavepoint(Savepoint savepoint) throws JSQLException {

        // Always refused, since the driver sends no statement for releasing a savepoint.
        throw Util.notSupportedBySQLServer("releaseSavepoint");

    }

    /**
     * call rollback at a savepoint
     */
    public void rollback(Savepoint savepoint) throws JSQLException {

        // The cast means only savepoints created by this driver are accepted.
        executeRawSql("ROLLBACK TRAN " + ((JSQLSavepoint) savepoint).getLabel(), "rollbackSavepoint", false);

    }

    /**
     * returns the connection holdability state
     */
    public int getHoldability() throws JSQLException {

        return holdability;

    }

    //default holdability

    private int holdability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;

    /**
     * sets the cursor close on commit option for the connection
     */
    public void setHoldability(int holdability) throws JSQLException {

        // No SQL is sent when the level is unchanged; HOLD_CURSORS_OVER_COMMIT maps to
        // CURSOR_CLOSE_ON_COMMIT OFF and any other value to ON, and the field changes only after
        // the server accepts the batch.
        if (holdability == this.holdability)
            return;

        String sql;

        String prefix = "SET CURSOR_CLOSE_ON_COMMIT ";

        if (holdability == java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT)
            sql = prefix + "OFF";
        else sql = prefix + "ON";

        executeRawSql(sql, "setHoldability", false);

        this.holdability = holdability;

    }

    /**
     * Returns null for legacy TDS, for SQL without parameters or with more than one LONGVARCHAR
     * parameter, telling the caller to run without a server handle. Otherwise the pool is searched
     * first; a new sp_prepare handle is cached only when reuse was asked for, pooling is enabled
     * and the pool is not full.
     */
    public PreparedStatementHandle getPreparedStatementHandle(
            String pSql, Parameter[] pCachedParameters, boolean pReuseCache) throws JSQLException {

        if (tdsVersion < 112) return null;

        if (disableStatementPooling) pReuseCache = false;

        // The pool lookup happens even with pooling disabled, so handles cached earlier are still
        // returned.
        PreparedStatementHandle handle = prepStmtPool.getHandle(this, pSql, pCachedParameters);

        if (handle != null) return handle;

        if (prepStmtPool.isFull()) pReuseCache = false;

        int noAllowedLongs = 1;

        int argumentCount = pCachedParameters.length;

        if (argumentCount == 0) return null;

        //don't prepare anything with two longs
        int longsFound = 0;

        for (int i = 0; i < argumentCount; i++) {

            if (pCachedParameters[i].nType == java.sql.Types.LONGVARCHAR)
                longsFound += 1;

        }

        if (longsFound > noAllowedLongs) return null;

        //pre prepare to get the SQL SERVER handle to use with calls to this SQL statement
        int statementHandle = prePrepare(pSql, pCachedParameters);

        // A handle of 0 counts as failure and is reported as no prepared handle for the statement.
        if (statementHandle != 0) {

            PreparedStatementHandle newHandle = new PreparedStatementHandle(this, statementHandle, pSql, pCachedParameters);

            if (pReuseCache) {

                prepStmtPool.cacheStatement(newHandle);
            }

            return newHandle;

        }

        JSQLException.makeFromDriverError(this, this,
                "No prepared handle for statement:" + pSql, null, true);

        return null;

    }

    public int prePrepare(String pSql, Parameter[] pCachedParameters) throws JSQLException {

        StringBuffer parameterDefinitions = buildParamTypeDefinitions(pCachedParameters);

        char[] pSqlWithParametersChecked = replaceParameterMarkers(pSql);

        appendShort((short) 10); //sp_prepare

        bufferAppendString("sp_prepare");

        appendByte((byte) 0); //statement options

        appendByte((byte) 0x0);

        appendIntParam(
                null, 0, false, true);

        String parameterDefString = new String(parameterDefinitions);

        if (parameterDefString.length() > DataTypes.SHORT_STRING_MAX_SIZE)
            appendNTextParam(
                    null, parameterDefString, false);
        else
            appendNVarCharParam(
                    null, parameterDefString, false);

        if (pSqlWithParametersChecked.length > DataTypes.SHORT_STRING_MAX_SIZE)
            appendNTextParam(
                    null, new String(pSqlWithParametersChecked), false);
        else
            appendNVarCharParam(
                    null, new String(pSqlWithParametersChecked), false);

        appendIntParam(
                null, 1, false, false);

        sendAndReceive(DBComms.PKT_RPC, 0, false);

        //get returned value

        int nReturnedValueCount = 1;

        // The handle is read from the return-value token in the reply, using the shared first
        // requestor.
        requestors[0].setType(DBComms.TOKEN_RETURN_VALUE);

        StreamPacket pReplyPacket = processPackets(this, requestors, nReturnedValueCount, "retrieve prepared statement handle", false);

        if (!(pReplyPacket instanceof StreamRetValue))
            JSQLException.makeFromDriverError(this, this, "Cannot retrieve handle for prepared statement", null, true);

        StreamRetValue pRet = (StreamRetValue) pReplyPacket;

        // The handle arrives as four little-endian bytes; for example 01 00 00 00 gives 1 and 00
        // 01 00 00 gives 256.
        return (pRet.bData[0] & 0xff)
                + ((pRet.bData[1] & 0xff) << 8)
                + ((pRet.bData[2] & 0xff) << 16)
                + ((pRet.bData[3] & 0xff) << 24);

    }

    /**
     * builds the parameter declaration list (@P0 type, @P1 type, ...) for sp_prepare
     */
    public StringBuffer buildParamTypeDefinitions(Parameter[] pParameterSet) throws JSQLException {

        // Example: an INTEGER and a VARCHAR holding abc, without asciiStringParameters, give @P0
        // int,@P1 nvarchar(4000).
        StringBuffer definitionString = new StringBuffer();

        int argumentCount = pParameterSet.length;

        char[] parameterNameString = new char[10];

        for (int index = 0; index < (argumentCount); index++) {

            if (index > 0) {

                definitionString.append(',');

            }

            int jdbcType = pParameterSet[index].nType;

            int nameLength = writeParamName(index, parameterNameString);

            for (int i = 0; i < nameLength; i++) {

                definitionString.append(parameterNameString[i]);

            }

            definitionString.append(' ');

            switch (jdbcType) {

                case java.sql.Types.BIT:
                case java.sql.Types.BOOLEAN:

                    definitionString.append("bit");

                    break;

                case java.sql.Types.TINYINT:

                    definitionString.append("tinyint");

                    break;

                case java.sql.Types.BIGINT:

                    // BIGINT is declared as a whole-number decimal at the connection's precision,
                    // 28 or 38 digits, so for example decimal(38,0) after a 2005-era login.
                    definitionString.append("decimal(" + maxDecimalPrecision + ",0)");

                    break;

                case java.sql.Types.LONGVARBINARY:

                    definitionString.append("image");

                    // wasPreparedLong marks each parameter declared as image, text or ntext.
                    pParameterSet[index].wasPreparedLong = true;

                    break;

                case java.sql.Types.BINARY:

                    // 8000 bytes is the cut-over: larger binary values are declared image, smaller
                    // or null ones varbinary(8000).
                    if (pParameterSet[index].byteArrayValue != null
                            && pParameterSet[index].byteArrayValue.length > 8000) {

                        definitionString.append("image");

                        pParameterSet[index].wasPreparedLong = true;

                    } else {

                        definitionString.append("varbinary(8000)");

                    }

                    break;

                case java.sql.Types.LONGVARCHAR:

                    // Streams marked ASCII, or any long string when asciiStringParameters is on,
                    // are declared text; all others are ntext.
                    if (pParameterSet[index].inputStreamReference != null && pParameterSet[index].inputStreamIsAscii)
                        definitionString.append("text");
                    else if (asciiStringParameters)
                        definitionString.append("text");
                    else
                        definitionString.append("ntext");

                    pParameterSet[index].wasPreparedLong = true;

                    break;

                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR: {

                    // The character limit doubles with asciiStringParameters, matching
                    // varchar(8000) against nvarchar(4000); strings beyond it become text or
                    // ntext.
                    int len = DataTypes.SHORT_STRING_MAX_SIZE;

                    if (asciiStringParameters)
                        len *= 2;

                    if ((pParameterSet[index].strValue != null)
                            && (pParameterSet[index].strValue.length() > len)) {

                        if (asciiStringParameters) definitionString.append("text");
                        else definitionString.append("ntext");

                        pParameterSet[index].wasPreparedLong = true;

                    } else {

                        if (asciiStringParameters) definitionString.append("varchar(8000)");
                        else definitionString.append("nvarchar(4000)");

                    }

                    break;
                }

                case java.sql.Types.DECIMAL: {

                    int scale;

                    // Without a BigDecimal value the scale defaults to 4, and a scale beyond the
                    // precision is clamped. Example: 12.345 with precision 28 gives decimal(28,3).
                    if (pParameterSet[index].bigDecimalValue == null)
                        scale = 4;
                    else
                        scale = pParameterSet[index].bigDecimalValue.scale();

                    if (scale > maxDecimalPrecision)
                        scale = maxDecimalPrecision;

                    definitionString.append("decimal("
                            + maxDecimalPrecision + "," + scale + ")");

                    break;
                }

                case java.sql.Types.INTEGER:

                    definitionString.append("int");

                    break;

                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:

                    definitionString.append("float");

                    break;

                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:

                    definitionString.append("datetime");

                    break;

                default: {

                    // 999 marks a parameter whose value was never set
                    if (jdbcType == 999) {

                        JSQLException.makeFromDriverError(this, this,
                                ("Value not set for parameter number " + (index + 1)), null, false);

                    } else {

                        // Any other JDBC type is declared nvarchar(4000).
                        definitionString.append("nvarchar(4000)");

                    }
                }
            }
        }

        return definitionString;

    }

    public char[] replaceParameterMarkers(String pSql) throws JSQLException {

        // Two passes over the SQL: the first counts the ? marks outside single quotes to size the
        // output, the second copies the text, replacing the n-th mark with @P and n counted from
        // 0.
        char[] inBuf = pSql.toCharArray();

        int inBufLength = inBuf.length;

        char[] answer = null;

        int outI = 0;

        char[] ordinalBuffer = new char[10];

        int nameLength = 0;

        boolean bInQuotedString = false;

        int questionMarkCount = 0;

        int markerExpandSize = 5;

        for (int i = 0; i < 2; i++) {
            // Pass 0 : find the number of wildcards
            // Pass 1 : create a new string

            int orderedWildcard = 0;

            //safe to create the output string at this point

            if (i > 0) {

                // Each mark is given 5 spare characters, for example ? to @P100 grows by 5.
                // Example: a = ? and b = '?' becomes a = @P0 and b = '?', using 2 of the 5 spares.
                answer = new char[inBuf.length + questionMarkCount * markerExpandSize];

            }

            for (int j = 0; j < inBufLength; j++) {

                int character = inBuf[j];

                if (character == '\'') {

                    //copy into output on pass one only

                    if (i > 0) {

                        answer[outI++] = (char) character;

                    }

                    // Each quote flips the in-string state, so a doubled quote inside a literal
                    // flips it twice and leaves it unchanged.
                    bInQuotedString = !bInQuotedString;

                } else if ((character == '?') && !bInQuotedString) {

                    if (i == 0) {

                        questionMarkCount++;

                    } else {

                        nameLength = writeParamName(orderedWildcard, ordinalBuffer);

                        for (int k = 0; k < nameLength; k++) {

                            answer[outI++] = ordinalBuffer[k];

                        }

                        orderedWildcard++; //for @P count

                    }
                } else {

                    //copy other chars on pass one only
                    if (i > 0) {

                        answer[outI++] = (char) character;

                    }
                }
            } //end inner loop
        }

        //replace the unused nulls at the end of the buffer with spaces

        int size = answer.length;

        // Spare slots left unused at the end of the output are still zero and become spaces.
        for (int i = 0; i < size; i++) {

            if (answer[i] == 0) answer[i] = ' ';

        }

        return answer;

    }

    /**
     * Unprepare a statement handle
     */
    private void unprepareStatement(int pHandle) throws JSQLException {

        // 12 is the character length of sp_unprepare, written before the name; the reply is read
        // up to a done-procedure token.
        appendShort((short) 12);

        bufferAppendString("sp_unprepare");

        appendByte((byte) 0); //statement options

        appendByte((byte) 0x0);

        appendIntParam(null, pHandle, false, false);

        sendAndReceive(DBComms.PKT_RPC, 0, false);

        requestors[0].setType(DBComms.TOKEN_DONE_PROC);

        processPackets(this, requestors, 1, "closePreparedHandle", false);

    }

    /**
     * write variable name into the string buffer
     */
    private int writeParamName(int inputParamId, char[] buffer) {

        // Writes @P and the decimal id into buffer and returns the character count; for example 7
        // gives @P7 (3), 42 gives @P42 (4) and 123 gives @P123 (5).
        buffer[0] = '@';

        buffer[1] = 'P';

        if (inputParamId < 10) {

            buffer[2] = (char) ('0' + inputParamId);

            return 3;

        } else if (inputParamId < 100) {

            // For 10 to 99 the loop finds the first multiple of ten above the id; for 42 it stops
            // at 50, writing the digits 4 and 2.
            for (int i = 2; i < 100; i++) {

                if (inputParamId < (i * 10)) {

                    buffer[2] = (char) ('0' + (i - 1));

                    buffer[3] = (char) ('0' + (inputParamId - ((i - 1) * 10)));

                    return 4;

                }
            }
        }

        // Larger ids use their decimal text; the 10-character buffers used by callers leave room
        // for 8 digits.
        String ordString = "" + inputParamId;

        ordString.getChars(0, ordString.length(), buffer, 2);

        return 2 + ordString.length();

    }

    /**
     * notify the datasource (using reflection) via its method provider
     */
    public void notifyPooledConnection(Exception e) {

        // Passes one argument: null for a normal return to the pool, or a new SQLException
        // carrying e's message. Reflective call failures are ignored, so close still completes.
        if (poolNotifyMethod != null) {

            try {

                Object[] args = new Object[1];

                if (e != null) {

                    args[0] = new SQLException(e.getMessage());

                }

                poolNotifyMethod.invoke(pooledConnection, args);

            } catch (InvocationTargetException | IllegalAccessException ignored) {

            }
        }
    }

    //connect to named instances 

    private String resolveNamedInstancePort(String hostName, String instance) throws JSQLException {

        // Sends one UDP request to the host's namedInstanceResolutionPort, waits up to 5 seconds
        // for one reply, and returns the text after tcp; up to the next semicolon; for example a
        // reply holding ;tcp;1450; gives 1450.
        DatagramSocket socket = null;

        byte[] packet = new byte[4096];

        try {

            String msg = " " + instance + "\0";

            socket = new DatagramSocket();

            byte[] buf = msg.getBytes();

            // The leading space in msg is overwritten with the byte 4, followed by the instance
            // name and a trailing zero byte.
            buf[0] = (byte) 4;

            DatagramPacket out = new DatagramPacket(buf, buf.length, InetAddress.getByName(hostName), namedInstanceResolutionPort);

            socket.send(out);

            socket.setSoTimeout(5000);

            DatagramPacket in = new DatagramPacket(packet, packet.length);

            socket.receive(in);

            // Trims the receive buffer to the bytes actually received before parsing.
            packet = java.util.Arrays.copyOf(in.getData(), in.getLength());

        } catch (Exception e) {

            JSQLException.makeFromDriverError(this, this,
                    "Failed connection to named instance [" + instance + "] [" + e.toString() + "]", "08001", false);

        } finally {

            if (socket != null) socket.close();

        }

        //convert the buffer to a string and return it

        String instanceInfo = new String(packet, 3, packet.length - 3);

        // The first three reply bytes are skipped before the text is searched.
        int tcpPortIndex = instanceInfo.indexOf("tcp;");

        if (tcpPortIndex == -1) {

            JSQLException.makeFromDriverError(this, this, "Instance ["
                    + instance + "] is not configured to listen with TCP/IP", "08001", false);

            // An instance without a tcp; entry is reported as not listening on TCP/IP.
            return null;

        }

        int startPortRead = tcpPortIndex + 4;

        int endPortRead = instanceInfo.indexOf(';', startPortRead);

        // A tcp; entry at the very end of the reply runs to the end of the text.
        if (endPortRead < 0) endPortRead = instanceInfo.length();

        instanceInfo = instanceInfo.substring(startPortRead, endPortRead);

        return instanceInfo;

    }

    private AuthenticationProxy authenticateViaProxy(String pHostName, int pPort, String pDatabase, String pApplicationName, int pTimeout) throws JSQLException {

        // Trusted authentication requires the native library to report itself enabled.
        if (!AuthenticationJNI.enabled) {

            JSQLException.makeFromDriverError(this, this, "TrustedAuthentication mode is not enabled.", "08001", false);

        }

        // Without an explicit port, one JVM-wide proxy port is obtained once from the native
        // library and released by a shutdown hook; if the library cannot be linked, 1534 is used.
        if (trustedAuthenticationPort == 0) {

            if (proxyPortForJvm == 0) {

                try {

                    proxyPortForJvm = AuthenticationJNI.getProxyPortForThisJVM();

                    Runtime.getRuntime().addShutdownHook(new Thread() {

                        public void run() {

                            AuthenticationJNI.releaseProxyPortForThisJVM(proxyPortForJvm);

                        }
                    });

                } catch (UnsatisfiedLinkError ignored) {

                    //use as a default port when the native library is missing

                    proxyPortForJvm = 1534;

                }
            }

            trustedAuthenticationPort = proxyPortForJvm;

        }

        //start proxy thread to wait for server and start authentication
        AuthenticationProxy authenticationProxy = new AuthenticationProxy();

        AuthenticationProcessor authenticationProcessor = new AuthenticationProcessor(trustedAuthenticationPort, pHostName, pPort, authenticationProxy);

        Thread t = new Thread(authenticationProcessor);

        AuthenticationProcessor.log("Starting listener on new thread:" + t.toString());

        t.setDaemon(true);

        log("Application thread: start calling database connect.." + pHostName + " " + pPort + "" + pDatabase + "]");

        String ntlmError;

        // The listener thread and the native connect are started while holding the proxy's
        // monitor; wait then gives up that monitor for at most 5 seconds.
        synchronized (authenticationProxy) {

            t.start();

            ntlmError = AuthenticationJNI.nativeConnect(pHostName, pPort, pDatabase == null ? "" : pDatabase, pApplicationName, pTimeout, trustedAuthenticationPort, "", 0);

            try {

                authenticationProxy.wait(5000);

            } catch (InterruptedException ex) {

                ntlmError = "Wait Exception:" + ex.getMessage();

            }
        }

        String error = null;

        // Error precedence: a proxy exception first, then a non-empty native error text, then a
        // missing login acknowledgement.
        if (authenticationProcessor.authenticationProxy.exception != null) {

            error = "Proxy Error:" + authenticationProcessor.authenticationProxy.exception.toString();

        } else if (ntlmError != null && ntlmError.length() > 0) {

            error = ntlmError;

        } else if (authenticationProcessor.authenticationProxy.ackPacket == null) {

            error = "Connection failed, no login ack received";

        }

        if (error != null) {

            JSQLException.makeFromDriverError(this, this, error, "08001", false);

        }

        return authenticationProcessor.authenticationProxy;

    }

    //get next unique named savepoint number

    public int getNextSavepointId() {

        // Starts from 10000, so the first id is 10001; a logical connection continues from the
        // physical connection's counter copied by clone.
        savepointCounter++;

        return savepointCounter;

    }

    // JDBC 4.x methods; those the driver does not support are refused through unsupported()

    public boolean isValid(int timeout) {

        // Runs the SELECT 0 round trip only while the connection is open.
        return bIsOpen && connectionVerifyMethod(null);

    }

    public java.sql.Blob createBlob() {

        return new DataBlob(this, null);

    }

    public java.sql.Clob createClob() {

        return new DataClob(this, null);

    }

    public java.sql.NClob createNClob() throws JSQLException {

        unsupported();

        return null;

    }

    public java.sql.SQLXML createSQLXML() {

        return new JSQLXML(null);

    }

    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws JSQLException {

        unsupported();

        return null;

    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws JSQLException {

        unsupported();

        return null;

    }

    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {

        // Client info cannot be set; both setters throw.
        throw new java.sql.SQLClientInfoException();

    }

    public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException {

        throw new java.sql.SQLClientInfoException();

    }

    public String getClientInfo(String name) {

        return null;

    }

    public Properties getClientInfo() {

        // A new empty Properties is returned on each call.
        return new Properties();

    }

    public void setSchema(String schema) throws JSQLException {

        unsupported();

    }

    public String getSchema() throws JSQLException {

        unsupported();

        return null;

    }

    public void abort(java.util.concurrent.Executor executor) throws JSQLException {

        unsupported();

    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws JSQLException {

        unsupported();

    }

    public int getNetworkTimeout() throws JSQLException {

        unsupported();

        return 0;

    }

    public <T> T unwrap(Class<T> iface) throws JSQLException {

        // Returns this object cast to iface when it implements it; otherwise reports unsupported.
        if (!iface.isInstance(this))
            unsupported();

        return iface.cast(this);

    }

    public boolean isWrapperFor(Class<?> iface) {

        return iface.isInstance(this);

    }

}
