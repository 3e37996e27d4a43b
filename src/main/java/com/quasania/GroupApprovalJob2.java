/*
 * Sends a group approval request for a stored request when its scheduled future fires. run reads
 * the job's ScheduledFuture from AppConfig.storeObj under name-id, loads the request and its
 * REQUESTGROUPAPPROVAL task, and for ONCE or RIGHT_NOW schedulers calls requestGroupApproval
 * between the IN_PROGRESS and COMPLETED updates. requestGroupApproval marks the task STARTED,
 * replaces any pending approval notification, lowers the stored try count, emails the approver,
 * marks the task COMPLETED and the GROUPAPPROVED task WAITING, and saves a new RIGHT_NOW scheduler
 * for a retry while tries remain. The finally block in run cancels the future and clears the
 * storeObj entry and scheduler row.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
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

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Each instance serves one run, with dc, vdc and requestId taken from the scheduler's extra_info
 * JSON.
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class GroupApprovalJob2 implements Runnable {

	boolean active = true;
	Timer timer;

	// Static, so all instances share it; each constructor sets it to QUARTZ before building the
	// definition and parser.
	private static CronType cronType;
	CronDefinition cronDefinition;
	Map<String, Object> extraInfo = null;
	CronParser cronParser;
	String dataCenter;
	String virtualDataCenter;
	String dataSourceName = null;
	RequestRepository requestDao = null;
	Request request = null;
	RequestTaskBean approvalTask = null;
	TimeSchedulerDao schedulerDao = null;
	ScheduledFuture<?> future = null;
	TimeScheduler scheduler;

	public GroupApprovalJob2(TimeScheduler scheduler) {
		this.scheduler = scheduler;

		try {
			// Jackson maps the JSON object to a Map; on an IOException the error is logged and
			// extraInfo stays null.
			this.extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob2.class, e.getMessage(), e);
		}

		GroupApprovalJob2.cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	public void init() {
	}

	@Override
	public void run() {
		try {

			// The entry under name-id is a map holding this run's handle under the key future.
			future = (ScheduledFuture) ((Map) AppConfig.storeObj.get(scheduler.getName() + "-" + scheduler.getId()))
					.get("future");

			// dc and vdc fall back to Default when absent and select every DAO used below.
			this.dataCenter = this.extraInfo.containsKey("dc") ? this.extraInfo.get("dc").toString() : "Default";
			this.virtualDataCenter = this.extraInfo.containsKey("vdc") ? this.extraInfo.get("vdc").toString()
					: "Default";

			// A scheduler marked CANCELED (in any case) or a cancelled future does nothing here,
			// and the finally block still cleans up.
			if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled()) {
			} else {

				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				request = requestDao.findRequestById((Integer) this.extraInfo.get("requestId"), "SYSTEM");
				// The approval task is looked up by the request id and the fixed name
				// REQUESTGROUPAPPROVAL.
				approvalTask = requestDao.findRequestTask(request.getId(), "REQUESTGROUPAPPROVAL");

				this.schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);

				// ONCE matches in any case, RIGHT_NOW only in exact upper case; the retry
				// schedulers saved by requestGroupApproval are typed RIGHT_NOW.
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| scheduler.getType_of_job().equals("RIGHT_NOW")) {
					// when right now jobs
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);
					requestGroupApproval();

					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);

					// removing from storeMap
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());

						// removing the job from DB after cancelled and completed
						TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter,
								virtualDataCenter);
						dao.deleteSchedulerById(scheduler.getId());

					}

				} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& (this.scheduler.getCron_expression() != null)) {
					// Parsing first means an invalid expression throws here, before the scheduler
					// is marked IN_PROGRESS.
					cronParser.parse(scheduler.getCron_expression());
					if (scheduler.getActual_start_time() == null) {
						scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(scheduler);
					}

					// to generate next time from cron-Expression
					ZonedDateTime now = ZonedDateTime.now();
					ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression()));

					// With 0 0 2 * * ? and now at 01:30 this gives 02:00 the same day. An empty
					// Optional makes get() throw into the Throwable handler.
					Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(now);

					ZonedDateTime zdt = nextExecution.get();
					Instant instant = zdt.toInstant();
					Date nextRunTime = Date.from(instant);
					if (!future.isCancelled()) {
					}

				}
			}

		} catch (Throwable ex) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob2.class, ex.getMessage(), null);
		} finally {
			// when cancelled or completed removing from Memory
			future.cancel(true);

			// The finally block runs for every outcome, including RECURRING, so each run cancels
			// its future and, when the entry is still present, removes it and the scheduler row.
			if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
				AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());

				// removing the job from DB after cancelled and completed
				TimeSchedulerDao dao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				dao.deleteSchedulerById(scheduler.getId());

			}
		}

	}

	// Only logs when request is null; otherwise it makes the updates below in order. Errors are
	// only logged, so a failure part-way leaves the task with the last status written.
	public void requestGroupApproval() {
		try {
			if (this.request != null) {

				// mapTask is a field map for updateRequestTaskFields that names the task and its
				// groupId. The same map later gets the COMPLETED values and any mail error, then
				// is cleared and reused for the GROUPAPPROVED task.
				Map<String, Object> mapTask = new HashMap<String, Object>();
				Date now_time = Calendar.getInstance().getTime();
				mapTask.put("startTime", now_time);
				mapTask.put("errorLog", null);
				// endTime keeps the task's previous end time while it is STARTED, and is
				// overwritten when the task completes.
				mapTask.put("endTime", this.approvalTask.getEndTime());
				mapTask.put("status", "STARTED");
				mapTask.put("comments", "Sending request for group approval");
				mapTask.put("trial", this.approvalTask.getTrial() + 1);
				mapTask.put("name", "REQUESTGROUPAPPROVAL");
				mapTask.put("groupId", request.getGroupId());
				this.requestDao.updateRequestTaskFields(mapTask);

				NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, this.dataCenter,
						this.virtualDataCenter);
				// A previous approval notification is deleted only while no one has approved yet,
				// so each resend leaves a single pending notification.
				if ((this.request.getGrpApprovalNotificationId() > 0) && (this.request.getGroupApprovedBy() == null)) {
					notificationDao.deleteNotification(this.request.getGrpApprovalNotificationId());
				}
				String notificationStr = "USER:" + this.request.getUserName()
						+ " requested you to Group Approve for the GroupId:" + this.request.getGroupId();

				int grpApprovalNotificationId = notificationDao.insertNotification(new NotificationBean(
						this.request.getGroupApprovalTo_id(), this.request.getGroupApprovalTo_entity(), notificationStr,
						"GROUP_APPROVAL", Calendar.getInstance().getTime()));

				Map<String, Object> mapTrackingRequest = new HashMap<String, Object>();
				mapTrackingRequest.put("grpApprovalNotificationId", grpApprovalNotificationId);
				// Only the stored count is decremented. this.request keeps the value read before,
				// and the message below uses it. The retry check below allows for the decrement.
				// For example, with 3 tries the record gets 2, the message says 3, and a retry is
				// scheduled. With 1 try the record gets 0 and no retry is scheduled.
				mapTrackingRequest.put("no_of_try_groupApproval", this.request.getNo_of_try_groupApproval() - 1);
				mapTrackingRequest.put("groupId", this.request.getGroupId());
				mapTrackingRequest.put("groupApprovedBy", this.request.getGroupApprovedBy());
				this.requestDao.updateRequestFields(mapTrackingRequest);
				// sending the mail about group approval
				List<String> emailIds = new ArrayList<String>();
				// Recipients come from the approver's user or role record. Any other entity, or an
				// empty email, leaves the list empty, and sendMail is still called with it.
				if ("USER".equals(this.request.getGroupApprovalTo_entity())) {
					String email = DaoFactory
							.getUserDao(AppConfig.DATABASE, this.dataCenter,
									this.virtualDataCenter)
							.findUserByName(this.request.getGroupApprovalTo_id()).getEmail();
					if ((email != null) && (!email.isEmpty())) {
						emailIds.add(email);
					}
				} else if ("ROLE".equals(this.request.getGroupApprovalTo_entity())) {
					String email = DaoFactory
							.getRoleDao(AppConfig.DATABASE, this.dataCenter,
									this.virtualDataCenter)
							.getRoleByName2(this.request.getGroupApprovalTo_id()).getEmail();
					if ((email != null) && (!email.isEmpty())) {
						emailIds.add(email);
					}
				}

				// Mail failures are not fatal: the message goes into mapTask's errorLog and is
				// saved with the COMPLETED update below.
				try {
					String ccMsg = "Hello " + this.request.getGroupApprovalTo_id() + ", \n\n" + notificationStr;
					new MailSender().sendMail("Request for Group Approval", ccMsg, emailIds, null, null);
				} catch (AddressException e) {
					mapTask.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
				} catch (MessagingException e) {
					mapTask.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
				} catch (UnsupportedEncodingException e) {
					mapTask.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
				}
				String sentNotifFeedBack = "Your request to Group Approve for GroupId:" + this.request.getGroupId()
						+ " has been sent. You have " + this.request.getNo_of_try_groupApproval()
						+ " more trials left for Group Approval";

				notificationDao.insertNotification(new NotificationBean(this.request.getUserName(), "USER", sentNotifFeedBack,
						"INFORMATIVE", Calendar.getInstance().getTime()));
				mapTask.put("endTime", Calendar.getInstance().getTime());
				mapTask.put("status", "COMPLETED");
				mapTask.put("comments", "Request for group approval sent");
				this.requestDao.updateRequestTaskFields(mapTask);

				// Clearing before reuse keeps the COMPLETED values from carrying over;
				// GROUPAPPROVED is reset to WAITING with trial 0 and no times.
				mapTask.clear();
				mapTask.put("endTime", null);
				mapTask.put("startTime", null);
				mapTask.put("errorLog", null);
				mapTask.put("name", "GROUPAPPROVED");
				mapTask.put("status", "WAITING");
				mapTask.put("comments", "Waiting for group approval");
				mapTask.put("trial", 0);
				mapTask.put("groupId", this.request.getGroupId());
				this.requestDao.updateRequestTaskFields(mapTask);

				// A retry needs more than one try left before the decrement and a non-null try
				// frequency. The new scheduler's name and extra_info refer to the request, e.g.
				// GroupApproval-57 for request 57, and its start date comes from
				// ConditionUtils.addTimeOfDay applied to the try frequency.
				if ((this.request.getNo_of_try_groupApproval() - 1 > 0) && (this.request.getTry_frequency_groupApproval() != null)) {
					TimeScheduler tm_scheduler = null;
					Map<String, Object> params = new HashMap();
					params.put("jobName", "GroupApproval-" + this.request.getId());
					params.put("jobGroupName", "GroupApproval");
					params.put("jobListener", null);
					params.put("rightNow", Boolean.valueOf(false));
					params.put("startDate",
							ConditionUtils.addTimeOfDay(this.request.getTry_frequency_groupApproval()));
					params.put("reSchedule", Boolean.valueOf(true));
					params.put("dc", this.dataCenter);
					params.put("vdc", this.virtualDataCenter);
					params.put("requestId", this.request.getId());
					// The retry scheduler is typed RIGHT_NOW with status IN_PROGRESS, so a
					// GroupApprovalJob2 run for it takes the one-shot branch and calls
					// requestGroupApproval again.
					tm_scheduler = new TimeScheduler(null, (Date) params.get("startDate"), null, null, null,
							this.request.getSched_pattern(), new JSONObject(params).toString(),
							"IN_PROGRESS", "RIGHT_NOW",
							"GroupApproval-" + this.request.getId(), this.request.getId());

					tm_scheduler = DaoFactory
							.getSchedulerDao(AppConfig.DATABASE, this.dataCenter,
									this.virtualDataCenter)
							.saveScheduler(tm_scheduler);


				}

			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, GroupApprovalJob2.class, e.getMessage(), e);
		}
	}

}
