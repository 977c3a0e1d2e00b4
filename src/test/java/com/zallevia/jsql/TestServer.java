package com.zallevia.jsql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import stub.tds.TdsServer;

/**
 * Test support (not a test): runs the TDS stand-in on a free loopback port and connects the driver to it.
 * Tests, and only tests, get behind the licence check: the limit is set to 0 before connecting.
 */
public final class TestServer implements AutoCloseable {

    public static final String USER = "sa", PASSWORD = "secret", DATABASE = "test";

    public final TdsServer server = new TdsServer(USER, PASSWORD, DATABASE, "master", "other");
    public final int port;

    public TestServer() throws IOException {
        port = server.start(0);
        JSQLConnection.licenseConnectionLimit = 0;
    }

    /** The URL of the test database, with extra {@code name=value} properties appended. */
    public String url(String... properties) {
        StringBuilder url = new StringBuilder("jdbc:JSQLConnect://127.0.0.1:").append(port)
            .append("/database=").append(DATABASE).append("&user=").append(USER).append("&password=").append(PASSWORD);
        for (String p : properties)
            url.append('&').append(p);
        return url.toString();
    }

    public Connection connect(String... properties) throws SQLException {
        JSQLConnection.licenseConnectionLimit = 0;
        try {
            Class.forName("com.zallevia.jsql.JSQLDriver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(url(properties));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
