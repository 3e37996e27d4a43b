package com.quasania;

public class SessionService {

	/**
	 * Logs the logout, writes a DELETE audit and deletes the user's session; the result is always
	 * 0.
	 */
	public int deleteSession(String userName, String schemaName, String department) {
		
		AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("userlogout").toString(), schemaName,department,
				"SESSION", null);
				
		AppLogger.audit(null,"SESSION",
				AppLogger.AuditAction.DELETE, userName,
				"Session deleted:" + userName, null, null, schemaName, department);
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, SessionService.class,
				"deleteSession /t userName:" + userName, null);
		DaoFactory.getSessionDao(AppConfig.DATABASE, schemaName, department).deleteSession(userName);
		return 0;
	}

}
