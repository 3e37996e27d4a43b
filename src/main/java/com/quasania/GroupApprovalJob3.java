/*
 * Runs one scheduled group-approval job for a stored request, taking the department keys and the
 * request id from the scheduler's JSON extra_info. run() finds the job's ScheduledFuture in
 * AppConfig.storeObj and stops if the scheduler is CANCELED or the future is cancelled. Otherwise
 * it loads the request, its GROUPAPPROVED task and the DAOs into fields. ONCE and RIGHT_NOW jobs
 * are marked in progress, passed to processGroupApproval, which reads those fields, and then
 * marked completed. The finally block cancels the future and drops both the storeObj entry and the
 * scheduler row.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Per-run state lives in fields, so run() must set requestDao, request, requestTask and the
 * department keys before processGroupApproval reads them.
 */
public class GroupApprovalJob3 implements Runnable {
	/**
	 * Static, yet every constructor sets it to QUARTZ again, so all instances share that one
	 * value.
	 */
	private static CronType cronType;

	TimeScheduler scheduler;
	boolean enabled = true;
	Timer timer;
	CronDefinition cronDefinition;
	/**
	 * Stays null when extra_info cannot be parsed; run() then throws on its first lookup, and the
	 * error is only logged.
	 */
	Map<String, Object> extraInfo = null;
	CronParser cronParser;
	String department;
	String virtualDepartment;
	String dsName = null;
	RequestRepository requestDao = null;
	Request request = null;
	RequestTaskBean requestTask = null;
	TimeSchedulerDao schedulerDao = null;
	ScheduledFuture<?> future = null;

	public GroupApprovalJob3(final TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			// Parses the scheduler's JSON extra_info into a map; the keys read later are dc, vdc
			// and requestId.
			extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (final IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob3.class, e.getMessage(), e);
		}
		// Quartz cron syntax puts seconds in the first field, so cron_expression values must
		// follow that layout to parse.
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	public void setup() {
	}

	@Override
	public void run() {
		// Expects AppConfig.storeObj to hold, under the key name-id, a map whose future entry is
		// this job's ScheduledFuture; for a scheduler named G with id 7 the key is G-7.
		try {
			// retrieve the task scheduled for particular job
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(this.scheduler.getName() + "-" + this.scheduler.getId())).get("future");
			// dc and vdc fall back to Default when absent; a key that is present but null throws
			// on toString and is only logged.
			department = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			virtualDepartment = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			// Status is compared ignoring case, so Canceled also skips the work; a skipped run
			// still reaches the finally block, which unregisters the job.
			if (!this.scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()) {
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, department, virtualDepartment);
				// requestId must parse as an Integer, or the cast throws. A missing request makes
				// request.getId() throw on the next line, so the null branch in
				// processGroupApproval is not reached from here.
				request = requestDao.findRequestById((int) extraInfo.get("requestId"), "SYSTEM");
				requestTask = requestDao.findRequestTask(request.getId(), "GROUPAPPROVED");
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, department, virtualDepartment);
				// ONCE and RIGHT_NOW go to the else branch; among the other types only RECURRING
				// with a non-null cron expression enters, and any other type does no work.
				if (!this.scheduler.getType_of_job().equalsIgnoreCase("ONCE") && !this.scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					if (this.scheduler.getType_of_job().equalsIgnoreCase("RECURRING") && this.scheduler.getCron_expression() != null) {

						// A malformed expression throws here, before any scheduler field changes,
						// and the exception is only logged.
						cronParser.parse(this.scheduler.getCron_expression());
						// Only the first recurring run stamps a start time and IN_PROGRESS before
						// the scheduler is passed to deleteScheduler.
						if (this.scheduler.getActual_start_time() == null) {
							this.scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
							this.scheduler.setStatus("IN_PROGRESS");
							schedulerDao.deleteScheduler(this.scheduler);
						}

						// Uses the system default zone; for 0 0 * * * ? read at 10:15, the next
						// execution is 11:00. Optional.get throws if the cron has no future time.
						final ZonedDateTime time = ZonedDateTime.now();
						final ExecutionTime executionTime = ExecutionTime
								.forCron(cronParser.parse(this.scheduler.getCron_expression()));
						final Date nextrun = Date
								.from(executionTime.nextExecution(time).get().toInstant());

						if (!future.isCancelled()) {
						}
					}
				} else {
					// The start stamp and IN_PROGRESS are written before the approval runs, so the
					// recorded times bracket the work.
					this.scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					this.scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(this.scheduler);
					// trigger group approval
					processGroupApproval();

					// COMPLETED is written even when the approval failed, because
					// processGroupApproval catches and logs its own exceptions.
					this.scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					this.scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(this.scheduler);
					// The containsKey guard keeps the same removal in the finally block from
					// deleting the scheduler row a second time.
					if (AppConfig.storeObj.containsKey(this.scheduler.getName() + "-" + this.scheduler.getId())) {
						AppConfig.storeObj.remove(this.scheduler.getName() + "-" + this.scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, department, virtualDepartment)
						.deleteSchedulerById(this.scheduler.getId());
					}
				}
			}
		} catch (final Throwable e) {
			// Catching Throwable keeps errors from escaping the executor thread; only the message
			// is logged, without the stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob3.class, e.getMessage(), null);
		} finally {
			// unregister task from scheduler list
			future.cancel(true);
			if (AppConfig.storeObj.containsKey(this.scheduler.getName() + "-" + this.scheduler.getId())) {
				AppConfig.storeObj.remove(this.scheduler.getName() + "-" + this.scheduler.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, department, virtualDepartment)
				.deleteSchedulerById(this.scheduler.getId());
			}
		}

	}

	/**
	 * Needs run() to have set request, requestTask, requestDao and the department fields first.
	 * Any exception, such as a null task or notification, is logged, and the method returns
	 * normally.
	 */
	public void processGroupApproval() {

		try {
			// A null request only logs an error and changes nothing.
			if (request != null) {
				request.setStatus("RUNNING");
				requestDao.insertRequest(request);
				final RequestScheduler requestScheduler = new RequestScheduler();

				final NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, department,
						virtualDepartment);
				// One map serves both task updates. trial is the stored trial plus one, so 2
				// becomes 3, and later puts overwrite status, comments and endTime for the second
				// write.
				final Map<String, Object> saveMap = new HashMap<>();
				saveMap.put("startTime", Calendar.getInstance().getTime());
				saveMap.put("endTime", requestTask.getEndTime());
				saveMap.put("errorLog", null);
				saveMap.put("status", "STARTED");
				saveMap.put("comments", "Got group approval");
				saveMap.put("trial", requestTask.getTrial() + 1);
				saveMap.put("name", "GROUPAPPROVED");
				saveMap.put("groupId", request.getGroupId());

				requestDao.updateRequestTaskFields(saveMap);
				// The trigger GroupApproval-<id> in group GroupApproval is deleted only when
				// no_of_try_groupApproval is above zero; zero or a negative count leaves it.
				if (request.getNo_of_try_groupApproval() > 0) {
					requestScheduler.deleteTrigger("GroupApproval-" + request.getId(), "GroupApproval");
				}

				// This notification supplies the approver's name; if none is found,
				// getAcknowledgedBy throws and the method ends in the catch.
				final NotificationBean notification = notificationDao
						.findNotificationByKey(request.getGrpApprovalNotificationId(), "SYSTEM");

				final Map<String, Object> updateMap = new HashMap<>();
				updateMap.put("grpApprovalNotificationId", request.getGrpApprovalNotificationId());
				updateMap.put("no_of_try_groupApproval", request.getNo_of_try_groupApproval());
				updateMap.put("groupId", request.getGroupId());
				updateMap.put("groupApprovedBy", notification.getAcknowledgedBy());
				requestDao.updateRequestFields(updateMap);

				// update notification for GroupApprover
				String msg = "Request to Group Approval for GROUPID:" + request.getGroupId() + " had been approved.";
				// Sends two informative notices: one to the approval recipient's id and entity,
				// and one to the requesting user naming who acknowledged.
				notificationDao.insertNotification(
						new NotificationBean(request.getGroupApprovalTo_id(), request.getGroupApprovalTo_entity(), msg,
								"INFORMATIVE", Calendar.getInstance().getTime()));

				// update notification for requested user
				msg = "Your request to Group Approval for GROUPID:" + request.getGroupId() + " had been approved by USER:"
						+ notification.getAcknowledgedBy();
				notificationDao.insertNotification(new NotificationBean(request.getUserName(), "USER", msg,
						"INFORMATIVE", Calendar.getInstance().getTime()));

				// name, groupId, startTime and trial keep their first values, while status,
				// comments and endTime change for the final write.
				saveMap.put("status", "COMPLETED");
				saveMap.put("comments", "Group Approved");
				saveMap.put("endTime", Calendar.getInstance().getTime());
				requestDao.updateRequestTaskFields(saveMap);

				//put mail task in scheduler if set EMAIL flag
				final List<Integer> singleList = requestDao.findRequestTaskIds(request.getGroupId());
				// request is reassigned in the else branch below. From the next iteration on, the mail
				// start date comes from the last group member loaded; each member is tested on its own
				// email flag.
				if (singleList != null) {
					// Each id from findRequestTaskIds is reloaded. A member whose email flag is
					// exactly 1 gets a mail scheduler; any other member is marked COMPLETED with
					// an end date and may start its success job.
					for (final int requestId : singleList) {
						if (1 == requestDao.findRequestById(requestId, "SYSTEM").getEmail_required()) {
							// schedule a mail task for the request
							String emailReport = null;
							// The mail job's extra_info carries the keys these jobs read, dc, vdc
							// and requestId, plus the rightNow and reSchedule flags.
							final Map<String, Object> m = new HashMap<>();
							m.put("jobName", "Mail-" + requestId);
							m.put("jobGroupName", "MailGroup");
							m.put("rightNow", true);
							m.put("startDate", null);
							m.put("reSchedule", false);
							m.put("dc", department);
							m.put("vdc", virtualDepartment);
							m.put("requestId", requestId);
							// Saved as IN_PROGRESS with type RIGHT_NOW and named Mail-<requestId>;
							// it also takes request.getId() as its last argument.
							final TimeScheduler saveScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null,
									request.getSched_pattern(), new JSONObject(m).toString(), "IN_PROGRESS",
									"RIGHT_NOW", "Mail-" + requestId, request.getId());
							final TimeScheduler scheduler3 = DaoFactory.getSchedulerDao(AppConfig.DATABASE, department,
									virtualDepartment).saveScheduler(saveScheduler);
						} else {
							// Overwriting the field also changes the request id passed as the last
							// argument to the mail schedulers built later.
							request = requestDao.findRequestById(requestId, "SYSTEM");
							request.setStatus("COMPLETED");
							request.setEndDate(Calendar.getInstance().getTime());
							requestDao.insertRequest(request);
							// trigger the next job on success
							if (request.getOnSuccessNextJobId() > 0) {
								((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(),
										request.getOnSuccessNextJobId(), false, department, virtualDepartment, dsName);
							}

						}
					} // for loop ends here
				}
			} else {
				// Logged under ReportExecutionJob3's class, with the requestId taken from
				// extra_info.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);

			}
		} catch (final Exception e) {
			// Logged at debug level only; run() goes on to mark the scheduler COMPLETED.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob3.class, e.getMessage(), e);
		}

	}

}
