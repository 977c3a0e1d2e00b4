// Stand-in for the real TDS database server, which can't run here: one client connection (login, SQL
// batches, RPC, attention), with its T-SQL session state mapped onto HSQLDB connections.
package stub.tds;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A TDS session: reads requests, runs them on a worker thread, answers attention while busy. */
class TdsSession implements Runnable {

    /** A server error: number, class and text as the real server sends them. */
    static final class TdsError extends RuntimeException {
        final int number, severity, state;

        TdsError(int number, int severity, String message) {
            this(number, severity, 1, message);
        }

        TdsError(int number, int severity, int state, String message) {
            super(message);
            this.number = number;
            this.severity = severity;
            this.state = state;
        }

        /** compile-time and fatal errors end the batch; the others end only the statement */
        boolean abortsBatch() {
            return Set.of(102, 137, 156, 195, 207, 208, 1205).contains(number);
        }
    }

    final TdsServer server;
    final int spid;
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private final ExecutorService worker;

    String login = "", appName = "", database;
    /** one embedded connection per database the session has used; {@code conn} is the current one */
    private final Map<String, Connection> conns = new HashMap<>();
    Connection conn;
    private int trancount, rowcount, lastError;
    private long lastRowCount;
    private Object lastIdentity;
    private boolean implicitTx, fmtonly, nocount;
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    final Map<Integer, Prepared> prepared = new HashMap<>();
    int nextHandle = 1;
    final TdsCursors cursors = new TdsCursors(this);

    private boolean busy;
    /** logged in with the TDS 4.2 login record: replies in that form */
    private boolean legacy;
    private volatile boolean cancelled;
    private volatile Statement running;

    /** a prepared statement: its T-SQL and the declared parameter names in order */
    record Prepared(String sql, List<String> names) {
    }

    TdsSession(TdsServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.spid = server.nextSpid.getAndIncrement();
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "tds-worker-" + spid);
            t.setDaemon(true);
            return t;
        });
    }

    // ---------------------------------------------------------------- packets

    /** reads one whole message (up to the EOM packet); null at end of stream */
    byte[][] read() throws IOException {
        byte[] header = new byte[8];
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        int type = -1;
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            if (type < 0)
                type = header[0] & 0xFF;
            int len = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
            if (len < 8)
                throw new IOException("bad packet length " + len);
            byte[] b = new byte[len - 8];
            in.readFully(b);
            body.write(b, 0, b.length);
            if ((header[1] & 1) != 0)
                return new byte[][] {{(byte) type}, body.toByteArray()};
        }
    }

    /** sends one reply message in packets of at most 4096 bytes, the last one with status 1 */
    void send(byte[] payload) {
        synchronized (out) {
            try {
                int off = 0, id = 1;
                do {
                    int len = Math.min(4088, payload.length - off);
                    boolean last = off + len >= payload.length;
                    out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8),
                        (byte) (spid >> 8), (byte) spid, (byte) id++, 0});
                    out.write(payload, off, len);
                    off += len;
                } while (off < payload.length);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    @Override
    public void run() {
        try {
            byte[][] m = read();
            if (m != null && m[0][0] == 0x12) {
                int encryption = TdsSecurity.encryptionAnswer(server, TdsSecurity.encryptionAsked(m[1]));
                send(TdsSecurity.preLogin(encryption));
                if (encryption == TdsSecurity.ENCRYPT_ON) {
                    javax.net.ssl.SSLSocket tls = TdsSecurity.startTls(server.tls, socket);
                    in = new DataInputStream(tls.getInputStream());
                    out = tls.getOutputStream();
                }
                m = read();
            }
            if (m != null && server.holdLogin) { // a login held up: only an attention gets an answer
                if ((m = read()) != null && m[0][0] == 6)
                    send(attnDone());
                return;
            }
            if (m != null && m[0][0] == 0x02) {
                if (!(legacy = TdsLegacy.login(this, m[1])))
                    return;
            } else if (m == null || m[0][0] != 0x10 || !login(m[1]))
                return;
            while ((m = read()) != null) {
                byte type = m[0][0];
                byte[] payload = m[1];
                if (type == 6) {
                    attention();
                } else if (type == 1 || type == 3 || type == 0x0E) {
                    synchronized (this) {
                        busy = true;
                    }
                    worker.execute(() -> handle(type, payload));
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            // client went away
        } finally {
            close();
        }
    }

    private void handle(byte type, byte[] payload) {
        TdsReply r = legacy ? new TdsLegacy() : new TdsReply();
        try {
            if (type == 1)
                batch(new String(payload, legacy ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE), r);
            else if (type == 3)
                TdsRpc.run(this, payload, r);
            else
                server.xa.request(this, payload);
        } catch (TdsError e) {
            r.message(true, e.number, e.state, e.severity, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.message(true, 50000, 1, 16, String.valueOf(e));
        }
        byte[] reply = r.finish();
        synchronized (this) {
            busy = false;
            if (cancelled) {
                cancelled = false;
                reply = attnDone();
            }
            send(reply);
        }
    }

    private synchronized void attention() {
        if (!busy) {
            send(attnDone());
            return;
        }
        cancelled = true;
        Statement s = running;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException ignored) {
                // finished meanwhile
            }
        }
    }

    private static byte[] attnDone() {
        TdsReply r = new TdsReply();
        r.done(TdsReply.DONE, TdsReply.ATTN, 0, 0);
        return r.finish();
    }

    synchronized void close() {
        server.sessions.remove(this);
        server.xa.closed(this);
        worker.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Connection c : conns.values()) {
            try {
                c.rollback();
                c.close();
            } catch (SQLException ignored) {
                // database may be shut down already
            }
        }
        conns.clear();
    }

    // ---------------------------------------------------------------- login

    private boolean login(byte[] p) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        login = field(p, b, 40);
        appName = field(p, b, 48);
        String db = field(p, b, 68);
        byte[] pw = new byte[2 * (b.getShort(46) & 0xFFFF)];
        for (int i = 0; i < pw.length; i++) {
            int x = p[(b.getShort(44) & 0xFFFF) + i] & 0xFF;
            pw[i] = (byte) (((x << 4 | x >> 4) & 0xFF) ^ 0x5A);
        }
        TdsReply r = new TdsReply();
        boolean ok = false;
        // Credentials are checked against the single user and password configured on the server
        // object, with the user name compared without regard to case; the real server checks them
        // against its own set of logins.
        if ((p[25] & 0x80) != 0 ? !TdsLegacy.osUserLogin(this, p) && !TdsSecurity.ntlm(this, p)
            : !login.equalsIgnoreCase(server.user) || !server.password.equals(new String(pw, StandardCharsets.UTF_16LE))) {
            r.message(true, 18456, 1, 14, "Login failed for user '" + login + "'.");
        } else if ((database = db.isEmpty() ? server.databases.values().iterator().next() : server.databaseName(db)) == null) {
            r.message(true, 4060, 1, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
        } else {
            try {
                conn = connection(database);
                r.envChange(1, database, "master");
                // The packet size is always announced as 4096, and send always cuts replies into
                // 4096-byte packets, whatever size the client's login asked for; the real server
                // uses the size the client requests.
                r.envChange(4, "4096", "4096");
                r.loginAck("TDS stand-in");
                ok = true;
            } catch (SQLException e) {
                r.message(true, 4060, 1, 11, "Cannot open database \"" + db + "\" requested by the login. " + e.getMessage());
            }
        }
        send(r.finish());
        return ok;
    }

    private static String field(byte[] p, java.nio.ByteBuffer b, int at) {
        return new String(p, b.getShort(at) & 0xFFFF, 2 * (b.getShort(at + 2) & 0xFFFF), StandardCharsets.UTF_16LE);
    }

    Connection connection(String db) throws SQLException {
        Connection c = conns.get(db);
        if (c == null) {
            c = server.openDatabase(db);
            conns.put(db, c);
        }
        if (c.getAutoCommit() != (trancount == 0))
            c.setAutoCommit(trancount == 0);
        return c;
    }

    // ---------------------------------------------------------------- SQL batches

    void batch(String sql, TdsReply r) {
        run(TSql.split(sql), r, TdsReply.DONE, Map.of());
    }

    /** Runs statements; errors end the statement (or the batch for compile-type errors). */
    void run(List<TSql.Stmt> stmts, TdsReply r, int doneToken, Map<String, Object> params) {
        for (int i = 0; i < stmts.size() && !cancelled; i++) {
            try {
                i = exec(stmts, i, r, doneToken, params);
            } catch (TdsError e) {
                lastError = e.number;
                r.message(true, e.number, e.state, e.severity, e.getMessage());
                r.done(doneToken, 0, 0, 0);
                if (e.abortsBatch())
                    return;
                i = end(stmts, i);
            }
        }
    }

    /** index of the last statement that belongs to the one at k (an IF takes its body and ELSE part) */
    private static int end(List<TSql.Stmt> s, int k) {
        if (k >= s.size() || !s.get(k).first().equals("IF"))
            return k;
        int b = end(s, k + 1);
        return b + 1 < s.size() && s.get(b + 1).first().equals("ELSE") ? end(s, b + 2) : b;
    }

    private int exec(List<TSql.Stmt> stmts, int i, TdsReply r, int doneToken, Map<String, Object> params) {
        TSql.Stmt st = stmts.get(i);
        List<TSql.Tok> w = st.words();
        String second = w.size() > 1 ? w.get(1).up() : "";
        try {
            if (TdsCatalog.run(this, st, r, doneToken, params)) // catalog procedures, sysdatabases, sysusers
                return i;
            switch (st.first()) {
                case "IF" -> {
                    if (i + 1 >= stmts.size())
                        throw new TdsError(102, 15, "Incorrect syntax near '" + w.get(w.size() - 1).text() + "'.");
                    int body = end(stmts, i + 1);
                    boolean hasElse = body + 1 < stmts.size() && stmts.get(body + 1).first().equals("ELSE");
                    if (condition(new TSql.Stmt(st.toks().subList(st.toks().indexOf(w.get(0)) + 1, st.toks().size())), params)) {
                        run(stmts.subList(i + 1, body + 1), r, doneToken, params);
                        return hasElse ? end(stmts, body + 2) : body;
                    }
                    if (hasElse)
                        run(stmts.subList(body + 2, end(stmts, body + 2) + 1), r, doneToken, params);
                    return hasElse ? end(stmts, body + 2) : body;
                }
                case "ELSE" -> throw new TdsError(156, 15, "Incorrect syntax near the keyword 'ELSE'.");
                case "BEGIN" -> {
                    if (Set.of("TRAN", "TRANSACTION", "DISTRIBUTED").contains(second)) {
                        begin();
                    } else {
                        String text = st.text();
                        run(TSql.split(text.substring(5, text.length() - 3)), r, doneToken, params);
                    }
                }
                case "COMMIT" -> commit();
                case "ROLLBACK" -> rollback(w.size() > 2 ? unquote(w.get(2).text()) : null);
                case "SAVE" -> save(w.size() > 2 ? unquote(w.get(2).text()) : "");
                case "SET" -> set(w, params);
                case "USE" -> use(w.size() > 1 ? unquote(w.get(1).text()) : "", r);
                case "PRINT" -> r.message(false, 0, 1, 0, String.valueOf(value(st, 1, params)));
                case "WAITFOR" -> waitFor(w);
                // DECLARE is accepted and dropped, so variables exist here only as passed-in
                // parameters, and a later SET @name fails in set with error 137; the real server
                // creates the variable so it can be assigned.
                case "DECLARE", "RETURN" -> { }
                case "GRANT" -> { } // the one login owns every object, so a grant changes nothing here
                case "EXEC", "EXECUTE" -> TdsRpc.exec(this, st, r, params);
                default -> {
                    if (!cursors.text(st, r, doneToken, params))
                        statement(st, r, doneToken, params);
                }
            }
        } catch (SQLException e) {
            throw error(e, st);
        }
        return i;
    }

    private static String unquote(String s) {
        return s.startsWith("[") || s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** the value of the statement's words from index k on, evaluated by the embedded database */
    private Object value(TSql.Stmt st, int k, Map<String, Object> params) throws SQLException {
        List<TSql.Tok> toks = st.toks();
        return eval("", new TSql.Stmt(toks.subList(toks.indexOf(st.words().get(k)), toks.size())), "", params);
    }

    private boolean condition(TSql.Stmt cond, Map<String, Object> params) throws SQLException {
        return Integer.valueOf(1).equals(eval("CASE WHEN ", cond, " THEN 1 ELSE 0 END", params));
    }

    /** SELECT before + expr + after on the embedded database: the first column of its first row */
    private Object eval(String before, TSql.Stmt expr, String after, Map<String, Object> params) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + before + TSql.hsql(expr, v -> var(v, params), names) + after)) {
            bind(ps, names, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** SQL text for a variable: parameters and session globals as '?' (typed), constants as literals, anything else unknown */
    String var(String name, Map<String, Object> params) {
        if (params.containsKey(name.toUpperCase(Locale.ROOT)))
            return "?";
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "@@TRANCOUNT", "@@ROWCOUNT", "@@ERROR", "@@SPID" -> "CAST(? AS INT)";
            case "@@IDENTITY" -> "CAST(? AS NUMERIC(38,0))";
            case "@@LOGIN", "@@DBNAME", "@@APPNAME" -> "CAST(? AS VARCHAR(128))";
            case "@@VERSION" -> "'TDS stand-in 8.0 (HSQLDB 2.7.4)'";
            case "@@SERVERNAME" -> "'" + TdsReply.SERVER + "'";
            default -> null;
        };
    }

    /** the value of a parameter, else of the session global {@link #var} made a '?' */
    private Object lookup(String name, Map<String, Object> params) {
        String n = name.toUpperCase(Locale.ROOT);
        if (params.containsKey(n))
            return params.get(n);
        return switch (n) {
            case "@@TRANCOUNT" -> trancount;
            // @@ROWCOUNT changes only when statement runs something on the embedded database, so
            // SET, USE, PRINT, BEGIN TRAN and COMMIT leave it as it was; the real server resets it
            // to 0 after those statements.
            case "@@ROWCOUNT" -> lastRowCount;
            // @@ERROR keeps the number of the last error until another error replaces it; the real
            // server sets it back to 0 after each statement that succeeds.
            case "@@ERROR" -> lastError;
            case "@@SPID" -> spid;
            case "@@IDENTITY" -> lastIdentity == null ? new TdsRpc.Null(java.sql.Types.NUMERIC) : lastIdentity;
            case "@@LOGIN" -> login;
            case "@@DBNAME" -> database;
            default -> appName;
        };
    }

    /** binds the '?' of a statement made by {@link TSql#hsql} with {@link #var}, in the order of their names */
    void bind(PreparedStatement ps, List<String> names, Map<String, Object> params) throws SQLException {
        bind(ps, names.stream().map(n -> lookup(n, params)).toList());
    }

    static void bind(PreparedStatement ps, List<?> values) throws SQLException {
        for (int k = 0; k < values.size(); k++) {
            Object v = values.get(k);
            if (v instanceof TdsRpc.Null n)
                ps.setNull(k + 1, n.jdbcType());
            else
                ps.setObject(k + 1, v);
        }
    }

    // ---------------------------------------------------------------- plain statements

    private static final Map<String, Integer> COMMANDS = Map.of("SELECT", TdsReply.CMD_SELECT, "INSERT", TdsReply.CMD_INSERT,
        "UPDATE", TdsReply.CMD_UPDATE, "DELETE", TdsReply.CMD_DELETE, "MERGE", TdsReply.CMD_UPDATE);

    /** A statement for the embedded database; its results become COLMETADATA/ROW/DONE tokens. */
    void statement(TSql.Stmt st, TdsReply r, int doneToken, Map<String, Object> params) throws SQLException {
        String first = st.first();
        if (implicitTx && trancount == 0 && !first.equals("WITH") || fmtonly && !first.equals("SELECT")) {
            if (fmtonly)
                return;
            begin();
        }
        List<String> names = new ArrayList<>();
        String sql = TSql.hsql(st, v -> var(v, params), names);
        java.util.function.UnaryOperator<String> labels = labels(st);
        boolean insert = first.equals("INSERT");
        try (PreparedStatement ps = insert ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql)) {
            bind(ps, names, params);
            if (rowcount > 0)
                ps.setMaxRows(rowcount);
            running = ps;
            boolean isResult = ps.execute();
            if (insert) {
                lastIdentity = null;
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    while (keys.next())
                        lastIdentity = keys.getObject(1);
                } catch (SQLException e) {
                    // HSQLDB: a table without an identity column may have no key result at all
                }
            }
            while (true) {
                if (isResult) {
                    try (ResultSet rs = ps.getResultSet()) {
                        TdsReply.Col[] cols = TdsReply.columns(rs.getMetaData(), labels);
                        r.colMetadata(cols);
                        lastRowCount = fmtonly ? 0 : r.rows(rs, cols);
                        // The count bit here depends only on FMTONLY, so with NOCOUNT ON a SELECT
                        // still reports its row count; the real server leaves the count out for
                        // every statement.
                        r.done(doneToken, fmtonly ? 0 : TdsReply.COUNT, TdsReply.CMD_SELECT, lastRowCount);
                    }
                } else {
                    int n = ps.getUpdateCount();
                    if (n < 0)
                        break;
                    lastRowCount = n;
                    Integer cmd = COMMANDS.get(first);
                    if (cmd != null)
                        r.done(doneToken, nocount ? 0 : TdsReply.COUNT, cmd, n);
                }
                isResult = ps.getMoreResults();
            }
        } finally {
            running = null;
        }
    }

    /**
     * Result column names as SQL Server gives them: as written in this statement (or where the name was
     * first used, e.g. its CREATE TABLE) rather than upper case, and "" for an unnamed expression.
     */
    java.util.function.UnaryOperator<String> labels(TSql.Stmt st) {
        Map<String, String> local = new HashMap<>();
        TSql.learnNames(st.toks(), local);
        local.forEach(server.spellings::putIfAbsent);
        Set<String> quoted = new java.util.HashSet<>();
        for (TSql.Tok t : st.toks())
            if (t.kind() == TSql.K.STR || t.kind() == TSql.K.QIDENT && t.text().startsWith("\""))
                quoted.add(t.text().substring(1, t.text().length() - 1));
        return label -> quoted.contains(label) ? label : local.getOrDefault(label,
            server.spellings.getOrDefault(label, label.matches("C\\d+") ? "" : label));
    }

    // ---------------------------------------------------------------- session commands

    private void begin() throws SQLException {
        if (trancount++ == 0)
            for (Connection c : conns.values())
                c.setAutoCommit(false);
    }

    private void commit() throws SQLException {
        if (trancount == 0)
            throw new TdsError(3902, 16, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        if (--trancount == 0) {
            for (Connection c : conns.values()) {
                c.commit();
                c.setAutoCommit(true);
            }
            savepoints.clear();
        }
    }

    private void rollback(String name) throws SQLException {
        if (trancount == 0)
            throw new TdsError(3903, 16, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        Savepoint sp = name == null ? null : savepoints.get(name);
        // A name that matches no savepoint rolls back the whole transaction here; the real server
        // does that only for the transaction's own name and raises an error for a name it does not
        // know.
        if (sp != null) {
            conn.rollback(sp);
            return;
        }
        trancount = 0;
        for (Connection c : conns.values()) {
            c.rollback();
            c.setAutoCommit(true);
        }
        savepoints.clear();
    }

    private void save(String name) throws SQLException {
        if (trancount == 0)
            throw new TdsError(628, 16, "Cannot issue SAVE TRANSACTION when there is no active transaction.");
        savepoints.put(name, conn.setSavepoint(name));
    }

    private static final Map<String, Integer> LEVELS = Map.of("READ UNCOMMITTED", Connection.TRANSACTION_READ_UNCOMMITTED,
        "READ COMMITTED", Connection.TRANSACTION_READ_COMMITTED, "REPEATABLE READ", Connection.TRANSACTION_REPEATABLE_READ,
        "SERIALIZABLE", Connection.TRANSACTION_SERIALIZABLE, "SNAPSHOT", Connection.TRANSACTION_SERIALIZABLE);

    private void set(List<TSql.Tok> w, Map<String, Object> params) throws SQLException {
        if (w.size() < 2)
            throw new TdsError(102, 15, "Incorrect syntax near 'set'.");
        if (w.get(1).kind() == TSql.K.VAR)
            throw new TdsError(137, 15, "Must declare the scalar variable \"" + w.get(1).text() + "\".");
        boolean on = w.get(w.size() - 1).is("ON");
        switch (w.get(1).up()) {
            case "ROWCOUNT" -> {
                String v = w.size() > 2 ? w.get(2).text() : "0";
                Object p = params.get(v.toUpperCase(Locale.ROOT));
                rowcount = p instanceof Number n ? n.intValue() : Integer.parseInt(v);
            }
            case "FMTONLY" -> fmtonly = on;
            case "NOCOUNT" -> nocount = on;
            case "IMPLICIT_TRANSACTIONS" -> implicitTx = on;
            case "TRANSACTION" -> {
                StringBuilder level = new StringBuilder();
                for (int k = 4; k < w.size(); k++)
                    level.append(level.length() > 0 ? " " : "").append(w.get(k).up());
                Integer iso = LEVELS.get(level.toString());
                if (iso == null)
                    throw new TdsError(102, 15, "Incorrect syntax near '" + w.get(w.size() - 1).text() + "'.");
                for (Connection c : conns.values()) {
                    try {
                        c.setTransactionIsolation(iso);
                    } catch (SQLException e) {
                        // HSQLDB refuses inside a transaction; it applies to the next one
                    }
                }
            }
            default -> { } // session options without effect here (ansi_*, textsize, lock_timeout, ...)
        }
    }

    private void use(String name, TdsReply r) throws SQLException {
        String db = server.databaseName(name);
        if (db == null)
            throw new TdsError(911, 16, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
        conn = connection(db);
        r.envChange(1, db, database);
        database = db;
    }

    private void waitFor(List<TSql.Tok> w) {
        Matcher m = Pattern.compile("'(\\d+):(\\d+)(?::(\\d+))?(?:\\.(\\d+))?'").matcher(w.size() > 2 ? w.get(2).text() : "");
        // Only WAITFOR DELAY with a quoted time is understood; WAITFOR TIME, which the real server
        // accepts, ends here as a syntax error.
        if (!w.get(1).is("DELAY") || !m.matches())
            throw new TdsError(102, 15, "Incorrect syntax near 'WAITFOR'.");
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
            + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)))) * 1000 + (m.group(4) == null ? 0 : Long.parseLong(m.group(4)));
        for (long until = System.currentTimeMillis() + ms; !cancelled && System.currentTimeMillis() < until; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- errors

    private static final Pattern NAME = Pattern.compile(": ([^ ;]+)");

    /** the real server's error for an embedded-database error */
    TdsError error(SQLException e, TSql.Stmt st) {
        String state = e.getSQLState() == null ? "" : e.getSQLState(), sql = st.text();
        String msg = String.valueOf(e.getMessage()).replaceFirst(" in statement \\[.*", "");
        Matcher m = NAME.matcher(msg);
        String name = m.find() ? m.group(1) : "";
        String shown = server.spellings.getOrDefault(name, name);
        String verb = st.first();
        Matcher c = Pattern.compile("; (\\S+) table: (\\S+)(?: column: (\\S+))?").matcher(msg);
        boolean found = c.find();
        String constraint = found ? c.group(1) : "", table = found ? server.spellings.getOrDefault(c.group(2), c.group(2)) : "";
        String column = found && c.group(3) != null ? server.spellings.getOrDefault(c.group(3), c.group(3)) : "";
        if (state.equals("40001") && trancount > 0) { // the deadlock victim's transaction is rolled back
            try {
                rollback(null);
            } catch (SQLException ignored) {
                // already rolled back by the embedded database
            }
        }
        return switch (state) {
            case "42501" -> verb.equals("DROP") ? new TdsError(3701, 11, 5, "Cannot drop the table '" + shown + "', because it does not exist or you do not have permission.")
                : Pattern.compile("(?i)\\b" + Pattern.quote(name) + "\\s*\\(").matcher(sql).find() ? new TdsError(195, 15, 10, "'" + shown + "' is not a recognized built-in function name.")
                : Pattern.compile("(?i)\\b(FROM|JOIN|INTO|UPDATE|TABLE|EXISTS)\\s+(\\w+\\.)*\\[?" + Pattern.quote(name) + "\\b").matcher(sql).find()
                ? new TdsError(208, 16, "Invalid object name '" + shown + "'.") : new TdsError(207, 16, "Invalid column name '" + shown + "'.");
            case "42504" -> new TdsError(2714, 16, 6, "There is already an object named '" + shown + "' in the database.");
            case "23505" -> new TdsError(2627, 14, "Violation of " + (constraint.contains("_PK_") ? "PRIMARY KEY" : "UNIQUE KEY") + " constraint '"
                + constraint + "'. Cannot insert duplicate key in object 'dbo." + table + "'.");
            case "23502" -> new TdsError(515, 16, 2, "Cannot insert the value NULL into column '" + column + "', table '" + database + ".dbo." + table + "'; column does not allow nulls. " + verb + " fails.");
            case "23503" -> new TdsError(547, 16, 0, "The " + verb + " statement conflicted with the " + (verb.equals("DELETE") ? "REFERENCE" : "FOREIGN KEY")
                + " constraint \"" + constraint + "\". The conflict occurred in database \"" + database + "\", table \"dbo." + table + "\".");
            case "23513" -> new TdsError(547, 16, 0, "The " + verb + " statement conflicted with the CHECK constraint \"" + constraint
                + "\". The conflict occurred in database \"" + database + "\", table \"dbo." + table + "\".");
            case "22001" -> new TdsError(8152, 16, 14, "String or binary data would be truncated.");
            case "22012" -> new TdsError(8134, 16, "Divide by zero error encountered.");
            case "22003" -> new TdsError(8115, 16, 2, "Arithmetic overflow error converting expression to data type numeric.");
            case "22018" -> new TdsError(245, 16, "Conversion failed when converting the value to the column's data type (" + msg + ").");
            case "22007", "22008" -> new TdsError(241, 16, "Conversion failed when converting date and/or time from character string.");
            case "40001" -> new TdsError(1205, 13, 45, "Transaction (Process ID " + spid
                + ") was deadlocked on lock resources with another process and has been chosen as the deadlock victim. Rerun the transaction.");
            case "42561", "42562", "42563" -> new TdsError(206, 16, 2, "Operand type clash: " + msg);
            default -> state.startsWith("42") && msg.contains("unexpected") ? new TdsError(102, 15, "Incorrect syntax near '"
                + (msg.contains("end of statement") ? sql.substring(Math.max(0, sql.lastIndexOf(' ') + 1)) : shownToken(name, sql)) + "'.")
                : new TdsError(50000, 16, msg);
        };
    }

    private static String shownToken(String token, String sql) {
        int at = sql.toUpperCase(Locale.ROOT).indexOf(token.toUpperCase(Locale.ROOT));
        return at < 0 ? token : sql.substring(at, at + token.length());
    }
}
