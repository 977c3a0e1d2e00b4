/*
 * Tests NIpcStatement end to end against an NIpcServer on a loopback port that the system picks,
 * with one NIpcSession shared across tests. It checks how column types map and values convert in
 * results, update counts, and how server errors, timeouts, and refused or dropped connections
 * become SQLException messages and states.
 */
package com.velvedex.common.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.velvedex.common.nipc.NIpcConnectionStore;
import com.velvedex.common.nipc.NIpcSession;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.nipc.NIpcServer;

/** Runs the statement over a session to the stand-in server on a loopback port chosen at run time. */
class NIpcStatementTest {
    /**
     * The textual loopback address, used by the shared session and by the sessions that individual
     * tests build.
     */
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    static NIpcServer server;
    static NIpcSession session;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back for the session.
        // Statements using the name "NIPC" reach this server, while "NOBODY" gets no answer.
        server = new NIpcServer(0, "NIPC");
        session = new NIpcSession(LOOPBACK, server.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        session.close();
        server.close();
    }

    static NIpcStatement statement() throws SQLException {
        // Each test gets its own statement on the shared session. The second argument is the
        // timeout, which the timeout test varies.
        return new NIpcStatement("NIPC", 10, session);
    }

    @Test
    void queryReadsEveryColumnType() throws Exception {
        NIpcStatement st = statement();
        // UINT32 and UINT64 are domains over BIGINT and DECIMAL(20), so the first row can hold
        // 4294967295 and 18446744073709551615, values past the signed 32-bit and 64-bit ranges.
        st.executeUpdate("CREATE DOMAIN UINT32 AS BIGINT");
        st.executeUpdate("CREATE DOMAIN UINT64 AS DECIMAL(20)");
        st.executeUpdate("CREATE TABLE ALLTYPES (S SMALLINT, I INTEGER, U UINT32, B BOOLEAN, D DOUBLE, DT DATE, V VARCHAR(20), L BIGINT, UL UINT64)");
        st.executeUpdate("INSERT INTO ALLTYPES VALUES (7, -123, 4294967295, TRUE, 2.5, DATE '2024-01-02', 'hello', 9000000000, 18446744073709551615)");
        st.executeUpdate("INSERT INTO ALLTYPES VALUES (8, 1, 2, NULL, -1.0, DATE '1970-01-02', 'second', -1, 3)");
        ResultSet rs = st.executeQuery("SELECT * FROM ALLTYPES ORDER BY S");
        ResultSetMetaData md = rs.getMetaData();
        int[] types = new int[md.getColumnCount()];
        for (int c = 1; c <= types.length; c++) types[c - 1] = md.getColumnType(c);
        // The UINT32 column reports INTEGER and UINT64 reports BIGINT although their values exceed
        // those types, and BOOLEAN reports BIT.
        assertArrayEquals(new int[] {Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.BIT, Types.DOUBLE, Types.DATE,
            Types.VARCHAR, Types.BIGINT, Types.BIGINT}, types);
        assertEquals("DT", md.getColumnName(6));
        // Lookup by label ignores case: "v" finds V at position 7.
        assertEquals(7, rs.findColumn("v"));
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        assertEquals(-123, rs.getInt("I"));
        assertEquals("4294967295", rs.getString("U"));
        // getObject picks a wider class than the reported type: U comes back as a Long, and UL as
        // a BigInteger, since 18446744073709551615 is 2^64-1 and does not fit a long.
        assertEquals(4294967295L, rs.getObject("U"));
        assertEquals(Boolean.TRUE, rs.getObject(4));
        // A TRUE boolean read through getInt gives 1.
        assertEquals(1, rs.getInt("B"));
        assertEquals(2.5, rs.getObject("D"));
        assertEquals(new java.util.Date(java.sql.Date.valueOf("2024-01-02").getTime()), rs.getObject("DT"));
        assertEquals("hello", rs.getString(7));
        assertEquals(9000000000L, rs.getObject("L"));
        assertEquals(new BigInteger("18446744073709551615"), rs.getObject(9));
        assertEquals("18446744073709551615", rs.getString("UL"));
        assertTrue(rs.next());
        assertEquals("8", rs.getString("S"));
        // The NULL boolean in the second row comes back as null from getObject.
        assertNull(rs.getObject("B"));
        assertEquals("second", rs.getObject("V"));
        // -1 in a BIGINT column stays a signed Long.
        assertEquals(-1L, rs.getObject("L"));
        assertFalse(rs.next());
    }

    @Test
    void executeUpdateReturnsRowsAffected() throws Exception {
        NIpcStatement st = statement();
        assertEquals(0, st.executeUpdate("CREATE TABLE COUNTED (N INTEGER)"));
        // A multi-row INSERT counts each row, while DDL counts zero.
        assertEquals(3, st.executeUpdate("INSERT INTO COUNTED VALUES (1), (2), (3)"));
        assertEquals(2, st.executeUpdate("DELETE FROM COUNTED WHERE N > 1"));
    }

    @Test
    void serverErrorBecomesSqlException() {
        SQLException e = assertThrows(SQLException.class, () -> statement().executeQuery("SELECT * FROM NOSUCH"));
        // The message puts the server's error code ahead of its text.
        assertEquals("-5501 user lacks privilege or object not found: NOSUCH", e.getMessage());
    }

    @Test
    void serverThatNeverAnswersTimesOut() throws Exception {
        // This name gets no answer from any server, and with a timeout of 0.5 the call ends in the
        // network timeout error instead of waiting.
        NIpcStatement st = new NIpcStatement("NOBODY", 0.5, session);
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("VALUES 1"));
        assertEquals("Network Timeout", e.getMessage());
        assertEquals("NETWORK", e.getSQLState());
    }

    @Test
    void queryTimeoutZeroWaitsForTheAnswer() throws Exception {
        NIpcStatement st = statement();
        // Zero means no limit here, and the query still returns its row.
        st.setQueryTimeout(0);
        ResultSet rs = st.executeQuery("VALUES 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }

    @Test
    void refusedConnection() throws Exception {
        int port;
        // Binding and then closing a socket leaves a loopback port with no listener, so the later
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        NIpcSession refused = new NIpcSession(LOOPBACK, port);
        SQLException e = assertThrows(SQLException.class, () -> new NIpcStatement("NIPC", 1, refused).executeQuery("VALUES 1"));
        assertEquals("Connection to the server has been refused", e.getMessage());
    }

    @Test
    void lostConnection() throws Exception {
        // A separate server is used so that closing it leaves the shared session untouched.
        NIpcServer other = new NIpcServer(0, "NIPC");
        NIpcSession lost = new NIpcSession(LOOPBACK, other.getPort());
        NIpcStatement st = new NIpcStatement("NIPC", 10, lost);
        assertEquals(0, st.executeUpdate("CREATE TABLE GONE (N INTEGER)"));
        other.close();
        // Waits up to 50 × 100 ms = 5 s for the connection store to drop the session's connection.
        // The query then meets the lost-connection path rather than racing the close.
        for (int i = 0; i < 50 && NIpcConnectionStore.getInstance().getConnectionBySession(lost) != null; i++) Thread.sleep(100);
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM GONE"));
        assertEquals("Lost connection to the server.", e.getMessage());
    }
}
