/*
 * Logs a user in and returns a JSON-array text describing the session. Credentials are checked
 * either by an external authenticator class named in the configuration or by the user DAO's token
 * check. On success it builds a role key, loads the user, creates a session and appends
 * configuration values to the reply. Failures return an error string, or null when an exception is
 * caught.
 */
package com.quasania;

import com.activeintelligence.external.auth.ExternalSchema;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class AuthServiceImpl implements AuthService2 {

	/**
	 * Holds the user from the latest successful login on this instance and is overwritten on each
	 * login.
	 */
	UserBean loggedInUser = null;

	@Override
	public String login(String userName, String secret, String url, List<String> syncTimeFromServer) {
		try {
			String sessionToken = "";
			String authenticationMsg = "";
			String roleKey = "";
			boolean isCredentialSuccess = false;

			UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, url, url);

			// `Boolean.valueOf` is true only for the text "true", ignoring case; any other value
			// takes the DAO path.
			if (Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())) {
				// Loads and instantiates the class named by security-class_name through its
				// no-argument constructor. The class must be an `ExternalSchema`, or the cast
				// throws, which the outer catch turns into a null return.
				ExternalSchema extSchema = (ExternalSchema) Class
						.forName(AppConfig.allConfiguration.get("security-class_name").toString()).newInstance();
				boolean isExtAuthenSuccess = extSchema.authenticate(userName, secret, null, true, "", url);

				if (isExtAuthenSuccess) {
					RoleDao roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, url, url);
					roleKey = roleDao.buildRoleKey(userName, url, url);
					isCredentialSuccess = true;
				} else {
					authenticationMsg = "Authentication failed in External Security";
					return authenticationMsg;
				}
			} else {
				String authenticationToken = userDao.getTokenBasic(userName, secret, url);
				// A token of "0" marks rejected credentials.
				if (authenticationToken.equals("0")) {
					authenticationMsg = "Error";
					return authenticationMsg;
				} else {
					RoleDao roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, url, url);
					roleKey = roleDao.buildRoleKey(userName, url, url);
					isCredentialSuccess = true;
				}
			}
			ObjectMapper mapper = null;
			if (isCredentialSuccess) {

				loggedInUser = userDao.findUserByDeptAndName(userName, roleKey);
				// Gives {"ext":"true"} or {"ext":"false"}, matching the security-enabled setting.
				String roleStr = "{\"ext\":\""
						+ Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) + "\"}";

				try {
					mapper = new ObjectMapper();
					String userJson = mapper.writeValueAsString(loggedInUser);
					sessionToken = LicenseManager.createSession(userName, syncTimeFromServer, url, url);

					if (Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())) {
						// With external security on, the reply also carries the userAccess and
						// roleAccess configuration entries.
						authenticationMsg = "[" + "{\"token\":\"" + sessionToken + "\"}" + "," + "{\"roles\":\""
								+ roleKey + "\"}" + "," + userJson + AppConfig.getEnvMesage() + "," + roleStr + ","
								+ "{\"userAccess\":\""
								+ AppConfig.allConfiguration.get("security-user_access").toString() + "\"}" + ","
								+ "{\"roleAccess\":\""
								+ AppConfig.allConfiguration.get("security-role_access").toString() + "\"}" + ","
								+ "{\"dateFormat\":\""
								+ AppConfig.allConfiguration.get("general-date_format").toString() + "\"}" + "]";
					} else {
						authenticationMsg = "[" + "{\"token\":\"" + sessionToken + "\"}" + "," + "{\"roles\":\""
								+ roleKey + "\"}" + "," + userJson + AppConfig.getEnvMesage() + "," + roleStr + ","
								+ "{\"dateFormat\":\"" + AppConfig.allConfiguration.get("general-date_format")
										.toString() + "\"}" + "]";
					}

					// Records the login in the user log, passing `url` as both table prefix and
					// schema name.
					AppLogger.logUserAction(userName,
							AppConfig.USER_LOGS_MSG.getProperty("userlogin").toString(), url,url, "USER",
							null);
					return authenticationMsg;

				} catch (IOException e) {

				}
			}

		} catch (Exception e) {
			// Any exception, including reflection and DAO failures, is logged and returns null,
			// which is distinct from the "Error" string.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AuthServiceImpl.class, e.getMessage(), e);
			return null;
		}
		// Reached only when the inner catch swallows an `IOException` from serializing the user or
		// creating the session.
		return "Error";
	}

	@Override
	public boolean verifyToken(String token, String roles, List<String> otherApplicationsCodes) {

		return false;
	}
}
