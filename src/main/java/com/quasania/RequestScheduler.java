/*
 * Turns stored requests into Quartz jobs and keeps each request record and its per-step task rows
 * in step with that scheduling. scheduleJob builds a trigger from a job map. The map's frequency
 * selects the kind: rightNow, Once, an Advanced cron pattern, or a Recurring cron built by
 * recurringCron. scheduleJob then registers an optional listener and either reschedules the
 * existing job or creates a new one whose JobDataMap carries the rest of the map. scheduleRequest
 * and scheduleRequests load a request through DaoFactory, reset its retry counters and approval
 * fields through the reset helpers, and save it. Then scheduleRequest calls scheduleJob, while
 * scheduleRequests stores a TimeScheduler row holding the map as JSON. createRequestTasks writes a
 * request's task list, loadRequestMap and prepareRequestCopy turn a request into a map for a new
 * copy, and onRecurringJobFired creates the next request of a recurring series.
 */
package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

public class RequestScheduler {
	
	/*
	 * method to schedule a job 
	 */
	@SuppressWarnings("unchecked")
	public Date scheduleJob(Map<String, Object> jobMap) {
		// Every exception in the block is caught and logged, so a null return is the only sign to
		// the caller that scheduling failed.
		Date retriggedDate = null;
		try { 
			Scheduler scheduler = SpringContextHolder.getScheduleFactory().getScheduler();
			// The map must hold jobName and jobGroupName, or toString throws and the method
			// returns null. The schedule type comes from frequency when that key exists, even with
			// a null value, which then throws. Otherwise the rightNow flag is unboxed, so a map
			// with neither key also throws.
			JobKey key = new JobKey(jobMap.get("jobName").toString(), jobMap.get("jobGroupName").toString());
			//check freqeuency 
			String schedType = jobMap.containsKey("frequency")? jobMap.get("frequency").toString() :  (boolean)jobMap.get("rightNow")? "rightNow" : "Once";
			//define the trigger
			Trigger trigger = null;
			
			// Stays null for rightNow and Once; only the Advanced and Recurring branches fill it,
			// and only those branches build a cron trigger below.
			String cronPattern = null;
			
			// Both simple triggers set no repeat count, so Quartz's default of zero repeats
			// applies and the one-second interval never comes into play: the job fires once.
			// Fire-now misfire handling runs a late trigger as soon as the scheduler can.
			if ("rightNow".equals(schedType)) {
				// now
				trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString()).startNow()
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(1)
										.withMisfireHandlingInstructionFireNow()).build();
			} else 	if ("Once".equals(schedType)) {
				// just once at a particular time
				trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString()).startAt((Date) jobMap.get("startDate"))
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(1)
										.withMisfireHandlingInstructionFireNow()).build();
			} else if ("Advanced".equals(schedType)) {
				//  advanced at a specific time till cancelled
				cronPattern = jobMap.get("sched_pattern").toString();
				
			} else if ("Recurring".equals(schedType)) {
				// at a specific time unTill cancelled
				cronPattern = recurringCron(jobMap.get("sched_pattern").toString(), (Date) jobMap.get("startDate"));
			}  
			
			// Only the cron types reach this block, and any other frequency string leaves trigger
			// null. The four branches differ only in startAt(validFrom) and endAt(validTo). A
			// missing or null validFrom leaves Quartz's default start of now, and a missing or
			// null validTo lets the cron run until it is unscheduled.
			if("Recurring".equals(schedType) || "Advanced".equals(schedType)){
				if (!jobMap.containsKey("validFrom") || jobMap.get("validFrom") == null ) { 
					if (jobMap.containsKey("validTo") && jobMap.get("validTo") != null ) {
							trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString())
								.withSchedule(
										CronScheduleBuilder.cronSchedule(cronPattern)
										.withMisfireHandlingInstructionFireAndProceed()).endAt((Date) jobMap.get("validTo")).build();
					} else {
						trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString())
								.withSchedule(
										CronScheduleBuilder.cronSchedule(cronPattern)
										.withMisfireHandlingInstructionFireAndProceed()).build();
					}
				} else {
					if (jobMap.containsKey("validTo") && jobMap.get("validTo") != null ) {
						trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString()).startAt((Date) jobMap.get("validFrom"))
								.withSchedule(
										CronScheduleBuilder.cronSchedule(cronPattern)
										.withMisfireHandlingInstructionFireAndProceed()).endAt((Date) jobMap.get("validTo")).build();
					} else {
						trigger = TriggerBuilder.newTrigger().withIdentity(jobMap.get("jobName").toString(),jobMap.get("jobGroupName").toString()).startAt((Date) jobMap.get("validFrom"))
								.withSchedule(
										CronScheduleBuilder.cronSchedule(cronPattern)
										.withMisfireHandlingInstructionFireAndProceed()).build();
					}
				}
			}
			
			//add job listener
			if(jobMap.get("jobListener") != null){
				// The listener is matched by group, so it receives events for every job in
				// jobGroupName, not just this one.
				scheduler.getListenerManager().addJobListener((JobListener)jobMap.get("jobListener"), GroupMatcher.jobGroupEquals(jobMap.get("jobGroupName").toString()));
			}
			
			// When the job already exists, only its trigger is replaced, under a TriggerKey with
			// the same name and group as the job. The existing JobDataMap is left as it was, so
			// new values in jobMap do not reach that job. Quartz returns null here when no trigger
			// with that key was found.
			if(scheduler.checkExists(key)){
				retriggedDate = scheduler.rescheduleJob(new TriggerKey(jobMap.get("jobName").toString(), jobMap.get("jobGroupName").toString()), trigger);
			} else {
				//define the job, pass job data and bind with the trigger
				JobDetail job = JobBuilder.newJob((Class<? extends Job>) jobMap.get("jobClass")).withIdentity(key).build();
				// jobListener and jobClass are removed before the copy into the job's data map, so
				// only plain data travels with the job. This also changes the caller's map.
				jobMap.remove("jobListener");
				jobMap.remove("jobClass");
				job.getJobDataMap().putAll(jobMap); 
				// schedule the job
				retriggedDate = scheduler.scheduleJob(job, trigger);
			}
			// Runs after every schedule or reschedule; Quartz treats start on an already started
			// scheduler as a no-op.
			scheduler.start();
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestScheduler.class,"error while triggering Job", e);
		}
		return retriggedDate;
	}
	
	
	/**
	 * The Quartz cron of a Recurring schedule: the hour and minute of time, on the days the
	 * pattern lists.
	 */
	public static String recurringCron(String days, Date time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// The match is exact, leading comma included. For 09:05 the daily case yields "0 5 9  * *
		// ?" with two spaces. Any other days string goes into the day-of-week field, so "MON,WED"
		// gives "0 5 9 ? * MON,WED". Hour and minute are read in the default time zone.
		if(days.equals(",EveryDay")){
			return "0 " + cal.get(Calendar.MINUTE) + " "+cal.get(Calendar.HOUR_OF_DAY)+" " +" * * ?";
		} else{
			return "0 " + cal.get(Calendar.MINUTE) + " "+cal.get(Calendar.HOUR_OF_DAY)+" ?"+" * " + days;
		}
	}

	/**
	 * Returns -1 when the trigger's next fire time is at or before now, 1 when Quartz removed the
	 * trigger, and 0 when nothing was removed or anything threw.
	 */
	public int deleteTrigger(String jobName,String jobGroupName){
		//this will delete the trigger only if it is not executed
		try {
			
			Scheduler scheduler = SpringContextHolder.getScheduleFactory().getScheduler();
			//check nexttime fire
			Trigger trigger = scheduler.getTrigger(new TriggerKey(jobName,jobGroupName));
			// A missing trigger, or one with no next fire time, makes this line throw a
			// NullPointerException, which the catch turns into a return of 0.
			if(trigger.getNextFireTime().compareTo(Calendar.getInstance().getTime()) <= 0)
				return -1;
			
			if(scheduler.unscheduleJob(new TriggerKey(jobName,jobGroupName)))
				return 1;
			else
				return 0;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestScheduler.class,"error while Deleting Job", e);
			return 0;
		} 
	}
	
	/*
	 * back-end execution 
	 */
	public void createRequestTasks(Request request,String OWNER, String USER_PREFIX){
		// Exactly one execution task is chosen by requestFor, and any unmatched value, including
		// null, falls through to REPORTEXECUTION. Optional steps follow in a fixed order: approval
		// pair, group approval pair, mail. For example, an Archive request with approval and email
		// flags set yields ARCHIVE, REQUESTAPPROVAL, REPORTAPPROVED, MAIL, each NOT STARTED with
		// 0.
		List<RequestTaskBean> taskBeans = new ArrayList<RequestTaskBean>();
		//create task for report execution and another for notification/Mail
			if("ExecuteMerge".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "EXECUTEMERGE", "NOT STARTED", "Task for Report/Documents execution and merging", request.getUserName(), 0));
			else if ("ROFEXECUTION".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "ROFEXECUTION", "NOT STARTED", "Task for Rof execution and cache data", request.getUserName(), 0));
			else if("ExecuteDataset".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "EXECUTEDATASET", "NOT STARTED", "Task for dataset execution and cache data", request.getUserName(), 0));
			else if("Cleaner".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "CLEANER", "NOT STARTED", "Task for cleaning Temp Files and deleting expired notifications", request.getUserName(), 0));
			else if("Archive".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "ARCHIVE", "NOT STARTED", "Task for archiving files", request.getUserName(), 0));
			else if("Purge".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "PURGE", "NOT STARTED", "Task for purging files", request.getUserName(), 0));
			else if("ExecuteAnaDash".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "ANADASHEXECUTION", "NOT STARTED", "Task for executing Analytics/Dashboard files", request.getUserName(), 0));
			else if("ALERTSEXECUTION".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "ALERTSEXECUTION", "NOT STARTED", "Task for executing Alerts files", request.getUserName(), 0));
			else if("NOTEBOOKRUN".equals(request.getRequestFor()))
				taskBeans.add(new RequestTaskBean(request.getId(), "NOTEBOOKRUN", "NOT STARTED", "Task for executing Notebook files", request.getUserName(), 0));
			else
				taskBeans.add(new RequestTaskBean(request.getId(), "REPORTEXECUTION", "NOT STARTED", "Task for Report Execution", request.getUserName(), 0));
			
			// The flags are compared with 1, so any other value, not only 0, skips the approval
			// task pair.
			if(request.getApprovalRequired() == 1){
				taskBeans.add(new RequestTaskBean(request.getId(), "REQUESTAPPROVAL", "NOT STARTED", "Task for Requesting Report Approval", request.getUserName(), 0));
				taskBeans.add(new RequestTaskBean(request.getId(), "REPORTAPPROVED", "NOT STARTED", "Task for Approving Report", request.getUserName(), 0));
			}
			if(request.getGroupApprovalRequired() == 1){
				taskBeans.add(new RequestTaskBean(request.getId(), "REQUESTGROUPAPPROVAL", "NOT STARTED", "Task for Requesting Group Approval", request.getUserName(), 0));
				taskBeans.add(new RequestTaskBean(request.getId(), "GROUPAPPROVED", "NOT STARTED", "Task for Group Approving", request.getUserName(), 0));
			}
			if(request.getEmail_required() == 1){
				//Add the mail task
				taskBeans.add(new RequestTaskBean(request.getId(), "MAIL", "NOT STARTED", "Task for Sending E-mails", request.getUserName(), 0));
			}
			// The whole list goes to the repository in one call, after all tasks are built.
			DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).updateRequestTasks(taskBeans);
	}
	
	/**
	 * Each detail map must carry requestId as an Integer, because of the (int) casts, and a
	 * non-null name; name selects which step of the request is run again.
	 */
	public void scheduleRequests(List<Map<String,Object>> jobDetails,String OWNER, String USER_PREFIX){
		RequestRepository repository = DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER, USER_PREFIX);
		Request request = null;
		String name = null;
		String sendMode = "RIGHT_NOW";
		//check if the scheduler is there
		if(AppConfig.executor == null){
			//initialize
			AppConfig.executor = (ScheduledThreadPoolExecutor) 
			Executors.newScheduledThreadPool(12,new ThreadFactoryBuilder().setDaemon(true).setNameFormat("AIV Scheduler").build());
			// The shared pool on AppConfig is created only when absent and holds 12 daemon
			// threads. The one-second keep-alive plus core thread timeout lets idle threads exit,
			// and remove-on-cancel drops cancelled tasks from the queue.
			AppConfig.executor.setMaximumPoolSize(12);
			AppConfig.executor.setKeepAliveTime(1, TimeUnit.SECONDS);
			AppConfig.executor.setRemoveOnCancelPolicy(true);
			AppConfig.executor.allowCoreThreadTimeOut(true);
		}
		for(Map<String,Object> detail: jobDetails){
			//set the startdate to now and frequency to right now 
			detail.put("frequency", "rightNow");
			detail.put("startDate", null);
			//set as reschedule 
			detail.put("reSchedule", true);
			// OWNER and USER_PREFIX travel inside the map so the job can reach the same
			// repositories later.
			detail.put("dc", OWNER);
			detail.put("vdc", USER_PREFIX);
			request = repository.findRequestById((int) detail.get("requestId"),"SYSTEM");
			request.setStatus("SCHEDULED");
			request.setStartDate(Calendar.getInstance().getTime());
			request.setLast_updated_on(Calendar.getInstance().getTime());
			request.setEndDate(null);
			// The request is saved as SCHEDULED with a fresh start date before the switch. Most
			// cases save it again after their reset helpers change it in memory.
			repository.insertRequest(request);
			name = detail.get("name").toString();
			
			// A name outside these cases leaves only the status update above; no job map or
			// TimeScheduler row is written for it.
			switch(name){
			case "EXECUTEMERGE":
				resetMergeTask(request, OWNER,USER_PREFIX);
				resetApprovalTasks(request, OWNER,USER_PREFIX);
				resetGroupApprovalTasks(request, OWNER,USER_PREFIX);
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "ExecuteMerge-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "ExecuteMergeGroup");
				detail.put("jobListener", new ExecuteMergeJobListener());
				detail.put("jobClass", ExecuteMergeJob.class);
				// The detail map, including the listener and job class just added, is stored as
				// JSON in a TimeScheduler row marked IN_PROGRESS with the RIGHT_NOW send mode.
				TimeScheduler sched = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "ExecuteMerge-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(sched);
				break;
			case "CLEANER":
				detail.put("jobName", "Cleaner-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "CleanerGroup");
				detail.put("jobListener", null);
				detail.put("jobClass", CleanerJob.class);
				TimeScheduler schedule = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "Cleaner-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(schedule);
				break;
			case "REPORTEXECUTION":
				//reset tasks
				resetReportTask(request, OWNER,USER_PREFIX);
				resetApprovalTasks(request, OWNER,USER_PREFIX);
				resetGroupApprovalTasks(request, OWNER,USER_PREFIX);
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "Report-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "ReportGroup");
				detail.put("jobListener", new ReportJobListener());
				detail.put("jobClass", ReportExecutionJob3.class);
				//create new scheduler record
				TimeScheduler scheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "Report-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(scheduler);
				break;
			case "ROFEXECUTION":
				//reset tasks
				resetReportTask(request, OWNER,USER_PREFIX);
				resetApprovalTasks(request, OWNER,USER_PREFIX);
				resetGroupApprovalTasks(request, OWNER,USER_PREFIX);
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "RofReport-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "RofReportGroup");
				detail.put("jobListener", new ReportFailureJobListener());
				detail.put("jobClass", ReportExecutionJob4.class);
				//create new scheduler record
				TimeScheduler tScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "RofReport-"+request.getId(), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(tScheduler);
				break;
			case "REQUESTAPPROVAL":
			case "REPORTAPPROVED":
				//reset approval task
				resetApprovalTasks(request, OWNER,USER_PREFIX);
				resetGroupApprovalTasks(request, OWNER,USER_PREFIX);
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "Approval-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "RequestApprovalGroup");
				detail.put("jobListener", null);
				detail.put("jobClass", RequestApprovalJob.class);
				// isGroupLast is added only when group approval is required; otherwise the key is
				// left as the caller supplied it.
				if(request.getGroupApprovalRequired() == 1){
					detail.put("isGroupLast", true);
				}
				//create new scheduler record
				TimeScheduler rScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "Approval-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(rScheduler);
				break;
			case "REQUESTGROUPAPPROVAL":
			case "GROUPAPPROVED":
				//reset group approval task
				resetGroupApprovalTasks(request, OWNER,USER_PREFIX);
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "GroupApproval-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "GroupApproval");
				detail.put("jobListener", null);
				detail.put("jobClass", GroupApprovalJob4.class);
				//create new scheduler record
				TimeScheduler gScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "GroupApproval-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(gScheduler);
				break;
			case "MAIL":
				//reset mail task
				resetMailTask(request, OWNER,USER_PREFIX);
				repository.insertRequest(request);
				//job properties
				detail.put("jobName", "Mail-"+(int) detail.get("requestId"));
				detail.put("jobGroupName", "MailGroup");
				detail.put("jobListener", new MailJobListener());
				detail.put("jobClass", EmailRequestJob.class);
				//create new scheduler record
				TimeScheduler mScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(detail).toString(), "IN_PROGRESS", sendMode, "Mail-"+(int) detail.get("requestId"), request.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, OWNER,USER_PREFIX).saveScheduler(mScheduler);
				break;
			}
			
		}//for loop
	}
	
	/**
	 * Returns the result of saving the request, not of scheduling, because scheduleJob only logs
	 * its failures.
	 */
	public int scheduleRequest(int requestId,boolean isGroupLast, String frequency, Date startDate, String schedpattern,String OWNER, String USER_PREFIX){
		RequestRepository repository = DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER, USER_PREFIX);
		int result = 0;
		Request request = repository.findRequestById(requestId,"SYSTEM");
		//reset task details
		request.setFrequency(frequency);
		request.setStatus("SCHEDULED");
		request.setEndDate(null);
		// Cleaner requests keep their report status and run counter; every other type is set back
		// to NOT STARTED.
		if(!("Cleaner".equals(request.getRequestFor()))){
			request.setReportStatus("NOT STARTED");
			// Each retry counter is raised to at least 1 and never lowered: 0 becomes 1, and 3
			// stays 3.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport()<1?1:request.getNo_of_try_runReport());
		}
		
		if(request.getApprovalRequired() == 1){
			request.setNo_of_try_approval(request.getNo_of_try_approval()<1?1:request.getNo_of_try_approval());
			request.setApprovalNotificationId(0);
			request.setApprovedBy(null);
		}
		if(request.getGroupApprovalRequired() == 1){
			request.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval()<1?1:request.getNo_of_try_groupApproval());
			request.setGrpApprovalNotificationId(0);
			request.setGroupApprovedBy(null);
		}
		if(request.getEmail_required() == 1){
			request.setNo_of_try_email(request.getNo_of_try_email()<1?1:request.getNo_of_try_email());
			
		}
		// A frequency outside these four values leaves the stored start date and pattern
		// unchanged.
		if("rightNow".equals(frequency)){
			request.setStartDate(Calendar.getInstance().getTime());
		} else if("Once".equals(frequency)){
			request.setStartDate(startDate);
		} else 	if("Recurring".equals(frequency) || "Advanced".equals(frequency)){
			request.setStartDate(startDate);
			request.setSched_pattern(schedpattern);
		}
		// The request is saved before the job is built, so it shows SCHEDULED even if scheduleJob
		// then fails.
		result = repository.insertRequest(request);
		
		//create scheduler object and triggerJob
		Map<String,Object> detail = new HashMap<String,Object>(); 
		// Job name, group, listener and class are chosen by requestFor. An existing job with the
		// same name and group is rescheduled, not duplicated.
		if ("ExecuteMerge".equals(request.getRequestFor())) {
			detail.put("jobName", "ExecuteMerge-"+requestId);
			detail.put("jobGroupName", "ExecuteMergeGroup");
			detail.put("jobListener", new ExecuteMergeJobListener());
			detail.put("jobClass", ExecuteMergeJob.class);
		} else if("Cleaner".equals(request.getRequestFor())){
			detail.put("jobName", "Cleaner-"+requestId);
			detail.put("jobGroupName", "CleanerGroup");
			detail.put("jobListener", null);
			detail.put("jobClass", CleanerJob.class);
		} else if("ROFEXECUTION".equals(request.getRequestFor())){
			detail.put("jobName", "Report-"+requestId);
			detail.put("jobGroupName", "ReportGroup");
			detail.put("jobListener", new ReportFailureJobListener());
			detail.put("jobClass", ReportExecutionJob4.class);
		} else {
			detail.put("jobName", "Report-"+requestId);
			detail.put("jobGroupName", "ReportGroup");
			detail.put("jobListener", new ReportJobListener());
			detail.put("jobClass", ReportExecutionJob3.class);
		}
		detail.put("requestId", requestId);
		// Because frequency is always set, scheduleJob never reads a rightNow flag here. A null
		// frequency makes scheduleJob fail and return null after logging.
		detail.put("frequency", frequency);
		detail.put("startDate", startDate);
		detail.put("sched_pattern", schedpattern);
		detail.put("reSchedule", true);
		detail.put("isGroupLast", isGroupLast); //check for group mail
		this.scheduleJob(detail);
		return result;
	}
	/**
	 * The task count is fetched but its value is not used. Only in-memory fields change, so the
	 * caller must save the request afterwards.
	 */
	public void resetReportTask(Request request,String OWNER, String USER_PREFIX){
		DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "REPORTEXECUTION");
		//update info on request 
		request.setReportStatus("NOT STARTED");
		request.setNo_of_try_runReport(request.getNo_of_try_runReport()<1?1:request.getNo_of_try_runReport());
		request.setOutput_id(0);
	}
	public void resetMergeTask(Request request,String OWNER, String USER_PREFIX){
		DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "EXECUTEMERGE");
		//update info on request 
		request.setReportStatus("NOT STARTED");
		request.setNo_of_try_runReport(request.getNo_of_try_runReport()<1?1:request.getNo_of_try_runReport());
		request.setOutput_id(0);
	}
	/**
	 * Does nothing unless approval is required; otherwise clears the approver and notification id
	 * and raises the retry counter to at least 1.
	 */
	public void resetApprovalTasks(Request request,String OWNER, String USER_PREFIX){
		if(request.getApprovalRequired() == 1){
			DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "REQUESTAPPROVAL");
			DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "REPORTAPPROVED");
			request.setNo_of_try_approval(request.getNo_of_try_approval()<1?1:request.getNo_of_try_approval());
			request.setApprovalNotificationId(0);
			request.setApprovedBy(null);
		}
		
	}
	/**
	 * Same pattern as the approval reset, applied to the group approval fields only when group
	 * approval is required.
	 */
	public void resetGroupApprovalTasks(Request request,String OWNER, String USER_PREFIX){
		if(request.getGroupApprovalRequired() == 1){
			DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "REQUESTGROUPAPPROVAL");
			DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER,USER_PREFIX).countTasksByRequest(request.getId(), "GROUPAPPROVED");
			request.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval()<1?1:request.getNo_of_try_groupApproval());
			request.setGrpApprovalNotificationId(0);
			request.setGroupApprovedBy(null);
		}
	}
	/**
	 * Only the mail retry counter is touched, and only when email is required.
	 */
	public void resetMailTask(Request request,String OWNER, String USER_PREFIX){
		if(request.getEmail_required() == 1){
			DaoFactory.getRequestDao(AppConfig.DATABASE,OWNER,  USER_PREFIX).countTasksByRequest(request.getId(), "MAIL");
			request.setNo_of_try_email(request.getNo_of_try_email()<1?1:request.getNo_of_try_email());
		}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String,Object> loadRequestMap(int requestId,String OWNER, String USER_PREFIX){
		RequestRepository repository = DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER, USER_PREFIX);
		Request request = repository.findRequestById(requestId,"SYSTEM");
		if(request!=null){
			List<RequestParameterBean> parameters = repository.findRequestParameters(requestId);
			//reset task details
			this.prepareRequestCopy(request);
			// Each stored parameter value is a string, rebuilt into the type named by
			// paramDataType.
			if(parameters!=null && !parameters.isEmpty()){
				Map<String,Object> paramMap = null;
				paramMap = new HashMap<String,Object>();
				for(RequestParameterBean param: parameters){
					if("java.util.ArrayList".equalsIgnoreCase(param.getParamDataType())){
						// 91 and 93 are the character codes of '[' and ']'. "[a, b]" and "a, b"
						// both become ["a", "b"]. The separator is exactly comma and space, so
						// "a,b" stays one element, and "[]" becomes a list holding one empty
						// string.
						if(param.getParamValue().indexOf(91)==0 && param.getParamValue().indexOf(93)==param.getParamValue().length()-1){
							paramMap.put(param.getParamName(), Arrays
									.asList(param.getParamValue().substring(1,param.getParamValue().length()- 1)
									.split(", ")));
						} else {
							paramMap.put(param.getParamName(), Arrays.asList(param.getParamValue().split(", ")));
						}
					} else if("java.lang.Integer".equalsIgnoreCase(param.getParamDataType())){
						// A non-numeric value throws NumberFormatException, which is not caught
						// here and ends the whole load.
						paramMap.put(param.getParamName(),Integer.valueOf(param.getParamValue()));
					} else if("java.lang.Boolean".equalsIgnoreCase(param.getParamDataType())){
						paramMap.put(param.getParamName(), Boolean.valueOf(param.getParamValue()));
					} else {
						paramMap.put(param.getParamName(), param.getParamValue());
					}
				}
				request.setParameterObject(paramMap);
			}
			// Jackson builds the map from the request's bean properties, so the keys follow its
			// getters.
			Map<String,Object> jobMap = new ObjectMapper().convertValue(request, new TypeReference<Map<String, Object>>() {});
			if(jobMap!=null){
				// Removing null from the values view deletes the matching entry. The loop repeats
				// until no null value is left, so the map keeps only non-null properties.
				Collection values = jobMap.values();
				while(values.remove(null));
			}
			return jobMap;
		} else {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
					RequestScheduler.class,"Request not found in application metadata:id="+requestId, null);
		}
		return null;
	}
	
	/**
	 * Changes the request in place: it zeroes id, groupId and output id, clears end date and
	 * report status, and sets priority to the current time. Retry counters are raised to at least
	 * 1 under the same flag rules as scheduleRequest.
	 */
	public void prepareRequestCopy(Request request){
		request.setId(0);
		request.setGroupId(0);
		request.setEndDate(null);
		request.setReportStatus(null);
		request.setOutput_id(0);
		request.setPriority(Calendar.getInstance().getTime());
		if(!("Cleaner".equals(request.getRequestFor()))){
			request.setNo_of_try_runReport(request.getNo_of_try_runReport()<1?1:request.getNo_of_try_runReport());
		}
		if(request.getApprovalRequired() == 1){
			request.setNo_of_try_approval(request.getNo_of_try_approval()<1?1:request.getNo_of_try_approval());
			request.setApprovalNotificationId(0);
			request.setApprovedBy(null);
		}
		if(request.getGroupApprovalRequired() == 1){
			request.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval()<1?1:request.getNo_of_try_groupApproval());
			request.setGrpApprovalNotificationId(0);
			request.setGroupApprovedBy(null);
		}
		if(request.getEmail_required() == 1){
			request.setNo_of_try_email(request.getNo_of_try_email()<1?1:request.getNo_of_try_email());
		}
	}
	
	/**
	 * Each fired request may create at most one successor. nextCreated is 0 until that happens and
	 * set to 1 afterwards, so a second call for the same request returns at once.
	 */
	public static void onRecurringJobFired(Request request, JobExecutionContext jobContext,String OWNER, String USER_PREFIX){
		//for recurring
		if(0 != request.getNextCreated()) 
			return;
		
		RequestRepository repository = DaoFactory.getRequestDao(AppConfig.DATABASE, OWNER, USER_PREFIX);
		RecurringRequest recurring = repository.findRecurringRequest(request.getRecurringId(),"SYSTEM");
		//if there is no end date, or the next fire time is not after it,
		//then create the new entry of request
		if(recurring.getEndDate() == null || (jobContext.getNextFireTime() != null && jobContext.getNextFireTime().compareTo(recurring.getEndDate())<=0)){
			//repeat from all the recurring field, new requestId
			Request r = new Request();
			// The group id is one more than the current request count, read just before the
			// insert.
			r.setGroupId(repository.countRequests()+1);
			r.setFrequency(request.getFrequency());
			r.setStatus("WAITING");
			r.setStartDate(jobContext.getNextFireTime());
			r.setUserName(request.getUserName());
			r.setCreated_by(request.getCreated_by()); 
			r.setCreated_on(Calendar.getInstance().getTime());
			r.setLast_updated_by(request.getLast_updated_by());
			r.setRequestFor(request.getRequestFor());
			r.setRecurringId(request.getRecurringId());
			r.setNextCreated(0); //not created again
			r.setGroupName(request.getGroupName());
			// The id returned by updateRequest becomes the new request's id, which
			// createRequestTasks then attaches to its tasks.
			r.setId(repository.updateRequest(r));
			//create a task for the same
			new RequestScheduler().createRequestTasks(r, OWNER, USER_PREFIX);
			//change the recurring info
			recurring.setNextRuntime(jobContext.getNextFireTime());
			recurring.setRequestId(request.getId());
			recurring.setStatus("RUNNING");
			recurring.setLastRunTime(Calendar.getInstance().getTime());
			// Marking the original and saving it is what blocks a duplicate successor on a later
			// call with the same request.
			request.setNextCreated(1);
			repository.insertRequest(request);
		} else {
			// When the next fire time is null (with an end date set) or after the end date, the
			// series is marked COMPLETED and no new request is created.
			recurring.setStatus("COMPLETED");
			recurring.setNextRuntime(null);
			recurring.setRequestId(request.getId());
			recurring.setLastRunTime(Calendar.getInstance().getTime());
		}
		// The recurring record is saved on both branches, after the request-level changes.
		repository.updateRecurringRequest(recurring);
	}
	

}
