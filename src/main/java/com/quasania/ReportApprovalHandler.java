/*
 * Records a user's answer to a notification and acts on it. Each acknowledge method first logs the
 * action, loads the notification as SYSTEM, stores the answer, who gave it and when, and marks it
 * read. For report and group approvals, the number from countNotifications is then used as a
 * request id. APPROVE saves a run-now TimeScheduler entry for that request, REJECT marks the
 * approval task and the request, or every request of the group, FAILED, and WAIT or any other
 * answer changes nothing more.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * This class will responsible for the Notification for report approval and group report approval
 * 
 * 
 */

public class ReportApprovalHandler {

	/**
	 * Holds no state; each call builds its own DAOs from the domain and vdc.
	 */
	public ReportApprovalHandler() {
	}

	/*
	 * This will receive approve or reject report after approval
	 */

	public void acknowledgeReportApproval(int notificationId, String ack, String username, String domain, String vdc)
			throws Exception {
		// The notification must exist for this id: it is read and updated with no null branch,
		// unlike the group variant.
		AppLogger.logUserAction(username, "Acknowledge Report approval " + notificationId, domain, vdc,
				"APPROVAL", null);
		NotificationDao2 dao = DaoFactory.getNotificationDao(AppConfig.DATABASE, domain, vdc);
		NotificationBean bean = dao.findNotificationByKey(notificationId, "SYSTEM");
		// UPDATING NOTIFICATION BEAN VALUE WITH ACK WHETHER THE REPORT IS
		// APPRVOED OR NOT AND USER NAME WHO PERFORMED
		bean.setAcknowledgement(ack);
		bean.setAcknowledgedBy(username);
		bean.setAcknowledgedOn(Calendar.getInstance().getTime());
		bean.setReadStatus(1);
		// UPDATING BACK TO NOTIFICATION
		dao.updateNotification(bean);
		// Zero means no request is linked, so neither APPROVE nor REJECT acts.
		int requestID = dao.countNotifications(notificationId);
		// CHECKING IF THE REPORT IS APPROVED OR REJECTED
		if ("APPROVE".equals(ack) && requestID != 0) {
			// Creating One time schedule
			Map<String, Object> prop = new HashMap<String, Object>();
			// These properties become the schedule's JSON job data; rightNow true with no start
			// date asks for an immediate single run, and requestId, dc and vdc are the same keys
			// PurgeJob reads from its job data.
			prop.put("jobName", "Approved-" + notificationId);
			prop.put("jobGroupName", "ReportApprovedGroup");
			prop.put("jobListener", null);
			prop.put("rightNow", true);
			prop.put("startDate", null);
			prop.put("reSchedule", false);
			prop.put("requestId", requestID);
			prop.put("dc", domain);
			prop.put("vdc", vdc);
			// Saved with status IN_PROGRESS and type RIGHT_NOW; the name repeats jobName, e.g.
			// Approved-42 for notification 42, and the last argument links the notification id.
			TimeScheduler scheduler = new TimeScheduler(null, Calendar.getInstance().getTime(), null, null, null, null,
					new JSONObject(prop).toString(), "IN_PROGRESS",
					"RIGHT_NOW", "Approved-" + notificationId, notificationId);
			TimeSchedulerDao scheduledao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, domain,
					vdc);
			scheduledao.saveScheduler(scheduler);
		} else if ("REJECT".equals(ack) && requestID != 0) {
			// MARKING THE REQUEST AS FAILED
			RequestRepository requestdao = DaoFactory.getRequestDao(AppConfig.DATABASE, domain,
					vdc);
			// The REPORTAPPROVED task ends FAILED with the rejecting user in its error log; the
			// notification's comments, when present, follow on a new line.
			RequestTaskBean task = requestdao.findRequestTask(requestID, "REPORTAPPROVED");
			task.setEndTime(Calendar.getInstance().getTime());
			task.setComments("Report rejected");
			task.setStatus("FAILED");
			String errormsg = "USER:" + username + " rejected the report for approval.";
			if (bean.getComments() != null) {
				errormsg += "\nComments:" + bean.getComments();
			}
			task.setErrorLog(errormsg);
			requestdao.updateRequestTask(task);
			// The request is fetched after the task update and saved through insertRequest, the
			// same call PurgeJob uses to store status changes.
			Request request = requestdao.findRequestById(requestID, "SYSTEM");
			request.setStatus("FAILED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestdao.insertRequest(request);
		} else if ("WAIT".equals(ack)) {
			// NO NEED TO REEXECUTE JOB
		}
	}

	/**
	 * Same flow as a single report approval, but for a group; a missing notification makes the
	 * whole call a no-op.
	 */
	public void acknowledgeGroupReportApproval(int notificationId, String ack, String username, String domain,
			String vdc) throws Exception {
		AppLogger.logUserAction(username, "Acknowledge group report approval " + notificationId, domain, vdc,
				"APPROVAL", null);
		NotificationDao2 dao = DaoFactory.getNotificationDao(AppConfig.DATABASE, domain, vdc);
		NotificationBean bean = dao.findNotificationByKey(notificationId, "SYSTEM");
		if (bean != null) {
			bean.setAcknowledgement(ack);
			bean.setAcknowledgedBy(username);
			bean.setAcknowledgedOn(Calendar.getInstance().getTime());
			bean.setReadStatus(1);
			dao.updateNotification(bean);
			int requestID = dao.countNotifications(notificationId);
			// Approval schedules one run for the request id under the GroupApproved job group.
			if ("APPROVE".equals(ack) && requestID != 0) {
				// Creating One time schedule
				Map<String, Object> prop = new HashMap<String, Object>();
				prop.put("jobName", "GroupApproved-" + notificationId);
				prop.put("jobGroupName", "GroupApproved");
				prop.put("jobListener", null);
				prop.put("rightNow", true);
				prop.put("startDate", null);
				prop.put("reSchedule", false);
				prop.put("requestId", requestID);
				prop.put("dc", domain);
				prop.put("vdc", vdc);
				TimeScheduler scheduler = new TimeScheduler(null, Calendar.getInstance().getTime(), null, null, null,
						null, new JSONObject(prop).toString(), "IN_PROGRESS",
						"RIGHT_NOW", "GroupApproved-" + notificationId, notificationId);
				TimeSchedulerDao schdao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, domain,
						vdc);
				schdao.saveScheduler(scheduler);
			} else if ("REJECT".equals(ack) && requestID != 0) {
				RequestRepository requestdao = DaoFactory.getRequestDao(AppConfig.DATABASE, domain,
						vdc);
				Request request = requestdao.findRequestById(requestID, "SYSTEM");
				RequestTaskBean task = requestdao.findRequestTask(requestID, "GROUPAPPROVED");
				// Task changes go through a map rather than the task bean: it carries the task
				// name and the group id alongside the new values, with the start time and trial
				// count copied unchanged from the loaded task.
				Map<String, Object> prop = new HashMap<String, Object>();
				prop.put("startTime", task.getStartTime());
				prop.put("endTime", Calendar.getInstance().getTime());
				String errormsg = "USER:" + username + " rejected the request for GROUP APPROVAL";
				if (bean.getComments() != null)
					errormsg += "\nComments:" + bean.getComments();
				prop.put("errorLog", errormsg);
				prop.put("status", "FAILED");
				prop.put("comments", "Rejected group approval");
				prop.put("trial", task.getTrial());
				prop.put("name", "GROUPAPPROVED");
				prop.put("groupId", request.getGroupId());
				requestdao.updateRequestTaskFields(prop);
				// every request of the group fails, as its GROUPAPPROVED task did
				for (int id : requestdao.findRequestTaskIds(request.getGroupId())) {
					request = requestdao.findRequestById(id, "SYSTEM");
					request.setStatus("FAILED");
					request.setEndDate(Calendar.getInstance().getTime());
					requestdao.insertRequest(request);
				}
			} else if ("WAIT".equals(ack)) {
				// NO NEED TO REEXECUTE JOB
			}
		}
	}

	/*
	 * This will handle the acknowledgement of the dynamic message
	 */

	public void acknowledgeDynamicMessage(int notificationId, String ack, String username, String domain, String vdc)
			throws Exception {
		// Dynamic messages only record the answer; no request or schedule is touched, whatever ack
		// says.
		AppLogger.logUserAction(username, "Acknowledge dynamic message " + notificationId, domain, vdc,
				"APPROVAL", null);
		NotificationDao2 dao = DaoFactory.getNotificationDao(AppConfig.DATABASE, domain, vdc);
		NotificationBean bean = dao.findNotificationByKey(notificationId, "SYSTEM");
		// UPDATING NOTIFICATION BEAN VALUE WITH ACK WHETHER THE REPORT IS
		// APPRVOED OR NOT AND USER NAME WHO PERFORMED
		bean.setAcknowledgement(ack);
		bean.setAcknowledgedBy(username);
		bean.setAcknowledgedOn(Calendar.getInstance().getTime());
		bean.setReadStatus(1);
		// UPDATING BACK TO NOTIFICATION
		dao.updateNotification(bean);
	}

}
