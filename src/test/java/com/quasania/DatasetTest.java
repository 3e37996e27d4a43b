/*
 * Tests dataset definitions against the live server and a MySQL database named by the db.url
 * system property. Setup creates a small ds_sales table and registers a salesdb data source bean
 * over the same database, so JDBC datasets can name it. File-based datasets get their bytes
 * written straight into the repository. Each test adds or previews a definition through the
 * dataset routes and checks the rows, columns or metadata returned. The request tests queue an
 * ExecuteDataset run and poll its task status.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatasetTest {

	static String q;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		q = ServerTest.asAdmin();
		// ds_sales holds three rows, EU 10, US 20 and EU 30, which later tests count and filter.
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "activei", "activei")) {
			c.createStatement().execute("create table ds_sales (region varchar(10), amount int)");
			c.createStatement().execute("insert into ds_sales values ('EU', 10), ('US', 20), ('EU', 30)");
		}
		Map<String, Object> props = new HashMap<>();
		props.put("driverClassName", "com.mysql.jdbc.Driver");
		props.put("url", System.getProperty("db.url"));
		props.put("username", "activei");
		props.put("password", "activei");
		// Registers salesdb with the same URL and credentials, so a dataset naming dataSourceName
		// salesdb reads the table just created.
		SpringContextHolder.addBeanToContext(BasicDataSource.class, "salesdb", props, null, "close");
	}

	/** A file of the repository holding the bytes; its id. */
	static int file(String name, String type, byte[] content) throws Exception {
		FileBean bean = new FileBean(name, "", "/", type, "DATASETS", "admin", "PVT", "admin",
				Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), "admin");
		// addFileNewVersion gives the id. The DAO then gives the file's path, and the bytes are
		// written there under the Default repository folder once its parent directories exist.
		int id = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(bean, "admin", "Default", "Default");
		java.nio.file.Path path = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
				+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(id));
		Files.createDirectories(path.getParent());
		Files.write(path, content);
		return id;
	}

	/**
	 * Unlike the other helpers, the body comes back untrimmed; a JSONObject or string body is sent
	 * through toString.
	 */
	static String post(String path, Object body) throws Exception {
		String[] r = ServerTest.call("POST", path + (path.contains("?") ? "&" : "?") + q, body.toString());
		assertEquals("200", r[0]);
		return r[1];
	}

	/**
	 * Wraps the definition as data beside the name; the trimmed answer is the new dataset id.
	 */
	static int add(String name, JSONObject definition) throws Exception {
		return Integer.parseInt(post("/dataset/add", new JSONObject().put("name", name).put("data", definition)).trim());
	}

	@Test
	public void jdbcDatasetRunsWithItsParameterAndGivesItsMetadata() throws Exception {
		// {{region}} is filled from the parameter values, and US is stored as the default value.
		int id = add("byRegion", new JSONObject().put("type", "ParameterDataset").put("dataSourceName", "salesdb")
				.put("query", "select region, amount from ds_sales where region = {{region}} order by amount")
				.put("paramValues", new JSONObject().put("region", new JSONArray().put("US"))));
		// EU passed as a plain string overrides the default and gives EU 10 and EU 30 ordered by
		// amount, so index 1 holds 30.
		JSONArray eu = new JSONObject(post("/dataset/spreviewNew?id=" + id, "{\"paramValues\":{\"region\":\"EU\"}}")).getJSONArray("data");
		assertEquals(2, eu.length());
		assertEquals(30, eu.getJSONObject(1).getInt("amount"));
		// The array form of the value is accepted too and picks the single US row.
		assertEquals("US", new JSONObject(post("/dataset/spreviewNew?id=" + id, "{\"paramValues\":{\"region\":[\"US\"]}}"))
				.getJSONArray("data").getJSONObject(0).get("region"));
		JSONObject parameter = new JSONArray(ServerTest.call("GET", "/dataset/parameters?id=" + id + "&" + q, null)[1]).getJSONObject(0);
		assertEquals("region", parameter.get("name"));
		// The parameter list reports the stored default, not the value used by either preview.
		assertEquals("[\"US\"]", parameter.get("values").toString());
		// Column metadata follows the select order, region then amount, so index 1 is amount,
		// typed INT.
		JSONArray columns = new JSONArray(post("/dataset/metadataFromDs", "{\"id\":" + id + "}"));
		assertEquals("amount", columns.getJSONObject(1).get("alias"));
		assertEquals("INT", columns.getJSONObject(1).get("type"));
	}

	@Test
	public void csvAndExcelDatasetsPreviewTheirRowsUnderTheirAliases() throws Exception {
		int csv = file("sales", "csv", "region,amount\nEU,10\nUS,20\n".getBytes());
		// Only the aliased column Region is asked for, so amount is dropped from both rows.
		JSONArray rows = new JSONArray(post("/dataset/preview", new JSONObject().put("type", "NormalDataset").put("dataSourceType", "csv")
				.put("existingFileId", csv).put("columns", "Region").put("metaData", new JSONArray("[{\"key\":\"region\",\"alias\":\"Region\"}]"))));
		assertEquals("[{\"Region\":\"EU\"},{\"Region\":\"US\"}]", rows.toString());

		// Builds a one-sheet workbook in memory: a header row, then two data rows, with every cell
		// set as text.
		XSSFWorkbook book = new XSSFWorkbook();
		book.createSheet("S1");
		String[][] cells = { { "region", "amount" }, { "EU", "10" }, { "US", "20" } };
		for (int r = 0; r < cells.length; r++) {
			org.apache.poi.ss.usermodel.Row row = book.getSheet("S1").createRow(r);
			for (int c = 0; c < 2; c++)
				row.createCell(c).setCellValue(cells[r][c]);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		book.write(out);
		int xlsx = file("sales", "xlsx", out.toByteArray());
		assertEquals("[\"S1\"]", new JSONArray(post("/dataset/getSheets", "{\"existingFileId\":" + xlsx + "}")).toString());
		// Reading starts at column A, row 1, where the header sits. That leaves two data rows and
		// two metadata columns.
		JSONObject excel = new JSONObject().put("type", "NormalDataset").put("dataSourceType", "excel").put("existingFileId", xlsx)
				.put("existingFileType", "xlsx").put("defaultSheetName", "S1").put("columnName", "A").put("rowNumber", 1);
		rows = new JSONArray(post("/dataset/preview", excel));
		assertEquals(2, rows.length());
		assertEquals("US", rows.getJSONObject(1).get("region"));
		assertEquals(2, new JSONArray(post("/dataset/metadata", excel)).length());
	}

	@Test
	public void aCsvDatasetGivesTheSameRowsWithAndWithoutALimit() throws Exception {
		// The file has two rows and the limit is 5, so the limited preview must equal the full
		// one.
		int csv = file("parts", "csv", "item,qty\nbolt,130\nnut,13\n".getBytes());
		int id = add("parts", new JSONObject().put("type", "NormalDataset").put("dataSourceType", "csv").put("existingFileId", csv)
				.put("metaData", new JSONArray("[{\"key\":\"qty\",\"alias\":\"Quantity\"}]")));
		String all = new JSONObject(post("/dataset/spreviewNew?id=" + id, "{}")).getJSONArray("data").toString();
		assertEquals(new JSONObject(post("/dataset/spreviewNew?id=" + id, "{\"recordLimit\":5}")).getJSONArray("data").toString(), all);
		// The closing quote in each pattern keeps "13" from matching inside "130", so each row is
		// checked on its own. The values come back as strings under the alias Quantity.
		assertTrue(all, all.contains("\"Quantity\":\"130\"") && all.contains("\"Quantity\":\"13\""));
	}

	@Test
	public void aDesignedDatasetAppliesEveryJoinAndWhereCondition() throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "activei", "activei")) {
			c.createStatement().execute("create table ds_regions (code varchar(10), name varchar(20))");
			c.createStatement().execute("insert into ds_regions values ('EU', 'Europe'), ('US', 'America')");
		}
		// Traced on ds_sales: the inner join on region = code keeps all three rows, and name like
		// urop keeps only Europe, leaving EU 10 and EU 30. Amount gt 5 keeps both. In the where
		// clause, notin 10 drops EU 10 and notequal 'US' removes nothing more, so one row with
		// Amount 30 remains.
		JSONObject designed = new JSONObject("{\"type\":\"NormalDataset\",\"dataSourceName\":\"salesdb\",\"aliasSep\":\"`\","
				+ "\"tables\":{\"ds_sales_TABLE\":[{\"key\":\"region\",\"alias\":\"Region\"},{\"key\":\"amount\",\"alias\":\"Amount\"}]},"
				+ "\"queryColumns\":{\"ds_sales_TABLE\":[\"Region\",\"Amount\"]},"
				+ "\"rules\":[{\"table1\":\"ds_sales||region\",\"table2\":\"ds_regions||code\",\"join\":\"inner join\",\"condition\":["
				+ "{\"type\":\"and\",\"field\":\"ds_regions.name\",\"operator\":\"like\",\"value\":\"urop\"},"
				+ "{\"type\":\"and\",\"field\":\"ds_sales.amount\",\"operator\":\"gt\",\"value\":\"5\"}]}],"
				+ "\"condition\":[{\"field\":\"ds_sales.amount\",\"operator\":\"notin\",\"value\":\"10\"},"
				+ "{\"type\":\"and\",\"field\":\"ds_sales.region\",\"operator\":\"notequal\",\"value\":\"'US'\"}]}");
		JSONArray rows = new JSONArray(post("/dataset/preview", designed));
		assertEquals(1, rows.length());
		assertEquals(30, rows.getJSONObject(0).getInt("Amount"));
	}

	@Test
	public void aStoredSjsonResultGivesTheChosenColumnsOfTheRowsItsParameterMatches() throws Exception {
		// The stored sjson data lists the column headers first, then three rows as arrays.
		int id = file("salesCache", "json", ("{\"format\":\"sjson\",\"data\":[[{\"key\":\"region\",\"alias\":\"region\"},"
				+ "{\"key\":\"amount\",\"alias\":\"amount\"},{\"key\":\"note\",\"alias\":\"note\"}],[\"EU\",10,\"a\"],[\"US\",20,\"b\"],[\"EU\",30,\"c\"]]}").getBytes());
		// Parameter amt filters column amount by eq 20 as a decimal, and columns keeps region and
		// amount, dropping note.
		JSONArray data = new JSONObject(post("/dataset/spreviewNew?id=" + id, "{\"columns\":\"region,amount\",\"parameters\":[{\"name\":\"amt\","
				+ "\"paramName\":\"amount\",\"condition\":\"eq\",\"paraDataType\":\"Decimal\"}],\"params\":{\"paramValues\":{\"amt\":[\"20\"]}}}")).getJSONArray("data");
		// Two entries come back: a leading entry the test leaves unchecked, and at index 1 the one
		// matching row, US 20.
		assertEquals(2, data.length());
		assertEquals("[\"US\",20]", data.get(1).toString());
	}

	/** Adds a dataset request run now for the dataset id; waits for its task and returns its status. */
	static String runRequest(int id, String outputName) throws Exception {
		// Run now, with json output at the root and one try; the answer body holds requestId.
		String[] r = ServerTest.call("POST", "/request/add?" + q + "&timezone=SYSTEM&logs_category=REQUEST", "{\"fileId\":\"" + id
				+ "\",\"frequency\":\"rightNow\",\"requestFor\":\"ExecuteDataset\",\"output_name\":\"" + outputName
				+ "\",\"output_format\":\"json\",\"output_path\":\"/\",\"no_of_try_runReport\":1}");
		int request = new JSONObject(r[1]).getInt("requestId");
		JdbcTemplate db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		String status = null;
		// status starts null so the loop runs at least once. It polls every 500 ms, up to 60
		// times, stops on COMPLETED or FAILED, and returns whatever status it last read.
		for (int i = 0; i < 60 && !"COMPLETED".equals(status) && !"FAILED".equals(status); i++) {
			Thread.sleep(500);
			status = db.queryForObject("select status from ai_request_task where requestId=?", String.class, request);
		}
		return status;
	}

	@Test
	public void aDatasetRequestCachesTheRowsOfTheDataset() throws Exception {
		int id = add("all", new JSONObject().put("type", "NormalDataset").put("dataSourceName", "salesdb")
				.put("query", "select region, amount from ds_sales"));
		assertEquals("COMPLETED", runRequest(id, "allCache"));
		// The cached output is read from the admin Data/DataSets folder under the output name
		// given above. Its data holds all three ds_sales rows.
		JSONObject cached = new JSONObject(new String(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH
				+ "/Default/admin/Data/DataSets/allCache.json;1"))));
		assertEquals("json", cached.get("format"));
		assertEquals(3, cached.getJSONArray("data").length());
	}

	@Test
	public void aDatasetWhoseQueryFailsGivesNoRows() throws Exception {
		JSONObject bad = new JSONObject().put("type", "NormalDataset").put("dataSourceName", "salesdb").put("query", "select * from no_such_table");
		// A query on a missing table answers an empty body from both previews, and a request run
		// of it ends FAILED.
		assertEquals("", post("/dataset/preview", bad).trim());
		int id = add("bad", bad);
		assertEquals("", post("/dataset/spreviewNew?id=" + id, "{}").trim());
		assertEquals("FAILED", runRequest(id, "badCache"));
	}
}
