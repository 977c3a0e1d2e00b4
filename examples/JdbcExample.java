/*
 * Loads a driver class, connects to the URL given as the first argument or a default, runs one
 * query, and prints each row as name=value pairs; try-with-resources then closes everything, also
 * on failure.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/** Loads the JDBC driver, connects through DriverManager and prints the rows of a query. */
public class JdbcExample {
	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "jdbc:JSQLConnect://127.0.0.1:1433/database=test&user=sa&password=secret";
		String sql = args.length > 1 ? args[1] : "select 1 as one, 'hello' as greeting";
		// Loading the class before getConnection lets a driver that registers itself when loaded
		// be found for the URL.
		Class.forName("com.zallevia.jsql.JSQLDriver");
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Columns count from 1, and the separator goes only between pairs, e.g. "one=1,
				// greeting=hello".
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.append(i > 1 ? ", " : "").append(md.getColumnName(i)).append('=').append(rs.getString(i));
				System.out.println(row);
			}
		}
	}
}
