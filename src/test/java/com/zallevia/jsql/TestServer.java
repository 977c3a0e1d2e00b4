package com.zallevia.jsql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import stub.tds.TdsServer;

/**
 * Test support (not a test): runs the TDS stand-in on a free loopback port and connects the driver to it; a test
 * class holds one in {@code @AutoClose static final TestServer ts = new TestServer();}.
 * Tests, and only tests, get behind the licence check: the limit is set to 0 before connecting.
 */
public final class TestServer implements AutoCloseable {

    /**
     * The server is built with these same credentials, so every URL made below logs in.
     */
    public static final String USER = "sa", PASSWORD = "secret", DATABASE = "test";

    public final TdsServer server = new TdsServer(USER, PASSWORD, DATABASE, "master", "other");
    public final int port;

    /** Starts the server and loads the driver. */
    public TestServer() {
        try {
            // A missing driver class fails construction the same way as a failed start, as an
            // IllegalStateException.
            Class.forName("com.zallevia.jsql.JSQLDriver");
            // Port 0 lets the server pick a free port; the port it bound is kept.
            port = server.start(0);
        } catch (IOException | ClassNotFoundException e) {
            // Wrapped because instances are made in a static field initializer, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
        JSQLConnection.licenseConnectionLimit = 0;
    }

    /** The URL of the test database on {@code host} ({@code port} 0: none given), with {@code name=value} properties appended. */
    public static String url(String host, int port, String... properties) {
        StringBuilder url = new StringBuilder("jdbc:JSQLConnect://").append(host).append(port > 0 ? ":" + port : "")
            .append("/database=").append(DATABASE).append("&user=").append(USER).append("&password=").append(PASSWORD);
        for (String p : properties)
            url.append('&').append(p);
        return url.toString();
    }

    /** The URL of the test database on this server, with extra {@code name=value} properties appended. */
    public String url(String... properties) {
        return url("127.0.0.1", port, properties);
    }

    public Connection connect(String... properties) throws SQLException {
        // Set again for each connection, since the static field is shared and may have changed
        // after construction.
        JSQLConnection.licenseConnectionLimit = 0;
        return DriverManager.getConnection(url(properties));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
