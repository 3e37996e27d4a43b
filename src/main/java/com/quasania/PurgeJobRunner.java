/*
 * Runs one scheduled purge job and keeps the request and scheduler records in step with it. run()
 * reads connection context from the scheduler's extra-info JSON and loads the request, its PURGE
 * task and any recurring record. runPurge() then deletes files older than per-type day cutoffs,
 * removes their database rows and marks the task and request COMPLETED or FAILED. One-time jobs
 * are then cleared from AppConfig.storeObj and the scheduler table. RECURRING jobs compute the
 * next Quartz cron time, and scheduleNextRun() creates the next WAITING request and schedules a
 * fresh runner under the same store key, holding a "job" and "future" map. attemptCount, set by
 * scheduleNextRun(), tells run()'s finally block whether to cancel the future and drop that entry.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Each instance serves one scheduler row. runPurge() and scheduleNextRun() read fields that run()
 * fills first, so they rely on run() having set them.
 */
public class PurgeJobRunner implements Runnable {
	/**
	 * Static, so shared by all runners; every constructor sets it to QUARTZ again.
	 */
	private static CronType cronType;
	TimeScheduler timeScheduler;
	/**
	 * Parsed from the scheduler's extra_info JSON; the keys read are dc, vdc, dsname, requestId
	 * and frequency. It stays null if parsing fails, and run() then throws on first use and ends
	 * in its catch.
	 */
	Map<String, Object> extraInfo = null;
	CronDefinition cronDefinition;
	CronParser cronParser;
	/**
	 * Holds the id returned by updateRequest for the follow-up request of a recurrence.
	 */
	int newRequestId = 0;
	// 1 when the recurrence has ended, 2 once the next run has been scheduled (cleanup in run() is skipped then)
	int attemptCount = 0;

	/**
	 * Both data-center values default to "Default" and go to every DAO lookup; the virtual one
	 * also forms part of each purged file's path.
	 */
	String dataCenter;
	String virtualDataCenter;
	String dsName = null;
	RequestRepository requestDao;
	Request currentRequest = null;
	RequestTaskBean taskBean = null;
	RecurringRequest recurringRequest = null;
	TimeSchedulerDao schedulerDao = null;
	/**
	 * Starts as the handle this runner was scheduled with; scheduleNextRun replaces it with the
	 * handle of the next run.
	 */
	ScheduledFuture<?> future = null;

	public PurgeJobRunner(TimeScheduler timeScheduler) {
		this.timeScheduler = timeScheduler;
		try {
			// A parse failure is only logged, leaving extraInfo null.
			extraInfo = new ObjectMapper().readValue(timeScheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, PurgeJobRunner.class, e.getMessage(), e);
		}
		// Quartz expressions carry a leading seconds field, e.g. "0 0 2 * * ?" fires at 02:00
		// every day.
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	public void init() {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			// The key is name plus "-" plus id, e.g. "purge-7". The lock matches the one
			// scheduleNextRun holds while storing a new future, so "future" is read after it is
			// put.
			Map stored = (Map) AppConfig.storeObj.get(timeScheduler.getName() + "-" + timeScheduler.getId());
			synchronized (stored) {
				future = (ScheduledFuture<?>) stored.get("future");
			}
			dataCenter = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			virtualDataCenter = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			// dsName is null when the key is absent or its value is null; it is only passed on to
			// triggered follow-up jobs.
			dsName = (extraInfo.containsKey("dsname") && extraInfo.get("dsname") != null)
					? extraInfo.get("dsname").toString()
					: null;
			// A canceled job runs nothing, but attemptCount stays 0, so the finally block still
			// cancels the future and removes the store entry.
			if (timeScheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled()) {

			} else {
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// Jackson maps JSON integers in int range to Integer, which makes this cast hold
				// for ids read from extra info.
				currentRequest = requestDao.findRequestById((Integer) extraInfo.get("requestId"), "SYSTEM");
				taskBean = requestDao.findRequestTask(currentRequest.getId(), "PURGE");
				// A recurring record is looked up only for a positive recurring id.
				if (currentRequest.getRecurringId() > 0) {
					recurringRequest = requestDao.findRecurringRequest(currentRequest.getRecurringId(), "SYSTEM");
				}
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				if (timeScheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| timeScheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					// The status and times are handed to the scheduler DAO before and after
					// runPurge, so both the start and the end of the run are recorded.
					timeScheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(timeScheduler);
					runPurge();
					timeScheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(timeScheduler);
					// Removing the key here makes the same containsKey check in finally false, so
					// the row is not deleted twice.
					if (AppConfig.storeObj.containsKey(timeScheduler.getName() + "-" + timeScheduler.getId())) {
						AppConfig.storeObj.remove(timeScheduler.getName() + "-" + timeScheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(timeScheduler.getId());
					}

				} else if (timeScheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& timeScheduler.getCron_expression() != null) {
					// This parse checks the expression up front: an invalid one throws before any
					// status is written, ending in the catch.
					cronParser.parse(timeScheduler.getCron_expression());
					// The start time is set only on the first run of a recurrence. Later runners
					// receive the same timeScheduler object, so its start time is already set.
					if (timeScheduler.getActual_start_time() == null) {
						timeScheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						timeScheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(timeScheduler);
					}
					runPurge();
					ZonedDateTime time = ZonedDateTime.now();
					ExecutionTime executor1 = ExecutionTime
							.forCron(cronParser.parse(timeScheduler.getCron_expression()));
					// Next time after now, e.g. "0 0 2 * * ?" evaluated at 14:00 gives 02:00 the
					// next day. Optional.get() throws when no next time exists, and the catch logs
					// it.
					Date nextScheduleDate = Date.from(executor1.nextExecution(time).get().toInstant());
					// A cancellation that arrived during the purge stops the chain.
					if (!future.isCancelled()) {
						scheduleNextRun(taskBean, recurringRequest, nextScheduleDate);
					}
				}
			}
		} catch (Throwable e) {
			// Every throwable, including Errors, is logged at debug level without its stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, PurgeJobRunner.class, e.getMessage(), null);
		} finally {
			// Value 0 (one-time job, failure, or nothing scheduled) and 1 (recurrence ended) clean
			// up. Value 2 means future now holds the next run's handle, which must not be
			// cancelled.
			if (attemptCount <= 1) {
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(timeScheduler.getName() + "-" + timeScheduler.getId())) {
					AppConfig.storeObj.remove(timeScheduler.getName() + "-" + timeScheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
							.deleteSchedulerById(timeScheduler.getId());
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void scheduleNextRun(RequestTaskBean taskBean, RecurringRequest recurringRequest, Date nextScheduleDate) {
		// Only the Recurring and Advanced frequencies chain; other values leave attemptCount at 0,
		// so run() cleans up.
		if ("Recurring".equals(extraInfo.get("frequency").toString())
				|| "Advanced".equals(extraInfo.get("frequency").toString())) {
			// A value of 0 means no follow-up has been made from this request yet; it is set to 1
			// below so a repeat call creates no second one.
			if (0 == currentRequest.getNextCreated()) {
				RecurringRequest recurringToUpdate = requestDao.findRecurringRequest(currentRequest.getRecurringId(),
						"SYSTEM");
				// Continue when there is no end date or the next time is not after it. For
				// example, an end at midnight with a next run at 02:00 the same day compares above
				// 0 and ends the recurrence.
				if (recurringToUpdate.getEndDate() == null
						|| (nextScheduleDate != null && nextScheduleDate.compareTo(recurringToUpdate.getEndDate()) <= 0)) {
					attemptCount = 2;
					Request request1 = new Request();
					// The group id is one past the current request count.
					request1.setGroupId(requestDao.countRequests() + 1);
					request1.setGroupName(currentRequest.getGroupName());
					request1.setFrequency(currentRequest.getFrequency());
					request1.setStatus("WAITING");
					request1.setStartDate(nextScheduleDate);
					request1.setUserName(currentRequest.getUserName());
					request1.setCreated_by(currentRequest.getCreated_by());
					request1.setCreated_on(Calendar.getInstance().getTime());
					request1.setLast_updated_by(currentRequest.getLast_updated_by());
					request1.setRequestFor(currentRequest.getRequestFor());
					request1.setRecurringId(currentRequest.getRecurringId());
					request1.setNextCreated(0);
					if (currentRequest.getOnSuccessNextJobId() > 0) {
						request1.setOnSuccessNextJobId(currentRequest.getOnSuccessNextJobId());
					}
					if (currentRequest.getOnFailNextJobId() > 0) {
						request1.setOnFailNextJobId(currentRequest.getOnFailNextJobId());
					}
					newRequestId = requestDao.updateRequest(request1);
					request1.setId(newRequestId);
					// The new request id is written back into the scheduler's extra_info. The next
					// runner is built from the same timeScheduler, so it loads the new request.
					extraInfo.put("requestId", newRequestId);
					timeScheduler.setExtra_info(new JSONObject(extraInfo).toString());
					schedulerDao.deleteScheduler(timeScheduler);
					RequestScheduler rs1 = new RequestScheduler();
					// Creates the tasks for the new request, since the next run looks up its PURGE
					// task by request id.
					rs1.createRequestTasks(request1, dataCenter, virtualDataCenter);
					recurringToUpdate.setNextRuntime(nextScheduleDate);
					recurringToUpdate.setRequestId(currentRequest.getId());
					recurringToUpdate.setStatus("RUNNING");
					recurringToUpdate.setLastRunTime(Calendar.getInstance().getTime());
					currentRequest.setNextCreated(1);
					requestDao.insertRequest(currentRequest);
					future.cancel(true);
					// After cancel(true), isCancelled() is true, so this branch runs and the next
					// runner is scheduled.
					if (future.isCancelled() || future.isDone()) {
						// The new runner shares timeScheduler, and its map replaces the old entry
						// under the same key.
						PurgeJobRunner reportJob = new PurgeJobRunner(timeScheduler);
						Map map = new HashMap();
						map.put("job", reportJob);
						AppConfig.storeObj.put(timeScheduler.getName() + "-" + timeScheduler.getId(), map);
						synchronized (map) {
							// The delay is the milliseconds until the next date, e.g. 3,600,000
							// for one hour ahead. A delay of zero or below runs at once.
							future = AppConfig.executor.schedule(reportJob,
									nextScheduleDate.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);
							map.put("future", future);
						}
					}
				} else {
					// The recurrence is over: finally cancels the future and, if the key is still
					// present, clears it.
					attemptCount = 1;
					recurringToUpdate.setStatus("COMPLETED");
					recurringToUpdate.setNextRuntime(null);
					recurringToUpdate.setRequestId(currentRequest.getId());
					recurringToUpdate.setLastRunTime(Calendar.getInstance().getTime());
					timeScheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					timeScheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(timeScheduler);
					if (AppConfig.storeObj.containsKey(timeScheduler.getName() + "-" + timeScheduler.getId())) {
						AppConfig.storeObj.remove(timeScheduler.getName() + "-" + timeScheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(timeScheduler.getId());
					}

				}
				// The recurring record is saved in both branches.
				requestDao.updateRecurringRequest(recurringToUpdate);
			}
		}
	}

	/**
	 * Uses requestDao, taskBean, currentRequest and the data-center fields, which run() must set
	 * first.
	 */
	public void runPurge() {
		try {
			if (currentRequest != null) {
				taskBean.setStatus("STARTED");
				taskBean.setComments("Purge Job start Executing");
				// Each attempt raises the trial count by one before the STARTED state is saved.
				taskBean.setTrial(taskBean.getTrial() + 1);
				taskBean.setStartTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(taskBean);

				// Each purge-<type> setting is a day count. A value above 0 becomes a cutoff of
				// that many days ago, and 0 or less maps the key to null. A missing or non-numeric
				// setting throws, and the task is marked FAILED.
				Map map = new HashMap();
				map.put("pdfPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-pdf").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-pdf").toString()))
								: null);
				map.put("documentPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-rptdocument").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-rptdocument").toString()))
								: null);
				map.put("docxPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-docx").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-docx").toString()))
								: null);
				map.put("xlsxPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-xlsx").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-xlsx").toString()))
								: null);
				map.put("phtmlPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-phtml").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-phtml").toString()))
								: null);
				map.put("htmlPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-html").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-html").toString()))
								: null);
				map.put("xlsPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-xls").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-xls").toString()))
								: null);
				map.put("prptdocumentPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-prptdocument").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-prptdocument").toString()))
								: null);
				map.put("jsonPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-json").toString()) > 0
								? ConditionUtils.daysAgo(
										Integer.parseInt(AppConfig.allConfiguration.get("purge-json").toString()))
								: null);
				map.put("csvPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-csv").toString()) > 0
								? ConditionUtils
										.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-csv").toString()))
								: null);
				map.put("rtfPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-rtf").toString()) > 0
								? ConditionUtils
										.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-rtf").toString()))
								: null);
				map.put("txtPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-txt").toString()) > 0
								? ConditionUtils
										.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-txt").toString()))
								: null);
				map.put("pptxPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-pptx").toString()) > 0
								? ConditionUtils
										.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-pptx").toString()))
								: null);
				map.put("cdsPurgeTime",
						Integer.parseInt(AppConfig.allConfiguration.get("purge-cds").toString()) > 0
								? ConditionUtils
										.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-cds").toString()))
								: null);
				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter,
						virtualDataCenter);
				// purgeFiles receives the cutoff map, and getPurgedFiles then returns rows with
				// "id" and "absolutePath" for the files to remove.
				fileFolderDao.purgeFiles(map);

				List<Map<String, Object>> fileList = fileFolderDao.getPurgedFiles();

				if (fileList != null && !fileList.isEmpty()) {

					for (Map file : fileList) {
						// The stored path starts below the tenant folder, as in CleanerJob2.
						Path filePath = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + file.get("absolutePath").toString());
						// A missing file or a directory is not deleted on disk, yet its database
						// rows below are still removed. A failed delete is logged and the loop
						// goes on.
						if (Files.exists(filePath) && !Files.isDirectory(filePath)) {
							try {
								Files.delete(filePath);
							} catch (IOException e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PurgeJob.class, e.getMessage(), e);
							}
						}
						// Privileges and output types are removed before the file row that they
						// refer to.
						fileFolderDao.deleteFilePrivileges(Integer.valueOf(file.get("id").toString()));
						fileFolderDao.deleteFileOutputTypes(Integer.valueOf(file.get("id").toString()));
						fileFolderDao.deleteFile(Integer.valueOf(file.get("id").toString()));
						AppLogger.audit(file.get("id").toString(), "FILE", AppLogger.AuditAction.PURGE,
								currentRequest.getUserName(), "File id:" + file.get("id").toString() + " path:"
										+ file.get("absolutePath") + " purged",
								null, null, dataCenter, virtualDataCenter);
						AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, PurgeJob.class,
								"File id:" + file.get("id").toString() + " path:" + file.get("absolutePath")
										+ " purged by USER:" + currentRequest.getUserName(),
								null);
					}
				}

				// The task and request are marked COMPLETED only after every listed file has been
				// handled.
				taskBean.setStatus("COMPLETED");
				taskBean.setComments("Purged Job Executed");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(taskBean);
				currentRequest.setStatus("COMPLETED");
				currentRequest.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(currentRequest);
				// A positive success job id triggers that job as a follow-up.
				if (currentRequest.getOnSuccessNextJobId() > 0) {
					RequestService rs = (RequestService) SpringContextHolder.getBean("r");
					rs.triggerEvent(currentRequest.getUserName(), currentRequest.getOnSuccessNextJobId(), false,
							dataCenter, virtualDataCenter, dsName);
				}
			} else {
				// A missing request is only logged, with no status change.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, PurgeJobRunner.class, e.getMessage(), e);
			// A nested try keeps an error during the FAILED update from escaping; it is logged
			// instead.
			try {
				if (taskBean != null) {
					taskBean.setStatus("FAILED");
					taskBean.setComments("Purge Job Failed");
					taskBean.setEndTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(taskBean);
				}
				if (currentRequest != null) {
					currentRequest.setStatus("FAILED");
					currentRequest.setEndDate(Calendar.getInstance().getTime());
					requestDao.insertRequest(currentRequest);
					if (currentRequest.getOnFailNextJobId() > 0) {
						RequestService rs = (RequestService) SpringContextHolder.getBean("r");
						rs.triggerEvent(currentRequest.getUserName(), currentRequest.getOnFailNextJobId(), false,
								dataCenter, virtualDataCenter, dsName);
					}
				}
			} catch (Exception ex) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, PurgeJobRunner.class, ex.getMessage(), ex);
			}
		}
	}

}
