/*
 * Handles the end of a NotebookJob run, acting only when the run threw. It reloads the request
 * from the dc and vdc repositories and notifies the user of the failure. It then applies
 * updateJobMapFlag from the job data, closing the series or re-storing the job with the
 * successor's requestId. Finally it either schedules a delayed retry of the same request or, when
 * no attempts remain, marks the request FAILED and triggers any on-fail job.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;

public class NotebookJobListener implements JobListener {

	/**
	 * Quartz identifies the listener by this name, which matches the one added to retry jobs
	 * below.
	 */
	public final static String LISTENER_NAME = "NotebookJobListener";

	@Override
	public String getName() {
		return LISTENER_NAME;
	}

	/**
	 * No action is needed before the job runs.
	 */
	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
	}

	/**
	 * No action is needed when a run is vetoed.
	 */
	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		// Runs that succeed are ignored; only a thrown JobExecutionException starts failure
		// handling.
		if (jobException != null) {
			String dsName = null;
			JobDataMap map = context.getJobDetail().getJobDataMap();
			Map<String, Object> dataHash = map.getWrappedMap();
			String dc = dataHash.containsKey("dc") ? dataHash.get("dc").toString() : "Default";
			String vdc = dataHash.containsKey("vdc") ? dataHash.get("vdc").toString() : "Default";
			dsName = (dataHash.containsKey("dsname") && dataHash.get("dsname") != null)
					? dataHash.get("dsname").toString() : null;
			NotificationDao2 notifyDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			Request req = requestDao.findRequestById((Integer) dataHash.get("requestId"), "SYSTEM");
			notifyDao.insertNotification(new NotificationBean(req.getUserName(), "USER",
					"Fail to execute the Notebook notebookId:" + req.getFileId() + " in format:"
							+ req.getOutput_format(),
					"INFORMATIVE", Calendar.getInstance().getTime()));
			// The flag is present only when the failed run had reached the recurring step.
			if (dataHash.containsKey("updateJobMapFlag")) {
				if (((Integer) dataHash.get("updateJobMapFlag")).intValue() == 1) {
					RecurringRequest recurRequest = requestDao.findRecurringRequest(req.getRecurringId(), "SYSTEM");
					recurRequest.setStatus("COMPLETED");
					recurRequest.setNextRuntime(null);
					recurRequest.setRequestId(req.getId());
					recurRequest.setLastRunTime(req.getStartDate());
					requestDao.updateRecurringRequest(recurRequest);
				} else if (((Integer) dataHash.get("updateJobMapFlag")).intValue() == 2) {
					try {
						JobDetail jobDetail = context.getJobDetail();
						jobDetail.getJobDataMap().put("requestId",
								((Integer) dataHash.get("nextCreatedId")).intValue());
						// Replaces the stored job detail (replace=true) so its requestId now names
						// the successor created during the failed run.
						context.getScheduler().addJob(jobDetail, true);
					} catch (SchedulerException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobListener.class, e.getMessage(), e);
						e.printStackTrace();
					}
				}
			}

			// A retry needs attempts left and a retry frequency; the new job starts at the time
			// addTimeOfDay derives from that frequency.
			if ((req.getNo_of_try_runReport() > 0 && req.getTry_frequency_runReport() != null)) {
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("jobName", "Notebook-" + req.getId());
				paramsMap.put("jobGroupName", "NotebookGroup");
				paramsMap.put("jobListener", new NotebookJobListener());
				paramsMap.put("jobClass", NotebookJob.class);
				paramsMap.put("rightNow", false);
				paramsMap.put("startDate", ConditionUtils.addTimeOfDay(req.getTry_frequency_runReport()));
				// Retries reuse the Notebook-<id> name with reSchedule true and carry dsname so a
				// later chain step keeps it.
				paramsMap.put("reSchedule", true);
				paramsMap.put("requestId", req.getId());
				paramsMap.put("dc", dc);
				paramsMap.put("vdc", vdc);
				paramsMap.put("dsname", dsName);
				new RequestScheduler().scheduleJob(paramsMap);
				notifyDao.insertNotification(new NotificationBean(req.getUserName(), "USER",
						"Requested to re-execute the Notebook notebookId:" + req.getFileId() + ".You have "
								+ (req.getNo_of_try_email() - 1) + " more trials to re-execute the Notebook",
						"INFORMATIVE", Calendar.getInstance().getTime()));
			} else {
				// With no attempts left, both status fields become FAILED, and the on-fail job
				// runs when its id is above 0.
				req.setStatus("FAILED");
				req.setReportStatus("FAILED");
				req.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(req);
				notifyDao.insertNotification(new NotificationBean(req.getUserName(), "USER",
						"Sorry you have no more trials to re-execute the Notebook", "INFORMATIVE",
						Calendar.getInstance().getTime()));
				if (req.getOnFailNextJobId() > 0) {
					((RequestService) SpringContextHolder.getBean("r")).triggerEvent(req.getUserName(),
							req.getOnFailNextJobId(), false, dc, vdc, dsName);
				}
			}
		}
	}

}
