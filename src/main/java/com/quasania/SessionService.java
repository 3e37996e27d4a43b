package com.quasania;

public class SessionService {

	/**
	 * Only logs the logout and writes a DELETE audit. No DAO is called, and the result is always
	 * 0.
	 */
	public int deleteSession(String userName, String schemaName, String department) {
		
		AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("userlogout").toString(), schemaName,department,
				"SESSION", null);
				
		AppLogger.audit(null,"SESSION",
				AppLogger.AuditAction.DELETE, userName,
				"Session deleted:" + userName, null, null, schemaName, department);
		AppLogger.log(0, 1, SessionService.class,
				"deleteSession /t userName:" + userName, null);
		return 0;
	}

}
