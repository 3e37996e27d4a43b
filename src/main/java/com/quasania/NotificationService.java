package com.quasania;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Camel bean "n": notifications for a user and the roles in owner_roles, their comments, the
 * notification counts sent with every answer, the daily licence message refresh, the build version
 * and the embed pass.
 */
public class NotificationService {

	/**
	 * One lock for all ids, and only within this JVM. It keeps two comments on one message from
	 * both reading the old text, where one append would be lost.
	 */
	private static final Object COMMENTS_LOCK = new Object();

	private static NotificationDaoImpl dao(String dc, String vdc) {
		// A null vdc falls back to dc, here and in acknowledgeNotification.
		return DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc == null ? dc : vdc);
	}

	/**
	 * Unread totals "informative;messages;approvals;comments" for the user and roles.
	 */
	public String getNotificationAllCount(String owner, String ownerRoles, String dc, String vdc) {
		return dao(dc, vdc).getMessageText(owner, ownerRoles);
	}

	/**
	 * Daily timer: runs the licence check again so the licence message sent at log-in is current.
	 */
	public int setMessage(boolean refresh) {
		// Without refresh, the cached expiry is validated as it stands.
		if (refresh)
			LicenseManager.resetExpiry();
		return LicenseManager.validateLicense();
	}

	// the listed ids addressed to the user or one of the roles become read
	public int markReadNotification(String owner, String ownerRoles, List<Integer> ids, String dc, String vdc) {
		return dao(dc, vdc).insertNotificationRecipients(owner, ownerRoles, ids);
	}

	// the listed ids addressed to the user or one of the roles are deleted
	public int deleteNotification(String owner, String ownerRoles, List<Integer> ids, String dc, String vdc) {
		return dao(dc, vdc).insertRecipients(owner, ownerRoles, ids);
	}

	public int updateNotification(NotificationBean notification, String timeZone, String owner, String dc, String vdc) {
		return dao(dc, vdc).updateNotification(notification);
	}

	// request: {"id": notification id, "comments": text}
	public int addComments(Map<String, Object> request, String owner, String dc, String vdc) {
		return dao(dc, vdc).countByStatus(request.get("comments").toString(), (Integer) request.get("id"));
	}

	public int getNotificationCount(String owner, String ownerRoles, String dc, String vdc) {
		return dao(dc, vdc).countUnreadMessages(owner, ownerRoles);
	}

	// "Error" when no notification has this id
	public String getNotificationComments(int id, String owner, String dc, String vdc) {
		return dao(dc, vdc).getStatusLabel(id, owner);
	}

	// the owner sends it; returns the new notification's id
	public int addNotification(String owner, NotificationBean notification, String timeZone, String dc, String vdc) {
		notification.setSender(owner);
		return dao(dc, vdc).insertNotification(notification);
	}

	// the comments of a message; the reader's unread counter (owner_count for the sender, user_count
	// for the others) goes back to 0
	public MessageComments getMessageComments(int notificationId, String owner, String dc, String vdc) {
		NotificationDaoImpl dao = dao(dc, vdc);
		MessageComments comments = dao.findMessageComments(notificationId);
		if (comments != null) {
			// owner must not be null.
			if (owner.equals(comments.getOwner()))
				dao.markAsUnread(notificationId);
			else
				dao.markAsRead(notificationId);
		}
		return comments;
	}

	// request: {"notification_id", "comments", "commentCount"}; the comments are appended and the
	// other side's unread counter grows by commentCount. 0 when no notification has that id.
	public int addMessageComments(String owner, Map<String, Object> request, String dc, String vdc) {
		NotificationDaoImpl dao = dao(dc, vdc);
		// notification_id and commentCount must arrive as Integer; another number type throws
		// ClassCastException, and null throws NullPointerException.
		int id = (Integer) request.get("notification_id");
		NotificationBean notification = dao.findNotificationByKey(id, "SYSTEM");
		if (notification == null)
			return 0;
		int count = (Integer) request.get("commentCount");
		// The sender's comments raise user_count, anyone else's raise owner_count. For example,
		// owner_count 2 plus a non-sender's commentCount 3 gives 5, and user_count is unchanged.
		boolean bySender = owner.equals(notification.getSender());
		synchronized (COMMENTS_LOCK) {
			MessageComments detail = dao.findMessageComments(id);
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("notification_id", id);
			if (detail == null) {
				paramMap.put("comments", request.get("comments").toString());
				paramMap.put("owner_count", bySender ? 0 : count);
				paramMap.put("user_count", bySender ? count : 0);
				return dao.insertMessage(paramMap);
			}
			// Text is joined with no separator; stored null comments count as empty.
			paramMap.put("comments", (detail.getComments() != null ? detail.getComments() : "") + request.get("comments").toString());
			paramMap.put("owner_count", detail.getOwner_count() + (bySender ? 0 : count));
			paramMap.put("user_count", detail.getUser_count() + (bySender ? count : 0));
			return dao.updateMessage(paramMap);
		}
	}

	/**
	 * Each item {"id": notification id, "acknowledgement": APPROVE, REJECT or WAIT}: a report approval
	 * or group approval goes on (ReportApprovalHandler), any other notification records the answer
	 * only. Returns how many notifications were found and acknowledged.
	 */
	public int acknowledgeNotification(List<Map<String, Object>> items, String owner, String dc, String vdc) throws Exception {
		int done = 0;
		ReportApprovalHandler handler = new ReportApprovalHandler();
		for (Map<String, Object> item : items) {
			// Parsing toString accepts any number or numeric string, unlike the casts in
			// addMessageComments.
			int id = Integer.parseInt(item.get("id").toString());
			NotificationBean notification = dao(dc, vdc).findNotificationByKey(id, "SYSTEM");
			// Unknown ids are skipped and not counted.
			if (notification == null)
				continue;
			// An absent acknowledgement becomes the string "null".
			String ack = String.valueOf(item.get("acknowledgement"));
			if ("REPORT_APPROVAL".equals(notification.getNotification_type()))
				handler.acknowledgeReportApproval(id, ack, owner, dc, vdc == null ? dc : vdc);
			else if ("GROUP_APPROVAL".equals(notification.getNotification_type()))
				handler.acknowledgeGroupReportApproval(id, ack, owner, dc, vdc == null ? dc : vdc);
			else
				handler.acknowledgeDynamicMessage(id, ack, owner, dc, vdc == null ? dc : vdc);
			// An exception from the handler ends the loop and propagates; earlier items stay
			// acknowledged.
			done++;
		}
		return done;
	}

	// unread alertCount, messageCount and approvalCount
	public Map<String, Object> getNotificationTypeCount(String owner, String ownerRoles, String dc, String vdc) {
		return dao(dc, vdc).getMessageDetails(owner, ownerRoles);
	}

	// types: comma list of notification types, all types when absent
	public List<NotificationBean> getNotificationsByUserRole(String owner, String ownerRoles, String timeZone, String types,
			String notiFor, String dc, String vdc) {
		return dao(dc, vdc).findNotifications(owner, ownerRoles, timeZone, types);
	}

	/**
	 * The version Maven wrote into version.properties when it built this server.
	 */
	public String readBuildVersion() throws IOException {
		// The file is read on every call. The result is null when the version key is absent, and a
		// missing file throws IOException.
		return PropertiesLoaderUtils.loadProperties(new ClassPathResource("version.properties")).getProperty("version");
	}

	/**
	 * The embed pass: the user and tenant, AES-encrypted (hex) with the embed key (embed.ekey).
	 */
	public String embedEncrypt(String owner, String dc, String vdc) throws GeneralSecurityException {
		// org.json drops a key whose value is null, so a null vdc is left out of the pass.
		return new AesCipher().encrypt(new JSONObject().put("owner", owner).put("dc", dc).put("vdc", vdc).toString(), AppConfig.EmbedKey);
	}
}
