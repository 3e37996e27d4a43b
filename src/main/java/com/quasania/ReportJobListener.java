/*
 * Quartz listener that acts only after a failed job run. It notifies the request's owner and
 * updates recurring bookkeeping as the updateJobMapFlag job-data entry directs. It then either
 * schedules a delayed retry of ReportExecutionJob3 or marks the request FAILED and may trigger a
 * follow-up job. The job data supplies dc and vdc, which default to "Default" and select the data
 * store the DAOs use, plus an optional dsname and an Integer requestId.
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

/**
 * This class's instance will be called if we faced/returns any error in job
 * execution
 * 
 * 
 */
public class ReportJobListener implements JobListener {
	/**
	 * Name Quartz uses to match this listener; getName returns it.
	 */
	public static final String LISTENER_NAME = "ReportJobListener";

	public String getName() {
		return LISTENER_NAME;
	}

	public void jobToBeExecuted(JobExecutionContext context) {

	}

	public void jobExecutionVetoed(JobExecutionContext context) {
		
	}

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {

		if (jobException != null) {

			Map<String, Object> jobProperties = context.getJobDetail().getJobDataMap().getWrappedMap();
			String dc= "Default";
			String vdc="Default";
			String dsName=null;
			
			// A key that is present with a null value throws NullPointerException here; only
			// dsname is guarded against null.
			if(jobProperties.containsKey("dc"))dc=jobProperties.get("dc").toString();
			
		    if(jobProperties.containsKey("vdc"))vdc=jobProperties.get("vdc").toString();
			
			if(jobProperties.containsKey("dsname")&&jobProperties.get("dsname")!=null)dsName=jobProperties.get("dsname").toString();
			
			NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE,dc,vdc);
			RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE,dc,vdc);
			Request request = repo.findRequestById((Integer) jobProperties.get("requestId"),"SYSTEM");
			notificationDao.insertNotification(new NotificationBean(
					request.getUserName(), "USER",
					"Fail to execute the Report reportId:" + request.getFileId() + " in format:"
							+ request.getOutput_format(),
					"INFORMATIVE", Calendar.getInstance().getTime()));
			
			if (jobProperties.containsKey("updateJobMapFlag")) {

				// whenever a report is executed and it is a recurring one
				// we will update the status and nextruntime here only
				if (((Integer) jobProperties.get("updateJobMapFlag")) == 1) {

					// Flag 1 closes the recurring series: status COMPLETED, no next run time, and
					// this request recorded as its last run.
					RecurringRequest rr = repo
							.findRecurringRequest(request.getRecurringId(),"SYSTEM");
					rr.setStatus("COMPLETED");
					rr.setNextRuntime(null);
					rr.setRequestId(request.getId());
					rr.setLastRunTime(request.getStartDate());
					repo.updateRecurringRequest(rr);
				}

				else if (((Integer) jobProperties.get("updateJobMapFlag")) == 2) {
					// Flag 2 stores the job again with replace set and its requestId changed to
					// nextCreatedId, so the next firing handles the request already created for
					// it. Scheduler errors are only logged.
					try {
						JobDetail j = context.getJobDetail();
						j.getJobDataMap().put(
								"requestId",
								((Integer) jobProperties
										.get("nextCreatedId")).intValue());
						context.getScheduler().addJob(j, true);
					} catch (SchedulerException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
								ReportJobListener.class, e.getMessage(), e);
						e.printStackTrace();
					}
				}

			}

			// A retry needs a positive try count and a retry interval. A one-shot job Report-<id>
			// in ReportGroup then starts after that interval, with a fresh listener and the same
			// dc, vdc and dsname. With 3 tries left, the message says 2 more remain.
			if (request.getNo_of_try_runReport() > 0 && request.getTry_frequency_runReport()!=null) {

				Map<String, Object> m = new HashMap<String, Object>();
				m.put("jobName", "Report-"+request.getId());
				m.put("jobGroupName", "ReportGroup");
				m.put("jobListener", new ReportJobListener());
				m.put("jobClass",ReportExecutionJob3.class);
				m.put("rightNow",false);
				m.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_runReport()));
				m.put("reSchedule", true);
				m.put("requestId", request.getId());
				m.put("dc", dc);
				m.put("vdc", vdc);
				m.put("dsname", dsName);

				RequestScheduler instance = new RequestScheduler();
				instance.scheduleJob(m);

				notificationDao.insertNotification(new NotificationBean(
								request.getUserName(),
						"USER","Requested to re-execute the Report reportId:"
								+ request.getFileId()+ ".You have " + (request.getNo_of_try_runReport() - 1) + " more trials to re-execute the report", "INFORMATIVE", Calendar
								.getInstance().getTime()));

			}

			else {
				// Otherwise the request is saved as FAILED with the current end time. A positive
				// onFailNextJobId then fires that job through the Spring bean "r", passing false.
				request.setStatus("FAILED");
				request.setReportStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				repo.insertRequest(request);
				notificationDao.insertNotification(new NotificationBean(
						request.getUserName(), "USER",
						"Sorry you have no more trials to re-execute the report",
						"INFORMATIVE", Calendar.getInstance().getTime()));
				
				if(request.getOnFailNextJobId()>0){
					RequestService service=(RequestService)SpringContextHolder.getBean("r");
					service.triggerEvent(request.getUserName(),request.getOnFailNextJobId(),false,dc,vdc,dsName);
				}
				
			}
		}
	}
}
