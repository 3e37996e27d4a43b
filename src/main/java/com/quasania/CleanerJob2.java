/*
 * Runs a housekeeping cleaner task for a stored request when its scheduled future fires. For a
 * recurring series, it then either closes the series or creates the next request and schedules a
 * fresh job for the next cron time. run reads the job's own ScheduledFuture from
 * AppConfig.storeObj under the key name-id, loads the request, its CLEANER task and any recurring
 * record, and calls cleanUp. cleanUp marks the task STARTED, deletes expired temp file rows and
 * their files on disk, and then records COMPLETED or FAILED. scheduleNextRun sets recurrenceState,
 * which tells the finally block in run whether to tear down the storeObj entry.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.time.Instant;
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

/**
 * Each instance serves one run. The scheduler's extra_info JSON supplies dc, vdc, dsname,
 * requestId and frequency, and a recurring run builds a new instance for the next time rather than
 * reusing this one.
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class CleanerJob2 implements Runnable {
	// Parsed from scheduler.getExtra_info(). scheduleNextRun writes the successor's requestId back
	// into it before re-serialising it onto the scheduler.
	Map<String, Object> extraInfo = null;
	CronDefinition cronDefinition;
	CronParser cronParser;
	// Holds the id returned by updateRequest for the successor request created in scheduleNextRun,
	// and stays 0 when no successor is made.
	int newRequestId = 0;
	// 0 when no recurrence decision was made, 1 when the series completed, 2 when a next run was
	// scheduled. The finally block in run tears down the storeObj entry only for 0 and 1, because
	// in state 2 that entry already holds the new job.
	int recurrenceState = 0;

	String dataCenter;
	String virtualDataCenter;
	String dataSourceName = null;
	RequestRepository requestDao;
	Request request = null;
	RequestTaskBean cleanerTask = null;
	RecurringRequest recurringRequest = null;
	TimeSchedulerDao schedulerDao = null;
	// Handle of the run in progress, read from storeObj at the start of run; scheduleNextRun
	// overwrites it with the handle of the next run.
	ScheduledFuture<?> future = null;
	TimeScheduler scheduler;
	// Static, so all instances share it; each constructor sets it to QUARTZ before building the
	// definition and parser.
	private static CronType cronType;

	public CleanerJob2(TimeScheduler scheduler) {
		this.scheduler = scheduler;

		try {
			// Jackson maps the JSON object to a Map; on an IOException the error is logged and
			// extraInfo stays null.
			this.extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, CleanerJob2.class, e.getMessage(), e);
		}

		CleanerJob2.cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		// Quartz syntax has a leading seconds field, so an expression such as 0 0 2 * * ? means
		// 02:00:00 every day.
		cronParser = new CronParser(cronDefinition);
	}

	public void init() {
	}

	@Override
	public void run() {
		try {

			// The entry under name-id is a map with keys future and job, as scheduleNextRun builds
			// it for the next run.
			future = (ScheduledFuture) ((Map) AppConfig.storeObj.get(scheduler.getName() + "-" + scheduler.getId()))
					.get("future");

			// dc and vdc fall back to Default when absent; both select the DAOs used throughout,
			// and vdc is also part of the on-disk file path in cleanUp.
			this.dataCenter = this.extraInfo.containsKey("dc") ? this.extraInfo.get("dc").toString() : "Default";
			this.virtualDataCenter = this.extraInfo.containsKey("vdc") ? this.extraInfo.get("vdc").toString()
					: "Default";
			// dsname is null when missing or explicitly null, and is only passed on to the
			// follow-up job triggers in cleanUp.
			this.dataSourceName = (this.extraInfo.containsKey("dsname") && (this.extraInfo.get("dsname") != null))
					? this.extraInfo.get("dsname").toString()
					: null;
			// A scheduler marked CANCELED (in any case) or a cancelled future skips all work, and
			// the finally block still clears the entry.
			if (!scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()) {

				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				request = requestDao.findRequestById((Integer) this.extraInfo.get("requestId"), "SYSTEM");
				// The request is looked up by the id in extraInfo, which after a recurrence points
				// at the newest request in the series.
				cleanerTask = requestDao.findRequestTask(request.getId(), "CLEANER");

				if (request.getRecurringId() > 0) {
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				}

				this.schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// ONCE matches in any case, RIGHT_NOW only in exact upper case.
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| scheduler.getType_of_job().equals("RIGHT_NOW")) {
					// when right now jobs
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					// Start time and IN_PROGRESS are set before cleanUp, and end time and
					// COMPLETED after it, each followed by a deleteScheduler call with the updated
					// scheduler.
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);
					cleanUp();
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);

					// removing from storeMap(CleanerJob2 Job)
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());

						// removing cleanerJob from DB_scheduler after cancelled and completed
						TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter,
								virtualDataCenter);
						dao.deleteSchedulerById(scheduler.getId());
					}

				} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& (this.scheduler.getCron_expression() != null)) {
					// Parsing first means an invalid expression throws here, before the scheduler
					// is marked IN_PROGRESS or any cleaning runs; the Throwable handler logs it.
					cronParser.parse(scheduler.getCron_expression());
					// Only the first run of a recurring series records a start time, and later
					// runs keep that original value.
					if (scheduler.getActual_start_time() == null) {
						scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(scheduler);
					}

					cleanUp();
					// to generate next time from cron-Expression
					ZonedDateTime now = ZonedDateTime.now();
					ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression()));

					// With 0 0 2 * * ?, a run finishing at 01:30 yields 02:00 the same day, and
					// one at 02:00:05 yields 02:00 the next day. An empty Optional makes get()
					// throw, which ends in the Throwable handler.
					Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(now);

					ZonedDateTime zdt = nextExecution.get();
					Instant instant = zdt.toInstant();
					Date nextRunTime = Date.from(instant);
					// A cancel that lands during cleanUp stops the series here, with no successor
					// request and no next job.
					if (!future.isCancelled()) {
						scheduleNextRun(cleanerTask, recurringRequest, nextRunTime);

					}

				}
			}

		} catch (Throwable ex) {
			// Only the message is logged, with no stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, CleanerJob2.class, ex.getMessage(), null);
		} finally {
			// when cancelled or completed removing from Memory
			if (recurrenceState <= 1) {
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());

					// removing cleanerJob from DB_scheduler after cancelled and completed
					TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter,
							virtualDataCenter);
					dao.deleteSchedulerById(scheduler.getId());
				}
			}
		}

	}

	// Acts only when the extraInfo frequency is exactly Recurring or Advanced and the current
	// request has not yet produced a successor (nextCreated 0). It then either closes the series
	// when the next run falls past the recurring end date, or creates the successor request and
	// schedules a new CleanerJob2 for nextRunTime. In both cases the recurring record is saved at
	// the end.
	public void scheduleNextRun(RequestTaskBean task, RecurringRequest recurringNew, Date nextRunTime) {
		if (("Recurring").equals(this.extraInfo.get("frequency").toString())
				|| ("Advanced").equals(this.extraInfo.get("frequency").toString())) {
			if (0 == (request.getNextCreated())) {

				// The recurring record is read fresh by id here rather than taken from the
				// parameters.
				RecurringRequest recurring = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				// A null next run time, or one later than the end date, completes the series. For
				// example, with an end date at 00:00 of some day and a next run at 02:00 that day,
				// compareTo is positive and the series ends; a series with no end date never ends
				// here.
				if ((recurring.getEndDate() != null)
						&& (nextRunTime == null || nextRunTime.compareTo(recurring.getEndDate()) > 0)) {
					// State 1 makes run's finally block cancel the future; by then the block below
					// has already removed the storeObj entry and scheduler row, so the finally
					// block's containsKey check fails.
					this.recurrenceState = 1;
					recurring.setStatus("COMPLETED");
					recurring.setNextRuntime(null);
					recurring.setRequestId(request.getId());
					recurring.setLastRunTime(Calendar.getInstance().getTime());

					// After completion removing cleanerJob from storeMap memory after Completion
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);

					// removing from storeMap(CleanerJob2 Job)
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());

						// removing cleanerJob from DB_scheduler after cancelled and completed
						TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter,
								virtualDataCenter);
						dao.deleteSchedulerById(scheduler.getId());
					}

				} else {
					// State 2 tells run's finally block to leave the storeObj entry alone, because
					// that entry is replaced below.
					this.recurrenceState = 2;
					Request newRequest = new Request();
					// The group id is the current request count plus one, so with 41 requests the
					// successor gets group 42.
					newRequest.setGroupId(requestDao.countRequests() + 1);
					newRequest.setGroupName(request.getGroupName());
					newRequest.setFrequency(request.getFrequency());
					newRequest.setStatus("WAITING");
					// The successor starts WAITING at the next cron time and copies the owner,
					// group name, frequency, recurring id and any positive follow-up job ids from
					// the current request.
					newRequest.setStartDate(nextRunTime);
					newRequest.setUserName(request.getUserName());
					newRequest.setCreated_by(request.getCreated_by());
					newRequest.setCreated_on(Calendar.getInstance().getTime());
					newRequest.setLast_updated_by(request.getLast_updated_by());
					newRequest.setRequestFor(request.getRequestFor());
					newRequest.setRecurringId(request.getRecurringId());
					// nextCreated 0 lets the successor's own run create the request after it.
					newRequest.setNextCreated(0);
					if (request.getOnSuccessNextJobId() > 0) {
						newRequest.setOnSuccessNextJobId(request.getOnSuccessNextJobId());
					}
					if (request.getOnFailNextJobId() > 0) {
						newRequest.setOnFailNextJobId(request.getOnFailNextJobId());
					}
					// updateRequest returns the stored id, which is set on the bean and written
					// into extraInfo, so the re-serialised extra_info makes the next job load the
					// successor.
					newRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(newRequestId);
					extraInfo.put("requestId", newRequestId);
					scheduler.setExtra_info(new JSONObject(extraInfo).toString());

					schedulerDao.deleteScheduler(scheduler);
					RequestScheduler requestScheduler = new RequestScheduler();
					requestScheduler.createRequestTasks(newRequest, dataCenter, virtualDataCenter);

					// The recurring record moves to RUNNING with the next run time, and is saved
					// after the branch.
					recurring.setNextRuntime(nextRunTime);
					recurring.setRequestId(request.getId());
					recurring.setStatus("RUNNING");
					recurring.setLastRunTime(Calendar.getInstance().getTime());
					// Saving nextCreated 1 on the current request keeps a repeated run of it from
					// creating a second successor, because of the nextCreated check at the top.
					request.setNextCreated(1);
					requestDao.insertRequest(request);
					// Cancelling the current handle makes isCancelled true, so the check below
					// passes and the replacement job is scheduled.
					future.cancel(true);
					if (future.isCancelled() || future.isDone()) {
						// The new instance parses the updated extra_info from the same scheduler,
						// so its requestId is the successor's.
						CleanerJob2 job = new CleanerJob2(scheduler);
						// A run due now may start at once: it reads its storeObj entry only after this block has put it.
						synchronized (AppConfig.storeObj) {
						// The delay is the gap to nextRunTime in milliseconds, e.g. 02:00:00 minus
						// 01:59:30 gives 30000, and a zero or negative delay runs the job at once.
						// The map stored under the same name-id key replaces this run's entry.
						future = AppConfig.executor.schedule(job, nextRunTime.getTime() - new Date().getTime(),
								TimeUnit.MILLISECONDS);
						Map<String, Object> storeMap = new HashMap<String, Object>();
						storeMap.put("future", future);
						storeMap.put("job", job);
						AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), storeMap);
						}
					}
				}
				// Runs for both outcomes, saving COMPLETED or RUNNING along with the new times.
				requestDao.updateRecurringRequest(recurring);
			}
		}

	}

	// Marks the cleaner task STARTED, then removes expired temp files, then marks the task and the
	// request COMPLETED. Any exception marks the task and the request FAILED.
	public void cleanUp() {
		try {
			if (this.request != null) {
				this.cleanerTask.setStatus("STARTED");
				this.cleanerTask.setComments("Cleaner Job start Executing");
				// trial counts attempts: it is incremented on every call, whether the run later
				// completes or fails.
				this.cleanerTask.setTrial(cleanerTask.getTrial() + 1);
				this.cleanerTask.setStartTime(Calendar.getInstance().getTime());
				this.requestDao.updateRequestTask(cleanerTask);

				NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, this.dataCenter,
						this.virtualDataCenter);
				// ExpirationDate to clean Notification
				Date notificationExpireDate = ConditionUtils.daysAgo(Integer
						.parseInt(AppConfig.allConfiguration.get("housekeeping-notification_clear").toString()));
				notificationDao.countSince(notificationExpireDate);

				// ExpirationDate to clean Temp and its Physical File
				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, this.dataCenter,
						this.virtualDataCenter);
				// The housekeeping setting is parsed as an int; a missing or non-numeric value
				// throws and sends the run to the FAILED path below.
				Date tempfileExpiryDate = ConditionUtils.daysAgo(Integer
						.parseInt(AppConfig.allConfiguration.get("housekeeping-temp_clear").toString()));
				// A null or empty id list skips all deletion and goes straight to COMPLETED.
				List<Integer> toDeletefileList = fileFolderDao.getTempFilesByDate(tempfileExpiryDate);

				// Deleting Physical files from Location and
				// their fileIds from file privilege,file_outputType,file table of database
				if (toDeletefileList != null && !toDeletefileList.isEmpty()) {
					// Paths are fetched before the privilege, output-type and file rows are
					// deleted, while those ids still have rows.
					List<String> filePaths = fileFolderDao.getAbsoluteFilePaths(toDeletefileList);
					fileFolderDao.deleteFilesPrivileges(toDeletefileList);
					fileFolderDao.deleteFilesOutputTypes(toDeletefileList);
					fileFolderDao.deleteFiles(toDeletefileList);
					// index walks toDeletefileList in step with filePaths, so each path's audit
					// entry uses the id at the same position.
					int index = 0; // used for Auditing
					for (String filePath : filePaths) {
						try {
							// The on-disk location is the repository root, a slash, the vdc, then
							// the stored path: with root /repo, vdc Default and path /tmp/a.csv it
							// is /repo/Default/tmp/a.csv. A path that does not exist is skipped
							// but still audited.
							if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + this.virtualDataCenter + filePath)
									.toFile().exists()) {
								if (Paths
										.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + this.virtualDataCenter + filePath)
										.toFile().isDirectory()) {
									// A directory is removed bottom-up: each file is deleted as it
									// is visited, and each directory only in postVisitDirectory,
									// once its contents are gone.
									Files.walkFileTree(
											Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + this.virtualDataCenter
													+ filePath),
											new SimpleFileVisitor() {
												@Override
												public FileVisitResult visitFile(Object file,
														BasicFileAttributes attrs) throws IOException {
													return deleteFile((Path) file, attrs);
												}

												@Override
												public FileVisitResult postVisitDirectory(Object dir, IOException exc)
														throws IOException {
													return deleteDirectoryEntry((Path) dir, exc);
												}

												@Override
												public FileVisitResult visitFileFailed(Object file, IOException exc)
														throws IOException {
													// A file that cannot be visited is logged and the
													// walk continues with the rest.
													return logVisitFailure((Path) file, exc);
												}

												public FileVisitResult deleteFile(Path filePath,
														BasicFileAttributes attrs) throws IOException {
													Files.delete(filePath);
													AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, CleanerJob.class,
															"Deleting file: " + filePath.getFileName(), null);
													return FileVisitResult.CONTINUE;
												}

												// Files.delete throws if the directory still holds
												// an entry, for example one whose deletion failed;
												// that ends the walk and the catch below logs it.
												public FileVisitResult deleteDirectoryEntry(Path dirPath, IOException e)
														throws IOException {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, CleanerJob.class,
															"Deleting Directory: " + dirPath.getFileName(), null);
													Files.delete(dirPath);
													return FileVisitResult.CONTINUE;
												}

												public FileVisitResult logVisitFailure(Path pathFile, IOException e)
														throws IOException {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CleanerJob.class,
															"Something went wrong while deleting : "
																	+ pathFile.getFileName(),
															e);
													return FileVisitResult.CONTINUE;
												}

											});

								} else {
									// A plain file is deleted through java.io.File, whose delete
									// returns false on failure instead of throwing.
									Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + this.virtualDataCenter
											+ filePath).toFile().delete();
								}
							}
						} catch (Exception e) {
							// Failures are caught per path, so one bad path does not stop the
							// others or its own audit entry.
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CleanerJob.class, e.getMessage(), e);
						}
						// calling Audit
						AppLogger.audit(String.valueOf(toDeletefileList.get(index)), "FILE",
								AppLogger.AuditAction.DELETE, request.getUserName(),
								"File deleted at time of the cleaner job", null, null, dataCenter, virtualDataCenter);
						index++;
					}
				}
				// Reached even when some physical deletions failed, since those were only logged.
				this.cleanerTask.setStatus("COMPLETED");
				this.cleanerTask.setComments("Cleaner Job Executed");
				this.cleanerTask.setEndTime(Calendar.getInstance().getTime());
				this.requestDao.updateRequestTask(cleanerTask);

				this.request.setStatus("COMPLETED");
				this.request.setEndDate(Calendar.getInstance().getTime());
				this.requestDao.insertRequest(request);
				// A positive onSuccessNextJobId triggers the follow-up job through the
				// RequestService bean r, passing the same dc, vdc and dsname.
				if (this.request.getOnSuccessNextJobId() > 0) {

					RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
					requestService.triggerEvent(request.getUserName(), this.request.getOnSuccessNextJobId(), false,
							this.dataCenter, this.virtualDataCenter, this.dataSourceName);
				}

			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);
			}
		} catch (Exception e) {
			// Any exception in the steps above, including a bad housekeeping setting, lands here:
			// the task and request are marked FAILED and a positive onFailNextJobId is triggered.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, CleanerJob2.class, e.getMessage(), e);
			// The inner try means a failure while recording the failure is only logged.
			try {
				if (this.cleanerTask != null) {
					this.cleanerTask.setStatus("FAILED");
					this.cleanerTask.setComments("Cleaner Job Failed");
					this.cleanerTask.setEndTime(Calendar.getInstance().getTime());
					this.requestDao.updateRequestTask(cleanerTask);
				}
				if (this.request != null) {
					this.request.setStatus("FAILED");
					this.request.setEndDate(Calendar.getInstance().getTime());
					this.requestDao.insertRequest(request);
					if (this.request.getOnFailNextJobId() > 0) {
						RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
						requestService.triggerEvent(request.getUserName(), this.request.getOnFailNextJobId(), false,
								this.dataCenter, this.virtualDataCenter, this.dataSourceName);
					}
				}
			} catch (Exception ex) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, CleanerJob2.class, ex.getMessage(), ex);
			}
		}
	}

}
