/*
 * Starts the shared server once, then drives its datasource, external-database, list-of-values,
 * CSV, parameter, mapping and annotation routes as the administrator. Every route call goes
 * through call, which adds the admin query, fails the test on any status other than 200 and parses
 * the JSON answer. datasource builds the body for a MySQL datasource and encrypts its password
 * with the public key the server hands out, so the server can decrypt it. A few tests also read or
 * change the application's own beans and tables directly, to set up cases the routes can't create.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Bean d's datasource, external database, list-of-values, parameter, mapping and annotation
 * routes, called over HTTP as the administrator.
 */
public class ArtifactServiceTest {

	/**
	 * Jackson maps JSON objects to Maps, arrays to Lists and small whole numbers to Integer, which
	 * is why ids are cast to Integer and compared with int literals.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
	}

	/**
	 * The admin query is joined with "&" when the path already has a query and with "?" otherwise;
	 * for example "/dataMap/delete?dbKey=dsTwo" gets "&" before it. answer[0] is the status and
	 * answer[1] the body; the body doubles as the failure message, so a failed call shows the
	 * server's reply. An empty body gives null instead of a parse error.
	 */
	static Object call(String method, String path, String body) throws Exception {
		String[] answer = ServerTest.call(method, path + (path.contains("?") ? "&" : "?") + ServerTest.asAdmin(), body);
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].isEmpty() ? null : JSON.readValue(answer[1], Object.class);
	}

	/**
	 * The server's key comes Base64-encoded in X.509 form. PKCS#1 padding is random, so each call
	 * yields a different ciphertext for the same password. The name and database are spliced into
	 * the JSON as they are, so they must hold no quote characters.
	 */
	static String datasource(String name, String db) throws Exception {
		String key = (String) call("GET", "/datasources/pks", null);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
		String password = Base64.getEncoder().encodeToString(cipher.doFinal("activei".getBytes(StandardCharsets.UTF_8)));
		return "{\"protocol\":\"jdbc\",\"type_database\":\"mysql\",\"name\":\"" + name + "\",\"jndi\":0,"
				+ "\"driver_class_name\":\"com.mysql.jdbc.Driver\",\"url\":\"jdbc:mysql://localhost:3306/" + db
				+ "?useSSL=false\",\"username\":\"activei\",\"password\":\"" + password + "\"}";
	}

	@Test
	public void aSavedDatasourceIsTestedRegisteredByNameAndDeleted() throws Exception {
		String db = System.getProperty("test.db", "activei_test");
		String good = datasource("dsOne", db);
		assertTrue(call("POST", "/datasources/test/connection", good).toString().contains("Connection Successfully"));
		// A datasource pointing at a missing database is still answered with status 200; only the
		// message changes to "Connection Failed".
		assertTrue(call("POST", "/datasources/test/connection", datasource("dsOne", "no_such_db")).toString().contains("Connection Failed"));
		int id = (Integer) call("POST", "/datasources/save", good);
		assertTrue(id > 0);
		// Saving a second datasource under a name already in use yields -1 instead of an id.
		assertEquals(-1, call("POST", "/datasources/save", good));
		assertEquals(false, call("POST", "/datasources/nameAvail", "{\"name\":\"dsOne\"}"));
		// After the save, the datasource is also a bean named after it; isValid waits up to 2
		// seconds.
		try (Connection c = ((DataSource) SpringContextHolder.getBean("dsOne")).getConnection()) {
			assertTrue(c.isValid(2));
		}
		assertTrue(call("GET", "/data/datasources", null).toString().contains("dsOne"));
		assertEquals(1, call("POST", "/datasources/delete", "{\"ids\":[" + id + "]}"));
		assertFalse(call("GET", "/data/datasources", null).toString().contains("dsOne"));
	}

	@Test
	public void theDatasourceTypesAreTheSeededProtocols() throws Exception {
		List<Map<String, Object>> types = (List<Map<String, Object>>) call("GET", "/datasources/type", null);
		// The names are compared as one joined string, so the seeded order matters as well as the
		// set of names.
		assertEquals("[jdbc, nosql, custom, bigquery, olap]", types.stream().map(t -> t.get("name")).collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	public void anExternalDatabaseIsHiddenFromUsersItDoesNotGrant() throws Exception {
		// The dataMap entry at first grants only a user other than the caller. That leaves accessp
		// "N" and keeps dsTwo out of the admin's list until the second addUpdate names admin.
		// get(0) assumes this entry is the first one listed.
		call("POST", "/datasources/save", datasource("dsTwo", "x"));
		call("POST", "/dataMap/addUpdate", "{\"dbKey\":\"dsTwo\",\"dbName\":\"Two\",\"users\":\"someone\"}");
		assertEquals("N", ((List<Map<String, Object>>) call("GET", "/dataMap/all", null)).get(0).get("accessp"));
		assertFalse(call("GET", "/data/datasources", null).toString().contains("dsTwo"));
		call("POST", "/dataMap/addUpdate", "{\"dbKey\":\"dsTwo\",\"dbName\":\"Two\",\"users\":\"admin\",\"roles\":\"r1\"}");
		assertTrue(call("GET", "/data/datasources", null).toString().contains("dsTwo"));
		assertEquals(1, call("GET", "/dataMap/delete?dbKey=dsTwo", null));
	}

	@Test
	public void aListOfValuesReturnsItsRowsTypedByItsMetadata() throws Exception {
		// The metadata types the code column as Integer, so the string "1" comes back as the
		// number 1.
		int id = (Integer) call("POST", "/data/manuallyLOV", "{\"name\":\"colors\",\"filePath\":\"/\",\"data\":[{\"code\":\"1\",\"label\":\"red\"}],"
				+ "\"metadata\":[{\"key\":\"code\",\"type\":\"Integer\"},{\"key\":\"label\",\"type\":\"String\"}]}");
		Map<String, Object> lov = (Map<String, Object>) call("GET", "/data/LOV?id=" + id, null);
		assertEquals(1, ((List<Map<String, Object>>) lov.get("data")).get(0).get("code"));
		assertTrue(((List<?>) call("GET", "/data/LOVHeaders?id=" + id, null)).contains("label"));
		// without metadata the rows can't be saved, and the call fails
		assertEquals("500", ServerTest.call("POST", "/data/manuallyLOV?" + ServerTest.asAdmin(), "{\"name\":\"shades\",\"filePath\":\"/\",\"data\":[]}")[0]);
	}

	@Test
	public void aListOfValuesWithoutRowsHasNoColumns() throws Exception {
		// With no rows there are no column headers, and the headers route answers null.
		int id = (Integer) call("POST", "/data/manuallyLOV", "{\"name\":\"none\",\"filePath\":\"/\",\"data\":[],"
				+ "\"metadata\":[{\"key\":\"code\",\"type\":\"Integer\"}]}");
		assertEquals(null, call("GET", "/data/LOVHeaders?id=" + id, null));
	}

	@Test
	public void aCsvOfTheRepositoryIsReadAsRows() throws Exception {
		FileFolderService f = (FileFolderService) SpringContextHolder.getBean("f");
		// Adding the file only records it. The CSV content is written next, at the absolute path
		// the file DAO gives for the new id under the Default repository folder, so the read route
		// has a file to parse.
		int id = f.addFileNewVersion(new FileBean("cities", null, "/", "csv", "RESOURCES", "admin", "PUB", "admin",
				Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), "admin"), "admin", "Default", "Default");
		String path = AppConfig.REPOSITORYLOCATION_PATH + "/Default" + DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default").getAbsoluteFilePath(id);
		Files.createDirectories(Paths.get(path).getParent());
		Files.write(Paths.get(path), "city,people\nOslo,700000\nBergen,290000\n".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> csv = (Map<String, Object>) call("POST", "/data/read/csv", "{\"category\":\"RESOURCES\",\"path\":\"/\",\"name\":\"cities\",\"owner\":\"admin\"}");
		assertTrue(csv.get("data").toString().contains("Bergen"));
		// A CSV name with no file is answered with status 200 and a "not exists" message, not an
		// error status.
		assertTrue(call("POST", "/data/read/csv", "{\"category\":\"RESOURCES\",\"path\":\"/\",\"name\":\"none\",\"owner\":\"admin\"}").toString().contains("not exists"));
	}

	@Test
	public void parametersAreAddedLinkedClonedUpdatedAndDeleted() throws Exception {
		int country = (Integer) call("POST", "/parameter/add", "{\"name\":\"country\",\"datatype\":\"String\"}");
		// city is linked to country by name. The clone made next keeps that link, and the final
		// delete of all three ids returns 3.
		int city = (Integer) call("POST", "/parameter/add", "{\"name\":\"city\",\"datatype\":\"String\",\"linkedParam\":\"country\"}");
		assertEquals("city", ((List<Map<String, Object>>) call("GET", "/parameter/linkedParameters?name=country", null)).get(0).get("name"));
		int copy = (Integer) call("GET", "/parameter/clone?id=" + city + "&name=town&type=parameter", null);
		assertEquals("country", ((Map<String, Object>) call("GET", "/parameter?action=single&id=" + copy, null)).get("linkedParam"));
		assertEquals(1, call("POST", "/parameter/update", "{\"id\":" + country + ",\"name\":\"nation\"}"));
		assertEquals(3, call("POST", "/parameter/delete", "{\"ids\":[" + country + "," + city + "," + copy + "]}"));
		assertFalse(call("GET", "/parameter", null).toString().contains("nation"));
	}

	@Test
	public void aMappingIsSavedAndRead() throws Exception {
		// The mapping's data object is returned as a JSON string, so it is parsed again before
		// LovId is read.
		int id = (Integer) call("POST", "/mapping/add", "{\"name\":\"m1\",\"filePath\":\"/\",\"data\":{\"LovId\":3,\"rows\":[1,2]}}");
		Object data = ((Map<String, Object>) call("GET", "/mapping?action=single&id=" + id, null)).get("data");
		assertEquals(3, JSON.readValue(data.toString(), Map.class).get("LovId"));
	}

	@Test
	public void annotationsAreDescribedRenamedAndDeleted() throws Exception {
		// Both annotations belong to admin and group g1, so renaming the group affects 2 rows. The
		// period in the description query overlaps only the first annotation's dates, so one
		// description comes back. The list size of 2 assumes admin sees no other annotations at
		// that point.
		int a = (Integer) call("POST", "/annotation/add", "{\"annotationKey\":\"k1\",\"description\":\"Sale week\",\"groupName\":\"g1\","
				+ "\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-07\",\"visibilityType\":\"PVT\"}");
		call("POST", "/annotation/add", "{\"annotationKey\":\"k2\",\"description\":\"Holiday\",\"groupName\":\"g1\","
				+ "\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-02\",\"visibilityType\":\"PUB\"}");
		assertEquals(2, call("GET", "/annotation/renameGroup?newName=g2&oldName=g1", null));
		assertEquals("Sale week", call("GET", "/annotation/getDataDescription?id=&groupName=g2&startDate=2024-02-01&endDate=2024-03-31", null));
		assertEquals("Sale week", call("GET", "/annotation/description?id=" + a, null));
		assertEquals(2, ((List<?>) call("GET", "/annotation", null)).size());
		assertEquals(1, call("GET", "/annotation?action=delete&id=" + a, null));
		assertEquals(1, ((List<?>) call("GET", "/annotation", null)).size());
		// an internal annotation of another user is described to an internal user such as admin
		int team = (Integer) call("POST", "/annotation/add", "{\"annotationKey\":\"k5\",\"description\":\"Team day\",\"groupName\":\"g5\","
				+ "\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-01\",\"visibilityType\":\"INT\"}");
		// The owner is changed in the table directly, outside the routes. That makes the INT
		// annotation belong to another user, so its description can reach admin only through
		// internal visibility and not through ownership.
		new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource")).update("update ai_annotation set owner='u33bob' where id=?", team);
		assertEquals("Team day", call("GET", "/annotation/getDataDescription?id=&groupName=g5&startDate=2024-02-01&endDate=2024-03-31", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEveningAnnotationKeepsItsDayInTheCallersZone() throws Exception {
		// The annotation is deleted before its date is checked, so a failing date check leaves no
		// row behind. startDate comes back as epoch milliseconds, and formatting it in the test
		// JVM's default zone must give the same calendar day as the evening it was saved with.
		int a = (Integer) call("POST", "/annotation/add", "{\"annotationKey\":\"k3\",\"description\":\"Late\",\"groupName\":\"g3\","
				+ "\"startDate\":\"2024-06-01 20:00:00\",\"endDate\":\"2024-06-01 21:00:00\",\"visibilityType\":\"PVT\"}");
		Map<String, Object> annotation = (Map<String, Object>) call("GET", "/annotation?action=single&id=" + a, null);
		assertEquals(1, call("GET", "/annotation?action=delete&id=" + a, null));
		assertEquals("2024-06-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(((Number) annotation.get("startDate")).longValue())));
	}
}
