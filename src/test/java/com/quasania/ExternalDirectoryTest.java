/*
 * Runs the server with a JSON user directory written to a temporary file. The tests check that a
 * security load imports the directory's users, roles and user-role links into the database, and
 * that imported users log in with their directory passwords. They also check that header-based
 * single sign-on gives a token to a call that has none, and that a custom datasource is tested
 * through its driver class. The class setup must run first, because every test uses the shared
 * JdbcTemplate and the directory file. After each test, security and single sign-on are switched
 * off again, so the static configuration map does not carry settings into later tests.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The external directory, single sign-on and custom datasources, through the stand-ins in stubs/.
 */
public class ExternalDirectoryTest {

	/**
	 * Built on the server's own dataSource bean, so its queries see the rows the server writes.
	 */
	static JdbcTemplate db;
	static File directory;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// The directory holds two users and two roles. The first user has a first name and both
		// roles, the second user has one role and no first name, and only one role has a
		// description.
		directory = File.createTempFile("directory", ".json");
		directory.deleteOnExit();
		Files.write(directory.toPath(), ("{\"users\":["
				+ "{\"userName\":\"alice\",\"password\":\"a-secret\",\"firstName\":\"Alice\",\"roles\":[\"sales\",\"audit\"]},"
				+ "{\"userName\":\"bob\",\"password\":\"b-secret\",\"roles\":[\"sales\"]}],"
				+ "\"roles\":[{\"name\":\"sales\",\"description\":\"Sales\"},{\"name\":\"audit\"}]}")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Restores the security defaults before clearing both flags, because directoryOn and the
	 * single sign-on test write into the same static map.
	 */
	@After
	public void settingsOff() {
		AppConfig.setSecurityDefaults();
		AppConfig.allConfiguration.put("security-enabled", false);
		AppConfig.allConfiguration.put("sso-enabled", false);
	}

	/**
	 * Points the security load at the file directory class and the temporary file. The admin list
	 * is read from ai_user when this is called, so it holds every user that exists at that moment,
	 * plus the directory's first user, whom the test then expects to have admin option 2.
	 */
	static void directoryOn() {
		AppConfig.allConfiguration.put("security-enabled", true);
		AppConfig.allConfiguration.put("security-load_on_startup", true);
		AppConfig.allConfiguration.put("security-class_name", "com.activeintelligence.external.auth.FileDirectory");
		AppConfig.allConfiguration.put("security-directory_file", directory.getPath());
		// the load sets every user that admin_users does not name InActive: it names the users of the other tests
		AppConfig.allConfiguration.put("security-admin_users",
				"alice," + String.join(",", db.queryForList("select userName from ai_user", String.class)));
	}

	/**
	 * Returns the response body of the authenticate route with quotes and surrounding whitespace
	 * removed. The tests expect 36 characters for a good login and fewer for a refused one.
	 */
	static String login(String user, String password) throws Exception {
		return ServerTest.call("POST", "/user/authenticate",
				"{\"userName\":\"" + user + "\",\"password\":\"" + password + "\",\"dc\":\"Default\"}")[1].replace("\"", "").trim();
	}

	@Test
	public void theLoadImportsTheDirectoryAndItsUsersLogInThroughIt() throws Exception {
		String admin = ServerTest.asAdmin();
		directoryOn();
		// The route answers 1 once the directory has been loaded, and every database check below
		// depends on that load.
		assertEquals("1", ServerTest.call("GET", "/user/getExtInsertUsers?" + admin, null)[1].trim());
		assertEquals("Alice|Active|2", db.queryForObject(
				"select concat(firstName,'|',status,'|',adminOption) from ai_user where userName='alice'", String.class));
		assertEquals("Active|0|Default", db.queryForObject(
				"select concat(status,'|',adminOption,'|',department) from ai_user where userName='bob'", String.class));
		// Ordering by id shows that links are written in directory order: user by user, and each
		// user's roles in order.
		assertEquals("alice:sales,alice:audit,bob:sales", String.join(",", db.queryForList(
				"select concat(userName,':',roleName) from ai_user_role where userName in ('alice','bob') order by id", String.class)));
		assertEquals(2, (int) db.queryForObject("select count(*) from ai_role where name in ('sales','audit')", Integer.class));

		assertEquals(36, login("alice", "a-secret").length());
		// The second user with the first user's password must fail, which shows the password is
		// checked against that user's own directory entry.
		assertTrue(login("bob", "a-secret").length() < 36);

		// the directory reports bob changed
		assertEquals("1", ServerTest.call("POST", "/external/updateRoleOrUserExt?type=USER&userrolename=bob&" + admin,
				"{\"email\":\"bob@example.com\"}")[1].trim());
		assertEquals("bob@example.com", db.queryForObject("select email from ai_user where userName='bob'", String.class));
	}

	@Test
	public void aCallWithoutTokenSignsOnWhenSingleSignOnIsOn() throws Exception {
		AppConfig.allConfiguration.put("sso-enabled", true);
		AppConfig.allConfiguration.put("sso-sso_class_name", "com.activeintelligence.external.sso.HeaderSSOSecurity");
		// The call carries no token, only the remote-user header. With the header class
		// configured, the request succeeds and the answer contains a token.
		HttpURLConnection c = (HttpURLConnection) new URL(ServerTest.base + "/role?owner=admin&dc=Default&vdc=Default").openConnection();
		c.setRequestProperty("X-Remote-User", "admin");
		assertEquals(200, c.getResponseCode());
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Pulls the token value out of the body. The optional backslashes let the pattern match
		// whether or not the JSON quotes arrive escaped, and (?s) lets .* cross line breaks.
		String token = answer.replaceAll("(?s).*\"token\\\\?\":\\\\?\"([^\"\\\\]+).*", "$1");
		assertEquals("200", ServerTest.call("GET", "/role?owner=admin&dc=Default&vdc=Default&token=" + token, null)[0]);
		// no signed-on user: refused as before
		assertEquals("401", ServerTest.call("GET", "/role?owner=admin&dc=Default&vdc=Default", null)[0]);
	}

	@Test
	public void aCustomDatasourceIsTestedByItsClass() {
		Map<String, Object> ds = new HashMap<String, Object>();
		ds.put("protocol", "custom");
		ds.put("driver_class_name", "com.activeintelligence.external.data.FileCustomData");
		ds.put("url", directory.getPath());
		DatasourceDao2 dao = DaoFactory.getDatasource(AppConfig.DATABASE, "Default", "Default");
		// With protocol custom, the answer depends on whether the class named in driver_class_name
		// can be found. A findable class gives the success fragment, and an unknown name gives one
		// that starts with Class not Found.
		assertEquals("<h4>Connection Successfully</h4>", dao.resolveUrl(ds, null));
		ds.put("driver_class_name", "no.such.Driver");
		assertTrue(dao.resolveUrl(ds, null).startsWith("<h4>Class not Found"));
	}
}
