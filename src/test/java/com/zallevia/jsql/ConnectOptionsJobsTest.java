/*
 * Exercises connection URL options through DriverManager, against the shared TestServer or
 * TdsServer instances made per test. The helpers run select 1, tell whether the connection reads
 * through an SSL stream, and reserve a free port. Tests that change global state (trust store
 * properties, the named-instance resolution port, the DriverManager login timeout) restore it in
 * finally blocks.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.*;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stub.tds.TdsServer;

/** Connection options through DriverManager against the stand-in TDS server: SSL, NTLM, named instances, retry and failover, login timeout. */
@Timeout(60)
class ConnectOptionsJobsTest {

	@AutoClose
	static final TestServer ts = new TestServer();

	static int one(Connection c) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select 1")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	static boolean encrypted(Connection c) {
		// Encryption is detected from the class of the driver's input stream: an encrypted session
		// reads through a class from an ssl package.
		return ((JSQLConnection) c).dbCom.streamIn.getClass().getName().contains(".ssl.");
	}

	static int freePort() throws Exception {
		// Returns a port with no listener once the socket closes. Tests use it either as a dead
		// host or as the port for a server that starts later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void sslEncryptsTheSessionWithAKeyTrustedThroughTheTrustStore() throws Exception {
		Path dir = Files.createTempDirectory("tds-tls");
		Path keys = dir.resolve("tds.p12");
		// keytool writes a PKCS12 store holding a self-signed EC key for CN=localhost. Its output
		// is copied to System.out and exit code 0 is required.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "tds", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit")
			.redirectErrorStream(true).start();
		keytool.getInputStream().transferTo(System.out);
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		// The same store serves as the client trust store, so the self-signed certificate is
		// trusted. The properties are cleared in finally so that other tests see the defaults.
		System.setProperty("javax.net.ssl.trustStore", keys.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try (TdsServer tls = new TdsServer("sa", "secret", "test")) {
			// Setting tls makes this server offer encryption with the key managers from the store.
			// No trust managers and default randomness are passed.
			tls.tls = SSLContext.getInstance("TLS");
			tls.tls.init(kmf.getKeyManagers(), null, null);
			int port = tls.start(0);
			// the driver's trust manager, then the default factory twice (the second handshake resumes the session)
			for (String options : new String[] {"ssl=mandatory", "ssl=mandatory&sslTrusted=true", "ssl=mandatory&sslTrusted=true"})
				try (Connection c = DriverManager.getConnection(TestServer.url("127.0.0.1", port, options))) {
					assertTrue(encrypted(c), options);
					assertEquals(1, one(c));
				}
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void sslAgainstAServerWithoutEncryption() throws Exception {
		// ssl=mandatory fails against a server without encryption, while ssl=true falls back to a
		// plain session.
		SQLException e = assertThrows(SQLException.class, () -> ts.connect("ssl=mandatory"));
		assertTrue(e.getMessage().contains("requires SSL"), e.getMessage());
		try (Connection c = ts.connect("ssl=true")) {
			assertFalse(encrypted(c));
			assertEquals(1, one(c));
		}
	}

	@Test
	void domainLogsInWithNtlmAndAWrongPasswordIsRefused() throws Exception {
		try (Connection c = ts.connect("domain=WORKGROUP")) {
			assertEquals(1, one(c));
			assertNotNull(c.getMetaData().getDatabaseProductVersion());
		}
		// Swapping the password in the URL makes the NTLM login fail.
		SQLException e = assertThrows(SQLException.class,
			() -> DriverManager.getConnection(ts.url("domain=WORKGROUP").replace("password=secret", "password=wrong")));
		assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
		// the NTLM v1 worked example of the protocol specification: user "User", domain "Domain", password "Password"
		byte[] challenge = HexFormat.of().parseHex("0123456789abcdef");
		// The expected responses are fixed values for the challenge above, so any change to the
		// hash steps shows up here.
		assertEquals("98f0c4d0369b4567fea66138811999832e6e9354604419db", HexFormat.of().formatHex(NTLMUtil.getLMResponse("Password", challenge)));
		assertEquals("6735bf6d1f9e8fd1349db357e055478bb3ca9f0a9375bbcb", HexFormat.of().formatHex(NTLMUtil.getNTLMResponse("Password", challenge)));
	}

	@Test
	void namedInstanceFindsItsPortOverUdp() throws Exception {
		// The resolver answers on a UDP port the system chooses. Pointing the static resolution
		// port there lets both the host\instance form and the instanceName option find the server
		// with port 0 in the URL. The default 1434 is restored in finally.
		JSQLConnection.namedInstanceResolutionPort = ts.server.startInstanceResolver(0, "INST1");
		try (Connection c = DriverManager.getConnection(TestServer.url("127.0.0.1\\INST1", 0, ""));
			 Connection d = DriverManager.getConnection(TestServer.url("127.0.0.1", 0, "instanceName=INST1"))) {
			assertEquals(1, one(c));
			assertEquals(1, one(d));
		} finally {
			JSQLConnection.namedInstanceResolutionPort = 1434;
		}
	}

	@Test
	void connectionRetryWaitsForAServerThatStartsLate() throws Exception {
		int port = freePort();
		try (TdsServer late = new TdsServer("sa", "secret", "test")) {
			// The server comes up on the reserved port only after 500 ms, so the retry options
			// must keep the driver trying until it appears.
			Thread starter = new Thread(() -> {
				try {
					Thread.sleep(500);
					late.start(port);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			starter.start();
			try (Connection c = DriverManager.getConnection(TestServer.url("127.0.0.1", port, "connectionRetryCount=20&connectionRetryWait=100"))) {
				assertEquals(1, one(c));
			}
		}
	}

	@Test
	void failoverTriesTheNextHostAndFailsWhenNoneAnswers() throws Exception {
		int dead = freePort(), alsoDead = freePort();
		// Hosts are listed as %0 and %1 with matching ports. The first is dead, so a working
		// connection shows the driver moved on to the second, with and without a login timeout.
		// With both ports dead, the error reports the failed TCP/IP connection.
		for (String timeout : new String[] {"", "&loginTimeout=5"})
			try (Connection c = DriverManager.getConnection(TestServer.url("%0127.0.0.1%1127.0.0.1", 0, "enableFailover=true&portNumber=%0" + dead + "%1" + ts.port + timeout))) {
				assertEquals(1, one(c));
			}
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
			TestServer.url("%0127.0.0.1%1127.0.0.1", 0, "enableFailover=true&portNumber=%0" + dead + "%1" + alsoDead)));
		assertTrue(e.getMessage().contains("TCP/IP connection failed"), e.getMessage());
	}

	@Test
	void loginTimeoutEndsALoginTheServerDoesNotAnswer() throws Exception {
		try (TdsServer held = new TdsServer("sa", "secret", "test")) {
			// holdLogin keeps the server from answering the login, so only the timeout can end the
			// connect. The URL option and DriverManager.setLoginTimeout are each tested, and the
			// global value is reset to 0 in finally.
			held.holdLogin = true;
			int port = held.start(0);
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(TestServer.url("127.0.0.1", port, "loginTimeout=1")));
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
			DriverManager.setLoginTimeout(1);
			try {
				e = assertThrows(SQLException.class, () -> DriverManager.getConnection(TestServer.url("127.0.0.1", port, "")));
				assertTrue(e.getMessage().contains("timed out"), e.getMessage());
			} finally {
				DriverManager.setLoginTimeout(0);
			}
		}
	}
}
