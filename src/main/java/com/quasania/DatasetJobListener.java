/*
 * Quartz job listener that acts only after a dataset job ends with an exception. It notifies the
 * request's user of the failure. Depending on updateJobMapFlag, it then either closes the
 * recurring request or re-stores the job pointing at the next request id. If tries remain, it
 * schedules a new CacheDatasetJob retry with a fresh listener of this class; otherwise it marks
 * the request FAILED, notifies the user, and triggers the fail chain.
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

public class DatasetJobListener implements JobListener {
	/**
	 * Returned by getName; Quartz identifies listeners by this name.
	 */
	public static final String LISTENER_NAME = "DatasetJobListener";

	@Override
	public String getName() {
		return LISTENER_NAME;
	}

	/**
	 * Nothing is done before execution or on a veto; only completion is handled.
	 */
	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		
		// A successful run (null exception) leaves everything untouched.
		if( jobException != null ) {
			Map<String, Object> jobData = context.getJobDetail().getJobDataMap().getWrappedMap();
			String dataCenter = jobData.containsKey("dc")?jobData.get("dc").toString():"Default";
			String virtualDc = jobData.containsKey("vdc")?jobData.get("vdc").toString():"Default";
			String dsName = jobData.containsKey("dsname") && jobData.get("dsname") != null ? jobData.get("dsname").toString() : null;
			NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDc);					
			// dsgroup must hold a Boolean when present; it defaults to false.
			Boolean groupDataset = jobData.containsKey("dsgroup") ?(Boolean) jobData.get("dsgroup"): false;
			RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDc);
			Request request = requestDao.findRequestById((Integer)jobData.get("requestId"),"SYSTEM");
			// forGroupDash is carried into the retry only when dsgroup is true.
			Map<String,Object> forGroupDash = jobData.containsKey("forGroupDash") && jobData.get("forGroupDash") != null ? (Map<String,Object>)jobData.get("forGroupDash") : null;
			
			NotificationBean notificationBean = new NotificationBean(request.getUserName(), "USER", "Fail to execute the dataset with id:"+request.getFileId()+" in format:"+request.getOutput_format(), "INFORMATIVE", Calendar.getInstance().getTime());
			notificationDao.insertNotification(notificationBean);
			/* Update the job data in the database */
			if( jobData.containsKey("updateJobMapFlag") ) {
				// Flag 1 closes the recurring request: status COMPLETED, no next run, and last run
				// set to this request's start date.
				if( ((Integer)jobData.get("updateJobMapFlag")).intValue() == 1 ) {
					RecurringRequest result = requestDao.findRecurringRequest(request.getRecurringId(),"SYSTEM");
					result.setStatus("COMPLETED");
					result.setNextRuntime(null);
					result.setRequestId(request.getId());
					result.setLastRunTime(request.getStartDate());
					requestDao.updateRecurringRequest(result);
				} else if( ((Integer)jobData.get("updateJobMapFlag")).intValue() == 2 ){
					try {
						JobDetail jobDetail = context.getJobDetail();
						// Flag 2 points the stored job at nextCreatedId and replaces it in the
						// scheduler (addJob with replace true), so its next firing loads that
						// request.
						jobDetail.getJobDataMap().put("requestId",((Integer)jobData.get("nextCreatedId")).intValue());
						context.getScheduler().addJob(jobDetail, true);					
					} catch (SchedulerException ex) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,	ReportJobListener.class, ex.getMessage(),ex);
						ex.printStackTrace();
					}
				}
			}		
			
			/* Re-schedule the dataset execution */
			if( request.getNo_of_try_runReport() > 0 && request.getTry_frequency_runReport()!= null ) {
				// A retry happens only when tries remain (no_of_try_runReport > 0) and a try
				// frequency is set. The new job is named "ExecuteDataset-" plus the request id, in
				// ExecuteDatasetGroup, starting at addTimeOfDay of that frequency and keeping the
				// same request id.
				Map<String, Object> requestSchedulerMap = new HashMap<>();
				requestSchedulerMap.put("jobName", "ExecuteDataset-"+request.getId());
				requestSchedulerMap.put("jobGroupName", "ExecuteDatasetGroup");
				// A fresh listener is attached, so a failing retry passes through this same
				// handling.
				requestSchedulerMap.put("jobListener", new DatasetJobListener());
				requestSchedulerMap.put("jobClass", CacheDatasetJob.class);
				requestSchedulerMap.put("dsgroup", groupDataset);
				if( groupDataset ) {
					requestSchedulerMap.put("forGroupDash", forGroupDash);
				}
				requestSchedulerMap.put("rightNow", false);
				requestSchedulerMap.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_runReport()));
				requestSchedulerMap.put("reSchedule", true);
				requestSchedulerMap.put("requestId", request.getId());
				requestSchedulerMap.put("dc", dataCenter);
				requestSchedulerMap.put("vdc", virtualDc);
				requestSchedulerMap.put("dsname", dsName);
				RequestScheduler requestScheduler = new RequestScheduler();
				requestScheduler.scheduleJob(requestSchedulerMap);
				
				// The remaining count shown is getNo_of_try_email() minus one, so 3 gives "2 more
				// trials".
				notificationBean = new NotificationBean(request.getUserName(), "USER", "Requested to re-execute the Report " + "reportId:"+request.getFileId() +".You have " +(request.getNo_of_try_email()-1) +" more trials to re-execute the report", "INFORMATIVE", Calendar.getInstance().getTime());
				notificationDao.insertNotification(notificationBean);
			} else {
				// With no retries left, the request and report statuses become FAILED and the end
				// date is saved.
				request.setStatus("FAILED");
				request.setReportStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(request);
				
				/* Notification informing that you don't have more trial to re-execute the report */
				notificationBean = new NotificationBean(request.getUserName(), "USER", "Sorry you have no more trials to re-execute the datasets", "INFORMATIVE", Calendar.getInstance().getTime());
				notificationDao.insertNotification(notificationBean);
				
				/* Check the Next Job Id for the Success or Fail */
				if( request.getOnFailNextJobId() > 0 ) {
					// The fail chain is triggered only on final failure, never when a retry was
					// scheduled.
					RequestService reqService = (RequestService) SpringContextHolder.getBean("r");
					reqService.triggerEvent(request.getUserName(),request.getOnFailNextJobId(), false,dataCenter, virtualDc,dsName);
				}
			}
		}
	}
}
