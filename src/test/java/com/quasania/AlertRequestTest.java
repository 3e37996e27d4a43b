/*
 * Runs alerts end to end against the live server. The class logs in as admin and adds a one-row
 * CSV dataset. Each test then adds a "total gt val1" alert, queues it as a run-now ALERTSEXECUTION
 * request, and polls until the run leaves an ai_alertSuccess row. Assertions read the alert,
 * request and task statuses straight from the tables through a shared JdbcTemplate.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import javax.sql.DataSource;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Alert requests through POST /request/add: AlertJob runs the alert's dataset (a CSV of one row,
 * total=120) through bean d and records whether the condition holds.
 */
public class AlertRequestTest {

	/**
	 * Admin query string appended to every call; a non-null value also tells start that setup has
	 * already run.
	 */
	static String q;
	static JdbcTemplate db;
	static int dataset;

	@BeforeClass
	public static void start() throws Exception {
		// Returns early on a repeated call, so the login and the dataset are not made a second
		// time.
		if (q != null)
			return;
		ServerTest.start();
		q = ServerTest.asAdmin();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		String added = csvDataset("alertsales", "total\n120\n");
		// A non-numeric dataset/add answer skips every test in the class instead of failing them.
		Assume.assumeTrue("runs once the datasets engine (bean d) is in the tree", added.matches("\\d+"));
		dataset = Integer.parseInt(added);
	}

	/** Adds a CSV file of the content and a dataset over it; answers the dataset/add answer. */
	static String csvDataset(String name, String content) throws Exception {
		FileBean csv = new FileBean(name, "", "/", "csv", "DATASETS", "admin", "PVT", "admin",
				Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), "admin");
		int csvId = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(csv, "admin", "Default", "Default");
		java.nio.file.Path path = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(csvId));
		// The repository entry only names a path, so the directory has to exist before the CSV
		// bytes are written there.
		Files.createDirectories(path.getParent());
		Files.write(path, content.getBytes());
		return ServerTest.call("POST", "/dataset/add?" + q, "{\"name\":\"" + name + "ds\",\"data\":{\"type\":\"NormalDataset\","
				+ "\"dataSourceType\":\"csv\",\"existingFileId\":" + csvId + "}}")[1].trim();
	}

	static int run(String name, String val1) throws Exception {
		return run(name, val1, dataset);
	}

	/** Runs an alert "total gt val1" on the dataset ds now; answers the request id once the run is recorded. */
	static int run(String name, String val1, int ds) throws Exception {
		// The answer body is the new alert's id. Each run adds a fresh alert, so the success-row
		// count below matches only this run.
		int alert = Integer.parseInt(ServerTest.call("POST", "/alert/add?" + q, "{\"name\":\"" + name + "\",\"data\":{\"type\":\"userDefined\","
				+ "\"isDataset\":\"true\",\"dataset\":{\"id\":\"" + ds + "\"},\"colName\":\"total\",\"conditionName\":\"gt\","
				+ "\"dataType\":\"Float\",\"val1\":\"" + val1 + "\"}}")[1].trim());
		// Queues the alert as a run-now ALERTSEXECUTION request, with mail on and one try each for
		// the run and the mail.
		String[] r = ServerTest.call("POST", "/request/add?" + q + "&logs_category=ALERTS", "{\"fileId\":\"" + alert + "\",\"frequency\":\"rightNow\","
				+ "\"requestFor\":\"ALERTSEXECUTION\",\"no_of_try_runReport\":1,\"email_required\":1,\"email_address\":\"ops@example.com\","
				+ "\"no_of_try_email\":1}");
		// Pulls the id out of the pretty-printed answer; for example, a body holding "requestId" :
		// 42 gives 42.
		int id = Integer.parseInt(r[1].replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1"));
		// Polls every 500 ms, up to 60 times (about 30 s), for the alert's success row. On timeout
		// it falls through, and the status reads that follow then fail.
		for (int i = 0; i < 60 && db.queryForObject("select count(*) from ai_alertSuccess where alertId=?", Integer.class, alert) == 0; i++)
			Thread.sleep(500);
		// The extra second gives the run's later status writes time to land before the tests read
		// them.
		Thread.sleep(1000);
		return id;
	}

	static String status(int id) {
		// Maps a request id to its alert's result by joining on the request's fileId, which holds
		// the alert id.
		return db.queryForObject("select s.status from ai_alertSuccess s join ai_request r on s.alertId=r.fileId where r.id=?", String.class, id);
	}

	@Test
	public void conditionThatHoldsIsSatisfiedAndMailed() throws Exception {
		// The dataset's total is 120, and 120 gt 100 holds.
		int id = run("alertHolds", "100");
		assertEquals("SATISFIED", status(id));
		assertEquals("SATISFIED", db.queryForObject("select reportStatus from ai_request where id=?", String.class, id));
		assertEquals("MATCHED", db.queryForObject("select status from ai_request_task where requestId=? and name='ALERTSEXECUTION'", String.class, id));
		// the mail goes out through a Mail-<id> job (MailTask takes up the MAIL task); the alert's own status writes add no rows
		assertNotEquals("NOT STARTED", db.queryForObject("select status from ai_request_task where requestId=? and name='MAIL'", String.class, id));
		assertEquals(0, (int) db.queryForObject("select count(*) from ai_time_scheduler_cron where name like 'Alert-%'", Integer.class));
	}

	@Test
	public void conditionThatDoesNotHoldIsRecordedNotSatisfied() throws Exception {
		// 120 gt 500 is false, so the result is NOTSATISFIED and no Mail-<id> job may be
		// scheduled.
		int id = run("alertFails", "500");
		assertEquals("NOTSATISFIED", status(id));
		assertEquals("NOTSATISFIED", db.queryForObject("select status from ai_request where id=?", String.class, id));
		assertEquals(0, (int) db.queryForObject("select count(*) from ai_time_scheduler_cron where name=?", Integer.class, "Mail-" + id));
	}

	@Test
	public void aDatasetWithoutRowsIsRecordedNotSatisfied() throws Exception {
		// A header-only CSV gives no row to compare against 100, and that case is recorded as not
		// satisfied.
		int id = run("alertNoRows", "100", Integer.parseInt(csvDataset("alertempty", "total\n")));
		assertEquals("NOTSATISFIED", status(id));
		assertEquals("NOTSATISFIED", db.queryForObject("select status from ai_request where id=?", String.class, id));
	}
}
