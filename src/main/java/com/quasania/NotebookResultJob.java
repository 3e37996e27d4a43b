/*
 * Records the result of a notebook run from the job data keys status and error. A status other
 * than completed marks the request's NOTEBOOKRUN task FAILED, keeping up to 254 characters of the
 * error, and throws JobExecutionException. A completed status marks the task COMPLETED, notifies
 * the user, and sends the request to approval, to mail or to completion.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NotebookResultJob implements Job {

	/**
	 * Assigned in execute before routeAfterRun uses it.
	 */
	RequestRepository requestDao = null;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap map = context.getJobDetail().getJobDataMap();
		Map<String, Object> dataHash = map.getWrappedMap();
		String dc = dataHash.containsKey("dc") ? dataHash.get("dc").toString() : "Default";
		String vdc = dataHash.containsKey("vdc") ? dataHash.get("vdc").toString() : "Default";
		String dsName = (dataHash.containsKey("dsname") && dataHash.get("dsname") != null)
				? dataHash.get("dsname").toString() : null;
		// requestId must be present as an Integer.
		int reqID = (Integer) dataHash.get("requestId");
		Request currentRequest = null;

		boolean isGroupLast = false;
		String status = null;
		RequestTaskBean task = null;
		requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		currentRequest = requestDao.findRequestById(reqID, "SYSTEM");
		try {
			if (dataHash.containsKey("isGroupLast") && dataHash.get("isGroupLast") != null)
				isGroupLast = (boolean) dataHash.get("isGroupLast");
			if (dataHash.containsKey("status") && dataHash.get("status") != null)
				status = dataHash.get("status").toString();
			// The comparison ignores case, so "Completed" or "COMPLETED" also counts as success.
			if (!status.equalsIgnoreCase("completed")) {
				task = requestDao.findRequestTask(currentRequest.getId(), "NOTEBOOKRUN");
				task.setStatus("FAILED");
				task.setComments("Notebook Failed to Execute.");
				task.setEndTime(Calendar.getInstance().getTime());
				// A missing error stores an empty string; an error longer than 255 characters
				// keeps its first 254.
				task.setErrorLog((dataHash.containsKey("error") && dataHash.get("error") != null)
						? (dataHash.get("error").toString().length() > 255
								? dataHash.get("error").toString().substring(0, 254)
								: dataHash.get("error").toString())
						: "");
				requestDao.updateRequestTask(task);
				throw new JobExecutionException();
			}
			// A request that is not found leaves the task untouched and nothing is routed.
			if (currentRequest != null) {
				task = requestDao.findRequestTask(currentRequest.getId(), "NOTEBOOKRUN");
				task.setStatus("COMPLETED");
				task.setComments("Notebook Executed");
				task.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(task);

				NotificationDao2 notifyDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
				notifyDao.insertNotification(new NotificationBean(currentRequest.getUserName(), "USER",
						"Notebook executed successfully.", "INFORMATIVE", Calendar.getInstance().getTime()));
				routeAfterRun(currentRequest, isGroupLast, dc, vdc, dsName);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, NotebookResultJob.class, e.getMessage(), e);
			if (e instanceof JobExecutionException) {
				throw new JobExecutionException();
			}
		}
	}

	/**
	 * Chooses the next step the same way NotebookJob does; for example, approval 0, group approval
	 * 0, email 1 with 2 tries left schedules Mail-<id> at once and returns false.
	 */
	private boolean routeAfterRun(Request req, boolean isGroupLast, String dc, String vdc, String dsName) {

		if (req.getApprovalRequired() == 1 && req.getNo_of_try_approval() > 0) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("jobName", "Approval-" + req.getId());
			paramsMap.put("jobGroupName", "RequestApprovalGroup");
			paramsMap.put("jobListener", null);
			paramsMap.put("jobClass", RequestApprovalJob.class);
			paramsMap.put("rightNow", true);
			paramsMap.put("startDate", null);
			paramsMap.put("reSchedule", false);
			paramsMap.put("dc", dc);
			paramsMap.put("vdc", vdc);
			paramsMap.put("requestId", req.getId());
			paramsMap.put("isGroupLast", isGroupLast);
			new RequestScheduler().scheduleJob(paramsMap);
			return false;
		} else if ((req.getApprovalRequired() == 0) && (req.getGroupApprovalRequired() == 0)
				&& req.getEmail_required() == 1 && req.getNo_of_try_email() > 0) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("jobName", "Mail-" + req.getId());
			paramsMap.put("jobGroupName", "MailGroup");
			paramsMap.put("jobListener", new MailJobListener());
			paramsMap.put("jobClass", EmailRequestJob.class);
			paramsMap.put("rightNow", true);
			paramsMap.put("startDate", null);
			paramsMap.put("reSchedule", false);
			paramsMap.put("dc", dc);
			paramsMap.put("vdc", vdc);
			paramsMap.put("requestId", req.getId());
			new RequestScheduler().scheduleJob(paramsMap);
			return false;
		} else if ((req.getApprovalRequired() == 0) && (req.getGroupApprovalRequired() == 0)
				&& req.getEmail_required() == 0) {
			req.setStatus("COMPLETED");
			req.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(req);
			if (req.getOnSuccessNextJobId() > 0) {
				((RequestService) SpringContextHolder.getBean("r")).triggerEvent(req.getUserName(),
						req.getOnSuccessNextJobId(), false, dc, vdc, dsName);
			}
			return true;
		}
		return false;
	}

}
