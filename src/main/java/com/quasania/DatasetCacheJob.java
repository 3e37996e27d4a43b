/*
 * Refreshes the cached output of a dataset request and, for recurring schedules, queues the next
 * run. The constructor parses the scheduler's extra_info JSON into extraInfo. run() reads its
 * settings from that map, loads the request, its EXECUTEDATASET task and any recurring record, and
 * calls executeDataset(). For RECURRING jobs it then takes the next Quartz cron time and passes it
 * to scheduleNext(), which clones the request and schedules a new job on AppConfig.executor. The
 * outcome field tells run's finally whether to cancel this job's future and drop its
 * AppConfig.storeObj entry, and stop() ends the per-row loops early.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single run; the follow-up run gets a new instance built from the same
 * TimeScheduler object, so state carried between runs travels only through that object's
 * extra_info and status.
 */
public class DatasetCacheJob implements Runnable {

	/**
	 * Holds extra_info, the cron expression, the job type and the status; after each status or
	 * extra_info change it is handed to schedulerDao.deleteScheduler, and it is passed as is to
	 * the follow-up job.
	 */
	TimeScheduler scheduler;
	/**
	 * Stays null when extra_info cannot be parsed; run() then throws at its first lookup and ends
	 * in its catch and finally blocks.
	 */
	Map<String, Object> extraInfo = null;
	/**
	 * Static, so it is shared by all instances; each constructor sets it to QUARTZ again before
	 * building its own definition and parser.
	 */
	private static CronType cronType;
	CronDefinition cronDefinition;
	CronParser cronParser;
	/**
	 * Id that requestDao.updateRequest returns for the follow-up request; it is written into
	 * extraInfo as "requestId" so the next run loads that request.
	 */
	int newRequestId = 0;
	// 0 means default, 1 means the recurring schedule ended, 2 means a new request
	// was created for the next run
	int outcome = 0;
	/**
	 * Data-context keys taken from extraInfo, both "Default" when absent; every DaoFactory call
	 * gets them, and versionDc also forms a folder level under the repository path.
	 */
	String dc;
	String versionDc;
	String dsName = null;
	Boolean replaceDefault;
	// Whether the dataset is executed for a dataset group
	Boolean dsGroup = false;
	/**
	 * Group-run settings; tempoutputname names both the working folder and the .gds file inside
	 * it, so any dsGroup run fails without it.
	 */
	Map<String, Object> groupDashParams = null;
	// Cleared by stop() to end the dataset loops early
	private boolean running = true;
	// the output suffix pattern as stored, before the run formats it
	private String suffixPattern = null;

	RequestRepository requestDao = null;
	Request request = null;
	RecurringRequest recurringRequest = null;
	RequestTaskBean requestTask = null;
	TimeSchedulerDao schedulerDao = null;
	/**
	 * The handle for this run, read from storeObj; scheduleNext replaces it with the next run's
	 * handle, which is why run's finally must skip cancelling once outcome is 2.
	 */
	ScheduledFuture<?> future = null;

	/**
	 * A parse failure is logged at debug level and leaves extraInfo null instead of stopping
	 * construction.
	 */
	public DatasetCacheJob(TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Jackson maps JSON numbers that fit in an int to Integer, which the (Integer) cast on
			// "requestId" in run() relies on.
			extraInfo = objectMapper.readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {

			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, DatasetCacheJob.class, e.getMessage(), e);
		}
		cronType = CronType.QUARTZ;
		// A Quartz definition expects a seconds field first, e.g. "0 0 10 * * ?" fires every day
		// at 10:00:00.
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	/**
	 * The dataset loops read the flag before each row; once they end with it cleared,
	 * executeDataset throws InterruptedException and records the task as CANCELLED instead of
	 * FAILED.
	 */
	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {

			// The entry key is name + "-" + id, e.g. "Sales-7", and the map holds this job's own
			// future under "future"; scheduleNext stores the same shape for the run it schedules.
			Map<String, Object> storeObjInfo = (Map<String, Object>) AppConfig.storeObj
					.get(scheduler.getName() + "-" + scheduler.getId());
			future = (ScheduledFuture<?>) storeObjInfo.get("future");

			dc = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			versionDc = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			// The casts need JSON booleans in extra_info; a string such as "true" throws
			// ClassCastException, which the catch below logs.
			replaceDefault = extraInfo.containsKey("replaceDefault") ? (Boolean) extraInfo.get("replaceDefault")
					: false;
			dsGroup = extraInfo.containsKey("dsgroup") ? (Boolean) extraInfo.get("dsgroup") : false;
			dsName = extraInfo.containsKey("dsname") && extraInfo.get("dsname") != null
					? extraInfo.get("dsname").toString() : null;
			groupDashParams = extraInfo.containsKey("forGroupDash") && extraInfo.get("forGroupDash") != null
					? (Map) extraInfo.get("forGroupDash") : null;

			// A cancelled job stops before any database work, but the finally block still runs
			// with outcome 0 and so removes the storeObj entry and the scheduler row.
			if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled()) {
				return;
			}
			requestDao = (DaoFactory.getRequestDao(AppConfig.DATABASE, dc, versionDc));
			request = requestDao.findRequestById((Integer) extraInfo.get("requestId"),
					"SYSTEM");
			// Captured before executeDataset overwrites the request's suffix with its formatted
			// value, so the follow-up request gets the pattern back; e.g. a pattern "yyyyMMdd"
			// would otherwise be handed on as that day's eight digits.
			suffixPattern = request.getOutput_suffix();
			requestTask = requestDao.findRequestTask(request.getId(), "EXECUTEDATASET");
			// Only requests tied to a recurring record load one; scheduleNext reloads the record
			// itself before it decides anything.
			if (request.getRecurringId() > 0) {
				recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(),
						"SYSTEM");
			}
			schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, versionDc);
			// One-shot jobs record start and end, persisting the scheduler after each status
			// change, and then drop their storeObj entry and scheduler row; the finally block
			// repeats the removal, but containsKey makes the second attempt do nothing.
			if (scheduler.getType_of_job().equalsIgnoreCase("ONCE") || scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
				scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
				scheduler.setStatus("IN_PROGRESS");
				schedulerDao.deleteScheduler(scheduler);
				executeDataset();
				scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
				scheduler.setStatus("COMPLETED");
				schedulerDao.deleteScheduler(scheduler);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, versionDc)
							.deleteSchedulerById(scheduler.getId());
				}
			} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
					&& scheduler.getCron_expression() != null) {
				// Parsing before any status change makes an invalid expression throw here, so a
				// bad cron ends in the catch without the dataset running.
				cronParser.parse(scheduler.getCron_expression());
				// The same TimeScheduler object is passed to every follow-up job, so only the
				// first run of a recurring schedule records a start time and status.
				if (scheduler.getActual_start_time() == null) {
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);
				}
				executeDataset();
				ZonedDateTime zonedDateTime = ZonedDateTime.now();
				ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression()));
				// The next slot is taken from the time the dataset finished, e.g. an hourly "0 0 *
				// * * ?" with a run ending at 10:05:12 gives 11:00:00; when no slot remains, get()
				// throws and the catch logs it.
				java.util.Optional<ZonedDateTime> zoneTime = executionTime.nextExecution(zonedDateTime);

				Date nextEx = Date.from(zoneTime.get().toInstant());
				// Skips the follow-up when the future was cancelled from outside while the dataset
				// ran.
				if(!future.isCancelled()){
					scheduleNext(requestTask, recurringRequest, nextEx);
				}
			}

		} catch (Throwable e) {
			// Every failure, Errors included, ends here and is logged at debug level without a
			// stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, DatasetCacheJob.class, e.getMessage(), null);
		} finally {
			// Outcome 0 (one-shot jobs, failures, requests that spawn no successor) and 1
			// (schedule ended) clear this run's future and entry; at 2 both already belong to the
			// next run and must survive.
			if (outcome <= 1) {
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, versionDc)
							.deleteSchedulerById(scheduler.getId());
				}
			}
		}

	}

	/**
	 * Creates the follow-up request only for "Recurring" or "Advanced" frequencies whose current
	 * request has not spawned one yet (nextCreated 0); otherwise nothing changes and outcome stays
	 * 0. Within the recurring end date it clones the request, links its parameters and tasks, and
	 * schedules a new job at nextEx; past the end date it marks the schedule completed.
	 */
	public void scheduleNext(RequestTaskBean task, RecurringRequest recurringRequest, Date nextEx) {
		/*
		 * If the frequency is recurring and this is the time when the next request need to created.
		 * It will be created.
		 */
		if(("Recurring".equals(extraInfo.get("frequency").toString()) || "Advanced".equals(extraInfo.get("frequency").toString())) && 0 == request.getNextCreated()) {
			RecurringRequest recurringReq = requestDao.findRecurringRequest(request.getRecurringId(),
					"SYSTEM");
			// A null end date means the schedule never ends; an equal time still counts, so a next
			// slot at exactly the end time gets a run, while a null nextEx with an end date
			// completes the schedule.
			if (recurringReq.getEndDate() == null || (nextEx != null && nextEx.compareTo(recurringReq.getEndDate()) <= 0)) {
				

				// Set before any copying, so if a later step throws, run's finally still leaves
				// the storeObj entry alone.
				outcome = 2;

				Request  newRequest = new Request();
				// The group id is the current request count plus one, e.g. 41 stored requests give
				// group 42.
				newRequest.setGroupId(requestDao.countRequests() + 1);
				newRequest.setGroupName(request.getGroupName());
				newRequest.setFrequency(request.getFrequency());
				newRequest.setStatus("WAITING");
				newRequest.setStartDate(nextEx);
				newRequest.setUserName(request.getUserName());
				newRequest.setCreated_by(request.getCreated_by());
				newRequest.setCreated_on(Calendar.getInstance().getTime());
				newRequest.setLast_updated_by(request.getLast_updated_by());
				newRequest.setFileId(request.getFileId());
				String category = AppConfig.getCategory("DATASETS");
				newRequest.setReportEndUser(request.getReportEndUser());
				// For group runs, copies the current .gds definition into a fresh timestamped
				// folder for the next run and points tempoutputname at that folder.
				if (dsGroup) {
					try {
						// set output name ,output path ,output format.
						String outputsuffix = null;
						String outputname = null;
						String tempFileName = null;

						outputname = groupDashParams.containsKey("outputname")
								? groupDashParams.get("outputname").toString()
								: request.getOutput_name();
						outputsuffix = groupDashParams.containsKey("outputsuffix")
								&& groupDashParams.get("output_suffix") != null
										? groupDashParams.get("outputsuffix").toString()
										: request.getOutput_name();

						// same suffix is using for temp file
						String timeStamp = new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S").format(new Date());
						tempFileName = outputname + " " + timeStamp;

						String finalFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName())
								+ category + request.getOutput_path() + tempFileName;

						String tempFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName())
								+ category + request.getOutput_path()
								+ groupDashParams.get("tempoutputname").toString();

						// All four paths must normalise to somewhere under the user folder; a
						// failed check throws IOException, the catch below logs it, and the
						// request is then created without the output name and format set here.
						String userFolder = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName());
						requireInside(userFolder, finalFilePath);
						requireInside(userFolder, finalFilePath + "/" + tempFileName + ".gds");
						requireInside(userFolder, tempFilePath);
						requireInside(userFolder,
								tempFilePath + "/" + groupDashParams.get("tempoutputname").toString() + ".gds");

						// Fails when the folder already exists or its parent is missing; the
						// failure is only logged, and in the second case the write below then
						// throws.
						try {
							Files.createDirectory(Paths.get(finalFilePath));
						} catch (IOException e1) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e1.getMessage(), e1);
						}

						String dashDefPath = tempFilePath + "/"
								+ groupDashParams.get("tempoutputname").toString() + ".gds";
						// After a successful run the temp folder was moved to the output folder and
						// its .gds renamed to the output name.
						if (!Files.isRegularFile(Paths.get(dashDefPath))) {
							dashDefPath = userFolder + category + request.getOutput_path() + request.getOutput_name()
									+ "/" + request.getOutput_name() + ".gds";
							// The fallback path gets the same containment check before it is read.
							requireInside(userFolder, dashDefPath);
						}
						String dashDef_content = new String(
								Files.readAllBytes(
										Paths.get(dashDefPath)),
								"UTF-8");
						// Parsing first makes malformed content throw JSONException before
						// anything is written; the copy is the compact toString form.
						JSONObject jsonObject = new JSONObject(dashDef_content);
						// CREATE with TRUNCATE_EXISTING overwrites a .gds file that is already at
						// the target.
						Files.write(Paths.get(finalFilePath + "/" + tempFileName + ".gds"),
								jsonObject.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
								StandardOpenOption.TRUNCATE_EXISTING);

						newRequest.setOutput_path(request.getOutput_path());
						newRequest.setOutput_name(outputname);
						newRequest.setOutput_format("gbr");
						// A copy keeps this job's groupDashParams unchanged. Writing the copy into
						// extraInfo and extra_info lets the next job, which re-parses extra_info
						// in its constructor, find its new tempoutputname.
						Map<String, Object> newGroupDashParams = new HashMap<>();
						newGroupDashParams.putAll(groupDashParams);
						newGroupDashParams.put("tempoutputname", tempFileName);
						extraInfo.put("forGroupDash", newGroupDashParams);
						scheduler.setExtra_info(new JSONObject(extraInfo).toString());

					} catch (IOException | JSONException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(),e);
					}
				} else {
					newRequest.setOutput_name(request.getOutput_name());
					newRequest.setOutput_format(request.getOutput_format());
				}
				newRequest.setOutput_path(request.getOutput_path());
				// The stored pattern, not this run's formatted suffix, so each run formats its own
				// suffix.
				newRequest.setOutput_suffix(suffixPattern);
				newRequest.setOutput_privileges(request.getOutput_privileges());
				newRequest.setOutput_visibility(request.getOutput_visibility());
				newRequest.setDelivery_path(request.getDelivery_path());
				newRequest.setRequestFor(request.getRequestFor());
				newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
				newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
				newRequest.setRecurringId(request.getRecurringId());
				// Zero lets the new request create its own successor when it runs.
				newRequest.setNextCreated(0);
				newRequest.setEmail_required(request.getEmail_required());
				// Email, cc, bcc, approval and group-approval details are copied only when the
				// matching flag is 1.
				if (1 == newRequest.getEmail_required()) {
					newRequest.setEmail_address(request.getEmail_address());
					newRequest.setEmail_toUsers(request.getEmail_toUsers());
					newRequest.setEmail_toRoles(request.getEmail_toRoles());
					newRequest.setEmail_templateId(request.getEmail_templateId());
					newRequest.setNo_of_try_email(request.getNo_of_try_email());
					newRequest.setTry_frequency_email(request.getTry_frequency_email());
				}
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
				// Export and inline flags are copied only when they are 1; otherwise the new
				// Request keeps its default.
				if (1 == request.getExportReport()) {
					newRequest.setExportReport(request.getExportReport());
				}
				if (1 == request.getInlineReport()) {
					newRequest.setInlineReport(request.getInlineReport());
				}
				newRequest.setApprovalRequired(request.getApprovalRequired());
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
				if (request.getOnSuccessNextJobId() > 0) {
					newRequest.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
				}
				if (request.getOnFailNextJobId() > 0) {
					newRequest.setOnFailNextJobId(request.getOnFailNextJobId());
				}
				// The id returned by updateRequest becomes the new request's id and the requestId
				// the next job loads.
				newRequestId = requestDao.updateRequest(newRequest);
				newRequest.setId(newRequestId);
				extraInfo.put("requestId", newRequestId);
				scheduler.setExtra_info(new JSONObject(extraInfo).toString());

				// Persists the scheduler with the extra_info that now carries the new requestId.
				schedulerDao.deleteScheduler(scheduler);
				// The old request's parameter beans are re-pointed to the new id in place and
				// inserted again, so both requests keep the same values.
				List<RequestParameterBean> reqParams = requestDao
						.findRequestParameters(request.getId());
				if (reqParams != null && !reqParams.isEmpty()) {
					for (RequestParameterBean bean : reqParams) {
						bean.setRequestId(newRequestId);
					}
					requestDao.insertRequestParameters(reqParams);
				}
				RequestScheduler rsch = new RequestScheduler();
				// The next run looks up an EXECUTEDATASET task for the new request id, so the
				// tasks are created here.
				rsch.createRequestTasks(newRequest, dc, versionDc);

				recurringReq.setNextRuntime(nextEx);
				// save request to DB & latest reqId for Child Request to make relation .
				recurringReq.setRequestId(request.getId());
				recurringReq.setStatus("RUNNING");
				recurringReq.setLastRunTime(Calendar.getInstance().getTime());
				// Marking the old request as having spawned a successor and saving it stops a
				// rerun of it from creating a second follow-up.
				request.setNextCreated(1);
				requestDao.insertRequest(request);
				// The job is running inside this future, so cancel(true) can interrupt its own
				// thread; by Future's contract isDone is true once cancel returns, so the block
				// below always runs.
				future.cancel(true);
				if (future.isCancelled() || future.isDone()) {
					// The constructor re-parses extra_info, which by now holds the new requestId
					// and, for groups, the new tempoutputname.
					DatasetCacheJob nextJob = new DatasetCacheJob(scheduler);
					// The delay is the time left until the next cron slot, e.g. a slot at 10:00:00
					// seen at 09:58:30 gives 90000 ms. A negative delay makes the executor run the
					// job at once.
					// A run due now may start at once: it reads its storeObj entry only after this block has put it.
					synchronized (AppConfig.storeObj) {
					// From here the future field points at the next run's handle, which run's
					// finally would cancel if outcome were not 2.
					future = AppConfig.executor.schedule(nextJob, nextEx.getTime() - (new Date()).getTime(),
							TimeUnit.MILLISECONDS);
					Map<String, Object> storeObjInfo = new HashMap<>();
					storeObjInfo.put("future", future);
					storeObjInfo.put("job", nextJob);
					AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), storeObjInfo);
					}
				}
			} else {
				// Outcome 1 makes run's finally also cancel this run's future after the schedule
				// and scheduler are marked completed.
				outcome = 1;
				// Update the status
				recurringReq.setStatus("COMPLETED");
				recurringReq.setNextRuntime(null);
				recurringReq.setRequestId(request.getId());
				recurringReq.setLastRunTime(Calendar.getInstance().getTime());
				scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
				scheduler.setStatus("COMPLETED");
				schedulerDao.deleteScheduler(scheduler);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, versionDc)
							.deleteSchedulerById(scheduler.getId());
				}
			}
			// Saves the recurring record in both branches: running with its next time, or
			// completed.
			requestDao.updateRecurringRequest(recurringReq);
		}
	}

	/**
	 * Runs the request's dataset and stores the result. Group runs execute a sub-dataset once per
	 * row of a grouping query, write one .cds file per row plus a .metadata map, and move the
	 * working folder to the output folder. Other runs produce a single file that is moved to its
	 * registered location. Any exception marks the task FAILED, or CANCELLED after stop(), and is
	 * not rethrown.
	 */
	public void executeDataset() {
		try {
			if (request != null) {
				if (dsGroup) {
					request.setStatus("RUNNING");
					// Each attempt uses up one of the remaining run tries, persisted together with
					// the RUNNING status.
					request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
					requestDao.insertRequest(request);
					String tempfilename = groupDashParams.get("tempoutputname").toString();
					// File path will come from Report end User.
					String tempFilepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
							+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
									: request.getUserName())
							+ AppConfig.getCategory("DATASETS") + request.getOutput_path()
							+ tempfilename;
					String userFolder = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
							+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
									: request.getUserName());
					requireInside(userFolder, tempFilepath);
					requireInside(userFolder, tempFilepath + "/" + tempfilename + ".gds");
					// When the .gds file is missing, gdsMap stays null and the first lookup in it
					// below throws, which ends in the FAILED branch.
					Map<String, Object> gdsMap = null;
					Writer fileWriter = null;
					// Starts as the bare output name and names the .metadata file; only later does
					// it take the formatted suffix.
					String fileBasedName = request.getOutput_name();
					if (Paths.get(tempFilepath + "/" + tempfilename + ".gds").toFile()
							.isFile()) {
						ObjectMapper actual_mapper = new ObjectMapper();
						gdsMap = new HashMap<>();
						gdsMap = (Map) actual_mapper.readValue(
								Files.readAllBytes(Paths.get(tempFilepath + "/" + tempfilename + ".gds")),
								new TypeReference<Map<Object, Object>>() {
								});
					}
					List<RequestParameterBean> reqParams = requestDao
							.findRequestParameters(request.getId());
					// Stays null when the request has no stored parameters, and then no
					// paramValues key is sent.
					Map<String, Object> parameters = null;
					if (reqParams != null && !reqParams.isEmpty()) {
						parameters = new HashMap<>();
						for (RequestParameterBean param : reqParams) {
							parameters.put(param.getParamName(), ConditionUtils.parseValue(param.getParamDataType(),
									param.getParamValue()));
						}
					}
					Map<String, Object> preview_hm = new HashMap<>();
					// No output path is given here; the rows are read from previewDs's "data"
					// entry.
					preview_hm.put("outputPath", null);
					if (parameters != null) {
						preview_hm.put("paramValues", parameters);
					}

					// everything Needed for creating Dimension value JSON Table
					ArtifactService artifactService = new ArtifactService();
					Map<String, Object> previewDs = new HashMap<>();
					previewDs = artifactService.spreviewDatasetNew(preview_hm, request.getFileId(),
							request.getUserName(), null, dc, versionDc, "DATASETS", dsName, request.getUserName());

					// get all dimension values
					Integer dim_sourceId;
					String dim_sourceOwner;
					// subDs in the .gds names the source id and owner of the dataset run for each
					// row; jsonDs is its definition, whose paramValues are replaced for every row.
					Map<String, Object> subDs = (Map<String, Object>) gdsMap.get("subDs");
					dim_sourceId = (Integer) subDs.get("sourceId");
					dim_sourceOwner = subDs.get("sourceOwner").toString();
					Map<String, Object> jsonDs = artifactService.getDataSet(dim_sourceId, dim_sourceOwner,
							null, dc, versionDc);

					Map<String, Object> full_names = new HashMap<>();

					// Comma-separated grouping columns, e.g. "region,year"; their values per row
					// form the key of the metadata map.
					List<String> dsnames = Arrays.asList(gdsMap.get("groupKeys").toString().split(","));
					Map<String, Object> paramsLink = (Map<String, Object>) (gdsMap.get("paramsLink"));
					Map<String, Object> jsonDsnames = null;
					Map<String, Integer> headerIndex = null;
					String dimString = "";
					String filePath = "";
					// Two row shapes are handled: "json" gives a list of maps keyed by column,
					// "sjson" a list of lists whose first row is the header.
					if (previewDs.containsKey("format") && previewDs.get("format").equals("json")) {
						for (Map<String, Object> dimValuesMap : (List<Map<String, Object>>) previewDs.get("data")) {
							if (!running) {
								break;
							}
							Map<String, Object> paramValMap = new HashMap<>();
							dimString = "";
							for (String dim_param : dsnames) {
								// Traced for keys region,year and a row region=East, year=2020:
								// the first pass gives "region::East", the second
								// "year::region::East:::2020"; a null in the first key's column
								// throws because of toString.
								dimString = dimString.length() > 0
										? dim_param + "::" + dimString + ":::" + dimValuesMap.get(dim_param)
										: dim_param + "::" + dimValuesMap.get(dim_param).toString();
							}

							if (jsonDs != null) {
								// A parameter with a linkParam other than "none" takes the row's
								// value for that column; otherwise it takes its defaultValue, and
								// both are wrapped in a one-element list.
								for (String param_name : paramsLink.keySet()) {
									if (paramsLink.get(param_name) != null) {
										jsonDsnames = (Map<String, Object>) paramsLink.get(param_name);

										if (jsonDsnames.get("linkParam") != null
												&& !jsonDsnames.get("linkParam").toString().equals("none")) {
											paramValMap.put(param_name, Arrays.asList(
													dimValuesMap.get(jsonDsnames.get("linkParam"))));

										} else {
											paramValMap.put(param_name,
													Arrays.asList(jsonDsnames.get("defaultValue")));

										}
									}
								}
								// The same jsonDs map is reused for every row, so only the values
								// set in this pass reach callDataset.
								jsonDs.put("paramValues", paramValMap);
							}

							try {
								// A new uniquely named .cds file per row in the working folder; if
								// creation fails, filePath keeps the previous row's path (or ""),
								// and the row is still run but left out of the metadata.
								File createTempFile = File.createTempFile("AIV", ".cds",
										new File(tempFilepath));
								tempfilename = createTempFile.getName();
								full_names.put(dimString, (Object) tempfilename);
								filePath = createTempFile.getAbsolutePath();
							} catch (IOException e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, DatasetCacheJob.class, e.getMessage(), e);
							}

							DatasetPreviewer ds_previewer = new DatasetPreviewer();
							// The row's temp file path is passed as the output location, with the
							// sub-dataset's owner for both owner arguments.
							ds_previewer.callDataset(jsonDs, false, -1, subDs.get("sourceOwner").toString(), null,
									filePath, subDs.get("sourceOwner").toString(), dc, "DATASETS", null,request.getUserName());

						}
					} else if (previewDs.containsKey("format") && previewDs.get("format").equals("sjson")) {
						List<List<Object>> sjson_data = (List<List<Object>>) previewDs.get("data");
						List<Object> col_titles = sjson_data.get(0); // this should be header of sjson file
						// Maps each header alias that is a group key or some parameter's linkParam
						// to its column index. Traced for aliases region, sales, year and group
						// keys region,year: the result is {region=0, year=2}. A duplicate alias
						// among these columns makes the final toMap throw IllegalStateException.
						headerIndex = IntStream.range(0, col_titles.size())
								.filter(i -> paramsLink.values().stream()
										.anyMatch(link -> ((Map) link).get("linkParam") != null && ((Map) link).get("linkParam")
												.toString().equals(((Map<String, Object>) col_titles.get(i)).get("alias")))
										|| dsnames.stream()
												.anyMatch(groupKey -> groupKey != null && groupKey.equals(
														((Map<String, Object>) col_titles.get(i)).get("alias"))))
								.mapToObj(i -> i)
								.collect(Collectors.groupingBy(Function.identity(),
										Collectors.toMap(
												index -> ((Map<String, Object>) col_titles.get(index)).get("alias").toString(),
												index -> index)))
								.values().stream()
								.collect(Collectors.toMap(entry -> entry.keySet().iterator().next().toString(),
										entry -> entry.values().iterator().next()));
						// Skips the header row, which was used only to build headerIndex.
						for (List<Object> dimValuesArray : sjson_data.subList(1, sjson_data.size())) {
							if (!running) {
								break;
							}
							Map<String, Object> paramValMap = new HashMap<>();
							dimString = "";
							for (String dim_param : dsnames) {
								dimString = dimString.length() > 0
										? dim_param + "::" + dimString + ":::" + dimValuesArray.get(headerIndex.get(dim_param))
										: dim_param + "::"
												+ dimValuesArray.get(headerIndex.get(dim_param)).toString();
							}
							if (jsonDs != null) {
								for (String param_name : paramsLink.keySet()) {
									if (paramsLink.get(param_name) != null) {
										jsonDsnames = (Map<String, Object>) paramsLink.get(param_name);
										if (jsonDsnames.get("linkParam") != null
												&& !jsonDsnames.get("linkParam").toString().equals("none")) {
											paramValMap.put(param_name, Arrays.asList(
													dimValuesArray.get(headerIndex.get(jsonDsnames.get("linkParam")))));
										} else {
											paramValMap.put(param_name,
													Arrays.asList(jsonDsnames.get("defaultValue")));
										}
									}
								}
								jsonDs.put("paramValues", paramValMap);
							}

							try {
								File createTempFile = File.createTempFile("AIV", ".cds",
										new File(tempFilepath));
								tempfilename = createTempFile.getName();
								full_names.put(dimString, (Object) tempfilename);
								filePath = createTempFile.getAbsolutePath();
							} catch (IOException e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, DatasetCacheJob.class, e.getMessage(), e);
							}

							DatasetPreviewer ds_previewer = new DatasetPreviewer();
							ds_previewer.callDataset(jsonDs, false, -1, subDs.get("sourceOwner").toString(), null,
									filePath, subDs.get("sourceOwner").toString(), dc, "DATASETS",null,request.getUserName());
						}
					}
					// A stop() during the loops leaves a partial set of files and routes the run
					// to the CANCELLED branch of the catch below.
					if (!running) {
						throw new InterruptedException();
					}
					Gson gson = new Gson();
					try {
						// The metadata maps each row key to its cache file name, e.g.
						// {"region::East": "<temp name>.cds"}, and is named from the unsuffixed
						// output name.
						requireInside(userFolder, tempFilepath + "/" + fileBasedName + ".metadata");
						fileWriter = new FileWriter(tempFilepath + "/" + fileBasedName + ".metadata");
						gson.toJson(full_names, fileWriter);
						fileWriter.flush();
						fileWriter.close();
						fileWriter = null;
						String category = AppConfig.getCategory("DATASETS");
						request.setReportStatus("EXECUTED");
						if (StringUtils.isNotBlank(request.getOutput_suffix())) {
							// The pattern is replaced on the request by its formatted value; the
							// follow-up request takes the pattern from suffixPattern instead.
							request.setOutput_suffix(new SimpleDateFormat(request.getOutput_suffix()).format(new Date()));
							fileBasedName = request.getOutput_name() + " " + request.getOutput_suffix();
						} else {
							fileBasedName = request.getOutput_name();
						}

						List<PrivilegeBean> privileges = null;
						if (request.getOutput_privileges() != null) {
							privileges = new ArrayList<PrivilegeBean>();
							// Entries are separated by ";" and fields by ":", e.g. "X:Y;Z:W:2"
							// gives two PrivilegeBeans, the second with 2 as its fourth argument;
							// a missing third field gives 0, and an entry with fewer than two
							// fields throws.
							String outpuPrivileges[] = request.getOutput_privileges().split(";");
							for (String outpuPrivilege : outpuPrivileges) {
								String[] outputPrivSplit = outpuPrivilege.split(":");
								privileges.add(new PrivilegeBean(outputPrivSplit[0], outputPrivSplit[1], null,
										2 >= outputPrivSplit.length ? 0 : Integer.parseInt(outputPrivSplit[2])));
							}
						}

						String filepathnew = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName())
								+ category + request.getOutput_path() + fileBasedName;
						requireInside(userFolder, filepathnew);
						requireInside(userFolder, filepathnew + "/" + fileBasedName + ".gds");
						requireInside(userFolder,
								filepathnew + "/" + groupDashParams.get("tempoutputname").toString() + ".gds");

						int fileFolderId = 0;
						// A file record is created only when the output folder is missing, with
						// "stash" as its format and, for "PVT" visibility, the owner's folder as
						// an extra argument.
						if (StringUtils.isNotBlank(filepathnew) && !Files.exists(Paths.get(filepathnew))) {

							fileFolderId = FileCreator.createFileVersion("DATASETS",
									request.getOutput_path(),
									(StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
											: request.getUserName()),
									fileBasedName, "stash", request.getOutput_visibility(),
									privileges,
									"PVT".equalsIgnoreCase(request.getOutput_visibility())
											? "/" + (StringUtils.isNotBlank(request.getReportEndUser())
													? request.getReportEndUser()
													: request.getUserName())
											: null,
									dc, versionDc);
						}
						// Removing an existing output folder lets the directory move below
						// succeed, since REPLACE_EXISTING cannot replace a folder that has
						// content.
						if (Files.exists(Paths.get(filepathnew))) {
							ConditionUtils.deleteDirectory(filepathnew);
						}

						// Zero or -1 means no new record was made, so the existing one is looked
						// up by name and path and its last-update time is refreshed.
						if (fileFolderId == 0 || fileFolderId == -1) {
							fileFolderId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, versionDc)
									.getFileIdByNameOrPath("DATASETS", request.getOutput_path(),
											fileBasedName, "stash",
											StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
													: request.getUserName());
							new FileFolderService().updateFileLastUpdate(fileFolderId, dc, versionDc);
						}
						if (Files.exists(Paths.get(tempFilepath))) {
							Path source = Paths.get(tempFilepath);
							// resolveSibling with an absolute argument returns that argument, so
							// the folder moves straight to filepathnew; its .gds is then renamed
							// from the temp name to the output name.
							Files.move(source, source.resolveSibling(Paths.get(filepathnew).toAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
							Path tempGdsPath = Paths
									.get(filepathnew + "/" + groupDashParams.get("tempoutputname").toString() + ".gds");
							Files.move(tempGdsPath, tempGdsPath.resolveSibling(Paths.get(filepathnew + "/"+ fileBasedName + ".gds").toAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
						}
						request.setOutput_name(fileBasedName);
						// From here the request carries the suffixed output name and the file
						// record id.
						request.setOutput_id(fileFolderId);
						String tempDirectory = null;
						String tempFilePath = null;
						if (StringUtils.isNotBlank(request.getDelivery_path())) {
							tempDirectory = AppConfig.DELIVERY_PATH + request.getDelivery_path();
							tempFilePath = AppConfig.DELIVERY_PATH + "/" + fileBasedName;
						}

						if (StringUtils.isNotBlank(request.getDelivery_path())) {
							Path sourceFolder = Paths.get(filepathnew);
							requireInside(AppConfig.DELIVERY_PATH, tempDirectory + "/" + fileBasedName);
							Path target = Paths.get(tempDirectory + "/" + fileBasedName);
							if (Files.isDirectory(sourceFolder)) {
								// Walking starts with the folder itself, whose relative path is
								// empty, so the delivery folder is created first; parents come
								// before their children, and each failed copy is only logged.
								Files.walk(sourceFolder).forEach(file -> {
									try {
										Path dest = target.resolve(sourceFolder.relativize(file));
										Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
									} catch (IOException e) {
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(),
												e);
									}
								});
							}

						}
						// Completion is recorded on the task before the request is saved, the
						// owner is notified, and the email or completion step runs.
						requestTask.setStatus("COMPLETED");
						requestTask.setComments("Cache data created for the datasets");
						requestTask.setEndTime(Calendar.getInstance().getTime());
						requestDao.updateRequestTask(requestTask);
						requestDao.insertRequest(request);

						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, versionDc)
								.insertNotification(new NotificationBean(request.getUserName(), "USER",
										"Dataset scheduled and cache created.", "INFORMATIVE",
										Calendar.getInstance().getTime()));
						scheduleEmailOrComplete(request, dc, versionDc);
					} catch (JsonIOException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
						throw new RuntimeException(
								"Error while executing the datasests and cache file not found.Check logs for error stacktrace");
					} catch (IOException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
						throw new RuntimeException(
								"Error while executing the datasests and cache file not found.Check logs for error stacktrace");
					}
					/*
					 * scheduleNext() uses old Request.If the new Request is already created then
					 * update the extra_info with new requestId for Child Request to make relation .
					 */
					if (outcome == 2) {
						extraInfo.put("requestId", newRequestId);
					}
				} else {
					// The dataset definition must exist on disk; the else branch separates a
					// missing database record from a missing file.
					String filepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc
							+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, versionDc)
									.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
					if (StringUtils.isNotBlank(filepath) && Paths.get(filepath).toFile().exists()) {

						// Actual file path where dataset will be stored
						String outputfilepath = null;
						String delvPath = null;
						String fileBasedName = null;
						String deliveryFileBasedPath = null;
						if (StringUtils.isNotBlank(request.getOutput_suffix())) {
							request.setOutput_suffix(new SimpleDateFormat(request.getOutput_suffix()).format(new Date()));
							fileBasedName = request.getOutput_name() + " " + request.getOutput_suffix();

						} else {
							fileBasedName = request.getOutput_name();
						}
						String category = AppConfig.getCategory("DATASETS");
						// The preview writes to a name holding the request id, e.g. output
						// "Sales", no suffix, id 42, format csv gives "Sales_42.csv" under the
						// output path.
						String outPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName())
								+ category + request.getOutput_path() + fileBasedName + "_" + request.getId() + "."
								+ request.getOutput_format();
						requireInside(AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
										: request.getUserName()),
								outPath);
						List<RequestParameterBean> reqParams = requestDao
								.findRequestParameters(request.getId());

						Map<String, Object> parameters = null;
						if (reqParams != null && !reqParams.isEmpty()) {
							parameters = new HashMap<>();
							for (RequestParameterBean param : reqParams) {
								parameters.put(param.getParamName(),
										ConditionUtils.parseValue(param.getParamDataType(), param.getParamValue()));
							}
						}

						Map<String, Object> preview_hm = new HashMap<>();
						preview_hm.put("outputPath", outPath);
						if (parameters != null) {
							preview_hm.put("paramValues", parameters);
						}

						ArtifactService artifactService = new ArtifactService();
						Map<String, Object> previewDs = new HashMap<>();
						previewDs = artifactService.spreviewDatasetNew(preview_hm, request.getFileId(),
								request.getUserName(), null, dc, versionDc, "DATASETS", dsName, request.getUserName());
						// The cache counts as created only if a file exists at outPath after the
						// preview; otherwise a RuntimeException sends the run to the FAILED
						// branch.
						if (Paths.get(outPath).toFile().exists()) {
							int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, versionDc)
									.getFileIdByPath("DATASETS", request.getOutput_path(), fileBasedName,
											request.getOutput_format(),
											StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
													: request.getUserName());
							// No record exists yet, so one is created with the parsed privileges;
							// an existing record only gets its last-update time refreshed.
							if (fileId == 0) {
								List<PrivilegeBean> privileges = null;
								if (request.getOutput_privileges() != null) {
									privileges = new ArrayList<PrivilegeBean>();
									String outpuPrivileges[] = request.getOutput_privileges().split(";");
									for (String outpuPrivilege : outpuPrivileges) {
										String[] outputPrivSplit = outpuPrivilege.split(":");
										privileges.add(new PrivilegeBean(outputPrivSplit[0], outputPrivSplit[1], null,
												2 >= outputPrivSplit.length ? 0
														: Integer.parseInt(outputPrivSplit[2])));
									}
								}
								fileId = FileCreator.createFileVersion("DATASETS", request.getOutput_path(),
										(StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
												: request.getUserName()),
										fileBasedName, request.getOutput_format(), request.getOutput_visibility(),
										privileges,
										"PVT"
												.equalsIgnoreCase(request.getOutput_visibility())
														? "/" + (StringUtils.isNotBlank(request.getReportEndUser())
																? request.getReportEndUser()
																: request.getUserName())
														: null,
										dc, versionDc);
							} else {
								FileFolderService fservice = new FileFolderService();
								fservice.updateFileLastUpdate(fileId, dc, versionDc);
							}
							request.setOutput_id(fileId);
							request.setReportStatus("EXECUTED");
	
							// The stored path of the file record is the final location; the
							// preview file is moved there under that record's file name.
							outputfilepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + versionDc
									+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, versionDc)
											.getAbsoluteFilePath(fileId);
							if (StringUtils.isNotBlank(request.getDelivery_path())) {
								delvPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
								deliveryFileBasedPath = AppConfig.DELIVERY_PATH + request.getDelivery_path()
										+ fileBasedName+ "." + request.getOutput_format();
							}
							Files.move(Paths.get(outPath), Paths.get(Paths.get(outputfilepath).getParent().toString())
									.resolve(Paths.get(outputfilepath).getFileName()), StandardCopyOption.REPLACE_EXISTING);
	
							if (StringUtils.isNotBlank(request.getDelivery_path())) {
								// Only the file name of deliveryFileBasedPath is used, so the copy
								// lands in the delivery folder as name.format, after a check that
								// it stays under DELIVERY_PATH.
								Path deliveryTarget = Paths.get(delvPath)
										.resolve(Paths.get(deliveryFileBasedPath).getFileName());
								requireInside(AppConfig.DELIVERY_PATH, deliveryTarget.toString());
								Files.copy(Paths.get(outputfilepath), deliveryTarget, StandardCopyOption.REPLACE_EXISTING);
							}
							requestTask.setStatus("COMPLETED");
							requestTask.setComments("Cache data created for the datasets");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(requestTask);
							requestDao.insertRequest(request);
	
							DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, versionDc).insertNotification(new NotificationBean(
									request.getUserName(), "USER",
									"Dataset scheduled and cache created.", "INFORMATIVE",
									Calendar.getInstance().getTime()));
						} else {
							throw new RuntimeException(
									"Error while executing the datasests and cache file not found.Check logs for error stacktrace");
						}
						scheduleEmailOrComplete(request, dc, versionDc);
						/*
						 * scheduleNext() uses old Request.If the new Request is already created then
						 * update the extra_info with new requestId for Child Request to make relation .
						 */
						if (outcome == 2) {
							extraInfo.put("requestId", newRequestId);
						}
					} else {
						if (StringUtils.isBlank(filepath)) {
							throw new RuntimeException(
									"Dataset with ID:" + request.getFileId() + " doesn't exist in DB");
						}
						throw new RuntimeException(
								"Dataset " + Paths.get(filepath).getFileName().toString() + " doesn't exist in repository");
					}
				}
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);
			}

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, DatasetCacheJob.class, e.getMessage(), e);
			// as in CacheDatasetJob, the task ends FAILED with the error
			if (requestTask != null) {
				// Messages longer than 255 characters are cut to their first 254, e.g. a
				// 300-character message is stored as 254 characters.
				requestTask.setStatus(running ? "FAILED" : "CANCELLED");
				requestTask.setComments("Dataset failed to execute");
				requestTask.setEndTime(Calendar.getInstance().getTime());
				requestTask.setErrorLog((e.getMessage() != null && e.getMessage().length()>255)?e.getMessage().substring(0, 254) : e.getMessage());
				requestDao.updateRequestTask(requestTask);
			}
		}

	}

	/**
	 * With email required and tries left, saves a RIGHT_NOW scheduler named "Mail-" plus the
	 * request id whose extra_info carries dc, vdc and requestId, and returns false. With email not
	 * required, the request is completed, saved and true is returned. With email required but no
	 * tries left, nothing changes and false is returned.
	 */
	private boolean scheduleEmailOrComplete(Request request, String dc, String versionDc) {
		boolean completed = false;
		TimeScheduler timeScheduler = null;

		if (request.getEmail_required() == 1 && request.getNo_of_try_email() > 0) {
			Map<String, Object> emailSchedule = new HashMap<>();
			emailSchedule.put("jobName", "Mail-" + request.getId());
			emailSchedule.put("jobGroupName", "MailGroup");
			emailSchedule.put("rightNow", true);
			emailSchedule.put("startDate", null);
			emailSchedule.put("reSchedule", false);
			emailSchedule.put("dc", dc);
			emailSchedule.put("vdc", versionDc);
			emailSchedule.put("requestId", request.getId());
			timeScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null,
					request.getSched_pattern(), new JSONObject(emailSchedule).toString(),
					"IN_PROGRESS", "RIGHT_NOW",
					"Mail-" + request.getId(), request.getId());

			TimeSchedulerDao schedaoobj = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, versionDc);
			TimeScheduler savedScheduler = schedaoobj.saveScheduler(timeScheduler);
			completed = false;
		} else if(request.getEmail_required() == 0) {
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			completed = true;
		}

		return completed;
	}
	private Date toDate(Calendar calendar) {
		return calendar.getTime();
	}

	/**
	 * Both paths are made absolute against the working directory and normalised, so "/r/v/u/../x"
	 * becomes "/r/v/x" and fails the check. startsWith compares whole name elements, so
	 * "/r/v/anna" is not inside "/r/v/ann"; the base itself passes, and the path is returned
	 * unchanged.
	 */
	private static String requireInside(String base, String path) throws IOException {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		if (!Paths.get(path).toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IOException("Path is outside of its base folder: " + path);
		}
		return path;
	}
}
