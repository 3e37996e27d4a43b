/*
 * Runs one scheduled report request as an executor job and, for cron-driven jobs, chains the next
 * run. run() finds its own ScheduledFuture in AppConfig.storeObj, loads the request, its
 * ROFEXECUTION task and any recurring record, then calls runReport(). runReport() builds a BIRT
 * report from the templates and tab elements of a stored JSON definition and renders it to a
 * staging path. On success it files the output and its privileges and calls triggerFollowUp() to
 * queue approval or mail or to finish the request. For RECURRING jobs, scheduleNextRun() copies
 * the request into a successor and schedules a fresh ReportJob3 at the next Quartz cron time;
 * executionState tells run()'s finally clause whether that happened.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one run of a scheduler row: fields set in run() carry into runReport() and
 * scheduleNextRun(), and each later run of a recurrence is given a fresh instance built from the
 * same TimeScheduler object.
 */
public class ReportJob3 implements Runnable {

	TimeScheduler scheduler;
	/**
	 * Parsed from the scheduler's extra info JSON; dc, vdc, requestId, replaceDefault, dsname,
	 * frequency and isGroupLast are read from it. It stays null when that JSON cannot be parsed.
	 */
	Map<String, Object> extraInfo = null;

	/**
	 * Static, yet every constructor assigns QUARTZ to it, so all instances agree; Quartz
	 * expressions carry a seconds field, so "0 0 6 * * ?" fires at 06:00:00 each day.
	 */
	private static CronType cronType;
	CronDefinition cronDefinition;
	CronParser cronParser;
	/**
	 * Id returned by updateRequest() for the successor request created in scheduleNextRun(); 0
	 * until then.
	 */
	int newRequestId = 0;
	RequestRepository requestDao;
	RequestTaskBean requestTask;
	TimeSchedulerDao schedulerDao;
	/**
	 * 0 until scheduleNextRun() decides: 1 when the recurrence has ended, 2 when a successor run
	 * was scheduled. run()'s finally clause tears the job down for 0 and 1 and leaves it in place
	 * only for 2.
	 */
	int executionState = 0;
	/**
	 * Copied from the isGroupLast value of extraInfo in runReport() and handed to
	 * triggerFollowUp(), which puts it in the approval job's data.
	 */
	boolean groupLast;
	/**
	 * Handle of the executor run this object belongs to, read from storeObj at the start of run();
	 * scheduleNextRun() replaces it with the handle of the next run.
	 */
	ScheduledFuture<?> future =null;
	/**
	 * Names passed to every DaoFactory call; run() defaults dc and vdc to "Default" when extraInfo
	 * lacks them, and dsName stays null without a dsname entry.
	 */
	String dcName, vdcName,dsName=null;
	/**
	 * When true, runReport() looks for an existing default file row for the output and reuses it
	 * instead of creating a new file version.
	 */
	boolean replaceDefault=false;
	/**
	 * BIRT task of the current render; stop() reads it, so it is null until runReport() creates
	 * one.
	 */
	private IEngineTask task = null;
	private Request request = null;
	/**
	 * Location of the report definition JSON, built in runReport() from the repository root, the
	 * vdc name and the DAO's file path.
	 */
	private String fullfilepath = null;
	/**
	 * Staging file the engine renders into; a successful run moves it to its filed location and a
	 * failed or cancelled one deletes it.
	 */
	private String output_midPath = null;
	/**
	 * Recurring record of the request, loaded in run() only when the request's recurring id is
	 * positive.
	 */
	RecurringRequest rtr=null;
	// the output suffix pattern as stored, before the run formats it
	private String suffixPattern = null;
	



	/**
	 * A parse failure of the extra info is only logged and leaves extraInfo null, so run() then
	 * fails at its first lookup and its finally clause removes the job.
	 */
	public ReportJob3(TimeScheduler ts) {
		this.requestTask=null;
		this.rtr=null;
		this.scheduler = ts;
		this.schedulerDao=null;
		try {
			this.extraInfo = new ObjectMapper().readValue(this.scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob3.class, e.getMessage(), e);
		}
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}
	public void init() {
		
	}

	/**
	 * Cancels the render only while its status is neither succeeded nor failed; a cancelled render
	 * makes runReport() record the request as CANCELLED.
	 */
	public void stop() {
		if (task != null && IEngineTask.STATUS_SUCCEEDED != task.getStatus() && IEngineTask.STATUS_FAILED != task.getStatus()) {
			task.cancel();
		}
	}

	@Override
	public void run() {
		try {
			// Needs storeObj to hold a map under the key name-id, such as "Report-12" for a
			// scheduler named Report with id 12, with the handle under "future"; scheduleNextRun()
			// writes entries of that shape.
			this.future=  (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(scheduler.getName() + "-" + scheduler.getId())).get("future");
			dcName = this.extraInfo.containsKey("dc") ? this.extraInfo.get("dc").toString() : "Default";
			vdcName = this.extraInfo.containsKey("vdc") ? this.extraInfo.get("vdc").toString() : "Default";
			// The value must be a JSON boolean; a string such as "true" fails this cast, and run()
			// then ends in its catch.
			replaceDefault = this.extraInfo.containsKey("replaceDefault") ? (boolean) this.extraInfo.get("replaceDefault") : false;
			dsName = this.extraInfo.containsKey("dsname") && this.extraInfo.get("dsname")!=null ? this.extraInfo.get("dsname").toString() : null;

			/* check job status before start */
			if (!scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled() ) {
				// Reached only when the scheduler status is not CANCELED, in any letter case, and
				// the future is not cancelled; otherwise run() goes straight to its finally
				// clause.
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, this.dcName, this.vdcName);
				request = requestDao.findRequestById((Integer) this.extraInfo.get("requestId"), "SYSTEM");
				// Kept before runReport() overwrites the request's suffix with formatted text, so
				// the successor receives the pattern itself and not an already formatted value.
				suffixPattern = request.getOutput_suffix();
				// runReport() updates this task's status, trial count and times, and the failure
				// path in runReport() records the end of the run only when it is non-null.
				requestTask = requestDao.findRequestTask(request.getId(), "ROFEXECUTION");
				if(request.getRecurringId()>0)
					rtr= requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				schedulerDao=DaoFactory.getSchedulerDao(AppConfig.DATABASE, this.dcName, this.vdcName);	
				/* run job once and delete */
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE") ||  scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					
					// ONCE and RIGHT_NOW jobs run a single time; runReport() catches its own
					// exceptions, so the COMPLETED write and the removal of the storeObj entry and
					// scheduler row follow a failed run too.
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao. deleteScheduler(scheduler);
					runReport();

					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao. deleteScheduler(scheduler);
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, this.dcName, this.vdcName).deleteSchedulerById(scheduler.getId());
					}
				} else {
					
					if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING") && scheduler.getCron_expression() != null) {
						// Parsing here makes an invalid expression throw before any status change
						// or run, and the Throwable catch logs it.
						cronParser.parse(scheduler.getCron_expression());
						
						// Set start time and update status if not set
						if (scheduler.getActual_start_time() == null) {
							// Only the first run of a recurrence records a start time; later
							// instances receive this same scheduler object with the time already
							// set.
							scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
							scheduler.setStatus("IN_PROGRESS");
							schedulerDao.deleteScheduler(scheduler);
						}
						runReport();

						// Reschedule job for next execution
						ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression()));
						ZonedDateTime now = ZonedDateTime.now();
						Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(now);
						Date d = Date.from(nextExecution.get().toInstant());
						
						// A future cancelled during the run stops the recurrence here: no
						// successor is scheduled and the finally clause removes the job.
						if (!future.isCancelled()) {
							scheduleNextRun(requestTask,rtr,d);
						}
					}
				}
			}
		} catch (Throwable t) {

			// Every failure, Errors included, is logged by message only; the finally clause still
			// runs afterwards.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob3.class, t.getMessage(), null);
	
		} finally {
			// States 0 and 1 mean no successor was scheduled, so the job's future is cancelled and
			// its storeObj entry and scheduler row removed; state 2 keeps the fresh entry that
			// scheduleNextRun() stored under the same key.
			if(executionState<=1){
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, this.dcName, this.vdcName).deleteSchedulerById(scheduler.getId());
				}
			}
				
		}

	}
	
	
	
	/**
	 * Acts only for Recurring or Advanced frequency and only while the request's nextCreated flag
	 * is 0, marking it 1 after creating the successor. The rtr argument is replaced by a fresh
	 * read before use.
	 */
	public void scheduleNextRun(RequestTaskBean requestTask, RecurringRequest  rtr, Date nextRun) {
		Request request2 = null;
		if ("Recurring".equals(this.extraInfo.get("frequency").toString()) || "Advanced".equals(this.extraInfo.get("frequency").toString())) {
			if(0==request.getNextCreated()){
				rtr = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				// With an end date the recurrence ends once nextRun is null or falls after that
				// date; nextRun equal to the end date still runs, and without an end date this
				// branch is never taken.
				if (rtr.getEndDate() != null && (nextRun == null || nextRun.compareTo(rtr.getEndDate()) > 0)) {
				    // Handle case where recurring request has ended
				    this.executionState = 1;
				    rtr.setStatus("COMPLETED");
				    rtr.setNextRuntime(null);
				    rtr.setRequestId(request.getId());
				    rtr.setLastRunTime(Calendar.getInstance().getTime());
				    
				    // Update scheduler status
				    scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
				    scheduler.setStatus("COMPLETED");
				    schedulerDao.deleteScheduler(scheduler);
				    
				    if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
				        AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
				        DaoFactory.getSchedulerDao(AppConfig.DATABASE, this.dcName, this.vdcName)
				                .deleteSchedulerById(scheduler.getId());
				    }
				} else { 
				    // Handle continuing recurrence and schedule next run
				    this.executionState = 2;
				    
				    // Create new request for next execution
				    request2 = new Request();
				    // LovRun successors stay in the original group; others get a group id one
				    // above the current request count, so 41 stored requests give group 42.
				    if ("LovRun".equals(request.getRequestFor())) {
				        request2.setGroupId(request.getGroupId());
				    } else {
				        request2.setGroupId(requestDao.countRequests() + 1);
				    }
				    
				    // Copy properties from original request
				    request2.setGroupName(request.getGroupName());
				    request2.setFrequency(request.getFrequency());
				    request2.setStatus("WAITING");
				    
				    // create request 
				    request2.setStartDate(nextRun);
				    request2.setUserName(request.getUserName());
				    request2.setCreated_by(request.getCreated_by());
				    request2.setCreated_on(Calendar.getInstance().getTime());
				    request2.setLast_updated_by(request.getLast_updated_by());
				    request2.setFileId(request.getFileId());
				    request2.setReportEndUser(request.getReportEndUser());
				    
				    // set output and report parameters
				    request2.setOutput_path(request.getOutput_path());
				    request2.setOutput_name(request.getOutput_name());
				    request2.setOutput_suffix(suffixPattern);
				    request2.setOutput_privileges(request.getOutput_privileges());
				    request2.setOutput_visibility(request.getOutput_visibility());
				    request2.setOutput_format(request.getOutput_format());
				    request2.setDelivery_path(request.getDelivery_path());
				    request2.setOutput_name(request.getOutput_name());
				    request2.setOutput_format(request.getOutput_format());
				    request2.setRequestFor(request.getRequestFor());
				    request2.setNo_of_try_runReport(request.getNo_of_try_runReport());
				    request2.setTry_frequency_runReport(request.getTry_frequency_runReport());
				    
				    // setRecurring Details
				    request2.setRecurringId(request.getRecurringId());
				    // 0 lets the successor create its own successor when its run reaches this
				    // method.
				    request2.setNextCreated(0);
				    
				    // Set Email Settings if Required
				    request2.setEmail_required(request.getEmail_required());
				    // Email addresses, recipients, template and retry settings are copied only
				    // when email is required (flag 1).
				    if (1 == request2.getEmail_required()) {
				        request2.setEmail_address(request.getEmail_address());
				        request2.setEmail_toUsers(request.getEmail_toUsers());
				        request2.setEmail_toRoles(request.getEmail_toRoles());
				        request2.setEmail_templateId(request.getEmail_templateId());
				        request2.setNo_of_try_email(request.getNo_of_try_email());
				        request2.setTry_frequency_email(request.getTry_frequency_email());
				    }
				    
				    // Set CC and BCC settings if required
				    request2.setEmail_required_cc(request.getEmail_required_cc());
				    request2.setEmail_required_bcc(request.getEmail_required_bcc());
				    if (1 == request2.getEmail_required_cc()) {
				        request2.setEmail_cc(request.getEmail_cc());
				        request2.setEmail_cc_tousers(request.getEmail_cc_tousers());
				        request2.setEmail_cc_toroles(request.getEmail_cc_toroles());
				    }
				    if (1 == request2.getEmail_required_bcc()) {
				        request2.setEmail_bcc(request.getEmail_bcc());
				        request2.setEmail_bcc_tousers(request.getEmail_bcc_tousers());
				        request2.setEmail_bcc_toroles(request.getEmail_bcc_toroles());
				    }
				    
				    // Set export and inline report settings
				    if (1 == request.getExportReport()) {
				        request2.setExportReport(request.getExportReport());
				    }
				    if (1 == request.getInlineReport()) {
				        request2.setInlineReport(request.getInlineReport());
				    }
				    
				    // Set approval related settings if required
				    request2.setApprovalRequired(request.getApprovalRequired());
				    if (1 == request2.getApprovalRequired()) {
				        request2.setApprovalTo_entity(request.getApprovalTo_entity());
				        request2.setApprovalTo_id(request.getApprovalTo_id());
				        request2.setNo_of_try_approval(request.getNo_of_try_approval());
				        request2.setTry_frequency_approval(request.getTry_frequency_approval());
				    }
				    
				    // Set group approval settings if required
				    request2.setGroupApprovalRequired(request.getGroupApprovalRequired());
				    if (1 == request2.getGroupApprovalRequired()) {
				        request2.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
				        request2.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
				        request2.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
				        request2.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
				    }
				    
				    // Set next job dependencies
				    if(request.getOnSuccessNextJobId()>0)
						request2.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
					if(request.getOnFailNextJobId()>0)
						request2.setOnFailNextJobId(request.getOnFailNextJobId());
					// Save new request and schedule job
				   this.newRequestId = requestDao.updateRequest(request2);
				    request2.setId(newRequestId);
				    this.extraInfo.put("requestId", newRequestId);
				    // The next ReportJob3 builds extraInfo from this JSON in its constructor, so
				    // it must be written before that job is created below; the next run then loads
				    // the successor request.
				    this.scheduler.setExtra_info(new JSONObject(this.extraInfo).toString());
					schedulerDao. deleteScheduler(this.scheduler);
				    // Copy request parameters to new request
				    List<RequestParameterBean> params = requestDao.findRequestParameters(request.getId());
				    if (params != null && !params.isEmpty()) {
				        for (RequestParameterBean p : params) {
				            p.setRequestId(newRequestId);
				        }
				        requestDao.insertRequestParameters(params);
				    }
				    
				    // Create and schedule tasks
				    RequestScheduler rs = new RequestScheduler();
				    // Gives the successor its own task rows for the next run to look up.
				    rs.createRequestTasks(request2, this.dcName, this.vdcName);
				    
				    // Update recurring request and schedule next job
				    rtr.setNextRuntime(nextRun);
				    rtr.setRequestId(request.getId());
				    rtr.setStatus("RUNNING");
				    rtr.setLastRunTime(Calendar.getInstance().getTime());
				    // Marks the old request so a repeated call for it stops at the nextCreated
				    // check.
				    request.setNextCreated(1);
				    requestDao.insertRequest(request);
				    // Cancelling this run's handle makes the check below hold, so the next job is
				    // created and this.future is replaced before run() tests it again.
				    future.cancel(true);
					if (future.isCancelled() || future.isDone()) {
						ReportJob3 rj = new ReportJob3(this.scheduler);
						// The delay is nextRun minus now in milliseconds, so a next run 90 seconds
						// ahead gives 90000. A past time gives a negative delay, which the
						// executor runs immediately.
						// A run due now may start at once: it reads its storeObj entry only after this block has put it.
						synchronized (AppConfig.storeObj) {
						this.future= AppConfig.executor.schedule(rj,  (nextRun.getTime() - new Date().getTime()),TimeUnit.MILLISECONDS);
						// The next job's run() reads the handle from this map under "future".
						Map<String, Object> responseBody = new HashMap<String, Object>();
						responseBody.put("future", future);
						responseBody.put("job",rj);
						AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), responseBody);
						}
					}
					
				}
				// Persists the recurring record for both outcomes: COMPLETED with no next time, or
				// RUNNING with nextRun.
				requestDao.updateRecurringRequest(rtr);
			}
			
			
		}
		
	}

	/**
	 * Catches every Exception itself, so run() continues whatever the outcome; failures end
	 * through ReportJob.endRun() as FAILED and cancelled renders as CANCELLED.
	 */
	public void runReport() {
		try {
			if (this.request != null) {
				// The value must be a JSON boolean for this cast; without it groupLast stays
				// false.
				if (this.extraInfo.containsKey("isGroupLast") && this.extraInfo.get("isGroupLast") != null) {
					this.groupLast = (boolean) this.extraInfo.get("isGroupLast");
				}

				/* mark request as running and use up one run attempt */
				request.setStatus("RUNNING");
				// Each attempt uses up one try, so 3 tries left become 2, and the request is saved
				// as RUNNING before the definition file is checked.
				int reportRetry = this.request.getNo_of_try_runReport();
				request.setNo_of_try_runReport(--reportRetry);
				requestDao.insertRequest(request);

				/* get file path of selected report from path of category */
				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName);
				// A definition file missing on disk throws below and ends the run as FAILED.
				this.fullfilepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + this.vdcName + fileFolderDao.getAbsoluteFilePath((Integer.valueOf(request.getFileId())).intValue());
				if (!StringUtils.isNotBlank(fullfilepath) || !Paths.get(fullfilepath).toFile().exists()) {
					if (StringUtils.isBlank(fullfilepath)) {
						throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
					}
					throw new RuntimeException("Report " + fullfilepath + " doesn't exist in repository");
				}
					
					
					String output_fullsourceFilepath = null;
					String delivery_path = null;
					String delivery_fulldestFilepath = null;
					
					// mark request task as started
					requestTask.setStatus("STARTED");
					requestTask.setComments("Report Start Executing");
					// The trial count rises by one per attempt, 0 becoming 1 on the first.
					int trial_cnt = requestTask.getTrial();
					requestTask.setTrial(++trial_cnt);
					requestTask.setStartTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(requestTask);
					
					String output_name = null;
					// A non-blank suffix is a SimpleDateFormat pattern applied to the current
					// time, and the request's suffix is overwritten with the result; name "Sales"
					// with pattern "HH" at 14 o'clock gives "Sales 14". An invalid pattern throws
					// and fails the run.
					if (StringUtils.isNotBlank(request.getOutput_suffix())) {
						SimpleDateFormat sdf = new SimpleDateFormat(request.getOutput_suffix());
						request.setOutput_suffix(sdf.format(new Date()));
						output_name = request.getOutput_name() + " " + request.getOutput_suffix();
					} else {
						output_name = request.getOutput_name();
					}
					
					// xls_spudsoft output is staged with the "xls" extension; every other format
					// uses its own name as extension.
					String ext = request.getOutput_format().toString().equalsIgnoreCase("xls_spudsoft") ? "xls"
							: request.getOutput_format().toString();
					// Approval output goes under the APPROVAL category; other output under the
					// owner (report end user if set, else user name), the REPORTS category and the
					// output path. Both end in name_id.ext, such as "Sales_42.pdf" for request 42
					// in pdf.
					if (request.getApprovalRequired() == 1)
						output_midPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + this.vdcName + AppConfig.getCategory("APPROVAL") + "/"
								+ output_name + "_" + request.getId() + "." + ext;
					else
						output_midPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + this.vdcName + "/"
								+ ((StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName())) + AppConfig.getCategory("REPORTS")
								+ request.getOutput_path() + output_name + "_" + request.getId() + "." + ext;
					// Rejects a staging path that leaves the vdc's repository folder once
					// normalised, such as an output path holding "../".
					output_midPath = requireWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + this.vdcName, output_midPath);

					List<RequestParameterBean> listOfParams = requestDao.findRequestParameters(request.getId());
					/**
					 * This Logic Pick All templates
					 * 
					 */
					final ObjectMapper mapper = new ObjectMapper();
					// The definition holds rofTemplate (templates with an id), tabs (an element
					// array per tab name) and tabProperties (per tab name).
					JsonNode rofRootNode = mapper.readTree(
										    new String(Files.readAllBytes(Paths.get(fullfilepath))));

					JSONArray alltemplates = new JSONArray(rofRootNode.path("rofTemplate").toString());
					
					JsonNode tabsNode = null;
					ReportBuilder reportBuilder = null;
					Iterator<String> tabnameJSONArray = null;
					JSONArray tabsJSONArray = null;
					JSONObject tabpropJSONArray =null;
					JSONObject json = null;
					Map<String, Object> reportParams = null;
					String reportTemplate= null;
					Boolean validTemplate=true;
					if (alltemplates != null) {
						// Each existing template gets a fresh ReportBuilder and parameter map, so
						// the run below uses those of the last template; one missing template sets
						// validTemplate false for good and nothing is rendered.
						for (int templateVal = 0; templateVal < alltemplates.length(); templateVal++) {
							JSONObject templateObj = alltemplates.getJSONObject(templateVal);
							 reportTemplate= AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcName
								+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, this.dcName, this.vdcName)
										.getAbsoluteFilePath((int) Integer.valueOf(templateObj.get("id").toString()));
							
						
							
							 if (Paths.get(reportTemplate).toFile().exists()) {
	
									
								 	reportParams = new HashMap<>();
								 	// toParamMap() converts all request parameters, so every
								 	// template receives the full set.
								 	reportParams.putAll(toParamMap(listOfParams, (int) Integer.valueOf(templateObj.get("id").toString()), null));
									reportBuilder = new ReportBuilder();
									reportBuilder.initDesign(reportTemplate, this.dcName, this.vdcName);
									tabsNode = rofRootNode.path("tabs");
									tabnameJSONArray = rofRootNode.path("tabs").fieldNames();
									while (tabnameJSONArray.hasNext()) {
										String tabname = (String) tabnameJSONArray.next();
										tabsJSONArray = new JSONArray(tabsNode.get(tabname).toString());
										tabpropJSONArray = new JSONObject(
												rofRootNode.path("tabProperties").path(tabname).toString());
										for (int i = 0; i < tabsJSONArray.length(); i++) {
											json = (JSONObject) tabsJSONArray.get(i);
											// Library elements add their parameters to the report
											// map; Chart, Table and Pivot elements get a new
											// dsparam array for their dataset id and element id;
											// other types pass through unchanged.
											if (json.get("type").equals("Library")) {
												reportParams.putAll(toParamMap(listOfParams, Integer.parseInt(json.get("libraryId").toString()), json.get("id").toString()));
											} else if (json.get("type").equals("Chart") || json.get("type").equals("Table")
													|| json.get("type").equals("Pivot")) {
												JSONObject djson = (JSONObject) json.get("dataset");
												// Join and union datasets use the name_attribute
												// form of buildApprovalParams(); all others the flat
												// form of buildDatasetParams(). Either can return
												// null.
												if (djson.has("innerType") && (djson.getString("innerType").equals("join")
														|| djson.getString("innerType").equals("union"))) {
													if (json.has("dsparam")) {
														json.remove("dsparam");
														json.put("dsparam",
																buildApprovalParams(listOfParams,
																		Integer.parseInt(djson.get("id").toString()),
																		json.get("id").toString()));
													} else
														json.put("dsparam", buildApprovalParams(listOfParams,
																Integer.parseInt(djson.get("id").toString()), 
																json.get("id").toString()));
												} else {
													if (json.has("dsparam")) {
														json.remove("dsparam");
														json.put("dsparam", buildDatasetParams(listOfParams, Integer.parseInt(djson.get("id").toString()), json.get("id").toString()));
													} else
														json.put("dsparam",buildDatasetParams(listOfParams,Integer.parseInt(djson.get("id").toString()), json.get("id").toString()));
												}
											}
										}
										// Adds the tab's elements, including the dsparam values
										// just set, with the tab's properties, output format,
										// dsName and user names.
										reportBuilder.addElements(mapper.readTree(tabsJSONArray.toString()), this.request.getCreated_by().toString(),
												mapper.readTree(tabpropJSONArray.toString()), -1, tabname,
												this.dcName, this.vdcName, this.request.getOutput_format().toString(),
												this.dsName, this.request.getUserName().toString());
										
									
									}
							 } else {
								
								 validTemplate=false;
							 }
							 // Started once per template here and once more before the render
							 // below.
							 reportBuilder.startReportEngine(this.dcName, this.vdcName);
						}
					}else {
						
						validTemplate=false;
					}
					
					// run the report assembled from the templates
						if (validTemplate) {
						reportBuilder.startReportEngine(this.dcName, this.vdcName);
						
						reportBuilder.setParameters(reportParams);
					
						// Renders straight into output_midPath; this.task is assigned before the
						// task runs so stop() can cancel it meanwhile.
						this.task = reportBuilder.runReport(request.getOutput_format().toString(), output_midPath, null);
						((IRunAndRenderTask) this.task).run();
						// Any other status leaves the report status unchanged.
						if (IEngineTask.STATUS_CANCELLED == this.task.getStatus()) {
							request.setReportStatus("CANCELLED");
						} else if (IEngineTask.STATUS_SUCCEEDED == this.task.getStatus()) {
							request.setReportStatus("EXECUTED");
						} else if (IEngineTask.STATUS_FAILED == this.task.getStatus()) {
							// A failed render throws with the engine's errors, which the catch
							// records as FAILED.
							throw new RuntimeException(this.task.getErrors().toString());
						}
						requestDao.insertRequest(request);
	
						/* on successfull run process output file */
						
						if ("EXECUTED".equalsIgnoreCase(request.getReportStatus())) {
							
							// When the engine succeeded but wrote no file, nothing is filed, the
							// task is not marked COMPLETED and no follow-up is queued.
							if (Paths.get(output_midPath).toFile().exists()) {
								int existingFileId = 0;
								int rowId = 0;
								if (request.getApprovalRequired() == 1) {
									rowId = FileCreator.createFileVersion("APPROVAL", "/",
											(request.getReportEndUser()), output_name + "_" + (request.getId()),
											request.getOutput_format(), null, null, null, this.dcName, this.vdcName);
								} else {
									List<PrivilegeBean> privileges = null;
									
									if(request.getOutput_privileges() != null) {
										privileges = new ArrayList<PrivilegeBean>();
										// Entries are separated by ";" and parts by ":"; the third
										// part is the permission and defaults to 0, so
										// "ROLE:viewer:2;ROLE:guest" gives permissions 2 and 0. An
										// entry with fewer than two parts throws.
										for (String privilege : request.getOutput_privileges().split(";")) {
											String[] obj = privilege.split(":");
											int permission = obj.length <= 2 ? 0 : Integer.parseInt(obj[2]);
											privileges.add(new PrivilegeBean(obj[0], obj[1], null, permission));
										}
									}
									
										
									
									// With a "true" flag, an existing file at the same place gets
									// its privileges replaced when privileges are given, and no
									// new version is created.
									if ("true".equalsIgnoreCase(request.getPrivilegeTemplateId())) {
										
										existingFileId = fileFolderDao.getFileIdByPath("REPORTS",
												request.getOutput_path(), output_name, request.getOutput_format(),
												(StringUtils.isNotBlank(request.getReportEndUser())
														? request.getReportEndUser()
														: request.getUserName()));
										if (existingFileId > 0 && privileges!=null) {
											fileFolderDao.deleteFilePrivileges(existingFileId);
											for(PrivilegeBean bean:privileges){
												bean.setFileId(existingFileId);
											}
											fileFolderDao.addFilePrivileges(privileges);
										}
									}
									
									// A new version is made when no existing file was found and
									// replaceDefault is off; otherwise a default file row is
									// looked up and reused with a refreshed update time, or
									// created when none exists.
									if(existingFileId==0 && !this.replaceDefault) {
										rowId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
												(StringUtils.isNotBlank(request.getReportEndUser())
														? request.getReportEndUser()
														: request.getUserName()),
												output_name, request.getOutput_format(), request.getOutput_visibility(),
												privileges,
												"PVT".equalsIgnoreCase(request.getOutput_visibility()) ? "/"
														+ (StringUtils.isNotBlank(request.getReportEndUser())
																? request.getReportEndUser()
																: request.getUserName())
														: null,
												this.dcName, this.vdcName);
									}
									else{
										Map<String, Object> defaultFileQueryParam = new HashMap<>();
										defaultFileQueryParam.put("category", "REPORTS");
										defaultFileQueryParam.put("path", request.getOutput_path());
										defaultFileQueryParam.put("name", output_name);
										defaultFileQueryParam.put("type", request.getOutput_format());
										defaultFileQueryParam.put("owner", StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName());
										rowId = fileFolderDao.getDefaultFileIdByPath(defaultFileQueryParam);
										if(rowId==0){
											rowId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
													(StringUtils.isNotBlank(request.getReportEndUser())
															? request.getReportEndUser()
															: request.getUserName()),
													output_name, request.getOutput_format(), request.getOutput_visibility(),
													privileges,
													"PVT".equalsIgnoreCase(request.getOutput_visibility()) ? "/"
															+ (StringUtils.isNotBlank(request.getReportEndUser())
																	? request.getReportEndUser()
																	: request.getUserName())
															: null,
													this.dcName, this.vdcName);
										}else{
											FileFolderService service = new FileFolderService();
											service.updateFileLastUpdate(rowId, dcName, vdcName);
										}
									}
								}
	
								// Any branch ending without a positive row id fails the run here,
								// before the staged file is moved.
								if (rowId <= 0) {
									throw new RuntimeException("Error while adding entry in db for file");
								}
								
								request.setOutput_id(rowId);
								if (request.getApprovalRequired() != 1) {
									output_fullsourceFilepath = AppConfig.REPOSITORYLOCATION_PATH + "/"
																+ this.vdcName + DaoFactory.
																getFileFolderDao(AppConfig.DATABASE, this.dcName, this.vdcName)
																.getAbsoluteFilePath(rowId);
									
									// The text between the last "." and the last ";" becomes
									// "xls", so "Sales.xls_spudsoft;3" becomes "Sales.xls;3"; both
									// characters must be present in that order.
									if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
										StringBuilder strFile = new StringBuilder(output_fullsourceFilepath);
										strFile.replace(output_fullsourceFilepath.lastIndexOf(".") + 1,
												output_fullsourceFilepath.lastIndexOf(";"), "xls");
										output_fullsourceFilepath = strFile.toString();
									}
									
									if (StringUtils.isNotBlank(request.getDelivery_path())) {
										// The delivered file is named output_name + "." + output
										// format, and both delivery paths must stay inside
										// DELIVERY_PATH.
										delivery_path = AppConfig.DELIVERY_PATH + request.getDelivery_path();
										delivery_fulldestFilepath = AppConfig.DELIVERY_PATH + request.getDelivery_path()
																	+ output_name + "." + request.getOutput_format();
										delivery_path = requireWithin(AppConfig.DELIVERY_PATH, delivery_path);
										delivery_fulldestFilepath = requireWithin(AppConfig.DELIVERY_PATH, delivery_fulldestFilepath);
									}
									
									// Moving empties the staging path, and REPLACE_EXISTING
									// overwrites any file already at the target.
									java.nio.file.Files.move(Paths.get(output_midPath),
												 Paths.get(Paths.get(output_fullsourceFilepath).getParent().toString())
												.resolve(Paths.get(output_fullsourceFilepath).getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
									
									// The copy is taken from the moved file, so a failed move
									// prevents delivery as well.
									if(StringUtils.isNotBlank(request.getDelivery_path()))
										java.nio.file.Files.copy(Paths.get(output_fullsourceFilepath),
												 Paths.get(delivery_path).resolve(Paths.get(delivery_fulldestFilepath).getFileName()),
													StandardCopyOption.REPLACE_EXISTING);
									
								} else {
									
									output_fullsourceFilepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + this.vdcName
																+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, this.dcName, this.vdcName).getAbsoluteFilePath(rowId);
									
									if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
										StringBuilder strFile = new StringBuilder(output_fullsourceFilepath);
										strFile.replace(output_fullsourceFilepath.lastIndexOf(".") + 1,
												output_fullsourceFilepath.lastIndexOf(";"), "xls");
										output_fullsourceFilepath = strFile.toString();
									}
									// Approval output is moved into place but never copied to a
									// delivery path.
									java.nio.file.Files.move(Paths.get(output_midPath),
												 Paths.get(Paths.get(output_fullsourceFilepath).getParent().toString())
												.resolve(Paths.get(output_fullsourceFilepath).getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
								}
								
								/* update status successfully after create file */
								requestTask.setStatus("COMPLETED");
								requestTask.setComments("Report Executed");
								requestTask.setEndTime(Calendar.getInstance().getTime());
								requestDao.updateRequestTask(requestTask);
								requestDao.insertRequest(request);
								/* add notification entries for user */
								if (!"SynchRun".equals(request.getRequestFor())) {
									// SynchRun requests get no notification; all others notify the
									// request's user.
									DaoFactory.getNotificationDao(AppConfig.DATABASE, this.dcName, this.vdcName).
									insertNotification( new NotificationBean(request.getUserName(), "USER",
													"Report executed successfully.", "INFORMATIVE",
													Calendar.getInstance().getTime()));
								}
								
								/* set follow up task */
								triggerFollowUp(request, this.groupLast, this.dcName, this.vdcName,this.dsName);
								
							}
							
						} else if ("CANCELLED".equals(request.getReportStatus())) {
		
							// A cancelled report ends here: the catch below ends it CANCELLED.
							throw new InterruptedException();
						}
						if (this.executionState == 2)
							extraInfo.put("requestId", this.newRequestId);
					} else {
						// Reached when a template file is missing: the request keeps status
						// RUNNING with one try used and the task stays STARTED.
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob4.class,
								"Cannot Run Report:" + this.extraInfo.get("requestId"), null);
					}
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportTaskJob.class,
							"No record found in DB for requestId:" + this.extraInfo.get("requestId"), null);
				}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob3.class, e.getMessage(), e);
			if (request != null && requestTask != null) {
				// a run that fails or is cancelled leaves no output behind
				if (output_midPath != null)
					Paths.get(output_midPath).toFile().delete();
				// InterruptedException comes only from the cancelled-render branch above; every
				// other exception ends the run FAILED.
				ReportJob.endRun(requestDao, request, requestTask, e instanceof InterruptedException ? "CANCELLED" : "FAILED", e);
			}
		}	
	}
	

	/**
	 * Compares normalised absolute paths element by element but returns the path unchanged; with
	 * base "/repo/vdc1", "/repo/vdc1/u/../../x" normalises to "/repo/x" and throws, and
	 * "/repo/vdc10" is rejected too.
	 */
	private static String requireWithin(String base, String path) {
		Path root = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(root)) {
			throw new RuntimeException("Path " + path + " is outside of " + base);
		}
		return path;
	}

	/**
	 * Chooses one follow-up by flags; runReport() ignores the returned value, which is true only
	 * when the request was completed here.
	 */
	private boolean triggerFollowUp(Request serviceRequest, boolean groupLast, String dc, String vdc, String dsname) {
		Map<String, Object> data = null;
		if (serviceRequest.getApprovalRequired() == 1 && serviceRequest.getNo_of_try_approval() > 0) {
			// it run approval bypass other steps
			data = new HashMap<>();
			data.put("jobName", "Approval-" + serviceRequest.getId());
			data.put("jobGroupName", "RequestApprovalGroup");
			data.put("jobListener", null);
			data.put("rightNow", true);
			data.put("startDate", null);
			data.put("reSchedule", false);
			data.put("dc", dc);
			data.put("vdc", vdc);
			data.put("requestId", serviceRequest.getId());
			data.put("isGroupLast", groupLast);
			// Saved as a RIGHT_NOW scheduler row named Approval-<id> whose data carries groupLast;
			// this method neither starts it nor submits it to the executor.
			TimeScheduler ts = new TimeScheduler(null, serviceRequest.getStartDate(), null,
					null, null, serviceRequest.getSched_pattern(), new JSONObject(data).toString(), "IN_PROGRESS",
					"RIGHT_NOW", "Approval-" + serviceRequest.getId(), serviceRequest.getId());
			TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc);
			ts = dao.saveScheduler(ts);


			// Approval takes precedence, so a request also needing email gets no mail job here.
			return false;
		} else if (serviceRequest.getApprovalRequired() == 0 && serviceRequest.getGroupApprovalRequired() == 0
				&& serviceRequest.getEmail_required() == 1 && serviceRequest.getNo_of_try_email() > 0) {
			// no approval needed, run the mail job
			data = new HashMap<>();
			// Runs only without approval or group approval, with email required and tries left;
			// the row is saved, not started.
			data.put("jobName", "Mail-" + serviceRequest.getId());
			data.put("jobGroupName", "MailGroup");
			data.put("rightNow", true);
			data.put("startDate", null);
			data.put("reSchedule", false);
			data.put("dc", dc);
			data.put("vdc", vdc);
			data.put("requestId", serviceRequest.getId());
			TimeScheduler ts = new TimeScheduler(null, serviceRequest.getStartDate(), null,
					null, null, serviceRequest.getSched_pattern(), new JSONObject(data).toString(), "IN_PROGRESS",
					"RIGHT_NOW", "Mail-" + serviceRequest.getId(), serviceRequest.getId());
			TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc);
			ts = dao.saveScheduler(ts);

			return false;
		} else if (serviceRequest.getApprovalRequired() == 0 && serviceRequest.getGroupApprovalRequired() == 0
				&& serviceRequest.getEmail_required() == 0) {
			// no approval or email required, so just mark the request completed
			serviceRequest.setStatus("COMPLETED");
			serviceRequest.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(serviceRequest);
			
			// A positive next-job id starts the follow-on job through the "r" service bean.
			if(serviceRequest.getOnSuccessNextJobId()>0) {
				RequestService service=(RequestService)SpringContextHolder.getBean("r");
				service.triggerEvent(serviceRequest.getUserName(), serviceRequest.getOnSuccessNextJobId(), false, dc, vdc,dsname);
			}	
			return true;
		}
		// Other combinations, such as group approval required or no tries left, change nothing.
		return false;

	}
	
	/**
	 * Returns null for a null or empty list or on any parsing error, which is logged; an empty
	 * array when nothing matches.
	 */
	private JSONArray buildApprovalParams(List<RequestParameterBean> listOfParams, int id, String widgetId) {
		
		JSONArray jsonArray = null;
		try {
			if (listOfParams == null || listOfParams.isEmpty()) {
				return null;
			}

			Map<String, Object> params = null;

			jsonArray = new JSONArray();
			for (RequestParameterBean obj : listOfParams) {
				String databeanname = obj.getParamName();
				// Names have the form attribute name; widget id; ...; dataset id. Only entries
				// whose last part equals id and whose second part equals widgetId match, so
				// "region_code;w1;7" matches id 7 and widget "w1".
				if (String.valueOf(id).equals(databeanname.substring(databeanname.lastIndexOf(";") + 1))
						&& widgetId.equals(databeanname.split(";")[1])) {
					JSONObject jsonobj = new JSONObject();
					// The first part splits at its first "_" into name and attribute, giving
					// {"name":"region","value":{"code":...}}; a first part without "_" throws and
					// the method returns null.
					jsonobj.put("name",
							databeanname.split(";")[0].substring(0, databeanname.split(";")[0].indexOf("_")));
					String attrName = databeanname.split(";")[0].substring(
							databeanname.split(";")[0].indexOf("_") + 1, databeanname.split(";")[0].length());
					// List values are stored in bracketed form, so "[a, b]" becomes the list a, b;
					// integers and booleans are parsed, and any other type is stored as the plain
					// string without the attribute wrapper.
					if ("java.util.ArrayList".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value", new JSONObject().put(attrName, new ArrayList<>(
								Arrays.asList(obj.getParamValue().substring(1, obj.getParamValue().length() - 1).split(", ")))));
					} else if ("java.lang.Integer".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value", new JSONObject().put(attrName, Integer.valueOf(obj.getParamValue())));
					} else if ("java.lang.Boolean".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value", new JSONObject().put(attrName, Boolean.valueOf(obj.getParamValue())));
					} else {
						jsonobj.put("value", obj.getParamValue());
					}
					jsonArray.put(jsonobj);
				}

			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob3.class, e.getMessage(), e);
			return null;
		}
		return jsonArray;

	}

	/**
	 * Same matching and error handling as buildApprovalParams(), but the whole first part is the
	 * name and values are bare, so "region;w1;7" gives {"name":"region","value":...}.
	 */
	private JSONArray buildDatasetParams(List<RequestParameterBean> listOfParams, int id, String widgetId) {

		JSONArray jsonArray = null;
		try {
			if (listOfParams == null || listOfParams.isEmpty()) {
				return null;
			}

			Map<String, Object> params = null;
			jsonArray = new JSONArray();

			for (RequestParameterBean obj : listOfParams) {
				String databeanname = obj.getParamName();
				if (String.valueOf(id).equals(databeanname.substring(databeanname.lastIndexOf(";") + 1))
						&& widgetId.equals(databeanname.split(";")[1])) {
					JSONObject jsonobj = new JSONObject();
					jsonobj.put("name", databeanname.split(";")[0]);
					if ("java.util.ArrayList".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value",
								new ArrayList<>(Arrays.asList(obj.getParamValue().substring(1, obj.getParamValue().length() - 1).split(", "))));
					} else if ("java.lang.Integer".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value", Integer.valueOf(obj.getParamValue()));
					} else if ("java.lang.Boolean".equalsIgnoreCase(obj.getParamDataType())) {
						jsonobj.put("value", Boolean.valueOf(obj.getParamValue()));
					} else {
						jsonobj.put("value", obj.getParamValue());
					}
					jsonArray.put(jsonobj);
				}

			}

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob3.class, e.getMessage(), e);
			return null;
		}
		return jsonArray;

	}

	/**
	 * Returns an empty map for a null or empty list. Otherwise it maps every parameter
	 * name to its typed value.
	 */
	private Map<String, Object> toParamMap(List<RequestParameterBean> listOfParams, int id, String widgetId) {

		if (listOfParams == null || listOfParams.isEmpty()) {
			return new HashMap<>();
		}

		Map<String, Object> params = null;

		// Keys are full parameter names, so a repeated name overwrites the earlier value; an
		// integer that cannot be parsed throws out to runReport()'s catch.
		for (RequestParameterBean obj : listOfParams) {

			String attrName = obj.getParamName();
			if (params == null) {
				params = new HashMap<>();
			}
			if ("java.util.ArrayList".equalsIgnoreCase(obj.getParamDataType())) {
				params.put(attrName, new ArrayList<>(
						Arrays.asList(obj.getParamValue().substring(1, obj.getParamValue().length() - 1).split(", "))));
			} else if ("java.lang.Integer".equalsIgnoreCase(obj.getParamDataType())) {
				params.put(attrName, Integer.valueOf(obj.getParamValue()));
			} else if ("java.lang.Boolean".equalsIgnoreCase(obj.getParamDataType())) {
				params.put(attrName, Boolean.valueOf(obj.getParamValue()));
			} else {
				params.put(attrName, obj.getParamValue());
			}
		}

		return params;
	}

}
