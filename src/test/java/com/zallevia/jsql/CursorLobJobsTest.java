/*
 * Exercises result set navigation, row updates through a cursor, and Blob and Clob handling, all
 * through plain JDBC calls on connections from the shared static TestServer. Each test opens its
 * own connection and uses its own table name, because the tables stay on the one server for the
 * whole class. The helpers work as a pair: fiveRows fills a table with ids 1..5, and navigate
 * walks a result over exactly those rows. That lets one walk check a result from a default
 * statement and from both kinds of scrollable cursor. The LOB tests compare in-memory Blob and
 * Clob objects with the ones a connection opened under preExecuteMetaData=true hands back, and
 * confirm the latter's writes from a second connection.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.*;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

/** Scrollable and updatable result sets, and LOBs, through DriverManager against the stand-in TDS server. */
class CursorLobJobsTest {

	/**
	 * JUnit closes this field after the class's tests finish; being static, the one server and
	 * every table created on it are shared by all tests here.
	 */
	@AutoClose
	static final TestServer ts = new TestServer();

	/** a table of five rows, id 1..5 and name 'n1'..'n5' */
	private static void fiveRows(Statement s, String table) throws SQLException {
		s.executeUpdate("create table " + table + " (id int primary key, name varchar(10))");
		// Readers order by id, so row positions 1..5 match ids 1..5 and names n1..n5.
		s.executeUpdate("insert into " + table + " values (1, 'n1'), (2, 'n2'), (3, 'n3'), (4, 'n4'), (5, 'n5')");
	}

	/** the navigation methods on a result of rows 1..5 */
	private static void navigate(ResultSet rs) throws SQLException {
		// The walk assumes a fresh result that no call has moved yet.
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.absolute(3));
		assertEquals(3, rs.getInt(1));
		// getRow reports the 1-based position, here 3.
		assertEquals(3, rs.getRow());
		// relative(-2) from row 3 lands on row 1, which is also the first row.
		assertTrue(rs.relative(-2));
		assertEquals("n1", rs.getString(2));
		assertTrue(rs.isFirst());
		assertTrue(rs.last());
		assertEquals(5, rs.getInt(1));
		assertTrue(rs.isLast());
		assertTrue(rs.previous());
		assertEquals(4, rs.getInt("id"));
		// A negative absolute counts from the end: -1 is row 5, so -2 is row 4.
		assertTrue(rs.absolute(-2));
		assertEquals(4, rs.getInt(1));
		// From row 4, relative(5) targets row 9, past the fifth and last row, so it returns false
		// and leaves the cursor after the last row.
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		// previous from after-last returns to the last row, id 5.
		assertTrue(rs.previous());
		assertEquals(5, rs.getInt(1));
		rs.beforeFirst();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		rs.afterLast();
		// getRow is 0 when the cursor is on no row.
		assertEquals(0, rs.getRow());
		assertTrue(rs.first());
		assertEquals("n1", rs.getString(2));
		// Position 6 lies beyond the five rows, so absolute returns false.
		assertFalse(rs.absolute(6));
	}

	@Test
	void scrollsClientBufferedResult() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			fiveRows(s, "scroll_client");
			// The statement has default type and concurrency, yet every scroll in navigate is
			// expected to succeed on its result.
			navigate(s.executeQuery("select id, name from scroll_client order by id"));
		}
	}

	@Test
	void scrollsServerCursorsInBlocksOfTheFetchSize() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			fiveRows(s, "scroll_cursor");
			// With fetch size 2 the five rows cannot come in one block, so the jumps in navigate
			// need further fetches from the cursor.
			s.setFetchSize(2);
			ResultSet rs = s.executeQuery("select id, name from scroll_cursor order by id");
			assertEquals(2, rs.getMetaData().getColumnCount()); // without the row status column
			navigate(rs);
			rs.close();
		}
		// The table made through the first connection is still readable here. The test expects a
		// default statement on a selectMethod=cursor connection to report TYPE_SCROLL_SENSITIVE.
		try (Connection c = ts.connect("selectMethod=cursor"); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("select id, name from scroll_cursor order by id");
			assertEquals(ResultSet.TYPE_SCROLL_SENSITIVE, rs.getType());
			navigate(rs);
		}
	}

	@Test
	void updatableResultChangesTheDatabase() throws Exception {
		// s holds the updatable cursor, while plain changes and reads the same table beside it on
		// the same connection.
		try (Connection c = ts.connect(); Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			 Statement plain = c.createStatement()) {
			fiveRows(s, "upd_t");
			ResultSet rs = s.executeQuery("select id, name from upd_t order by id");
			assertTrue(rs.absolute(2));
			rs.updateString("name", "two");
			rs.updateRow();
			assertTrue(rs.absolute(3));
			// Row 3 is deleted through the cursor.
			rs.deleteRow();
			rs.moveToInsertRow();
			rs.updateInt(1, 6);
			rs.updateString(2, "n6");
			rs.insertRow();
			// The inserted id 6 is reached as the last row.
			assertTrue(rs.last());
			assertEquals(6, rs.getInt(1));
			// Position 4 is still id 4 after the delete, so the deleted row keeps its place
			// instead of shifting later rows up.
			assertTrue(rs.absolute(4));
			plain.executeUpdate("update upd_t set name = 'four' where id = 4");
			// refreshRow re-reads the current row and picks up the change plain made outside the
			// cursor.
			rs.refreshRow();
			assertEquals("four", rs.getString(2));
			assertTrue(rs.absolute(2));
			assertEquals("two", rs.getString(2));
			rs.close();
			ResultSet check = plain.executeQuery("select id, name from upd_t order by id");
			StringBuilder rows = new StringBuilder();
			while (check.next())
				rows.append(check.getInt(1)).append(check.getString(2)).append(' ');
			// Expected: 1 unchanged, 2 renamed, 3 gone, 4 changed from outside, 5 unchanged, 6
			// inserted.
			assertEquals("1n1 2two 4four 5n5 6n6 ", rows.toString());
		}
	}

	@Test
	void rowUpdatesNeedAnUpdatableCursorAndCancelDropsPendingValues() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			 Statement plain = c.createStatement();
			 Statement readOnly = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			fiveRows(s, "upd_rules");
			ResultSet rs = s.executeQuery("select id, name from upd_rules order by id");
			assertTrue(rs.first());
			rs.updateString(2, "dropped");
			// The pending name change is dropped, so the following updateRow sends only the id
			// change.
			rs.cancelRowUpdates();
			rs.updateInt(1, 10);
			// This moves the primary key from 1 to 10; the check finds id 10 still named n1.
			rs.updateRow();
			ResultSet check = plain.executeQuery("select name from upd_rules where id = 10");
			assertTrue(check.next());
			assertEquals("n1", check.getString(1));
			// plain has default type and concurrency, so its result refuses deleteRow.
			ResultSet client = plain.executeQuery("select id from upd_rules");
			assertTrue(client.next());
			assertThrows(SQLException.class, client::deleteRow);
			ResultSet ro = readOnly.executeQuery("select id from upd_rules");
			assertTrue(ro.next());
			// A read-only scroll-insensitive result refuses too, with READ ONLY in the message.
			SQLException e = assertThrows(SQLException.class, ro::deleteRow);
			assertTrue(e.getMessage().contains("READ ONLY"), e.getMessage());
		}
	}

	@Test
	void lobsInMemoryByDefault() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_mem (id int primary key, b image, t ntext)");
			PreparedStatement ps = c.prepareStatement("insert into lob_mem values (?, ?, ?)");
			// createBlob and createClob give empty LOBs that are filled before binding; LOB
			// positions are 1-based.
			Blob blob = c.createBlob();
			blob.setBytes(1, new byte[] {1, 2, 3, 4, 5});
			Clob clob = c.createClob();
			clob.setString(1, "hello world");
			ps.setInt(1, 1);
			ps.setBlob(2, blob);
			ps.setClob(3, clob);
			assertEquals(1, ps.executeUpdate());
			ResultSet rs = s.executeQuery("select id, b, t from lob_mem");
			assertTrue(rs.next());
			Blob b = rs.getBlob(2);
			assertEquals(5, b.length());
			// Two bytes from the second byte are {2, 3}.
			assertArrayEquals(new byte[] {2, 3}, b.getBytes(2, 2));
			// The pattern {4, 5} begins at the fourth byte.
			assertEquals(4, b.position(new byte[] {4, 5}, 1));
			Clob t = rs.getClob("t");
			assertEquals(11, t.length());
			// In "hello world" the w is character 7, and five characters from there spell "world".
			assertEquals("world", t.getSubString(7, 5));
			assertEquals(7, t.position("wor", 1));
			// A pattern that does not occur gives -1.
			assertEquals(-1, t.position("xyz", 1));
			// The column streams start again at the first byte and first character, after the LOB
			// objects were read.
			InputStream in = rs.getBinaryStream(2);
			assertEquals(1, in.read());
			char[] chars = new char[5];
			Reader reader = rs.getCharacterStream(3);
			assertEquals(5, reader.read(chars));
			assertEquals("hello", new String(chars));
		}
	}

	@Test
	void inMemoryLobStreamsWriteAtTheirPosition() throws Exception {
		try (Connection c = ts.connect()) {
			Blob blob = c.createBlob();
			blob.setBytes(1, new byte[] {1, 2, 3, 4, 5});
			// Writing from the third byte overwrites bytes 3 and 4 with 8 and 9 and leaves the
			// length at 5.
			try (OutputStream out = blob.setBinaryStream(3)) {
				out.write(new byte[] {8, 9});
			}
			assertArrayEquals(new byte[] {1, 2, 8, 9, 5}, blob.getBytes(1, 5));
			// Setting one byte at position 1 replaces only the first byte.
			blob.setBytes(1, new byte[] {7});
			assertEquals(7, blob.getBinaryStream().read());
			Clob clob = c.createClob();
			clob.setString(1, "hello world");
			// "there" written from position 7 overwrites "world", giving "hello there".
			try (OutputStream out = clob.setAsciiStream(7)) {
				out.write("there".getBytes());
			}
			assertEquals("hello there", new String(clob.getAsciiStream().readAllBytes()));
			// truncate(5) keeps the first five characters.
			clob.truncate(5);
			assertEquals("hello", new String(clob.getAsciiStream().readAllBytes()));
		}
	}

	@Test
	void lobLocatorsReadAndWriteThroughTextPointers() throws Exception {
		// With this option the LOB columns come back as JSQLBlob and JSQLClob. The check from a
		// second connection below shows that their writes change the table itself.
		try (Connection c = ts.connect("preExecuteMetaData=true"); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_ptr (id int primary key, b image, t ntext)");
			s.executeUpdate("insert into lob_ptr values (1, 0x0102030405, N'hello world'), (2, 0x09, N'other')");
			ResultSet rs = s.executeQuery("select id, b, t from lob_ptr where id = 1");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			Blob b = rs.getBlob(2);
			assertTrue(b instanceof JSQLBlob);
			assertEquals(5, b.length());
			assertArrayEquals(new byte[] {2, 3}, b.getBytes(2, 2));
			assertEquals(4, b.position(new byte[] {4, 5}, 1));
			// Writing at 6, one past the five-byte end, appends, giving bytes 1..7.
			b.setBytes(6, new byte[] {6, 7});
			// Truncating to 6 drops the 7; the stream at 7 then appends 8, giving {1, 2, 3, 4, 5,
			// 6, 8}.
			b.truncate(6);
			try (OutputStream out = b.setBinaryStream(7)) {
				out.write(new byte[] {8});
			}
			InputStream in = b.getBinaryStream();
			assertEquals(1, in.read());
			assertEquals(2, in.read());
			// mark and reset return to the byte after 2, so 3 is read twice.
			in.mark(1);
			assertEquals(3, in.read());
			in.reset();
			assertEquals(3, in.read());
			// The result's own getBytes is expected to return the value as written through the
			// Blob, not the five bytes first selected.
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 8}, rs.getBytes(2));

			Clob t = rs.getClob(3);
			assertTrue(t instanceof JSQLClob);
			assertEquals(11, t.length());
			assertEquals("world", t.getSubString(7, 5));
			assertEquals(7, t.position("wor", 1));
			// Position 12 is just past the 11 characters, so "!" is appended.
			t.setString(12, "!");
			assertEquals("hello world!", rs.getString(3));
			// "hello" is left, and the writer at 6 appends " you", nine characters in all.
			t.truncate(5);
			try (Writer w = t.setCharacterStream(6)) {
				w.write(" you");
			}
			char[] chars = new char[9];
			assertEquals(9, rs.getCharacterStream(3).read(chars));
			assertEquals("hello you", new String(chars));

			// A connection without the option sees row 1 with both changes and row 2 untouched, so
			// each write reached only its own row.
			try (Connection plain = ts.connect(); ResultSet check = plain.createStatement().executeQuery("select b, t from lob_ptr order by id")) {
				assertTrue(check.next());
				assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 8}, check.getBytes(1));
				assertEquals("hello you", check.getString(2));
				assertTrue(check.next());
				assertArrayEquals(new byte[] {9}, check.getBytes(1));
				assertEquals("other", check.getString(2));
			}
			PreparedStatement ps = c.prepareStatement("select b from lob_ptr where id = ?");
			ps.setInt(1, 2);
			ResultSet prs = ps.executeQuery();
			assertTrue(prs.next());
			// Row 2 holds the single byte 9.
			assertEquals(1, prs.getBlob(1).length());
		}
	}

	@Test
	void lobLocatorsReadToTheEndSkipCloseAndSearchFromStart() throws Exception {
		try (Connection c = ts.connect("preExecuteMetaData=true"); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_find (id int primary key, b image, t ntext)");
			s.executeUpdate("insert into lob_find values (1, 0x0102030405, N'a_b 50% [x] a_b')");
			ResultSet rs = s.executeQuery("select id, b, t from lob_find");
			assertTrue(rs.next());
			Blob b = rs.getBlob(2);
			// Five bytes are asked for from position 4, but only the two remaining bytes come
			// back.
			assertArrayEquals(new byte[] {4, 5}, b.getBytes(4, 5));
			InputStream in = b.getBinaryStream();
			assertEquals(1, in.read());
			// skip(2) passes bytes 2 and 3, so the next read is 4.
			assertEquals(2, in.skip(2));
			assertEquals(4, in.read());
			in.close();
			// Closing the stream also closes the statement held in its statement field.
			assertTrue(((TdsBinaryInputStream) in).statement.isClosed());
			Clob t = rs.getClob(3);
			assertEquals("a_b", new String(t.getAsciiStream().readNBytes(3)));
			// The % is matched literally, so "a%b" is not found, though as a LIKE pattern it would
			// match "a_b".
			assertEquals(-1, t.position("a%b", 1));
			// Counting from 1 in "a_b 50% [x] a_b", the [ is character 9; brackets are matched
			// literally too.
			assertEquals(9, t.position("[x]", 1));
			// Starting at 2 skips the match at 1 and finds the second "a_b" at character 13.
			assertEquals(13, t.position("a_b", 2));
		}
	}
}
