// Stand-in for the real TDS database server, which can't run here: it speaks TDS 7.1 on a loopback
// port and hands the SQL to embedded in-memory HSQLDB databases (one per server and database name).
package stub.tds;

import java.io.IOException;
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
    final AtomicInteger nextSpid = new AtomicInteger(51);
    private final String dbPrefix = "tds" + SERVERS.incrementAndGet() + "_";
    private final Set<String> created = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;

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
                Thread t = new Thread(session, "tds-session-" + session.spid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed())
                    e.printStackTrace();
            }
        }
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
            }
        }
        return c;
    }

    /** Stops listening, drops every session and shuts the embedded databases down. */
    @Override
    public void close() throws IOException {
        if (listener != null)
            listener.close();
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

    /** {@code TdsServer [port [user [password [database...]]]]}; port 0 picks a free port. Prints the port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "secret";
        String[] dbs = args.length > 3 ? java.util.Arrays.copyOfRange(args, 3, args.length) : new String[] {"master", "test"};
        TdsServer server = new TdsServer(user, password, dbs);
        System.out.println("TDS stand-in listening on 127.0.0.1:" + server.start(port)
                + " (user " + user + ", databases " + server.databases.values() + ")");
        Thread.currentThread().join();
    }
}
