package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Recurring report requests through POST /request/add on a short Quartz cron: each run creates the
 * next, the series is listed, cancelled, and reloaded at start-up.
 */
public class RecurringRequestTest {

	static JdbcTemplate db;
	static int report;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// The helpers borrowed from ReportRequestTest query through its db field, so it must be
		// set before they run.
		ReportRequestTest.db = db;
		report = ReportRequestTest.addReport("hello", "rptdesign");
	}

	/** Adds a recurring request on the cron and answers its recurring id. */
	static int addRecurring(String name, String cron) throws Exception {
		// validTo lies one hour (3,600,000 ms) ahead, so the series stays valid for the whole
		// test.
		String validTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		int id = ReportRequestTest.add("{\"fileId\":\"" + report + "\",\"frequency\":\"Recurring\",\"sched_pattern\":\"" + cron + "\","
				+ "\"validTo\":\"" + validTo + "\",\"requestFor\":\"ReportRun\",\"output_name\":\"" + name + "\",\"output_format\":\"html\","
				+ "\"output_path\":\"/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi\"}}");
		// add answers the id of one run. Its recurringId links all runs of the series.
		return db.queryForObject("select recurringId from ai_request where id=?", Integer.class, id);
	}

	static int completed(int rec) {
		return db.queryForObject("select count(*) from ai_request where recurringId=? and status='COMPLETED'", Integer.class, rec);
	}

	/** Waits until the series has n completed runs and its next one waits. */
	static void awaitRuns(int rec, int n) throws Exception {
		// Waits at most 120 × 500 ms = 60 s. Exactly one WAITING run means the next run has
		// already been created.
		for (int i = 0; i < 120 && !(completed(rec) >= n && waiting(rec) == 1); i++)
			Thread.sleep(500);
		assertTrue(completed(rec) >= n);
		assertEquals(1, waiting(rec));
	}

	static int waiting(int rec) {
		return db.queryForObject("select count(*) from ai_request where recurringId=? and status='WAITING'", Integer.class, rec);
	}

	static String cancel(int rec) throws Exception {
		// The answer is a JSON array of the ids that were actually cancelled.
		return ServerTest.call("POST", "/request/recurring/cancel?" + ReportRequestTest.q, "{\"ids\":[" + rec + "]}")[1].trim();
	}

	@Test
	public void aRecurringReportRunsOnAndIsListedWithItsLastRun() throws Exception {
		// A Quartz cron firing every 3 seconds (seconds 0, 3, 6, …).
		int rec = addRecurring("t9twice", "0/3 * * * * ?");
		awaitRuns(rec, 2);
		int last = db.queryForObject("select max(id) from ai_request where recurringId=? and status='COMPLETED'", Integer.class, rec);
		assertTrue(ReportRequestTest.output(last).contains("Hi"));
		// the waiting run is due at the cron's next time
		assertTrue(db.queryForObject("select startDate from ai_request where recurringId=? and status='WAITING'", Date.class, rec).after(new Date(System.currentTimeMillis() - 1000)));
		String q = ReportRequestTest.q;
		assertTrue(ServerTest.call("GET", "/request/recurring?" + q, null)[1].contains("\"id\" : " + rec + ","));
		String lastRun = ServerTest.call("GET", "/request/recurring/lastCompleted?recurringId=" + rec + "&" + q, null)[1];
		assertTrue(lastRun, lastRun.contains("\"recurringId\" : " + rec) && lastRun.contains("\"status\" : \"COMPLETED\""));
		cancel(rec);
	}

	@Test
	public void aScheduleOfDaysRunsAtItsTimeOnThoseDays() throws Exception {
		int id = ReportRequestTest.add("{\"fileId\":\"" + report + "\",\"frequency\":\"Recurring\",\"sched_pattern\":\"MON,WED\","
				+ "\"scheduleTime\":\"06:30:00\",\"requestFor\":\"ReportRun\",\"output_name\":\"t9days\",\"output_format\":\"html\","
				+ "\"output_path\":\"/\",\"no_of_try_runReport\":1}");
		int rec = db.queryForObject("select recurringId from ai_request where id=?", Integer.class, id);
		// Days plus a time become a Quartz cron: seconds 0, minutes 30, hour 6, "?" for the day of
		// month, any month, on MON and WED.
		assertEquals("0 30 6 ? * MON,WED", db.queryForObject("select cron_expression from ai_time_scheduler_cron where req_rec_id=?", String.class, rec));
		// English day names keep the format stable. Replacing Wed by Mon lets either scheduled day
		// pass the check.
		assertEquals("Mon 06:30", new SimpleDateFormat("EEE HH:mm", java.util.Locale.ENGLISH).format(
				db.queryForObject("select startDate from ai_request where id=?", Date.class, id)).replace("Wed", "Mon"));
		assertEquals("[ " + rec + " ]", cancel(rec));
	}

	@Test
	public void cancelStopsTheSeries() throws Exception {
		int rec = addRecurring("t9cancel", "0/3 * * * * ?");
		awaitRuns(rec, 1);
		assertEquals("[ " + rec + " ]", cancel(rec));
		int runs = completed(rec);
		// 7 s spans two 3-second periods, so a series still running would have completed more
		// runs.
		Thread.sleep(7000);
		assertEquals(runs, completed(rec));
		assertEquals(0, waiting(rec));
		assertEquals("CANCELLED", db.queryForObject("select status from ai_recurring_request where id=?", String.class, rec));
		// Cancelling also removes the series' cron row.
		assertEquals(0, (int) db.queryForObject("select count(*) from ai_time_scheduler_cron where req_rec_id=?", Integer.class, rec));
		// a series already ended is not cancelled again
		assertEquals("[ ]", cancel(rec));
	}

	@Test
	public void aSeriesStillActiveRunsOnAfterAStart() throws Exception {
		// A 10-second period leaves time to take the run out of the executor before it is due.
		int rec = addRecurring("t9restart", "0/10 * * * * ?");
		// from the second run on the engine is warm and the waiting run seconds ahead
		awaitRuns(rec, 2);
		// what a stop loses: the run waiting in the executor and the job kept for it
		String key = AppConfig.storeObj.keySet().stream().filter(k -> k.startsWith("Report-" + rec + "-")).findFirst().get();
		((Future<?>) ((Map<String, Object>) AppConfig.storeObj.remove(key)).get("future")).cancel(true);
		// Taken after the run is removed, so only runs after the restart can raise this count.
		int runs = completed(rec);
		int next = db.queryForObject("select id from ai_request where recurringId=? and status='WAITING'", Integer.class, rec);
		((AppBootstrap) SpringContextHolder.getBean("appBootstrap")).startScheduler();
		// the series is back in the executor: its waiting run waits for its time, then runs
		assertEquals("WAITING", db.queryForObject("select status from ai_request where id=?", String.class, next));
		// One more completed run proves the reloaded series fired again.
		awaitRuns(rec, runs + 1);
		assertEquals("COMPLETED", db.queryForObject("select status from ai_request where id=?", String.class, next));
		cancel(rec);
	}
}
