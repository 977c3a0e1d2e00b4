/*
 * Runs the JDBC driver end to end against the TDS server in TestServer, which one static field
 * opens for the whole class and JUnit closes afterwards. Each test opens its own connection
 * through ts.connect() or DriverManager with ts.url(), and each uses its own table name. The tests
 * then check what comes back: column values and metadata, update counts of mixed batches, max
 * rows, generated keys, warnings, transactions and savepoints, timeout and cancel, logging, login
 * failure and the license check. The two tests that change static state, the license limit and the
 * DriverManager log writer, restore it in finally.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

/** The driver's jobs through DriverManager against the stand-in TDS server: connecting and plain statements. */
class DriverJobsTest {

	@AutoClose
	static final TestServer ts = new TestServer();

	@Test
	void queryReadsEachColumnType() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table types_t (i int, b bigint, d double, n decimal(10,2), v varchar(20), t timestamp, y varbinary(4), z int)");
			// The last column gets SQL NULL so the test can check how NULL reads back.
			s.executeUpdate("insert into types_t values (7, 9000000000, 2.5, 12.34, 'hello', '2024-01-02 03:04:05.0', 0x0102, null)");
			ResultSet rs = s.executeQuery("select i, b, d, n, v, t, y, z from types_t");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals(9000000000L, rs.getLong("b"));
			assertEquals(2.5, rs.getDouble(3));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(4));
			assertEquals("hello", rs.getString("v"));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(6));
			assertArrayEquals(new byte[] {1, 2}, rs.getBytes(7));
			// getInt turns NULL into 0, so only wasNull tells it apart from a stored zero, and
			// getObject gives null.
			assertEquals(0, rs.getInt(8));
			assertTrue(rs.wasNull());
			assertNull(rs.getObject(8));
			// The boxed type of an int column is not pinned down; only its numeric value is
			// checked.
			assertEquals(7, ((Number) rs.getObject(1)).intValue());
			assertEquals(5, rs.findColumn("v"));
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(8, md.getColumnCount());
			// The name is compared in lower case, so the check does not depend on the case the
			// server reports.
			assertEquals("v", md.getColumnName(5).toLowerCase());
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals(Types.BIGINT, md.getColumnType(2));
			assertEquals(Long.class.getName(), md.getColumnClassName(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void columnNameOfTheMaximum128Characters() throws Exception {
		// "c" plus 127 "x" gives 128 characters; reading column b afterwards checks that the row
		// still parses correctly past the long name.
		String name = "c" + "x".repeat(127);
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("select 5 " + name + ", 6 b");
			assertTrue(rs.next());
			assertEquals(name, rs.getMetaData().getColumnName(1).toLowerCase());
			assertEquals(6, rs.getInt("b"));
		}
	}

	@Test
	void wrongPasswordEndsInTheServersLoginError() throws Exception {
		String url = ts.url().replace("password=" + TestServer.PASSWORD, "password=wrong");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
		assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
		// The error text must come from the server and must not echo the password that was sent.
		assertFalse(e.getMessage().contains("wrong"), e.getMessage());
		// the connection the driver gives up closes its socket
		JSQLConnection c = new JSQLConnection();
		// Calling connect on a fresh JSQLConnection, rather than through DriverManager, keeps a
		// handle on dbCom after the failure.
		assertThrows(SQLException.class, () -> c.connect(Util.parseUrl(url), null));
		assertFalse(c.dbCom.socketIsOpen());
	}

	@Test
	void connectWithoutTheTestHelperEndsInLicenseError() throws Exception {
		// With the static limit at -1, a plain DriverManager connection must fail with a license
		// error; finally puts back 0 for the tests that follow.
		JSQLConnection.licenseConnectionLimit = -1;
		try {
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(ts.url()));
			assertTrue(e.getMessage().contains("license error:"), e.getMessage());
		} finally {
			JSQLConnection.licenseConnectionLimit = 0;
		}
	}

	@Test
	void updatesAndSeveralResultsInOneBatch() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			assertEquals(0, s.executeUpdate("create table multi_t (a int)"));
			assertEquals(2, s.executeUpdate("insert into multi_t values (1), (2)"));
			// Trace: the table holds 1 and 2, the insert adds 3 (count 1), the update matches 2
			// and 3 (count 2), and the select returns all three rows. execute is false because the
			// first result is a count.
			assertFalse(s.execute("insert into multi_t values (3) update multi_t set a = a + 10 where a > 1 select a from multi_t order by a"));
			assertEquals(1, s.getUpdateCount());
			assertFalse(s.getMoreResults());
			assertEquals(2, s.getUpdateCount());
			assertTrue(s.getMoreResults());
			ResultSet rs = s.getResultSet();
			int n = 0;
			while (rs.next())
				n++;
			assertEquals(3, n);
			assertFalse(s.getMoreResults());
			// A false getMoreResults with an update count of -1 means no results are left.
			assertEquals(-1, s.getUpdateCount());
		}
	}

	@Test
	void statementBatchGivesOneCountEach() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table batch_t (a int)");
			s.addBatch("insert into batch_t values (1)");
			s.addBatch("insert into batch_t values (2), (3)");
			s.addBatch("delete from batch_t where a > 1");
			// The delete runs after both inserts, so it removes 2 and 3, giving the counts 1, 2
			// and 2.
			assertArrayEquals(new int[] {1, 2, 2}, s.executeBatch());
		}
	}

	@Test
	void maxRowsLimitsTheRows() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table rows_t (a int)");
			s.executeUpdate("insert into rows_t values (1), (2), (3)");
			// Three rows exist, but the limit of two makes the third next() return false.
			s.setMaxRows(2);
			ResultSet rs = s.executeQuery("select a from rows_t");
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
		}
	}

	@Test
	void generatedKeysAndWarnings() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table keys_t (id int identity primary key, v varchar(5))");
			s.executeUpdate("insert into keys_t (v) values ('a')", Statement.RETURN_GENERATED_KEYS);
			s.executeUpdate("insert into keys_t (v) values ('b')", Statement.RETURN_GENERATED_KEYS);
			// Only the last insert's key is returned; with identity starting at 1, the second row
			// gets 2.
			ResultSet keys = s.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(2, keys.getInt(1));
			// The message from print arrives as an SQLWarning on the statement, and clearWarnings
			// empties the chain.
			s.execute("print 'careful'");
			SQLWarning w = s.getWarnings();
			assertNotNull(w);
			assertTrue(w.getMessage().contains("careful"), w.getMessage());
			s.clearWarnings();
			assertNull(s.getWarnings());
		}
	}

	@Test
	void tinyintHoldsZeroTo255() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table tiny_t (t tinyint)");
			s.executeUpdate("insert into tiny_t values (200)");
			// tinyint is unsigned, so -1 is out of range and the server rejects it.
			assertThrows(SQLException.class, () -> s.executeUpdate("insert into tiny_t values (-1)"));
			PreparedStatement ps = c.prepareStatement("insert into tiny_t values (?)");
			// A row limit set on an insert must not cut its update count of 1.
			ps.setMaxRows(1);
			// (byte) 255 is -1 as a Java byte; the value must still be stored and read back as
			// 255.
			ps.setByte(1, (byte) 255);
			assertEquals(1, ps.executeUpdate());
			ResultSet rs = s.executeQuery("select t from tiny_t order by t");
			assertEquals(Types.TINYINT, rs.getMetaData().getColumnType(1));
			assertTrue(rs.next());
			assertEquals(200, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(255, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void transactionsSavepointsAndCatalog() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table tx_t (a int)");
			c.setAutoCommit(false);
			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
			s.executeUpdate("insert into tx_t values (1)");
			c.commit();
			s.executeUpdate("insert into tx_t values (2)");
			// The savepoint name holds "]" and SQL words, so the driver must quote it well enough
			// that it cannot end the identifier.
			Savepoint sp = c.setSavepoint("sp] rollback tran");
			s.executeUpdate("insert into tx_t values (3)");
			c.rollback(sp);
			c.commit();
			s.executeUpdate("insert into tx_t values (4)");
			c.rollback();
			// autocommit back on commits the pending work
			s.executeUpdate("insert into tx_t values (5)");
			c.setAutoCommit(true);
			ResultSet rs = s.executeQuery("select sum(a) from tx_t");
			assertTrue(rs.next());
			// Sum trace: 1 is committed; 2 survives the rollback to sp, which undoes 3; 4 is
			// rolled back; setAutoCommit(true) commits 5. That gives 1 + 2 + 5 = 8.
			assertEquals(8, rs.getInt(1));
			c.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
			assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, c.getHoldability());
			c.setCatalog("other");
			assertEquals("other", c.getCatalog());
		}
	}

	@Test
	void queryTimeoutAndCancel() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			// The one-second timeout ends the five-second wait early.
			s.setQueryTimeout(1);
			SQLException e = assertThrows(SQLException.class, () -> s.execute("waitfor delay '00:00:05'"));
			assertTrue(e.getMessage().contains("Query was cancelled or timed out"), e.getMessage());
			s.setQueryTimeout(0);
			// With the timeout back at 0, only this cancel, sent after 500 ms, can end the second
			// wait.
			Thread canceller = new Thread(() -> {
				try {
					Thread.sleep(500);
					s.cancel();
				} catch (Exception ignored) {
				}
			});
			canceller.start();
			e = assertThrows(SQLException.class, () -> s.execute("waitfor delay '00:00:05'"));
			assertTrue(e.getMessage().contains("Query was cancelled or timed out"), e.getMessage());
			canceller.join();
			// After the cancel, the same statement must still run queries.
			ResultSet rs = s.executeQuery("select 1");
			assertTrue(rs.next());
		}
	}

	@Test
	void debugLogGoesToTheLogfileAndTheLogWriter() throws Exception {
		java.io.File log = java.io.File.createTempFile("jsql", ".log");
		log.deleteOnExit();
		java.util.Properties info = new java.util.Properties();
		info.setProperty("logfile", log.getPath());
		try (Connection c = DriverManager.getConnection(ts.url(), info); Statement s = c.createStatement()) {
			s.executeQuery("select 42");
		}
		// The file is read only after the try block has closed the connection.
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("select 42"));
		java.io.StringWriter out = new java.io.StringWriter();
		// The writer flushes each line, and a connection made through ts.connect must also log to
		// the DriverManager's global writer.
		DriverManager.setLogWriter(new java.io.PrintWriter(out, true));
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeQuery("select 43");
		} finally {
			// The log writer is global, so it is reset even when the query fails.
			DriverManager.setLogWriter(null);
		}
		assertTrue(out.toString().contains("select 43"), out.toString());
	}

	@Test
	void acceptsUrlAndPropertyInfo() throws Exception {
		Driver d = new JSQLDriver();
		ts.connect("applicationName=jobs").close();
		assertTrue(d.acceptsURL("jdbc:JSQLConnect://host:1433/db"));
		assertFalse(d.acceptsURL("jdbc:other://host"));
		boolean app = false;
		// The property values returned here include the applicationName set by the connection made
		// just before.
		DriverPropertyInfo[] info = d.getPropertyInfo("jdbc:JSQLConnect://host:1433", null);
		for (DriverPropertyInfo p : info)
			app |= "jobs".equals(p.value);
		assertTrue(app);
		// the password of the connect() before is not handed on
		assertEquals("password", info[1].name);
		assertEquals("", info[1].value);
	}
}
