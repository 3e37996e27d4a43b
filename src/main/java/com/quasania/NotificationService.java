package com.quasania;

/**
 * Camel bean "n": notifications, the notification counts sent with every answer, and the daily
 * licence message refresh.
 */
public class NotificationService {

	/**
	 * Unread totals "informative;messages;approvals;comments" for the user and roles.
	 */
	public String getNotificationAllCount(String owner, String ownerRoles, String dc, String vdc) {
		return DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc == null ? dc : vdc).getMessageText(owner, ownerRoles);
	}

	/**
	 * Daily timer: runs the licence check again so the licence message sent at log-in is current.
	 */
	public int setMessage(boolean refresh) {
		if (refresh)
			LicenseManager.resetExpiry();
		return LicenseManager.validateLicense();
	}
}
