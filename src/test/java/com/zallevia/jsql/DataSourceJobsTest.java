/*
 * Checks data sources, the connection pools built on them, and XA transactions by opening
 * connections and asserting on what the server and the pool report. Helper ds fills any
 * JSQLDataSource subclass with the test database, login and a given port. spid returns the server
 * session id, which tells physical connections apart, and count reads a row count through its own
 * connection. Tests that must stop the server partway through start a private TdsServer on a port
 * chosen by start(0); the rest use the static server, which JUnit closes after the class. The pool
 * tests rely on timed maintenance, so their sleeps must stay longer than the configured cycle and
 * idle time.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
import com.ibm.websphere.rsadapter.GenericDataStoreHelper;
import com.zallevia.datasource.BasePooledConnection;
import com.zallevia.datasource.ConnectionPool;
import com.zallevia.datasource.PoolSettings;

import stub.tds.TdsServer;

/** Data sources, connection pool and XA against the stand-in TDS server. */
class DataSourceJobsTest {

	@AutoClose
	static final TestServer ts = new TestServer();

	/**
	 * Sets the static JSQLConnection.licenseConnectionLimit to 0 on every call, so the value holds
	 * for every connection made later in this JVM. Returns the same object so the call can wrap
	 * the constructor.
	 */
	static <T extends JSQLDataSource> T ds(T ds, int port) {
		JSQLConnection.licenseConnectionLimit = 0;
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(port);
		ds.setDatabaseName(TestServer.DATABASE);
		ds.setUser(TestServer.USER);
		ds.setPassword(TestServer.PASSWORD);
		return ds;
	}

	static int spid(Connection c) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select @@spid")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static int count(String table) throws SQLException {
		// Uses its own connection from ts, so it sees the table from another session rather than
		// through the connection under test.
		try (Connection c = ts.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void dataSourceSettingsReachTheConnection() throws Exception {
		JSQLDataSource ds = ds(new JSQLDataSource(), ts.port);
		// With the wrong stored password the no-argument getConnection must fail at login.
		// getConnection(user, password) below succeeds because its arguments override the stored
		// values.
		ds.setPassword("wrong");
		ds.setXopenStates("true");
		StringWriter log = new StringWriter();
		ds.setLogWriter(new PrintWriter(log));
		try {
			SQLException e = assertThrows(SQLException.class, ds::getConnection);
			assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
			try (Connection c = ds.getConnection(TestServer.USER, TestServer.PASSWORD); Statement s = c.createStatement()) {
				assertEquals(TestServer.DATABASE, c.getCatalog());
				// With xopenStates set, a query on a missing table is expected to report SQLState
				// S0002.
				assertEquals("S0002", assertThrows(SQLException.class, () -> s.executeQuery("select * from no_such_ds_t")).getSQLState());
			}
		} finally {
			// Reset in finally so the writer is not left set when an assertion fails.
			ds.setLogWriter(null);
		}
		// The failing statement's text reached the log writer.
		assertTrue(log.toString().contains("no_such_ds_t"), log.toString());

		// A loopback socket with backlog 1 that never answers, so the login waits until the
		// one-second timeout ends it, well inside the five seconds allowed.
		try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			JSQLDataSource slow = ds(new JSQLDataSource(), silent.getLocalPort());
			slow.setSsl("request");
			slow.setLoginTimeout(1);
			long t0 = System.currentTimeMillis();
			SQLException e = assertThrows(SQLException.class, slow::getConnection);
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
			assertTrue(System.currentTimeMillis() - t0 < 5000);
		}
	}

	@Test
	void pooledConnectionHandlesShareOnePhysicalConnection() throws Exception {
		// This server belongs to the test alone, so it can be shut down while a handle is still
		// open.
		try (TdsServer server = new TdsServer(TestServer.USER, TestServer.PASSWORD, TestServer.DATABASE)) {
			PooledConnection pc = ds(new JSQLConnectionPoolDataSource(), server.start(0)).getPooledConnection();
			List<String> events = new ArrayList<>();
			pc.addConnectionEventListener(new ConnectionEventListener() {
				public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
				public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
			});
			Connection h1 = pc.getConnection();
			int spid = spid(h1);
			PreparedStatement ps = h1.prepareStatement("select ? + 1");
			ps.setInt(1, 1);
			ps.executeQuery().close();
			// Closing a handle fires connectionClosed but keeps the physical connection for the
			// next handle.
			h1.close();
			assertEquals(List.of("closed"), events);
			Connection h2 = pc.getConnection();
			assertNotSame(h1, h2);
			assertEquals(spid, spid(h2));
			// The two handles are distinct objects that hold the same prepStmtPool, so statements
			// prepared through h1 stay pooled for h2.
			assertSame(((JSQLConnection) h1).prepStmtPool, ((JSQLConnection) h2).prepStmtPool);
			server.close();
			// With the server gone the query fails, and the listener gets connectionErrorOccurred
			// after the earlier close event.
			assertThrows(SQLException.class, () -> spid(h2));
			assertEquals(List.of("closed", "error"), events);
		}
	}

	@Test
	void poolingDataSourceBorrowsReturnsValidatesAndMaintains() throws Exception {
		TdsServer server = new TdsServer(TestServer.USER, TestServer.PASSWORD, TestServer.DATABASE);
		JSQLPoolingDataSource ds = ds(new JSQLPoolingDataSource(), server.start(0));
		// One to two connections; idle time and maintenance cycle are 1 so the 3.5-second sleep
		// below covers a maintenance pass.
		ds.setInitialPoolSize(1);
		ds.setMinPoolSize(1);
		ds.setMaxPoolSize(2);
		ds.setMaxIdleTime(1);
		ds.setPropertyCycle(1);
		try {
			Connection c1 = ds.getConnection(), c2 = ds.getConnection();
			assertNotEquals(spid(c1), spid(c2));
			// Both connections are out and the maximum is 2, so a third request fails with a
			// message naming the maximum pool size.
			assertTrue(assertThrows(SQLException.class, ds::getConnection).getMessage().contains("maximum pool size"));
			assertEquals(2, ds.getUsedConnectionCount());
			int spid = spid(c1);
			c1.close();
			assertEquals(1, ds.getAvailableConnectionCount());
			// c3 gets c1's physical connection back, as the matching spid shows.
			Connection c3 = ds.getConnection();
			assertEquals(spid, spid(c3));
			c3.close();
			c2.close();
			assertEquals(2, ds.getConnectionCount());
			// Logical opens count the handles given out: c1, c2 and c3 make 3 over two physical
			// connections.
			assertEquals(3, ds.getLogicalOpennedCount());
			assertTrue(ds.getStatus().contains("Current connections available:2"), ds.getStatus());

			// the maintenance cycle closes both idle connections and tops up to the minimum of one
			Thread.sleep(3500);
			assertEquals(2, ds.getTimeOutConnectionCount());
			assertEquals(1, ds.getConnectionCount());

			// a pooled connection whose server went away fails validation (its error event comes
			// first) and is discarded, not handed out
			ds.getConnection().close();
			server.close();
			assertThrows(SQLException.class, ds::getConnection);
			assertEquals(0, ds.getConnectionCount());

			// JSQLConnectionPool does the same around any connection pool data source
			JSQLConnectionPool pool = new JSQLConnectionPool(ds(new JSQLConnectionPoolDataSource(), ts.port));
			// The first request names a user and password and the second does not, yet both get
			// the one physical connection.
			Connection p1 = pool.getConnection(TestServer.USER, TestServer.PASSWORD);
			int s1 = spid(p1);
			p1.close();
			try (Connection p2 = pool.getConnection()) {
				assertEquals(s1, spid(p2));
			}
			assertEquals(1, pool.getConnectionCount());
			assertEquals(2, pool.getLogicalOpennedCount());
			pool.closeAllConnections();
			assertEquals(0, pool.getConnectionCount());

			// two threads asking for their first connection at once share one pool
			JSQLConnectionPoolDataSource cpds = ds(new JSQLConnectionPoolDataSource(), ts.port);
			cpds.setInitialPoolSize(1);
			JSQLConnectionPool shared = new JSQLConnectionPool(cpds);
			// Each thread waits at the barrier for the other, so the two first getConnection calls
			// overlap.
			java.util.concurrent.CyclicBarrier start = new java.util.concurrent.CyclicBarrier(2);
			Thread other = new Thread(() -> {
				try {
					start.await();
					shared.getConnection().close();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			other.start();
			start.await();
			shared.getConnection().close();
			other.join();
			// Two logical opens in one pool object means both threads' calls were counted there.
			assertEquals(2, shared.getLogicalOpennedCount());
			shared.closeAllConnections();
		} finally {
			// Closing here as well covers an assertion that failed before the closes above.
			ds.closeAllConnections();
			server.close();
		}
	}

	@Test
	void closedPoolOpensNoMoreAndAFailedHandleLeavesItsEntryFree() throws Exception {
		JSQLPoolingDataSource ds = ds(new JSQLPoolingDataSource(), ts.port);
		ds.setMinPoolSize(1);
		ds.setPropertyCycle(1);
		ds.getConnection().close();
		// After closeAllConnections the maintenance cycle, despite minimum 1, is expected to
		// reopen nothing during the 2.5 seconds given.
		ds.closeAllConnections();
		Thread.sleep(2500);
		assertEquals(0, ds.getConnectionCount());

		// a pooled connection closed outside the pool gives no handle, and its entry is not left in use
		List<BasePooledConnection> made = new ArrayList<>();
		// The anonymous subclass records each pooled connection it makes, so the test can close
		// one without going through the pool.
		ConnectionPoolDataSource src = ds(new JSQLConnectionPoolDataSource() {
			@Override
			public PooledConnection getPooledConnection(String user, String password) throws SQLException {
				made.add((BasePooledConnection) super.getPooledConnection(user, password));
				return made.get(made.size() - 1);
			}
		}, ts.port);
		PoolSettings settings = new PoolSettings();
		settings.user = TestServer.USER;
		settings.password = TestServer.PASSWORD;
		ConnectionPool pool = new ConnectionPool(src, settings);
		pool.getConnection().close();
		// The physical connection that went back to the pool is closed directly; the next borrow
		// must fail and leave the in-use count at 0.
		made.get(0).close();
		assertThrows(SQLException.class, pool::getConnection);
		assertEquals(0, pool.getInUseCount());
	}

	@Test
	void xaLocalTransactionsCommitAndRollBack() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table xa_local_t (i int)");
		}
		XAConnection xc = ds(new JSQLXADataSource(), ts.port).getXAConnection();
		XAResource xa = xc.getXAResource();
		Connection h = xc.getConnection();
		// x1 and x2 share format id and branch and differ only in the global id byte.
		Xid x1 = new XidImpl(1, new byte[] {1}, new byte[] {1});
		xa.start(x1, XAResource.TMNOFLAGS);
		h.createStatement().executeUpdate("insert into xa_local_t values (1)");
		xa.end(x1, XAResource.TMSUCCESS);
		// x1 is prepared and then rolled back, so its insert of 1 must not last.
		assertEquals(XAResource.XA_OK, xa.prepare(x1));
		xa.rollback(x1);
		Xid x2 = new XidImpl(1, new byte[] {2}, new byte[] {1});
		xa.start(x2, XAResource.TMNOFLAGS);
		h.createStatement().executeUpdate("insert into xa_local_t values (2)");
		xa.end(x2, XAResource.TMSUCCESS);
		// x2 commits in one phase without prepare, so count finds only its row, the 2.
		xa.commit(x2, true);
		h.close();
		xc.close();
		assertEquals(1, count("xa_local_t"));
	}

	@Test
	void xaTwoPhaseThroughTheInstalledProcedures() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			((JSQLConnection) c).JTAInstallx();
			s.executeUpdate("create table xa_dtc_t (i int)");
		}
		JSQLXADataSource ds = ds(new JSQLXADataSource(), ts.port);
		ds.setDtcEnabled("true");
		ds.setDtcLoggingEnabled("1");
		Xid x1 = new XidImpl(7, new byte[] {1, 2}, new byte[] {3}), x2 = new XidImpl(7, new byte[] {4}, new byte[] {5});
		XAConnection xc = ds.getXAConnection();
		XAResource xa = xc.getXAResource();
		// Each branch gets its own handle and inserts the first byte of its global id: 1 for x1, 4
		// for x2.
		for (Xid x : new Xid[] {x1, x2}) {
			xa.start(x, XAResource.TMNOFLAGS);
			Connection h = xc.getConnection();
			h.createStatement().executeUpdate("insert into xa_dtc_t values (" + x.getGlobalTransactionId()[0] + ")");
			h.close();
			xa.end(x, XAResource.TMSUCCESS);
		}
		assertEquals(XAResource.XA_OK, xa.prepare(x1));
		xa.rollback(x2);
		// Once rolled back, x2 is unknown, so committing it gives XAER_NOTA.
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.commit(x2, false)).errorCode);
		xc.close();
		// x1 is prepared but not committed, so an outside count sees no rows.
		assertEquals(0, count("xa_dtc_t"));

		// the prepared branch outlived its connection: another one recovers and commits it
		XAConnection xc2 = ds.getXAConnection();
		XAResource xa2 = xc2.getXAResource();
		Xid[] found = xa2.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
		// recover lists branches that outlived the closed connection; x1's is picked out by its
		// global id, and its format id and branch are checked.
		Xid r = Arrays.stream(found).filter(x -> Arrays.equals(x.getGlobalTransactionId(), x1.getGlobalTransactionId())).findFirst().orElseThrow();
		assertEquals(7, r.getFormatId());
		assertArrayEquals(new byte[] {3}, r.getBranchQualifier());
		// A one-phase commit of a prepared branch is refused with XAER_PROTO; the two-phase commit
		// of the recovered Xid then succeeds.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa2.commit(x1, true)).errorCode);
		xa2.commit(r, false);
		assertEquals(1, count("xa_dtc_t"));
		// Once committed, the branch is gone from recovery, and forget reports it unknown.
		assertEquals(0, xa2.recover(XAResource.TMSTARTRSCAN).length);
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa2.forget(x1)).errorCode);

		// one phase, without prepare
		xa2.start(x2, XAResource.TMNOFLAGS);
		xc2.getConnection().createStatement().executeUpdate("insert into xa_dtc_t values (9)");
		xa2.end(x2, XAResource.TMSUCCESS);
		// A one-phase commit of the reused x2 adds row 9 to x1's row, making 2.
		xa2.commit(x2, true);
		xc2.close();
		assertEquals(2, count("xa_dtc_t"));
	}

	@Test
	void websphereHelperAnswersTheApplicationServer() throws Exception {
		// The helper class is loaded by name and built through its Properties constructor with an
		// empty Properties.
		GenericDataStoreHelper helper = (GenericDataStoreHelper) Class.forName("com.zallevia.jsql.WebsphereDataStoreHelper")
			.getConstructor(Properties.class).newInstance(new Properties());
		DataStoreHelperMetaData md = helper.getMetaData();
		// Its metadata reports catalog support but no SELECT FOR UPDATE.
		assertTrue(md.supportsGetCatalog());
		assertFalse(md.supportsSelectForUpdate());
	}
}
