/*
 * Runs one scheduled report request on an executor thread and, for cron-driven recurring
 * schedules, creates and schedules the request that follows it. The constructor decodes the
 * scheduler's extra-info JSON into jobParams. run() looks up its own ScheduledFuture in
 * AppConfig.storeObj under the key "name-id", loads the request, its REPORTEXECUTION task and any
 * recurring record, then calls executeReport and, for recurring jobs, createNextRequest.
 * executeReport renders either one output file or, in bursting mode, one file per dataset row
 * through runReportFile, then files the output, optionally copies it to a delivery folder and
 * hands off to dispatchRequest. stop() clears the executing flag and cancels the stored future and
 * the current BIRT task, and the render loops and status checks turn that into a CANCELLED run.
 */
package com.quasania;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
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
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionException;

/**
 * Implements Runnable so that an instance can be handed to AppConfig.executor.schedule. Each
 * instance serves a single run: createNextRequest builds a fresh ReportJob for the next cron slot
 * rather than reusing this one.
 */
public class ReportJob implements Runnable {

	/**
	 * Static, so it is shared by every instance, and each constructor sets it to QUARTZ again.
	 */
	private static CronType cronType = null;
	/**
	 * The scheduler row this run belongs to. Its name and id, joined as "name-id", form the
	 * AppConfig.storeObj key that run(), stop() and createNextRequest all use.
	 */
	TimeScheduler timeScheduler;
	boolean running = true;
	Timer timer;
	CronDefinition cronDefinition;
	/**
	 * Decoded from the scheduler's extra_info. It stays null if decoding fails. The keys read here
	 * are dc, vdc, replaceDefault, reportBursting, forGroupReport, dsname, requestId, frequency
	 * and isGroupLast. createNextRequest rewrites requestId and forGroupReport and stores the map
	 * back into extra_info for the next run.
	 */
	Map<String, Object> jobParams = null;
	CronParser cronParser;
	final Gson gson = new GsonBuilder().serializeNulls().create();

	/**
	 * Set in run() before either branch calls deleteScheduler or createNextRequest, both of which
	 * depend on it.
	 */
	TimeSchedulerDao schedulerDao = null;

	/**
	 * Data access for the request, its tasks, parameters and recurring record, bound to this job's
	 * data center and virtual data center.
	 */
	RequestRepository requestDao;
	/**
	 * The request being executed, loaded in run() from jobParams "requestId". executeReport only
	 * logs when it is null.
	 */
	private Request request = null;

	/**
	 * Both centers default to "Default" when jobParams has no dc or vdc entry. They select the
	 * DAOs and form part of every repository path.
	 */
	String dataCenter = null;
	String virtualDataCenter = null;
	/**
	 * Read from jobParams "isGroupLast" in executeReport and passed on to the approval job that
	 * dispatchRequest creates.
	 */
	boolean groupLast = false;
	/**
	 * reportBursting switches executeReport to the per-row path. replaceDefault makes the
	 * single-output path reuse the default file entry instead of creating a new version.
	 */
	Boolean reportBursting = false, replaceDefault = false;
	/**
	 * The REPORTEXECUTION task of the request. Its status, trial count, times and error log record
	 * the outcome of each run.
	 */
	RequestTaskBean requestTask = null;
	/**
	 * Loaded only when the request's recurringId is positive, and otherwise left null.
	 */
	RecurringRequest recurringRequest = null;
	/**
	 * The id that requestDao.updateRequest returns for the successor request in createNextRequest.
	 * It stays 0 when no successor is created.
	 */
	int newRequestId = 0;
	// 1: the recurring request is finished, 2: the next request has been created
	int nextCreatedState = 0;
	/**
	 * Burst settings from jobParams. The keys used are outputtype, outputname and tempoutputname,
	 * where tempoutputname is the folder and .br file holding the burst metadata. It is null when
	 * absent, and every bursting step dereferences it.
	 */
	Map<String, Object> forGroupReport = null;

	/**
	 * Absolute path of the report design. Substring tests on its extension (.jrxml, .jasper,
	 * .prpt, .rptdesign) choose the rendering engine and the shape of the parameters.
	 */
	private String reportPath = null;
	/**
	 * The most recent BIRT task. It is held in a field so that cancelEngineTask, reached through
	 * stop(), can cancel it while another thread is running it.
	 */
	private IEngineTask engineTask = null;
	/**
	 * Cleared only by stop(). The burst loops check it once per row, and both paths check it after
	 * rendering to turn a stop into an InterruptedException and a CANCELLED status.
	 */
	private boolean executing = true;
	/**
	 * The dataset name from jobParams "dsname". It is passed to the dataset preview and to the
	 * on-success trigger in dispatchRequest.
	 */
	String datasetName = null;
	/**
	 * This run's own future, taken from storeObj at the start of run(). createNextRequest replaces
	 * it with the next run's future, so run()'s finally block cancels the right one.
	 */
	ScheduledFuture<?> future = null;

	/**
	 * Decodes extra_info with Jackson. On an IOException only a debug log remains and jobParams
	 * stays null, so run() then fails at its first containsKey call and ends in its catch block.
	 */
	public ReportJob(TimeScheduler timeScheduler) {
		this.timeScheduler = timeScheduler;
		ObjectMapper mapper = new ObjectMapper();
		try {
			jobParams = mapper.readValue(timeScheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob.class, e.getMessage(), e);
		}
		// With the Quartz definition, expressions are parsed in Quartz form, which starts with a
		// seconds field, for example "0 0 * * * ?".
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	/**
	 * Does nothing when no BIRT task has been created. A task that already succeeded or failed is
	 * left alone, so only a task that is still running or not yet started gets cancelled.
	 */
	public void cancelEngineTask() {
		if (engineTask != null) {
			if (IEngineTask.STATUS_SUCCEEDED != engineTask.getStatus()
					&& IEngineTask.STATUS_FAILED != engineTask.getStatus()) {
				engineTask.cancel();
			}
		}
	}

	/**
	 * Meant to be called from outside the running thread. It cancels in three layers: the flag the
	 * loops poll, the scheduled future, and the live engine task.
	 */
	public void stop() {
		// Cleared before anything else, so the render loops and the post-render checks see the
		// stop even if a later step throws.
		executing = false;
		// a run not yet started never starts
		Map<String, Object> stored = (Map<String, Object>) AppConfig.storeObj.get(timeScheduler.getName() + "-" + timeScheduler.getId());
		// The entry may already be gone once a run has cleaned up. cancel(false) does not
		// interrupt a run already in progress, which is why the flag and the engine-task cancel
		// are also needed.
		if (stored != null)
			((ScheduledFuture<?>) stored.get("future")).cancel(false);
		cancelEngineTask();
	}

	/**
	 * Top-level entry called by the executor. Every Throwable is caught and only logged, so a
	 * failed run never propagates out of the executor task.
	 */
	@Override
	public void run() {
		try {
			// The map stored under "name-id" carries "future" and "job" entries, the same shape
			// that createNextRequest puts when it schedules the next run.
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(timeScheduler.getName() + "-" + timeScheduler.getId()))
							.get("future");
			dataCenter = jobParams.containsKey("dc") ? jobParams.get("dc").toString() : "Default";
			virtualDataCenter = jobParams.containsKey("vdc") ? jobParams.get("vdc").toString() : "Default";
			// The casts expect real Booleans in the JSON. Any other value type throws
			// ClassCastException, which run()'s catch block absorbs, and the run is skipped.
			replaceDefault = jobParams.containsKey("replaceDefault") ? (Boolean) jobParams.get("replaceDefault")
					: false;
			reportBursting = jobParams.containsKey("reportBursting") ? (Boolean) jobParams.get("reportBursting")
					: false;
			// A key with a null value is treated like a missing key, leaving forGroupReport null.
			forGroupReport = jobParams.containsKey("forGroupReport") && jobParams.get("forGroupReport") != null
					? (Map<String, Object>) jobParams.get("forGroupReport")
					: null;
			datasetName = jobParams.containsKey("dsname") && jobParams.get("dsname") != null
					? jobParams.get("dsname").toString()
					: null;

			// A scheduler marked CANCELED, or a future already cancelled by stop(), skips all
			// work, but the finally block still removes the storeObj entry and the scheduler row.
			if (!timeScheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()) {
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// The request id comes from jobParams "requestId" and must decode to an Integer.
				// The lookup runs as the SYSTEM user.
				request = requestDao.findRequestById((Integer) jobParams.get("requestId"), "SYSTEM");
				requestTask = requestDao.findRequestTask(request.getId(), "REPORTEXECUTION");
				// Only requests that belong to a recurring series have a recurring record to load.
				if (request.getRecurringId() > 0) {
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				}
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// One-off jobs (ONCE or RIGHT_NOW, in any case) are stamped IN_PROGRESS, executed,
				// and stamped COMPLETED with matching actual and planned end times.
				if (timeScheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| timeScheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					timeScheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(timeScheduler);
					executeReport();
					// Need to mark this job as complete
					timeScheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setEnd_time(timeScheduler.getActual_end_time());
					timeScheduler.setStatus("COMPLETED");
					// Removing the storeObj entry and deleting the scheduler row by id keeps a
					// finished one-off job from being found or stopped again.
					if (AppConfig.storeObj
							.containsKey(timeScheduler.getName() + "-" + timeScheduler
									.getId())) {
						AppConfig.storeObj
								.remove(timeScheduler.getName() + "-" + timeScheduler
										.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(timeScheduler.getId());
					}
					schedulerDao.deleteScheduler(timeScheduler);
				} else if (timeScheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& timeScheduler.getCron_expression() != null) {
					// The expression is parsed before the report runs, so an invalid cron fails
					// the whole run inside the catch block without rendering anything.
					Cron cron = cronParser.parse(timeScheduler.getCron_expression());
					// Only the first run of a series stamps the start time. Later runs reuse the
					// same TimeScheduler object through createNextRequest, so its
					// actual_start_time is already set.
					if (timeScheduler.getActual_start_time() == null) {
						timeScheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						timeScheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(timeScheduler);
					}
					executeReport();
					// The next slot is computed from the moment the report finishes. For example,
					// with "0 0 * * * ?" and a run ending at 10:20, the next execution is 11:00.
					ZonedDateTime todayEnd = ZonedDateTime.now();
					ExecutionTime executionTime = ExecutionTime.forCron(cron);
					// Optional.get() throws NoSuchElementException when the cron has no future
					// execution. The catch block absorbs it, and no successor is created.
					Date startTimestamp = Date.from(executionTime.nextExecution(todayEnd).get().toInstant());
					// A future cancelled by stop() during the render means no successor request is
					// created, and the finally block then removes the job.
					if (future.isCancelled()) {

					} else {
						createNextRequest(requestTask, recurringRequest, startTimestamp);
					}
				} else if (timeScheduler.getType_of_job() == "RECURRING"
						&& timeScheduler.getInterval_time() != null) {
					
				}
			}
		} catch (Throwable e) {
			// Logged at debug level without the Throwable, so only the message is recorded.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob.class, e.getMessage(), null);
		} finally {
			// States 0 and 1 end the job: the current future is cancelled and the registration is
			// removed. In state 2, createNextRequest has already put the next run's future under
			// the same key, and it must survive.
			if (nextCreatedState <= 1) {
				future.cancel(true);
				if (AppConfig.storeObj
						.containsKey(timeScheduler.getName() + "-" + timeScheduler
								.getId())) {
					AppConfig.storeObj.remove(timeScheduler.getName() + "-" + timeScheduler
							.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
							.deleteSchedulerById(timeScheduler.getId());
				}

			}
		}

	}

	/**
	 * Acts only for "Recurring" or "Advanced" frequencies, and only once per request, guarded by
	 * nextCreated. Each decision ends with the recurring record saved, either as COMPLETED or as
	 * RUNNING with its next runtime. A missing "frequency" key throws NullPointerException, which
	 * run()'s catch block handles.
	 */
	public void createNextRequest(RequestTaskBean requestTask, RecurringRequest recurringRequest,
			Date startTimestamp) {
		if ("Recurring".equals(jobParams.get("frequency").toString())
				|| "Advanced".equals(jobParams.get("frequency").toString())) {
			if (0 == request.getNextCreated()) {
				// The recurring record is read again from the database here instead of using the
				// recurringRequest parameter.
				RecurringRequest recurringRequest1 = requestDao.findRecurringRequest(request.getRecurringId(),
						"SYSTEM");
				// The series ends when it has an end date and the next slot is missing or later
				// than that date. A slot one hour past the end date completes the series, while a
				// slot exactly at the end date still continues, because compareTo returns 0.
				if (recurringRequest1.getEndDate() != null && (startTimestamp == null
						|| startTimestamp.compareTo(recurringRequest1.getEndDate()) > 0)) {
					nextCreatedState = 1;
					recurringRequest1.setStatus("COMPLETED");
					recurringRequest1.setNextRuntime(null);
					recurringRequest1.setRequestId(request
							.getId());
					recurringRequest1.setLastRunTime(Calendar.getInstance().getTime());
					timeScheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(timeScheduler);
					// The series has ended, so this run's registration and scheduler row are
					// removed here. The finally block in run() then only cancels the future.
					if (AppConfig.storeObj
							.containsKey(timeScheduler.getName() + "-" + timeScheduler
									.getId())) {
						AppConfig.storeObj
								.remove(timeScheduler.getName() + "-" + timeScheduler
										.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(timeScheduler.getId());
					}
				} else {
					nextCreatedState = 2;
					Request request1 = new Request();
					// A "LovRun" request keeps its group. Any other request gets countRequests() +
					// 1, so with 41 existing requests the successor joins group 42.
					if ("LovRun"
							.equals(request.getRequestFor())) {
						request1.setGroupId(request.getGroupId());
					} else {
						request1.setGroupId(
								requestDao.countRequests() + 1);
					}

					request1.setGroupName(request.getGroupName());
					request1.setFrequency(request.getFrequency());
					request1.setStatus("WAITING");
					request1.setStartDate(startTimestamp);
					request1.setUserName(request.getUserName());
					request1.setCreated_by(request.getCreated_by());
					request1.setCreated_on(Calendar.getInstance().getTime());
					request1.setLast_updated_by(request.getLast_updated_by());
					request1.setFileId(request.getFileId());
					request1.setReportEndUser(request.getReportEndUser());
					request1.setOutput_path(request.getOutput_path());
					request1.setOutput_name(
							request.getOutput_name());
					request1.setOutput_suffix(request.getOutput_suffix());
					request1.setOutput_privileges(request.getOutput_privileges());
					request1.setOutput_visibility(request.getOutput_visibility());
					request1.setOutput_format(request.getOutput_format());
					request1.setDelivery_path(request.getDelivery_path());
					// For bursting, the burst metadata is copied into a fresh folder named from
					// the output name plus a timestamp, so each successor run has its own .br file
					// and output folder.
					if (reportBursting) {
						try {
							int i = 0;
							Object jsonStr = null;
							String outputName = forGroupReport.containsKey("outputname") ? forGroupReport.get("outputname").toString() : request.getOutput_name();
							String outputSuffix = forGroupReport.containsKey("outputsuffix") && forGroupReport.get("output_suffix") != null ? forGroupReport.get("outputsuffix").toString() : request.getOutput_name();
							String outputType = forGroupReport.containsKey("outputtype") && forGroupReport.get("outputtype") != null ? forGroupReport.get("outputtype").toString() : request.getOutput_format();
							// The time fields are separated by hyphens, so the formatted value can
							// be used as a folder name.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S");
							String date = formatter.format(new Date());
							String suffix = outputName + " " + date;
							String tempoutputpath = "";
							String targetFile = null;
							// Approval requests keep their output under the APPROVAL category.
							// Other requests use the REPORTS category of the end user, or of the
							// requesting user when no end user is set.
							if (request.getApprovalRequired() == 1) {
								tempoutputpath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + AppConfig.getCategory("APPROVAL") + "/" + suffix;

							} else {
								tempoutputpath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + suffix;
							}
							// The current run's burst folder, named by its tempoutputname.
							String sourcePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + forGroupReport.get("tempoutputname").toString();
							// Where the .br file ends up after executeReport has moved the burst
							// folder to its final output folder and renamed the file after the
							// output name. The read below prefers this file and falls back to the
							// unmoved copy in the source folder.
							String movedBrPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + request.getOutput_name() + "/" + request.getOutput_name() + ".br";
							String repositoryBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter;
							// checkWithin throws IOException for any path that normalises outside
							// REPOSITORYLOCATION_PATH/vdc. The catch below logs it, and the
							// successor keeps the output name and format copied from the current
							// request.
							checkWithin(repositoryBase, tempoutputpath);
							try {
								// Failing to create the folder, for example because it already
								// exists, is only logged, and copying continues.
								Files.createDirectory(Paths.get(tempoutputpath));
							} catch (IOException e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
							}
							byte[] data = Files.readAllBytes(Paths.get(checkWithin(repositoryBase, Files.isRegularFile(Paths.get(movedBrPath)) ? movedBrPath : sourcePath + "/" + forGroupReport.get("tempoutputname").toString() + ".br")));
							String updateMetaDataStr = new String(data, "UTF-8");
							// Parsing as a JSONObject rejects content that is not a JSON object
							// with JSONException, which is caught below.
							JSONObject obj = new JSONObject(updateMetaDataStr);
							// Written as suffix.br inside the folder named suffix, which is
							// exactly where executeReport looks for tempoutputname.br once
							// tempoutputname becomes suffix.
							Files.write(Paths.get(checkWithin(repositoryBase, tempoutputpath + "/" + suffix + ".br")), obj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
							request1.setOutput_path(request.getOutput_path());
							request1.setOutput_name(outputName);
							request1.setOutput_format("gbr");
							Map<String, Object> tmpMap = new HashMap<>();
							tmpMap.putAll(forGroupReport);
							// extra_info is updated before the next ReportJob is constructed, and
							// that constructor decodes it, so the next run sees the new
							// tempoutputname.
							tmpMap.put("tempoutputname", suffix);
							jobParams.put("forGroupReport", tmpMap);
							timeScheduler.setExtra_info(new JSONObject(jobParams).toString());
						} catch (IOException | JSONException ex) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, ex.getMessage(), ex);
						}
					} else {
						request1.setOutput_name(request.getOutput_name());
						request1.setOutput_format(request.getOutput_format());
					}
					request1.setRequestFor(request.getRequestFor());
					request1.setNo_of_try_runReport(request.getNo_of_try_runReport());
					request1.setTry_frequency_runReport(
							request.getTry_frequency_runReport());
					request1.setRecurringId(request.getRecurringId());
					// The successor starts with nextCreated 0, so its own run can create the
					// request after it.
					request1.setNextCreated(0);
					request1.setEmail_required(request.getEmail_required());
					// Email, CC and BCC addresses, users, roles and retry settings are copied only
					// when the matching flag is 1.
					if (1 == request1.getEmail_required()) {
						request1.setEmail_address(request.getEmail_address());
						request1.setEmail_toUsers(request.getEmail_toUsers());
						request1.setEmail_toRoles(request.getEmail_toRoles());
						request1.setEmail_templateId(request.getEmail_templateId());
						request1.setNo_of_try_email(request.getNo_of_try_email());
						request1.setTry_frequency_email(request.getTry_frequency_email());
					}
					request1.setEmail_required_cc(request.getEmail_required_cc());
					request1.setEmail_required_bcc(request.getEmail_required_bcc());
					if (1 == request1.getEmail_required_cc()) {
						request1.setEmail_cc(request.getEmail_cc());
						request1.setEmail_cc_tousers(request.getEmail_cc_tousers());
						request1.setEmail_cc_toroles(request.getEmail_cc_toroles());
					}
					if (1 == request1.getEmail_required_bcc()) {
						request1.setEmail_bcc(request.getEmail_bcc());
						request1.setEmail_bcc_tousers(request.getEmail_bcc_tousers());
						request1.setEmail_bcc_toroles(request.getEmail_bcc_toroles());
					}
					// The export and inline flags are copied only when they are 1. Otherwise the
					// new request keeps its own initial value.
					if (1 == request.getExportReport()) {
						request1.setExportReport(request.getExportReport());
					}

					if (1 == request.getInlineReport()) {
						request1.setInlineReport(request.getInlineReport());
					}

					request1.setApprovalRequired(request.getApprovalRequired());
					if (1 == request1.getApprovalRequired()) {
						request1.setApprovalTo_entity(request.getApprovalTo_entity());
						request1.setApprovalTo_id(request.getApprovalTo_id());
						request1.setNo_of_try_approval(request.getNo_of_try_approval());
						request1.setTry_frequency_approval(request.getTry_frequency_approval());
					}
					request1.setGroupApprovalRequired(request.getGroupApprovalRequired());
					if (1 == request1.getGroupApprovalRequired()) {
						request1.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
						request1.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
						request1.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
						request1.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
					}

					// Follow-up job ids are copied only when positive.
					if (request.getOnSuccessNextJobId() > 0) {
						request1.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
					}
					if (request.getOnFailNextJobId() > 0) {
						request1.setOnFailNextJobId(request.getOnFailNextJobId());
					}
					// updateRequest saves the new request and returns its id, which then
					// identifies it in jobParams, in its parameters and in its tasks.
					newRequestId = requestDao.updateRequest(request1);
					request1.setId(newRequestId);
					// The new id replaces requestId in extra_info, so the ReportJob scheduled
					// below loads the successor request rather than this one.
					jobParams.put("requestId", newRequestId);
					timeScheduler.setExtra_info(new JSONObject(jobParams).toString());
					timeScheduler.setEnd_time(new Timestamp(System.currentTimeMillis()));
					schedulerDao.deleteScheduler(timeScheduler);
					// The parameter beans of the current request are re-pointed at the new id and
					// inserted as the successor's parameters.
					List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request
							.getId());
					if (requestParameters != null && !requestParameters.isEmpty()) {
						for (RequestParameterBean reqParamBean : requestParameters) {
							reqParamBean.setRequestId(newRequestId);
						}
						requestDao.insertRequestParameters(requestParameters);
					}
					new RequestScheduler().createRequestTasks(request1, dataCenter, virtualDataCenter);
					recurringRequest1.setNextRuntime(startTimestamp);
					recurringRequest1.setRequestId(request.getId());
					recurringRequest1.setStatus("RUNNING");
					recurringRequest1.setLastRunTime(Calendar.getInstance().getTime());
					// The current request is marked nextCreated 1 and saved, so running it again
					// cannot create a second successor.
					request.setNextCreated(1);
					requestDao.insertRequest(request);
					// Cancelling the running future makes isCancelled() true, so the scheduling
					// block below runs.
					future.cancel(true);
					if (future.isCancelled() || future.isDone()) {
						// Built from the same TimeScheduler, whose extra_info now carries the new
						// requestId and burst folder name.
						ReportJob reportJob = new ReportJob(timeScheduler);
						// The delay is the gap from now to the next cron time in milliseconds, for
						// example 3,600,000 for a slot one hour away. A slot already in the past
						// gives a negative delay, and the executor then runs it at once.
						// A run due now may start at once: it reads its storeObj entry only after this block has put it.
						synchronized (AppConfig.storeObj) {
						future = AppConfig.executor.schedule(reportJob, startTimestamp.getTime() - (new Date()).getTime(), TimeUnit.MILLISECONDS);
						// The same "future" and "job" map shape that run() and stop() read. put
						// replaces this run's entry under the same key, and the reassigned field
						// tells the finally block which future belongs to the next run.
						Map<String, Object> jobMap = new HashMap<>();
						jobMap.put("future", future);
						jobMap.put("job", reportJob);
						AppConfig.storeObj
								.put(timeScheduler.getName() + "-" + timeScheduler
										.getId(), jobMap);
						}
					}
				}

				// Saved in both outcomes: COMPLETED with no next runtime, or RUNNING with the next
				// slot.
				requestDao.updateRecurringRequest(recurringRequest1);
			}
		}
	}

	/**
	 * Performs the render and everything after it. The bursting branch catches its own failures
	 * and rethrows them. The outer catch block records any remaining failure or cancellation
	 * through endRun and notifies the user on failure.
	 */
	public void executeReport() {
		try {
			if (request != null) {
				// Marks the request RUNNING and uses up one report try before rendering, so 3
				// remaining tries become 2 even if this run fails.
				request.setStatus("RUNNING");
				request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
				requestDao.insertRequest(request);

				if (jobParams.containsKey("isGroupLast") && jobParams.get("isGroupLast") != null) {
					groupLast = (Boolean) jobParams.get("isGroupLast");
				}

				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				ArtifactService artifactService = null;
				OutputStream script = null;
				if (reportBursting) {
					// Burst mode needs forGroupReport with a tempoutputname. A missing map or key
					// fails before the inner try and ends in the outer catch block.
					String tempoutputname = forGroupReport.get("tempoutputname").toString();
					try {
						String tempoutputpath = "";
						String userFileName = request.getOutput_name();

						if (request.getApprovalRequired() == 1) {
							tempoutputpath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + AppConfig.getCategory("APPROVAL") + "/" + tempoutputname;
						} else {
							tempoutputpath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + tempoutputname;
						}
						String repositoryBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter;
						// Every path built from request fields is checked against the repository
						// base before any file is read or written.
						checkWithin(repositoryBase, tempoutputpath + "/" + tempoutputname + ".br");
						checkWithin(repositoryBase, tempoutputpath + "/" + userFileName + ".metadata");
						if (request.getApprovalRequired() == 1) {
							checkWithin(repositoryBase, repositoryBase + AppConfig.getCategory("APPROVAL") + "/" + userFileName);
						}
						String sourceFile = null;
						Map<String, Object> fileConfig = null;
						// fileConfig stays null when the .br file is missing. The lookup of "data"
						// then throws, and the run is recorded as FAILED.
						if (Paths.get(tempoutputpath + "/" + tempoutputname + ".br").toFile().isFile()) {
							fileConfig = new HashMap<>();
							fileConfig = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(tempoutputpath + "/" + tempoutputname + ".br")), new TypeReference<Map<Object, Object>>() {
							});
						}
						List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request
								.getId());
						Map<String, Object> parameters = null;
						// Each stored parameter value is converted by ConditionUtils.parseValue
						// according to its declared data type before being sent to the dataset.
						if (requestParameters != null && !requestParameters.isEmpty()) {
							parameters = new HashMap<>();
							for (RequestParameterBean reqParamBean : requestParameters) {
								parameters.put(reqParamBean.getParamName(), ConditionUtils.parseValue(reqParamBean.getParamDataType(), reqParamBean.getParamValue()));
							}
						}
						// The dataset is previewed without an output path. paramValues is added
						// only when the request has parameters.
						Map<String, Object> dsParam = new HashMap<>();
						dsParam.put("outputPath", null);
						if (parameters != null) {
							dsParam.put("paramValues", parameters);
						}
						// The "data" object of the .br file holds reportId, dsId, uniqueId and the
						// parameter maps headers_Para, original_Para and
						// originalparameterTypeObject.
						Map<String, Object> fileInfo = (Map<String, Object>) fileConfig.get("data");
						reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + fileFolderDao
								.getAbsoluteFilePath(Integer.valueOf(fileInfo.get("reportId").toString()));
						// The design file must exist on disk. Otherwise the else branch reports
						// whether the id is missing from the database or the file is missing from
						// the repository.
						if (StringUtils.isNotBlank(reportPath) && Paths.get(reportPath).toFile().exists()) {
							requestTask.setStatus("STARTED");
							requestTask.setComments("Report Start Executing");
							requestTask.setTrial(requestTask.getTrial() + 1);
							requestTask.setStartTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(requestTask);
							artifactService = new ArtifactService();
							// The preview result has a "format" of json (a list of row maps) or
							// sjson (a header row followed by positional rows). Each format has
							// its own loop below.
							Map<String, Object> map = artifactService.spreviewDatasetNew(dsParam, Integer.valueOf(fileInfo.get("dsId").toString()), request.getUserName(), null, dataCenter, virtualDataCenter, "DATASETS", datasetName, request.getUserName());
							Map<String, String> serverStatusMap = new HashMap<>();
							if (map.containsKey("format") && map.get("format").equals("json")) {
								List<Map<String, Object>> lst = (List<Map<String, Object>>) map.get("data");
								for (Map<String, Object> row : lst) {
									// Checked once per row, so a stop takes effect between rows. A
									// row already rendering finishes unless its BIRT task is
									// cancelled.
									if (!executing) {
										break;
									}
									// Fresh copies are made for each row, because headerMap's
									// values are overwritten with that row's data.
									Map<String, Object> headerMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("headers_Para"));
									Map<String, Object> originalMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("original_Para"));
									Map<String, Object> originalDataTypesMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("originalparameterTypeObject"));
									// Parameters mapped to "none" have no source column and are
									// dropped, so they keep their defaults from original_Para.
									headerMap.entrySet().removeIf(e -> headerMap.get(e.getKey()).equals("none"));
									String rowId = String.valueOf(row.get(fileInfo.get("uniqueId").toString()));
									String serverOutname = null;
									String randomPath = null;
									if (StringUtils.isNotBlank(request.getOutput_suffix())) {

										serverOutname = request.getOutput_name() + " " + new SimpleDateFormat(request
												.getOutput_suffix()).format(new Date());

									} else {
										serverOutname = request.getOutput_name();
									}
									String type = forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft") ? "xls" : forGroupReport.get("outputtype").toString();
									// The temporary file exists only to obtain a unique name such
									// as AIV123.pdf inside the burst folder. It is deleted at
									// once, and the render later writes to that name.
									File file = File.createTempFile("AIV", "." + type, new File(tempoutputpath));
									String name = file.getName();
									file.delete();
									if (request.getApprovalRequired() == 1) {
										sourceFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + AppConfig.getCategory("APPROVAL") + "/" + request.getOutput_name() + "/" + name;
									} else {
										sourceFile = tempoutputpath + "/" + name;
									}
									List<Map<String, Object>> jasperList = null;
									Map<String, Object> serverParameters = null;
									// The .jrxml, .jasper and .prpt runners take a list of
									// name/value/type maps. A .rptdesign design takes a flat
									// name-to-value map.
									if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
										jasperList = new ArrayList<>();
										serverParameters = new HashMap<>();
									} else {
										serverParameters = new HashMap<>();
									}
									// headerMap maps a parameter name to a column name and is
									// rewritten to map it to the row's value. For example,
									// {"region":"REGION"} with REGION=North becomes region=North.
									// Only values change, so the iteration is not disturbed.
									for (Map.Entry<String, Object> e : headerMap.entrySet()) {
										headerMap.put(e.getKey(), row.get(e.getValue()));
									}
									// Row values override the defaults in original_Para for the
									// same parameter names.
									originalMap.putAll(headerMap);
									for (String str1 : originalMap.keySet()) {
										if (reportPath.contains(".rptdesign")) {
											serverParameters.put(str1, originalMap.get(str1));
										}
										if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
											serverParameters = new HashMap<>();
											serverParameters.put("name", str1);
											serverParameters.put("value", originalMap.get(str1));
											serverParameters.put("type", originalDataTypesMap.get(str1));
											jasperList.add(serverParameters);
										}
									}

									// Only rows whose render returns 1 are recorded as rowId to
									// file name. That map becomes the .metadata file.
									if (runReportFile(fileInfo, forGroupReport, serverParameters, jasperList, sourceFile, dataCenter, virtualDataCenter) == 1) {
										serverStatusMap.put(rowId, name);
									}
								}
							} else if (map.containsKey("format") && map.get("format").equals("sjson")) {
								// The first list holds the column descriptors, each with an
								// "alias"; every later list is a row of values by position.
								List<List> lst = (List<List>) map.get("data");
								List<Map<String, Object>> headerName = lst.get(0);
								ArrayList<Object> obj = new ArrayList(((Map) fileInfo.get("headers_Para")).values());
								// Builds an alias-to-index map for the unique-id column and for
								// every column named in headers_Para. For example, aliases [ID,
								// NAME, REGION] with uniqueId ID and headers_Para {region: REGION}
								// give {ID=0, REGION=2}. Two selected columns sharing an alias
								// make Collectors.toMap throw IllegalStateException.
								Map<String, Integer> headerAliasIndexMap = IntStream.range(0, headerName.size()).filter(i -> fileInfo.get("uniqueId").toString().equals(headerName.get(i).get("alias")) || obj.stream().anyMatch(k -> k != null && k.equals(headerName.get(i).get("alias")))).mapToObj(i -> i).collect(Collectors.groupingBy(Function.identity(), Collectors.toMap(i -> headerName.get(i).get("alias").toString(), i -> i))).values().stream().collect(Collectors.toMap(e -> e.keySet().iterator().next().toString(), e -> e.values().iterator().next()));
								// Skips the header row at index 0.
								Iterator<List> iter = lst.subList(1, lst.size()).iterator();
								List<Object> resultList = null;
								while (iter.hasNext() && executing) {
									Map<String, Object> headerMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("headers_Para"));
									Map<String, Object> originalMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("original_Para"));
									Map<String, Object> originalDataTypesMap = new HashMap<>(
											(Map<String, Object>) fileInfo.get("originalparameterTypeObject"));
									headerMap.entrySet().removeIf(e -> headerMap.get(e.getKey()).equals("none"));
									resultList = iter.next();
									// The row id is read at the index of the unique-id column.
									String rowId = resultList.get(Integer.valueOf(headerAliasIndexMap.get(fileInfo.get("uniqueId").toString()).toString())).toString();
									String serverOutname = null;
									String randomPath = null;
									if (StringUtils.isNotBlank(request.getOutput_suffix())) {

										serverOutname = request.getOutput_name() + " " + new SimpleDateFormat(request
												.getOutput_suffix()).format(new Date());

									} else {
										serverOutname = request.getOutput_name();
									}
									String type = forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft") ? "xls" : forGroupReport.get("outputtype").toString();
									File file = File.createTempFile("AIV", "." + type, new File(tempoutputpath));
									String name = file.getName();
									file.delete();
									if (request.getApprovalRequired() == 1) {
										sourceFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + AppConfig.getCategory("APPROVAL") + "/" + request.getOutput_name() + "/" + name;
									} else {
										sourceFile = tempoutputpath + "/" + name;
									}
									List<Map<String, Object>> jasperList = null;
									Map<String, Object> serverParameters = null;
									if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
										jasperList = new ArrayList<>();
										serverParameters = new HashMap<>();
									} else {
										serverParameters = new HashMap<>();
									}
									for (Map.Entry<String, Object> e : headerMap.entrySet()) {
										// Each parameter's column alias is resolved to its
										// position in the row.
										headerMap.put(e.getKey(), resultList.get(Integer.valueOf(headerAliasIndexMap.get(e.getValue()).toString())));
									}
									originalMap.putAll(headerMap);
									for (String str1 : originalMap.keySet()) {
										if (reportPath.contains(".rptdesign")) {
											serverParameters.put(str1, originalMap.get(str1));
										}
										if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
											serverParameters = new HashMap<>();
											serverParameters.put("name", str1);
											serverParameters.put("value", originalMap.get(str1));
											serverParameters.put("type", originalDataTypesMap.get(str1));
											jasperList.add(serverParameters);
										}
									}

									if (runReportFile(fileInfo, forGroupReport, serverParameters, jasperList, sourceFile, dataCenter, virtualDataCenter) == 1) {
										serverStatusMap.put(rowId, name);
									}
								}
							}
							// A stop during either loop becomes an InterruptedException, which the
							// catch block below records as CANCELLED.
							if (!executing) {
								throw new InterruptedException();
							}
							Gson gson = new Gson();
							try {
								// The .metadata file holds the row-id-to-file-name map, for
								// example {"17":"AIV123.pdf"}. A write failure is only logged, and
								// the run still completes.
								Writer writer = new FileWriter(tempoutputpath + "/" + userFileName + ".metadata");
								gson.toJson(serverStatusMap, writer);
								writer.flush();
								writer.close();
							} catch (Exception e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, e.getMessage(), null);
							}
							requestTask.setStatus("COMPLETED");
							requestTask.setComments("Report Executed");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(requestTask);
							request.setReportStatus("EXECUTED");
							String outName = null;
							// When an output suffix is set, it is used as a SimpleDateFormat
							// pattern for the current time and appended to the output name after a
							// space.
							if (StringUtils.isNotBlank(request.getOutput_suffix())) {
								outName = request.getOutput_name() + " " + new SimpleDateFormat(request
										.getOutput_suffix()).format(new Date());

							} else {
								outName = request.getOutput_name();
							}
							List<PrivilegeBean> filePrivilegeList = null;
							if (request.getOutput_privileges() != null) {
								filePrivilegeList = new ArrayList<>();
								// Entries are separated by ';' and fields by ':'. For example,
								// "a:b;c:d:2" gives privileges (a, b, level 0) and (c, d, level
								// 2). An entry with fewer than two fields throws
								// ArrayIndexOutOfBoundsException.
								String[] temp = request.getOutput_privileges().split(";");
								for (String t : temp) {
									String[] temp1 = t.split(":");
									filePrivilegeList.add(new PrivilegeBean(temp1[0], temp1[1], null, 2 >= temp1.length ? 0 : Integer
											.parseInt(temp1[2])));
								}
							}
							String outputFolder = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + outName;
							checkWithin(repositoryBase, outputFolder);
							checkWithin(repositoryBase, outputFolder + "/" + outName + ".br");
							int outputFileId = 0;
							// A file entry is created only when the output folder does not exist
							// yet. An existing folder is then deleted, so the move below can put
							// the new burst folder in its place.
							if (StringUtils.isNotBlank(outputFolder) && !Files.exists(Paths.get(outputFolder))) {
								outputFileId = FileCreator.createFileVersion(
										"REPORTS",
										request.getOutput_path(), (StringUtils
												.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()), outName,
										"gbr", request.getOutput_visibility(), filePrivilegeList,
										"PVT"
												.equalsIgnoreCase(request.getOutput_visibility())
												? "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) : null, dataCenter, virtualDataCenter);
							}
							if (Files.exists(Paths.get(outputFolder))) {
								ConditionUtils.deleteDirectory(outputFolder);
							}
							// When no entry was created (0 or -1), the existing gbr entry is
							// looked up by name and path and its last-update time refreshed.
							if (outputFileId == 0 || outputFileId == -1) {
								outputFileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).getFileIdByNameOrPath("REPORTS", request
										.getOutput_path(), outName, "gbr", (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()));
								new FileFolderService().updateFileLastUpdate(outputFileId, dataCenter,
										virtualDataCenter);
							}

							// For rptdocument, phtml and prptdocument outputs, the design's
							// comma-separated output types, with whitespace removed, are attached
							// to the output entry.
							List<String> list = Arrays.asList("rptdocument", "phtml", "prptdocument");
							if (list.contains(forGroupReport.get("outputtype").toString())) {
								String reportFileOutputType = fileFolderDao.getFileOutputTypes(Integer.valueOf(fileInfo
										.get("reportId").toString())).replaceAll("\\s+", "");
								List<String> temp = new ArrayList<>();
								temp.addAll(Arrays.asList(reportFileOutputType.split(",")));
								fileFolderDao.addFileOutputTypes(outputFileId,
										StringUtils.join(temp.toArray(), ","));
							}

							// resolveSibling with the absolute outputFolder path simply yields
							// outputFolder. The burst folder is moved there, and its
							// tempoutputname.br is renamed to outName.br, the name
							// createNextRequest looks for.
							if (Files.exists(Paths.get(tempoutputpath))) {
								Path sP = Paths.get(tempoutputpath);
								Path tP = sP.resolveSibling(outputFolder);
								Files
										.move(sP, tP, StandardCopyOption.REPLACE_EXISTING);
								Path sP1 = Paths.get(outputFolder + "/" + forGroupReport.get("tempoutputname").toString() + ".br");
								Path tP1 = sP1.resolveSibling(Paths.get(outputFolder + "/" + outName + ".br"));
								Files.move(sP1, tP1, StandardCopyOption.REPLACE_EXISTING);
							}

							request.setOutput_name(outName);
							request.setOutput_id(outputFileId);
							String destDir = null;
							String destFile = null;
							// Delivery happens only when the request names a delivery path, and
							// that path must stay inside AppConfig.DELIVERY_PATH.
							if (StringUtils.isNotBlank(request.getDelivery_path())) {
								destDir = checkWithin(AppConfig.DELIVERY_PATH, AppConfig.DELIVERY_PATH + request.getDelivery_path());
								destFile = AppConfig.DELIVERY_PATH + request.getDelivery_path() + outName;
							}
							if (destDir != null) {
								String t = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory
										.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
										.getAbsoluteFilePath(request.getOutput_id());
								try {
									if (forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft")) {
										StringBuilder t1 = new StringBuilder(t);
										t1.replace(t.lastIndexOf(".") + 1, t.lastIndexOf(";"), "xls");
										t = t1.toString();
									}
									// Files.walk visits the folder before its contents, so each
									// directory is created at the destination before its files are
									// copied. A failure on a single entry is logged and the copy
									// continues.
									Path source = Paths.get(outputFolder);
									Path dest = Paths.get(checkWithin(AppConfig.DELIVERY_PATH, destDir + "/" + outName));
									if (Files.isDirectory(source)) {
										Files.walk(source).forEach(sourcePath1 -> {
											try {
												Files.copy(sourcePath1, dest.resolve(source.relativize(sourcePath1)),
														StandardCopyOption.REPLACE_EXISTING);
											} catch (IOException ex) {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, ex.getMessage(), ex);
											}
										});
									}
								} catch (FileSystemException e) {
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
								}
							}
							// The request is saved with its new output name and id before
							// dispatchRequest decides the next stage.
							requestDao.insertRequest(request);

							dispatchRequest(request, groupLast, dataCenter, virtualDataCenter, datasetName);
						} else {
							if (StringUtils.isBlank(reportPath)) {
								throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
							}
							throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
						}
					} catch (Exception e) {
						// An InterruptedException here comes from stop(). The task and the request
						// are both saved as CANCELLED.
						if (e instanceof InterruptedException) {
							executing = false;
							requestTask.setStatus("CANCELLED");
							requestTask.setComments("Report Execution cancelled");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							requestTask.setErrorLog("Report cancelled by user");
							requestDao.updateRequestTask(requestTask);
							requestDao.updateRequestTaskStatus(request.getId(), "CANCELLED");
							request.setStatus("CANCELLED");
							request.setEndDate(Calendar.getInstance().getTime());
							requestDao.insertRequest(request);
							if (1 == nextCreatedState) {
								recurringRequest.setStatus("COMPLETED");
								recurringRequest.setNextRuntime(null);
								recurringRequest.setRequestId(request.getId());
								recurringRequest.setLastRunTime(request.getStartDate());
								requestDao.updateRecurringRequest(recurringRequest);
							} else if (2 == nextCreatedState) {
								jobParams.put("requestId", newRequestId);
							}
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Report Execution Job cancelled by user", e);
						} else {
							requestTask.setStatus("FAILED");
							requestTask.setComments("Report Failed to Execute.");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							// Error text longer than 255 characters is cut to its first 254.
							requestTask.setErrorLog(e.getMessage() != null && e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e
									.getMessage());
							requestDao.updateRequestTask(requestTask);
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report", e);
							if (nextCreatedState > 0) {
								jobParams.put("nextCreatedId", newRequestId);
								jobParams.put("updateJobMapFlag", newRequestId);
							}
							// Rethrown to the outer catch block. There endRun finds the task
							// already FAILED and updates only the request.
							throw new JobExecutionException();
						}
					}
				} else {
					// Single-output path: the design comes from the request's own file id.
					reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + fileFolderDao
							.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
					if (StringUtils.isNotBlank(reportPath) && Paths.get(reportPath).toFile().exists()) {
						String outName = null;
						String destDir = null;
						String destFile = null;
						requestTask.setStatus("STARTED");
						requestTask.setComments("Report Start Executing");
						requestTask.setTrial(requestTask.getTrial() + 1);
						requestTask.setStartTime(Calendar.getInstance().getTime());
						requestDao.updateRequestTask(requestTask);
						if (StringUtils.isNotBlank(request.getOutput_suffix())) {
							outName = request.getOutput_name() + " " + new SimpleDateFormat(request
									.getOutput_suffix()).format(new Date());

						} else {
							outName = request.getOutput_name();
						}

						String type = request.getOutput_format().toString().equalsIgnoreCase("xls_spudsoft") ? "xls" : request
								.getOutput_format().toString();
						String outputFile = "";
						// The request id is part of the file name, for example Sales_57.pdf, so
						// requests with the same output name do not overwrite each other before
						// the file is moved into place.
						if (request.getApprovalRequired() == 1) {
							outputFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + AppConfig.getCategory("APPROVAL") + "/" + outName + "_" + request.getId() + "." + type;
						} else {
							outputFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) + AppConfig.getCategory("REPORTS") + request.getOutput_path() + outName + "_" + request.getId() + "." + type;
						}
						checkWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter, outputFile);
						List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request
								.getId());
						Map<String, Object> parameters = null;
						List<Map<String, Object>> reportParameters = null;
						// Parameters are shaped by design type: a name-to-value map for
						// .rptdesign, a list of name/value/type maps for .jrxml, .jasper and
						// .prpt. A null parameter list leaves both null.
						if (requestParameters != null) {
							if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
								reportParameters = new ArrayList<>();
							} else {
								parameters = new HashMap<>();
							}
							for (RequestParameterBean reqParamBean : requestParameters) {
								if (reportPath.contains(".rptdesign")) {
									parameters.put(reqParamBean.getParamName(), reqParamBean.getParamValue());
								}
								if (reportPath.contains(".jrxml") || reportPath.contains(".jasper") || reportPath.contains(".prpt")) {
									parameters = new HashMap<>();
									parameters.put("name", reqParamBean.getParamName());
									parameters.put("value", reqParamBean.getParamValue());
									parameters.put("type", reqParamBean.getParamDataType());
									reportParameters.add(parameters);
								}
							}
						}

						// The .jrxml/.jasper and .prpt runners return a boolean, and only true
						// marks the report EXECUTED.
						if (reportPath.contains(".jrxml") || reportPath.contains(".jasper")) {
							if (ConditionUtils.runJasperReport(request.getFileId(), reportPath, outputFile, request
									.getOutput_format(), reportParameters, dataCenter, virtualDataCenter)) {
								request.setReportStatus("EXECUTED");
							}
						} else if (reportPath.contains(".prpt")) {
							if (ConditionUtils.runPentahoReport(request.getFileId(), reportPath, outputFile, request
									.getOutput_format(), reportParameters)) {
								request.setReportStatus("EXECUTED");
							}
						} else if (reportPath.contains(".rptdesign")) {
							BirtReportRunner birtRunner = new BirtReportRunner(dataCenter, virtualDataCenter);
							IReportRunnable design = birtRunner.openDesign(reportPath);
							ReportRenderer2 rr = new ReportRenderer2(dataCenter, virtualDataCenter);
							HashMap<String, Object> map = rr.convertParameterValues(BirtEngineManager.getInstance()
									.getReportEngine(dataCenter, virtualDataCenter), design, parameters, dataCenter, virtualDataCenter);

							script = null;
							// An output format not listed here leaves engineTask unassigned, and
							// the run call below then fails.
							switch (request.getOutput_format()) {
								case "rptdocument":
									engineTask = birtRunner.createRunTask(design, map, outputFile);
									break;
								case "pdf":
									engineTask = birtRunner.renderPdfTask(design, map, outputFile, script);
									break;
								case "doc":
								case "docx":
								case "pptx":
								case "odt":
								case "ods":
								case "odp":
									engineTask = birtRunner.renderTask(design, map, outputFile, script, request
											.getOutput_format());
									break;
								case "xlsx":
								case "xls_spudsoft":
								case "xls":
									engineTask = birtRunner.renderExcelTask(design, map, outputFile, script, request
											.getOutput_format());
									break;
								case "html":
									engineTask = birtRunner.renderHtmlTask(design, map, outputFile, script);
									break;
							}

							// A daemon thread watches the task for the configured maximum time and
							// is interrupted in the finally block once the run returns, whatever
							// the outcome.
							ReportTimeoutThread timeout = new ReportTimeoutThread("ReportTimeout-" + request.getId(), engineTask);
							timeout.setDaemon(true);
							timeout.start();
							try {
								if ("rptdocument".equalsIgnoreCase(request.getOutput_format())) {
									((IRunTask) engineTask).run();
								} else {
									((IRunAndRenderTask) engineTask).run();
								}
								// After run(), a cancelled task marks the report CANCELLED, a
								// failed task throws its errors, and a succeeded task marks it
								// EXECUTED.
								if (IEngineTask.STATUS_CANCELLED == engineTask.getStatus()) {
									request.setReportStatus("CANCELLED");
								} else if (IEngineTask.STATUS_SUCCEEDED == engineTask.getStatus()) {
									request.setReportStatus("EXECUTED");
								} else if (IEngineTask.STATUS_FAILED == engineTask.getStatus()) {
									throw new RuntimeException(engineTask.getErrors().toString());
								}
							} finally {
								timeout.interrupt();
								if (engineTask != null) {
									engineTask.close();
								}
							}
						}
						// A stop during the render removes the partial output file before
						// reporting the run as cancelled.
						if (!executing) {
							Files.deleteIfExists(Paths.get(outputFile));
							throw new InterruptedException();
						}
						requestDao.insertRequest(request);
						// An EXECUTED report whose output file is missing is neither filed nor
						// reported as failed.
						if ("EXECUTED".equalsIgnoreCase(request.getReportStatus())) {
							if (Paths.get(outputFile).toFile().exists()) {
								int outputFileId = 0;
								// Approval outputs are registered in the APPROVAL category at "/",
								// under outName_id.
								if (request.getApprovalRequired() == 1) {
									outputFileId = FileCreator.createFileVersion(
											"APPROVAL", "/", request
											.getReportEndUser(), outName + "_" + request.getId(), request
											.getOutput_format(), null, null, null, dataCenter, virtualDataCenter);

								} else {
									List<PrivilegeBean> filePrivilegeList = null;
									if (request.getOutput_privileges() != null) {
										filePrivilegeList = new ArrayList<>();
										String[] temp = request.getOutput_privileges().split(";");
										for (String t : temp) {
											String[] temp1 = t.split(":");
											filePrivilegeList.add(new PrivilegeBean(temp1[0], temp1[1], null, 2 >= temp1.length ? 0 : Integer
													.parseInt(temp1[2])));
										}
									}
									// With a privilege template, the existing file entry is reused
									// and its privileges are replaced by those from the request.
									if ("true".equalsIgnoreCase(request.getPrivilegeTemplateId())) {
										outputFileId = fileFolderDao.getFileIdByPath("REPORTS",
												request.getOutput_path(),
												outName, request.getOutput_format(),
												StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName());
										if (outputFileId > 0
												&& filePrivilegeList != null) {
											fileFolderDao.deleteFilePrivileges(outputFileId);
											for (PrivilegeBean priBean : filePrivilegeList) {
												priBean.setFileId(outputFileId);
											}
											fileFolderDao.addFilePrivileges(filePrivilegeList);
										}
									}

									// A new file version is created unless replaceDefault is set
									// or an entry was already found. In those cases the default
									// entry is looked up by category, path, name, type and owner,
									// and created only when none exists.
									if (outputFileId == 0 && !replaceDefault) {
										outputFileId = FileCreator.createFileVersion(
												"REPORTS", request
												.getOutput_path(), (StringUtils
												.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()), outName, request
												.getOutput_format(), request.getOutput_visibility(), filePrivilegeList,
												"PVT"
														.equalsIgnoreCase(request.getOutput_visibility()) ? "/" + (StringUtils
														.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request
														.getUserName()) : null, dataCenter, virtualDataCenter);
									} else {
										Map<String, Object> defaultFileMetadata = new HashMap<>();
										defaultFileMetadata
												.put("category", "REPORTS");
										defaultFileMetadata.put("path", request.getOutput_path());
										defaultFileMetadata.put("name", outName);
										defaultFileMetadata.put("type", request.getOutput_format());
										defaultFileMetadata.put("owner", (StringUtils.isNotBlank(request
												.getReportEndUser()) ? request.getReportEndUser() : request
												.getUserName()));
										outputFileId = fileFolderDao.getDefaultFileIdByPath(defaultFileMetadata);
										if (outputFileId == 0) {
											outputFileId = FileCreator.createFileVersion(
													"REPORTS", request
													.getOutput_path(), (StringUtils
													.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request
													.getUserName()), outName, request
													.getOutput_format(), request.getOutput_visibility(), filePrivilegeList,
													"PVT"
															.equalsIgnoreCase(request.getOutput_visibility()) ? "/" + (StringUtils
															.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request
															.getUserName()) : null, dataCenter, virtualDataCenter);
										}
									}
								}
								// A positive file id is required. Otherwise the run fails with
								// "Error while adding entry in db for file".
								if (outputFileId > 0) {
									request.setOutput_id(outputFileId);
									String t = null;
									new FileFolderService().updateFileLastUpdate(outputFileId, dataCenter, virtualDataCenter);
									if (request.getApprovalRequired() != 1) {
										t = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory
												.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
												.getAbsoluteFilePath(outputFileId);
										// Replaces the text between the last '.' and the last ';'
										// with xls, so "x.xls_spudsoft;2" becomes "x.xls;2".
										if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
											StringBuilder t1 = new StringBuilder(t);
											t1
													.replace(t.lastIndexOf(".") + 1, t.lastIndexOf(";"), "xls");
											t = t1.toString();
										}
										// The rendered file is moved onto the path stored for the
										// file entry, replacing any earlier version.
										Files.move(Paths.get(outputFile), Paths.get(Paths
												.get(t).getParent().toString()).resolve(Paths.get(t)
														.getFileName()), StandardCopyOption.REPLACE_EXISTING);

										List<String> list = Arrays.asList("rptdocument", "phtml", "prptdocument");
										if (list.contains(request.getOutput_format())) {
											String reportFileOutputType = fileFolderDao.getFileOutputTypes(Integer
													.valueOf(request.getFileId())).replaceAll("\\s+", "");
											List<String> temp = new ArrayList<>();
											temp.addAll(Arrays.asList(reportFileOutputType.split(",")));
											fileFolderDao.addFileOutputTypes(outputFileId, StringUtils.join(temp
													.toArray(), ","));
										}

									} else {
										t = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory
												.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
												.getAbsoluteFilePath(outputFileId);
										if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
											StringBuilder t1 = new StringBuilder(t);
											t1
													.replace(t.lastIndexOf(".") + 1, t.lastIndexOf(";"), "xls");
											t = t1.toString();
										}
										Files.move(Paths.get(outputFile), Paths.get(Paths
												.get(t).getParent().toString()).resolve(Paths.get(t)
														.getFileName()), StandardCopyOption.REPLACE_EXISTING);
									}
									// Only the file-name part of destFile is used. It is resolved
									// inside the checked delivery folder.
									if (StringUtils.isNotBlank(request.getDelivery_path())) {
										destDir = checkWithin(AppConfig.DELIVERY_PATH, AppConfig.DELIVERY_PATH + request.getDelivery_path());
										destFile = AppConfig.DELIVERY_PATH + request.getDelivery_path() + outName + "." + request
												.getOutput_format();
									}
									if (destDir != null) {
										// A FileSystemException gets a single retry. A second
										// failure propagates to the outer catch block and fails
										// the run.
										try {
											Files.copy(Paths.get(t), Paths.get(destDir).resolve(Paths.get(destFile)
													.getFileName()), StandardCopyOption.REPLACE_EXISTING);
										} catch (FileSystemException e) {
											// retry after 2 seconds sleep time
											Thread.currentThread().sleep(2000);
											Files.copy(Paths.get(t), Paths.get(destDir).resolve(Paths.get(destFile)
													.getFileName()), StandardCopyOption.REPLACE_EXISTING);
										}
									}
									requestTask.setStatus("COMPLETED");
									requestTask.setComments("Report Executed");
									requestTask.setEndTime(Calendar.getInstance().getTime());
									requestDao.updateRequestTask(requestTask);
									requestDao.insertRequest(request);
									// Every request except a "SynchRun" request gets a success
									// notification.
									if (!"SynchRun"
											.equals(request.getRequestFor())) {
										DaoFactory
												.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
												.insertNotification(new NotificationBean(request
												.getUserName(), "USER", "Report executed successfully.", "INFORMATIVE", Calendar
														.getInstance().getTime()));
									}
									dispatchRequest(request, groupLast, dataCenter, virtualDataCenter, datasetName);
								} else {
									throw new RuntimeException("Error while adding entry in db for file");
								}
							}
						} else if ("CANCELLED".equals(request.getReportStatus())) {
							throw new InterruptedException();
						} else {
							// Any other outcome, for example a runner returning false, fails the
							// run with the design path in the message.
							throw new RuntimeException("Report " + reportPath + " failed to execute");
						}
					} else {
						if (StringUtils.isBlank(reportPath)) {
							throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
						}
						throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
					}
				}
				if (nextCreatedState == 2) {
					jobParams.put("requestId", newRequestId);
				}
			} else {
				// A missing request is only logged. No task or status is written.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "No record found in DB for requestId:" + jobParams
						.get("requestId"), null);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportJob.class, e.getMessage(), e);
			// The run ends here: CANCELLED when stopped, else FAILED with its error in the task
			// (a burst run's own catch has already written its task).
			if (request != null && requestTask != null) {
				// endRun receives FAILED while executing is still true and CANCELLED after a stop.
				endRun(requestDao, request, requestTask, executing ? "FAILED" : "CANCELLED", e);
				if (executing)
					DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).insertNotification(new NotificationBean(request.getUserName(), "USER",
							"Fail to execute the Report reportId:" + request.getFileId() + " in format:" + request.getOutput_format(), "INFORMATIVE", Calendar.getInstance().getTime()));
			}
		}
	}

	/**
	 * Ends a run that failed or was cancelled (status): its task, unless already ended, with the
	 * error and end time, and the request with its end date, both saved. The other runners end
	 * their failed runs here too.
	 */
	static void endRun(RequestRepository requestDao, Request request, RequestTaskBean requestTask, String status, Exception e) {
		// A task already ended as FAILED or CANCELLED keeps its record. For a FAILED run, the
		// error is the exception message. When there is none, an InterruptedException gives the
		// timeout text and any other exception its toString().
		if (!"FAILED".equals(requestTask.getStatus()) && !"CANCELLED".equals(requestTask.getStatus())) {
			String error = "CANCELLED".equals(status) ? "Report cancelled by user" : e.getMessage() != null ? e.getMessage()
					: e instanceof InterruptedException ? "Report cancelled after birt_config-execution_maxtime minutes" : e.toString();
			requestTask.setStatus(status);
			requestTask.setComments("FAILED".equals(status) ? "Report Failed to Execute." : "Report Execution cancelled");
			requestTask.setEndTime(Calendar.getInstance().getTime());
			requestTask.setErrorLog(error.length() > 255 ? error.substring(0, 254) : error);
			requestDao.updateRequestTask(requestTask);
		}
		request.setStatus(status);
		request.setEndDate(Calendar.getInstance().getTime());
		requestDao.insertRequest(request);
	}

	/**
	 * Renders one burst row to sourceFile with the engine chosen by reportPath's extension. The
	 * result is 1 unless an exception is caught, in which case it is 0.
	 */
	public int runReportFile(Map<String, Object> fileInfo, Map<String, Object> forGroupReport, Map<String, Object> serverParameters, List<Map<String, Object>> jasperList, String sourceFile, String dataCenter, String virtualDataCenter) {
		int res = 1;
		try {
			//jasper
			if (reportPath.contains(".jrxml")
					|| reportPath.contains(".jasper")) {
				if (ConditionUtils.runJasperReport(fileInfo
						.get("reportId").toString(), reportPath, sourceFile, forGroupReport
						.get("outputtype").toString(), jasperList, dataCenter, virtualDataCenter)) {
					// Updates the shared request's report status, which is not saved here.
					request.setReportStatus("EXECUTED");
				}
			} //Pentaho
			else if (reportPath.contains(".prpt")) {
				if (ConditionUtils.runPentahoReport(fileInfo.get("reportId")
						.toString(), reportPath, sourceFile, forGroupReport
						.get("outputtype").toString(), jasperList)) {
					request.setReportStatus("EXECUTED");
				}
			} //birt
			else if (reportPath.contains(".rptdesign")) {
				BirtReportRunner birtRunner = new BirtReportRunner(dataCenter, virtualDataCenter);
				IReportRunnable design = birtRunner.openDesign(reportPath);
				ReportRenderer2 rr = new ReportRenderer2(dataCenter, virtualDataCenter);
				HashMap<String, Object> map = rr.convertParameterValues(BirtEngineManager
						.getInstance().getReportEngine(dataCenter, virtualDataCenter), design, serverParameters, dataCenter, virtualDataCenter);
				OutputStream script = null;
				List<String> errlst = new ArrayList<>();
				// The BIRT task type is chosen by the burst output type, following the same
				// mapping as the single-output path.
				switch (forGroupReport.get("outputtype").toString()) {
					case "rptdocument":
						engineTask = birtRunner.createRunTask(design, map, sourceFile);
						break;
					case "pdf":
						engineTask = birtRunner.renderPdfTask(design, map,
								sourceFile, script);
						break;
					case "doc":
					case "docx":
					case "pptx":
					case "odt":
					case "ods":
					case "odp":
						engineTask = birtRunner.renderTask(design, map, sourceFile,
								script, forGroupReport.get("outputtype").toString());
						break;
					case "xlsx":
					case "xls_spudsoft":
					case "xls":
						engineTask = birtRunner.renderExcelTask(design, map,
								sourceFile, script, forGroupReport.get("outputtype")
										.toString());
						break;
					case "html":
						engineTask = birtRunner.renderHtmlTask(design, map, sourceFile,
								script);
						break;
				}
				// The task runs on this thread without a timeout watcher. It can still be
				// cancelled through engineTask by stop().
				if ("rptdocument".equalsIgnoreCase(forGroupReport.get("outputtype").toString())) {
					((IRunTask) engineTask).run();

				} else {
					((IRunAndRenderTask) engineTask).run();
				}
			}
		} catch (Exception e) {
			// Both branches return 0, and only exceptions other than InterruptedException are
			// logged.
			if (e instanceof InterruptedException) {

				res = 0;
			} else {

				res = 0;
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report ", e);
			}
		} finally {
			// The task is closed but remains in the field. cancelEngineTask checks its status
			// before cancelling.
			if (engineTask != null) {
				engineTask.close();
			}
		}
		return res;
	}

	/**
	 * Picks the next stage after a successful render. Approval with tries left schedules an
	 * "Approval-id" job. No approval, no group approval and email with tries left schedules a
	 * "Mail-id" job. No approval and no email completes the request. Only that last case returns
	 * true. Any other combination does nothing and returns false.
	 */
	private boolean dispatchRequest(Request request, boolean groupLast, String dataCenter, String virtualDataCenter, String datasetName) {
		Map<String, Object> jobParam = null;
		TimeScheduler scheduler = null;
		if (request.getApprovalRequired() == 1 && request.getNo_of_try_approval() > 0) {
			jobParam = new HashMap<>();
			jobParam.put("jobName", "Approval-" + request.getId());
			jobParam.put("jobGroupName", "RequestApprovalGroup");
			jobParam.put("jobListener", null);
			jobParam.put("rightNow", true);
			jobParam.put("startDate", null);
			jobParam.put("reSchedule", false);
			jobParam.put("dc", dataCenter);
			jobParam.put("vdc", virtualDataCenter);
			jobParam.put("requestId", request.getId());
			jobParam.put("isGroupLast", groupLast);
			// Saved as an IN_PROGRESS RIGHT_NOW scheduler row whose extra_info JSON carries the
			// dc, vdc, requestId and isGroupLast values that the follow-up job reads.
			scheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request
					.getSched_pattern(), (new JSONObject(jobParam)).toString(), "IN_PROGRESS", "RIGHT_NOW", "Approval-" + request
							.getId(), request.getId());

			TimeScheduler temp = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
					.saveScheduler(scheduler);
			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0 && request
				.getEmail_required() == 1 && request.getNo_of_try_email() > 0) {
			jobParam = new HashMap<>();
			jobParam.put("jobName", "Mail-" + request.getId());
			jobParam.put("jobGroupName", "MailGroup");
			jobParam.put("rightNow", true);
			jobParam.put("startDate", null);
			jobParam.put("reSchedule", false);
			jobParam.put("dc", dataCenter);
			jobParam.put("vdc", virtualDataCenter);
			jobParam.put("requestId", request.getId());
			scheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request
					.getSched_pattern(), (new JSONObject(jobParam)).toString(), "IN_PROGRESS", "RIGHT_NOW", "Mail-" + request
							.getId(), request.getId());

			TimeScheduler temp = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
					.saveScheduler(scheduler);

			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0 && request
				.getEmail_required() == 0) {
			// The request is complete here, so its end date is set and it is saved before any
			// on-success job is triggered.
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);

			if (request.getOnSuccessNextJobId() > 0) {
				// The on-success job is started through the RequestService bean registered as "r".
				RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
				requestService.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dataCenter, virtualDataCenter, datasetName);
			}
			return true;
		}

		return false;
	}

	private Date toDate(Calendar c) {
		return c.getTime();
	}

	/**
	 * Both paths are made absolute and normalised, then compared by path elements, so /repo/vdc2
	 * is not inside /repo/vdc, and /repo/vdc/u/../../x normalises to /repo/x and is rejected. The
	 * original, non-normalised path is returned.
	 */
	private static String checkWithin(String base, String path) throws IOException {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(basePath)) {
			throw new IOException("Path " + path + " is outside of " + base);
		}
		return path;
	}
}
