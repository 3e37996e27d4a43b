package com.activeintelligence.external.auth;

import java.util.List;
import java.util.Map;

/**
 * External user and role source; the deployer supplies the implementation, named by "security-class_name".
 */
public interface ExternalSchema {

	// AuthServiceImpl calls (userName, secret, null, true, "", tenant); what context, flag and option mean is not known.
	boolean authenticate(String userName, String secret, Object context, boolean flag, String option, String tenant);

	/**
	 * Each user is one map of string fields; getAllRoles returns roles in the same form.
	 */
	List<Map<String, String>> getAllUsers();

	List<Map<String, String>> getAllRoles();

	String[] selectRolesOfUser(String userName, String department);

	String usersUpdatableOptions();

	String rolesUpdatableOptions();
}
