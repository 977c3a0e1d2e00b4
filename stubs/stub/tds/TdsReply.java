// Stand-in for the real TDS database server, which can't run here: builds the server's TDS 7.1 reply
// tokens (COLMETADATA, ROW, DONE*, ERROR/INFO, RETURNSTATUS/RETURNVALUE, LOGINACK, ENVCHANGE).
package stub.tds;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

/** One reply message being built; tokens are appended in order, DONE* flags are fixed up by {@link #finish}. */
class TdsReply extends ByteArrayOutputStream {

    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    static final int CMD_SELECT = 0xC1, CMD_INSERT = 0xC3, CMD_DELETE = 0xC4, CMD_UPDATE = 0xC5;
    /** the server name in ERROR/INFO tokens */
    static final String SERVER = "TDSSTANDIN";

    /** collation bytes the driver itself writes (Latin1_General, LCID 0x0409) */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final LocalDate EPOCH = LocalDate.of(1900, 1, 1);

    private int lastDone = -1;
    private boolean error;
    /** number of ERROR tokens written so far */
    int errors;

    /** A column (or parameter) as it goes over the wire. */
    static final class Col {
        int type, maxLen, precision, scale, flags, jdbcType;
        /** a CHAR expression (a literal): sent as NVARCHAR without the padding, like the real server's varchar */
        boolean trim;
        String name = "", table = "";

        Col(int type, int maxLen) {
            this.type = type;
            this.maxLen = maxLen;
        }
    }

    void u8(int v) {
        write(v);
    }

    void u16(int v) {
        write(v);
        write(v >> 8);
    }

    void u32(long v) {
        u16((int) v);
        u16((int) (v >> 16));
    }

    void u64(long v) {
        u32(v);
        u32(v >> 32);
    }

    void ucs2(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        write(b, 0, b.length);
    }

    /** u8 character count, then UCS-2 */
    void bString(String s) {
        u8(s.length());
        ucs2(s);
    }

    void patchU16(int pos, int v) {
        buf[pos] = (byte) v;
        buf[pos + 1] = (byte) (v >> 8);
    }

    // ---------------------------------------------------------------- simple tokens

    void done(int token, int status, int curCmd, long count) {
        if (error)
            status |= ERROR;
        error = false;
        lastDone = size();
        u8(token);
        u16(status | MORE);
        u16(curCmd);
        u32(count);
    }

    /** Ends the message: the last DONE* loses MORE; a reply that does not end in one gets a final DONE. */
    byte[] finish() {
        if (lastDone < 0 || lastDone != size() - 9)
            done(DONE, 0, 0, 0);
        buf[lastDone + 1] &= ~MORE;
        return toByteArray();
    }

    void message(boolean isError, int number, int state, int severity, String text) {
        u8(isError ? 0xAA : 0xAB);
        int lenPos = size();
        u16(0);
        u32(number);
        u8(state);
        u8(severity);
        u16(text.length());
        ucs2(text);
        bString(SERVER);
        bString("");
        // The ERROR/INFO line number is always 1 here, and the procedure name before it is always
        // empty, unlike the real server, which reports the line of the batch or procedure that
        // raised the message.
        u16(1);
        patchU16(lenPos, size() - lenPos - 2);
        if (isError) {
            error = true;
            errors++;
        }
    }

    void envChange(int type, String newValue, String oldValue) {
        u8(0xE3);
        int lenPos = size();
        u16(0);
        u8(type);
        bString(newValue);
        bString(oldValue);
        patchU16(lenPos, size() - lenPos - 2);
    }

    void loginAck(String progName) {
        u8(0xAD);
        u16(1 + 4 + 1 + 2 * progName.length() + 4);
        u8(1);
        write(new byte[] {0x71, 0x00, 0x00, 0x01}, 0, 4);
        bString(progName);
        // This stub sends the same fixed server version in every LOGINACK, unlike the real server,
        // which sends the version it actually runs.
        write(new byte[] {8, 0, 0x07, (byte) 0xF7}, 0, 4);
    }

    void returnStatus(int value) {
        u8(0x79);
        u32(value);
    }

    /** RETURNVALUE in the driver's layout: USHORT length of the rest, empty name, status 1, type, value. */
    void returnValue(Col c, Object value) throws SQLException {
        u8(0xAC);
        int lenPos = size();
        u16(0);
        // The parameter name always goes out empty here, so Col.name is ignored, unlike the real
        // server, which names the output parameter; the status is fixed at 1 and the user type at
        // 0.
        u8(0);
        u8(1);
        u32(0);
        typeInfo(c);
        value(c, value);
        patchU16(lenPos, size() - lenPos - 2);
    }

    // ---------------------------------------------------------------- result sets

    /** Maps an embedded column to the nullable TDS 7.1 type the driver decodes. */
    static Col column(int jdbcType, String typeName, int precision, int scale) {
        Col c;
        switch (jdbcType) {
            case Types.BIT, Types.BOOLEAN -> c = new Col(0x68, 1);
            case Types.TINYINT -> c = new Col(0x26, 1);
            case Types.SMALLINT -> c = new Col(0x26, 2);
            case Types.INTEGER -> c = new Col(0x26, 4);
            case Types.BIGINT -> c = new Col(0x26, 8);
            case Types.REAL, Types.FLOAT, Types.DOUBLE -> c = new Col(0x6D, 8);
            case Types.DECIMAL, Types.NUMERIC -> {
                c = new Col(jdbcType == Types.NUMERIC ? 0x6C : 0x6A, 0);
                c.precision = Math.max(1, Math.min(precision, 38));
                c.scale = Math.max(0, Math.min(scale, c.precision));
                c.maxLen = c.precision <= 9 ? 5 : c.precision <= 19 ? 9 : c.precision <= 28 ? 13 : 17;
            }
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE ->
                c = new Col(0x6F, 8);
            case Types.CHAR, Types.NCHAR -> c = precision > 0 && precision <= 4000 ? new Col(0xEF, 2 * precision) : new Col(0x63, 0x7FFFFFFF);
            case Types.BINARY -> c = "UUID".equalsIgnoreCase(typeName) ? new Col(0x24, 16)
                : precision > 0 && precision <= 8000 ? new Col(0xAD, precision) : new Col(0x22, 0x7FFFFFFF);
            case Types.VARBINARY, Types.LONGVARBINARY -> c = precision > 0 && precision <= 8000 ? new Col(0xA5, precision) : new Col(0x22, 0x7FFFFFFF);
            case Types.BLOB -> c = new Col(0x22, 0x7FFFFFFF);
            case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> c = new Col(0x63, 0x7FFFFFFF);
            case Types.VARCHAR, Types.NVARCHAR -> c = precision > 0 && precision <= 4000 ? new Col(0xE7, 2 * precision) : new Col(0x63, 0x7FFFFFFF);
            default -> c = new Col(0xE7, 8000);
        }
        c.jdbcType = jdbcType;
        return c;
    }

    static Col[] columns(ResultSetMetaData md, java.util.function.UnaryOperator<String> names) throws SQLException {
        Col[] cols = new Col[md.getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
            Col c = column(tinyint(md, i) ? Types.TINYINT : md.getColumnType(i + 1), md.getColumnTypeName(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
            c.name = names.apply(md.getColumnLabel(i + 1));
            c.table = md.getTableName(i + 1) == null ? "" : md.getTableName(i + 1);
            if (c.type == 0xEF && c.table.isEmpty()) {
                c.type = 0xE7;
                c.trim = true;
            }
            c.flags = (md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 0x0001) | (md.isAutoIncrement(i + 1) ? 0x0010 : 0);
            cols[i] = c;
        }
        return cols;
    }

    /** whether column i is of the tinyint domain (see {@link TdsServer#openDatabase}), which the embedded database reports as SMALLINT */
    private static boolean tinyint(ResultSetMetaData md, int i) {
        try {
            java.lang.reflect.Field f = md.getClass().getDeclaredField("resultMetaData");
            f.setAccessible(true);
            org.hsqldb.types.Type t = ((org.hsqldb.result.ResultMetaData) f.get(md)).columnTypes[i];
            return t.isDomainType() && t.getName().name.equals("UTINYINT");
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    void colMetadata(Col[] cols) {
        u8(0x81);
        u16(cols.length);
        for (Col c : cols) {
            u16(0);
            u16(c.flags);
            typeInfo(c);
            bString(c.name.length() > 128 ? c.name.substring(0, 128) : c.name);
        }
    }

    void typeInfo(Col c) {
        u8(c.type);
        switch (c.type) {
            case 0x26, 0x68, 0x6D, 0x6E, 0x6F, 0x24 -> u8(c.maxLen);
            case 0x6A, 0x6C -> {
                u8(c.maxLen);
                u8(c.precision);
                u8(c.scale);
            }
            case 0xA7, 0xAF, 0xE7, 0xEF -> {
                u16(c.maxLen);
                write(COLLATION, 0, 5);
            }
            case 0xA5, 0xAD -> u16(c.maxLen);
            case 0x23, 0x63, 0x22 -> {
                u32(c.maxLen);
                if (c.type != 0x22)
                    write(COLLATION, 0, 5);
                u16(c.table.length());
                ucs2(c.table);
            }
            default -> throw new IllegalStateException("type " + c.type);
        }
    }

    /** A result from memory: COLMETADATA, a ROW for each row, then DONE* with the row count. */
    void result(Col[] cols, List<Object[]> rows, int doneToken) throws SQLException {
        colMetadata(cols);
        for (Object[] row : rows) {
            u8(0xD1);
            for (int i = 0; i < cols.length; i++)
                value(cols[i], row[i]);
        }
        done(doneToken, COUNT, CMD_SELECT, rows.size());
    }

    /** Writes every row and returns the row count. */
    long rows(ResultSet rs, Col[] cols) throws SQLException {
        long n = 0;
        while (rs.next()) {
            int start = count;
            u8(0xD1);
            try {
                for (int i = 0; i < cols.length; i++)
                    value(cols[i], read(rs, i + 1, cols[i]));
            } catch (SQLException | RuntimeException e) {
                count = start; // no half-written row before the ERROR token
                throw e;
            }
            n++;
        }
        return n;
    }

    static Object read(ResultSet rs, int i, Col c) throws SQLException {
        Object v = switch (c.jdbcType) {
            case Types.BIT, Types.BOOLEAN -> rs.getBoolean(i);
            case Types.DATE -> rs.getDate(i);
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> rs.getTime(i);
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> rs.getTimestamp(i);
            case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> c.type == 0x24 ? rs.getObject(i) : rs.getBytes(i);
            case Types.CLOB, Types.NCLOB -> rs.getString(i);
            default -> rs.getObject(i);
        };
        return rs.wasNull() ? null : c.trim ? v.toString().stripTrailing() : v;
    }

    /** A value in the ROW / RETURNVALUE encoding of its column type. */
    void value(Col c, Object v) throws SQLException {
        switch (c.type) {
            case 0x26 -> {
                if (v == null) { u8(0); return; }
                long x = v instanceof Boolean b ? (b ? 1 : 0) : ((Number) v).longValue();
                u8(c.maxLen);
                for (int k = 0; k < c.maxLen; k++)
                    u8((int) (x >> (8 * k)));
            }
            case 0x68 -> {
                if (v == null) { u8(0); return; }
                u8(1);
                u8(v instanceof Boolean b ? (b ? 1 : 0) : ((Number) v).intValue() != 0 ? 1 : 0);
            }
            case 0x6D -> {
                if (v == null) { u8(0); return; }
                double d = ((Number) v).doubleValue();
                if (c.maxLen == 4) { u8(4); u32(Float.floatToIntBits((float) d)); }
                else { u8(8); u64(Double.doubleToLongBits(d)); }
            }
            case 0x6E -> {
                if (v == null) { u8(0); return; }
                long m = toDecimal(v).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValueExact();
                if (c.maxLen == 4) { u8(4); u32(m); }
                else { u8(8); u32(m >> 32); u32(m); }
            }
            case 0x6F -> {
                if (v == null) { u8(0); return; }
                LocalDateTime t = v instanceof java.sql.Timestamp ts ? ts.toLocalDateTime()
                    : v instanceof java.sql.Date d ? d.toLocalDate().atStartOfDay()
                    : v instanceof java.sql.Time tm ? tm.toLocalTime().atDate(EPOCH)
                    : v instanceof LocalDateTime l ? l : LocalDateTime.parse(v.toString().replace(' ', 'T'));
                long days = ChronoUnit.DAYS.between(EPOCH, t.toLocalDate());
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 300.0 / 1_000_000_000L);
                if (ticks >= 300L * 86400) { days++; ticks = 0; }
                u8(8);
                u32(days);
                u32(ticks);
            }
            case 0x6A, 0x6C -> {
                if (v == null) { u8(0); return; }
                BigInteger un = toDecimal(v).setScale(c.scale, RoundingMode.HALF_UP).unscaledValue();
                byte[] be = un.abs().toByteArray();
                int len = c.maxLen - 1, start = be[0] == 0 && be.length > 1 ? 1 : 0;
                if (be.length - start > len)
                    throw new SQLException("Arithmetic overflow error converting numeric to data type numeric.", "22003", 8115);
                u8(c.maxLen);
                u8(un.signum() < 0 ? 0 : 1);
                for (int k = 0; k < len; k++) {
                    int idx = be.length - 1 - k;
                    u8(idx >= start ? be[idx] : 0);
                }
            }
            case 0x24 -> {
                if (v == null) { u8(0); return; }
                UUID u = v instanceof UUID x ? x : UUID.fromString(v.toString());
                byte[] b = java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
                u8(16);
                int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
                for (int k : order)
                    u8(b[k]);
            }
            case 0xE7, 0xEF, 0xA7, 0xAF, 0xA5, 0xAD -> {
                if (v == null) { u16(0xFFFF); return; }
                byte[] b = bytes(c, v);
                if (b.length > c.maxLen && c.maxLen != 0xFFFF)
                    b = java.util.Arrays.copyOf(b, c.maxLen);
                u16(b.length);
                write(b, 0, b.length);
            }
            case 0x23, 0x63, 0x22 -> {
                if (v == null) { u8(0); return; }
                byte[] b = bytes(c, v);
                u8(16);
                // The text pointer and timestamp of TEXT, NTEXT and IMAGE values are all zero
                // bytes in this stub, unlike the real server, which sends a real text pointer and
                // timestamp with each non-null value.
                write(new byte[16], 0, 16);
                write(new byte[8], 0, 8);
                u32(b.length);
                write(b, 0, b.length);
            }
            default -> throw new IllegalStateException("type " + c.type);
        }
    }

    private static byte[] bytes(Col c, Object v) {
        if (v instanceof byte[] b)
            return b;
        String s = v.toString();
        if (c.type == 0xE7 || c.type == 0xEF || c.type == 0x63)
            return s.getBytes(StandardCharsets.UTF_16LE);
        if (c.type == 0xA7 || c.type == 0xAF || c.type == 0x23)
            return s.getBytes(StandardCharsets.ISO_8859_1);
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static BigDecimal toDecimal(Object v) {
        return v instanceof BigDecimal d ? d : v instanceof Number n && !(v instanceof Double || v instanceof Float)
            ? BigDecimal.valueOf(n.longValue()) : new BigDecimal(v.toString());
    }
}
