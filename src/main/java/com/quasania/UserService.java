package com.quasania;

import java.util.Map;

/**
 * Camel bean "u": users, departments, e-mail users, quick links and the external user/role sync.
 */
public class UserService {

	/**
	 * Log-in: the body carries userName, password and dc (the tenant, "Default" when absent).
	 * Returns the session token, or null when the credentials are wrong.
	 */
	public String getUserToken(Map<String, Object> credentials, String userAgent) {
		String tenant = credentials.get("dc") == null ? "Default" : credentials.get("dc").toString();
		return DaoFactory.getUserDao(AppConfig.DATABASE, tenant, tenant).getUserToken(
				String.valueOf(credentials.get("userName")), String.valueOf(credentials.get("password")), tenant,
				userAgent);
	}

	/**
	 * Reloads users and roles from the external security class; does nothing while security is
	 * off or not set to load.
	 */
	public int callExternalUserRolesHere(String refreshTime) throws Exception {
		((AppBootstrap) SpringContextHolder.getBean("appBootstrap")).loadSecurityUsersAndRoles();
		return 1;
	}
}
