/*
 * Checks the DatabaseMetaData calls by creating tables, keys, indexes and a procedure on the
 * server, then reading the standard JDBC metadata columns by name and by position. Helper column
 * drains a result, collects one column's strings in row order and closes it. List comparisons
 * against it therefore also check the number and order of rows. Catalog values are compared with
 * "test", the catalog the connection works in, and schema values with "dbo". The last test also
 * checks that a call naming another catalog leaves the connection in its own catalog, even when
 * the server rejects the call.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;

/** Database metadata through Connection.getMetaData() against the stand-in TDS server. */
class MetaDataJobsTest {

	/**
	 * JUnit closes this static server after the class, so tables made by one test remain for the
	 * others, hence each test's own name prefix.
	 */
	@AutoClose
	static final TestServer ts = new TestServer();

	/** the values of one column over all rows */
	static List<String> column(ResultSet rs, String name) throws SQLException {
		List<String> values = new ArrayList<>();
		while (rs.next())
			values.add(rs.getString(name));
		// Closing here lets callers pass a metadata call straight in without keeping the result.
		rs.close();
		return values;
	}

	@Test
	void tablesAndColumns() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table mdt_a (id int not null primary key, name varchar(20), g uniqueidentifier)");
			DatabaseMetaData md = c.getMetaData();
			// "mdt_%" is a LIKE pattern and the type array keeps tables only; exactly one match,
			// mdt_a, is expected.
			ResultSet rs = md.getTables(null, "dbo", "mdt_%", new String[] {"TABLE"});
			assertTrue(rs.next());
			assertEquals("test", rs.getString("TABLE_CAT"));
			assertEquals("dbo", rs.getString("TABLE_SCHEM"));
			assertEquals("mdt_a", rs.getString("TABLE_NAME"));
			assertEquals("TABLE", rs.getString("TABLE_TYPE"));
			assertFalse(rs.next());
			// Asking for VIEW only excludes the table.
			assertFalse(md.getTables(null, null, "mdt_a", new String[] {"VIEW"}).next());

			// Rows come in column order: id, name, g.
			rs = md.getColumns(null, null, "mdt_a", null);
			assertTrue(rs.next());
			assertEquals("id", rs.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertEquals("int", rs.getString("TYPE_NAME"));
			assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
			assertTrue(rs.next());
			// By position, 4 is COLUMN_NAME and 5 is DATA_TYPE in the JDBC layout.
			assertEquals("name", rs.getString(4));
			assertEquals(Types.VARCHAR, rs.getInt(5));
			assertEquals(20, rs.getInt("COLUMN_SIZE"));
			assertEquals("YES", rs.getString("IS_NULLABLE"));
			assertTrue(rs.next());
			assertEquals("uniqueidentifier", rs.getString("TYPE_NAME"));
			assertEquals(Types.CHAR, rs.getInt("DATA_TYPE")); // the server's -11 (GUID), rewritten by the driver
			assertEquals(3, rs.getInt("ORDINAL_POSITION"));
			assertFalse(rs.next());
			// The column pattern "n%" matches only name.
			assertEquals(List.of("name"), column(md.getColumns(null, null, "mdt_a", "n%"), "COLUMN_NAME"));
		}
	}

	@Test
	void keys() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table mdk_p (id int not null primary key)");
			s.executeUpdate("create table mdk_c (id int not null primary key, pid int, constraint mdk_fk foreign key (pid) references mdk_p (id) on delete cascade)");
			s.executeUpdate("create table mdk_x (id int not null primary key)");
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getPrimaryKeys(null, null, "mdk_p");
			assertTrue(rs.next());
			assertEquals("test", rs.getString("TABLE_CAT"));
			assertEquals("id", rs.getString("COLUMN_NAME"));
			// A single-column key has KEY_SEQ 1.
			assertEquals(1, rs.getInt("KEY_SEQ"));
			assertFalse(rs.next());

			// The child's imported keys describe its foreign key to mdk_p, with ON DELETE CASCADE
			// reported as importedKeyCascade.
			rs = md.getImportedKeys(null, null, "mdk_c");
			assertTrue(rs.next());
			assertEquals("test", rs.getString("PKTABLE_CAT"));
			assertEquals("dbo", rs.getString("FKTABLE_SCHEM"));
			assertEquals("mdk_p", rs.getString("PKTABLE_NAME"));
			assertEquals("id", rs.getString("PKCOLUMN_NAME"));
			assertEquals("pid", rs.getString("FKCOLUMN_NAME"));
			assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
			assertEquals("mdk_fk", rs.getString("FK_NAME"));
			assertFalse(rs.next());
			// The same key is seen from the parent side and as a cross reference between the two
			// tables.
			assertEquals(List.of("mdk_c"), column(md.getExportedKeys(null, null, "mdk_p"), "FKTABLE_NAME"));
			assertEquals(List.of("pid"), column(md.getCrossReference(null, null, "mdk_p", null, null, "mdk_c"), "FKCOLUMN_NAME"));
			// mdk_x has no key into mdk_c, so the cross reference is empty.
			assertEquals(List.of(), column(md.getCrossReference(null, null, "mdk_x", null, null, "mdk_c"), "FKCOLUMN_NAME"));
		}
	}

	@Test
	void indexesAndRowIdentifiers() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table mdi_t (id int not null primary key, code varchar(10), n int)");
			s.executeUpdate("create unique index mdi_code on mdi_t (code)");
			s.executeUpdate("create index mdi_n on mdi_t (n)");
			DatabaseMetaData md = c.getMetaData();
			// unique=true limits the rows to unique indexes. contains is used since other index
			// rows may also appear.
			List<String> unique = column(md.getIndexInfo(null, null, "mdi_t", true, false), "INDEX_NAME");
			assertTrue(unique.contains("mdi_code") && !unique.contains("mdi_n"), unique.toString());
			// With unique=false all indexes come back; only mdi_n's row is checked.
			ResultSet rs = md.getIndexInfo(null, null, "mdi_t", false, false);
			boolean found = false;
			while (rs.next())
				if ("mdi_n".equals(rs.getString("INDEX_NAME"))) {
					found = true;
					assertTrue(rs.getBoolean("NON_UNIQUE"));
					assertEquals("n", rs.getString("COLUMN_NAME"));
					assertEquals(1, rs.getInt("ORDINAL_POSITION"));
					assertEquals("A", rs.getString("ASC_OR_DESC"));
				}
			assertTrue(found);

			// The best row identifier is the primary key column.
			rs = md.getBestRowIdentifier(null, null, "mdi_t", DatabaseMetaData.bestRowTransaction, false);
			assertTrue(rs.next());
			assertEquals("id", rs.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertEquals("int", rs.getString("TYPE_NAME"));
			assertFalse(rs.next());
			rs = md.getVersionColumns(null, null, "mdi_t");
			// The result is expected empty for this table but still laid out per JDBC, with
			// COLUMN_SIZE fifth.
			assertEquals(5, rs.findColumn("COLUMN_SIZE"));
			assertFalse(rs.next());
		}
	}

	@Test
	void procedures() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			// One IN and one OUT parameter.
			s.executeUpdate("create procedure mdp_p(in a int, out b varchar(10)) begin atomic set b = 'x'; end");
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getProcedures(null, null, "mdp_%");
			assertTrue(rs.next());
			assertEquals("test", rs.getString("PROCEDURE_CAT"));
			assertEquals("dbo", rs.getString("PROCEDURE_SCHEM"));
			assertEquals("mdp_p", rs.getString("PROCEDURE_NAME"));
			assertFalse(rs.next());

			// The return value comes first, then the parameters in declared order, each with a
			// leading @.
			rs = md.getProcedureColumns(null, null, "mdp_p", null);
			assertTrue(rs.next());
			assertEquals("@RETURN_VALUE", rs.getString("COLUMN_NAME"));
			assertEquals(DatabaseMetaData.procedureColumnReturn, rs.getInt("COLUMN_TYPE"));
			assertTrue(rs.next());
			assertEquals("test", rs.getString("PROCEDURE_CAT"));
			assertEquals("@a", rs.getString("COLUMN_NAME"));
			assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertTrue(rs.next());
			// By position, 4 is COLUMN_NAME and 5 is COLUMN_TYPE.
			assertEquals("@b", rs.getString(4));
			assertEquals(DatabaseMetaData.procedureColumnOut, rs.getInt(5));
			assertEquals("varchar", rs.getString("TYPE_NAME"));
			assertFalse(rs.next());
		}
	}

	@Test
	void privileges() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table mdv_t (c1 int, d1 int)");
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getTablePrivileges(null, null, "mdv_t");
			List<String> privileges = new ArrayList<>();
			while (rs.next()) {
				assertEquals("test", rs.getString("TABLE_CAT"));
				assertEquals("mdv_t", rs.getString("TABLE_NAME"));
				privileges.add(rs.getString("PRIVILEGE"));
			}
			// containsAll, because more privileges than these four may be listed.
			assertTrue(privileges.containsAll(List.of("SELECT", "INSERT", "UPDATE", "DELETE")), privileges.toString());
			// The pattern "c%" matches c1 but not d1, so every row is for c1.
			rs = md.getColumnPrivileges(null, "dbo", "mdv_t", "c%");
			privileges.clear();
			while (rs.next()) {
				assertEquals("dbo", rs.getString("TABLE_SCHEM"));
				assertEquals("c1", rs.getString("COLUMN_NAME"));
				privileges.add(rs.getString("PRIVILEGE"));
			}
			assertTrue(privileges.contains("SELECT"), privileges.toString());
		}
	}

	@Test
	void catalogsSchemasAndTypes() throws Exception {
		try (Connection c = ts.connect(); Statement s = c.createStatement()) {
			DatabaseMetaData md = c.getMetaData();
			// The catalog list is exact and in name order.
			assertEquals(List.of("master", "other", "test"), column(md.getCatalogs(), "TABLE_CAT"));
			assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("dbo"));
			// Table types also come back exactly and in name order.
			assertEquals(List.of("SYSTEM TABLE", "TABLE", "VIEW"), column(md.getTableTypes(), "TABLE_TYPE"));
			assertEquals(TestServer.USER, md.getUserName());
			ResultSet rs = md.getTypeInfo();
			boolean found = false;
			while (rs.next())
				if (rs.getString("TYPE_NAME").equals("int")) {
					found = true;
					assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
					assertFalse(rs.getBoolean("FIXED_PREC_SCALE"));
				}
			assertTrue(found);
			// There are no user types, yet the empty result carries the standard column names.
			rs = md.getUDTs(null, null, null, null);
			assertEquals("TYPE_CAT", rs.getMetaData().getColumnName(1));
			assertFalse(rs.next());

			// a call for another catalog switches to it and back
			c.setCatalog("other");
			// The table is made in catalog other before the connection returns to test.
			s.executeUpdate("create table mdc_o (a int)");
			c.setCatalog("test");
			// Naming catalog other finds the table there, and the connection is back in test
			// afterward.
			assertEquals(List.of("other"), column(md.getTables("other", null, "mdc_o", null), "TABLE_CAT"));
			assertEquals("test", c.getCatalog());
			// With no catalog named only the current one, test, is searched and it lacks mdc_o. An
			// unknown catalog gives an empty result rather than an error.
			assertEquals(List.of(), column(md.getTables(null, null, "mdc_o", null), "TABLE_NAME"));
			assertEquals(List.of(), column(md.getTables("nosuchdb", null, "mdc_o", null), "TABLE_NAME"));
			// and back when the server refuses the call there
			assertThrows(SQLException.class, () -> md.getCrossReference("other", null, "mdc_o", "test", null, "mdc_o"));
			// Still in test after the refused call, and later calls search the current catalog as
			// before.
			assertEquals("test", c.getCatalog());
			assertEquals(List.of(), column(md.getTables(null, null, "mdc_o", null), "TABLE_NAME"));
		}
	}
}
