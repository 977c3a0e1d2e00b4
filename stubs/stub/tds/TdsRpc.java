// Stand-in for the real TDS database server, which can't run here: RPC requests (sp_prepare, sp_execute,
// sp_prepexec, sp_executesql, sp_unprepare, named procedures) and EXEC statements, run on HSQLDB.
package stub.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** RPC decoding and the system procedures the driver calls. */
final class TdsRpc {

    /** a NULL parameter value of a given JDBC type */
    record Null(int jdbcType) {
    }

    /** one RPC parameter: name ("" if unnamed), OUTPUT flag, wire type and value */
    record Param(String name, boolean out, TdsReply.Col type, Object value) {
    }

    private TdsRpc() {
    }

    /** Runs every call of an RPC request (calls are separated by a 0x80 byte). */
    static void run(TdsSession s, byte[] p, TdsReply r) {
        int[] pos = {0};
        while (pos[0] < p.length) {
            int len = u16(p, pos);
            String name = new String(p, take(pos, 2 * len), 2 * len, StandardCharsets.UTF_16LE); // the driver sends no ProcID form
            // The option flags are read and dropped, so an RPC's no-metadata or recompile request
            // changes nothing here, whereas the real server acts on these flags.
            u16(p, pos); // option flags
            List<Param> params = new ArrayList<>();
            while (pos[0] < p.length && (p[pos[0]] & 0xFF) != 0x80 && (p[pos[0]] & 0xFF) != 0xFF)
                params.add(param(p, pos));
            call(s, name, params, r);
            pos[0]++;
        }
    }

    private static void call(TdsSession s, String name, List<Param> params, TdsReply r) {
        int errors = r.errors;
        String proc = name.replaceFirst("(?i)^(\\w+\\.)?(\\w*\\.)", "").toLowerCase(Locale.ROOT);
        try {
            switch (proc) {
                case "sp_prepare", "sp_prepexec" -> {
                    int h = s.nextHandle++;
                    s.prepared.put(h, new TdsSession.Prepared((String) params.get(2).value(), declared((String) params.get(1).value())));
                    if (proc.equals("sp_prepexec"))
                        execute(s, h, params.subList(3, params.size()), r);
                    r.returnStatus(0);
                    r.returnValue(params.get(0).type(), h);
                }
                case "sp_execute" -> {
                    execute(s, ((Number) params.get(0).value()).intValue(), params.subList(1, params.size()), r);
                    r.returnStatus(0);
                }
                case "sp_executesql" -> {
                    List<String> names = params.size() > 1 ? declared((String) params.get(1).value()) : List.of();
                    Map<String, Object> values = new HashMap<>();
                    for (int k = 2; k < params.size(); k++)
                        values.put((params.get(k).name().isEmpty() ? names.get(k - 2) : params.get(k).name()).toUpperCase(Locale.ROOT), params.get(k).value());
                    s.run(TSql.split((String) params.get(0).value()), r, TdsReply.DONEINPROC, values);
                    r.returnStatus(0);
                }
                case "sp_unprepare" -> {
                    s.prepared.remove(((Number) params.get(0).value()).intValue());
                    r.returnStatus(0);
                }
                case "sp_addextendedproc", "sp_dropextendedproc", "xp_jsql_xa_prepare", "xp_jsql_xa_commit", "xp_jsql_xa_rollback",
                    "xp_jsql_xa_recover", "xp_jsql_xa_forget" -> s.server.xa.call(s, proc, params, r);
                case "sp_cursoropen", "sp_cursorfetch", "sp_cursor", "sp_cursorclose" -> s.cursors.call(proc, params, r);
                default -> procedure(s, name, params, r);
            }
        } catch (SQLException e) {
            TdsSession.TdsError t = s.error(e, new TSql.Stmt(List.of()));
            r.message(true, t.number, t.state, t.severity, t.getMessage());
        } catch (TdsSession.TdsError e) {
            r.message(true, e.number, e.state, e.severity, e.getMessage());
        }
        r.done(TdsReply.DONEPROC, r.errors > errors ? TdsReply.ERROR : 0, 0, 0);
    }

    private static void execute(TdsSession s, int handle, List<Param> params, TdsReply r) {
        TdsSession.Prepared pr = s.prepared.get(handle);
        if (pr == null)
            throw new TdsSession.TdsError(8179, 16, 4, "Could not find prepared statement with handle " + handle + ".");
        Map<String, Object> values = new HashMap<>();
        // Values past the prepared declaration are silently dropped here, whereas the real server
        // rejects a call that passes more arguments than the statement declares.
        for (int k = 0; k < pr.names().size() && k < params.size(); k++)
            values.put(pr.names().get(k).toUpperCase(Locale.ROOT), params.get(k).value());
        s.run(TSql.split(pr.sql()), r, TdsReply.DONEINPROC, values);
    }

    /** parameter names of a declaration list "@P0 int,@P1 nvarchar(4000)" */
    private static List<String> declared(String decl) {
        List<String> names = new ArrayList<>();
        for (TSql.Tok t : TSql.tokens(decl == null ? "" : decl))
            if (t.kind() == TSql.K.VAR)
                names.add(t.text());
        return names;
    }

    /** A stored procedure of the embedded database, called with the RPC's parameters; OUTPUT ones come back. */
    private static void procedure(TdsSession s, String name, List<Param> params, TdsReply r) {
        // Any database or schema qualifier is cut off, so db.dbo.p runs p in the session's
        // embedded database; the real server looks the procedure up in the named database and
        // schema.
        String proc = name.replaceFirst("^.*\\.", "");
        int[] slot = slots(s, proc, params.stream().map(Param::name).toList());
        int n = 0;
        for (int k : slot)
            n = Math.max(n, k + 1);
        StringBuilder sql = new StringBuilder("CALL ").append(proc).append('(');
        for (int k = 0; k < n; k++)
            sql.append(k == 0 ? "?" : ",?");
        TSql.Stmt st = new TSql.Stmt(TSql.tokens(sql.append(')').toString()));
        try (CallableStatement cs = s.conn.prepareCall(sql.toString())) {
            boolean[] given = new boolean[n];
            for (int k : slot)
                given[k] = true;
            // Every position the RPC leaves out is bound to NULL here, whereas the real server
            // uses the parameter's declared default and raises an error when a parameter without a
            // default is missing.
            for (int k = 0; k < n; k++)
                if (!given[k])
                    cs.setNull(k + 1, Types.VARCHAR);
            for (int k = 0; k < params.size(); k++) {
                Param p = params.get(k);
                if (p.out())
                    cs.registerOutParameter(slot[k] + 1, jdbcType(p.type()));
                if (p.value() instanceof Null x) {
                    if (!p.out())
                        cs.setNull(slot[k] + 1, x.jdbcType());
                } else {
                    try {
                        cs.setObject(slot[k] + 1, p.value());
                    } catch (SQLException e) {
                        if (!p.out())
                            throw e;
                    }
                }
            }
            r.returnStatus(status(s, proc, st, cs, cs.execute(), r));
            for (int k = 0; k < params.size(); k++)
                if (params.get(k).out())
                    r.returnValue(params.get(k).type(), cs.getObject(slot[k] + 1));
        } catch (SQLException e) {
            throw notFound(s, e, st, name, proc);
        }
    }

    private static RuntimeException notFound(TdsSession s, SQLException e, TSql.Stmt st, String name, String proc) {
        if ("42501".equals(e.getSQLState()) && e.getMessage().toUpperCase(Locale.ROOT).contains(": " + proc.toUpperCase(Locale.ROOT)))
            return new TdsSession.TdsError(2812, 16, 62, "Could not find stored procedure '" + name + "'.");
        return s.error(e, st);
    }

    /** position of each argument: by name ("@x") in the procedure's parameter list, else in order */
    private static int[] slots(TdsSession s, String proc, List<String> names) {
        int[] slot = new int[names.size()];
        List<String> formal = new ArrayList<>();
        if (names.stream().anyMatch(x -> !x.isEmpty())) {
            try (ResultSet rs = s.conn.getMetaData().getProcedureColumns(null, null, proc.toUpperCase(Locale.ROOT), null)) {
                while (rs.next())
                    formal.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            } catch (SQLException e) {
                // unknown procedure: the CALL reports it
            }
        }
        for (int k = 0, next = 0; k < slot.length; k++) {
            int at = names.get(k).isEmpty() ? -1 : formal.indexOf(names.get(k).substring(1).toUpperCase(Locale.ROOT));
            slot[k] = at >= 0 ? at : next;
            next = Math.max(next, slot[k]) + 1;
        }
        return slot;
    }

    /**
     * Sends the results of an executed CALL and returns the return status: 0 for a procedure; the value of
     * an embedded function that returns an integer (T-SQL's RETURN n), e.g. for {? = call f(?)}.
     */
    private static int status(TdsSession s, String proc, TSql.Stmt sql, java.sql.Statement st, boolean isResult, TdsReply r) throws SQLException {
        int status = 0;
        try (ResultSet fn = s.conn.getMetaData().getFunctions(null, null, proc.toUpperCase(Locale.ROOT))) {
            if (isResult && fn.next()) {
                try (ResultSet rs = st.getResultSet()) {
                    if (rs.next() && rs.getObject(1) instanceof Number n)
                        status = n.intValue();
                }
                isResult = st.getMoreResults();
            }
        }
        results(s, sql, st, isResult, r, TdsReply.DONEINPROC);
        return status;
    }

    private static void results(TdsSession s, TSql.Stmt sql, java.sql.Statement st, boolean isResult, TdsReply r, int doneToken) throws SQLException {
        while (true) {
            if (isResult) {
                try (ResultSet rs = st.getResultSet()) {
                    TdsReply.Col[] cols = TdsReply.columns(rs.getMetaData(), s.labels(sql));
                    r.colMetadata(cols);
                    r.done(doneToken, TdsReply.COUNT, TdsReply.CMD_SELECT, r.rows(rs, cols));
                }
            } else if (st.getUpdateCount() < 0) {
                return;
            } else {
                // HSQLDB reports one count for the whole CALL (0: it does not add up the rows the body changed)
                r.done(doneToken, TdsReply.COUNT, 0, st.getUpdateCount());
            }
            isResult = st.getMoreResults();
        }
    }

    /** {@code EXEC name arg, @name = arg, ...} in a SQL batch: the procedure with literal arguments. */
    static void exec(TdsSession s, TSql.Stmt st, TdsReply r, Map<String, Object> params) throws SQLException {
        List<TSql.Tok> toks = st.toks();
        List<TSql.Tok> w = st.words();
        // "exec @rc = proc ..." / "exec ? = proc ...": the return status has nowhere to go in a batch
        int k = toks.indexOf(w.get(w.size() > 3 && w.get(2).is("=") ? 3 : 1));
        StringBuilder name = new StringBuilder();
        while (k < toks.size() && (toks.get(k).kind() == TSql.K.WORD || toks.get(k).kind() == TSql.K.QIDENT || toks.get(k).is(".")))
            name.append(toks.get(k++).text());
        // arguments split at top-level commas; "@name =" prefixes name them
        List<String> names = new ArrayList<>();
        List<List<TSql.Tok>> args = new ArrayList<>();
        List<TSql.Tok> cur = null;
        for (int depth = 0; k < toks.size(); k++) {
            TSql.Tok t = toks.get(k);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (cur == null && t.kind() != TSql.K.BLANK) {
                cur = new ArrayList<>();
                args.add(cur);
                names.add("");
                if (t.kind() == TSql.K.VAR && nextIs(toks, k + 1, "=")) {
                    names.set(names.size() - 1, t.text());
                    while (!toks.get(k).is("=")) k++;
                    continue;
                }
            }
            if (depth == 0 && t.is(","))
                cur = null;
            else if (cur != null && !t.is("OUTPUT") && !t.is("OUT"))
                cur.add(t);
        }
        String proc = name.toString().replaceFirst("^.*\\.", "");
        int[] slot = slots(s, proc, names);
        String[] values = new String[java.util.Arrays.stream(slot).max().orElse(-1) + 1];
        int[] arg = new int[values.length];
        java.util.Arrays.fill(arg, -1);
        for (int a = 0; a < slot.length; a++)
            arg[slot[a]] = a;
        // parameters of a prepared EXEC (sp_execute of "exec p @P0") are bound in the order they appear
        List<String> used = new ArrayList<>();
        // As for RPC calls, a position the EXEC names no argument for becomes a literal NULL
        // rather than the procedure's default, and no missing-parameter error is raised as the
        // real server would.
        for (int a = 0; a < values.length; a++)
            values[a] = arg[a] < 0 ? "NULL" : TSql.hsql(new TSql.Stmt(args.get(arg[a])), v -> s.var(v, params), used);
        String sql = "CALL " + proc + "(" + String.join(", ", values) + ")";
        try (java.sql.PreparedStatement cs = s.conn.prepareStatement(sql)) {
            s.bind(cs, used, params);
            r.returnStatus(status(s, proc, st, cs, cs.execute(), r));
        } catch (SQLException e) {
            throw notFound(s, e, st, name.toString(), proc);
        }
        r.done(TdsReply.DONEPROC, 0, 0, 0);
    }

    private static boolean nextIs(List<TSql.Tok> toks, int k, String word) {
        k = TSql.skip(toks, k);
        return k < toks.size() && toks.get(k).is(word);
    }

    // ---------------------------------------------------------------- parameter decoding

    private static int take(int[] pos, int n) {
        int at = pos[0];
        pos[0] += n;
        return at;
    }

    private static int u8(byte[] p, int[] pos) {
        return p[pos[0]++] & 0xFF;
    }

    private static int u16(byte[] p, int[] pos) {
        return u8(p, pos) | u8(p, pos) << 8;
    }

    private static long le(byte[] p, int[] pos, int n) {
        long v = 0;
        for (int k = 0; k < n; k++)
            v |= (long) u8(p, pos) << (8 * k);
        return n < 8 ? v << (64 - 8 * n) >> (64 - 8 * n) : v;
    }

    private static Param param(byte[] p, int[] pos) {
        int nameLen = u8(p, pos);
        String name = new String(p, take(pos, 2 * nameLen), 2 * nameLen, StandardCharsets.UTF_16LE);
        boolean out = (u8(p, pos) & 1) != 0;
        int type = u8(p, pos);
        TdsReply.Col c = new TdsReply.Col(type, 0);
        int len;
        switch (type) {
            case 0x30, 0x32 -> c.maxLen = len = 1;
            case 0x34 -> c.maxLen = len = 2;
            case 0x38, 0x3B, 0x7A, 0x3A -> c.maxLen = len = 4;
            case 0x7F, 0x3E, 0x3C, 0x3D -> c.maxLen = len = 8;
            case 0x26, 0x68, 0x6D, 0x6E, 0x6F, 0x24 -> {
                c.maxLen = u8(p, pos);
                len = u8(p, pos);
            }
            case 0x6A, 0x6C -> {
                c.maxLen = u8(p, pos);
                c.precision = u8(p, pos);
                c.scale = u8(p, pos);
                len = u8(p, pos);
            }
            case 0xE7, 0xEF, 0xA7, 0xAF -> {
                c.maxLen = u16(p, pos);
                take(pos, 5);
                len = u16(p, pos);
                len = len == 0xFFFF ? -1 : len;
            }
            case 0xA5, 0xAD -> {
                c.maxLen = u16(p, pos);
                len = u16(p, pos);
                len = len == 0xFFFF ? -1 : len;
            }
            case 0x23, 0x63, 0x22 -> {
                c.maxLen = (int) le(p, pos, 4);
                if (type != 0x22)
                    take(pos, 5);
                len = (int) le(p, pos, 4);
            }
            default -> throw new TdsSession.TdsError(8009, 16, "The incoming RPC request has an unsupported parameter type 0x" + Integer.toHexString(type) + ".");
        }
        boolean nullable = Set.of(0x26, 0x68, 0x6D, 0x6E, 0x6F, 0x24, 0x6A, 0x6C).contains(type);
        c.jdbcType = jdbcType(c);
        if (len < 0 || len == 0 && nullable)
            return new Param(name, out, c, new Null(c.jdbcType));
        int at = take(pos, len);
        int[] v = {at};
        Object value = switch (type) {
            case 0x30 -> u8(p, v);
            case 0x32, 0x68 -> p[at] != 0;
            case 0x34, 0x38, 0x7F, 0x26 -> len == 1 ? (Object) u8(p, v) : len == 8 ? (Object) le(p, v, 8) : (Object) (int) le(p, v, len);
            case 0x3B, 0x3E, 0x6D -> len == 4 ? (double) Float.intBitsToFloat((int) le(p, v, 4)) : Double.longBitsToDouble(le(p, v, 8));
            case 0x3C, 0x7A, 0x6E -> BigDecimal.valueOf(len == 4 ? le(p, v, 4) : le(p, v, 4) << 32 | le(p, v, 4) & 0xFFFFFFFFL, 4);
            case 0x3D, 0x3A, 0x6F -> {
                long days = len == 4 ? le(p, v, 2) & 0xFFFF : le(p, v, 4);
                long ticks = len == 4 ? (le(p, v, 2) & 0xFFFF) * 60 * 300 : le(p, v, 4) & 0xFFFFFFFFL;
                yield Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(days).plusNanos(Math.round(ticks * 1_000_000_000.0 / 300 / 1_000_000) * 1_000_000));
            }
            case 0x6A, 0x6C -> {
                byte[] be = new byte[len];
                for (int k = 1; k < len; k++)
                    be[len - k] = p[at + k];
                BigInteger un = new BigInteger(1, be);
                yield new BigDecimal(p[at] == 0 ? un.negate() : un, c.scale);
            }
            case 0x24 -> {
                int[] o = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
                java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16);
                for (int k : o)
                    b.put(p[at + k]);
                yield new java.util.UUID(b.getLong(0), b.getLong(8));
            }
            case 0xE7, 0xEF, 0x63 -> new String(p, at, len, StandardCharsets.UTF_16LE);
            // Single-byte character values are always decoded as ISO-8859-1 here, ignoring the
            // collation bytes skipped above, whereas the real server decodes them by the code page
            // of the parameter's collation.
            case 0xA7, 0xAF, 0x23 -> new String(p, at, len, StandardCharsets.ISO_8859_1);
            default -> java.util.Arrays.copyOfRange(p, at, at + len);
        };
        return new Param(name, out, c, value);
    }

    static int jdbcType(TdsReply.Col c) {
        return switch (c.type) {
            case 0x30 -> Types.TINYINT;
            case 0x34 -> Types.SMALLINT;
            case 0x38 -> Types.INTEGER;
            case 0x7F -> Types.BIGINT;
            case 0x26 -> c.maxLen == 1 ? Types.TINYINT : c.maxLen == 2 ? Types.SMALLINT : c.maxLen == 8 ? Types.BIGINT : Types.INTEGER;
            case 0x32, 0x68 -> Types.BOOLEAN;
            case 0x3B, 0x3E, 0x6D -> Types.DOUBLE;
            case 0x3C, 0x7A, 0x6E, 0x6A, 0x6C -> Types.DECIMAL;
            case 0x3D, 0x3A, 0x6F -> Types.TIMESTAMP;
            case 0x24 -> Types.BINARY;
            case 0xA5, 0xAD, 0x22 -> Types.VARBINARY;
            default -> Types.VARCHAR;
        };
    }
}
