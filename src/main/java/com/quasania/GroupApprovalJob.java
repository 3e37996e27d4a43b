package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs once a group approval has been acknowledged. It marks the request RUNNING, records the
 * GROUPAPPROVED task, notifies both sides, and then emails or completes every request in the
 * group.
 */
public class GroupApprovalJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The data map must contain requestId as an int.
		int requestId = (int) context.getJobDetail().getJobDataMap().getWrappedMap().get("requestId");

		Map<String, Object> jobDataMap = context.getJobDetail().getJobDataMap().getWrappedMap();

		String dc = jobDataMap.containsKey("dc") ? jobDataMap.get("dc").toString() : "Default";
		String vdc = jobDataMap.containsKey("vdc") ? jobDataMap.get("vdc").toString() : "Default";
		String dsName = (jobDataMap.containsKey("dsname") && jobDataMap.get("dsname") != null)
				? jobDataMap.get("dsname").toString()
				: null;
		
		RequestRepository    requestDao_local      = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);		
		Request               request              = requestDao_local.findRequestById(requestId, "SYSTEM");
		
		RequestScheduler scheduler = new RequestScheduler();
		NotificationDao2 notificationDao_local = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);

		// An unknown request id leaves everything unchanged.
		if (request != null) {
			request.setStatus("RUNNING");
			requestDao_local.insertRequest(request);
			RequestTaskBean parentRequestTaskBean = requestDao_local.findRequestTask(request.getId(),
					"GROUPAPPROVED");

			Map<String, Object> dbcolums = new HashMap<>();
			dbcolums.put("startTime", Calendar.getInstance().getTime());
			dbcolums.put("endTime", parentRequestTaskBean.getEndTime());
			dbcolums.put("errorLog", null);
			dbcolums.put("status", "STARTED");
			dbcolums.put("comments", "Got group approval");
			// The trial counter continues from the stored task, so a stored trial of 2 is written
			// as 3.
			dbcolums.put("trial", parentRequestTaskBean.getTrial() + 1);
			dbcolums.put("name", "GROUPAPPROVED");
			dbcolums.put("groupId", request.getGroupId());

			// This map is reused below. The same task is first written as STARTED and later
			// rewritten as COMPLETED with a new endTime.
			requestDao_local.updateRequestTaskFields(dbcolums);

			// delete the group approval trigger
			if (request.getNo_of_try_groupApproval() > 0)
				scheduler.deleteTrigger("GroupApproval-" + request.getId(), "GroupApproval");

			// The approval notification records who acknowledged it. That name goes into the
			// request fields and into the requester's message.
			NotificationBean notificationBean_local = notificationDao_local
					.findNotificationByKey(request.getGrpApprovalNotificationId(), "SYSTEM");

			// updating request details
			Map<String, Object> requestFields = new HashMap<>();
			requestFields.put("grpApprovalNotificationId", request.getGrpApprovalNotificationId());
			requestFields.put("no_of_try_groupApproval", request.getNo_of_try_groupApproval());
			requestFields.put("groupId", request.getGroupId());
			requestFields.put("groupApprovedBy", notificationBean_local.getAcknowledgedBy());

			requestDao_local.updateRequestFields(requestFields);

			String grpMessage = "Request to Group Approval for " + "GROUPID:" + request.getGroupId() + " "
					+ "had been approved.";

			notificationDao_local.insertNotification(new NotificationBean(request.getGroupApprovalTo_id(),
					request.getGroupApprovalTo_entity(), grpMessage, "INFORMATIVE",
					Calendar.getInstance().getTime()));

			grpMessage = "Your request to Group Approval for " + "GROUPID:" + request.getGroupId() + " "
					+ "had been approved by " + "USER:" + notificationBean_local.getAcknowledgedBy();

			notificationDao_local
					.insertNotification(new NotificationBean(request.getUserName(), "USER", grpMessage,
							"INFORMATIVE", Calendar.getInstance().getTime()));
			// Only status, comments and endTime change, so the second write keeps the original
			// startTime and trial.
			dbcolums.put("status", "COMPLETED");
			dbcolums.put("comments", "Group Approved");
			dbcolums.put("endTime", Calendar.getInstance().getTime());
			requestDao_local.updateRequestTaskFields(dbcolums);

			// A null list means the group has no further requests, and nothing more is scheduled.
			List<Integer> requestIds_local = requestDao_local.findRequestTaskIds(request.getGroupId());

			if (requestIds_local != null) {
				for (int nextRequestId : requestIds_local) {
					// Each grouped request is tested on its own email flag.
					Request nextRequest = requestDao_local.findRequestById(nextRequestId, "SYSTEM");
					if (1 == nextRequest.getEmail_required()) { // schedule the
																// request
																// for email
															// if required
						Map<String, Object> jobMap_local = new HashMap<>();
						// The mail job runs immediately and is never rescheduled.
						jobMap_local.put("jobName", "Mail-" + nextRequestId);
						jobMap_local.put("jobGroupName", "MailGroup");
						jobMap_local.put("jobListener", new MailJobListener());
						jobMap_local.put("jobClass", EmailRequestJob.class);
						jobMap_local.put("rightNow", true);
						jobMap_local.put("startDate", null);
						jobMap_local.put("reSchedule", false);
						jobMap_local.put("dc", dc);
						jobMap_local.put("vdc", vdc);
						jobMap_local.put("requestId", nextRequestId);
						scheduler.scheduleJob(jobMap_local);
					} else { // if mail not required updating request
								// status..and schedule the
								// trigger on success of the current request
						request = requestDao_local.findRequestById(nextRequestId, "SYSTEM");
						request.setStatus("COMPLETED");
						request.setEndDate(Calendar.getInstance().getTime());
						requestDao_local.insertRequest(request);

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
