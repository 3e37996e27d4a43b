/*
 * Sends a report approval request for one stored request when a scheduler fires it as a Runnable.
 * The constructor decodes the scheduler's extra_info JSON into params and builds a Quartz cron
 * parser. run looks up its ScheduledFuture in AppConfig.storeObj, reads dc, vdc and isGroupLast
 * from params, loads the request and its REQUESTAPPROVAL task, and for ONCE or RIGHT_NOW jobs
 * calls sendApprovalRequest. That method emails the report, records notifications and task states,
 * uses up one approval try and calls scheduleApprovals to save follow-up schedulers. run's finally
 * block then cancels the future and removes the stored entry and scheduler row.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ReportApprovalJob implements Runnable {
	/**
	 * Static, so every construction writes the same QUARTZ value shared by all instances.
	 */
	private static CronType cronType;
	TimeScheduler scheduler;
	boolean active = true;
	Timer timer;
	CronDefinition cronDefinition;
	/**
	 * Decoded from the scheduler's extra_info; stays null if decoding fails, and run's first
	 * params access then ends in its catch block.
	 */
	Map<String, Object> params = null;
	CronParser cronParser;
	RequestRepository requestDao = null;
	Request request = null;
	boolean groupLast=false;
	String dataCenter;
	String virtualDataCenter;
	String description = null;
	RequestTaskBean approvalTask = null;
	TimeSchedulerDao schedulerDao = null;
	ScheduledFuture<?> future = null;

	public ReportApprovalJob(TimeScheduler scheduler) {
		super();
		this.scheduler = scheduler;
		try {
			// Reads into a raw Map; an IOException is only logged.
			params = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);

		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportApprovalJob.class, e.getMessage(), e);
		}
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	public void init() {

	}

	@Override
	public void run() {
		try {
			// The storeObj entry is keyed "name-id" and its value map holds the future under
			// "future"; it is needed for the cancel checks below and for the finally block.
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(this.scheduler.getName() + "-" + this.scheduler.getId())).get("future");
			// Missing dc or vdc keys fall back to "Default".
			this.dataCenter = params.containsKey("dc") ? params.get("dc").toString() : "Default";
			this.virtualDataCenter = params.containsKey("vdc") ? params.get("vdc").toString() : "Default";
			// A present, non-null isGroupLast must be a Boolean for the cast; an absent or null
			// value gives false.
			this.groupLast = params.containsKey("isGroupLast")&& params.get("isGroupLast")!=null ?(boolean)params.get("isGroupLast"):false;
			// When the scheduler is CANCELED or the future is cancelled nothing is sent, but the
			// finally block still runs.
			if (!scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()) {
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// requestId must be an Integer in params, or the cast throws into the catch block.
				request = requestDao.findRequestById((Integer) (params.get("requestId")), "SYSTEM");
				approvalTask = requestDao.findRequestTask(request.getId(), "REQUESTAPPROVAL");
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				// ONCE is matched ignoring case, RIGHT_NOW only exactly.
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| scheduler.getType_of_job().equals("RIGHT_NOW")) {
					// The start time and IN_PROGRESS status are set and handed to schedulerDao
					// before sending; end time and COMPLETED follow after.
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);

					sendApprovalRequest();
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);
					// The finally block repeats this check, so only the first removal finds the
					// entry.
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(this.scheduler.getId());
					}
				} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& scheduler.getCron_expression() != null) {

					// Parsing first makes an invalid expression throw into the catch block before
					// any status change.
					cronParser.parse(scheduler.getCron_expression());
					// Only a run with no recorded start time sets it and marks IN_PROGRESS.
					if (scheduler.getActual_start_time() == null) {
						scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(scheduler);
					}
					// the next execution is computed but not used for rescheduling
					ZonedDateTime now = ZonedDateTime.now();
					// nextExecution returns an Optional; get throws when no next time exists,
					// which lands in the catch block.
					Date nextExecutionTime = Date
							.from(ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression())).nextExecution(now).get()
									.toInstant());

					if (!future.isCancelled()) {
						

					}

				}
			}
		} catch (Throwable e) {
			// Catching Throwable keeps any error from escaping run; it is logged without a stack
			// trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportApprovalJob.class, e.getMessage(), null);
		} finally {
			// Runs on every path that reaches it, including RECURRING jobs, so a recurring
			// schedule stops after this run and its stored entry and scheduler row are removed.
			future.cancel(true);
			if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
				AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
						.deleteSchedulerById(this.scheduler.getId());
			}

		}

	}
	
	/**
	 * Depends on request, approvalTask, requestDao, dataCenter and virtualDataCenter having been
	 * set by run.
	 */
	public void sendApprovalRequest() {
		try {
			if (request != null) {
				
				approvalTask.setStartTime(Calendar.getInstance().getTime());
				approvalTask.setStatus("STARTED");
				approvalTask.setComments("Sending request for report approval.");
				// The trial counter grows by one per sending attempt.
				approvalTask.setTrial(approvalTask.getTrial() + 1);
				requestDao.updateRequestTask(approvalTask);
				String notification = "USER:" + request.getUserName() + " requested you to approve the REPORT.";

				NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter,
						virtualDataCenter);
				// an earlier approval notification that was never answered is replaced
				if (request.getApprovalNotificationId() > 0 && StringUtils.isBlank(request.getApprovedBy())) {
					notificationDao.deleteNotification(request.getApprovalNotificationId());
				}
				int aprNotid = notificationDao.insertNotification(new NotificationBean(request.getApprovalTo_id(),
						request.getApprovalTo_entity(), notification, "REPORT_APPROVAL",
						Calendar.getInstance().getTime(), request.getOutput_format(), request.getOutput_id()));
				List<String> approvalTo_emailList = new ArrayList<String>();
				String approvalTo_email = null;
				String report_filename=null;
				// For example, name "Sales" and suffix "Q1" give "Sales Q1"; a null suffix gives
				// "Sales".
				if(request.getOutput_suffix()!=null)
					report_filename= request.getOutput_name() + " "+request.getOutput_suffix();
				else
					report_filename= request.getOutput_name();
				// Any entity other than USER or ROLE leaves the list empty, which later records
				// "No email address of approving entity".
				if ("USER".equals(request.getApprovalTo_entity())) {
					UserBean user = DaoFactory.getUserDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
							.findUserByName(request.getApprovalTo_id());
					approvalTo_email = user.getEmail();
					if (approvalTo_email != null && !approvalTo_email.isEmpty()) {
						approvalTo_emailList.add(approvalTo_email);
					}
				} else if ("ROLE".equals(request.getApprovalTo_entity())) {
					RoleBean role = DaoFactory.getRoleDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
							.getRoleByName2(request.getApprovalTo_id());
					approvalTo_email = role.getEmail();
					if (approvalTo_email != null && !approvalTo_email.isEmpty()) {
						approvalTo_emailList.add(approvalTo_email);
					}
				}

				String approvalTo_name = request.getApprovalTo_id();

				// The email names the report as filename_id.format, for example "Sales Q1_42.pdf".
				String emailBody = "Hello " + approvalTo_name + ", \n\n USER:" + request.getUserName()
						+ " requested you to approve the REPORT:"+report_filename + "_" + request.getId() + "."
						+ request.getOutput_format();

				// Path is the repository root, "/", the virtual data center, then the path the
				// file-folder DAO gives for the output id.
				String reportFileName = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory
						.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).getAbsoluteFilePath(request.getOutput_id());
				// gbr reports are packed into a temporary archive that is attached and then deleted
				if (request.getOutput_format().equals("gbr")) {
					// The archive is written at the path plus ".gbr", which then replaces the path
					// for the existence check and the attachment.
					ConditionUtils.zipDirectory(reportFileName + ".gbr", reportFileName);
					reportFileName = reportFileName + ".gbr";

				}
				// Mail goes out only when there is a recipient and the report file exists.
				if (approvalTo_emailList != null && !approvalTo_emailList.isEmpty()
						&& Files.exists(Paths.get(reportFileName))) {
					try {
						new MailSender().sendMailWithAttachment("Request for Report Approval", emailBody,
								reportFileName, report_filename + "_" + request.getId() + "."
										+ request.getOutput_format(),
								approvalTo_emailList, null, null);
						if (request.getOutput_format().equals("gbr")) {
							// The temporary archive is deleted only after a successful send.
							new File(reportFileName).delete();
						}
					} catch (AddressException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class,
								"Incorrect email Add:send email for approval", e);
						// Messages longer than 255 characters are cut to 254; a 300-character
						// message keeps its first 254.
						approvalTask.setErrorLog("Failed to send the Approval email notification due to:"
								+ (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));

					} catch (MessagingException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, "Error in mail body:send email for approval", e);
						approvalTask.setErrorLog("Failed to send the approval email notification due to:"
								+ (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
					} catch (IOException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, "Error in attachment:send email for approval", e);
						approvalTask.setErrorLog("Failed to send the approval email notification due to:"
								+ (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
					} catch (Exception e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, e.getMessage(), e);
						// String.valueOf turns a null message into "null" before its length is
						// taken.
						String msg = String.valueOf(e.getMessage());
						approvalTask.setErrorLog("Failed to send the approval email notification due to:"
								+ (msg.length() > 255 ? msg.substring(0, 254) : msg));
					}
				} else if (approvalTo_emailList != null && !approvalTo_emailList.isEmpty()) {
					if (!Files.exists(Paths.get(reportFileName)))
						approvalTask.setErrorLog("Approval report doesn't exist");
				} else {
					approvalTask.setErrorLog("No email address of approving entity");
				}
				// One try is used up whether or not the mail went out; for example 3 becomes 2,
				// and the informative notice below reports 2.
				request.setNo_of_try_approval(request.getNo_of_try_approval() - 1);
				request.setApprovalNotificationId(aprNotid);
				
				// This notice names the report without the request id that the email adds.
				notification = "Your request to approve REPORT:"+report_filename + "." + request.getOutput_format()+ " has been sent. You have "
						+ request.getNo_of_try_approval() + " more trials left for Approval";

				notificationDao.insertNotification(new NotificationBean(request.getUserName(), "USER",
						notification, "INFORMATIVE", Calendar.getInstance().getTime()));
				approvalTask.setEndTime(Calendar.getInstance().getTime());
				approvalTask.setStatus("COMPLETED");
				approvalTask.setComments("Request to approve report had sent");
				requestDao.updateRequestTask(approvalTask);
				// The REPORTAPPROVED task is moved to WAITING alongside the request.
				RequestTaskBean reportApproveTask=requestDao.findRequestTask(request.getId(), "REPORTAPPROVED");
				reportApproveTask.setStatus("WAITING");
				reportApproveTask.setComments("Waiting for approval");
				requestDao.updateRequestTask(reportApproveTask);
				request.setStatus("WAITING");
				// insertRequest persists the updated try count, notification id and WAITING
				// status.
				requestDao.insertRequest(request);
				// Receives the already decremented try count, so the last try schedules no further
				// approval.
				scheduleApprovals(request, groupLast, this.dataCenter, this.virtualDataCenter);
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + params.get("requestId"), null);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportApprovalJob.class, e.getMessage(), e);
		}

	}
	
	/**
	 * Saves up to two schedulers: an immediate group approval and a delayed approval retry.
	 */
	public void scheduleApprovals(Request r, boolean groupLast, String dataCenter, String virtualDataCenter) {
		Map<String, Object> params = null;
		TimeScheduler scheduler = null;
		// Group approval needs the required flag equal to 1, remaining group tries and groupLast
		// set by this job's params.
		if (r.getGroupApprovalRequired() == 1 && r.getNo_of_try_groupApproval() > 0&&groupLast) {
			params = new HashMap<String, Object>();
			params.put("jobName", "GroupApproval" + "-" + r.getId());
			params.put("jobGroupName", "GroupApproval");
			params.put("jobListener", null);
			params.put("rightNow", true);
			params.put("startDate", null);
			params.put("reSchedule", false);
			params.put("dc", dataCenter);
			params.put("vdc", virtualDataCenter);
			params.put("requestId", (Integer) r.getId());
			// The group job is RIGHT_NOW and starts at the request's start date.
			scheduler = new TimeScheduler(null, r.getStartDate(), null, null, null, r.getSched_pattern(),
					new JSONObject(params).toString(), "IN_PROGRESS", "RIGHT_NOW",
					"GroupApproval" + "-" + r.getId(), r.getId());
			scheduler = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
					.saveScheduler(scheduler);

		}
		// A retry is saved only while tries remain and a frequency is set; for example 2 left
		// after the decrement saves "Approval-<id>", 0 saves nothing.
		if ((r.getNo_of_try_approval() > 0) && (r.getTry_frequency_approval() != null)) {
			params = new HashMap<String, Object>();
			params.put("jobName", "Approval" + "-" + r.getId());
			params.put("jobGroupName", "RequestApprovalGroup");
			params.put("jobListener", null);
			params.put("rightNow", false);
			// The cast to Date when building the scheduler requires addTimeOfDay to return a Date.
			params.put("startDate", ConditionUtils.addTimeOfDay(r.getTry_frequency_approval()));
			params.put("reSchedule", true);
			params.put("dc", dataCenter);
			params.put("vdc", virtualDataCenter);
			params.put("requestId", (Integer) r.getId());
			// The retry is also typed RIGHT_NOW; its delay comes from the start date.
			scheduler = new TimeScheduler(null, (Date) params.get("startDate"), null, null, null, r.getSched_pattern(),
					new JSONObject(params).toString(), "IN_PROGRESS", "RIGHT_NOW",
					"Approval" + "-" + r.getId(), r.getId());
			scheduler = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
					.saveScheduler(scheduler);

		}

	}

}
