// Stand-in for the NIpc SQL server on the message bus. It listens on a loopback TCP port with the
// stand-in com.smartsockets connection, takes each language command (message type 1) addressed to
// its server name, runs the SQL on an embedded HSQLDB database and answers with DESCRIBE (7), ROW
// (8), DONE (9), PUBLISH (6, error text) and COMPLETE (10). Each reply has its data fields first,
// then the named int4 headers NMBusMsgEncoding, NMBusMsgIdentifier and NMBusMsgType echoed from the
// request, with userProp 3 (the number of header fields). Commands for another server name get no
// answer. Column types: SMALLINT/TINYINT 1, INTEGER 2, BOOLEAN 4, floating and decimal 5, DATE and
// TIMESTAMP 6 (seconds since the epoch), BIGINT 9, anything else 7 (text); a column of the domain
// UINT32 or UINT64 (CREATE DOMAIN UINT32 AS BIGINT, UINT64 AS DECIMAL(20)) is sent as unsigned type
// 3 or 10. The protocol has no NULL but for booleans (sent as 2); other NULLs go as 0 or "".
// Usage: NIpcServer port [serverName]
package stub.nipc;

import com.smartsockets.TipcConnection;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcProcessCb;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NIpcServer implements TipcProcessCb
{
    public static final String DEFAULT_NAME = "NIPC";

    private final ServerSocket listener;
    private final String name;
    private final Connection db;
    private final List<TipcConnection> clients = new CopyOnWriteArrayList<>();

    public NIpcServer(int port, String name) throws IOException, SQLException
    {
        this.name = name;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        db = DriverManager.getConnection("jdbc:hsqldb:mem:nipc" + listener.getLocalPort(), "SA", "");
        new Thread(this::accept, "NIpcServer " + getPort()).start();
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    private void accept()
    {
        try
        {
            while(true)
            {
                TipcConnection conn = new TipcConnection(listener.accept());
                clients.add(conn);
                conn.addProcessCb(this, 1, conn);
                Thread t = new Thread(() -> serve(conn), "NIpcServer client");
                t.setDaemon(true);
                t.start();
            }
        }
        catch(IOException e) { }
    }

    private void serve(TipcConnection conn)
    {
        try
        {
            while(true)
                conn.process(conn.next());
        }
        catch(TipcException e)
        {
            clients.remove(conn);
        }
    }

    /** Closes the listener and every client connection, so the clients see their connection lost. */
    public void close() throws SQLException
    {
        try
        {
            listener.close();
        }
        catch(IOException e) { }
        for(TipcConnection conn : clients)
            conn.close();
        try(Statement st = db.createStatement())
        {
            st.execute("SHUTDOWN");
        }
    }

    public void process(TipcMsg msg, Object userData)
    {
        if(!name.equals(msg.getDest()))
        {
            System.out.println("NIpcServer: no server named " + msg.getDest() + " here, no answer");
            return;
        }
        try
        {
            int[] header = { msg.getNamedInt4("NMBusMsgEncoding"), msg.getNamedInt4("NMBusMsgIdentifier"), msg.getNamedInt4("NMBusMsgType") };
            msg.setCurrent(0);
            String sql = msg.nextStr();
            synchronized(db)
            {
                answer((TipcConnection)userData, header, sql);
            }
        }
        catch(TipcException e)
        {
            System.out.println("NIpcServer: " + e.getMessage());
        }
    }

    private void answer(TipcConnection conn, int[] header, String sql) throws TipcException
    {
        int rows = 0;
        int code = 0;
        try(Statement st = db.createStatement())
        {
            if(st.execute(sql))
            {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                int[] types = new int[md.getColumnCount()];
                TipcMsg describe = new TipcMsg(7);
                for(int c = 1; c <= types.length; c++)
                {
                    describe.appendStr(md.getColumnLabel(c));
                    describe.appendInt4(types[c - 1] = nipcType(md, c));
                    describe.appendInt4(md.getColumnDisplaySize(c));
                }
                send(conn, describe, header);
                for(; rs.next(); rows++)
                {
                    TipcMsg row = new TipcMsg(8);
                    for(int c = 1; c <= types.length; c++)
                        appendValue(row, types[c - 1], rs, c);
                    send(conn, row, header);
                }
            }
            else
                rows = Math.max(st.getUpdateCount(), 0);
        }
        catch(SQLException e)
        {
            TipcMsg publish = new TipcMsg(6);
            publish.appendStr(String.valueOf(e.getMessage()));
            send(conn, publish, header);
            rows = 0;
            code = e.getErrorCode();
        }
        TipcMsg done = new TipcMsg(9);
        done.appendInt4(rows);
        done.appendInt4(code);
        send(conn, done, header);
        TipcMsg complete = new TipcMsg(10);
        complete.appendInt4(code);
        send(conn, complete, header);
    }

    private static void send(TipcConnection conn, TipcMsg msg, int[] header) throws TipcException
    {
        msg.addNamedInt4("NMBusMsgEncoding", header[0]);
        msg.addNamedInt4("NMBusMsgIdentifier", header[1]);
        msg.addNamedInt4("NMBusMsgType", header[2]);
        msg.setUserProp(3);
        conn.send(msg);
    }

    private int nipcType(ResultSetMetaData md, int c) throws SQLException
    {
        try(PreparedStatement ps = db.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"))
        {
            ps.setString(1, md.getSchemaName(c));
            ps.setString(2, md.getTableName(c));
            ps.setString(3, md.getColumnName(c));
            ResultSet rs = ps.executeQuery();
            String domain = rs.next() ? rs.getString(1) : null;
            if("UINT32".equals(domain))
                return 3;
            if("UINT64".equals(domain))
                return 10;
        }
        switch(md.getColumnType(c))
        {
        case Types.TINYINT: case Types.SMALLINT: return 1;
        case Types.INTEGER: return 2;
        case Types.BOOLEAN: case Types.BIT: return 4;
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return 5;
        case Types.DATE: case Types.TIMESTAMP: return 6;
        case Types.BIGINT: return 9;
        default: return 7;
        }
    }

    private static void appendValue(TipcMsg row, int type, ResultSet rs, int c) throws SQLException
    {
        switch(type)
        {
        case 1: row.appendInt2(rs.getShort(c)); break;
        case 2: row.appendInt4(rs.getInt(c)); break;
        case 3: row.appendInt4((int)rs.getLong(c)); break;
        case 4: boolean b = rs.getBoolean(c); row.appendChar((byte)(rs.wasNull() ? 2 : b ? 1 : 0)); break;
        case 5: row.appendReal8(rs.getDouble(c)); break;
        case 6: Timestamp t = rs.getTimestamp(c); row.appendInt8(t == null ? 0 : Math.floorDiv(t.getTime(), 1000L)); break;
        case 9: row.appendInt8(rs.getLong(c)); break;
        case 10: BigDecimal d = rs.getBigDecimal(c); row.appendInt8(d == null ? 0 : d.toBigInteger().longValue()); break;
        default: String s = rs.getString(c); row.appendStr(s == null ? "" : s); break;
        }
    }

    public static void main(String[] args) throws Exception
    {
        NIpcServer server = new NIpcServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_NAME);
        System.out.println("NIpcServer " + server.name + " listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
    }
}
