/*
 * Listens to Quartz jobs and acts only when a job ended with an exception, treating it as a failed
 * report run for the request named by "requestId" in the job data map. It tells the requester
 * about the failure and then applies "updateJobMapFlag": 1 closes the linked recurring request as
 * COMPLETED, 2 points the stored job at the request id in "nextCreatedId". Finally it either
 * schedules another report run with a fresh instance of this listener attached, or marks the
 * request FAILED and fires its on-failure follow-up job.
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

public class ReportFailureJobListener implements JobListener {
	public static final String NAME = "RofJobListener";
	
	public String getName() {
	    return NAME;
	}
	  
	/**
	 * Both before-run and veto callbacks are deliberately empty; only completion is handled.
	 */
	public void jobToBeExecuted(JobExecutionContext context) { }
	  
	public void jobExecutionVetoed(JobExecutionContext context) { }

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		if(jobException!=null){
			JobDataMap jdm = context.getJobDetail().getJobDataMap();
			Map m = jdm.getWrappedMap();
			String dc = m.containsKey("dc") ? m.get("dc").toString() : "Default";
			String vdc = m.containsKey("vdc") ? m.get("vdc").toString() : "Default";
			// dsname stays null unless the key is present with a non-null value; it is passed
			// unchanged to the rerun and to the follow-up trigger.
			String dsname=null;
			if(m.containsKey("dsname")&&m.get("dsname")!=null)
				dsname=m.get("dsname").toString();
			NotificationDao2 nd2 = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			RequestRepository rd = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			Request request = rd.findRequestById((Integer) m.get("requestId"), "SYSTEM");
			
		    nd2.insertNotification(new NotificationBean(request.getUserName(), "USER", "Fail to execute the Report reportId:" + request.getFileId() + " in format:" + request.getOutput_format(), "INFORMATIVE", Calendar.getInstance().getTime()));
		  
		    if(m.containsKey("updateJobMapFlag")){
		    	// Flag values other than 1 and 2 leave both the recurring request and the job
		    	// untouched.
		    	if((Integer)m.get("updateJobMapFlag") == 1){
		    		// The recurring record is closed with no next runtime and its last run set to
		    		// this request's id and start date.
		    		RecurringRequest recurringReq = rd.findRecurringRequest(request .getRecurringId(), "SYSTEM");
			    	recurringReq.setStatus("COMPLETED");
			    	recurringReq.setNextRuntime(null);
			    	recurringReq.setRequestId(request.getId());
					recurringReq.setLastRunTime(request.getStartDate());
					rd.updateRecurringRequest(recurringReq);
		    	}
		    	else if ((Integer)m.get("updateJobMapFlag") == 2){
		    		try {
						JobDetail j = context.getJobDetail();
						// Rewriting the data map and re-adding the job with replace set to true
						// makes the next firing of the stored job load the newly created request
						// instead of this failed one.
						j.getJobDataMap().put("requestId", ((Integer)m.get("nextCreatedId")).intValue());
						context.getScheduler().addJob(j, true);
					} catch (SchedulerException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobListener.class, e.getMessage(), e);
						e.printStackTrace();
					}
		    	}
		    }
			
			Map<String, Object> map=null;
			// A rerun needs both a positive report try count and a frequency; if either is
			// missing, the request is finalised as FAILED.
			if(request.getNo_of_try_runReport() > 0 && request.getTry_frequency_runReport() != null){
				map = new HashMap<String, Object>();
				map.put("jobName", "Report-" + request.getId());
				map.put("jobGroupName", "ReportGroup");
				// A new instance of this listener is attached so that a failed rerun is handled
				// the same way.
				map.put("jobListener", new ReportFailureJobListener());
				map.put("jobClass", ReportExecutionJob4.class);
				map.put("rightNow", false);
				map.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_runReport()));
				map.put("reSchedule", true);
				map.put("dc", dc);
				map.put("vdc", vdc);
				map.put("dsname", dsname);
				map.put("requestId", request.getId());
				RequestScheduler rs=null;
				rs = new RequestScheduler();
				rs.scheduleJob(map);
				
				nd2.insertNotification(new NotificationBean(request.getUserName(), "USER", "Requested to re-execute the Report reportId:" + request.getFileId() + ".You have " + (request.getNo_of_try_email()-1) + " more trials to re-execute the report", "INFORMATIVE", Calendar.getInstance().getTime()));
			}else{
				request.setStatus("FAILED");
				request.setReportStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				// The FAILED status and end date are persisted through insertRequest before the
				// requester is told no trials remain.
				rd.insertRequest(request);
				nd2.insertNotification(new NotificationBean(request.getUserName(), "USER", "Sorry you have no more trials to re-execute the report", "INFORMATIVE", Calendar.getInstance().getTime()));
				
				// chain the job configured to run when this report fails
				if(request.getOnFailNextJobId()>0){
					// The follow-up job is triggered through the Spring bean registered as "r",
					// passing the requester's name, dc, vdc and dsname, with false as the third
					// argument.
					RequestService rds = (RequestService)SpringContextHolder.getBean("r");
					rds.triggerEvent(request.getUserName(), request.getOnFailNextJobId(), false, dc, vdc,dsname);
				}
			}
		}
	}

}
