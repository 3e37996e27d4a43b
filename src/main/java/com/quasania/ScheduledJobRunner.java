/*
 * Runs one scheduled archive job for a request and, for recurring schedules, chains the next run.
 * The constructor parses the scheduler's extra info into a map and builds a Quartz cron parser.
 * run looks up its own future in the shared AppConfig.storeObj under "name-id", loads the request
 * and its ARCHIVE task, and calls executeArchive. One-time jobs then record their final status and
 * drop their store entry and scheduler row. Recurring jobs compute the next cron time and pass it
 * to scheduleNextOccurrence, which creates the follow-up request and schedules a fresh runner
 * under the same store key; the stage field tells run's finally block whether that happened.
 */
package com.quasania;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ScheduledJobRunner implements Runnable{
	TimeScheduler scheduler;
	/**
	 * Supplies dc, vdc, dsname, requestId and frequency. It stays null if parsing fails, and run
	 * then throws at its first lookup and goes straight to its finally cleanup.
	 */
	Map<String, Object> extraInfo = null;
	/**
	 * Static, so every constructor call reassigns the one value that all instances share.
	 */
	private static CronType cronType;
	CronDefinition cronDefinition;
	CronParser cronParser;
	int newRequestId = 0;
	/**
	 * 0 means scheduleNextOccurrence reached neither branch, 1 means the recurrence ended at its
	 * end date, and 2 means a follow-up was scheduled. Each occurrence gets a new runner, so this
	 * starts at 0 on every run.
	 */
	int stage = 0;
	/**
	 * Set only by executeArchive's catch block; only the one-time path reads it, to choose FAILED
	 * over COMPLETED.
	 */
	private boolean archiveFailed = false;

	String dataCenter;
	String virtualDataCenter;
	String dataSourceName = null;
	
	RequestRepository requestDao;
	Request request = null;
	RequestTaskBean taskBean = null;
	RecurringRequest recurringRequest = null;
	
	TimeSchedulerDao schedulerDao = null;
	ScheduledFuture<?> future = null;
	
	public ScheduledJobRunner(TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ScheduledJobRunner.class, e.getMessage(), e);
		}
		// Expressions are parsed with Quartz field rules, which include a leading seconds field.
		cronType = CronType.QUARTZ;
		//create CronDefinition with quartz specific field arrangements
        //NOTE: Cron should be in QUARTZ definition
        cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
        cronParser = new CronParser(cronDefinition);
	}
	
    @SuppressWarnings("unchecked")
	public void init(){}

	/**
	 * Both job paths share the same start: resolve the data center names with "Default" fallbacks,
	 * then skip all work if the job was cancelled either in the scheduler record or through its
	 * future.
	 */
	@Override
	public void run() {
		try {
			// The store entry must be a map holding the running future under "future";
			// scheduleNextOccurrence puts entries of this shape for each follow-up runner.
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj.get(scheduler.getName()+"-"+scheduler.getId())).get("future");
			dataCenter = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			virtualDataCenter = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			dataSourceName = extraInfo.containsKey("dsname") && extraInfo.get("dsname") != null ? extraInfo.get("dsname").toString() : null;
			
			if(									
				!scheduler.getStatus().equalsIgnoreCase("CANCELED") && 
				!future.isCancelled()				   
			) {
				//get the request and its archive task
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				
				// The cast requires requestId to be stored as an integer in the extra info.
				request = requestDao.findRequestById((Integer) extraInfo.get("requestId"), "SYSTEM");
				taskBean = requestDao.findRequestTask(request.getId(), "ARCHIVE");			
				// A recurringId of 0 or less leaves recurringRequest null; scheduleNextOccurrence
				// reloads the recurring record itself anyway.
				if (request.getRecurringId() > 0) {
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				}
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE") || 
						scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					  
					// One-time jobs are saved as IN_PROGRESS before archiving and as COMPLETED or
					// FAILED afterwards. Their storeObj entry and scheduler row are removed either way.
					scheduler.setActual_start_time(new java.sql.Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);

					executeArchive();
					
					scheduler.setActual_end_time(new java.sql.Timestamp(System.currentTimeMillis()));
					scheduler.setStatus(archiveFailed ? "FAILED" : "COMPLETED");
					schedulerDao.deleteScheduler(scheduler);
					// The entry is removed here, so the finally block's containsKey check finds
					// nothing and only cancels the future.
					if (AppConfig.storeObj.containsKey(scheduler.getName()+"-"+scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName()+"-"+scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
					}
				} else if ( scheduler.getType_of_job().equalsIgnoreCase("RECURRING") && scheduler.getCron_expression() != null) { 
					
					//create the cron object
					Cron quartzCron = cronParser.parse(scheduler.getCron_expression());
					
					// Only the first occurrence sets the start time and IN_PROGRESS. Later runners
					// are built from the same scheduler object, whose start time is already set.
					if(scheduler.getActual_start_time()==null) {
						scheduler.setActual_start_time(new java.sql.Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(scheduler);
					}
					
					// executeArchive catches its own exceptions, so a failed archive still goes on
					// to schedule the next occurrence.
					executeArchive();
					
					//Calculate the next execution time based on the current time
					ZonedDateTime time = ZonedDateTime.now();
					ExecutionTime et = ExecutionTime.forCron(quartzCron);			
					Optional<ZonedDateTime> nextExecutionTime = et.nextExecution(time);					
					Date date = Date.from(nextExecutionTime.get().toInstant());
					if(!future.isCancelled()) {
						scheduleNextOccurrence(taskBean, recurringRequest, date);
					}

				}
			}
		} catch (Throwable e) {
			// Throwable is caught so nothing reaches the executor; only the message is logged,
			// without the stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ScheduledJobRunner.class, e.getMessage(), null);
		}finally {
			// unless the next occurrence was rescheduled, stop and remove this job
			if (stage <= 1) {
				// Stage 0 also covers a recurring job whose frequency is not Recurring or
				// Advanced, or whose request already spawned a follow-up, so such a job ends after
				// this run.
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(scheduler.getName()+"-"+scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName()+"-"+scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
				}
			}
		}
	}
			//This function is used to schedule next occurrence of recurring request
    public void scheduleNextOccurrence(RequestTaskBean task, RecurringRequest recurringRequest, Date date) {
    	
    	// Acts only when frequency is exactly "Recurring" or "Advanced" and the current request
    	// has not yet spawned a follow-up; otherwise stage stays 0. It reloads the recurring
    	// record rather than using the recurringRequest argument. It then either ends the
    	// recurrence or clones the request for date and schedules a new runner, and it saves the
    	// record in both cases.
    	if (("Recurring".equals(extraInfo.get("frequency").toString()) || "Advanced".equals(extraInfo.get("frequency").toString())) && 0 == request.getNextCreated()) {
			
			// get recurring by recurring request id
			RecurringRequest recur = requestDao.findRecurringRequest(request.getRecurringId(),"SYSTEM");
						
				// Check if the end date has reached
				if (recur.getEndDate() != null && (date == null || (date.compareTo(recur.getEndDate())) > 0)) {
					stage = 1;
					recur.setStatus("COMPLETED");
					recur.setNextRuntime(null);

					recur.setRequestId(request.getId());
					recur.setLastRunTime(Calendar.getInstance().getTime());
					scheduler.setActual_end_time(new java.sql.Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);
					if (AppConfig.storeObj.containsKey(scheduler.getName()+"-"+scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName()+"-"+scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
					}

				} else {
					stage = 2;
					Request req = new Request();
					// The group id is the current request count plus one; for example, 41 requests
					// give 42.
					req.setGroupId(requestDao.countRequests() + 1);
					req.setGroupName(request.getGroupName());
					req.setFrequency(request.getFrequency());
					req.setStatus("WAITING");
					req.setStartDate(date);
					req.setUserName(request.getUserName());
					req.setCreated_by(request.getCreated_by());
					req.setCreated_on(Calendar.getInstance().getTime());
					req.setLast_updated_by(request.getLast_updated_by());
					req.setRequestFor(request.getRequestFor());
					req.setRecurringId(request.getRecurringId());
					// The clone starts with nextCreated 0 so that, when it runs, it can spawn its
					// own follow-up.
					req.setNextCreated(0);
					if (request.getOnSuccessNextJobId() > 0) {
						req.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
					}
					if (request.getOnFailNextJobId() > 0) {
						req.setOnFailNextJobId(request.getOnFailNextJobId());
					}

					// insert the next request
					newRequestId = requestDao.updateRequest(req);
					req.setId(newRequestId);
					extraInfo.put("requestId", newRequestId);
					scheduler.setExtra_info(new JSONObject(extraInfo).toString());
					schedulerDao.deleteScheduler(scheduler);
					RequestScheduler reqScheduler = new RequestScheduler();
					reqScheduler.createRequestTasks(req, dataCenter, virtualDataCenter);

					recur.setNextRuntime(date);
					// The recurring record keeps pointing at the request that just ran, with
					// nextRuntime set to the follow-up's time.
					recur.setRequestId(request.getId());
					recur.setStatus("RUNNING");
					recur.setLastRunTime(Calendar.getInstance().getTime());
					// Once saved, this flag keeps the current request from spawning a second
					// follow-up if it is processed again.
					request.setNextCreated(1);

					requestDao.insertRequest(request);
					
					// The next ScheduledJobRunner is scheduled only after this future reports cancelled or
					// done. It replaces the storeObj entry under the same key, so the next run
					// looks up the new future.
					future.cancel(true);
					// This cancels the future that is running this very call, so isCancelled
					// becomes true and the check passes.
					if (future.isCancelled() || future.isDone()) {
						ScheduledJobRunner reportJob = new ScheduledJobRunner(scheduler);
						// A run due now may start at once: it reads its storeObj entry only after this block has put it.
						synchronized (AppConfig.storeObj) {
						// The delay is date minus now in milliseconds; a date ten minutes away
						// gives 600000. A past date gives a negative delay, which the executor
						// treats as no delay.
						future = AppConfig.executor.schedule(reportJob, date.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("future", future);
						data.put("job", reportJob);
						// The same key is used, so this replaces the entry of the run that is
						// finishing.
						AppConfig.storeObj.put(scheduler.getName()+"-"+scheduler.getId(), data);
						}
					}
				}

				// This runs in both branches, saving either the COMPLETED state or the RUNNING
				// state with the next runtime.
				requestDao.updateRecurringRequest(recur);
			}
	}
    
    /**
     * Marks the ARCHIVE task STARTED with one more trial, builds the per-format cutoffs, archives
     * and audits the files, then marks the task and the request COMPLETED and triggers the
     * on-success job. Any exception, even one from that trigger after COMPLETED was saved, sets
     * archiveFailed, marks both FAILED and triggers the on-fail job. Errors during that marking
     * are only logged, so nothing is thrown to run.
     */
    @SuppressWarnings("unchecked")
	public void executeArchive() {
    	try {
			if(null!= request) {				
						
				taskBean.setStatus("STARTED");
				taskBean.setComments("Archive Job start Executing");
				taskBean.setTrial(taskBean.getTrial()+1);
				taskBean.setStartTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(taskBean);
				
				
				Map<String, Object> archiveTime = new HashMap<>();
				// The request's user is passed as owner together with the cutoffs, and the same
				// user is named in each audit entry.
				archiveTime.put("owner", request.getUserName());
				// Each archive-* setting is a day count. A value above 0 sets that format's cutoff
				// to daysAgo(n), for example archive-pdf=30 gives daysAgo(30). 0 or a negative
				// value puts null for that format. A non-numeric value throws, and the task is
				// marked FAILED.
				archiveTime.put("pdfArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-pdf").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-pdf").toString())) : null);
				archiveTime.put("documentArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-rptdocument").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-rptdocument").toString())) : null);
				archiveTime.put("docxArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-docx").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-docx").toString())) : null);
				archiveTime.put("xlsxArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-xlsx").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-xlsx").toString())) : null);
				archiveTime.put("phtmlArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-phtml").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-phtml").toString())) : null);
				archiveTime.put("htmlArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-html").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-html").toString())) : null);
				archiveTime.put("xlsArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-xls").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-xls").toString())) : null);
				archiveTime.put("prptdocumentArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-prptdocument").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-prptdocument").toString())) : null);
				archiveTime.put("jsonArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-json").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-json").toString())) : null);
				archiveTime.put("csvArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-csv").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-csv").toString())) : null);
				archiveTime.put("rtfArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-rtf").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-rtf").toString())) : null);
				archiveTime.put("txtArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-txt").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-txt").toString())) : null);
				archiveTime.put("pptxArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-pptx").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-pptx").toString())) : null);
				archiveTime.put("cdsArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-cds").toString()) > 0 ? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-cds").toString())) : null);
				
			    FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
			    fileDao.archiveFiles(archiveTime);
				// Each returned map must carry an "id", which becomes the audited object id.
				List<Map<String, Object>> archivedFiles = fileDao.getArchivedFiles();
				if (null != archivedFiles && !archivedFiles.isEmpty()) {

					for (Map<String, Object> file : archivedFiles) {
						AppLogger.audit(file.get("id").toString(), "FILE", AppLogger.AuditAction.ARCHIVE, request.getUserName(), "File id:" + file.get("id").toString() + " archived by USER:" + request.getUserName(), null, null, dataCenter, virtualDataCenter);
					}

				}
				
				taskBean.setStatus("COMPLETED");
				taskBean.setComments("Archive Job Executed");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(taskBean);

				request.setStatus("COMPLETED");
				request.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(request);
				if (request.getOnSuccessNextJobId() > 0) {
					RequestService rService = (RequestService) SpringContextHolder.getBean("r");
					rService.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dataCenter, virtualDataCenter, dataSourceName);
				}
			}else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "No record found in DB for requestId:" + extraInfo.get("requestId") , null);				
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ScheduledJobRunner.class, e.getMessage(), e);
			archiveFailed = true;
			try {
				// taskBean can be null when no ARCHIVE task was found, which is also what makes
				// the first setStatus call throw.
				if (null != taskBean) {
					taskBean.setStatus("FAILED");
					taskBean.setComments("Archive Job Failed");
					taskBean.setEndTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(taskBean);
				}
				if (null != request) {
					request.setStatus("FAILED");
					request.setEndDate(Calendar.getInstance().getTime());
					requestDao.insertRequest(request);
					if (request.getOnFailNextJobId() > 0) {
						RequestService rService = (RequestService) SpringContextHolder.getBean("r");
						rService.triggerEvent(request.getUserName(), request.getOnFailNextJobId(), false, dataCenter, virtualDataCenter, dataSourceName);
					}
				}
			} catch (Exception ex) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ScheduledJobRunner.class, ex.getMessage(), ex);
			}
		}
	}

}
