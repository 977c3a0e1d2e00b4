// Stand-in for the real TDS database server, which can't run here: it speaks TDS 7.1 on a loopback
// port and hands the SQL to embedded in-memory HSQLDB databases (one per server and database name).
package stub.tds;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/** Listener, login settings and the embedded databases; each client connection gets a {@link TdsSession}. */
public class TdsServer implements AutoCloseable {

    private static final AtomicInteger SERVERS = new AtomicInteger();

    final String user;
    final String password;
    /** lower-case database name -> name as configured */
    final Map<String, String> databases = new LinkedHashMap<>();
    /** upper-case identifier -> spelling first seen in the SQL, to give back SQL Server style names */
    final Map<String, String> spellings = new ConcurrentHashMap<>();
    final Set<TdsSession> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Session ids only grow from 51 and are never given out again, unlike SQL Server, which reuses
     * the id of a closed session.
     */
    final AtomicInteger nextSpid = new AtomicInteger(51);
    /** extended procedures and distributed-transaction branches */
    final TdsXa xa = new TdsXa();
    private final String dbPrefix = "tds" + SERVERS.incrementAndGet() + "_";
    private final Set<String> created = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private DatagramSocket resolver;
    /** key and certificate for clients that ask for encryption in PRELOGIN; null = encryption not supported */
    public volatile SSLContext tls;
    /** while set, a login gets no answer (only an attention is answered) */
    public volatile boolean holdLogin;

    /** A server that accepts login {@code user}/{@code password}; the first database is the default one. */
    public TdsServer(String user, String password, String... databases) {
        this.user = user;
        this.password = password;
        for (String d : databases.length == 0 ? new String[] {"master"} : databases)
            this.databases.put(d.toLowerCase(Locale.ROOT), d);
        this.databases.putIfAbsent("master", "master");
    }

    /** Binds 127.0.0.1:{@code port} (0 = any free port), starts accepting and returns the bound port. */
    public int start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "tds-accept-" + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                TdsSession session = new TdsSession(this, s);
                sessions.add(session);
                if (listener.isClosed()) { // accepted while close() ran, after it closed the sessions
                    session.close();
                    break;
                }
                Thread t = new Thread(session, "tds-session-" + session.spid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /**
     * Answers named-instance requests (0x04, instance name, NUL) for {@code instance} on UDP
     * 127.0.0.1:{@code port} (0 = any free port) with this server's TCP port; returns the UDP port.
     */
    public int startInstanceResolver(int port, String instance) throws IOException {
        DatagramSocket udp = resolver = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    udp.receive(request);
                    int n = request.getLength();
                    // Only the single-instance request 0x04 for this one instance gets an answer.
                    // The SQL Server Browser service also answers the 0x02 and 0x03 requests that
                    // list every instance.
                    if (n < 2 || buf[0] != 4 || buf[n - 1] != 0 || !instance.equalsIgnoreCase(new String(buf, 1, n - 2)))
                        continue;
                    byte[] text = ("ServerName;" + TdsReply.SERVER + ";InstanceName;" + instance
                        + ";IsClustered;No;Version;8.00.2039;tcp;" + getPort() + ";;").getBytes();
                    byte[] reply = new byte[3 + text.length];
                    reply[0] = 5;
                    reply[1] = (byte) text.length;
                    reply[2] = (byte) (text.length >> 8);
                    System.arraycopy(text, 0, reply, 3, text.length);
                    udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    // closed, or a client gone
                }
            }
        }, "tds-resolver-" + udp.getLocalPort());
        t.setDaemon(true);
        t.start();
        return udp.getLocalPort();
    }

    /** Configured name of a database, or null if the server has no such database. */
    String databaseName(String name) {
        return name == null ? null : databases.get(name.toLowerCase(Locale.ROOT));
    }

    /** A new embedded connection to a configured database (created on first use). */
    Connection openDatabase(String name) throws SQLException {
        String key = name.toLowerCase(Locale.ROOT);
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + dbPrefix + key + ";sql.syntax_mss=true", "SA", "");
        if (created.add(key)) {
            try (Statement st = c.createStatement()) {
                st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
                // the server's tinyint holds 0 to 255; the embedded one is signed
                st.execute("CREATE DOMAIN UTINYINT AS SMALLINT CHECK (VALUE BETWEEN 0 AND 255)");
            }
        }
        return c;
    }

    /** Stops listening, drops every session and shuts the embedded databases down. */
    @Override
    public void close() throws IOException {
        if (listener != null)
            listener.close();
        if (resolver != null)
            resolver.close();
        for (TdsSession s : sessions)
            s.close();
        for (String key : created) {
            try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + dbPrefix + key, "SA", "");
                 Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already gone
            }
        }
        created.clear();
    }

    /**
     * {@code TdsServer [port [user [password [database...]]]]}; port 0 picks a free port. Prints the port. With
     * {@code -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=...} it encrypts for clients that ask; with
     * {@code -Dtds.instance=NAME} it answers the named-instance request for NAME on UDP 127.0.0.1:1434.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "secret";
        String[] dbs = args.length > 3 ? java.util.Arrays.copyOfRange(args, 3, args.length) : new String[] {"master", "test"};
        TdsServer server = new TdsServer(user, password, dbs);
        if (System.getProperty("javax.net.ssl.keyStore") != null)
            server.tls = SSLContext.getDefault();
        System.out.println("TDS stand-in listening on 127.0.0.1:" + server.start(port)
                + " (user " + user + ", databases " + server.databases.values() + ")");
        String instance = System.getProperty("tds.instance");
        if (instance != null)
            System.out.println("Instance " + instance + " answered on UDP 127.0.0.1:" + server.startInstanceResolver(1434, instance));
        Thread.currentThread().join();
    }
}
