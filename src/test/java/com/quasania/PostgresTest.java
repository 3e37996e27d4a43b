package com.quasania;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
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

	static final String PG = "jdbc:postgresql://localhost:5432/";

	@BeforeClass
	public static void start() throws Exception {
		String db = System.getProperty("test.db", "activei_test") + "_pg";
		try (Connection c = DriverManager.getConnection(PG + "postgres", "activei", "activei")) {
			c.createStatement().execute("drop database if exists " + db);
			c.createStatement().execute("create database " + db);
		}
		try (Connection c = DriverManager.getConnection(PG + db, "activei", "activei")) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("db/postgresql.sql"));
		}
		System.setProperty("Database", "postgresql");
		System.setProperty("db.driver", "org.postgresql.Driver");
		System.setProperty("db.url", PG + db);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Server server = new Server(port);
		WebAppContext app = new WebAppContext("src/main/webapp", "/activei");
		app.setParentLoaderPriority(true);
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		ServerTest.server = server;
		ServerTest.base = "http://localhost:" + port + "/activei/rest";
	}

	@Test
	public void adminLogsInOnPostgres() throws Exception {
		assertEquals("postgresql", AppConfig.DATABASE);
		assertEquals("200", ServerTest.call("GET", "/role?" + ServerTest.asAdmin(), null)[0]);
	}
}
