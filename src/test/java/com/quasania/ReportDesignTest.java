/*
 * Covers report design features against the shared server. start() inserts repository rows
 * straight through JDBC, copies test resources to the paths the file DAO computes for them, and
 * renders one design into an rptdocument with a BIRT run task. get and post add the admin query
 * and require status 200. The tests share the file ids set in start() and do not reset them; the
 * library test edits "edited" and the quick run and merge tests read "design".
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.BeforeClass;
import org.junit.Test;

/** Report parameters, direct runs and servlets, editing, fly reports, quick run and merge. */
public class ReportDesignTest {

	/**
	 * Ids of the files added in start(); most names carry System.nanoTime() so each run gets fresh
	 * paths.
	 */
	static int design, cascade, jasper, library, edited, document, fly, merge, numbers;
	/**
	 * The library name is also unique per run, since addParameter and addElement refer to the
	 * library by this name.
	 */
	static String q, lib = "lib" + System.nanoTime();

	/** Adds a file of the repository (owner admin) with the content of a test resource. */
	static int addFile(String name, String type, String category, String resource) throws Exception {
		// The generated key of the inserted row gives the id, from which the DAO then derives the
		// file's path, so the copy lands where the server looks.
		int id;
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "activei", "activei");
				PreparedStatement st = c.prepareStatement("insert into ai_fileandfolder (owner,category,path,name,type,versionNo,"
						+ "visibilityType,visible,createdBy,createdOn,isDefault,lastUpdatedOn,lastUpdatedBy,isArchivable,isArchived,isPurgeable,"
						+ "isPurged) values ('admin',?,'/',?,?,1,'PVT',1,'admin',now(),1,now(),'admin',0,0,0,0)", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, category);
			st.setString(2, name);
			st.setString(3, type);
			st.executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			id = keys.getInt(1);
		}
		Path path = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(id));
		Files.createDirectories(path.getParent());
		// Files.copy without REPLACE_EXISTING throws if the file already exists, which the unique
		// names avoid.
		Files.copy(ReportDesignTest.class.getResourceAsStream("/reports/" + resource), path);
		return id;
	}

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		design = addFile("sample" + System.nanoTime(), "rptdesign", "REPORTS", "sample.rptdesign");
		cascade = addFile("cascade" + System.nanoTime(), "rptdesign", "REPORTS", "cascade.rptdesign");
		numbers = addFile("numbers" + System.nanoTime(), "rptdesign", "REPORTS", "numbers.rptdesign");
		edited = addFile("edited" + System.nanoTime(), "rptdesign", "REPORTS", "sample.rptdesign");
		jasper = addFile("jsample" + System.nanoTime(), "jrxml", "REPORTS", "sample.jrxml");
		library = addFile(lib, "rptlibrary", "RESOURCES", "sample.rptlibrary");
		// fly, merge and document start with jrxml content as their file; document is overwritten
		// below by the rendered design.
		fly = addFile("fly" + System.nanoTime(), "rof", "ADHOC", "sample.jrxml");
		merge = addFile("merge" + System.nanoTime(), "merge", "MERGE", "sample.jrxml");
		document = addFile("doc" + System.nanoTime(), "rptdocument", "REPORTS", "sample.jrxml");
		String root = AppConfig.REPOSITORYLOCATION_PATH + "/Default";
		FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default");
		IReportEngine engine = BirtEngineManager.getInstance().getReportEngine("Default", "Default");
		// Opens the "design" file in the engine of the Default/Default pair.
		IRunTask run = engine.createRunTask(engine.openReportDesign(root + dao.getAbsoluteFilePath(design)));
		// IRunTask.run writes the report document to the path of "document", which the direct run
		// and export tests read.
		run.run(root + dao.getAbsoluteFilePath(document));
		// Closing releases the task once the document is written.
		run.close();
		q = ServerTest.asAdmin();
	}

	static String get(String path) throws Exception {
		// Appends the admin query with "&" when the path already has a query string, otherwise
		// with "?".
		String[] r = ServerTest.call("GET", path + (path.contains("?") ? "&" : "?") + q, null);
		// On a non-200 answer the body becomes the assertion message.
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	static String post(String path, String body) throws Exception {
		String[] r = ServerTest.call("POST", path + (path.contains("?") ? "&" : "?") + q, body);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	@Test
	public void parametersOfBirtAndJasperReports() throws Exception {
		assertTrue(get("/file/reportParameters?logs_category=REPORTS&id=" + design).contains("greeting"));
		assertTrue(get("/file/reportParametersNames?id=" + design).contains("Greeting"));
		assertTrue(get("/file/reportMasterPage?id=" + design).contains("Simple MasterPage"));
		assertTrue(get("/file/reportParametersView?logs_category=REPORTS&id=" + design).contains("name='greeting'"));
		// cascade.rptdesign makes the city list depend on the country; value "A" must give a2 and
		// no b1.
		String cities = post("/file/cascadingParameters", "{\"fileId\":" + cascade + ",\"parameterName\":\"country\",\"values\":\"A\"}");
		assertTrue(cities, cities.contains("a2") && !cities.contains("b1"));
		assertTrue(get("/file/jasperParameters?id=" + jasper).contains("title"));
		// an id without a file gives no parameters
		assertTrue(get("/file/reportParameters?logs_category=REPORTS&id=999999").trim().isEmpty());
	}

	/** A call of a servlet outside the REST routes. */
	static String servlet(String method, String pathAndQuery) throws Exception {
		// Removing "/rest" from the base reaches servlets mapped directly under the webapp
		// context.
		HttpURLConnection c = (HttpURLConnection) new URL(ServerTest.base.replace("/rest", "") + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		// getInputStream throws for an error status, so a servlet failure fails the test here.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void directRunsOfDesignsAndDocumentsAndTheServlets() throws Exception {
		// A direct run renders the given parameter value into its output.
		assertTrue(post("/file/runRptDesign", "{\"id\":" + design + ",\"parameters\":{\"greeting\":\"Hi there\"}}").contains("Hi there"));
		assertTrue(get("/file/runRptDocument?id=" + document).contains("Sample report"));
		assertTrue(get("/file/exportColumns?id=" + document).contains("AvailableDiv"));
		assertTrue(get("/file/exportColumnsCall?id=" + document).contains("columns"));
		assertTrue(servlet("POST", "/GetParam?dc=Default&vdc=Default&id=" + design).contains("greeting"));
		String path = AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(design);
		// loadReport takes the absolute design path in RN, URL-encoded, and the output format in
		// RF.
		assertTrue(servlet("GET", "/loadReport?RF=html&greeting=Howdy&RN=" + java.net.URLEncoder.encode(path, "UTF-8")).contains("Howdy"));
		// a design id that has no file runs nothing
		assertTrue(post("/file/runRptDesign", "{\"id\":999999}").trim().isEmpty());
	}

	@Test
	public void getParamFormListsNumericChoicesWithoutLabelsInUtf8() throws Exception {
		String form = servlet("POST", "/GetParam?dc=Default&vdc=Default&id=" + numbers);
		// The form must keep the non-ASCII label intact and list each numeric choice with its
		// value as its text.
		assertTrue(form, form.contains("Größe") && form.contains("<option value='2' id='2' selected='selected' >2</option>"));
	}

	@Test
	public void libraryElementsAndParametersAreAddedSortedAndDropped() throws Exception {
		// Making the library visible answers the number of files changed.
		assertEquals("1", post("/file/library/visible", "{\"ids\":[" + library + "]}").trim());
		String libs = get("/editReport/libraryElements");
		// Elements are listed in the form "name;..." together with the library's parameters.
		assertTrue(libs, libs.contains("headerGrid;gh") && libs.contains("region"));
		assertTrue(post("/file/libraryParameters", "{\"id\":" + library + ",\"name\":\"" + lib + "\",\"eleName\":\"headerGrid\",\"cascade\":\"0\"}").contains("region"));
		// the report does not include the library yet: addParameter includes it by its name
		assertEquals("1", post("/editReport/addParameter", "{\"id\":" + edited + ",\"libraryName\":\"" + lib + "\",\"parameterName\":\"region\"}").trim());
		// Index 0 inserts headerGrid before the design's own elements, giving
		// [headerGrid,title,greetingData,rowsTable].
		assertEquals("1", post("/editReport/addElement", "{\"id\":" + edited + ",\"libraryId\":" + library
				+ ",\"libraryName\":\"" + lib + "\",\"elementName\":\"headerGrid\",\"index\":0}").trim());
		String details = get("/editReport/reportDetails?id=" + edited).replaceAll("\\s", "");
		assertTrue(details, details.contains("\"elements\":[\"headerGrid\",\"title\",\"greetingData\",\"rowsTable\"]") && details.contains("region"));
		// Moving row 0 to position 3 gives [title,greetingData,rowsTable,headerGrid]; deleting row
		// 0 then drops title, giving the list checked below.
		assertEquals("1", post("/editReport/sortElement", "{\"id\":" + edited + ",\"rowNo\":0,\"newPosition\":3}").trim());
		assertEquals("1", post("/editReport/deleteElement", "{\"id\":" + edited + ",\"rowNo\":0}").trim());
		details = get("/editReport/reportDetails?id=" + edited).replaceAll("\\s", "");
		assertTrue(details, details.contains("\"elements\":[\"greetingData\",\"rowsTable\",\"headerGrid\"]"));
		// a report id without a file is not edited
		assertEquals("-1", post("/editReport/deleteElement", "{\"id\":999999,\"rowNo\":0}").trim());
		// Once hidden, the library's elements vanish from the list, leaving "[]".
		assertEquals("1", post("/file/library/hide", "{\"ids\":[" + library + "]}").trim());
		assertTrue(get("/editReport/libraryElements").replaceAll("\\s", "").equals("[]"));
	}

	@Test
	public void flyReportIsSavedReadAndPreviewedFromItsTemplate() throws Exception {
		// The rof JSON is escaped twice because it travels as a string value inside the "data"
		// field of the request body.
		String rof = "{\\\"rofTemplate\\\":[{\\\"id\\\":" + design + "}],\\\"tabs\\\":{},\\\"reportParams\\\":{\\\"greeting\\\":\\\"On the fly\\\"}}";
		// With updateFlag 1 and an existing id, the route saves onto that file and answers its id.
		assertEquals(String.valueOf(fly), post("/flyreport/add", "{\"updateFlag\":1,\"id\":" + fly + ",\"rofType\":\"rof\",\"data\":\"" + rof + "\"}").trim());
		assertTrue(get("/flyreport?action=single&id=" + fly).contains("On the fly"));
		assertTrue(post("/flyreport/preview", "{\"outputType\":\"HTML\",\"data\":{\"data\":\"" + rof + "\"}}").contains("On the fly"));
	}

	@Test
	public void quickRunIsAddedReadChangedAndDeleted() throws Exception {
		// Adding answers the new quick run id as plain text.
		String id = post("/quickRun/add", "{\"name\":\"qr1\",\"reportId\":" + design
				+ ",\"parameters\":[{\"paramName\":\"greeting\",\"paramValue\":\"Hi\"}]}").trim();
		assertTrue(Integer.parseInt(id) > 0);
		assertTrue(get("/quickRun?action=single&id=" + id).contains("qr1"));
		assertTrue(get("/quickRun/forReport?reportId=" + design).contains("qr1"));
		assertTrue(post("/quickRun/updateParameters", "{\"id\":" + id + ",\"parameters\":[{\"paramName\":\"greeting\",\"paramValue\":\"Bye\"}]}").contains("1"));
		// A full update answers 1 and replaces the name and the parameter values, which the read
		// below checks.
		assertEquals("1", post("/quickRun/update", "{\"id\":" + id + ",\"name\":\"qr2\",\"reportId\":" + design
				+ ",\"parameters\":[{\"paramName\":\"greeting\",\"paramValue\":\"Ciao\"}]}").trim());
		String all = get("/quickRun");
		assertTrue(all, all.contains("qr2"));
		assertTrue(get("/quickRun?action=single&id=" + id).contains("Ciao"));
		assertEquals("1", post("/quickRun/delete", "{\"ids\":[" + id + "]}").trim());
		// a quick run without a name is not added
		assertEquals("0", post("/quickRun/add", "{\"reportId\":" + design + ",\"parameters\":[]}").trim());
	}

	@Test
	public void mergeIsSavedAndRead() throws Exception {
		// The merge lists both the design and the jasper file as its reports.
		assertEquals(String.valueOf(merge), post("/merge/add", "{\"updateFlag\":1,\"id\":" + merge
				+ ",\"data\":{\"reports\":[" + design + "," + jasper + "]}}").trim());
		assertTrue(get("/merge?action=single&id=" + merge).contains("reports"));
	}

	@Test
	public void aNewMergeIsCreated() throws Exception {
		// Without an id or updateFlag, a new merge file is created under filePath and its id is
		// answered.
		String id = post("/merge/add", "{\"name\":\"newMerge" + System.nanoTime() + "\",\"filePath\":\"/\",\"data\":{\"reports\":[" + design + "]}}").trim();
		assertTrue(id, Integer.parseInt(id) > 0);
		assertTrue(get("/merge?action=single&id=" + id).contains("reports"));
	}

	@Test
	public void mergeRequestEndsCompletedWithOnePdf() throws Exception {
		// fileId joins two ids with a comma; the key "greeting;<design id>" sends the parameter
		// value to the design only.
		String[] r = ServerTest.call("POST", "/request/add?logs_category=REQUEST&" + q, "{\"fileId\":\"" + design + "," + document
				+ "\",\"requestFor\":\"ExecuteMerge\",\"frequency\":\"rightNow\",\"output_name\":\"merged" + System.nanoTime()
				+ "\",\"output_format\":\"pdf\",\"output_path\":\"/\",\"no_of_try_runReport\":1,\"userName\":\"admin\","
				+ "\"parameterObject\":{\"greeting;" + design + "\":\"Merged\"}}");
		int id = Integer.parseInt(r[1].replaceAll("(?s).*\"requestId\" : (\\d+).*", "$1"));
		String status = null;
		int output = 0;
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "activei", "activei")) {
			// Polls one connection every 500 ms, up to 120 times (about 60 s), and stops only on
			// COMPLETED.
			for (int i = 0; i < 120 && !"COMPLETED".equals(status); i++) {
				Thread.sleep(500);
				ResultSet rs = c.createStatement().executeQuery("select status, output_id from ai_request where id=" + id);
				rs.next();
				status = rs.getString(1);
				output = rs.getInt(2);
			}
		}
		assertEquals("COMPLETED", status);
		String pdf = new String(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(output))), StandardCharsets.ISO_8859_1);
		// "/Count 2" is the page count in the PDF page tree, so the merged file holds two pages.
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2"));
	}
}
