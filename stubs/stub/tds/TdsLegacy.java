// Stand-in for the real TDS database server, which can't run here: the TDS 4.2 form of a session, for
// clients that log in with the legacy login record (packet type 0x02): its login reply, and the reply
// tokens in their 4.2 form (LOGINACK, COLNAME and COLFMT, one-byte characters in ERROR/INFO/ENVCHANGE).
// Also the server's check of the integrated login the trusted-authentication client sends.
package stub.tds;

import java.sql.SQLException;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/** A reply of a TDS 4.2 session; the legacy login itself is {@link #login}. */
class TdsLegacy extends TdsReply {

    /**
     * Reads the legacy login record (fixed fields: name[30] then its length byte), checks user and
     * password and answers in TDS 4.2 form. The session starts in the server's default database.
     */
    static boolean login(TdsSession s, byte[] p) {
        TdsLegacy r = new TdsLegacy();
        String user = text(p, 31, 61), password = text(p, 62, 92);
        s.login = user;
        s.appName = text(p, 140, 170);
        boolean ok = false;
        if (p.length < 462 || p[458] != 4) {
            r.message(true, 4002, 1, 16, "The incoming tabular data stream (TDS) protocol stream is incorrect.");
        } else if (!user.equalsIgnoreCase(s.server.user) || !s.server.password.equals(password)) {
            r.message(true, 18456, 1, 14, "Login failed for user '" + user + "'.");
        } else {
            try {
                // The real server opens the login's default database; this stub takes whichever
                // database the map yields first.
                s.database = s.server.databases.values().iterator().next();
                s.conn = s.connection(s.database);
                r.envChange(1, s.database, "master");
                r.loginAck("TDS stand-in");
                ok = true;
            } catch (SQLException e) {
                r.message(true, 4060, 1, 11, "Cannot open database \"" + s.database + "\" requested by the login. " + e.getMessage());
            }
        }
        s.send(r.finish());
        return ok;
    }

    /**
     * Integrated LOGIN7 without an SSPI block, as the trusted-authentication client sends it: its login
     * name is the client's operating-system user, accepted when it is the user this server runs as.
     */
    static boolean osUserLogin(TdsSession s, byte[] p) {
        // Real SQL Server verifies integrated logins through SSPI; this stub reads no SSPI data
        // and only compares the login name with the user it runs as.
        return p.length > 81 && p[80] == 0 && p[81] == 0 && s.login.equals(System.getProperty("user.name"));
    }

    /** a fixed-width field of the login record: its text is as long as the length byte at {@code lenAt} says */
    private static String text(byte[] p, int at, int lenAt) {
        return lenAt < p.length ? new String(p, at, Math.min(p[lenAt] & 0xFF, lenAt - at), ISO_8859_1) : "";
    }

    /** TDS 4.2 text is one byte per character */
    @Override
    void ucs2(String s) {
        byte[] b = s.getBytes(ISO_8859_1);
        write(b, 0, b.length);
    }

    /** version 4.2, then the program name and a 6.0 server version */
    @Override
    void loginAck(String progName) {
        u8(0xAD);
        u16(1 + 4 + 1 + progName.length() + 4);
        u8(1);
        write(new byte[] {4, 2, 0, 0}, 0, 4);
        bString(progName);
        write(new byte[] {6, 0, 0, 0}, 0, 4);
    }

    /** COLNAME (the names), then COLFMT (the types, in their 4.2 codes) */
    @Override
    void colMetadata(Col[] cols) {
        u8(0xA0);
        int lenPos = size();
        u16(0);
        for (Col c : cols)
            bString(c.name.length() > 255 ? c.name.substring(0, 255) : c.name);
        patchU16(lenPos, size() - lenPos - 2);
        u8(0xA1);
        lenPos = size();
        u16(0);
        for (Col c : cols) {
            int chars = c.type == 0xE7 || c.type == 0xEF ? c.maxLen / 2 : c.maxLen;
            switch (c.type) {
                case 0xE7, 0xA7 -> c.type = 0x27;
                case 0xEF, 0xAF -> c.type = 0x2F;
                case 0xA5 -> c.type = 0x25;
                case 0xAD, 0x24 -> c.type = 0x2D;
                case 0x63 -> c.type = 0x23;
                default -> chars = -1;
            }
            if (chars >= 0 && c.type != 0x23)
                c.maxLen = Math.min(255, chars);
            u16(0);
            u16(c.flags);
            u8(c.type);
            switch (c.type) {
                case 0x23, 0x22 -> {
                    u32(c.maxLen);
                    u16(c.table.length());
                    ucs2(c.table);
                }
                case 0x6A, 0x6C -> {
                    u8(c.maxLen);
                    u8(c.precision);
                    u8(c.scale);
                }
                default -> u8(c.maxLen);
            }
        }
        patchU16(lenPos, size() - lenPos - 2);
    }

    /** char and binary values: a length byte (0 is NULL, so an empty value is one blank or zero byte) */
    @Override
    void value(Col c, Object v) throws SQLException {
        switch (c.type) {
            case 0x27, 0x2F, 0x25, 0x2D -> {
                if (v == null) {
                    u8(0);
                    return;
                }
                byte[] b = v instanceof byte[] x ? x : v.toString().getBytes(ISO_8859_1);
                if (b.length == 0)
                    b = new byte[] {(byte) (c.type == 0x27 || c.type == 0x2F ? ' ' : 0)};
                if (b.length > c.maxLen)
                    b = Arrays.copyOf(b, c.maxLen);
                u8(b.length);
                write(b, 0, b.length);
            }
            default -> super.value(c, v);
        }
    }
}
