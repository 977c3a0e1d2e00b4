import com.velvedex.common.jdbc.NIpcResultSet;
import com.velvedex.common.jdbc.NIpcStatement;
import com.velvedex.common.nipc.NIpcSession;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Opens an NIpc session to a server (for example the stand-in stub.nipc.NIpcServer), runs each SQL
 * text given, in order, and prints the rows, or the count of rows affected.
 * Usage: NIpcExample host port [serverName [sql ...]]
 */
public class NIpcExample
{
    public static void main(String[] args) throws Exception
    {
        // Host and port are required. A missing one throws ArrayIndexOutOfBoundsException, and a
        // port that is not a number throws NumberFormatException.
        NIpcSession session = new NIpcSession(args[0], Integer.parseInt(args[1]));
        NIpcStatement statement = new NIpcStatement(args.length > 2 ? args[2] : "NIPC", 10, session);
        String[] queries = { "SELECT USER_NAME, ADMIN, INITIAL_SCHEMA FROM INFORMATION_SCHEMA.SYSTEM_USERS" };
        // SQL texts from the fourth argument on replace the default query and run in the order
        // given.
        if(args.length > 3)
            queries = java.util.Arrays.copyOfRange(args, 3, args.length);
        for(String sql : queries)
        {
            System.out.println("> " + sql);
            ResultSet rs = statement.executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            // A result with no columns carries only the count of rows affected, read from the
            // NIpcResultSet.
            if(md.getColumnCount() == 0)
            {
                System.out.println(((NIpcResultSet)rs).getRowsAffected() + " row(s) affected");
                continue;
            }
            StringBuilder line = new StringBuilder();
            for(int c = 1; c <= md.getColumnCount(); c++)
                line.append(c > 1 ? " | " : "").append(md.getColumnName(c));
            System.out.println(line);
            while(rs.next())
            {
                // The same builder is used for every row, so it is emptied first.
                line.setLength(0);
                for(int c = 1; c <= md.getColumnCount(); c++)
                    line.append(c > 1 ? " | " : "").append(rs.getString(c));
                System.out.println(line);
            }
        }
        session.close();
    }
}
