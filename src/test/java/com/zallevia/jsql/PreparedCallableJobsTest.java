/*
 * Drives the driver's prepared and callable statements end to end over real connections to the
 * test server held in ts. Each test opens its own connection, sets up tables or procedures through
 * a plain Statement, binds values through a PreparedStatement or CallableStatement, and reads them
 * back, so a setter that encodes badly shows up as a wrong getter result. Several tests also look
 * inside the driver through handle to see whether a server-side prepared handle was made, shared
 * or skipped, which tells which request path ran. Properties given to connect switch pooling,
 * batching and string encoding per connection, and every test uses its own table and procedure
 * names because the one server is shared by the whole class.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.*;
import java.util.Calendar;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

/** Prepared and callable statements through DriverManager against the stand-in TDS server. */
class PreparedCallableJobsTest {

	/**
	 * Being static, the server is closed by JUnit once after all tests of the class have run, not
	 * after each one.
	 */
	@AutoClose
	static final TestServer ts = new TestServer();

	/**
	 * Unwraps to the driver's own statement class to read its handle field; the tests read null as
	 * a statement sent as literal SQL text and non-null as one prepared on the server.
	 */
	private static PreparedStatementHandle handle(PreparedStatement ps) throws SQLException {
		return ps.unwrap(JSQLPreparedStatement.class).prepHandle;
	}

	/**
	 * One row binds a different setter kind into each of the 22 columns, then the select reads
	 * every column back by name and checks it against what was set.
	 */
	@Test
	void everySetterGoesThroughSpPrepareAndSpExecute() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_set (k int, v varchar(40), i int, sh smallint, t tinyint, b bigint, f real, d float, n decimal(10,2),"
				+ " z bit, y varbinary(20), dt date, tm time, tt datetime, a varchar(100), bs varbinary(100), bl varbinary(100), cl varchar(100),"
				+ " o1 int, o2 varchar(20), nl int, cs varchar(100))");
			PreparedStatement ps = c.prepareStatement("insert into ps_set values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setInt(1, 1);
			// The apostrophe checks that quoting survives the round trip; the same value is
			// matched again in the where clause of the query.
			ps.setString(2, "it's");
			ps.setInt(3, -7);
			ps.setShort(4, (short) 300);
			// As a Java byte 200 is -56, yet the tinyint is expected back as 200, so the byte must
			// be taken unsigned: -56 + 256 = 200.
			ps.setByte(5, (byte) 200);
			// 9000000000 is above the int range of 2147483647, so only the bigint path can carry
			// it whole.
			ps.setLong(6, 9000000000L);
			ps.setFloat(7, 1.5f);
			ps.setDouble(8, 2.25);
			ps.setBigDecimal(9, new BigDecimal("12.34"));
			ps.setBoolean(10, true);
			ps.setBytes(11, new byte[] {1, 2, 3});
			ps.setDate(12, Date.valueOf("2024-01-02"));
			ps.setTime(13, Time.valueOf("03:04:05"));
			ps.setTimestamp(14, Timestamp.valueOf("2024-01-02 03:04:05.123"));
			// The given lengths, 5 and 2, equal the stream sizes, so the whole content is sent.
			ps.setAsciiStream(15, new ByteArrayInputStream("ascii".getBytes()), 5);
			ps.setBinaryStream(16, new ByteArrayInputStream(new byte[] {9, 8}), 2);
			ps.setBlob(17, new SerialBlob(new byte[] {7}));
			ps.setClob(18, new SerialClob("clob".toCharArray()));
			// With no target type the Integer maps by its Java type; with Types.VARCHAR the double
			// 2.5 is sent as text and comes back as the string "2.5".
			ps.setObject(19, 42);
			ps.setObject(20, 2.5, Types.VARCHAR);
			ps.setNull(21, Types.INTEGER);
			// A placeholder only; the update below replaces it with "chars".
			ps.setString(22, "-");
			// One row is inserted, and a non-null handle shows the insert was prepared on the
			// server.
			assertEquals(1, ps.executeUpdate());
			assertNotNull(handle(ps));

			// execute() with a character stream (the single long value of this statement)
			PreparedStatement pu = c.prepareStatement("update ps_set set cs = ? where k = ?");
			pu.setCharacterStream(1, new StringReader("chars"), 5);
			pu.setInt(2, 1);
			// An update makes execute return false, and the row count then comes from
			// getUpdateCount.
			assertFalse(pu.execute());
			assertEquals(1, pu.getUpdateCount());
			assertNotNull(handle(pu));

			PreparedStatement q = c.prepareStatement("select * from ps_set where k = ? and v = ?");
			q.setInt(1, 1);
			q.setString(2, "it's");
			ResultSet rs = q.executeQuery();
			assertNotNull(handle(q));
			assertTrue(rs.next());
			assertEquals("it's", rs.getString("v"));
			assertEquals(-7, rs.getInt("i"));
			assertEquals(300, rs.getShort("sh"));
			assertEquals(200, rs.getInt("t"));
			assertEquals(9000000000L, rs.getLong("b"));
			assertEquals(1.5f, rs.getFloat("f"));
			assertEquals(2.25, rs.getDouble("d"));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("n"));
			assertTrue(rs.getBoolean("z"));
			assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("y"));
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate("dt"));
			assertEquals(Time.valueOf("03:04:05"), rs.getTime("tm"));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), rs.getTimestamp("tt"));
			assertEquals("ascii", rs.getString("a"));
			assertArrayEquals(new byte[] {9, 8}, rs.getBytes("bs"));
			assertArrayEquals(new byte[] {7}, rs.getBytes("bl"));
			assertEquals("clob", rs.getString("cl"));
			assertEquals(42, rs.getInt("o1"));
			assertEquals("2.5", rs.getString("o2"));
			// For SQL NULL getInt returns 0 under JDBC, so only wasNull, called right after it,
			// tells the column was NULL.
			rs.getInt("nl");
			assertTrue(rs.wasNull());
			assertEquals("chars", rs.getString("cs"));
			assertFalse(rs.next());
		}
	}

	@Test
	void dateTimeSettersHonourTheirCalendar() throws Exception {
		// Kiritimati is 14 hours ahead (14 * 3600000 ms); if the default zone already has that raw
		// offset, Los Angeles is used, so the calendar's zone differs from the default's raw
		// offset.
		TimeZone far = TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() == 14 * 3600000 ? "America/Los_Angeles" : "Pacific/Kiritimati");
		Calendar cal = Calendar.getInstance(far);
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			// All three columns are datetime, so the date and the time values each land in a full
			// timestamp column.
			s.executeUpdate("create table ps_cal (k int, d datetime, t datetime, ts datetime)");
			PreparedStatement ps = c.prepareStatement("insert into ps_cal values (?,?,?,?)");
			ps.setInt(1, 1);
			ps.setDate(2, Date.valueOf("2024-03-10"), cal);
			ps.setTime(3, Time.valueOf("10:20:30"), cal);
			ps.setTimestamp(4, Timestamp.valueOf("2024-03-10 10:20:30"), cal);
			ps.executeUpdate();
			ResultSet rs = s.executeQuery("select d, t, ts from ps_cal");
			assertTrue(rs.next());
			// Reading back with the same calendar has to undo the shift applied on the way in,
			// giving the original wall-clock values.
			assertEquals(Date.valueOf("2024-03-10"), rs.getDate(1, cal));
			assertEquals(Time.valueOf("10:20:30"), rs.getTime(2, cal));
			assertEquals(Timestamp.valueOf("2024-03-10 10:20:30"), rs.getTimestamp(3, cal));
			// stored as the wall-clock time of the calendar's zone, not of the default one
			assertNotEquals(Timestamp.valueOf("2024-03-10 10:20:30"), rs.getTimestamp(3));
		}
	}

	/**
	 * p1 and p2 share the SQL and the string parameter type, so they get the very same handle
	 * object; p3 binds an int, so it gets another server handle even though the text is the same.
	 */
	@Test
	void handleIsPooledForSameSqlAndTypesUnlessPoolingIsDisabled() throws Exception {
		String sql = "select count(*) from ps_pool where a = ?";
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_pool (a varchar(10))");
			PreparedStatement p1 = c.prepareStatement(sql), p2 = c.prepareStatement(sql), p3 = c.prepareStatement(sql);
			p1.setString(1, "x");
			p1.executeQuery();
			p2.setString(1, "y");
			p2.executeQuery();
			p3.setInt(1, 1);
			p3.executeQuery();
			// assertSame needs one shared object, not just equal handles.
			assertSame(handle(p1), handle(p2));
			assertNotEquals(handle(p1).databaseIssuedHandle, handle(p3).databaseIssuedHandle);
		}
		// With pooling switched off, even identical SQL and types lead to two separate server
		// handles.
		try (Connection c = ts.connect("disableStatementPooling=true")) {
			PreparedStatement p1 = c.prepareStatement(sql), p2 = c.prepareStatement(sql);
			p1.setString(1, "x");
			p1.executeQuery();
			p2.setString(1, "x");
			p2.executeQuery();
			assertNotEquals(handle(p1).databaseIssuedHandle, handle(p2).databaseIssuedHandle);
		}
	}

	/**
	 * Both rows match every condition (k > 0 holds for 1 and 2), so only the limit of one row
	 * explains a single result; order by k makes it row 1.
	 */
	@Test
	void noParametersOrMaxRowsSendLiteralSql() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_lit (k int, v varchar(20), n decimal(10,2), y varbinary(4), t datetime, z bit)");
			s.executeUpdate("insert into ps_lit values (1, 'o''k', 1.50, 0x0A0B, '2024-05-06 07:08:09', 1), (2, 'o''k', 1.50, 0x0A0B, '2024-05-06 07:08:09', 1)");
			PreparedStatement ps = c.prepareStatement("select k from ps_lit where v = ? and n = ? and y = ? and t = ? and z = ? and k > ? order by k");
			// The row limit makes the driver send the statement as text, which the null handle
			// below confirms even though six parameters are bound.
			ps.setMaxRows(1);
			// The insert spelled this value with a doubled quote in SQL text; here it is bound as
			// the plain string.
			ps.setString(1, "o'k");
			// 1.5 has to match the stored 1.50, since decimal compares by value, not by scale.
			ps.setBigDecimal(2, new BigDecimal("1.5"));
			// 10 and 11 are the bytes 0x0A and 0x0B written by the insert.
			ps.setBytes(3, new byte[] {10, 11});
			ps.setTimestamp(4, Timestamp.valueOf("2024-05-06 07:08:09"));
			ps.setBoolean(5, true);
			ps.setLong(6, 0);
			ResultSet rs = ps.executeQuery();
			assertNull(handle(ps));
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.next());
			// A statement with no parameters also goes without a handle; a new statement has no
			// row limit, so both rows are counted.
			PreparedStatement none = c.prepareStatement("select count(*) from ps_lit");
			rs = none.executeQuery();
			assertNull(handle(none));
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	/**
	 * Rows a=1 are two, a=2 one and a=3 none, giving counts 2, 1 and 0; afterwards the rows set to
	 * x or y number 2 + 1 = 3.
	 */
	@Test
	void batchSendsOneRequestWithOneCountPerRow() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			String t = "ps_batch";
			s.executeUpdate("create table " + t + " (a int, b varchar(10))");
			s.executeUpdate("insert into " + t + " values (1, 'a'), (1, 'b'), (2, 'c')");
			PreparedStatement ps = c.prepareStatement("update " + t + " set b = ? where a = ?");
			ps.setString(1, "x");
			ps.setInt(2, 1);
			ps.addBatch();
			ps.setString(1, "y");
			ps.setInt(2, 2);
			ps.addBatch();
			ps.setString(1, "z");
			ps.setInt(2, 3);
			ps.addBatch();
			assertArrayEquals(new int[] {2, 1, 0}, ps.executeBatch());
			ResultSet rs = s.executeQuery("select count(*) from " + t + " where b in ('x', 'y')");
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
	}

	/**
	 * The first row binds an int and the second a string, so the second row needs a new prepare
	 * with the other type; each row still counts 1.
	 */
	@Test
	void batchRowWithOtherParameterTypesIsPreparedAgain() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_retype (a varchar(20))");
			PreparedStatement ps = c.prepareStatement("insert into ps_retype values (?)");
			ps.setInt(1, 1);
			ps.addBatch();
			ps.setString(1, "two");
			ps.addBatch();
			assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
			ResultSet rs = s.executeQuery("select count(*) from ps_retype");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	/**
	 * Re-executing the same statement with a string after an int must prepare again, and the
	 * result column follows the newly bound type.
	 */
	@Test
	void queryWithOtherParameterTypesIsPreparedAgain() throws Exception {
		try (Connection c = ts.connect()) {
			PreparedStatement ps = c.prepareStatement("select ?");
			ps.setInt(1, 1);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			ps.setString(1, "two");
			rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
		}
	}

	/**
	 * The table already holds 2 and its key is unique, so inserting 1, 2, 3 fails on the second
	 * row; the table name carries the flag so the two runs don't clash.
	 */
	@Test
	void failingRowOfABatchDoesNotStopTheOthersUnlessBatchingIsIterative() throws Exception {
		for (boolean iterative : new boolean[] {false, true}) {
			try (Connection c = ts.connect("iterativeBatching=" + iterative); Statement s = c.createStatement()) {
				String t = "ps_fail_" + iterative;
				s.executeUpdate("create table " + t + " (a int primary key)");
				s.executeUpdate("insert into " + t + " values (2)");
				PreparedStatement ps = c.prepareStatement("insert into " + t + " values (?)");
				for (int v : new int[] {1, 2, 3}) {
					ps.setInt(1, v);
					ps.addBatch();
				}
				BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
				// Sent as one batch, the failure is marked EXECUTE_FAILED and row 3 still goes in;
				// iterative batching stops at the failure and reports only the first count.
				assertArrayEquals(iterative ? new int[] {1} : new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
				ResultSet rs = s.executeQuery("select count(*) from " + t);
				rs.next();
				// Non-iterative leaves 2, 1 and 3, that is 3 rows; iterative leaves 2 and 1, that
				// is 2 rows.
				assertEquals(iterative ? 2 : 3, rs.getInt(1));
			}
		}
	}

	@Test
	void metaDataBeforeExecutionAndParameterMetaData() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_meta (id int, name varchar(30))");
			PreparedStatement ps = c.prepareStatement("select id, name from ps_meta where id = ? and name = ?");
			// Result metadata is asked for before any execution, so it has to come from the
			// prepared text alone.
			ResultSetMetaData md = ps.getMetaData();
			assertEquals(2, md.getColumnCount());
			assertEquals("name", md.getColumnName(2));
			assertEquals(Types.INTEGER, md.getColumnType(1));
			ps.setInt(1, 1);
			ps.setString(2, "x");
			ParameterMetaData pm = ps.getParameterMetaData();
			assertEquals(2, pm.getParameterCount());
			assertEquals(Types.INTEGER, pm.getParameterType(1));
			// The test expects the varchar parameter to be reported as CHAR.
			assertEquals(Types.CHAR, pm.getParameterType(2));
		}
	}

	@Test
	void asciiStringParametersAndBooleanLiterals() throws Exception {
		// Both options are passed as extra name=value properties of the URL.
		try (Connection c = ts.connect("asciiStringParameters=true", "booleanLiterals=true"); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_ascii (k int, v varchar(20))");
			PreparedStatement ps = c.prepareStatement("insert into ps_ascii values (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "caf\u00e9");
			ps.executeUpdate();
			// The statement is still prepared on the server with these options set.
			assertNotNull(handle(ps));
			// one byte per character: what Latin-1 cannot hold does not come through
			ps.setInt(1, 2);
			ps.setString(2, "\u0101");
			ps.executeUpdate();
			// With boolean literals on, true counts as 1 here, so k + true for k = 1 is expected
			// to be 2.
			ps = c.prepareStatement("select v, k + true from ps_ascii where k >= ? order by k");
			ps.setInt(1, 1);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("caf\u00e9", rs.getString(1));
			assertEquals(2, rs.getInt(2));
			assertTrue(rs.next());
			assertNotEquals("\u0101", rs.getString(1));
		}
	}

	/**
	 * Works on the write buffer directly, with no connection.
	 */
	@Test
	void shortVarcharParameterOnTds71HasAWideNameAndOneBytePerChar() {
		IOBuffer b = new IOBuffer();
		b.appendVarCharParam("p", "ab", false);
		// copyOf up to nOutIndex keeps only the bytes written; the name "p" gains a leading '@'
		// and goes two bytes per character after a count of 2, while the value "ab" goes one byte
		// per character after its length 2.
		assertArrayEquals(new byte[] {2, '@', 0, 'p', 0, 0, 39, (byte) 0xff, 2, 'a', 'b'}, java.util.Arrays.copyOf(b.binDataBuffer, b.nOutIndex));
	}

	@Test
	void serverTypeNamesAndGuidBytes() {
		assertEquals("BIGINT", Util.javaSqlTypeToSQLServerString(Types.BIGINT, false));
		assertEquals("FLOAT", Util.javaSqlTypeToSQLServerString(Types.FLOAT, false));
		String guid = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
		assertEquals(16, Util.GUIDToBytes(guid).length);
		// Lower-case input comes back as the upper-case original, so GUIDToBytes accepts either
		// case and bytesToGUID renders upper case.
		assertEquals(guid, Util.bytesToGUID(Util.GUIDToBytes(guid.toLowerCase())));
	}

	/**
	 * Exercises the {fn}, {oj}, {d}, {ts}, {t} and {call} escapes in prepared text, each of which
	 * the driver has to rewrite before the server sees it.
	 */
	@Test
	void jdbcEscapesInPreparedText() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table ps_esc1 (k int, d datetime, v varchar(10))");
			s.executeUpdate("create table ps_esc2 (k int, w varchar(10))");
			s.executeUpdate("insert into ps_esc1 values (1, '2024-01-02 03:04:05', 'ab'), (2, '2024-01-03 00:00:00', 'cd')");
			s.executeUpdate("insert into ps_esc2 values (1, 'w1')");
			PreparedStatement ps = c.prepareStatement("select {fn ucase(v)}, w from {oj ps_esc1 left outer join ps_esc2 on ps_esc1.k = ps_esc2.k}"
				+ " where d >= {d '2024-01-02'} and d <> {ts '2024-01-01 00:00:00'} and ps_esc1.k >= ? order by ps_esc1.k");
			ps.setInt(1, 1);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("AB", rs.getString(1));
			assertEquals("w1", rs.getString(2));
			assertTrue(rs.next());
			assertEquals("CD", rs.getString(1));
			// Row k = 2 has no partner in ps_esc2, so the outer join yields NULL for w.
			assertNull(rs.getString(2));
			ps = c.prepareStatement("select {t '03:04:05'} from ps_esc1 where k = ?");
			ps.setInt(1, 1);
			rs = ps.executeQuery();
			assertTrue(rs.next());
			// The check only needs the time text somewhere in the rendered value, and the value
			// itself is shown if it fails.
			assertTrue(rs.getString(1).contains("03:04:05"), rs.getString(1));
			s.executeUpdate("create procedure ps_esc_p(in a int) modifies sql data begin atomic insert into ps_esc2 values (a, 'p'); end");
			// The call escape also works through prepareStatement, not only prepareCall.
			ps = c.prepareStatement("{call ps_esc_p(?)}");
			ps.setInt(1, 5);
			ps.execute();
			rs = s.executeQuery("select w from ps_esc2 where k = 5");
			assertTrue(rs.next());
			assertEquals("p", rs.getString(1));
		}
	}

	/**
	 * total = 3 + 4000000000 = 4000000003 and half = 4000000003 / 2.0 = 2000000001.5.
	 */
	@Test
	void callableRpcWithInAndOutParameters() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create procedure cs_add(in a int, in b bigint, out total bigint, out label varchar(20), out half double)"
				+ " begin atomic set total = a + b; set label = 'sum'; set half = (a + b) / 2.0; end");
			CallableStatement cs = c.prepareCall("{call cs_add(?, ?, ?, ?, ?)}");
			// The procedure name is taken from the call escape when every argument is a
			// placeholder.
			assertEquals("cs_add", cs.unwrap(JSQLCallableStatement.class).procedureName);
			cs.setInt(1, 3);
			cs.setLong(2, 4000000000L);
			cs.registerOutParameter(3, Types.BIGINT);
			cs.registerOutParameter(4, Types.VARCHAR);
			cs.registerOutParameter(5, Types.REAL);
			cs.execute();
			assertEquals(4000000003L, cs.getLong(3));
			assertEquals("sum", cs.getString(4));
			// getDouble is expected to keep the full value even though parameter 5 was registered
			// as REAL.
			assertEquals(2000000001.5, cs.getDouble(5));
			// getObject follows each parameter's own registration, whatever IN parameters come first
			assertEquals(Long.valueOf(4000000003L), cs.getObject(3));
			assertEquals("sum", cs.getObject(4));
			// As a float, 2000000001.5 rounds to 2000000000, because floats that large lie 128
			// apart.
			assertEquals(Float.valueOf(2000000001.5f), cs.getObject(5));
			// There are five placeholders, so index 6 is out of range, as is index 0 below it;
			// both give SQLState 07009.
			assertEquals("07009", assertThrows(SQLException.class, () -> cs.registerOutParameter(6, Types.INTEGER)).getSQLState());
			assertEquals("07009", assertThrows(SQLException.class, () -> cs.getInt(0)).getSQLState());
		}
	}

	/**
	 * Both out parameters are of variable-length types and come back NULL; each getter returns
	 * null and wasNull confirms it.
	 */
	@Test
	void callableNullOutParametersOfTwoByteLengthTypes() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create procedure cs_nulls(in a int, out w varchar(20), out r varbinary(8))"
				+ " begin atomic set w = null; set r = null; end");
			CallableStatement cs = c.prepareCall("{call cs_nulls(?, ?, ?)}");
			cs.setInt(1, 1);
			cs.registerOutParameter(2, Types.VARCHAR);
			cs.registerOutParameter(3, Types.VARBINARY);
			cs.execute();
			assertNull(cs.getString(2));
			assertTrue(cs.wasNull());
			assertNull(cs.getBytes(3));
			assertTrue(cs.wasNull());
		}
	}

	@Test
	void callableReturnStatus() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create function cs_twice(x int) returns int return x * 2");
			// The return value takes placeholder 1, so the procedure's only argument becomes index
			// 2; 21 * 2 = 42.
			CallableStatement cs = c.prepareCall("{? = call cs_twice(?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 21);
			cs.execute();
			assertEquals(42, cs.getInt(1));
		}
	}

	@Test
	void callableParametersByName() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create procedure cs_named(in a int, in b varchar(10), out r varchar(20)) begin atomic set r = b || cast(a as varchar(5)); end");
			CallableStatement cs = c.prepareCall("{call cs_named(?, ?, ?)}");
			// Names carry the '@' prefix, and they are bound in an order other than the declared
			// one.
			cs.registerOutParameter("@r", Types.VARCHAR);
			cs.setString("@b", "n");
			cs.setInt("@a", 7);
			cs.execute();
			// r = b || a gives "n" followed by "7".
			assertEquals("n7", cs.getString("@r"));
		}
	}

	@Test
	void callableWithLiteralArgumentsRunsAsText() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table cs_lit (a int, b varchar(10))");
			s.executeUpdate("create procedure cs_lit_p(in a int, in b varchar(10)) modifies sql data begin atomic insert into cs_lit values (a, b); end");
			// A literal argument leaves procedureName null, so the call runs as text; the one
			// placeholder is index 1 though it is the procedure's second argument.
			CallableStatement cs = c.prepareCall("{call cs_lit_p(5, ?)}");
			assertNull(cs.unwrap(JSQLCallableStatement.class).procedureName);
			cs.setString(1, "it's");
			cs.execute();
			ResultSet rs = s.executeQuery("select a, b from cs_lit");
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
			assertEquals("it's", rs.getString(2));
			// Registering an out parameter on such a text call makes execute throw.
			CallableStatement out = c.prepareCall("{call cs_lit_p(5, ?)}");
			out.registerOutParameter(1, Types.VARCHAR);
			assertThrows(SQLException.class, out::execute);
		}
	}

	@Test
	void callableBatchGivesOneCountPerCallAndFailuresDoNotStopIt() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table cs_batch (a int primary key)");
			s.executeUpdate("create procedure cs_batch_p(in a int) modifies sql data begin atomic insert into cs_batch values (a); end");
			// Keys 1, 1, 2: the second call repeats key 1 and fails, yet the third still runs,
			// leaving 2 rows.
			CallableStatement cs = c.prepareCall("{call cs_batch_p(?)}");
			for (int v : new int[] {1, 1, 2}) {
				cs.setInt(1, v);
				cs.addBatch();
			}
			BatchUpdateException e = assertThrows(BatchUpdateException.class, cs::executeBatch);
			// the embedded database counts 0 rows for a CALL
			assertArrayEquals(new int[] {0, Statement.EXECUTE_FAILED, 0}, e.getUpdateCounts());
			ResultSet rs = s.executeQuery("select count(*) from cs_batch");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void callableMaxRowsLimitsTheProcedureResult() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table cs_rows (a int)");
			s.executeUpdate("insert into cs_rows values (1), (2), (3)");
			s.executeUpdate("create procedure cs_rows_p(in x int) reads sql data dynamic result sets 1"
				+ " begin atomic declare r cursor with return for select a from cs_rows where a >= x order by a; open r; end");
			// The procedure returns all three rows (a >= 1), and the limit of 2 cuts them to two.
			CallableStatement cs = c.prepareCall("{call cs_rows_p(?)}");
			cs.setMaxRows(2);
			cs.setInt(1, 1);
			ResultSet rs = cs.executeQuery();
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
			// the row limit is lifted again afterwards, also after a call that fails
			CallableStatement failing = c.prepareCall("{call cs_no_such_p(?)}");
			failing.setMaxRows(2);
			failing.setInt(1, 1);
			assertThrows(SQLException.class, failing::execute);
			// A plain Statement without a limit of its own sees every row, so n counts 3.
			rs = s.executeQuery("select a from cs_rows");
			int n = 0;
			while (rs.next())
				n++;
			assertEquals(3, n);
		}
	}
}
