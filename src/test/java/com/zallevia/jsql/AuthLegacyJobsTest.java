/*
 * Runs against a shared TestServer that @AutoClose closes after the class. A trusted login must
 * report the operating-system user and the chosen database. A sqlVersion=6 connection must run
 * DDL, DML and a query with correct values. The packet reader must return a 12000-byte packet
 * whole.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

/** Trusted authentication through the native library and the legacy TDS 4.2 login. */
class AuthLegacyJobsTest {

	@AutoClose
	static final TestServer ts = new TestServer();

	@Test
	void trustedAuthenticationLogsInAsTheOperatingSystemUser() throws Exception {
		// The URL names no user, so the login identity can only come from the running process, and
		// database=other picks what db_name reports.
		try (Connection c = DriverManager.getConnection("jdbc:JSQLConnect://127.0.0.1:" + ts.port + "/database=other&trustedAuthentication=true");
				Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("select db_name(), suser_sname()");
			assertTrue(rs.next());
			assertEquals("other", rs.getString(1));
			assertEquals(System.getProperty("user.name"), rs.getString(2));
		}
	}

	@Test
	void proxyReadsAPacketLongerThanItsFirstBuffer() {
		// The first two bytes are set to 4 and 1, and the length 12000 = 0x2EE0 is written
		// big-endian into bytes 2 and 3 as 0x2E and 0xE0. The rest stays zero.
		byte[] packet = new byte[12000];
		packet[0] = 4;
		packet[1] = 1;
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		// The time limit turns a reader that stalls after its first buffer into a failure instead
		// of a hang.
		assertArrayEquals(packet, assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
			() -> AuthenticationProcessor.readTdsPacket("test", new java.io.ByteArrayInputStream(packet), false)));
	}

	@Test
	void legacyLoginRunsAQueryAndAnUpdate() throws Exception {
		try (Connection c = ts.connect("sqlVersion=6"); Statement s = c.createStatement()) {
			// sqlVersion=6 makes the connection report product version 6.0.
			assertEquals("6.0", c.getMetaData().getDatabaseProductVersion());
			s.executeUpdate("create table legacy_t (i int, v varchar(20), n decimal(10,2), t longvarchar)");
			assertEquals(2, s.executeUpdate("insert into legacy_t values (1, 'one', 1.5, 'text'), (2, '', null, null)"));
			assertEquals(1, s.executeUpdate("update legacy_t set v = 'two' where i = 2"));
			ResultSet rs = s.executeQuery("select i, v, n, db_name(), t, app_name() from legacy_t order by i");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("i"));
			assertEquals("one", rs.getString(2));
			// A decimal(10,2) holding 1.5 comes back with scale 2 as 1.50, which BigDecimal.equals
			// requires.
			assertEquals(new java.math.BigDecimal("1.50"), rs.getBigDecimal(3));
			assertEquals(TestServer.DATABASE, rs.getString(4));
			assertEquals("text", rs.getString("t"));
			assertEquals(Util.getDriverName(), rs.getString(6));
			assertTrue(rs.next());
			assertEquals("two", rs.getString("v"));
			assertNull(rs.getObject(3));
			assertFalse(rs.next());
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from no_such_legacy_t"));
			assertTrue(e.getMessage().contains("no_such_legacy_t"), e.getMessage());
		}
	}
}
