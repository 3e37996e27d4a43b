/*
 * Starts the web application once under Jetty on a freshly rebuilt database and gives the tests
 * helpers that call its REST routes over HTTP. start() wipes the work folder, drops and recreates
 * the schema from the classpath script, publishes the database URL as a system property, then
 * starts Jetty on a free port and records the base URL. call(), login() and asAdmin() all build on
 * that base, so start() must have run first. Every test class calls start(), and the static server
 * field makes the later calls return at once.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Starts the web application in Jetty on a fresh MariaDB database (activei_test, or the system
 * property test.db; made from db/mariadb.sql) and calls it over HTTP. The other test classes start
 * it through start() too; it runs once for the whole test run.
 */
public class ServerTest {

	/**
	 * Holds no schema name; start() appends the test database name, both for the webapp's URL and
	 * for nothing at all when it recreates the schema.
	 */
	static final String DB = "jdbc:mysql://localhost:3306/";
	/**
	 * Besides holding the running server, a non-null value marks that start() has already done its
	 * work.
	 */
	static Server server;
	static String base;

	@BeforeClass
	public static synchronized void start() throws Exception {
		// Together with synchronized, this early return lets several classes' @BeforeClass methods
		// share one server and one database build.
		if (server != null)
			return;
		String db = System.getProperty("test.db", "activei_test");
		// a fresh database gets a fresh repository (settings.properties keeps it under work/)
		org.springframework.util.FileSystemUtils.deleteRecursively(Paths.get("work"));
		// Connects without a catalog because the target database is dropped and recreated right
		// after.
		try (Connection c = DriverManager.getConnection(DB + "?useSSL=false", "activei", "activei")) {
			c.createStatement().execute("drop database if exists " + db);
			c.createStatement().execute("create database " + db);
			// Switches the connection to the new database so the script's tables are created
			// there.
			c.setCatalog(db);
			ScriptUtils.executeSqlScript(c, new ClassPathResource("db/mariadb.sql"));
		}
		// Must be set before server.start(), while the webapp reads its settings.
		System.setProperty("db.url", DB + db + "?useSSL=false");
		int port;
		// Binding port 0 makes the operating system choose a free port, which is read and released
		// for Jetty.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new Server(port);
		WebAppContext app = new WebAppContext("src/main/webapp", "/activei");
		// Parent-first loading lets the webapp and the tests share classes such as AppConfig,
		// whose static fields the tests check.
		app.setParentLoaderPriority(true);
		// A failing webapp startup then makes server.start() throw, so start() fails instead of
		// serving a broken context.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		base = "http://localhost:" + port + "/activei/rest";
	}

	static String[] call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("User-Agent", "Mozilla/5.0 Firefox/120.0");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Codes of 400 and above carry their body on the error stream, which can be null; the body
		// then becomes "".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(c.getResponseCode()), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	static String login(String password) throws Exception {
		// The body is a quoted token, so removing the quotes and trimming yields the bare token; a
		// refused log-in returns whatever the body holds instead.
		return call("POST", "/user/authenticate", "{\"userName\":\"admin\",\"password\":\"" + password + "\",\"dc\":\"Default\"}")[1]
				.replace("\"", "").trim();
	}

	/** The query string of a call made by the administrator in a fresh session. */
	static String asAdmin() throws Exception {
		return "owner=admin&userName=admin&dc=Default&vdc=Default&timezone=SYSTEM&token=" + login("admin");
	}

	@Test
	public void startCreatesTheRepositoryFoldersAndTheExecutor() {
		assertTrue(Files.isDirectory(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default", "Approval")));
		assertTrue(Files.isDirectory(Paths.get(AppConfig.DELIVERY_PATH)));
		assertTrue(AppConfig.executor != null && !AppConfig.executor.isShutdown());
	}

	@Test
	public void rightPasswordGivesATokenThatOpensRoutes() throws Exception {
		String token = login("admin");
		assertEquals(36, token.length());
		String[] roles = call("GET", "/role?owner=admin&dc=Default&vdc=Default&token=" + token, null);
		assertEquals("200", roles[0]);
		// a second log-in replaces the session; its token works, the first one no longer does
		String second = login("admin");
		assertEquals("200", call("GET", "/role?owner=admin&dc=Default&vdc=Default&token=" + second, null)[0]);
		assertEquals("401", call("GET", "/role?owner=admin&dc=Default&vdc=Default&token=" + token, null)[0]);
	}

	@Test
	public void wrongPasswordGivesNoToken() throws Exception {
		// A refused log-in body is shorter than the 36 characters a real token has.
		assertTrue(login("wrong").length() < 36);
	}

	@Test
	public void callWithoutALiveTokenIsRefused() throws Exception {
		assertEquals("401", call("GET", "/role?owner=admin&dc=Default&vdc=Default", null)[0]);
		assertEquals("401", call("GET", "/role?owner=admin&dc=Default&vdc=Default&token=not-a-session", null)[0]);
	}
}
