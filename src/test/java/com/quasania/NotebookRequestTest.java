/*
 * Drives notebook run requests end to end against the shared server. Setup builds a
 * NotebookService that reports back to the server's /endpoint/executed route. It points the
 * external URL and temp store settings at that service and at a fresh temp directory. It then
 * inserts one notebook row and copies its file into the repository. run() posts a rightNow
 * NOTEBOOKRUN request and waits for its final status, which both tests then check per output
 * format. The static fields are set in start() and are shared by both tests, so start() has to run
 * first.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.quasania.notebook.NotebookService;

/**
 * Notebook requests through POST /request/add: NotebookRunJob posts the notebook to the service
 * stand-in, which answers through POST /endpoint/executed.
 */
public class NotebookRequestTest {

	static JdbcTemplate db;
	static NotebookService service;
	/**
	 * Temp directory used as general-temp_store; the html test expects it to hold nothing once a
	 * run is done.
	 */
	static Path store;
	/**
	 * Id of the inserted ai_fileandfolder row, sent as fileId in every request.
	 */
	static int notebook;
	static String q;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// Port 0 is passed in, and the port actually used is read back through port() when the
		// external URL is built.
		service = new NotebookService(0, ServerTest.base + "/endpoint/executed");
		store = Files.createTempDirectory("notebooks");
		// Both entries go into the live configuration map before any request is posted, so the
		// jobs started later read these values.
		AppConfig.allConfiguration.put("general-external_url", "http://localhost:" + service.port() + "/");
		AppConfig.allConfiguration.put("general-temp_store", store + "/");
		db.update("insert into ai_fileandfolder(owner,category,path,name,type,versionNo,visible,createdBy,createdOn,isDefault)"
				+ " values ('admin','DASHBOARD','/','hello','ipynb',1,1,'admin',now(),1)");
		// max(id) reads back the id of the row inserted just above.
		notebook = db.queryForObject("select max(id) from ai_fileandfolder", Integer.class);
		// The ';1' suffix matches versionNo 1 of the inserted row.
		Path target = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default/admin/Dashboard/Dashboards/hello.ipynb;1");
		Files.createDirectories(target.getParent());
		Files.copy(Paths.get("src/test/resources/notebooks/hello.ipynb"), target, StandardCopyOption.REPLACE_EXISTING);
		// Creates the folder that the requests' delivery_path "/t19/" points to.
		Files.createDirectories(Paths.get(AppConfig.DELIVERY_PATH, "t19"));
		q = ServerTest.asAdmin() + "&logs_category=REQUEST";
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	/**
	 * Posts the request and polls every 500 ms, at most 60 times (about 30 s), while the status is
	 * null, SCHEDULED or RUNNING. It then requires ai_request_task to end in the same status as
	 * ai_request.
	 */
	static int run(String name, String format) throws Exception {
		String[] r = ServerTest.call("POST", "/request/add?" + q, "{\"fileId\":\"" + notebook + "\",\"frequency\":\"rightNow\","
				+ "\"requestFor\":\"NOTEBOOKRUN\",\"output_name\":\"" + name + "\",\"output_format\":\"" + format + "\","
				+ "\"output_path\":\"/\",\"delivery_path\":\"/t19/\",\"no_of_try_runReport\":1,\"parameterObject\":{\"greeting\":\"Hi\"}}");
		// The response body is the failure message, so a non-200 answer shows what the server
		// said.
		assertEquals(r[1], "200", r[0]);
		// The (?s) flag lets ".*" span line breaks in the pretty-printed JSON; a body containing
		// "requestId" : 42 yields 42.
		int id = Integer.parseInt(r[1].replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1"));
		String status = null;
		for (int i = 0; i < 60 && (status == null || "SCHEDULED".equals(status) || "RUNNING".equals(status)); i++) {
			Thread.sleep(500);
			status = db.queryForObject("select status from ai_request where id=?", String.class, id);
		}
		assertEquals(status, db.queryForObject("select status from ai_request_task where requestId=?", String.class, id));
		return id;
	}

	@Test
	public void aNotebookRunIsStoredAndDelivered() throws Exception {
		// An html run must end COMPLETED, with its output holding the rendered parameter and the
		// notebook heading, and a copy in the delivery folder.
		int id = run("t19html", "html");
		assertEquals("COMPLETED", db.queryForObject("select status from ai_request where id=?", String.class, id));
		int outputId = db.queryForObject("select output_id from ai_request where id=?", Integer.class, id);
		// output_id is resolved to a repository path by the file DAO, relative to the "/Default"
		// folder.
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(outputId);
		String html = new String(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default" + path)), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("greeting = \"Hi\"") && html.contains("# Sales notebook"));
		assertTrue(Files.exists(Paths.get(AppConfig.DELIVERY_PATH, "t19", "t19html.html")));
		// the result and the copy of the notebook have left the temp store
		assertEquals(0, Files.list(store).count());
	}

	@Test
	public void aRunTheServiceReportsFailedEndsFailed() throws Exception {
		// A pdf run is expected to end FAILED with output_id left at 0, so no output file is
		// linked.
		int id = run("t19pdf", "pdf");
		assertEquals("FAILED", db.queryForObject("select status from ai_request where id=?", String.class, id));
		assertEquals(0, (int) db.queryForObject("select output_id from ai_request where id=?", Integer.class, id));
	}
}
