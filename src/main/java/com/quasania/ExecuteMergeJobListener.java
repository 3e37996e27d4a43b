/*
 * Reacts to a Quartz execute/merge job only after it ended with an exception; the other two
 * callbacks do nothing. It reads the data centre, vdc and dataset name from the job data map and
 * loads the request named by requestId. It then posts a failure notice and, if updateJobMapFlag is
 * set, updates the recurring request or the stored job. Finally it either schedules a delayed
 * retry of the same job with this same listener, or marks the request FAILED and starts its
 * on-fail follow-up job.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;

public class ExecuteMergeJobListener implements JobListener {
	/**
	 * Returned by getName; Quartz uses this name to identify the listener, so every instance
	 * shares it.
	 */
	public static final String listenerName = "ExecuteMergeJobListener";

	@Override
	public String getName() {
		return listenerName;
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {

	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {

	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {

		// Successful runs fall through untouched; all handling below happens only when the job
		// threw.
		if (jobException != null) {

			Map<String, Object> jobDataMap = context.getJobDetail().getJobDataMap().getWrappedMap();

			// Absent dc or vdc keys fall back to "Default", and dsname becomes null when absent or
			// null, so the DAOs and any rescheduled job get a complete set of keys.
			String dc = jobDataMap.containsKey("dc") ? jobDataMap.get("dc").toString() : "Default";
			String vdc = jobDataMap.containsKey("vdc") ? jobDataMap.get("vdc").toString() : "Default";
			String dsName = (jobDataMap.containsKey("dsname") && jobDataMap.get("dsname") != null)
					? jobDataMap.get("dsname").toString()
					: null;

			NotificationDao2 notificationDao_local = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			RequestRepository requestDao_local = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);

			// requestId must be in the map as an Integer; a missing value fails on unboxing before
			// any notification is written.
			Request request = requestDao_local.findRequestById((Integer) jobDataMap.get("requestId"), "SYSTEM");

			notificationDao_local.insertNotification(new NotificationBean(request.getUserName(), "USER",
					"Fail to execute/merge the report or document " + "reportIds:" + request.getFileId() + " "
							+ "in format:" + request.getOutput_format(),
					"INFORMATIVE", Calendar.getInstance().getTime()));
			// updating the part of recurring request
			if (jobDataMap.containsKey("updateJobMapFlag")) {
				// Flag 1 closes the recurring series: status COMPLETED, no next run time, and this
				// request recorded as the last run.
				if (((int) jobDataMap.get("updateJobMapFlag")) == 1) {
					RecurringRequest recurringRequest = requestDao_local.findRecurringRequest(
							request.getRecurringId(), "SYSTEM");

					recurringRequest.setStatus("COMPLETED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(request.getStartDate());
					requestDao_local.updateRecurringRequest(recurringRequest);
				} else if (((int) jobDataMap.get("updateJobMapFlag")) == 2) {

					// Flag 2 points the stored job at nextCreatedId and re-adds it with replace
					// set to true, so the job's next firing works on the newly created request
					// instead of this one.
					try {
						JobDetail jobDetail = context.getJobDetail();
						jobDetail.getJobDataMap().put("requestId", (int) jobDataMap.get("nextCreatedId"));
						context.getScheduler().addJob(jobDetail, true);
					} catch (SchedulerException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobListener.class, e.getMessage(), e);
						e.printStackTrace();
					}
				}
			}

			// Retries need both a positive try count and a try frequency; the new job is named
			// ExecuteMerge-<id> and starts at the time ConditionUtils.addTimeOfDay derives from
			// that frequency.
			if (request.getNo_of_try_runReport() > 0 && request.getTry_frequency_runReport() != null) {

				Map<String, Object> jobMap = new HashMap<>();
				jobMap.put("jobName", "ExecuteMerge-" + request.getId());
				jobMap.put("jobGroupName", "ExecuteMergeGroup");
				// A fresh listener is attached so a failed retry goes through this same method
				// again.
				jobMap.put("jobListener", new ExecuteMergeJobListener());
				jobMap.put("jobClass", ExecuteMergeJob.class);
				jobMap.put("rightNow", false);
				jobMap.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_runReport()));
				jobMap.put("reSchedule", true);
				jobMap.put("requestId", request.getId());
				jobMap.put("dc", dc);
				jobMap.put("vdc", vdc);
				jobMap.put("dsname", dsName);
				new RequestScheduler().scheduleJob(jobMap);

				// The message reports the stored count minus one, e.g. a count of 3 reads "2 more
				// trials".
				notificationDao_local
						.insertNotification(new NotificationBean(request.getUserName(), "USER",
								"Requested to re-execute and merge the reports/documents/pdf .You have "
										+ (request.getNo_of_try_runReport() - 1)
										+ " more trials to re-execute the task",
								"INFORMATIVE", Calendar.getInstance().getTime()));

			} else {

				// With no retry left, the request is saved as FAILED with an end time before the
				// user is told.
				request.setStatus("FAILED");
				request.setReportStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				requestDao_local.insertRequest(request);
				notificationDao_local.insertNotification(
						new NotificationBean(request.getUserName(), "USER",
								"Sorry you have no more trials to re-execute the task "
										+ "for execute and merge for the requestId:" + request.getId(),
								"INFORMATIVE", Calendar.getInstance().getTime()));

				// A positive on-fail job id chains the next job through the request service from
				// the Spring context.
				if (request.getOnFailNextJobId() > 0) {
					RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
					requestService.triggerEvent(request.getUserName(), request.getOnFailNextJobId(), false, dc, vdc, dsName);
				}
			}

		}

	}
}
