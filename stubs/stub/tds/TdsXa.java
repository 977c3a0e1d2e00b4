// Stand-in for the real TDS database server's distributed transactions, which can't run here: the
// extended-procedure catalog of master (sp_addextendedproc, sp_dropextendedproc), the transaction-manager
// request (packet 0x0E) that enlists a session in a branch, and the XA extended procedures
// master..xp_jsql_xa_prepare, _commit, _rollback, _recover and _forget with two-phase behaviour over HSQLDB.
package stub.tds;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per server. A branch is an embedded connection of its own, keyed by the Xid as the driver encodes it
 * (format id, gtrid length, bqual length, gtrid, bqual). An enlisted session runs its statements on the
 * branch's connection; a prepared branch is no longer tied to any session and waits for commit or rollback.
 *
 * The XA procedures take (@formatId int, @gtrid varbinary, @bqual varbinary, @flags int, @logging int),
 * return the XA return code as their return status, and _recover returns one row per prepared Xid.
 */
final class TdsXa {

    // XA return codes and flags (javax.transaction.xa)
    private static final int XA_OK = 0, XAER_NOTA = -4, XAER_PROTO = -6, XAER_RMERR = -3;
    private static final int TMONEPHASE = 0x40000000;

    /** extended procedures of master: name (without "master..") -> DLL */
    private final Map<String, String> extendedProcs = new ConcurrentHashMap<>();
    private final Map<ByteBuffer, Branch> branches = new ConcurrentHashMap<>();

    private static final class Branch {
        final byte[] xid;
        final Connection conn;
        /** the session that works in it (enlisted) or last worked in it; null once prepared */
        TdsSession session;
        boolean enlisted, prepared;
        /** the session's own connection while it is enlisted */
        Connection saved;

        Branch(byte[] xid, Connection conn) {
            this.xid = xid;
            this.conn = conn;
        }
    }

    private static String key(String proc) {
        return proc.replaceFirst("^(?i)master\\.(dbo)?\\.", "").toLowerCase(Locale.ROOT);
    }

    /** Transaction-manager request: type 1 with a cookie (the Xid) enlists the session, with none unenlists it. */
    synchronized void request(TdsSession s, byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (p.length < 4 || b.getShort(0) != 1)
            throw new TdsSession.TdsError(8509, 16, "Transaction manager request type is not supported.");
        Branch mine = enlisted(s);
        byte[] cookie = java.util.Arrays.copyOfRange(p, 4, 4 + (b.getShort(2) & 0xFFFF));
        if (cookie.length == 0) {
            if (mine != null) {
                mine.enlisted = false;
                s.conn = mine.saved;
            }
            return;
        }
        Branch br = branches.get(ByteBuffer.wrap(cookie));
        if (mine != null || br != null && (br.prepared || br.enlisted))
            throw new TdsSession.TdsError(8510, 16, "Enlist operation failed: the transaction branch is in use or prepared.");
        if (br == null) {
            try {
                br = new Branch(cookie, s.server.openDatabase(s.database));
                br.conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new TdsSession.TdsError(8510, 16, "Enlist operation failed: " + e.getMessage());
            }
            branches.put(ByteBuffer.wrap(cookie), br);
        }
        br.session = s;
        br.enlisted = true;
        br.saved = s.conn;
        s.conn = br.conn;
    }

    private Branch enlisted(TdsSession s) {
        for (Branch br : branches.values())
            if (br.session == s && br.enlisted)
                return br;
        return null;
    }

    /** A closed session rolls back the branches it worked in that were not prepared. */
    synchronized void closed(TdsSession s) {
        for (Branch br : List.copyOf(branches.values()))
            if (br.session == s)
                end(br, false);
    }

    private void end(Branch br, boolean commit) {
        branches.remove(ByteBuffer.wrap(br.xid));
        try {
            if (commit)
                br.conn.commit();
            else
                br.conn.rollback();
        } catch (SQLException e) {
            throw new TdsSession.TdsError(8522, 16, "The distributed transaction was rolled back: " + e.getMessage());
        } finally {
            try {
                br.conn.close();
            } catch (SQLException ignored) {
                // already gone
            }
        }
    }

    /** sp_addextendedproc, sp_dropextendedproc and the XA procedures */
    synchronized void call(TdsSession s, String proc, List<TdsRpc.Param> params, TdsReply r) throws SQLException {
        String name = proc.startsWith("sp_") && !params.isEmpty() ? key(String.valueOf(params.get(0).value())) : "";
        switch (proc) {
            case "sp_addextendedproc" -> {
                // The DLL name is only recorded and never loaded; any registered name runs the
                // built-in XA handling below, unlike SQL Server, which loads the named DLL when
                // the extended procedure is first called.
                if (extendedProcs.putIfAbsent(name, params.size() > 1 ? String.valueOf(params.get(1).value()) : "") != null)
                    throw new TdsSession.TdsError(2714, 16, 6, "There is already an object named '" + name + "' in the database.");
                r.returnStatus(0);
            }
            case "sp_dropextendedproc" -> {
                if (extendedProcs.remove(name) == null)
                    throw new TdsSession.TdsError(3701, 11, 5, "Cannot drop the procedure '" + name + "', because it does not exist or you do not have permission.");
                r.returnStatus(0);
            }
            default -> {
                if (!extendedProcs.containsKey(proc))
                    throw new TdsSession.TdsError(2812, 16, 62, "Could not find stored procedure 'master.." + proc + "'.");
                r.returnStatus(xa(proc.substring("xp_jsql_xa_".length()), params, r));
            }
        }
    }

    private int xa(String op, List<TdsRpc.Param> params, TdsReply r) throws SQLException {
        int flags = ((Number) params.get(3).value()).intValue();
        if (((Number) params.get(4).value()).intValue() != 0)
            r.message(false, 0, 1, 0, "xp_jsql_xa_" + op + " flags 0x" + Integer.toHexString(flags));
        if (op.equals("recover")) {
            TdsReply.Col c = TdsReply.column(Types.VARBINARY, "VARBINARY", 300, 0);
            c.name = "xid";
            r.result(new TdsReply.Col[] {c}, branches.values().stream().filter(br -> br.prepared).map(br -> new Object[] {br.xid}).toList(),
                TdsReply.DONEINPROC);
            return XA_OK;
        }
        byte[] gtrid = (byte[]) params.get(1).value(), bqual = (byte[]) params.get(2).value();
        ByteBuffer xid = ByteBuffer.allocate(12 + gtrid.length + bqual.length)
            .putInt(((Number) params.get(0).value()).intValue()).putInt(gtrid.length).putInt(bqual.length).put(gtrid).put(bqual);
        Branch br = branches.get(xid.flip());
        if (br == null)
            return XAER_NOTA;
        if (br.enlisted)
            return XAER_PROTO;
        switch (op) {
            case "prepare" -> {
                if (br.prepared)
                    return XAER_PROTO;
                br.prepared = true;
                br.session = null;
            }
            case "commit" -> {
                if (br.prepared == ((flags & TMONEPHASE) != 0))
                    return XAER_PROTO;
                end(br, true);
            }
            case "rollback" -> end(br, false);
            case "forget" -> {
                return XAER_PROTO; // no branch here is ever completed heuristically
            }
            default -> {
                return XAER_RMERR;
            }
        }
        return XA_OK;
    }
}
