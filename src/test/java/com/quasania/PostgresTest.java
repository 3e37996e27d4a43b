/*
 * Recreates the database, loads the PostgreSQL schema, then starts the webapp in Jetty against
 * that database. The database is first dropped and created through the "postgres" maintenance
 * database, then the schema script runs on the new one. System properties select PostgreSQL before
 * the server starts. The server and its base URL are written into ServerTest's static fields, so
 * ServerTest.asAdmin and call reach this server in the test.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Starts the web application on a fresh PostgreSQL database (test.db + "_pg", made from
 * db/postgresql.sql) with Database=postgresql. It runs in a JVM of its own (see the pom), as
 * the server keeps its dialect in static fields; ServerTest's calls then go to this server.
 */
public class PostgresTest {

	/**
	 * Base JDBC URL; the database name is appended to it.
	 */
	static final String PG = "jdbc:postgresql://localhost:5432/";

	@BeforeClass
	public static void start() throws Exception {
		String db = System.getProperty("test.db", "activei_test") + "_pg";
		// The drop and create run while connected to "postgres", since PostgreSQL cannot drop the
		// database a session is connected to.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "activei", "activei")) {
			c.createStatement().execute("drop database if exists " + db);
			c.createStatement().execute("create database " + db);
		}
		try (Connection c = DriverManager.getConnection(PG + db, "activei", "activei")) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("db/postgresql.sql"));
		}
		// These properties are set before server.start() so they are in place when the webapp
		// initialises.
		System.setProperty("Database", "postgresql");
		System.setProperty("db.driver", "org.postgresql.Driver");
		System.setProperty("db.url", PG + db);
		int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed again so
		// Jetty can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Server server = new Server(port);
		WebAppContext app = new WebAppContext("src/main/webapp", "/activei");
		app.setParentLoaderPriority(true);
		// A failing webapp start makes server.start() throw, so the setup fails instead of the
		// tests running against an unavailable app.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		ServerTest.server = server;
		ServerTest.base = "http://localhost:" + port + "/activei/rest";
	}

	@Test
	public void aReportRequestRunsToCompletedOnPostgres() throws Exception {
		assertEquals("postgresql", AppConfig.DATABASE);
		String q = ServerTest.asAdmin() + "&logs_category=REQUEST";
		// The file route answers the new file id, used below both for the design path and as
		// fileId.
		String report = ServerTest.call("POST", "/file/add?" + q, "{\"category\":\"REPORTS\",\"path\":\"/\",\"name\":\"hello\",\"type\":\"rptdesign\"}")[1].trim();
		// The ';1' suffix names version 1 of the file just added.
		Path design = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/hello.rptdesign;1");
		Files.createDirectories(design.getParent());
		Files.copy(Paths.get("src/test/resources/reports/hello.rptdesign"), design, StandardCopyOption.REPLACE_EXISTING);
		String[] added = ServerTest.call("POST", "/request/add?" + q, "{\"fileId\":\"" + report + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\","
				+ "\"output_name\":\"pg\",\"output_format\":\"html\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi\"}}");
		// The (?s) regex takes the digits after "requestId" : in the multi-line JSON answer.
		String id = added[1].replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1");
		String status = "";
		// Polls the status route every 500 ms, up to 120 times (about 60 s), until the body
		// mentions COMPLETED or FAILED.
		for (int i = 0; i < 120 && !status.contains("COMPLETED") && !status.contains("FAILED"); i++) {
			Thread.sleep(500);
			status = ServerTest.call("GET", "/request/status?id=" + id + "&" + q, null)[1];
		}
		assertTrue(status, status.contains("\"COMPLETED\""));
		assertTrue(ServerTest.call("GET", "/notification?action=all&" + q, null)[1].contains("Report executed successfully."));
	}
}
