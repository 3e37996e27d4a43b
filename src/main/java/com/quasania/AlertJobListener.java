/*
 * Handles failed runs of a Quartz alert job. It reads the data center, vdc, dataset name and
 * request id from the job's data map, loads that request, and notifies its user of the failure. An
 * updateJobMapFlag of 1 closes the linked recurring request, and 2 repoints the stored job at the
 * next created request. It then either schedules a retry alert job that carries the same context
 * through RequestScheduler, or marks the request failed and may trigger its on-fail follow-up job.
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

public class AlertJobListener implements JobListener {

	public static final String LISTENER_NAME = "ALertJobListener";

	@Override
	public String getName() {
		return LISTENER_NAME;
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
	}

	/**
	 * Whenever a alert job fails do the below code
	 */
	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		// A null exception means the run succeeded, so successful runs (like vetoes) change
		// nothing here.
		if (jobException != null) {
			Map<String,Object> data = context.getJobDetail().getJobDataMap().getWrappedMap();
			// Only a missing key falls back to "Default"; this data center and vdc choose both
			// DAOs below and are passed on to any retry or follow-up job.
			String dataCenterName=(data.containsKey("dc"))?data.get("dc").toString():"Default";
			String vdcName=(data.containsKey("vdc"))?data.get("vdc").toString():"Default";
			String datasetName=(data.containsKey("dsname") && data.get("dsname")!=null)?data.get("dsname").toString():null;
			NotificationDao2 nDao=DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenterName,vdcName);
			RequestRepository r = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenterName,vdcName);
			// requestId must be present as an Integer, and the lookup is made as "SYSTEM".
			Request request=r.findRequestById((Integer)data.get("requestId"), "SYSTEM");
			nDao.insertNotification(new NotificationBean(request.getUserName(), "USER","Fail to execute the alerts with id:"+request.getFileId()+" in format:"+request.getOutput_format(), "INFORMATIVE", Calendar.getInstance().getTime()));
			if(data.containsKey("updateJobMapFlag")){
				// Any flag value other than 1 or 2 leaves both the job and the recurring request
				// untouched.
				if((int)data.get("updateJobMapFlag")==1){
					RecurringRequest recurringRequest = r.findRecurringRequest(request.getRecurringId(), "SYSTEM");
					recurringRequest.setStatus("SATISFIED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(request.getStartDate());
					r.updateRecurringRequest(recurringRequest);
				}else if((int)data.get("updateJobMapFlag")==2){
						try {
							JobDetail jobDetail = context.getJobDetail();
							jobDetail.getJobDataMap().put("requestId", (int)data.get("nextCreatedId"));
							// Re-adding the job with its updated data map makes later firings load
							// nextCreatedId instead of the failed request; a scheduler error is
							// only logged, and the retry logic below still runs.
							context.getScheduler().addJob(jobDetail, true);
						} catch (SchedulerException e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobListener.class, e.getMessage(), e);
							e.printStackTrace();
						}
					
				}
			}
			// A retry needs both a positive try count and a frequency; for example, a count of 0
			// falls through to the final failure path.
			if(request.getNo_of_try_runReport()>0 && request.getTry_frequency_runReport()!=null){
				Map<String, Object> afterTen=new HashMap<String, Object>();
				afterTen.put("jobName", "Alert-" + request.getId());
				afterTen.put("jobGroupName", "AlertGroup");
				// A fresh listener is attached so that a failed retry comes back through this
				// method.
				afterTen.put("jobListener", new AlertJobListener());
				afterTen.put("jobClass", AlertJob2.class);
				afterTen.put("rightNow", false);
				afterTen.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_runReport()));
				afterTen.put("reSchedule", true);
				afterTen.put("requestId", request.getId());
				afterTen.put("dc", dataCenterName);
				afterTen.put("vdc", vdcName);
				afterTen.put("dsname", datasetName);
				new RequestScheduler().scheduleJob(afterTen);
				nDao.insertNotification(new NotificationBean(request.getUserName(), "USER","Requested to re-execute the Alert alertId:"+request.getFileId()+".You have "+(request.getNo_of_try_email()-1)+" more trials to re-execute the alert", "INFORMATIVE", Calendar.getInstance().getTime()));
			}else{
				// The request is saved with status and report status FAILED and the current time
				// as end date before the user is told no trials remain.
				request.setStatus("FAILED");
				request.setReportStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				r.insertRequest(request);
				nDao.insertNotification(new NotificationBean(request.getUserName(), "USER","Sorry you have no more trials to re-execute the Alerts", "INFORMATIVE", Calendar.getInstance().getTime()));
				if(request.getOnFailNextJobId()>0){
					((RequestService)SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(), request.getOnFailNextJobId(), false, dataCenterName, vdcName, datasetName);
				}
			}
		}
	}
}
