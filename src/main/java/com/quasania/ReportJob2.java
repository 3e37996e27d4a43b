/*
 * Runs one scheduled report job. run() reads the scheduler's extra info, loads the request and its
 * EXECUTEMERGE task, and calls executeReport. executeReport renders every listed report file to
 * PDF, joins the pages into one output file, and hands the request on to approval, mail or
 * completion. ONCE and RIGHT_NOW jobs run one time and then drop their scheduler. For RECURRING
 * jobs, createNextRecurrence clones the request for the next cron time and schedules a fresh
 * ReportJob2 under the same "name-id" key in AppConfig.storeObj. completionState links
 * createNextRecurrence to the finally blocks that cancel the future and clear that entry.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.json.JSONObject;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class ReportJob2 implements Runnable {
	/**
	 * Static, so every instance shares it; each constructor sets it to QUARTZ again.
	 */
	private static CronType cronType;
	TimeScheduler scheduler;
	boolean active = true;
	Timer timer; 
	CronDefinition cronDefinition;
	/**
	 * Parsed from the scheduler's extra info JSON. run and createNextRecurrence read the keys dc,
	 * vdc, replaceDefault, dsname, requestId and frequency from it. It stays null if parsing
	 * fails.
	 */
	Map<String, Object> extraInfo = null;
	CronParser cronParser;
	final Gson gson = new GsonBuilder().serializeNulls().create();
	/**
	 * Handle of the executor task running this job, looked up in AppConfig.storeObj by run().
	 * createNextRecurrence reassigns it to the next job's handle.
	 */
	ScheduledFuture<?> future = null;
	TimeSchedulerDao schedulerDao = null;
	RequestRepository requestDao;
	/**
	 * Id returned by requestDao.updateRequest for the cloned request of the next recurrence.
	 */
	int newRequestId=0;
	/**
	 * 0 until decided, 1 when the recurring series has reached its end date, 2 once a next
	 * recurrence has been created and scheduled. The finally blocks in run and executeReport
	 * cancel the future according to this value.
	 */
	int completionState=0;
	/**
	 * Both default to "Default" when extraInfo has no "dc" or "vdc" key. They select the database
	 * scope for every DAO call.
	 */
	String dcName=null;
	String vdcName=null;
	/**
	 * When the extra info cannot be parsed, the IOException is only logged. extraInfo then stays
	 * null, so the first extraInfo read in run() throws, and run's catch-all logs it.
	 */
	public ReportJob2(TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			this.extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob2.class, e.getMessage(), e);
		}
		// set the cron pattern to QUARTZ
    	cronType = CronType.QUARTZ;
    	// Builds a Quartz-style parser, so cron expressions must follow Quartz syntax (seconds
    	// field first, with ? allowed).
    	cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
    	cronParser = new CronParser(cronDefinition);
	}
	
	public void init() {
		
	}

	/**
	 * Only clears the flag; the scheduled future is left untouched.
	 */
	public void stop() {
		active = false;
	}

	
	@Override
	public void run() {		
		// Any Throwable from these steps is logged by the catch below, and the finally still
		// cancels and cleans up unless a next recurrence was scheduled.
		try {
			// find the future object from the map
			// The store entry keyed "name-id" must exist and hold a "future" key. A missing entry
			// throws, and the error is logged by the catch below.
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(scheduler.getName() + "-" + scheduler.getId())).get("future");
			// For example, extra info {"dc":"east"} gives dcName "east" and vdcName "Default".
			dcName = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			vdcName = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			// The value must be a JSON boolean; any other type throws a ClassCastException, which
			// the catch below logs.
			Boolean replaceDefault = extraInfo.containsKey("replaceDefault")?(Boolean)extraInfo.get("replaceDefault"):false;
			// Null when the key is absent or its value is null; otherwise the value's string form.
			String dsName = extraInfo.containsKey("dsname")?extraInfo.get("dsname")!=null?extraInfo.get("dsname").toString():null:null;
			requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
			// The requestId value must deserialize as an Integer for this cast to succeed.
			Request request = requestDao.findRequestById((Integer) extraInfo.get("requestId"), "SYSTEM");
			RequestTaskBean requestTask;
			RecurringRequest recurringRequest = null;
			// Execution only proceeds while the scheduler row is not CANCELED (case-insensitive)
			// and the future has not been cancelled. Otherwise nothing runs, but the finally below
			// still removes the entry.
			if(!scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()){
				requestTask = requestDao.findRequestTask(request.getId(), "EXECUTEMERGE");
				// if a recurrence request
				if (request.getRecurringId() > 0) {
					// A recurring id above zero marks the request as part of a recurring series.
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				}
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName);

				// if its non-recurring job
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE") || scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {				
					// update the status to inprogress and
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					// The status is set before the report runs, so the stored row shows
					// IN_PROGRESS while execution is under way.
					scheduler.setStatus("IN_PROGRESS");
					// update the scheduler object
					schedulerDao.deleteScheduler(scheduler);
					// execute the task					
					executeReport(requestTask, request, replaceDefault, dsName);
					// mark the end time and status to completed
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					// After a one-off run, the store entry and scheduler row are removed here. The
					// finally repeats the same containsKey check, so it finds nothing left to
					// remove.
					scheduler.setStatus("COMPLETED");
					// update the scheduler object
					schedulerDao.deleteScheduler(scheduler);
					if(AppConfig.storeObj.containsKey(this.scheduler.getName()+"-"+this.scheduler.getId())){
						AppConfig.storeObj.remove(this.scheduler.getName()+"-"+this.scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteSchedulerById(this.scheduler.getId());
					}				
				} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING") && scheduler.getCron_expression() != null) {

					// The parse result is discarded. An invalid expression throws here, before any
					// status change or report execution, and the catch logs it.
					cronParser.parse(scheduler.getCron_expression()); 

					// Only the first run of a recurring scheduler records a start time and
					// IN_PROGRESS; later runs find the start time already set.
					if (scheduler.getActual_start_time() == null) {
						scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						// update the scheduler object
						schedulerDao.deleteScheduler(scheduler);
					}
					executeReport(requestTask, request, replaceDefault, dsName);
					// compute the next execution time from the cron expression
					ZonedDateTime now = ZonedDateTime.now();
					ExecutionTime executionTime = ExecutionTime
							.forCron(cronParser.parse(scheduler.getCron_expression()));
					Optional<ZonedDateTime> next = executionTime.nextExecution(now);
					// The Optional is empty when the cron expression has no future firing time;
					// get() then throws and the catch logs it.
					ZonedDateTime nextTime = next.get();
					Instant instant = nextTime.toInstant();
					Date nextDate = Date.from(instant);					
					
					// A future cancelled while the report ran stops the series: no successor
					// request is created, and the finally cleans up.
					if(!future.isCancelled()){
						// create the next recurrence request here
						createNextRecurrence(request, requestTask, recurringRequest, nextDate);
					}
				}
			}
		} catch (Throwable th) {
			// Only the message is logged, without the throwable itself.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob2.class, th.getMessage(), null);
		}
		finally {
			// States 0 and 1 end the job: its future is cancelled and its store entry and
			// scheduler row go away. State 2 is skipped because future then points at the next
			// job's handle, and cancelling it would stop the series.
			if(completionState<=1){
				future.cancel(true);
				if(AppConfig.storeObj.containsKey(this.scheduler.getName()+"-"+this.scheduler.getId())){
					AppConfig.storeObj.remove(this.scheduler.getName()+"-"+this.scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteSchedulerById(this.scheduler.getId());
				}				
			}
		}
	}

	/**
	 * Creates and schedules the next request of a recurring series, or completes
	 * the series when the next run lies past its end date.
	 */
	public void createNextRecurrence(Request request, RequestTaskBean requestTask, RecurringRequest recurringRequest, Date nextDate){
		// Only the "Recurring" and "Advanced" frequencies produce a successor. A missing
		// "frequency" key throws a NullPointerException.
		if ("Recurring".equals(extraInfo.get("frequency").toString()) || "Advanced".equals(extraInfo.get("frequency").toString())) {
			// A nextCreated of 0 means this request has not yet spawned its successor. It is set
			// to 1 further down, so one request yields at most one successor.
			if (0 == request.getNextCreated()) {
				// The series record is loaded again here; this fresh copy is the one updated and
				// saved at the end.
				RecurringRequest recurring = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				// A null end date means the series never ends. A next time equal to the end date
				// still creates a request. With an end of 10:00, a next time of 10:00 creates one,
				// and 10:05 completes the series.
				if (recurring.getEndDate() == null || (nextDate != null && nextDate.compareTo(recurring.getEndDate()) <= 0)) {
					// Set before the clone is built, so the finally in run() leaves the newly
					// scheduled future alone.
					completionState=2;
					Request newRequest = new Request();
					// The group id is the current request count plus one; with 41 requests stored,
					// the new group id is 42.
					newRequest.setGroupId(requestDao.countRequests() + 1);
					newRequest.setGroupName((request.getGroupName()));
					newRequest.setFrequency(request.getFrequency());
					newRequest.setStatus("WAITING");
					newRequest.setStartDate(nextDate);
					newRequest.setUserName(request.getUserName());
					newRequest.setCreated_by(request.getCreated_by());
					newRequest.setCreated_on(Calendar.getInstance().getTime());
					newRequest.setLast_updated_by(request.getLast_updated_by());
					newRequest.setFileId(request.getFileId());
					newRequest.setReportEndUser(request.getReportEndUser());
					newRequest.setOutput_path(request.getOutput_path());
					newRequest.setOutput_name(request.getOutput_name());
					newRequest.setOutput_suffix(request.getOutput_suffix());
					newRequest.setOutput_privileges(request.getOutput_privileges());
					newRequest.setOutput_visibility(request.getOutput_visibility());
					newRequest.setOutput_format(request.getOutput_format());
					newRequest.setDelivery_path(request.getDelivery_path());
					newRequest.setOutput_name(request.getOutput_name());
					newRequest.setOutput_format(request.getOutput_format());
					newRequest.setRequestFor(request.getRequestFor());
					newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
					newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
					newRequest.setRecurringId(request.getRecurringId());
					// The clone starts with nextCreated 0 so that its own run can create the next
					// successor.
					newRequest.setNextCreated(0);
					newRequest.setEmail_required(request.getEmail_required());

					// Email recipients, template and retry settings are copied only when email is
					// required; otherwise the clone keeps the Request defaults.
					if (1 == newRequest.getEmail_required()) {
						newRequest.setEmail_address(request.getEmail_address());
						newRequest.setEmail_toUsers(request.getEmail_toUsers());
						newRequest.setEmail_toRoles(request.getEmail_toRoles());
						newRequest.setEmail_templateId(request.getEmail_templateId());
						newRequest.setNo_of_try_email(request.getNo_of_try_email());
						newRequest.setTry_frequency_email(request.getTry_frequency_email());
					}

					// The cc and bcc flags are always copied, but their recipient lists only when
					// the matching flag is 1.
					newRequest.setEmail_required_cc(request.getEmail_required_cc());
					newRequest.setEmail_required_bcc(request.getEmail_required_bcc());
					if (1 == newRequest.getEmail_required_cc()) {
						newRequest.setEmail_cc(request.getEmail_cc());
						newRequest.setEmail_cc_tousers(request.getEmail_cc_tousers());
						newRequest.setEmail_cc_toroles(request.getEmail_cc_toroles());
					}
					if (1 == newRequest.getEmail_required_bcc()) {
						newRequest.setEmail_bcc(request.getEmail_bcc());
						newRequest.setEmail_bcc_tousers(request.getEmail_bcc_tousers());
						newRequest.setEmail_bcc_toroles(request.getEmail_bcc_toroles());
					}

					// Export and inline flags are copied only when set to 1.
					if (1 == request.getExportReport()) {
						newRequest.setExportReport(request.getExportReport());
					}

					if (1 == request.getInlineReport()) {
						newRequest.setInlineReport(request.getInlineReport());
					}

					newRequest.setApprovalRequired(request.getApprovalRequired());
					// Approval target and retry settings follow the approval flag, just as group
					// approval does below.
					if (1 == newRequest.getApprovalRequired()) {
						newRequest.setApprovalTo_entity(request.getApprovalTo_entity());
						newRequest.setApprovalTo_id(request.getApprovalTo_id());
						newRequest.setNo_of_try_approval(request.getNo_of_try_approval());
						newRequest.setTry_frequency_approval(request.getTry_frequency_approval());
					}

					newRequest.setGroupApprovalRequired(request.getGroupApprovalRequired());
					if (1 == newRequest.getGroupApprovalRequired()) {
						newRequest.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
						newRequest.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
						newRequest.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
						newRequest.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
					}

					// Follow-up job ids are copied only when positive.
					if (request.getOnSuccessNextJobId() > 0) {
						newRequest.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
					}

					if (request.getOnFailNextJobId() > 0) {
						newRequest.setOnFailNextJobId(request.getOnFailNextJobId());
					}

					
					// The id returned for the saved clone is set on it and kept in newRequestId.
					newRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(newRequestId);
					
					// The scheduler's extra info now names the new request. The ReportJob2 built
					// below reads it in its constructor, so the next run loads the clone.
					extraInfo.put("requestId", newRequestId);					
					scheduler.setExtra_info(new JSONObject(extraInfo).toString());
					schedulerDao.deleteScheduler(scheduler);
					
					
					
					// The original request's parameters are copied to the new request by rewriting
					// their request id before insertion.
					List<RequestParameterBean> parameterBeans = requestDao.findRequestParameters(request.getId());
					if (parameterBeans != null && !parameterBeans.isEmpty()) {
						for (RequestParameterBean parameterBean : parameterBeans) {
							parameterBean.setRequestId(newRequestId);
						}
						requestDao.insertRequestParameters(parameterBeans);
					}

					// create the next tasks for new request					
					RequestScheduler requestScheduler = new RequestScheduler();
					// The new request's tasks are created before the next job is scheduled, which
					// then runs on the clone.
					requestScheduler.createRequestTasks(newRequest, dcName, vdcName);

					
					// These series fields are saved by updateRecurringRequest at the end of the
					// method.
					recurring.setNextRuntime(nextDate);
					recurring.setRequestId(request.getId());
					recurring.setStatus("RUNNING");
					recurring.setLastRunTime(Calendar.getInstance().getTime());
					// Saving nextCreated as 1 on the current request stops a later pass from
					// cloning it again.
					request.setNextCreated(1);
					requestDao.insertRequest(request);					
					// After cancel(true), isCancelled() or isDone() holds, so the next job is
					// scheduled whether or not cancellation succeeded.
					future.cancel(true);
					if(future.isCancelled() || future.isDone()){
						ReportJob2 job = new ReportJob2(this.scheduler);						
						// The delay is the next cron time minus now, in milliseconds. For example,
						// a next time 90 s away gives 90000.
						// A run due now may start at once: it reads its storeObj entry only after this block has put it.
						synchronized (AppConfig.storeObj) {
						future = AppConfig.executor.schedule(job, nextDate.getTime() - (new Date().getTime()),
								TimeUnit.MILLISECONDS);
						// The store entry holds both the future and the job under the same
						// "name-id" key, which replaces this job's entry.
						Map<String, Object> futureStore = new HashMap<>();
						futureStore.put("future", future);
						futureStore.put("job", job);
						AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), futureStore);
						}
					}								
				} else {
					// completion state for stop
					completionState=1;
					recurring.setStatus("COMPLETED");
					// no freq.. stop recall	
					recurring.setNextRuntime(null);
					recurring.setRequestId(request.getId());
					recurring.setLastRunTime(Calendar.getInstance().getTime());
					// mark the end time and status to completed
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					// update the scheduler object
					schedulerDao.deleteScheduler(scheduler);
					if(AppConfig.storeObj.containsKey(this.scheduler.getName()+"-"+this.scheduler.getId())){
						AppConfig.storeObj.remove(this.scheduler.getName()+"-"+this.scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteSchedulerById(this.scheduler.getId());
					}					
				}
				// Reached in both branches, so the series record is saved whether a successor was
				// created or the series completed.
				requestDao.updateRecurringRequest(recurring);
			} 
		}
	}
	/**
	 * Marks the request RUNNING and the task STARTED, then builds the output file record and its
	 * path. Each input is rendered to PDF in memory and appended to the output. On success it
	 * completes the task and calls dispatchFollowUp; any failure removes the new output version
	 * and ends the run FAILED via ReportJob.endRun.
	 */
	public void executeReport(RequestTaskBean requestTask, Request request, boolean replaceDefault, String dsName) {
		try {
			FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName);
			// A comma-separated list of file ids. Each id is parsed later, and a non-numeric entry
			// throws and fails the run.
			String[] fileIds = request.getFileId().split(",");
			List<Integer> intFileIds = new ArrayList<Integer>();
			String deliveryPath=null;
			String deliveryAbsPath=null;
			Integer outputFileId = 0;
			// set the request status to running
			request.setStatus("RUNNING");
			// One run-report attempt is used up as soon as execution starts.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
			requestDao.insertRequest(request);

			// The task is looked up again here, replacing the object passed in.
			requestTask = requestDao.findRequestTask(request.getId(), "EXECUTEMERGE");
			// to do for set status update
			requestTask.setStatus("STARTED");
			requestTask.setComments("Task for execution and merging started");
			requestTask.setTrial(requestTask.getTrial() + 1);
			requestTask.setStartTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(requestTask);
			String outputFileName;
			String outputAbsPath;
			try{
				// create output absolute path		
				if (request.getOutput_suffix() != null) {	
					// The suffix is a SimpleDateFormat pattern applied to the current time. Name R
					// with pattern HHmm at 14:05 gives "R 1405"; an invalid pattern throws and
					// fails the run.
					DateFormat dateFormat = new SimpleDateFormat(request.getOutput_suffix());
					outputFileName = request.getOutput_name() + " " + dateFormat.format(new Date());
				} else {
					outputFileName = request.getOutput_name(); 
				}
				if (request.getApprovalRequired() == 1) {
					// Approval outputs go under the APPROVAL category and carry the request id in
					// the name. This path is overwritten later from the stored path of the created
					// file.
					outputAbsPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName + AppConfig.getCategory("APPROVAL") + "/" + outputFileName + "_" + request.getId() + "." + request.getOutput_format();
				} else {				
					if(request.getReportEndUser()!=null && !request.getReportEndUser().isEmpty())
						outputAbsPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName + "/" + request.getReportEndUser() + AppConfig.getCategory("REPORTS") + request.getOutput_path() + outputFileName + "." + request.getOutput_format();
					else
						outputAbsPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName + "/" + request.getUserName() + AppConfig.getCategory("REPORTS") + request.getOutput_path() + outputFileName + "." + request.getOutput_format();
					// Delivery paths are set only for non-approval outputs with a non-empty
					// delivery path.
					if (request.getDelivery_path() != null && !request.getDelivery_path().isEmpty()){
						deliveryPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
						deliveryAbsPath = AppConfig.DELIVERY_PATH + request.getDelivery_path() + outputFileName + "." + request.getOutput_format();
					}
				}
				
				
				if (request.getApprovalRequired() == 1) {
					outputFileId = FileCreator.createFileVersion("APPROVAL", "/", request.getReportEndUser(), outputFileName + "_" + request.getId(), request.getOutput_format(), null, null, null, dcName, vdcName);
				} else {
					List<PrivilegeBean> outputPrivileges = null;
					if (request.getOutput_privileges() != null) {
						outputPrivileges = new ArrayList<PrivilegeBean>();
						// Privileges are ";"-separated entries of "a:b" or "a:b:n"; n defaults to
						// 0. "x:y;p:q:3" gives (x,y,null,0) and (p,q,null,3). An entry without a
						// colon throws.
						for (String privilege : request.getOutput_privileges().split(";")) {
							String[] items = privilege.split(":");
							outputPrivileges.add(new PrivilegeBean(items[0], items[1], null, (2 >= items.length) ? 0 : Integer.parseInt(items[2])));
						}
					}
					// The owner is the report end user when one is set, otherwise the requesting
					// user.
					if(request.getReportEndUser()!=null && !request.getReportEndUser().isEmpty())
					{
						// Without replaceDefault every run creates a new file version. With it, an
						// existing default file matching category, path, name, type and owner is
						// reused and only its last-update time is refreshed.
						if(!replaceDefault){
							outputFileId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(), request.getReportEndUser(), outputFileName, request.getOutput_format(), request.getOutput_visibility(), outputPrivileges, (outputPrivileges != null ? null : "/" + request.getReportEndUser()), dcName, vdcName);
						}
						else{
							Map<String, Object> fileIdMap = new HashMap<String, Object>();
							fileIdMap.put("category", "REPORTS");
							fileIdMap.put("path", request.getOutput_path());
							fileIdMap.put("name", outputFileName);
							fileIdMap.put("type", request.getOutput_format());
							fileIdMap.put("owner", StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName());
							// find the default file by path; reuse it if found, else create a new file
							outputFileId = fileFolderDao.getDefaultFileIdByPath(fileIdMap);
							// A result of 0 means no default file matched, so a new version is
							// created instead.
							if(outputFileId==0){
								outputFileId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(), request.getReportEndUser(), outputFileName, request.getOutput_format(), request.getOutput_visibility(), outputPrivileges, (outputPrivileges != null ? null : "/" + request.getReportEndUser()), dcName, vdcName);
							}
							else{
								(new FileFolderService()).updateFileLastUpdate(outputFileId, dcName, vdcName);
							}
						}
					}
					else
					{
						if(!replaceDefault){
							outputFileId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(), request.getUserName(), outputFileName, request.getOutput_format(), request.getOutput_visibility(), outputPrivileges, (outputPrivileges != null ? null : "/" + request.getUserName()), dcName, vdcName);
						}
						else{
							Map<String, Object> fileIdMap = new HashMap<String, Object>();
							fileIdMap.put("category", "REPORTS");
							fileIdMap.put("path", request.getOutput_path());
							fileIdMap.put("name", outputFileName);
							fileIdMap.put("type", request.getOutput_format());
							fileIdMap.put("owner", StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName());
							// find the default file by path; reuse it if found, else create a new file
							outputFileId = fileFolderDao.getDefaultFileIdByPath(fileIdMap);
							if(outputFileId==0){
								outputFileId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(), request.getUserName(), outputFileName, request.getOutput_format(), request.getOutput_visibility(), outputPrivileges, (outputPrivileges != null ? null : "/" + request.getUserName()), dcName, vdcName);
							}
							else{
								(new FileFolderService()).updateFileLastUpdate(outputFileId, dcName, vdcName);
							}
						}
					}
				}
				
				// update the request status and request task
				request.setOutput_id(outputFileId);
				// The output path is rebuilt from the file record just created or reused, inside
				// the repository folder of this vdc.
				outputAbsPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).getAbsoluteFilePath(outputFileId);
				
				// Parameters come from the request id in extraInfo, which run() also used to load
				// this request.
				List<RequestParameterBean> parameterBeans = requestDao.findRequestParameters((Integer) extraInfo.get("requestId"));
				List<String> paths = new ArrayList<String>();
				for (String fileId : fileIds) {
					intFileIds.add(Integer.parseInt(fileId));
					paths.add(fileFolderDao.getAbsoluteFilePath(Integer.parseInt(fileId)));
				}
				// The output must lie inside the repository folder of this vdc; otherwise
				// resolveWithin throws before anything is written.
				FileOutputStream fos = new FileOutputStream(resolveWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName, outputAbsPath).toFile());
				// PdfCopyFields appends every page of each added document in order, so the output
				// follows the order of ids in fileId.
				PdfCopyFields copy = new PdfCopyFields(fos);
				try {
				for (int i = 0; i < paths.size(); i++) {
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName + paths.get(i);
					// The type is chosen by a substring test on the path, checked in this order. A
					// path matching no case adds no pages.
					if (path.contains(".rptdesign")) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ByteArrayOutputStream dfos = new ByteArrayOutputStream();
						BirtReportRunner birtReportRunner = new BirtReportRunner(dcName, vdcName);
						IReportRunnable report = birtReportRunner.openDesign(path);
						Map<String, Object> parameters = getParameterMap(parameterBeans, intFileIds.get(i));
						// BIRT parameter values are converted only when this file has parameters;
						// otherwise null is passed to the render task.
						if (parameters != null) {
							parameters = (new ReportRenderer2(dcName, vdcName)).convertParameterValues(BirtEngineManager.getInstance().getReportEngine(dcName, vdcName), report, parameters, dcName, vdcName);
						}
						IRunAndRenderTask task = birtReportRunner.renderPdfTask(report, parameters, null, dfos);
						task.run();
						task.close();
						// The rendered PDF is buffered in memory and read back so its pages can be
						// appended.
						PdfReader reader = new PdfReader(dfos.toByteArray());
						copy.addDocument(reader);
						dfos.flush();
						dfos.close();
						dfos = null;
					} else if (path.contains(".jrxml") || path.contains(".jasper")) {
						JasperReport jasperReport;
						// A .jasper file is loaded as an already compiled report, while a .jrxml
						// file is compiled on every run.
						if (path.contains(".jasper")) {
							jasperReport = (JasperReport) JRLoader.loadObject(Paths.get(path).toFile());
						} else {
							jasperReport = JasperCompileManager.compileReport(path);
						}
						ByteArrayOutputStream dfos = new ByteArrayOutputStream();
						JasperReportUtil util = new JasperReportUtil();
						util.exportJasperReport(jasperReport, "pdf", getParameterList(parameterBeans, intFileIds.get(i)), null, dfos, -1, null, dcName, vdcName);
						PdfReader reader = new PdfReader(dfos.toByteArray());
						copy.addDocument(reader);
						dfos.flush();
						dfos.close();
						dfos = null;
					} else if (path.contains(".prpt")) {
						ResourceManager manager = new ResourceManager();
						manager.registerDefaults();
						// The .prpt file is loaded through a file: URL built from the absolute
						// path.
						MasterReport report = (MasterReport) manager.createDirectly(
								new URL("file:" + path), MasterReport.class).getResource();
						ByteArrayOutputStream dfos = new ByteArrayOutputStream();
						PentahoReportUtil pentahoReportUtil = new PentahoReportUtil();
						pentahoReportUtil.generatePentahoReport(report, "pdf",
								getParameterList(parameterBeans, intFileIds.get(i)), null, dfos, -1, null);
						PdfReader reader = new PdfReader(dfos.toByteArray());
						copy.addDocument(reader);
						dfos.flush();
						dfos.close();
						dfos = null;
					} else if (path.contains(".rptdocument")) {
						ByteArrayOutputStream dfos = new ByteArrayOutputStream();
						ReportRenderer reportRenderer = new ReportRenderer(dcName, vdcName);
						// A .rptdocument is an already generated BIRT document, so it is only
						// rendered to PDF, with no parameters.
						IReportDocument reportDocument = reportRenderer.openDocument(path);
						reportRenderer.renderPdf(reportDocument, null, dfos, null, null);
						PdfReader reader = new PdfReader(dfos.toByteArray());
						copy.addDocument(reader);
						reportDocument.close();
						reportDocument = null;
						dfos.flush();
						dfos.close();
						dfos = null;
					} else if (path.contains(".pdf")) {
						// Plain PDF inputs are read into a buffer sized to the file's length and
						// appended as they are.
						byte data[] = new byte[(int) Paths.get(path).toFile().length()];
						FileInputStream fileInputStream = new FileInputStream(Paths.get(path).toFile());
						int read = fileInputStream.read(data);
						fileInputStream.close();
						PdfReader reader = new PdfReader(data);
						copy.addDocument(reader);
					}
				}
				// Closing the copier finishes the merged PDF; the stream is closed in the finally
				// even when rendering throws.
				copy.close();
				} finally {
					fos.close();
				}
				request.setReportStatus("EXECUTED");
				if (request.getApprovalRequired() != 1) {
					if (request.getDelivery_path() != null && !request.getDelivery_path().isEmpty()) {
						// The merged file is copied into the delivery folder, replacing any
						// existing copy. resolveWithin keeps the target inside DELIVERY_PATH.
						Path source = Paths.get(outputAbsPath);
						Path target = resolveWithin(AppConfig.DELIVERY_PATH, Paths.get(deliveryPath).resolve(Paths.get(deliveryAbsPath).getFileName()).toString());
						Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}

				// should we update this request task or should we get one before?
				requestTask.setStatus("COMPLETED");
				requestTask.setComments("Reports and documents executed and merged");
				requestTask.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(requestTask);

				// update the request status
				requestDao.insertRequest(request);

				// insert a notification
				DaoFactory.getNotificationDao(AppConfig.DATABASE, dcName, vdcName).insertNotification(new NotificationBean(request.getUserName(), "USER", "Reports and document executed successfully and merged.", "INFORMATIVE", Calendar.getInstance().getTime()));
				// Depending on the request's approval and email flags, this queues a follow-up job
				// or marks the request COMPLETED.
				dispatchFollowUp(request, dcName, vdcName, dsName);
				if(completionState==2){
					extraInfo.put("requestId", newRequestId);
				}
			}catch(Exception e){
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob2.class, e.getMessage(), e);
				// the output version this run started is removed, and the run ends FAILED
				if (outputFileId > 0 && !replaceDefault) {
					new FileFolderService().deleteFiles(Map.of("ids", new ArrayList<>(List.of(outputFileId))), StringUtils.isNotBlank(request
							.getReportEndUser()) ? request.getReportEndUser() : request.getUserName(), dcName, vdcName);
					request.setOutput_id(0);
				}
				ReportJob.endRun(requestDao, request, requestTask, "FAILED", e);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob2.class, e.getMessage(), e);
			// Failures before the inner try are also ended as FAILED once a task has been loaded.
			if (requestTask != null)
				ReportJob.endRun(requestDao, request, requestTask, "FAILED", e);
		}finally{
			// 1 means the recurring series is finished, so the job's future is cancelled here as
			// well.
			if(completionState==1){
				future.cancel(true);
			}
		}
	}

	/**
	 * Returns true only when the request needs no approval, group approval or email. In that case
	 * it is marked COMPLETED and may trigger its on-success job. Pending approval or mail instead
	 * saves a RIGHT_NOW scheduler named "Approval-<id>" or "Mail-<id>" and returns false.
	 */
	private boolean dispatchFollowUp(Request request, String dc, String vdc, String dsName) {
		// Approval is checked first and needs at least one approval try left.
		if ((request.getApprovalRequired() == 1) && (request.getNo_of_try_approval() > 0)) {				
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jobName", "Approval-" + request.getId());
			params.put("jobGroupName", "RequestApprovalGroup");
			params.put("jobListener", null);
			params.put("rightNow", true);
			params.put("startDate", null);
			params.put("reSchedule", false);
			params.put("dc", dc);
			params.put("vdc", vdc);
			params.put("requestId", request.getId());
			params.put("isGroupLast", false);
			
			// The scheduler is saved as IN_PROGRESS with type RIGHT_NOW, and its extra info
			// carries the params map as JSON.
			TimeScheduler esoScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(params).toString(), "IN_PROGRESS", "RIGHT_NOW", "Approval-" + request.getId(), request.getId());				
			TimeScheduler scheduler = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc).saveScheduler(esoScheduler);		
		} else if ((request.getApprovalRequired() == 0) && (request.getGroupApprovalRequired()== 0)
				&& (request.getEmail_required() == 1) && (request.getNo_of_try_email() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jobName", "Mail-" + request.getId());
			params.put("jobGroupName", "MailGroup");
			params.put("rightNow", true);
			params.put("startDate", null);
			params.put("reSchedule", false);
			params.put("dc", dc);
			params.put("vdc", vdc);
			params.put("dc", dc);
			params.put("vdc", vdc);
			params.put("requestId", request.getId());				

			TimeScheduler esoScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(params).toString(), "IN_PROGRESS", "RIGHT_NOW", "Mail-" + request.getId(), request.getId());				
			TimeScheduler scheduler = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc).saveScheduler(esoScheduler);		
		} else if ((request.getApprovalRequired() == 0)&&(request.getGroupApprovalRequired() == 0)&&(request.getEmail_required() == 0)) {
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			// The next job is triggered only after success, and only when an on-success job id is
			// set.
			if (request.getOnSuccessNextJobId() > 0) {
				RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
				requestService.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc, dsName);
			}
			return true;
		} else {
			return false;
		}
		return false;
	}

	private Date calendarToDate(Calendar calendar) {
		return calendar.getTime();
	}

	/**
	 * Both paths are made absolute and normalized before the prefix test. startsWith compares
	 * whole path components, so "/d/v2" is not inside "/d/v", and "/d/v/../x" normalizes to "/d/x"
	 * and throws.
	 */
	private static Path resolveWithin(String base, String path) throws IOException {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path resolved = Paths.get(path).toAbsolutePath().normalize();
		if (!resolved.startsWith(basePath)) {
			throw new IOException("Path is outside of " + base + ": " + path);
		}
		return resolved;
	}
	
	/**
	 * Parameter names have the form "name;fileId", split at the last ";". For file 12, "region;12"
	 * maps key "region" to its value. Returns null when the list is empty or no entry matches the
	 * file.
	 */
	private Map<String, Object> getParameterMap(List<RequestParameterBean> reqParams, int fileId) {
		if (reqParams != null && !reqParams.isEmpty()) {
			Map<String, Object> paramValueMap = null;
			for (RequestParameterBean param : reqParams) {
				String parameter = param.getParamName();
				String paramFileId = parameter.substring(parameter.lastIndexOf(";") + 1);
				if (String.valueOf(fileId).equals(paramFileId)) {
					if (paramValueMap == null) {
						paramValueMap = new HashMap<String, Object>();
					}
					paramValueMap.put(parameter.substring(0, parameter.lastIndexOf(";")), param.getParamValue());
				}
			}
			return paramValueMap;
		} else {
			return null;
		}
	}

	/**
	 * Uses the same "name;fileId" matching as getParameterMap. Each match becomes a map with keys
	 * name, value and type, in list order. Returns null when nothing matches.
	 */
	private List<Map<String, Object>> getParameterList(List<RequestParameterBean> reqParams, int fileId) {
		if (reqParams != null && !reqParams.isEmpty()) {
			List<Map<String, Object>> paramValueList = null;
			for (RequestParameterBean param : reqParams) {
				String parameter = param.getParamName();
				String paramFileId = parameter.substring(parameter.lastIndexOf(";") + 1);
				if (String.valueOf(fileId).equals(paramFileId)) {
					if (paramValueList == null) {
						paramValueList = new ArrayList<Map<String, Object>>();
					}
					Map<String, Object> paramValueMap = new HashMap<String, Object>();
					paramValueMap.put("name", parameter.substring(0, parameter.lastIndexOf(";")));
					paramValueMap.put("value", param.getParamValue());
					paramValueMap.put("type", param.getParamDataType());
					paramValueList.add(paramValueMap);
				}
			}
			return paramValueList;
		} else {
			return null;
		}
	}

	
}
