/*
 * Tests event-driven and list-of-values report runs against the live server, reusing
 * ReportRequestTest's admin token, report and request helpers. Setup adds the sample report and
 * starts a GreenMail SMTP server on a free port, then points the app's mail settings at it. The
 * first test parks a request on an event, triggers it by number, and checks the run output and
 * both mails. The second chains three list-of-values runs of one row and checks how they link and
 * the comments on the row.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Requests that wait for an event (/event) and report runs driven by a list of values
 * (/request/reportManagement), on the Pentaho sample report; event mails go to a local GreenMail
 * SMTP server.
 */
public class EventTest {

	static JdbcTemplate db;
	static GreenMail smtp;
	static int report;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// ReportRequestTest's helpers read its static db, so that field is set here before any of
		// them is used.
		ReportRequestTest.db = db;
		report = ReportRequestTest.addReport("hello", "prpt");
		// dynamicPort picks a free port, and the next lines put it into the configuration so
		// outgoing mail reaches this local server.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		AppConfig.allConfiguration.put("email-smtp_port", String.valueOf(smtp.getSmtp().getPort()));
		AppConfig.allConfiguration.put("email-username", "t11");
		AppConfig.allConfiguration.put("email-password", "t11");
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	static String[] call(String method, String path, String body) throws Exception {
		String[] r = ServerTest.call(method, path + (path.contains("?") ? "&" : "?") + ReportRequestTest.q, body);
		// The body serves as the failure message, so a non-200 answer shows what the server said.
		// Both status and body are returned.
		assertEquals(r[1], "200", r[0]);
		return r;
	}

	@Test
	public void aTriggeredEventRunsItsWaitingRequestAndMailsItsRecipients() throws Exception {
		// Gives the admin user a mail address, so the event's USER recipient can be mailed.
		db.update("update ai_user set email='admin@t11.example' where userName='admin'");
		db.update("insert into ai_fileandfolder(owner,category,path,name,type,versionNo,visible,createdBy,createdOn,isDefault)"
				+ " values ('admin','RESOURCES','/EmailTemplates/','t11event','json',1,1,'admin',now(),1)");
		// The template's id is taken as the largest id, which is the row just inserted.
		int template = db.queryForObject("select max(id) from ai_fileandfolder", Integer.class);
		Path file = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(template));
		Files.createDirectories(file.getParent());
		// <<RECIPIENT>> and <<OWNER>> are filled in per mail; the subjects checked below show the
		// recipient part.
		Files.write(file, "{\"subject\":\"Closed for <<RECIPIENT>>\",\"description\":\"<<OWNER>> closed the month\"}".getBytes());

		int request = ReportRequestTest.add("{\"fileId\":\"" + report + "\",\"frequency\":\"Event\",\"requestFor\":\"ReportRun\","
				+ "\"output_name\":\"t11event\",\"output_format\":\"txt\",\"output_path\":\"/\",\"no_of_try_runReport\":1,"
				+ "\"parameterObject\":{\"greeting\":\"Month closed\"}}");
		// The Event frequency parks the request instead of running it.
		assertEquals("WAITING_FOR_EVENT", db.queryForObject("select status from ai_request where id=?", String.class, request));
		String event = call("POST", "/event/add", "{\"description\":\"month end\",\"type\":\"MonthEnd\",\"event_number\":\"T11-1\","
				+ "\"email_templateId\":" + template + ",\"eventMails\":[{\"recipient\":\"cfo@t11.example\",\"entity\":\"EXTERNAL\"},"
				+ "{\"recipient\":\"admin\",\"entity\":\"USER\"}]}")[1].trim();
		// Linking answers [ 1 ], and the event then lists exactly this one request.
		assertEquals("[ 1 ]", call("POST", "/event/request/add", "{\"eventId\":" + event + ",\"requestId\":\"" + request + "\"}")[1].trim());
		assertEquals("[ " + request + " ]", call("GET", "/event/request?id=" + event, null)[1].trim());
		assertTrue(call("GET", "/event/number?number=T11-1", null)[1].contains("\"recipient\" : \"cfo@t11.example\""));
		assertTrue(call("GET", "/event", null)[1].contains("\"event_number\" : \"T11-1\""));
		assertTrue(call("GET", "/request/getAdditionalInfo?id=" + request, null)[1].contains("\"eventName\" : \"MonthEnd\""));

		// Triggering answers the id of a new run, which is pulled out of the pretty-printed JSON.
		String answer = call("GET", "/event/trigger?number=T11-1", null)[1];
		int run = Integer.parseInt(answer.replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1"));
		assertEquals("COMPLETED", ReportRequestTest.await(run));
		assertTrue(ReportRequestTest.output(run).contains("Greeting: Month closed"));
		// Waits up to 10 s for two mails, one per recipient.
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Subjects are sorted in reverse order, so "Closed for cfo" (c) comes before "Closed for
		// admin" (a) whatever order they were delivered in.
		assertEquals("[Closed for cfo, Closed for admin]", Arrays.toString(Arrays.stream(mails).map(m -> {
			try {
				return m.getSubject();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).sorted((a, b) -> b.compareTo(a)).toArray()));

		// an unknown event number runs nothing; an updated event keeps only the mails it sends
		assertEquals("", call("GET", "/event/trigger?number=T11-none", null)[1].trim());
		assertEquals(event, call("POST", "/event/update", "{\"id\":" + event + ",\"description\":\"month end\",\"type\":\"MonthEnd\","
				+ "\"event_number\":\"T11-1\",\"eventMails\":[]}")[1].trim());
		// The regex cuts out the eventMails array, which is empty after the update.
		assertEquals("[ ]", call("GET", "/event?action=single&id=" + event, null)[1].replaceAll("(?s).*\"eventMails\" : (\\[[^]]*\\]).*", "$1"));
		// Delete answers 1, and a later single read of that event answers an empty body.
		assertEquals("1", call("GET", "/event?action=delete&id=" + event, null)[1].trim());
		assertEquals("", call("GET", "/event?action=single&id=" + event, null)[1].trim());
	}

	@Test
	public void aListOfValuesRunKeepsItsPreviousRunAndComments() throws Exception {
		// Maps row 7 of list 1101 to the report; the mapping's id is then taken as the largest id.
		db.update("insert into ai_lovrow_mapping(lovId,mapId,rowNo,owner) values (1101,?,'7','admin')", report);
		int row = db.queryForObject("select max(id) from ai_lovrow_mapping", Integer.class);
		String lovRun = "{\"fileId\":\"" + report + "\",\"frequency\":\"rightNow\",\"requestFor\":\"LovRun\",\"output_name\":\"t11lov\","
				+ "\"output_format\":\"txt\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"reportEndUser\":\"admin\","
				+ "\"lov_id\":1101,\"lov_mapping_id\":" + report + ",\"lov_row_id\":7,\"parameterObject\":{\"greeting\":\"Row 7\"}}";
		// the first run names the row; each later run takes the name and the previous run from the last one
		assertEquals("COMPLETED", ReportRequestTest.await(ReportRequestTest.add(lovRun.replaceFirst("\\{", "{\"name\":\"Row seven\","))));
		int second = ReportRequestTest.add(lovRun);
		assertEquals("COMPLETED", ReportRequestTest.await(second));
		int third = ReportRequestTest.add(lovRun);
		assertEquals("COMPLETED", ReportRequestTest.await(third));

		String lovData = call("GET", "/request/requestLovData?id=" + third, null)[1];
		assertTrue(lovData, lovData.contains("\"previousRunId\" : " + second + ",") && lovData.contains("\"lovRowId\" : \"7\"")
				&& lovData.contains("\"name\" : \"Row seven\""));
		// The comment is set on the mapping row and shows up in the list's run listing, with the
		// third run as current.
		assertEquals("1", call("POST", "/request/reportManagement/addComments", "{\"id\":" + row + ",\"comments\":\"checked\"}")[1].trim());
		String runs = call("GET", "/request/reportManagement?id=1101&timezone=SYSTEM", null)[1];
		assertTrue(runs, runs.contains("\"currentRunId\" : " + third + ",") && runs.contains("\"comments\" : \"checked\"")
				&& runs.contains("\"status\" : \"COMPLETED\""));
	}
}
