/*
 * Checks role handling against the database in three ways. First, a start-up security load that
 * uses the nested schema class creates a role, and a second load updates its description. Second,
 * saving the same user-role link twice stores it once. Third, an external database name maps to
 * its key only for a user whose role holds a privilege on that key. The schema returns one role
 * whose description is read from a static field, so the test can change what the next load sees.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.activeintelligence.external.auth.ExternalSchema;

/** The MySQL role statements: external roles loaded at start-up, external database access. */
public class ExternalRolesTest {

	static JdbcTemplate db;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
	}

	/** An external schema with one role, whose description the test changes. */
	public static class Schema implements ExternalSchema {
		/**
		 * Static, so the test can change it between loads without a reference to the schema
		 * instance the load uses.
		 */
		static String description;

		/**
		 * authenticate always refuses, and the user and user-role lookups return null; getAllRoles
		 * is the only method here that supplies data.
		 */
		public boolean authenticate(String u, String s, Object c, boolean f, String o, String t) { return false; }
		public List<Map<String, String>> getAllUsers() { return null; }
		public List<Map<String, String>> getAllRoles() {
			Map<String, String> role = new HashMap<String, String>();
			role.put("name", "ldapstaff");
			role.put("description", description);
			role.put("email", null);
			List<Map<String, String>> roles = new ArrayList<Map<String, String>>();
			roles.add(role);
			return roles;
		}
		public String[] selectRolesOfUser(String u, String d) { return null; }
		public String usersUpdatableOptions() { return "status"; }
		/**
		 * Names description as the role field a load may update, which is the field the second
		 * load is expected to change.
		 */
		public String rolesUpdatableOptions() { return "description"; }
	}

	@Test
	public void startUpLoadsExternalRolesAndUpdatesThemOnTheNextLoad() throws Exception {
		AppBootstrap boot = (AppBootstrap) SpringContextHolder.getBean("appBootstrap");
		AppConfig.allConfiguration.put("security-enabled", true);
		AppConfig.allConfiguration.put("security-load_on_startup", true);
		AppConfig.allConfiguration.put("security-class_name", Schema.class.getName());
		// The finally block turns the start-up load off even if a load throws, so the shared
		// configuration does not reach other tests.
		try {
			Schema.description = "Staff";
			boot.loadSecurityUsersAndRoles();
			Schema.description = "All staff";
			boot.loadSecurityUsersAndRoles();
		} finally {
			AppConfig.allConfiguration.put("security-enabled", false);
			AppConfig.allConfiguration.put("security-load_on_startup", false);
			AppConfig.allConfiguration.put("security-class_name", "");
		}
		// Only the second description must remain, with report option 0 and department Default, so
		// the second load updated the existing row.
		assertEquals("All staff|0|Default", db.queryForObject(
				"select concat(description,'|',reportOption,'|',department) from ai_role where name='ldapstaff'", String.class));
	}

	@Test
	public void anExternalUserRoleIsStoredOnce() {
		Map<String, Object> userRole = new HashMap<String, Object>();
		userRole.put("userName", "ldapuser");
		userRole.put("roleName", "ldapstaff");
		RoleDao roles = DaoFactory.getRoleDao(AppConfig.DATABASE, "Default", "Default");
		// The first save inserts the link and returns 1; saving the same user and role again
		// returns 0.
		assertEquals(1, roles.saveRoleOptions(userRole));
		assertEquals(0, roles.saveRoleOptions(userRole));
	}

	@Test
	public void anExternalDatabaseNameGivesTheKeyTheUserMayUse() {
		db.update("insert into ai_external_db (dbKey, dbName) values ('salesRO', 'sales')");
		db.update("insert into ai_extdb_priv (dbKey, privilegeType, user_roleName) values ('salesRO', 'ROLE', 'readers')");
		db.update("insert into ai_user_role (userName, roleName) values ('reader1', 'readers')");
		RoleDao roles = DaoFactory.getRoleDao(AppConfig.DATABASE, "Default", "Default");
		// The reader reaches the key through the readers role named in the privilege row. An
		// unrelated user gets null for the known database, while a database name with no key is
		// returned unchanged.
		assertEquals("salesRO", roles.lookupRoleAlias("sales", "reader1"));
		assertNull(roles.lookupRoleAlias("sales", "someone"));
		assertEquals("hr", roles.lookupRoleAlias("hr", "someone"));
	}
}
