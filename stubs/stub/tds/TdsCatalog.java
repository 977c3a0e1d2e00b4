// Stand-in for the real TDS database server, which can't run here: its catalog procedures (sp_tables,
// sp_columns, sp_pkeys, sp_fkeys, sp_statistics, sp_special_columns, sp_stored_procedures, sp_sproc_columns,
// sp_table_privileges, sp_column_privileges, sp_datatype_info) and system tables (sysdatabases, sysusers),
// answered from the embedded HSQLDB's own INFORMATION_SCHEMA in the server's ODBC 3 column layouts.
package stub.tds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Catalog procedures and system tables of the stand-in server. */
final class TdsCatalog {

    /** the catalog procedures and their parameters in declared order (positional arguments take these names) */
    private static final Map<String, List<String>> PROCS = Map.ofEntries(
        Map.entry("sp_tables", List.of("table_name", "table_owner", "table_qualifier", "table_type")),
        Map.entry("sp_columns", List.of("table_name", "table_owner", "table_qualifier", "column_name", "odbcver")),
        Map.entry("sp_pkeys", List.of("table_name", "table_owner", "table_qualifier")),
        Map.entry("sp_fkeys", List.of("pktable_name", "pktable_owner", "pktable_qualifier", "fktable_name", "fktable_owner", "fktable_qualifier")),
        Map.entry("sp_statistics", List.of("table_name", "table_owner", "table_qualifier", "index_name", "is_unique", "accuracy")),
        Map.entry("sp_special_columns", List.of("table_name", "table_owner", "table_qualifier", "col_type", "scope", "nullable", "odbcver")),
        Map.entry("sp_stored_procedures", List.of("sp_name", "sp_owner", "sp_qualifier")),
        Map.entry("sp_sproc_columns", List.of("procedure_name", "procedure_owner", "procedure_qualifier", "column_name", "odbcver")),
        Map.entry("sp_table_privileges", List.of("table_name", "table_owner", "table_qualifier")),
        Map.entry("sp_column_privileges", List.of("table_name", "table_owner", "table_qualifier", "column_name")),
        Map.entry("sp_datatype_info", List.of("data_type", "odbcver")));

    /** embedded type name, the server's type name and its ODBC 3 code; the first row of a server type lists it in sp_datatype_info */
    private static final String[][] TYPES = {{"INTEGER", "int", "4"}, {"SMALLINT", "smallint", "5"}, {"TINYINT", "tinyint", "-6"},
        {"PUBLIC.UTINYINT", "tinyint", "-6"}, {"BIGINT", "bigint", "-5"}, {"BOOLEAN", "bit", "-7"}, {"BIT", "bit", "-7"}, {"DECIMAL", "decimal", "3"}, {"NUMERIC", "numeric", "2"},
        {"DOUBLE", "float", "6"}, {"FLOAT", "float", "6"}, {"REAL", "float", "6"}, {"TIMESTAMP", "datetime", "93"}, {"DATE", "datetime", "93"},
        {"TIME", "datetime", "93"}, {"CHARACTER", "char", "1"}, {"VARCHAR", "varchar", "12"}, {"CHARACTER VARYING", "varchar", "12"},
        {"CLOB", "text", "-1"}, {"UUID", "uniqueidentifier", "-11"}, {"BINARY", "binary", "-2"}, {"VARBINARY", "varbinary", "-3"},
        {"BINARY VARYING", "varbinary", "-3"}, {"BLOB", "image", "-4"}};

    /** the current database's name as a typed parameter */
    private static final String DB = "CAST(? AS VARCHAR(128))";

    private TdsCatalog() {
    }

    /** SQL for an owner: the embedded PUBLIC schema is the server's dbo */
    private static String own(String schema) {
        return "CASE WHEN " + schema + " = 'PUBLIC' THEN 'dbo' ELSE " + schema + " END";
    }

    /** A catalog query: SQL with '?' for every value, and the values in order. */
    private static final class Query {
        final StringBuilder sql = new StringBuilder();
        final List<Object> args = new ArrayList<>();

        Query add(String text, Object... values) {
            sql.append(text);
            args.addAll(Arrays.asList(values));
            return this;
        }

        /** narrows to rows whose {@code expr} matches the value (a LIKE pattern, or a name), ignoring case; null: no narrowing */
        Query match(String expr, String value, boolean pattern) {
            return value == null ? this : add(" AND UPPER(" + expr + ")" + (pattern ? " LIKE" : " =") + " UPPER(?)", value);
        }
    }

    /**
     * Answers a catalog procedure call ({@code [exec] sp_x args}) or a SELECT from sysdatabases/sysusers;
     * false if the statement is neither.
     */
    static boolean run(TdsSession s, TSql.Stmt st, TdsReply r, int doneToken, Map<String, Object> params) throws SQLException {
        List<TSql.Tok> w = st.words();
        int k = st.first().equals("EXEC") || st.first().equals("EXECUTE") ? 1 : 0;
        // the procedure's name: its last part in master.dbo.sp_x, master..sp_x, [sp_x]
        String name = k < w.size() ? w.get(k++).text() : "";
        while (k < w.size() && w.get(k).is("."))
            if (++k < w.size() && !w.get(k).is("."))
                name = w.get(k++).text();
        name = name.replaceAll("^\\[(.*)]$", "$1");
        List<String> formal = PROCS.get(name.toLowerCase(Locale.ROOT));
        if (formal != null) {
            proc(s, name.toLowerCase(Locale.ROOT), args(w, k, formal), r);
            return true;
        }
        if (!st.first().equals("SELECT"))
            return false;
        // sysdatabases / sysusers in a FROM list: a derived table of that name (not where it qualifies a column)
        List<TSql.Tok> toks = new ArrayList<>();
        Map<String, Object> values = new HashMap<>(params);
        boolean system = false;
        for (int i = 0; i < st.toks().size(); i++) {
            TSql.Tok t = st.toks().get(i);
            int n = TSql.skip(st.toks(), i + 1);
            boolean column = n < st.toks().size() && st.toks().get(n).is(".");
            if (t.is("SYSDATABASES") && !column) {
                StringBuilder rows = new StringBuilder();
                for (String db : s.server.databases.values()) {
                    String v = "@SYSDATABASES" + values.size();
                    values.put(v, db);
                    rows.append(rows.length() == 0 ? "" : ", ").append("(CAST(").append(v).append(" AS VARCHAR(128)))");
                }
                // This derived table has a single name column; the server's sysdatabases has more
                // columns, such as dbid, so a query that names any other column fails here.
                toks.addAll(TSql.tokens("(VALUES " + rows + ") AS sysdatabases(name)"));
                system = true;
            } else if (t.is("SYSUSERS") && !column) {
                // This derived table has only name, sid and suid, and sid and suid both hold the
                // schema owner's name; the server's sysusers has further columns, such as uid, and
                // holds binary security ids in sid.
                toks.addAll(TSql.tokens("(SELECT " + own("SCHEMA_NAME") + " AS name, SCHEMA_OWNER AS sid, SCHEMA_OWNER AS suid"
                    + " FROM INFORMATION_SCHEMA.SCHEMATA) AS sysusers"));
                system = true;
            } else {
                toks.add(t);
            }
        }
        if (system)
            s.statement(new TSql.Stmt(toks), r, doneToken, values);
        return system;
    }

    /** {@code a, @name = 'v', @n=3, ...} from word k on: lower-case names without '@' (the server's version 9 names too) */
    private static Map<String, String> args(List<TSql.Tok> w, int k, List<String> formal) {
        Map<String, String> a = new HashMap<>();
        for (int pos = 0; k < w.size(); k++, pos++) {
            // A positional argument beyond the declared parameters is stored under an empty name
            // and otherwise ignored; the server rejects such a call because it has too many
            // arguments.
            String name = pos < formal.size() ? formal.get(pos) : "";
            if (w.get(k).kind() == TSql.K.VAR && k + 1 < w.size() && w.get(k + 1).is("=")) {
                // A named argument that is not a parameter of the procedure is kept under its own
                // name and never read; the server rejects a call that names a parameter the
                // procedure does not have.
                name = w.get(k).text().substring(1).toLowerCase(Locale.ROOT).replace("_pattern", "");
                name = Set.of("qualifier", "owner", "name").contains(name) ? "table_" + name : name;
                k += 2;
            }
            TSql.Tok v = k < w.size() ? w.get(k) : new TSql.Tok(TSql.K.WORD, "null");
            String text = v.text();
            a.put(name, v.is("NULL") ? null : v.kind() == TSql.K.STR ? text.substring(1, text.length() - 1).replace("''", "'")
                : v.kind() == TSql.K.QIDENT ? text.substring(1, text.length() - 1) : text);
            while (k + 1 < w.size() && !w.get(k + 1).is(","))
                k++;
            k++;
        }
        return a;
    }

    private static void proc(TdsSession s, String proc, Map<String, String> a, TdsReply r) throws SQLException {
        for (Map.Entry<String, String> e : a.entrySet())
            if (e.getKey().endsWith("qualifier") && e.getValue() != null && !e.getValue().equalsIgnoreCase(s.database))
                throw new TdsSession.TdsError(15250, 16, "The database name component of the object qualifier must be the name of the current database.");
        Query q = new Query();
        String names;
        switch (proc) {
            case "sp_tables" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,TABLE_TYPE,REMARKS";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEM") + ", TABLE_NAME, TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEM"), a.get("table_owner"), true).match("TABLE_NAME", a.get("table_name"), true);
                // @table_type is a list of quoted types: '''TABLE'',''VIEW'''
                if (a.get("table_type") != null)
                    q.add(" AND POSITION('''' || TABLE_TYPE || '''' IN UPPER(?)) > 0", a.get("table_type"));
                q.add(" ORDER BY 4, 2, 3");
            }
            case "sp_columns" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,"
                    + "COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SS_DATA_TYPE";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEM") + ", TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH,"
                    + " DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH,"
                    + " ORDINAL_POSITION, IS_NULLABLE, CAST(NULL AS TINYINT) FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEM"), a.get("table_owner"), true).match("TABLE_NAME", a.get("table_name"), true)
                    .match("COLUMN_NAME", a.get("column_name"), true).add(" ORDER BY 2, 3, ORDINAL_POSITION");
            }
            case "sp_pkeys" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEM") + ", TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEM"), a.get("table_owner"), false).match("TABLE_NAME", a.get("table_name"), false).add(" ORDER BY 2, 3, KEY_SEQ");
            }
            case "sp_fkeys" -> {
                names = "PKTABLE_QUALIFIER,PKTABLE_OWNER,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_QUALIFIER,FKTABLE_OWNER,FKTABLE_NAME,FKCOLUMN_NAME,"
                    + "KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
                q.add("SELECT " + DB + ", " + own("PKTABLE_SCHEM") + ", PKTABLE_NAME, PKCOLUMN_NAME, " + DB + ", " + own("FKTABLE_SCHEM") + ", FKTABLE_NAME,"
                    + " FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY FROM INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE WHERE TRUE",
                    s.database, s.database)
                    .match(own("PKTABLE_SCHEM"), a.get("pktable_owner"), false).match("PKTABLE_NAME", a.get("pktable_name"), false)
                    .match(own("FKTABLE_SCHEM"), a.get("fktable_owner"), false).match("FKTABLE_NAME", a.get("fktable_name"), false)
                    .add(" ORDER BY 6, 7, 12, KEY_SEQ");
            }
            case "sp_statistics" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,SEQ_IN_INDEX,COLUMN_NAME,COLLATION,"
                    + "CARDINALITY,PAGES,FILTER_CONDITION";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEM") + ", TABLE_NAME, NON_UNIQUE, " + own("INDEX_QUALIFIER") + ", INDEX_NAME, TYPE,"
                    + " ORDINAL_POSITION, COLUMN_NAME, ASC_OR_DESC, CARDINALITY, PAGES, FILTER_CONDITION FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEM"), a.get("table_owner"), false).match("TABLE_NAME", a.get("table_name"), false)
                    .match("INDEX_NAME", a.get("index_name"), true).add("Y".equalsIgnoreCase(a.get("is_unique")) ? " AND NOT NON_UNIQUE" : "")
                    .add(" ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
            }
            case "sp_special_columns" -> {
                names = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,PSEUDO_COLUMN";
                boolean version = "V".equalsIgnoreCase(a.get("col_type"));
                q.add("SELECT SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN FROM INFORMATION_SCHEMA.SYSTEM_"
                    + (version ? "VERSIONCOLUMNS" : "BESTROWIDENTIFIER") + " WHERE TRUE")
                    .match(own("TABLE_SCHEM"), a.get("table_owner"), false).match("TABLE_NAME", a.get("table_name"), false);
                // scope 'T': the row identity must hold for the transaction; nullable 'O': no nullable columns
                if (!version)
                    q.add("T".equalsIgnoreCase(a.get("scope")) ? " AND SCOPE >= 1" : "").add("O".equalsIgnoreCase(a.get("nullable")) ? " AND NULLABLE = 0" : "");
            }
            case "sp_stored_procedures" -> {
                names = "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,NUM_INPUT_PARAMS,NUM_OUTPUT_PARAMS,NUM_RESULT_SETS,REMARKS,PROCEDURE_TYPE";
                // PROCEDURE_NAME here is the bare routine name; the server's sp_stored_procedures
                // lists each name with a ';1' group-number suffix, for example myproc;1.
                q.add("SELECT " + DB + ", " + own("PROCEDURE_SCHEM") + ", PROCEDURE_NAME, COL_4, COL_5, COL_6, REMARKS, PROCEDURE_TYPE"
                    + " FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURES WHERE TRUE", s.database)
                    .match(own("PROCEDURE_SCHEM"), a.get("sp_owner"), true).match("PROCEDURE_NAME", a.get("sp_name"), true).add(" ORDER BY 2, 3");
            }
            case "sp_sproc_columns" -> {
                names = "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,"
                    + "NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SS_DATA_TYPE";
                // every procedure first reports its int return status, @RETURN_VALUE; parameter names carry their '@'
                q.add("SELECT " + DB + ", " + own("PROCEDURE_SCHEM") + ", PROCEDURE_NAME, '@' || COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME,"
                    + " PRECISION, LENGTH, SCALE, RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH,"
                    + " ORDINAL_POSITION, IS_NULLABLE, CAST(NULL AS TINYINT) FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURECOLUMNS WHERE TRUE", s.database);
                routine(q, a, "'@' || COLUMN_NAME").add(" UNION ALL SELECT " + DB + ", " + own("PROCEDURE_SCHEM") + ", PROCEDURE_NAME, '@RETURN_VALUE',"
                    + " CAST(5 AS SMALLINT), CAST(4 AS SMALLINT), 'INTEGER', 10, 4, CAST(0 AS SMALLINT), CAST(10 AS SMALLINT), CAST(0 AS SMALLINT), NULL, NULL,"
                    + " 4, NULL, NULL, 0, 'NO', NULL FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURES WHERE TRUE", s.database);
                routine(q, a, "'@RETURN_VALUE'").add(" ORDER BY 2, 3, 18");
            }
            case "sp_table_privileges" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEMA") + ", TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE, IS_GRANTABLE"
                    + " FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEMA"), a.get("table_owner"), true).match("TABLE_NAME", a.get("table_name"), true).add(" ORDER BY 2, 3, 6");
            }
            case "sp_column_privileges" -> {
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
                q.add("SELECT " + DB + ", " + own("TABLE_SCHEMA") + ", TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE, IS_GRANTABLE"
                    + " FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES WHERE TRUE", s.database)
                    .match(own("TABLE_SCHEMA"), a.get("table_owner"), false).match("TABLE_NAME", a.get("table_name"), false)
                    .match("COLUMN_NAME", a.get("column_name"), true).add(" ORDER BY 4, 7");
            }
            // The data_type argument is never read, so every listed type comes back; the server's
            // sp_datatype_info with a data_type returns only the types of that code.
            default -> { // sp_datatype_info: the embedded types the server has, under the server's names
                names = "TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,"
                    + "UNSIGNED_ATTRIBUTE,MONEY,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
                    + "NUM_PREC_RADIX,INTERVAL_PRECISION,USERTYPE";
                q.add("SELECT TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE, CASE_SENSITIVE, SEARCHABLE,"
                    + " UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE, SQL_DATA_TYPE,"
                    + " SQL_DATETIME_SUB, NUM_PREC_RADIX, INTERVAL_PRECISION, CAST(NULL AS SMALLINT) FROM INFORMATION_SCHEMA.SYSTEM_TYPEINFO WHERE TYPE_NAME IN (");
                Set<String> listed = new HashSet<>();
                Query order = new Query().add(") ORDER BY CASE TYPE_NAME");
                for (String[] t : TYPES)
                    if (listed.add(t[1])) {
                        q.add(listed.size() == 1 ? "?" : ", ?", t[0]);
                        order.add(" WHEN ? THEN CAST(? AS INT)", t[0], Integer.valueOf(t[2]));
                    }
                q.add(order.sql + " END", order.args.toArray());
            }
        }
        send(s, r, names.split(","), q);
    }

    /** narrows a sp_sproc_columns part to the procedure owner, name and column asked for */
    private static Query routine(Query q, Map<String, String> a, String column) {
        return q.match(own("PROCEDURE_SCHEM"), a.get("procedure_owner"), true).match("PROCEDURE_NAME", a.get("procedure_name"), true)
            .match(column, a.get("column_name"), true);
    }

    /**
     * Runs the query and sends its rows as the procedure's result under the server's column names: object names
     * as first written, types under the server's names and codes; then the return status.
     */
    private static void send(TdsSession s, TdsReply r, String[] names, Query q) throws SQLException {
        List<String> n = Arrays.asList(names);
        int code = n.indexOf("DATA_TYPE"), type = n.indexOf("TYPE_NAME");
        try (PreparedStatement ps = s.conn.prepareStatement(q.sql.toString())) {
            TdsSession.bind(ps, q.args);
            try (ResultSet rs = ps.executeQuery()) {
                TdsReply.Col[] cols = TdsReply.columns(rs.getMetaData(), x -> x);
                for (int i = 0; i < cols.length; i++)
                    cols[i].name = names[i];
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[cols.length];
                    for (int i = 0; i < cols.length; i++) {
                        row[i] = TdsReply.read(rs, i + 1, cols[i]);
                        if (row[i] instanceof String v && names[i].endsWith("NAME") && i != type && !names[i].equals("LOCAL_TYPE_NAME"))
                            row[i] = v.startsWith("@") ? "@" + s.server.spellings.getOrDefault(v.substring(1), v.substring(1)) : s.server.spellings.getOrDefault(v, v);
                    }
                    for (String[] t : TYPES)
                        if (type >= 0 && t[0].equals(row[type])) {
                            row[type] = t[1];
                            row[code] = Short.valueOf(t[2]);
                            break;
                        }
                    rows.add(row);
                }
                r.result(cols, rows, TdsReply.DONEINPROC);
            }
        }
        // The return status is 0 for every call that gets this far, including one that matches no
        // rows.
        r.returnStatus(0);
        r.done(TdsReply.DONEPROC, 0, 0, 0);
    }
}
