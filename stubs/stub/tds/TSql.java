// Stand-in for the real TDS database server, which can't run here: splits a T-SQL batch into statements
// (T-SQL needs no ';' between them) and rewrites the few T-SQL forms the embedded HSQLDB does not take.
package stub.tds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Tokens and statements of a T-SQL batch. */
final class TSql {

    /** Token kinds: word, quoted identifier, string, hex literal, number, variable, punctuation, blank. */
    enum K { WORD, QIDENT, STR, HEX, NUM, VAR, PUNCT, BLANK }

    record Tok(K kind, String text) {
        String up() {
            return text.toUpperCase(Locale.ROOT);
        }

        boolean is(String word) {
            return (kind == K.WORD || kind == K.PUNCT) && text.equalsIgnoreCase(word);
        }
    }

    /** A statement: its significant tokens, with the blanks kept so the text can be rebuilt. */
    record Stmt(List<Tok> toks) {
        List<Tok> words() {
            return toks.stream().filter(t -> t.kind != K.BLANK).toList();
        }

        String first() {
            List<Tok> w = words();
            return w.isEmpty() ? "" : w.get(0).up();
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            toks.forEach(t -> sb.append(t.text));
            return sb.toString().trim();
        }
    }

    static final Set<String> CONTROL = Set.of("SET", "IF", "BEGIN", "COMMIT", "ROLLBACK", "SAVE", "USE", "PRINT",
        "WAITFOR", "ELSE", "RETURN", "DECLARE", "RAISERROR");
    static final Set<String> DDL = Set.of("CREATE", "ALTER", "DROP", "GRANT", "REVOKE", "TRUNCATE");
    static final Set<String> STARTERS = Stream.of(Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "EXEC", "EXECUTE"), CONTROL, DDL)
        .flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
    static final Set<String> OPTIONS = Set.of("ROWCOUNT", "FMTONLY", "NOCOUNT", "TRANSACTION", "IMPLICIT_TRANSACTIONS",
        "TEXTSIZE", "LOCK_TIMEOUT", "ANSI_NULL_DFLT_ON", "ANSI_NULLS", "ANSI_PADDING", "ANSI_WARNINGS", "QUOTED_IDENTIFIER",
        "CURSOR_CLOSE_ON_COMMIT", "IDENTITY_INSERT", "XACT_ABORT", "LANGUAGE", "DATEFORMAT", "DATEFIRST", "ARITHABORT",
        "CONCAT_NULL_YIELDS_NULL", "NUMERIC_ROUNDABORT", "DEADLOCK_PRIORITY", "NOEXEC", "PARSEONLY", "STATISTICS", "SHOWPLAN_TEXT");
    private static final Set<String> TRAN = Set.of("TRAN", "TRANSACTION", "DISTRIBUTED", "WORK");

    private TSql() {
    }

    // ---------------------------------------------------------------- tokens

    static List<Tok> tokens(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            K k;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) j++;
                k = K.BLANK;
            } else if (c == '-' && s.startsWith("--", i)) {
                while (j < n && s.charAt(j) != '\n') j++;
                k = K.BLANK;
            } else if (c == '/' && s.startsWith("/*", i)) {
                // A block comment ends at the first closing marker in this stub, so a nested
                // comment ends early; T-SQL lets block comments nest and needs each inner one
                // closed.
                j = s.indexOf("*/", i + 2);
                j = j < 0 ? n : j + 2;
                k = K.BLANK;
            } else if (c == '\'' || (c == 'N' || c == 'n') && j < n && s.charAt(j) == '\'') {
                // The N prefix is dropped, so N'x' gives the same STR token as 'x'; the server
                // types N'x' as a Unicode string and 'x' as a non-Unicode one.
                int q = c == '\'' ? i : i + 1;
                j = closing(s, q, '\'');
                out.add(new Tok(K.STR, s.substring(q, j)));
                i = j;
                continue;
            } else if (c == '"') {
                j = closing(s, i, '"');
                k = K.QIDENT;
            } else if (c == '[') {
                j = closing(s, i, ']');
                k = K.QIDENT;
            } else if (c == '0' && j < n && (s.charAt(j) == 'x' || s.charAt(j) == 'X')) {
                j++;
                while (j < n && Character.digit(s.charAt(j), 16) >= 0) j++;
                k = K.HEX;
            } else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    int e = j + 1;
                    if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-')) e++;
                    if (e < n && Character.isDigit(s.charAt(e))) {
                        j = e;
                        while (j < n && Character.isDigit(s.charAt(j))) j++;
                    }
                }
                k = K.NUM;
            } else if (Character.isLetter(c) || c == '_' || c == '#' || c == '@') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_#$@".indexOf(s.charAt(j)) >= 0)) j++;
                k = c == '@' ? K.VAR : K.WORD;
            } else {
                if (j < n && Set.of("<=", ">=", "<>", "!=", "!<", "!>", "||").contains(s.substring(i, j + 1))) j++;
                k = K.PUNCT;
            }
            out.add(new Tok(k, s.substring(i, j)));
            i = j;
        }
        return out;
    }

    private static int closing(String s, int open, char close) {
        int j = open + 1;
        while (j < s.length()) {
            if (s.charAt(j) == close) {
                if (j + 1 < s.length() && s.charAt(j + 1) == close) { // '' "" ]] stand for the character
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return s.length();
    }

    // ---------------------------------------------------------------- statements

    /** Splits a batch at ';' and where a new statement keyword starts one. */
    static List<Stmt> split(String sql) {
        List<Tok> toks = tokens(sql);
        List<Stmt> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        String first = null;
        Tok prev = null;
        int paren = 0, block = 0;
        boolean blockStmt = false, seenSet = false, seenBody = false;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.kind == K.BLANK) {
                cur.add(t);
                continue;
            }
            Tok next = next(toks, i + 1), next2 = next == null ? null : next(toks, toks.indexOf(next) + 1);
            String u = t.up();
            if (paren == 0 && block == 0 && t.is(";")) {
                flush(out, cur);
                first = null;
                prev = null;
                continue;
            }
            if (t.kind == K.WORD && paren == 0 && block == 0 && first != null && STARTERS.contains(u)
                    && startsNew(first, blockStmt, prev == null ? "" : prev.up(), u, next, next2, seenSet, seenBody)) {
                flush(out, cur);
                first = null;
            }
            if (first == null) {
                first = u;
                blockStmt = false;
                seenSet = false;
                seenBody = false;
            } else if (paren == 0 && block == 0) {
                if (u.equals("SET")) seenSet = true;
                if (u.equals("VALUES") || u.equals("SELECT") || u.equals("DEFAULT")
                        || first.equals("WITH") && Set.of("INSERT", "UPDATE", "DELETE", "MERGE").contains(u)) seenBody = true;
            }
            if (t.is("(")) paren++;
            else if (t.is(")")) paren = Math.max(0, paren - 1);
            else if (t.kind == K.WORD && (u.equals("CASE") || u.equals("BEGIN") && (next == null || !TRAN.contains(next.up())))) {
                if (block == 0 && cur.stream().allMatch(x -> x.kind == K.BLANK)) blockStmt = true;
                block++;
            } else if (t.kind == K.WORD && u.equals("END") && block > 0
                    && (next == null || !Set.of("IF", "WHILE", "LOOP", "FOR", "REPEAT").contains(next.up()))) block--;
            cur.add(t);
            prev = t;
        }
        flush(out, cur);
        return out;
    }

    private static boolean startsNew(String first, boolean blockStmt, String prev, String kw, Tok next, Tok next2,
                                     boolean seenSet, boolean seenBody) {
        String nx = next == null ? "" : next.up();
        boolean option = kw.equals("SET") && OPTIONS.contains(nx) && (next2 == null || !next2.is("="));
        if (blockStmt || CONTROL.contains(first))
            return true;
        if (DDL.contains(first)) // after "CREATE TABLE t (...)" a new statement may follow; a routine body may not
            return option || (first.equals("DROP") || first.equals("TRUNCATE")) && !(kw.equals("IF") && nx.equals("EXISTS"))
                || prev.equals(")") && !kw.equals("BEGIN");
        return switch (kw) {
            case "SELECT" -> !Set.of("UNION", "ALL", "EXCEPT", "INTERSECT", "MINUS", "AS", "DISTINCT").contains(prev)
                && !((first.equals("INSERT") || first.equals("WITH")) && !seenBody);
            case "INSERT", "UPDATE", "DELETE", "MERGE" -> !Set.of("ON", "FOR", "OF", "THEN", "AFTER", "BEFORE", "INSTEAD", ",").contains(prev)
                && !(first.equals("WITH") && !seenBody);
            case "SET" -> option && !(first.equals("UPDATE") && !seenSet);
            default -> true;
        };
    }

    private static Tok next(List<Tok> toks, int from) {
        for (int i = from; i < toks.size(); i++)
            if (toks.get(i).kind != K.BLANK) return toks.get(i);
        return null;
    }

    private static void flush(List<Stmt> out, List<Tok> cur) {
        if (cur.stream().anyMatch(t -> t.kind != K.BLANK))
            out.add(new Stmt(new ArrayList<>(cur)));
        cur.clear();
    }

    // ---------------------------------------------------------------- rewriting for HSQLDB

    private static final Set<String> NOT_ALIAS_AFTER = Set.of("SELECT", "WHERE", "AND", "OR", "NOT", "LIKE", "ESCAPE", "IN",
        "IS", "THEN", "ELSE", "WHEN", "DEFAULT", "DATE", "TIME", "TIMESTAMP", "INTERVAL", "VALUES", "SET", "AS", "ON",
        "BY", "HAVING", "RETURN", "CASE", "BETWEEN", "EXEC", "EXECUTE", "PRINT", "TOP", "FROM", "JOIN", "ALL", "ANY", "SOME", "TO", "ZONE");

    /**
     * The statement text for HSQLDB: [x] and "x" identifiers, N'..', 0x.., T-SQL type names, 'alias' after an
     * expression, and @variables (their SQL from {@code vars}, null for an unknown one; each '?' in it adds the
     * variable's name to {@code params}).
     */
    static String hsql(Stmt st, Function<String, String> vars, List<String> params) {
        Function<String, String> var = name -> {
            String v = vars.apply(name);
            if (v != null && v.contains("?"))
                params.add(name);
            return v;
        };
        StringBuilder sb = new StringBuilder();
        List<Tok> toks = st.toks();
        Tok prev = null;
        boolean select = false;
        // per parenthesis depth: a SELECT whose FROM has not come yet (HSQLDB wants one before UNION etc.)
        boolean[] noFrom = new boolean[128];
        int depth = 0;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            String u = t.up(), out = t.text;
            if (noFrom[depth] && (t.is(")") || Set.of("UNION", "EXCEPT", "INTERSECT", "WHERE", "GROUP", "ORDER").contains(u) && t.kind == K.WORD)) {
                sb.append(" FROM (VALUES(0)) ");
                noFrom[depth] = false;
            }
            if (t.is("(") && depth < 127) noFrom[++depth] = false;
            else if (t.is(")") && depth > 0) depth--;
            else if (t.is("SELECT")) noFrom[depth] = true;
            else if (t.is("FROM")) noFrom[depth] = false;
            // schema and database qualifiers: dbo.t, db.dbo.t and db..t all name t
            if (t.kind == K.WORD || t.kind == K.QIDENT) {
                int d1 = skip(toks, i + 1), n1 = skip(toks, d1 + 1), d2 = skip(toks, n1 + 1);
                boolean dot = d1 < toks.size() && toks.get(d1).is(".");
                // Any database qualifier is dropped here, so db.dbo.t and db..t name t in the
                // current database even when db is another database; the server looks t up in db.
                if (dot && (bare(t).equalsIgnoreCase("DBO") || n1 < toks.size() && toks.get(n1).is(".")
                        || n1 < toks.size() && bare(toks.get(n1)).equalsIgnoreCase("DBO") && d2 < toks.size() && toks.get(d2).is("."))) {
                    i = n1 < toks.size() && toks.get(n1).is(".") ? n1 : d1;
                    continue;
                }
            }
            switch (t.kind) {
                case QIDENT -> {
                    // names are case-insensitive on the server: [x] and "x" name what x names (upper case in HSQLDB)
                    String inner = t.text.charAt(0) == '[' ? bare(t).replace("]]", "]") : bare(t).replace("\"\"", "\"");
                    out = '"' + (inner.matches("[A-Za-z_][A-Za-z0-9_]*") ? inner.toUpperCase(Locale.ROOT) : inner).replace("\"", "\"\"") + '"';
                }
                case HEX -> out = "X'" + t.text.substring(2) + "'";
                case STR -> {
                    if (select && prev != null && (prev.kind == K.STR || prev.kind == K.NUM || prev.kind == K.QIDENT || prev.is(")")
                            || prev.kind == K.WORD && !NOT_ALIAS_AFTER.contains(prev.up())))
                        out = "AS \"" + t.text.substring(1, t.text.length() - 1).replace("''", "'") + '"';
                }
                case VAR -> {
                    out = var.apply(t.text);
                    if (out == null)
                        throw new TdsSession.TdsError(137, 15, "Must declare the scalar variable \"" + t.text + "\".");
                }
                case WORD -> {
                    switch (u) {
                        case "SELECT" -> select = true;
                        case "TINYINT" -> out = "UTINYINT";
                        case "MONEY" -> out = "DECIMAL(19,4)";
                        case "SMALLMONEY" -> out = "DECIMAL(10,4)";
                        case "UNIQUEIDENTIFIER" -> out = "UUID";
                        case "NCHAR" -> out = "CHAR";
                        // TIMESTAMP(0) keeps seconds, whereas the server's smalldatetime rounds
                        // each value to the minute.
                        case "SMALLDATETIME" -> out = "TIMESTAMP(0)";
                        case "GETDATE" -> out = "LOCALTIMESTAMP";
                        // CHAR_LENGTH counts trailing blanks, whereas the server's LEN leaves them
                        // out, so 'ab  ' gives 4 here and 2 on the server.
                        case "LEN" -> out = "CHAR_LENGTH";
                        case "DATALENGTH" -> out = "OCTET_LENGTH";
                        case "SCOPE_IDENTITY" -> out = var.apply("@@IDENTITY");
                        case "SYSTEM_USER", "SUSER_SNAME" -> out = var.apply("@@LOGIN");
                        case "DB_NAME" -> out = var.apply("@@DBNAME");
                        case "APP_NAME" -> out = var.apply("@@APPNAME");
                        case "IDENTITY" -> {
                            // identity(seed, increment)
                            int j = skip(toks, i + 1);
                            StringBuilder args = new StringBuilder();
                            if (j < toks.size() && toks.get(j).is("(") && prev != null && !prev.is("SELECT")) {
                                int k = j + 1;
                                while (k < toks.size() && !toks.get(k).is(")")) args.append(toks.get(k++).text);
                                String[] a = args.toString().split(",");
                                if (a.length == 2) {
                                    out = "GENERATED BY DEFAULT AS IDENTITY (START WITH " + a[0].trim() + " INCREMENT BY " + a[1].trim() + ")";
                                    i = k;
                                }
                            } else if (DDL.contains(st.first()) && prev != null && prev.kind == K.WORD && !prev.is("AS")) {
                                out = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)"; // the server's seed, not 0
                            }
                        }
                        default -> { }
                    }
                }
                default -> { }
            }
            // SCOPE_IDENTITY() etc.: drop the empty argument list of a replaced function
            if (t.kind == K.WORD && Set.of("SCOPE_IDENTITY", "SYSTEM_USER", "SUSER_SNAME", "DB_NAME", "APP_NAME", "GETDATE").contains(u)) {
                int j = skip(toks, i + 1);
                if (j + 1 < toks.size() && toks.get(j).is("(") && toks.get(j + 1).is(")")) i = j + 1;
            }
            sb.append(out);
            if (t.kind != K.BLANK) prev = t;
        }
        return sb.append(noFrom[0] ? " FROM (VALUES(0))" : "").toString().trim();
    }

    /** index of the first non-blank token from i on */
    static int skip(List<Tok> toks, int i) {
        while (i < toks.size() && toks.get(i).kind == K.BLANK) i++;
        return i;
    }

    /** a name without its [] or "" quotes */
    static String bare(Tok t) {
        return t.kind == K.QIDENT ? t.text.substring(1, t.text.length() - 1) : t.text;
    }

    /** Name spellings (upper case -> as written) of every word in the statement. */
    static void learnNames(List<Tok> toks, Map<String, String> spellings) {
        for (Tok t : toks)
            if (t.kind == K.WORD || t.kind == K.QIDENT) {
                String w = bare(t);
                spellings.putIfAbsent(w.toUpperCase(Locale.ROOT), w);
            }
    }
}
