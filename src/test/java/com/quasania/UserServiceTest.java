/*
 * Tests bean "u" directly, as Spring builds it inside the running webapp, against the shared test
 * database. start() reuses ServerTest.start(), so the context exists before getBean is asked. Each
 * test creates its own users, departments, links or addresses with names starting with u6, and
 * several delete them again at the end. Return codes are checked case by case, such as 0 for a
 * duplicate and -1 for a caller who is not the administrator.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bean u as Spring makes it, on the test database. */
public class UserServiceTest {

	static UserService u;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		// Only works once the webapp has started and Spring has built its beans.
		u = (UserService) SpringContextHolder.getBean("u");
	}

	/**
	 * Creates an active user with password pw in department Default as the administrator and fails
	 * the test unless addUser returns a positive value.
	 */
	static void addUser(String name) {
		UserBean user = new UserBean();
		user.setUserName(name);
		user.setPassword("pw");
		user.setStatus("Active");
		assertTrue(u.addUser(user, "admin", "Default", "Default") > 0);
	}

	/**
	 * Pairs alternate arguments: map("a", 1, "b", 2) gives {a=1, b=2}. Keys go through toString,
	 * and an odd count throws at i + 1.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
		return map;
	}

	@Test
	public void addedUserGetsDefaultsAndFoldersAndDeletingRemovesWhatItHolds() throws Exception {
		addUser("u6dave");
		UserBean same = new UserBean();
		same.setUserName("u6dave");
		// The same name added again returns 0 for the administrator and -1 when the owner is the
		// user being added.
		assertEquals(0, u.addUser(same, "admin", "Default", "Default"));
		assertEquals(-1, u.addUser(same, "u6dave", "Default", "Default"));
		UserBean dave = u.getUser("u6dave", "Default", "Default");
		assertEquals("Default", dave.getDepartment());
		assertEquals("en", dave.getLocale());
		assertEquals("0", dave.getReportOption());
		// getUser gives the bean back without its password.
		assertNull(dave.getPassword());
		assertTrue(Files.isDirectory(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default", "u6dave", "Documents", "Reports")));
		FileFolderDaoImpl files = DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default");
		assertFalse(files.getFilesForOwnerDelete("u6dave").isEmpty());
		QuickLinkBean link = new QuickLinkBean();
		link.setShortcutKey("k");
		u.addQuickLink(link, "u6dave", "Default", "Default");

		// Deleting removes the user, their quick links, their repository folder and their file
		// records; a second delete then returns 0.
		assertEquals(1, u.deleteUser("u6dave", "admin", "Default", "Default"));
		assertNull(u.getUser("u6dave", "Default", "Default"));
		assertTrue(u.getAllQuickLinks("u6dave", "Default", "Default").isEmpty());
		assertFalse(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default", "u6dave")));
		assertTrue(files.getFilesForOwnerDelete("u6dave").isEmpty());
		assertEquals(0, u.deleteUser("u6dave", "admin", "Default", "Default"));
	}

	@Test
	public void updateKeepsThePasswordUnlessFlaggedAndPasswordChangeNeedsTheOldOne() throws Exception {
		addUser("u6erin");
		UserBean erin = u.getUser("u6erin", "Default", "Default");
		erin.setFirstName("Erin");
		erin.setPassword("ignored");
		// A null flag keeps the stored password: the next calls show "ignored" is refused while pw
		// still works.
		assertEquals(1, u.updateUser(erin, "admin", null, "Default", "Default"));
		assertEquals(0, u.changeUserPassword(map("oldPassword", "ignored", "newPassword", "x"), "u6erin", "Default", "Default"));
		assertEquals(1, u.changeUserPassword(map("oldPassword", "pw", "newPassword", "pw2"), "u6erin", "Default", "Default"));
		assertEquals("Erin", u.getUser("u6erin", "Default", "Default").getFirstName());
		// the route's path parameter reaches getUser
		String[] answer = ServerTest.call("GET", "/user/u6erin?" + ServerTest.asAdmin(), null);
		// Passing the body as the message shows it when the check fails; the route answers with
		// indented JSON, hence the spaces around the colon.
		assertTrue(answer[1], answer[1].contains("\"firstName\" : \"Erin\""));
	}

	@Test
	public void backupUserIsEnabledOnlyForAnExistingUser() {
		addUser("u6fay");
		addUser("u6gus");
		// A backup user who does not exist is refused with 0.
		assertEquals(0, u.enableBackupUser(map("backupUserId", "u6nobody"), "u6fay", "SYSTEM", "Default", "Default"));
		assertEquals(1, u.enableBackupUser(map("backupUserId", "u6gus"), "u6fay", "SYSTEM", "Default", "Default"));
		assertEquals("u6gus", u.getBackupUserInfo("u6fay", "Default", "Default").get("backupUserId"));
		assertEquals(1, u.disableBackupUser("u6fay", "Default", "Default"));
		assertNull(u.getBackupDetails("u6fay", "SYSTEM", "Default", "Default"));
	}

	@Test
	public void personalSettingsChangeOneAtATimeAndDefaultsComeBack() throws Exception {
		addUser("u6hal");
		assertEquals(1, u.updateUserPersonalInfo(map("locale", "de"), "u6hal", "Default", "Default"));
		assertEquals(1, u.setDefaultDashboard("u6hal", "7", "Default", "Default"));
		UserBean hal = u.getUser("u6hal", "Default", "Default");
		assertEquals("7", hal.getDefault_dashboard());
		assertEquals("de", hal.getLocale());
		// Adding the personal info again with only a user name puts the locale back to en.
		u.addUserPersonalInfo(map("userName", "u6hal"), "admin", "Default", "Default");
		assertEquals("en", u.getUser("u6hal", "Default", "Default").getLocale());

		Map<String, Object> general = map("checked", true, "properties",
				Arrays.asList(map("name", "date_format", "defaultValue", "dd.MM.yyyy")));
		// Only the administrator may refresh properties; any other owner gets -1.
		assertEquals(-1, u.refreshProperties(map("general", general), "u6hal", "Default", "Default"));
		assertEquals(1, u.refreshProperties(map("general", general), "admin", "Default", "Default"));
		assertEquals("dd.MM.yyyy", u.getProperties("admin", "Default", "Default").get("general-date_format"));
		// Puts the shared in-memory setting back, since allConfiguration is static and other tests
		// run in the same JVM.
		AppConfig.allConfiguration.put("general-date_format", "yyyy-MM-dd");
	}

	@Test
	public void departmentCodesAreUnique() {
		int id = u.addDepartment(map("deptName", "Sales", "deptCode", "U6SALES"), "admin", "Default", "Default");
		assertTrue(id > 0);
		// Codes are compared without regard to case, so u6sales clashes with U6SALES and returns
		// 0.
		assertEquals(0, u.addDepartment(map("deptName", "Again", "deptCode", "u6sales"), "admin", "Default", "Default"));
		assertTrue(u.getAllDeptAdmin("Default", "Default").toString().contains("U6SALES"));
		assertEquals(1, u.deleteDept("admin", map("deptId", Collections.singletonList(id)), "Default", "Default"));
	}

	@Test
	public void emailUsersAreAddedOnceAndUploadUpdatesKnownOnes() {
		List<Map<String, Object>> two = Arrays.asList(map("email", "u6a@example.org", "displayname", "A"),
				map("email", "u6b@example.org", "displayname", "B"));
		assertEquals(2, u.addEmailUsers(two, "admin", "Default", "Default"));
		// An address that is already stored is not added again.
		assertEquals(0, u.addEmailUsers(Arrays.asList(map("email", "u6a@example.org")), "admin", "Default", "Default"));
		// Returns 1 for the one known address it updates, yet the delete below finds three rows,
		// so the unknown address is stored as well.
		assertEquals(1, u.uploadEmailUser(Arrays.asList(map("email", "u6a@example.org", "displayname", "A2", "status", "Active"),
				map("email", "u6c@example.org")), "admin", "Default", "Default"));
		assertTrue(u.getAllEmailUser("admin", "Default", "Default").stream()
				.anyMatch(e -> "A2".equals(e.getDisplayname())));
		assertEquals(3, u.deleteEmailUser(Arrays.asList("u6a@example.org", "u6b@example.org", "u6c@example.org"), "admin",
				"Default", "Default"));
	}

	@Test
	public void quickLinksBelongToTheirOwner() {
		QuickLinkBean link = new QuickLinkBean();
		link.setName("Reports");
		link.setShortcutKey("ctrl+r");
		int id = u.addQuickLink(link, "u6owner", "Default", "Default");
		assertTrue(id > 0);
		// The same link with no id set is a duplicate and returns 0; once its id is set, the call
		// updates it and returns 1.
		assertEquals(0, u.addQuickLink(link, "u6owner", "Default", "Default"));
		link.setId(id);
		link.setName("Mine");
		assertEquals(1, u.addQuickLink(link, "u6owner", "Default", "Default"));
		assertEquals("Mine", u.getQuickLinkById("u6owner", id, "Default", "Default").getName());
		// Another owner can neither read nor delete the link.
		assertNull(u.getQuickLinkById("u6other", id, "Default", "Default"));
		assertEquals(0, u.deleteQuickLinkById("u6other", id, "Default", "Default"));
		assertEquals(1, u.deleteQuickLinkById("u6owner", id, "Default", "Default"));
		assertTrue(u.getAllQuickLinks("u6owner", "Default", "Default").isEmpty());
	}
}
