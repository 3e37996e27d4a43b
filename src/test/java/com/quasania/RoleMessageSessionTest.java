/*
 * Integration tests that drive the role and dynamic-message services and the session endpoint
 * against a server started once for the whole class. Role and message calls return -1, null or
 * "Error" when the acting user lacks the needed option, and counts or values otherwise. The
 * "clerk" row inserted at setup is the user with no options. Each test passes the same pair of
 * "Default" arguments after the acting user. The logout test works over HTTP, then reads the audit
 * trail.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Beans q (roles), m (dynamic messages) and p (log-out) as Spring made them. */
public class RoleMessageSessionTest {

	/**
	 * Cast from the Spring bean "q" and shared by every test, so roles a test creates stay in the
	 * database for later tests.
	 */
	static RoleService q;
	static DynamicMessageService m;

	/**
	 * Runs once per class, so the clerk insert happens a single time and a second insert of the
	 * same user never occurs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		q = (RoleService) SpringContextHolder.getBean("q");
		m = (DynamicMessageService) SpringContextHolder.getBean("m");
		// a user with no option at all
		new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource")).update(
				"insert into ai_user (userName, department, password, status, userType) values ('clerk', 'Default', 'c', 'Active', 'INT')");
	}

	/**
	 * Builds a map from alternating key and value arguments, e.g. map("a", 1, "b", 2) gives {a=1,
	 * b=2}. An odd argument count throws ArrayIndexOutOfBoundsException at kv[i + 1], and a
	 * non-String key throws ClassCastException.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	@Test
	public void adminAddsRolesAssignsThemAndListsTheirUsers() {
		RoleBean sales = new RoleBean("sales", "Sales", null);
		sales.setReportOption("2");
		assertTrue(q.addRole(sales, "admin", "Default", "Default") > 0);
		assertTrue(q.addRole(new RoleBean("audit", "Audit", null), "admin", "Default", "Default") > 0);
		// roleValidate reports 1 for a role name that already exists.
		assertEquals(1, q.roleValidate(map("roleName", "sales"), "admin", "Default", "Default"));
		// audit was added without a report option, so it reads back as "0", unlike sales, which
		// was given "2".
		assertEquals("0", q.getRoleByName("audit", "admin", "Default", "Default").getReportOption());

		assertEquals(1, q.updateRolesForUser(map("userName", "admin", "roles", "sales,audit"), "admin", "Default", "Default"));
		assertEquals(1, q.updateUsersForRole(map("roleName", "audit", "users", "clerk,admin"), "admin", "Default", "Default"));
		// clerk holds one role, audit, which came from the per-role assignment on the line above.
		assertEquals(1, q.getRolesByUserName("clerk", "Default", "Default").size());
		// The result maps each role name to its users joined by commas in assignment order.
		assertEquals(map("sales", "admin", "audit", "clerk,admin"), q.getUsersByRoleName(Arrays.asList("sales", "audit"), "Default", "Default"));

		assertEquals(1, q.deleteRole("sales", "admin", "Default", "Default"));
		assertNull(q.getRoleByName("sales", "admin", "Default", "Default"));
		assertEquals(2, q.deleteRolesForUser("admin", "admin", "Default", "Default"));
	}

	@Test
	public void roleChangesNeedTheAdminOption() {
		assertEquals(-1, q.addRole(new RoleBean("ops", "Ops", null), "clerk", "Default", "Default"));
		assertEquals(0, q.roleValidate(map("roleName", "ops"), "clerk", "Default", "Default"));
		assertEquals(-1, q.updateRole(new RoleBean("audit", "x", null), "clerk", "Default", "Default"));
		assertEquals(-1, q.deleteRole("audit", "clerk", "Default", "Default"));
		assertEquals(-1, q.updateRolesForUser(map("userName", "clerk", "roles", ""), "clerk", "Default", "Default"));
		assertEquals(-1, q.deleteRolesForUser("clerk", "clerk", "Default", "Default"));
	}

	@Test
	public void withExternalSecurityAnUpdateGivesBlankOptionsTheRoleDefaults() {
		RoleBean role = new RoleBean("external", "External", null);
		role.setReportOption("2");
		q.addRole(role, "admin", "Default", "Default");
		// Turning on security and a default report option of 1 makes the update below give the
		// blank option this default. The finally block puts back false and 0 even when the assert
		// fails.
		AppConfig.allConfiguration.put("security-enabled", true);
		AppConfig.allConfiguration.put("security-role_default-reportOption", 1);
		try {
			assertEquals(1, q.updateRole(new RoleBean("external", "External", null), "admin", "Default", "Default"));
		} finally {
			AppConfig.allConfiguration.put("security-enabled", false);
			AppConfig.allConfiguration.put("security-role_default-reportOption", 0);
		}
		// Reads "1" rather than the "2" set at creation, which shows the configured default
		// replaced it.
		assertEquals("1", q.getRoleByName("external", "admin", "Default", "Default").getReportOption());
	}

	@Test
	public void aMessageIsShownUntilAcknowledgedAndCarriesComments() throws Exception {
		List<Map<String, Object>> privileges = new ArrayList<Map<String, Object>>();
		privileges.add(map("privilegeType", "USER", "user_roleName", "admin"));
		List<Map<String, Object>> areas = new ArrayList<Map<String, Object>>();
		areas.add(map("applicableTo_area", "SECTION", "applicableTo_area_val", "home"));
		// An empty start_date and a far-future end_date keep the message active. The privilege row
		// targets the user admin, and the area row ties it to section "home".
		int id = m.addDynamicMessage("admin", map("type", "INFO", "subject", "Upgrade", "description", "Down at six",
				"active", "ACTIVE", "start_date", "", "end_date", "2099-01-01 00:00:00", "privileges", privileges,
				"applicableTo", areas), "SYSTEM", "Default", "Default");
		assertTrue(id > 0);
		assertEquals(1, m.getDynamicMessagesForSection("admin", null, "home", "SYSTEM", "Default", "Default").size());
		assertEquals("Down at six", m.getCreatedMsgDescription("admin", id, "Default", "Default"));

		// After admin acknowledges the message it is no longer listed for "home". The chosen
		// option "OK" is stored with the acknowledgement.
		m.acknowledgeMessage("admin", map("dm_id", id, "optionselected", "OK"), "Default", "Default");
		assertEquals(0, m.getDynamicMessagesForSection("admin", null, "home", "SYSTEM", "Default", "Default").size());
		assertEquals("OK", m.getMessageAcknowledgements(id, "SYSTEM", "Default", "Default").get(0).getOptionselected());

		// Two comment calls for the same message and owner concatenate, so "a;" then "b;" reads
		// back as "a;b;".
		m.addComments("admin", map("dm_id", id, "messageFor", "admin", "comments", "a;", "owner", "admin", "commentCount", 1), "Default", "Default");
		m.addComments("admin", map("dm_id", id, "messageFor", "admin", "comments", "b;", "owner", "admin", "commentCount", 1), "Default", "Default");
		assertEquals("a;b;", m.getComments(id, "admin", "admin", "Default", "Default").get("comments"));

		Map<String, Object> change = map("id", id, "type", "INFO", "subject", "Upgrade", "description", "Down at seven",
				"visibility", null, "active", "ACTIVE", "start_date", "", "end_date", "");
		// The update map carries option1 through option10 keys, each set to null.
		for (int i = 1; i <= 10; i++)
			change.put("option" + i, null);
		assertEquals(1, m.updateDynamicMessage("admin", change, "SYSTEM", "Default", "Default"));
		assertEquals("Down at seven", m.getCreatedMsgDescription("admin", id, "Default", "Default"));

		assertEquals(1, m.deleteMessages("admin", map("ids", Arrays.asList(id)), "Default", "Default"));
		// Once deleted, the description lookup falls back to "Error", the same value a denied user
		// gets.
		assertEquals("Error", m.getCreatedMsgDescription("admin", id, "Default", "Default"));
	}

	@Test
	public void messageChangesNeedTheMessageOption() throws Exception {
		// clerk is refused on every call: -1 for writes, null for the list of created messages,
		// and "Error" for a description.
		assertEquals(-1, m.addDynamicMessage("clerk", map("subject", "x"), "SYSTEM", "Default", "Default"));
		assertEquals(-1, m.deleteMessages("clerk", map("ids", Arrays.asList(1)), "Default", "Default"));
		assertNull(m.getCreatedMessages("clerk", "SYSTEM", "Default", "Default"));
		assertEquals("Error", m.getCreatedMsgDescription("clerk", 1, "Default", "Default"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String admin = ServerTest.asAdmin();
		// answer[0] is the HTTP status and answer[1] the body. A logout replies 200 with body "0".
		String[] answer = ServerTest.call("GET", "/session?action=delete&" + admin, null);
		assertEquals("200", answer[0]);
		assertEquals("0", answer[1].trim());
		// The same credential string is rejected with 401 after logout, while a fresh asAdmin()
		// login on the last line gets 200 again.
		assertEquals("401", ServerTest.call("GET", "/role?" + admin, null)[0]);
		// the ended session is audited as deleted
		List<AuditBean> audit = DaoFactory.getAuditDao(AppConfig.DATABASE, "Default", "Default").findBySourceAndRange("SESSION", "admin", "SYSTEM");
		assertEquals("DELETE", audit.get(audit.size() - 1).getActionType());
		assertEquals("200", ServerTest.call("GET", "/role?" + ServerTest.asAdmin(), null)[0]);
	}
}
