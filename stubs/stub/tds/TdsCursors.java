// Stand-in for the real TDS database server, which can't run here: API server cursors (sp_cursoropen,
// sp_cursorfetch, sp_cursor, sp_cursorclose) and text pointers (TEXTPTR, READTEXT, UPDATETEXT, PATINDEX) on HSQLDB.
package stub.tds;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server cursors and text pointers of one session. */
final class TdsCursors {

    private static final int SCROLL_KEYSET = 0x01, SCROLL_STATIC = 0x08, CC_READ_ONLY = 0x01, FETCH_ABSOLUTE = 0x10;
    private static final int ROW_FETCHED = 1, ROW_MISSING = 2;

    /** An open cursor: its columns (the last is ROWSTAT) and rows; an updatable one has a base table and row keys. */
    private static final class Cursor {
        TdsReply.Col[] cols;
        String table;
        /** base column of each visible column */
        String[] names;
        /** the visible columns that identify a row */
        int[] key;
        /** rows are read again at each fetch */
        boolean keyset;
        boolean updatable;
        final List<Object[]> rows = new ArrayList<>();
        int blockStart = 1, blockSize;
    }

    /** A text pointer: the column and the row (by the values of its identifying columns) it points into. */
    private record Pointer(String table, String column, String[] keys, Object[] values) {
    }

    private final TdsSession s;
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private int nextCursor = 180150001;
    private final List<Pointer> pointers = new ArrayList<>();
    private final Map<String, Integer> pointerIds = new HashMap<>();

    TdsCursors(TdsSession s) {
        this.s = s;
    }

    // ---------------------------------------------------------------- cursor procedures

    void call(String proc, List<TdsRpc.Param> p, TdsReply r) throws SQLException {
        switch (proc) {
            case "sp_cursoropen" -> {
                open(p, r); // the return status comes before the return values
                return;
            }
            case "sp_cursorfetch" -> {
                // Only the absolute fetch type is accepted in this stub, and any other ends in
                // error 16902. The real sp_cursorfetch also takes first, next, previous, last,
                // relative and other fetch types.
                if ((arg(p, 1) & FETCH_ABSOLUTE) == 0)
                    throw new TdsSession.TdsError(16902, 16, "sp_cursorfetch: The value of the parameter 'fetchtype' is invalid.");
                fetch(cursor(p), arg(p, 2), arg(p, 3), r);
            }
            case "sp_cursor" -> put(cursor(p), arg(p, 1), arg(p, 2), p.subList(Math.min(4, p.size()), p.size()), r);
            default -> cursors.remove(arg(p, 0));
        }
        r.returnStatus(0);
    }

    private static int arg(List<TdsRpc.Param> p, int k) {
        return k < p.size() && p.get(k).value() instanceof Number n ? n.intValue() : 0;
    }

    private Cursor cursor(List<TdsRpc.Param> p) {
        Cursor c = cursors.get(arg(p, 0));
        if (c == null)
            throw new TdsSession.TdsError(16916, 16, "A cursor with the name '" + arg(p, 0) + "' does not exist.");
        return c;
    }

    /** sp_cursoropen @cursor OUT, @stmt, @scrollopt OUT, @ccopt OUT, @rowcount OUT */
    private void open(List<TdsRpc.Param> p, TdsReply r) throws SQLException {
        List<TSql.Stmt> stmts = TSql.split(String.valueOf(p.get(1).value()));
        if (stmts.size() != 1 || !stmts.get(0).first().equals("SELECT"))
            throw new TdsSession.TdsError(16937, 16, "A server cursor is not allowed on a remote stored procedure or stored procedure with more than one SELECT statement. Use a default result set or client cursor.");
        int scroll = arg(p, 2), cc = arg(p, 3);
        Map<String, Object> vars = new HashMap<>();
        Rows q = query(pointerConditions(stmts.get(0), vars), vars, true);
        Cursor c = new Cursor();
        int n = q.cols.length;
        c.cols = Arrays.copyOf(q.cols, n + 1);
        c.cols[n] = TdsReply.column(Types.INTEGER, "INTEGER", 10, 0);
        c.cols[n].name = "ROWSTAT";
        c.names = q.names;
        c.rows.addAll(q.rows);
        boolean oneTable = true;
        for (String t : q.tables) {
            if (t.isEmpty() || c.table != null && !c.table.equals(t))
                oneTable = false;
            else
                c.table = t;
        }
        if (oneTable && c.table != null)
            c.key = key(c);
        if (c.key == null) {
            c.table = null;
            cc = CC_READ_ONLY;
        }
        // a static cursor is read only: asking for updates makes it a keyset cursor
        if ((scroll & SCROLL_STATIC) != 0 && cc != CC_READ_ONLY || c.table == null && (scroll & SCROLL_STATIC) == 0)
            scroll = c.table == null ? SCROLL_STATIC : SCROLL_KEYSET;
        c.keyset = (scroll & SCROLL_STATIC) == 0;
        c.updatable = cc != CC_READ_ONLY;
        int handle = nextCursor++;
        cursors.put(handle, c);
        r.colMetadata(c.cols);
        r.done(TdsReply.DONEINPROC, 0, TdsReply.CMD_SELECT, 0);
        r.returnStatus(0);
        Object[] out = {handle, null, scroll, cc, c.rows.size()};
        for (int k = 0; k < out.length && k < p.size(); k++)
            if (p.get(k).out())
                r.returnValue(p.get(k).type(), out[k]);
    }

    /** The columns that identify a row: the primary key when the cursor shows it, else every non-LOB column. */
    private int[] key(Cursor c) throws SQLException {
        List<String> pk = primaryKey(c.table);
        List<Integer> key = new ArrayList<>();
        for (int i = 0; i < c.names.length; i++)
            if (pk.isEmpty() ? !lob(c.cols[i]) : pk.contains(c.names[i]))
                key.add(i);
        if (key.isEmpty() || !pk.isEmpty() && key.size() < pk.size())
            return null;
        return key.stream().mapToInt(Integer::intValue).toArray();
    }

    private static boolean lob(TdsReply.Col c) {
        return c.type == 0x22 || c.type == 0x23 || c.type == 0x63;
    }

    /** sp_cursorfetch with fetchtype absolute: nrows rows from row number first */
    private void fetch(Cursor c, int first, int nrows, TdsReply r) throws SQLException {
        if (first < 0)
            first = c.rows.size() + 1 + first;
        int n = c.cols.length - 1, count = 0;
        r.colMetadata(c.cols);
        for (int k = first; k >= 1 && k <= c.rows.size() && count < Math.max(1, nrows); k++, count++) {
            Object[] row = c.rows.get(k - 1);
            if (c.keyset)
                row = reread(c, row);
            r.u8(0xD1);
            for (int i = 0; i < n; i++)
                r.value(c.cols[i], row == null ? null : row[i]);
            r.value(c.cols[n], row == null ? ROW_MISSING : ROW_FETCHED);
        }
        c.blockStart = first;
        c.blockSize = count;
        r.done(TdsReply.DONEINPROC, TdsReply.COUNT, TdsReply.CMD_SELECT, count);
    }

    /** A keyset row as the database holds it now; null when it was deleted. */
    private Object[] reread(Cursor c, Object[] row) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < c.names.length; i++)
            sql.append(i == 0 ? "" : ", ").append(q(c.names[i]));
        List<Object> args = new ArrayList<>();
        sql.append(" FROM ").append(q(c.table)).append(where(c.key, c.names, row, args));
        try (PreparedStatement ps = s.conn.prepareStatement(sql.toString())) {
            TdsSession.bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                for (int i = 0; i < row.length; i++)
                    row[i] = TdsReply.read(rs, i + 1, c.cols[i]);
                return row;
            }
        }
    }

    /** " WHERE k = ? AND ..." for the key columns of a row; its values are added to args */
    private static String where(int[] key, String[] names, Object[] row, List<Object> args) {
        StringBuilder w = new StringBuilder(" WHERE ");
        for (int k = 0; k < key.length; k++) {
            w.append(k == 0 ? "" : " AND ").append(q(names[key[k]]));
            if (row[key[k]] == null)
                w.append(" IS NULL");
            else {
                w.append(" = ?");
                args.add(row[key[k]]);
            }
        }
        return w.toString();
    }

    private static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** sp_cursor @cursor, @optype (1 update, 2 delete, 4 insert), @rownum in the last fetch, @table, @column = value ... */
    private void put(Cursor c, int op, int rownum, List<TdsRpc.Param> values, TdsReply r) throws SQLException {
        if (!c.updatable)
            throw new TdsSession.TdsError(16929, 16, "The cursor is READ ONLY.");
        Map<Integer, Object> set = new LinkedHashMap<>();
        for (int k = 0; k < values.size(); k++) {
            String name = values.get(k).name().replaceFirst("^@", "");
            int col = name.isEmpty() ? k : -1;
            for (int i = 0; i < c.names.length && col < 0; i++)
                if (c.cols[i].name.equalsIgnoreCase(name) || c.names[i].equalsIgnoreCase(name))
                    col = i;
            if (col < 0 || col >= c.names.length)
                throw new TdsSession.TdsError(207, 16, "Invalid column name '" + name + "'.");
            set.put(col, values.get(k).value());
        }
        List<Object> args = new ArrayList<>(set.values());
        StringBuilder sql = new StringBuilder();
        if ((op & 0x04) != 0) {
            sql.append("INSERT INTO ").append(q(c.table)).append(" (");
            StringBuilder marks = new StringBuilder();
            for (int col : set.keySet()) {
                sql.append(marks.length() == 0 ? "" : ", ").append(q(c.names[col]));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            String[] keyNames = Arrays.stream(c.key).mapToObj(i -> c.names[i]).toArray(String[]::new);
            try (PreparedStatement ps = s.conn.prepareStatement(sql.append(") VALUES (").append(marks).append(')').toString(), keyNames)) {
                TdsSession.bind(ps, args);
                int n = ps.executeUpdate();
                // rows inserted through the cursor join it at the end
                Object[] row = new Object[c.names.length];
                set.forEach((col, v) -> row[col] = v instanceof TdsRpc.Null ? null : v);
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next())
                        for (int k = 0; k < c.key.length; k++)
                            row[c.key[k]] = keys.getObject(k + 1);
                }
                c.rows.add(row);
                r.done(TdsReply.DONEINPROC, TdsReply.COUNT, TdsReply.CMD_INSERT, n);
            }
            return;
        }
        // A rownum of 0 is refused here. The real sp_cursor takes 0 for an update or delete to
        // mean every row of the fetch buffer.
        if (rownum < 1 || rownum > c.blockSize)
            throw new TdsSession.TdsError(16931, 16, "There are no rows in the current fetch buffer.");
        Object[] row = c.rows.get(c.blockStart + rownum - 2);
        // Optype bits other than insert and delete, such as the real server's refresh and lock, go
        // down the update path here. There is no refetch or lock of the row.
        boolean delete = (op & 0x02) != 0;
        if (!delete && set.isEmpty()) { // an update without values changes nothing
            r.done(TdsReply.DONEINPROC, TdsReply.COUNT, TdsReply.CMD_UPDATE, 0);
            return;
        }
        if (delete) {
            sql.append("DELETE FROM ").append(q(c.table));
            args.clear();
        } else {
            sql.append("UPDATE ").append(q(c.table)).append(" SET ");
            int k = 0;
            for (int col : set.keySet())
                sql.append(k++ == 0 ? "" : ", ").append(q(c.names[col])).append(" = ?");
        }
        sql.append(where(c.key, c.names, row, args));
        int n;
        try (PreparedStatement ps = s.conn.prepareStatement(sql.toString())) {
            TdsSession.bind(ps, args);
            n = ps.executeUpdate();
        }
        if (n == 0)
            throw new TdsSession.TdsError(16934, 10, "Optimistic concurrency check failed. The row was modified outside of this cursor.");
        if (!delete)
            set.forEach((col, v) -> row[col] = v instanceof TdsRpc.Null ? null : v);
        r.done(TdsReply.DONEINPROC, TdsReply.COUNT, delete ? TdsReply.CMD_DELETE : TdsReply.CMD_UPDATE, n);
    }

    // ---------------------------------------------------------------- text pointers

    /**
     * Runs a statement that uses text pointers: READTEXT, UPDATETEXT, or one with TEXTPTR or PATINDEX. False,
     * with nothing done, for any other statement.
     */
    boolean text(TSql.Stmt st, TdsReply r, int doneToken, Map<String, Object> params) throws SQLException {
        List<TSql.Tok> w = st.words();
        if (st.first().equals("READTEXT") || st.first().equals("UPDATETEXT")) {
            int[] at = {1};
            String[] target = name(w, at);
            Pointer p = pointer(value(w.get(at[0]++), params), target);
            Object[] cur = current(p);
            boolean bin = cur[0] instanceof byte[];
            int len = bin ? ((byte[]) cur[0]).length : ((String) cur[0]).length();
            Object off = value(w.get(at[0]++), params), size = at[0] < w.size() ? value(w.get(at[0]++), params) : null;
            int o = off == null ? len : ((Number) off).intValue(), n = size == null ? len - o : ((Number) size).intValue();
            if (st.first().equals("READTEXT") && n == 0)
                n = Math.min(4096, len - o); // size 0 reads 4 KB
            if (o < 0 || n < 0 || o + n > len)
                throw new TdsSession.TdsError(7124, 16, "The offset and length specified in the " + st.first() + " statement is greater than the actual data length of " + len + ".");
            if (st.first().equals("READTEXT")) {
                TdsReply.Col c = TdsReply.column((Integer) cur[1], "", 0, 0);
                c.name = target[1];
                c.table = p.table;
                Object part = bin ? Arrays.copyOfRange((byte[]) cur[0], o, o + n) : ((String) cur[0]).substring(o, o + n);
                r.result(new TdsReply.Col[] {c}, List.<Object[]>of(new Object[] {part}), doneToken);
                return true;
            }
            if (at[0] < w.size() && w.get(at[0]).is("WITH"))
                at[0] += 2;
            // Only a literal, a variable or NULL is read as the data here. The real UPDATETEXT
            // also takes a source column with its own text pointer, which this stub rejects as a
            // syntax error.
            Object data = at[0] < w.size() ? value(w.get(at[0]), params) : null;
            Object now;
            if (bin) {
                byte[] b = (byte[]) cur[0], d = data == null ? new byte[0] : data instanceof byte[] x ? x : data.toString().getBytes(StandardCharsets.ISO_8859_1);
                ByteBuffer nb = ByteBuffer.allocate(len - n + d.length).put(b, 0, o).put(d).put(b, o + n, len - o - n);
                now = nb.array();
            } else {
                String t = (String) cur[0], d = data == null ? "" : data instanceof byte[] x ? new String(x, StandardCharsets.ISO_8859_1) : data.toString();
                now = t.substring(0, o) + d + t.substring(o + n);
            }
            List<Object> args = new ArrayList<>(List.of(now));
            String sql = "UPDATE " + q(p.table) + " SET " + q(p.column) + " = ?" + where(p, args);
            try (PreparedStatement ps = s.conn.prepareStatement(sql)) {
                TdsSession.bind(ps, args);
                ps.executeUpdate();
            }
            r.done(doneToken, 0, 0, 0);
            return true;
        }
        if (w.stream().noneMatch(t -> t.is("TEXTPTR") || t.is("PATINDEX")))
            return false;
        select(st, r, doneToken, params);
        return true;
    }

    /** [db.][dbo.]table.column at words[at]: {table, column}; at moves past it */
    private static String[] name(List<TSql.Tok> w, int[] at) {
        List<String> parts = new ArrayList<>();
        while (at[0] < w.size() && (w.get(at[0]).kind() == TSql.K.WORD || w.get(at[0]).kind() == TSql.K.QIDENT || w.get(at[0]).is("."))) {
            if (!w.get(at[0]).is("."))
                parts.add(ident(w.get(at[0])));
            at[0]++;
        }
        if (parts.size() < 2)
            throw new TdsSession.TdsError(102, 15, "Incorrect syntax near '" + (at[0] < w.size() ? w.get(at[0]).text() : "") + "'.");
        return new String[] {parts.get(parts.size() - 2), parts.get(parts.size() - 1)};
    }

    /** a name as the embedded database keeps it: regular identifiers in upper case */
    private static String ident(TSql.Tok t) {
        String x = TSql.bare(t);
        return x.matches("[A-Za-z_][A-Za-z0-9_]*") ? x.toUpperCase(Locale.ROOT) : x;
    }

    /** the value of a literal, variable or NULL */
    private static Object value(TSql.Tok t, Map<String, Object> params) {
        return switch (t.kind()) {
            case HEX -> hex(t.text().substring(2));
            case STR -> t.text().substring(1, t.text().length() - 1).replace("''", "'");
            case NUM -> t.text().contains(".") ? (Object) Double.valueOf(t.text()) : (Object) Long.valueOf(t.text());
            case VAR -> params.get(t.text().toUpperCase(Locale.ROOT)) instanceof TdsRpc.Null ? null : params.get(t.text().toUpperCase(Locale.ROOT));
            default -> {
                if (t.is("NULL"))
                    yield null;
                throw new TdsSession.TdsError(102, 15, "Incorrect syntax near '" + t.text() + "'.");
            }
        };
    }

    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** the 16 bytes of the text pointer to a column of a row */
    private byte[] pointer(String table, String column, String[] keys, Object[] values) {
        String id = table + '\0' + column + '\0' + Arrays.deepToString(values);
        Integer n = pointerIds.get(id);
        if (n == null) {
            n = pointers.size();
            pointers.add(new Pointer(table, column, keys, values));
            pointerIds.put(id, n);
        }
        return ByteBuffer.allocate(16).putInt(0, s.spid).putLong(8, n + 1).array();
    }

    /** the pointer a value stands for; it must point into table.column when target is given */
    private Pointer pointer(Object v, String[] target) {
        long n = v instanceof byte[] b && b.length == 16 ? ByteBuffer.wrap(b).getLong(8) - 1 : -1;
        Pointer p = n >= 0 && n < pointers.size() && ByteBuffer.wrap((byte[]) v).getInt(0) == s.spid ? pointers.get((int) n) : null;
        if (p == null || target != null && (!p.table.equalsIgnoreCase(target[0]) || !p.column.equalsIgnoreCase(target[1])))
            throw new TdsSession.TdsError(7123, 16, "Invalid text, ntext, or image pointer value " + (v instanceof byte[] b ? "0x" + HexFormat.of().formatHex(b) : String.valueOf(v)) + ".");
        return p;
    }

    private static String where(Pointer p, List<Object> args) {
        int[] all = new int[p.keys.length];
        Arrays.setAll(all, i -> i);
        return where(all, p.keys, p.values, args);
    }

    /** {value (byte[] or String, "" or empty for NULL), JDBC type} of the column a pointer points into */
    private Object[] current(Pointer p) throws SQLException {
        List<Object> args = new ArrayList<>();
        try (PreparedStatement ps = s.conn.prepareStatement("SELECT " + q(p.column) + " FROM " + q(p.table) + where(p, args))) {
            TdsSession.bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new TdsSession.TdsError(7123, 16, "Invalid text, ntext, or image pointer value: the row is gone.");
                int type = rs.getMetaData().getColumnType(1);
                boolean bin = type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
                Object v = bin ? rs.getBytes(1) : rs.getString(1);
                return new Object[] {v != null ? v : bin ? new byte[0] : "", type};
            }
        }
    }

    /** The columns that identify a row of a table: its primary key, else every column that is not a LOB. */
    private String[] identity(String table) throws SQLException {
        List<String> keys = primaryKey(table);
        if (keys.isEmpty()) {
            try (ResultSet rs = s.conn.getMetaData().getColumns(null, null, table, null)) {
                while (rs.next())
                    if (!Arrays.asList(Types.BLOB, Types.CLOB, Types.NCLOB).contains(rs.getInt("DATA_TYPE")) && rs.getInt("COLUMN_SIZE") <= 8000)
                        keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        return keys.toArray(new String[0]);
    }

    private List<String> primaryKey(String table) throws SQLException {
        List<String> pk = new ArrayList<>();
        try (ResultSet rs = s.conn.getMetaData().getPrimaryKeys(null, null, table)) {
            while (rs.next())
                pk.add(rs.getString("COLUMN_NAME"));
        }
        return pk;
    }

    /** The result of a select: its columns, the base table and column of each ("" for an expression), its rows. */
    private record Rows(TdsReply.Col[] cols, String[] tables, String[] names, List<Object[]> rows) {
    }

    /**
     * A SELECT with text pointers: "TEXTPTR(c) = 0x..." becomes a condition on the row the pointer points to; select
     * items using TEXTPTR or PATINDEX are worked out here from the column values the embedded database returns.
     */
    private void select(TSql.Stmt st, TdsReply r, int doneToken, Map<String, Object> params) throws SQLException {
        Map<String, Object> vars = new HashMap<>(params);
        TSql.Stmt plain = pointerConditions(st, vars);
        Rows q = query(plain, vars, false);
        if (q == null) {
            s.statement(plain, r, doneToken, vars);
            return;
        }
        r.result(q.cols, q.rows, doneToken);
    }

    /** st with each "TEXTPTR(c) = pointer" made a condition on the key of the pointer's row; the key values go into vars */
    private TSql.Stmt pointerConditions(TSql.Stmt st, Map<String, Object> vars) {
        List<TSql.Tok> toks = new ArrayList<>(st.toks());
        for (int i = 0; i < toks.size(); i++) {
            if (!toks.get(i).is("TEXTPTR"))
                continue;
            int open = TSql.skip(toks, i + 1), col = TSql.skip(toks, open + 1), close = TSql.skip(toks, col + 1);
            int eq = TSql.skip(toks, close + 1), val = TSql.skip(toks, eq + 1);
            if (val >= toks.size() || !toks.get(eq).is("="))
                continue;
            Pointer p = pointer(value(toks.get(val), vars), null);
            StringBuilder cond = new StringBuilder("(");
            for (int k = 0; k < p.keys.length; k++) {
                String var = "@TEXTPTR_" + vars.size();
                cond.append(k == 0 ? "" : " AND ").append(q(p.keys[k])).append(p.values[k] == null ? " IS NULL" : " = " + var);
                vars.put(var, p.values[k]);
            }
            toks.subList(i, val + 1).clear();
            toks.addAll(i, TSql.tokens(cond.append(')').toString()));
        }
        return new TSql.Stmt(toks);
    }

    /**
     * The rows of a select, with its TEXTPTR and PATINDEX items worked out here: the embedded database returns 0 for
     * each, and after the list the columns they use and the identifying columns of the (first) table. Null when
     * there is no such item, unless always.
     */
    private Rows query(TSql.Stmt plain, Map<String, Object> vars, boolean always) throws SQLException {
        List<TSql.Tok> toks = plain.toks();
        // the select list, split at top level commas, up to the FROM
        int from = -1, depth = 0, start = toks.indexOf(plain.words().get(0)) + 1;
        List<List<TSql.Tok>> items = new ArrayList<>();
        List<TSql.Tok> cur = new ArrayList<>();
        for (int i = start; i < toks.size() && from < 0; i++) {
            TSql.Tok t = toks.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is("FROM"))
                from = i;
            else if (depth == 0 && t.is(",")) {
                items.add(cur);
                cur = new ArrayList<>();
            } else
                cur.add(t);
        }
        items.add(cur);
        List<Integer> computed = new ArrayList<>();
        for (int k = 0; k < items.size() && from >= 0; k++)
            if (items.get(k).stream().anyMatch(t -> t.is("TEXTPTR") || t.is("PATINDEX")))
                computed.add(k);
        if (computed.isEmpty() && !always)
            return null;
        String table = "";
        String[] keys = {};
        List<String> refs = new ArrayList<>();
        String[] aliases = new String[items.size()];
        StringBuilder sql = new StringBuilder();
        if (computed.isEmpty())
            sql.append(plain.text());
        else {
            List<TSql.Tok> words = plain.words();
            int a = toks.subList(0, from + 1).stream().filter(t -> t.kind() != TSql.K.BLANK).toList().size();
            List<String> parts = new ArrayList<>();
            if (a < words.size())
                parts.add(ident(words.get(a)));
            for (; a + 2 < words.size() && words.get(a + 1).is("."); a += 2)
                parts.add(ident(words.get(a + 2)));
            table = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
            keys = identity(table);
            for (int k : computed) {
                List<TSql.Tok> it = items.get(k);
                for (int i = 0; i < it.size(); i++) {
                    TSql.Tok t = it.get(i);
                    if (t.kind() != TSql.K.WORD && t.kind() != TSql.K.QIDENT || t.is("AS") || t.is("NULL") || t.is("MAX"))
                        continue;
                    int next = TSql.skip(it, i + 1), p1 = back(it, i), p2 = p1 < 0 ? -1 : back(it, p1);
                    boolean call = next < it.size() && (it.get(next).is("(") || it.get(next).is("."));
                    boolean type = p1 >= 0 && (it.get(p1).is("AS") || it.get(p1).is("(") && p2 >= 0 && it.get(p2).is("CONVERT"));
                    if (!call && !type && !refs.contains(ident(t)))
                        refs.add(ident(t));
                }
            }
            toks.subList(0, start).forEach(t -> sql.append(t.text()));
            for (int k = 0; k < items.size(); k++) {
                List<TSql.Tok> it = items.get(k);
                if (computed.contains(k)) {
                    List<TSql.Tok> iw = it.stream().filter(t -> t.kind() != TSql.K.BLANK).toList();
                    TSql.Tok last = iw.get(iw.size() - 1);
                    if (iw.size() >= 2 && iw.get(iw.size() - 2).is("AS"))
                        aliases[k] = last.kind() == TSql.K.QIDENT || last.kind() == TSql.K.STR ? last.text().substring(1, last.text().length() - 1) : last.text();
                    sql.append(k == 0 ? " 0" : ", 0");
                } else {
                    sql.append(k == 0 ? " " : ", ");
                    it.forEach(t -> sql.append(t.text()));
                }
            }
            for (String ref : refs)
                sql.append(", ").append(q(ref));
            for (String key : keys)
                sql.append(", ").append(q(key));
            sql.append(' ');
            toks.subList(from, toks.size()).forEach(t -> sql.append(t.text()));
        }
        List<String> names = new ArrayList<>();
        String hsql = TSql.hsql(new TSql.Stmt(TSql.tokens(sql.toString())), v -> s.var(v, vars), names);
        try (PreparedStatement ps = s.conn.prepareStatement(hsql)) {
            s.bind(ps, names, vars);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount() - refs.size() - keys.length;
                TdsReply.Col[] cols = Arrays.copyOf(TdsReply.columns(md, s.labels(plain)), n);
                String[] tables = new String[n], bases = new String[n];
                for (int i = 0; i < n; i++) {
                    tables[i] = computed.contains(i) || md.getTableName(i + 1) == null ? "" : md.getTableName(i + 1);
                    bases[i] = md.getColumnName(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> env = new HashMap<>(vars);
                    for (int i = 0; i < refs.size(); i++)
                        env.put(refs.get(i), rs.getObject(n + 1 + i) instanceof java.sql.Blob ? rs.getBytes(n + 1 + i)
                            : rs.getObject(n + 1 + i) instanceof java.sql.Clob ? rs.getString(n + 1 + i) : rs.getObject(n + 1 + i));
                    Object[] keyValues = new Object[keys.length];
                    for (int i = 0; i < keys.length; i++)
                        keyValues[i] = rs.getObject(n + 1 + refs.size() + i);
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        if (computed.contains(i)) {
                            List<TSql.Tok> expr = items.get(i).stream().filter(t -> t.kind() != TSql.K.BLANK).toList();
                            row[i] = new Expr(expr, env, table, keys, keyValues).eval();
                        } else
                            row[i] = TdsReply.read(rs, i + 1, cols[i]);
                    }
                    rows.add(row);
                }
                for (int k : computed) {
                    Object first = rows.stream().map(x -> x[k]).filter(x -> x != null).findFirst().orElse(new byte[0]);
                    int max = rows.stream().map(x -> x[k]).filter(x -> x instanceof byte[]).mapToInt(x -> ((byte[]) x).length).max().orElse(1);
                    cols[k] = first instanceof byte[] ? new TdsReply.Col(0xA5, Math.max(1, max)) : first instanceof Number ? new TdsReply.Col(0x26, 4) : new TdsReply.Col(0xE7, 8000);
                    cols[k].name = aliases[k] == null ? "" : aliases[k];
                }
                return new Rows(cols, tables, bases, rows);
            }
        }
    }

    /** index of the last non-blank token before i, -1 for none */
    private static int back(List<TSql.Tok> toks, int i) {
        int j = i - 1;
        while (j >= 0 && toks.get(j).kind() == TSql.K.BLANK)
            j--;
        return j;
    }

    /**
     * A select item worked out here: '+' (concatenation, or addition of numbers), CONVERT/CAST to binary or
     * character types, STR, DATALENGTH, TEXTPTR, PATINDEX, literals and the columns of the row.
     */
    private final class Expr {
        private final List<TSql.Tok> t;
        private final Map<String, Object> env;
        private final String table;
        private final String[] keys;
        private final Object[] keyValues;
        private int i;

        Expr(List<TSql.Tok> t, Map<String, Object> env, String table, String[] keys, Object[] keyValues) {
            this.t = t;
            this.env = env;
            this.table = table;
            this.keys = keys;
            this.keyValues = keyValues;
        }

        Object eval() {
            Object v = sum();
            if (i < t.size() && !t.get(i).is("AS") && i != t.size() - 1)
                throw new TdsSession.TdsError(102, 15, "Incorrect syntax near '" + t.get(i).text() + "'.");
            return v;
        }

        private Object sum() {
            Object v = primary();
            while (i < t.size() && t.get(i).is("+")) {
                i++;
                Object w = primary();
                if (v == null || w == null)
                    v = null;
                else if (v instanceof byte[] || w instanceof byte[]) {
                    byte[] a = bytes(v), b = bytes(w);
                    v = ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
                } else if (v instanceof Number x && w instanceof Number y)
                    v = x.longValue() + y.longValue();
                else
                    v = v.toString() + w;
            }
            return v;
        }

        private byte[] bytes(Object v) {
            return v instanceof byte[] b ? b : v.toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        private void expect(String p) {
            if (i >= t.size() || !t.get(i).is(p))
                throw new TdsSession.TdsError(102, 15, "Incorrect syntax near '" + (i < t.size() ? t.get(i).text() : p) + "'.");
            i++;
        }

        /** a type name with its length, e.g. varbinary(17): {name, length or -1} */
        private Object[] type() {
            String name = t.get(i++).up();
            int len = -1;
            if (i < t.size() && t.get(i).is("(")) {
                i++;
                len = t.get(i).is("MAX") ? -1 : Integer.parseInt(t.get(i).text());
                i++;
                expect(")");
            }
            return new Object[] {name, len};
        }

        private Object as(Object v, Object[] type) {
            if (v == null)
                return null;
            String name = (String) type[0];
            int len = (Integer) type[1];
            if (name.endsWith("BINARY")) {
                byte[] b = bytes(v);
                // Here a BINARY with no length becomes 1 byte, and a VARBINARY with no length
                // keeps every byte. The real CAST and CONVERT use a length of 30 for both when
                // none is given.
                return name.equals("BINARY") ? Arrays.copyOf(b, len < 0 ? 1 : len) : len >= 0 && b.length > len ? Arrays.copyOf(b, len) : b;
            }
            if (name.endsWith("INT"))
                return v instanceof Number n ? n.longValue() : Long.parseLong(v.toString().trim());
            String x = v instanceof byte[] b ? new String(b, StandardCharsets.ISO_8859_1) : v.toString();
            // Character types with no length are not cut here, unlike the real CAST and CONVERT,
            // which use a length of 30.
            return len >= 0 && x.length() > len ? x.substring(0, len) : x;
        }

        private Object primary() {
            TSql.Tok a = t.get(i++);
            if (a.is("(")) {
                Object v = sum();
                expect(")");
                return v;
            }
            if (a.kind() != TSql.K.WORD && a.kind() != TSql.K.QIDENT || a.is("NULL"))
                return value(a, env);
            if (i >= t.size() || !t.get(i).is("(")) {
                // a column, perhaps qualified
                String name = ident(a);
                while (i + 1 < t.size() && t.get(i).is(".")) {
                    name = ident(t.get(i + 1));
                    i += 2;
                }
                if (!env.containsKey(name))
                    throw new TdsSession.TdsError(207, 16, "Invalid column name '" + name + "'.");
                return env.get(name);
            }
            i++;
            Object v;
            switch (a.up()) {
                case "CONVERT" -> {
                    Object[] type = type();
                    expect(",");
                    v = as(sum(), type);
                    if (t.get(i).is(",")) {
                        i++;
                        // The style argument is evaluated and then ignored here. The real CONVERT
                        // uses it for binary and character conversions, for example to read or
                        // write hex strings.
                        sum();
                    }
                }
                case "CAST" -> {
                    Object x = sum();
                    expect("AS");
                    v = as(x, type());
                }
                case "STR" -> {
                    Object x = sum();
                    int len = 10;
                    // Only a length is read. A third decimal argument, which the real STR accepts,
                    // fails here at the closing parenthesis as a syntax error.
                    if (t.get(i).is(",")) {
                        i++;
                        len = ((Number) sum()).intValue();
                    }
                    String s = x == null ? null : Long.toString(Math.round(((Number) x).doubleValue()));
                    v = s == null ? null : s.length() > len ? "*".repeat(len) : " ".repeat(len - s.length()) + s;
                }
                case "DATALENGTH" -> {
                    Object x = sum();
                    // character data goes out as UCS-2: two bytes a character
                    v = x == null ? null : x instanceof byte[] b ? (long) b.length : (long) (2 * x.toString().length());
                }
                case "TEXTPTR" -> {
                    Object x = sum();
                    v = x == null ? null : pointer(table, ident(t.get(i - 1)), keys, keyValues.clone());
                }
                case "PATINDEX" -> {
                    Object p = sum();
                    expect(",");
                    Object x = sum();
                    v = p == null || x == null ? null : (Object) (long) patindex(p.toString(), x instanceof byte[] b ? new String(b, StandardCharsets.ISO_8859_1) : x.toString());
                }
                default -> throw new TdsSession.TdsError(195, 15, 10, "'" + a.text() + "' is not a recognized built-in function name.");
            }
            expect(")");
            return v;
        }
    }

    /** PATINDEX: 1 based start of the first match of a LIKE pattern (a leading % matches anywhere), 0 for none */
    static int patindex(String pattern, String text) {
        boolean anywhere = pattern.startsWith("%");
        String core = pattern.substring(anywhere ? 1 : 0);
        boolean toEnd = !core.endsWith("%");
        if (!toEnd)
            core = core.substring(0, core.length() - 1);
        StringBuilder re = new StringBuilder();
        for (int k = 0; k < core.length(); k++) {
            char ch = core.charAt(k);
            int close = core.indexOf(']', k + 1);
            if (ch == '%')
                re.append("(?s:.*?)");
            else if (ch == '_')
                re.append("(?s:.)");
            else if (ch == '[' && close > k) {
                re.append('[').append(core.substring(k + 1, close).replace("[", "\\[")).append(']');
                k = close;
            } else
                re.append(Pattern.quote(String.valueOf(ch)));
        }
        Matcher m = Pattern.compile(re + (toEnd ? "$" : ""), Pattern.CASE_INSENSITIVE).matcher(text);
        if (anywhere)
            return m.find() ? m.start() + 1 : 0;
        return m.lookingAt() ? 1 : 0;
    }
}
