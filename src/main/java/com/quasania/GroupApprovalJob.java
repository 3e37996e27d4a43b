/*
 * Continues a request once its group approval has been acknowledged. It marks the request RUNNING
 * and records a GROUPAPPROVED task entry first as STARTED and then as COMPLETED. In between it
 * removes the group approval retry trigger, stores who approved from the approval notification,
 * and notifies both the approval target and the requester. It then walks every request in the
 * group: each one is either handed to an immediate email job or marked COMPLETED, with its
 * on-success job triggered. If the request id matches nothing, the job ends without effect.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class GroupApprovalJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// requestId must be present as an int-compatible value; a missing entry throws on unboxing
		// before anything else runs.
		int requestId = (int) context.getJobDetail().getJobDataMap().getWrappedMap().get("requestId");

		Map<String, Object> jobDataMap = context.getJobDetail().getJobDataMap().getWrappedMap();

		// Absent dc or vdc keys fall back to "Default" and dsname to null, matching how the other
		// jobs read the same map.
		String dc = jobDataMap.containsKey("dc") ? jobDataMap.get("dc").toString() : "Default";
		String vdc = jobDataMap.containsKey("vdc") ? jobDataMap.get("vdc").toString() : "Default";
		String dsName = (jobDataMap.containsKey("dsname") && jobDataMap.get("dsname") != null)
				? jobDataMap.get("dsname").toString()
				: null;
		
		RequestRepository    requestDao      = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);		
		Request               request              = requestDao.findRequestById(requestId, "SYSTEM");
		
		RequestScheduler scheduler = new RequestScheduler();
		NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);

		// An unknown request id leaves the job with nothing to do and no error.
		if (request != null) {
			request.setStatus("RUNNING");
			requestDao.insertRequest(request);
			// The existing GROUPAPPROVED task supplies the end time and trial count; the new entry
			// uses trial plus one, e.g. 2 becomes 3.
			RequestTaskBean parentRequestTaskBean = requestDao.findRequestTask(request.getId(),
					"GROUPAPPROVED");

			Map<String, Object> dbColumns = new HashMap<>();
			dbColumns.put("startTime", Calendar.getInstance().getTime());
			dbColumns.put("endTime", parentRequestTaskBean.getEndTime());
			dbColumns.put("errorLog", null);
			dbColumns.put("status", "STARTED");
			dbColumns.put("comments", "Got group approval");
			dbColumns.put("trial", parentRequestTaskBean.getTrial() + 1);
			dbColumns.put("name", "GROUPAPPROVED");
			dbColumns.put("groupId", request.getGroupId());

			// The same column map is written again after the notifications with only status,
			// comments and endTime changed, so both writes share trial, name, groupId and
			// startTime.
			requestDao.updateRequestTaskFields(dbColumns);

			// delete the group approval trigger
			if (request.getNo_of_try_groupApproval() > 0)
				scheduler.deleteTrigger("GroupApproval-" + request.getId(), "GroupApproval");

			// The approval notification must exist, since its acknowledging user becomes
			// groupApprovedBy and appears in the requester's message.
			NotificationBean notificationBean = notificationDao
					.findNotificationByKey(request.getGrpApprovalNotificationId(), "SYSTEM");

			// updating request details
			Map<String, Object> requestFields = new HashMap<>();
			requestFields.put("grpApprovalNotificationId", request.getGrpApprovalNotificationId());
			requestFields.put("no_of_try_groupApproval", request.getNo_of_try_groupApproval());
			requestFields.put("groupId", request.getGroupId());
			requestFields.put("groupApprovedBy", notificationBean.getAcknowledgedBy());

			requestDao.updateRequestFields(requestFields);

			String grpMessage = "Request to Group Approval for " + "GROUPID:" + request.getGroupId() + " "
					+ "had been approved.";

			// The approval target is addressed by its own id and entity type, while the requester
			// is always addressed as a USER.
			notificationDao.insertNotification(new NotificationBean(request.getGroupApprovalTo_id(),
					request.getGroupApprovalTo_entity(), grpMessage, "INFORMATIVE",
					Calendar.getInstance().getTime()));

			grpMessage = "Your request to Group Approval for " + "GROUPID:" + request.getGroupId() + " "
					+ "had been approved by " + "USER:" + notificationBean.getAcknowledgedBy();

			notificationDao
					.insertNotification(new NotificationBean(request.getUserName(), "USER", grpMessage,
							"INFORMATIVE", Calendar.getInstance().getTime()));
			dbColumns.put("status", "COMPLETED");
			dbColumns.put("comments", "Group Approved");
			dbColumns.put("endTime", Calendar.getInstance().getTime());
			requestDao.updateRequestTaskFields(dbColumns);

			// A null id list skips the per-request step, so nothing is emailed or completed.
			List<Integer> requestIds = requestDao.findRequestTaskIds(request.getGroupId());

			if (requestIds != null) {
				for (int nextRequestId : requestIds) {
					// Each grouped request is tested on its own email flag.
					Request nextRequest = requestDao.findRequestById(nextRequestId, "SYSTEM");
					// An email flag of 1 schedules Mail-<id> in MailGroup to run right away
					// without rescheduling; completion is then left to the mail job and its
					// listener.
					if (1 == nextRequest.getEmail_required()) { // schedule the
																// request
																// for email
															// if required
						Map<String, Object> jobMap = new HashMap<>();
						jobMap.put("jobName", "Mail-" + nextRequestId);
						jobMap.put("jobGroupName", "MailGroup");
						jobMap.put("jobListener", new MailJobListener());
						jobMap.put("jobClass", EmailRequestJob.class);
						jobMap.put("rightNow", true);
						jobMap.put("startDate", null);
						jobMap.put("reSchedule", false);
						jobMap.put("dc", dc);
						jobMap.put("vdc", vdc);
						jobMap.put("requestId", nextRequestId);
						scheduler.scheduleJob(jobMap);
					} else { // if mail not required updating request
								// status..and schedule the
								// trigger on success of the current request
						request = requestDao.findRequestById(nextRequestId, "SYSTEM");
						request.setStatus("COMPLETED");
						request.setEndDate(Calendar.getInstance().getTime());
						requestDao.insertRequest(request);

						if (request.getOnSuccessNextJobId() > 0) {
							RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
							requestService.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false,
									dc, vdc, dsName);
						}
					}
				}

			}
		}

	}

}
