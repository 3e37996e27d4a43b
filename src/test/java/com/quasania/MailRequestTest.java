/*
 * Starts an in-process GreenMail SMTP server on a free port, points the application's SMTP port
 * setting at it, and gives the admin user a mail address. Report requests are then run, and the
 * tests read what reaches the server. The helpers build request JSON for the shared report file,
 * poll the server for matching mails, answer approval notifications through the acknowledge route,
 * and post groups of requests. Cases cover attachments and copies, a missing recipient, single and
 * group approval or rejection, re-runs, clones, re-executed mail tasks, an alert's mail, and the
 * plain send route. The alert and report test classes are started first because these requests use
 * the report file and helpers they set up.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Mail of report requests (MailTask) to a local SMTP server, approvals through
 * /notification/acknowledge, re-runs of requests and /email/send.
 */
public class MailRequestTest {

	/**
	 * Every mail any test sends lands on this one server, so lookups always filter by subject and
	 * recipient.
	 */
	static GreenMail smtp;
	static JdbcTemplate db;

	@BeforeClass
	public static void start() throws Exception {
		AlertRequestTest.start();
		ReportRequestTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The port is chosen when the server starts, so the setting is written from the port the
		// server actually got.
		AppConfig.allConfiguration.put("email-smtp_port", String.valueOf(smtp.getSmtp().getPort()));
		// Gives the admin user an address, so approval notices and mails sent to user admin can be
		// delivered.
		db.update("update ai_user set email='approver@localhost' where userName='admin'");
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	/** The mails with this subject that reached the SMTP server for this address, waiting for n of them. */
	static MimeMessage[] mails(String address, String subject, int n) throws Exception {
		// Polls up to 60 times at half-second intervals, about 30 seconds, and stops as soon as n
		// matches exist. With n of 0 it returns after the first pass, giving the current count. An
		// empty subject matches every mail, and a mail whose headers cannot be read is skipped.
		MimeMessage[] mails = null;
		for (int i = 0; i < 60; i++) {
			mails = Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
				try {
					return m.getSubject().startsWith(subject) && Arrays.stream(m.getAllRecipients()).map(Address::toString).anyMatch(address::equals);
				} catch (Exception e) {
					return false;
				}
			}).toArray(MimeMessage[]::new);
			if (mails.length >= n)
				break;
			Thread.sleep(500);
		}
		return mails;
	}

	/**
	 * Builds a rightNow report request for the shared report file, with PDF output at the root and
	 * one try. The more argument must start with a comma, because it is appended after the last
	 * field.
	 */
	static String request(String name, String more) {
		return "{\"fileId\":\"" + ReportRequestTest.jasper + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"" + name
				+ "\",\"output_format\":\"pdf\",\"output_path\":\"/\",\"no_of_try_runReport\":1" + more + "}";
	}

	@Test
	public void theOutputIsMailedAsAttachment() throws Exception {
		int id = ReportRequestTest.add(request("t10mail", ",\"email_required\":1,\"no_of_try_email\":1,\"exportReport\":1,"
				+ "\"email_address\":\"one@localhost\",\"email_toUsers\":\"admin\",\"email_required_cc\":1,\"email_cc\":\"cc@localhost\""));
		assertEquals("COMPLETED", ReportRequestTest.await(id));
		MimeMessage mail = mails("one@localhost", "", 1)[0];
		// The subject is REPORT: followed by the output file name, which is made of the output
		// name, an underscore, the request id and the extension. For request 42 this gives
		// REPORT:t10mail_42.pdf.
		assertEquals("REPORT:t10mail_" + id + ".pdf", mail.getSubject());
		assertEquals("cc@localhost", mail.getRecipients(javax.mail.Message.RecipientType.CC)[0].toString());
		// the server keeps a copy for each recipient: one, the user admin's address and cc
		assertEquals(3, mails("approver@localhost", "REPORT:t10mail_", 3).length);
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		// The attachment is the second body part; its name matches the subject, and its first
		// bytes are the PDF signature.
		assertEquals("t10mail_" + id + ".pdf", parts.getBodyPart(1).getFileName());
		assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "ISO-8859-1").startsWith("%PDF"));
		assertEquals("COMPLETED", db.queryForObject("select status from ai_request_task where requestId=? and name='MAIL'", String.class, id));
	}

	@Test
	public void aMailWithoutRecipientFailsTheRequest() throws Exception {
		int id = ReportRequestTest.add(request("t10nomail", ",\"email_required\":1,\"no_of_try_email\":1,\"exportReport\":1"));
		// Polls until the request reads FAILED, for up to 60 waits of half a second.
		for (int i = 0; i < 60 && !"FAILED".equals(ReportRequestTest.await(id)); i++)
			Thread.sleep(500);
		assertEquals("FAILED", ReportRequestTest.await(id));
		assertTrue(db.queryForObject("select errorLog from ai_request_task where requestId=? and name='MAIL'", String.class, id)
				.contains("No e-mail address"));
	}

	/** Runs a request that needs approval, waits for the approval mail, answers it; returns the request id. */
	static int approve(String name, String ack) throws Exception {
		// Counts the approval mails already received, so the check below waits for exactly one
		// more.
		int before = mails("approver@localhost", "Request for Report Approval", 0).length;
		int id = ReportRequestTest.add(request(name, ",\"approvalRequired\":1,\"no_of_try_approval\":1,\"approvalTo_entity\":\"USER\","
				+ "\"approvalTo_id\":\"admin\",\"email_required\":1,\"no_of_try_email\":1,\"exportReport\":1,\"email_address\":\"" + name + "@localhost\""));
		assertEquals("WAITING", ReportRequestTest.await(id));
		assertEquals(before + 1, mails("approver@localhost", "Request for Report Approval", before + 1).length);
		int notification = db.queryForObject("select approvalNotificationId from ai_request where id=?", Integer.class, id);
		// Answers this request's approval notification, and the route reports one notification
		// acknowledged.
		String[] r = ServerTest.call("POST", "/notification/acknowledge?" + ServerTest.asAdmin(),
				"[{\"id\":" + notification + ",\"acknowledgement\":\"" + ack + "\"}]");
		assertEquals("200", r[0]);
		assertEquals("1", r[1].trim());
		return id;
	}

	@Test
	public void anApprovedReportIsMovedAndMailed() throws Exception {
		int id = approve("t10approved", "APPROVE");
		assertEquals(1, mails("t10approved@localhost", "", 1).length);
		assertEquals("COMPLETED", ReportRequestTest.await(id));
		assertEquals("admin", db.queryForObject("select approvedBy from ai_request where id=?", String.class, id));
		assertTrue(ReportRequestTest.output(id).startsWith("%PDF"));
		// After approval, the output is stored in the repository as the first version under the
		// output name.
		assertTrue(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/t10approved.pdf;1")));
	}

	@Test
	public void aRejectedReportFailsAndIsNotMailed() throws Exception {
		int id = approve("t10rejected", "REJECT");
		assertEquals("FAILED", db.queryForObject("select status from ai_request where id=?", String.class, id));
		assertTrue(db.queryForObject("select errorLog from ai_request_task where requestId=? and name='REPORTAPPROVED'", String.class, id)
				.contains("rejected"));
		// Waits two seconds so that any mail sent after the rejection would have arrived before
		// counting none.
		Thread.sleep(2000);
		assertEquals(0, mails("t10rejected@localhost", "", 0).length);
	}

	@Test
	public void anUnknownNotificationIsNotAcknowledged() throws Exception {
		// An id with no notification acknowledges nothing and answers 0.
		assertEquals("0", ServerTest.call("POST", "/notification/acknowledge?" + ServerTest.asAdmin(),
				"[{\"id\":99999,\"acknowledgement\":\"APPROVE\"}]")[1].trim());
	}

	@Test
	public void aFailedRequestRunsAgain() throws Exception {
		// a report whose content is not in the repository yet
		Path file = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/t10later.jrxml;1");
		// Removing the content makes sure the first run fails.
		Files.deleteIfExists(file);
		// The row is inserted directly, so the entry exists while its content does not; max(id)
		// read straight afterwards gives its id.
		db.update("insert into ai_fileandfolder(owner,category,path,name,type,versionNo,visible,createdBy,createdOn,isDefault)"
				+ " values ('admin','REPORTS','/','t10later','jrxml',1,1,'admin',now(),1)");
		int report = db.queryForObject("select max(id) from ai_fileandfolder", Integer.class);
		String body = request("t10rerun", "").replace("\"" + ReportRequestTest.jasper + "\"", "\"" + report + "\"");
		int failed = ReportRequestTest.add(body);
		assertEquals("FAILED", ReportRequestTest.await(failed));
		// Putting the content in place lets the re-run succeed.
		Files.copy(Paths.get("src/test/resources/reports/categories.jrxml"), file);
		// The newest request id before the re-run. The re-run must add a higher id that keeps the
		// output name.
		int last = db.queryForObject("select max(id) from ai_request", Integer.class);
		assertEquals("200", ServerTest.call("POST", "/request/reRun?" + q(), "[{\"rerunId\":" + failed + "}]")[0]);
		int rerun = db.queryForObject("select max(id) from ai_request", Integer.class);
		assertTrue(rerun > last);
		assertEquals("COMPLETED", ReportRequestTest.await(rerun));
		assertEquals("t10rerun", db.queryForObject("select output_name from ai_request where id=?", String.class, rerun));
	}

	/** The query string of a fresh administrator session, for request routes. */
	static String q() throws Exception {
		return ServerTest.asAdmin() + "&logs_category=REQUEST";
	}

	/**
	 * Posts an array of requests as one group and returns the groupId of the newest request row.
	 * If the status is not 200, the response body becomes the failure message.
	 */
	static int group(String body) throws Exception {
		String[] r = ServerTest.call("POST", "/request/addMultiple?" + q(), body);
		assertEquals(r[1], "200", r[0]);
		return db.queryForObject("select groupId from ai_request where id=(select max(id) from ai_request)", Integer.class);
	}

	/**
	 * Two requests of one group, each approved by its approver; answers the group approver's
	 * acknowledgement, and the ids of the requests.
	 */
	static java.util.List<Integer> groupApproval(String name, String ack) throws Exception {
		return groupApproval(name, ack, true);
	}

	/**
	 * Each request needs its own approval and a group approval, both by admin. With mailSecond
	 * false, the second request's email flag is switched to 0 by replacing it in the JSON.
	 */
	static java.util.List<Integer> groupApproval(String name, String ack, boolean mailSecond) throws Exception {
		String more = ",\"approvalRequired\":1,\"no_of_try_approval\":1,\"approvalTo_entity\":\"USER\",\"approvalTo_id\":\"admin\","
				+ "\"groupApprovalRequired\":1,\"no_of_try_groupApproval\":1,\"groupApprovalTo_entity\":\"USER\",\"groupApprovalTo_id\":\"admin\","
				+ "\"email_required\":1,\"no_of_try_email\":1,\"exportReport\":1,\"email_address\":\"" + name + "@localhost\"";
		int before = mails("approver@localhost", "Request for Group Approval", 0).length;
		int groupId = group("[" + request(name + "1", more) + "," + request(name + "2", mailSecond ? more : more.replace("\"email_required\":1", "\"email_required\":0")) + "]");
		java.util.List<Integer> ids = db.queryForList("select id from ai_request where groupId=? order by id", Integer.class, groupId);
		assertEquals(2, ids.size());
		String admin = ServerTest.asAdmin();
		// Each request must reach WAITING and be approved on its own; only after both are approved
		// is one group approval mail expected.
		for (int id : ids) {
			assertEquals("WAITING", ReportRequestTest.await(id));
			int notification = db.queryForObject("select approvalNotificationId from ai_request where id=?", Integer.class, id);
			ServerTest.call("POST", "/notification/acknowledge?" + admin, "[{\"id\":" + notification + ",\"acknowledgement\":\"APPROVE\"}]");
		}
		assertEquals(before + 1, mails("approver@localhost", "Request for Group Approval", before + 1).length);
		// The newest GROUP_APPROVAL notification is taken to be this group's.
		int groupNotification = db.queryForObject("select max(id) from ai_notification where notification_type='GROUP_APPROVAL'", Integer.class);
		// Three quiet seconds show that no report mail goes out while the group approval is still
		// open.
		Thread.sleep(3000);
		assertEquals(0, mails(name + "@localhost", "", 0).length);
		ServerTest.call("POST", "/notification/acknowledge?" + admin, "[{\"id\":" + groupNotification + ",\"acknowledgement\":\"" + ack + "\"}]");
		return ids;
	}

	@Test
	public void aGroupApprovalMailsEveryRequestOfTheGroup() throws Exception {
		java.util.List<Integer> ids = groupApproval("t10g", "APPROVE");
		assertEquals(2, mails("t10g@localhost", "", 2).length);
		for (int id : ids)
			assertEquals("COMPLETED", ReportRequestTest.await(id));
	}

	@Test
	public void aGroupApprovalMailsOnlyTheRequestsThatAskForMail() throws Exception {
		java.util.List<Integer> ids = groupApproval("t30g", "APPROVE", false);
		// Only the first request, whose output name ends in 1, asked for mail, so only it is
		// mailed.
		assertEquals(1, mails("t30g@localhost", "REPORT:t30g1_", 1).length);
		for (int id : ids)
			assertEquals("COMPLETED", ReportRequestTest.await(id));
	}

	@Test
	public void aGroupRejectionFailsEveryRequestOfTheGroup() throws Exception {
		for (int id : groupApproval("t24g", "REJECT"))
			assertEquals("FAILED", db.queryForObject("select status from ai_request where id=?", String.class, id));
	}

	@Test
	public void theMailOfAnAlertNamesTheAlert() throws Exception {
		// Gives the alert test a fresh admin session before running the alert, whose mail subject
		// starts with ALERT: and the alert's name.
		AlertRequestTest.q = ServerTest.asAdmin();
		AlertRequestTest.run("t24alert", "100");
		assertEquals(1, mails("ops@example.com", "ALERT:t24alert", 1).length);
	}

	@Test
	public void groupedRequestsAreClonedAndTheirFailuresRunAgain() throws Exception {
		// Points both requests at a file id with no entry, so both requests of the group fail.
		String missing = request("t10f", "").replace("\"" + ReportRequestTest.jasper + "\"", "\"99999\"");
		int groupId = group("[" + missing + "," + missing + "]");
		int last = db.queryForObject("select max(id) from ai_request", Integer.class);
		// Waits on the newest request, the group's second, before asking for the re-run.
		ReportRequestTest.await(last);
		// The route answers 2 and adds exactly two request rows, one per failed request.
		assertEquals("2", ServerTest.call("GET", "/request/group/reRunFailed?groupId=" + groupId + "&" + q(), null)[1].trim());
		assertEquals(last + 2, (int) db.queryForObject("select max(id) from ai_request", Integer.class));
		// a group without failed requests runs nothing
		assertEquals("0", ServerTest.call("GET", "/request/group/reRunFailed?groupId=99999&" + q(), null)[1].trim());
		int id = ReportRequestTest.add(request("t10clone", ""));
		assertEquals("COMPLETED", ReportRequestTest.await(id));
		// Cloning one completed request answers 1, and the clone, as the newest request, completes
		// with the same output name.
		assertEquals("1", ServerTest.call("POST", "/request/clone?" + q(), "{\"ids\":[" + id + "]}")[1].trim());
		int clone = db.queryForObject("select max(id) from ai_request", Integer.class);
		assertEquals("COMPLETED", ReportRequestTest.await(clone));
		assertEquals("t10clone", db.queryForObject("select output_name from ai_request where id=?", String.class, clone));
	}

	@Test
	public void aFailedMailTaskIsExecutedAgain() throws Exception {
		int id = ReportRequestTest.add(request("t10again", ",\"email_required\":1,\"no_of_try_email\":1,\"exportReport\":1"));
		for (int i = 0; i < 60 && !"FAILED".equals(ReportRequestTest.await(id)); i++)
			Thread.sleep(500);
		// The request first fails for lack of a recipient. Once an address is set on the row,
		// re-executing only the MAIL task sends the mail and completes the request.
		db.update("update ai_request set email_address='again@localhost' where id=?", id);
		ServerTest.call("POST", "/request/task/reExecute?" + q(), "[{\"requestId\":" + id + ",\"name\":\"MAIL\"}]");
		assertEquals(1, mails("again@localhost", "REPORT:t10again_", 1).length);
		assertEquals("COMPLETED", ReportRequestTest.await(id));
	}

	@Test
	public void sendEmailReachesTheServer() throws Exception {
		String[] r = ServerTest.call("POST", "/email/send?" + ServerTest.asAdmin(),
				"{\"subject\":\"t10 hello\",\"content\":\"<b>hi</b>\",\"to\":[\"send@localhost\"],\"cc\":[],\"bcc\":[],\"attachment\":[]}");
		// The route answers 1 once the mail has gone to the server.
		assertEquals("1", r[1].trim());
		assertEquals(1, mails("send@localhost", "t10 hello", 1).length);
		// a malformed address is refused before anything is sent
		r = ServerTest.call("POST", "/email/send?" + ServerTest.asAdmin(),
				"{\"subject\":\"t10 bad\",\"content\":\"x\",\"to\":[\"not an address\"],\"cc\":[],\"bcc\":[],\"attachment\":[]}");
		assertEquals("0", r[1].trim());
		// Searches every received mail, not only one recipient's, so the check shows nothing with
		// that subject was sent to anyone.
		assertFalse(Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> {
			try {
				return "t10 bad".equals(m.getSubject());
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
