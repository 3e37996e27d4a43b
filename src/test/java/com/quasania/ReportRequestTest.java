/*
 * Starts the shared server and registers a pooled datasource bean named sampledb on the db.url
 * database, adding that key to AppConfig.EXT_DS_KEYS. It then seeds three report files by
 * inserting their rows into ai_fileandfolder and copying the sample designs into the admin's
 * report folder. Each test submits a request through add, polls ai_request in await until the
 * request stops being SCHEDULED or RUNNING, and then checks the stored output, delivered files,
 * task rows, notifications or the request routes. add also sets q, the query that later ServerTest
 * calls in the same test reuse, so add must run before them.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.poi.extractor.ExtractorFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Report requests through POST /request/add, run now or once, on the sample reports of
 * src/test/resources/reports kept in the repository of the administrator.
 */
public class ReportRequestTest {

	/**
	 * Uses the application's own dataSource bean, so rows written here are the ones the server
	 * reads.
	 */
	static JdbcTemplate db;
	/**
	 * File ids of the seeded reports; birt and pentaho both use the name "hello" with different
	 * file types.
	 */
	static int birt, jasper, pentaho;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// the datasource the Jasper sample names: the metadata database itself
		Map<String, Object> props = new HashMap<>();
		props.put("driverClassName", "com.mysql.jdbc.Driver");
		props.put("url", System.getProperty("db.url"));
		props.put("username", "activei");
		props.put("password", "activei");
		// The bean name and the key added to EXT_DS_KEYS are the same, sampledb.
		SpringContextHolder.addBeanToContext(BasicDataSource.class, "sampledb", props, null, "close");
		AppConfig.EXT_DS_KEYS.add("sampledb");
		birt = addReport("hello", "rptdesign");
		jasper = addReport("categories", "jrxml");
		pentaho = addReport("hello", "prpt");
	}

	/**
	 * The row is inserted as version 1, visible and default, and its id is taken as max(id). That
	 * holds only while nothing else inserts into ai_fileandfolder at the same moment. The copied
	 * file carries the ";1" suffix to match versionNo 1, and REPLACE_EXISTING lets the tests run
	 * again over files left behind.
	 */
	static int addReport(String name, String type) throws Exception {
		db.update("insert into ai_fileandfolder(owner,category,path,name,type,versionNo,visible,createdBy,createdOn,isDefault)"
				+ " values ('admin','REPORTS','/',?,?,1,1,'admin',now(),1)", name, type);
		int id = db.queryForObject("select max(id) from ai_fileandfolder", Integer.class);
		Path target = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/" + name + "." + type + ";1");
		Files.createDirectories(target.getParent());
		Files.copy(Paths.get("src/test/resources/reports/" + name + "." + type), target, StandardCopyOption.REPLACE_EXISTING);
		return id;
	}

	/**
	 * Holds the admin query plus logs_category=REQUEST; add sets it, and the route checks in the
	 * tests reuse it.
	 */
	static String q;

	/**
	 * The answer is pretty-printed JSON. The (?s) flag lets ".*" span newlines, so the whole body
	 * is replaced by the digits; for example a body holding "requestId" : 42 gives 42. A body
	 * without requestId stays as it is, and parseInt then throws.
	 */
	static int add(String body) throws Exception {
		q = ServerTest.asAdmin() + "&logs_category=REQUEST";
		String[] r = ServerTest.call("POST", "/request/add?" + q, body);
		assertEquals(r[1], "200", r[0]);
		return Integer.parseInt(r[1].replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1"));
	}

	/** Waits for the request to leave SCHEDULED/RUNNING and returns its status. */
	static String await(int id) throws Exception {
		// Polls at most 240 times, 500 ms apart, about two minutes in all. On timeout it returns
		// the last status, SCHEDULED or RUNNING, so the caller's assertion shows where the request
		// stopped.
		String status = null;
		for (int i = 0; i < 240; i++) {
			status = db.queryForObject("select status from ai_request where id=?", String.class, id);
			if (!"SCHEDULED".equals(status) && !"RUNNING".equals(status))
				break;
			Thread.sleep(500);
		}
		return status;
	}

	/**
	 * The output file is found from the request's output_id through the file DAO's path. It is
	 * read as ISO-8859-1 so every byte maps to one character, which lets a binary PDF be checked
	 * with startsWith("%PDF").
	 */
	static String output(int id) throws Exception {
		int outputId = db.queryForObject("select output_id from ai_request where id=?", Integer.class, id);
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(outputId);
		return new String(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default" + path)), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void jasperRightNowIsStoredDeliveredAndNotified() throws Exception {
		// The delivery folder is created first so the run has a target for its copy.
		Files.createDirectories(Paths.get(AppConfig.DELIVERY_PATH + "/t8"));
		int id = add("{\"fileId\":\"" + jasper + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t8jasper\","
				+ "\"output_format\":\"pdf\",\"output_path\":\"/\",\"delivery_path\":\"/t8/\",\"no_of_try_runReport\":1}");
		assertEquals("COMPLETED", await(id));
		assertTrue(output(id).startsWith("%PDF"));
		// The delivered copy is named output_name plus "." plus output_format inside the delivery
		// path.
		assertTrue(Files.size(Paths.get(AppConfig.DELIVERY_PATH + "/t8/t8jasper.pdf")) > 0);
		// queryForObject requires exactly one task row for the request.
		assertEquals("COMPLETED", db.queryForObject("select status from ai_request_task where requestId=?", String.class, id));
		// The count covers all notifications, not only this request's.
		assertTrue(db.queryForObject("select count(*) from ai_notification where message='Report executed successfully.'", Integer.class) > 0);
		// the routes over the request
		assertTrue(ServerTest.call("GET", "/request/status?id=" + id + "&" + q, null)[1].contains("\"fileId\""));
		// Answers are pretty-printed with " : " between key and value, so the substring checks
		// must keep that spacing.
		assertTrue(ServerTest.call("POST", "/request/task?" + q, "{\"requestIds\":[" + id + "]}")[1].contains("\"COMPLETED\""));
		assertTrue(ServerTest.call("GET", "/request/getAdditionalInfo?id=" + id + "&" + q, null)[1].contains("\"outputpath\" : \"/Reports/t8jasper.pdf;"));
		assertTrue(ServerTest.call("GET", "/request/status/COMPLETED?" + q, null)[1].contains("\"id\" : " + id + ","));
		assertTrue(ServerTest.call("GET", "/request?action=single&id=" + id + "&" + q, null)[1].contains("\"output_name\" : \"t8jasper\""));
	}

	@Test
	public void birtOnceRendersItsParameter() throws Exception {
		// The start is 2 s ahead in local time, formatted the way the request expects; await's
		// two-minute limit covers the wait.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
		int id = add("{\"fileId\":\"" + birt + "\",\"frequency\":\"Once\",\"startDate\":\"" + start + "\",\"requestFor\":\"ReportRun\","
				+ "\"output_name\":\"t8birt\",\"output_format\":\"html\",\"output_path\":\"/\",\"no_of_try_runReport\":1,"
				+ "\"parameterObject\":{\"greeting\":\"Hi from BIRT\"}}");
		assertEquals("COMPLETED", await(id));
		assertTrue(output(id).contains("Hi from BIRT"));
		assertTrue(ServerTest.call("GET", "/request/parameters?id=" + id + "&" + q, null)[1].contains("\"paramValue\" : \"Hi from BIRT\""));
	}

	@Test
	public void birtExcelOutputOpensAsAWorkbookWithTheReportsText() throws Exception {
		// The xls_spudsoft format is stored with an .xls extension, as version 1 in the admin's
		// report folder.
		int id = add("{\"fileId\":\"" + birt + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t26xls\","
				+ "\"output_format\":\"xls_spudsoft\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi xls\"}}");
		assertEquals("COMPLETED", await(id));
		// the output is kept as .xls
		String folder = AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/";
		// The same text is checked in two workbooks: the stored output, and the servlet's live
		// render of the design. The servlet base is the REST base with "/rest" removed.
		// ExtractorFactory detects the file format from the stream.
		for (java.io.InputStream xls : new java.io.InputStream[] { Files.newInputStream(Paths.get(folder + "t26xls.xls;1")),
				new java.net.URL(ServerTest.base.replace("/rest", "") + "/loadReport?RF=xls&greeting=Hi+xls&RN="
						+ java.net.URLEncoder.encode(folder + "hello.rptdesign;1", "UTF-8")).openStream() })
			assertTrue(ExtractorFactory.createExtractor(xls).getText().contains("Hi xls"));
	}

	@Test
	public void theServletsOpenDesignsAndDocumentsOfTheRepositoryOnly() throws Exception {
		int id = add("{\"fileId\":\"" + birt + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t31doc\","
				+ "\"output_format\":\"rptdocument\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi doc\"}}");
		assertEquals("COMPLETED", await(id));
		String folder = AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/";
		// doc renders a stored report document by its DN path; design renders a design by its RN
		// path, with the greeting parameter in the query.
		String servlets = ServerTest.base.replace("/rest", ""), doc = "/loadDocument?DF=html&DN=", design = "/loadReport?RF=html&greeting=Hi&RN=";
		assertTrue(new String(new URL(servlets + doc + URLEncoder.encode(folder + "t31doc.rptdocument;1", "UTF-8")).openStream().readAllBytes(),
				StandardCharsets.UTF_8).contains("Hi doc"));
		// copies outside the repository are not opened: the answer sends to the error page
		Path outside = Files.createTempDirectory("t31");
		// Each pair is a servlet prefix and the repository file to copy. Redirects are turned off
		// so the 302 to the error page is seen itself rather than the page it leads to.
		for (String[] servlet : new String[][] { { doc, "t31doc.rptdocument;1" }, { design, "hello.rptdesign;1" } }) {
			Path copy = Files.copy(Paths.get(folder + servlet[1]), outside.resolve(servlet[1]));
			HttpURLConnection c = (HttpURLConnection) new URL(servlets + servlet[0] + URLEncoder.encode(copy.toString(), "UTF-8")).openConnection();
			c.setInstanceFollowRedirects(false);
			assertEquals(302, c.getResponseCode());
		}
		// the print script is sent only when print=true; a download is named by the file alone
		String html = servlets + doc + URLEncoder.encode(folder + "t31doc.rptdocument;1", "UTF-8");
		// The expected value is !print.isEmpty(): the plain URL must lack window.print() and the
		// print=true URL must have it.
		for (String print : new String[] { "", "&print=true" })
			assertEquals(!print.isEmpty(), new String(new URL(html + print).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("window.print()"));
		// The PDF download is named by the file's base name plus .pdf, without the repository
		// folders or the ";1" suffix.
		URLConnection pdf = new URL(html.replace("DF=html", "DF=pdf")).openConnection();
		assertEquals("attachment; filename=t31doc.pdf", pdf.getHeaderField("Content-Disposition"));
		// the viewer opens a document of the web application's temp folder
		Path view = Files.copy(Paths.get(folder + "t31doc.rptdocument;1"), Files.createDirectories(Paths.get("src/main/webapp/temp")).resolve("t33view.rptdocument"),
				StandardCopyOption.REPLACE_EXISTING);
		assertTrue(new String(new URL(servlets + doc + "t33view.rptdocument&fromViewer=true").openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Hi doc"));
		Files.delete(view);
		// a report kept on the server (FromMap) leaves no file open
		new URL(servlets + design.replace("RF=html", "RF=pdf&FromMap=true&R=tmp/t33map") + URLEncoder.encode(folder + "hello.rptdesign;1", "UTF-8")).openStream().readAllBytes();
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("t33map.pdf"));
	}

	@Test
	public void pentahoRunsThroughTheStandIn() throws Exception {
		// The greeting parameter must appear in the text output as "Greeting: Hi".
		int id = add("{\"fileId\":\"" + pentaho + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t8pentaho\","
				+ "\"output_format\":\"txt\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi\"}}");
		assertEquals("COMPLETED", await(id));
		assertTrue(output(id).contains("Greeting: Hi"));
	}

	@Test
	public void aBlankDeliveryPathStillCompletes() throws Exception {
		// An empty delivery_path must not stop the request from reaching COMPLETED.
		int id = add("{\"fileId\":\"" + pentaho + "\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t8blank\","
				+ "\"output_format\":\"txt\",\"output_path\":\"/\",\"delivery_path\":\"\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi\"}}");
		assertEquals("COMPLETED", await(id));
	}

	@Test
	public void aReportMissingFromTheRepositoryFails() throws Exception {
		// The file id 99999 is taken to have no file row, so the run ends FAILED and the task's
		// errorLog names the missing file.
		int id = add("{\"fileId\":\"99999\",\"frequency\":\"rightNow\",\"requestFor\":\"ReportRun\",\"output_name\":\"t8missing\","
				+ "\"output_format\":\"pdf\",\"output_path\":\"/\",\"no_of_try_runReport\":1}");
		assertEquals("FAILED", await(id));
		Map<String, Object> task = db.queryForMap("select status, errorLog from ai_request_task where requestId=?", id);
		assertEquals("FAILED", task.get("status"));
		assertTrue(task.get("errorLog").toString().contains("doesn't exist"));
		assertEquals("1", ServerTest.call("GET", "/request?action=delete&id=" + id + "&" + q, null)[1].trim());
	}

	@Test
	public void theOtherRunnersEndAFailedRunFailedWithoutOutput() throws Exception {
		// a notebook, ROF and alert that are not there; a merge whose Pentaho report gives no pdf
		String[][] runs = { { "NOTEBOOKRUN", "99999" }, { "ROFEXECUTION", "99999" }, { "ALERTSEXECUTION", "99999" },
				{ "ExecuteMerge", birt + "," + pentaho } };
		for (String[] run : runs) {
			// Every run uses the output name t24failed, so the final checks can show that no run,
			// of any kind, stored a file row or a file.
			int id = add("{\"fileId\":\"" + run[1] + "\",\"frequency\":\"rightNow\",\"requestFor\":\"" + run[0] + "\",\"output_name\":\"t24failed\","
					+ "\"output_format\":\"pdf\",\"output_path\":\"/\",\"no_of_try_runReport\":1}");
			assertEquals(run[0], "FAILED", await(id));
			Map<String, Object> task = db.queryForMap("select t.status, t.errorLog, t.endTime, r.endDate from ai_request_task t"
					+ " join ai_request r on r.id=t.requestId where t.requestId=?", id);
			assertEquals("FAILED", task.get("status"));
			// A failed run must still record an error log and an end time on its task and an end
			// date on its request.
			assertTrue(run[0], task.get("errorLog") != null && task.get("endTime") != null && task.get("endDate") != null);
		}
		assertEquals(0, (int) db.queryForObject("select count(*) from ai_fileandfolder where name='t24failed'", Integer.class));
		assertFalse(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Documents/Reports/t24failed.pdf;1")));
	}

	@Test
	public void aCancelledRequestNeverRuns() throws Exception {
		// The start is 4 s ahead, so the cancel lands before the run. The 6 s sleep outlasts the
		// start time before the statuses are read.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 4000));
		int id = add("{\"fileId\":\"" + jasper + "\",\"frequency\":\"Once\",\"startDate\":\"" + start + "\",\"requestFor\":\"ReportRun\","
				+ "\"output_name\":\"t8cancel\",\"output_format\":\"pdf\",\"output_path\":\"/\",\"no_of_try_runReport\":1}");
		assertEquals("[ " + id + " ]", ServerTest.call("POST", "/request/cancel?" + q, "{\"ids\":[" + id + "]}")[1].trim());
		Thread.sleep(6000);
		assertEquals("CANCELLED", db.queryForObject("select status from ai_request where id=?", String.class, id));
		assertEquals("CANCELLED", db.queryForObject("select status from ai_request_task where requestId=?", String.class, id));
		// A cancelled request keeps output_id 0 and leaves no key starting "Report-<id>-" in
		// AppConfig.storeObj.
		assertEquals(0, (int) db.queryForObject("select output_id from ai_request where id=?", Integer.class, id));
		assertFalse(AppConfig.storeObj.keySet().stream().anyMatch(k -> k.startsWith("Report-" + id + "-")));
		// a request can then be deleted
		assertEquals("[ " + id + " ]", ServerTest.call("POST", "/request/delete?" + q, "{\"ids\":[" + id + "]}")[1].trim());
		assertEquals(0, (int) db.queryForObject("select count(*) from ai_request where id=?", Integer.class, id));
	}
}
