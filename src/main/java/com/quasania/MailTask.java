/*
 * Each run reads the scheduler's parsed extra_info, stops early for a canceled schedule, loads the
 * request and its MAIL task, uses up one e-mail try and calls sendRequestMail. Success completes
 * the task and the request and triggers the on-success job. Any exception while sending marks the
 * task FAILED and hands over to retryOrFail, which either saves a new Mail scheduler or fails the
 * request. The finally block cancels the future and, while the storeObj entry remains, removes it
 * and deletes the scheduler row. sendRequestMail gathers recipients through addresses, builds the
 * subject and body, and inlines or attaches the output.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Runnable of the MailGroup schedules, created and scheduled by JobLauncher. It mails the output of
 * one request (extra_info requestId, dc, vdc, dsname) to the request's recipients, then completes
 * the request, or retries or fails it as the request's e-mail tries say.
 */
public class MailTask implements Runnable {

	TimeScheduler scheduler;
	/**
	 * Parsed extra_info; stays null when the JSON cannot be read, so run then fails at its first
	 * lookup and ends in its catch-all.
	 */
	Map<String, Object> params = null;
	String dataCenter;
	String virtualDataCenter;
	String dataSourceName;
	/**
	 * The handle stored under "future" in the storeObj entry keyed name-id; run needs that entry
	 * to exist.
	 */
	ScheduledFuture<?> future = null;

	public MailTask(TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			params = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, MailTask.class, e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		try {
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(scheduler.getName() + "-" + scheduler.getId())).get("future");
			// A missing dc or vdc falls back to "Default", while a missing dsname stays null and
			// is passed on as null.
			dataCenter = params.containsKey("dc") ? params.get("dc").toString() : "Default";
			virtualDataCenter = params.containsKey("vdc") ? params.get("vdc").toString() : "Default";
			dataSourceName = params.get("dsname") != null ? params.get("dsname").toString() : null;
			// A canceled status or future stops the run before any database work, but the finally
			// block still runs its clean-up.
			if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled())
				return;
			RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
			// requestId must be stored as an Integer in extra_info, because the cast fails for any
			// other type.
			Request request = requestDao.findRequestById((Integer) params.get("requestId"), "SYSTEM");
			if (request == null) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "No record found in DB for requestId:" + params.get("requestId"), null);
				return;
			}
			TimeSchedulerDao schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
			scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
			scheduler.setStatus("IN_PROGRESS");
			schedulerDao.deleteScheduler(scheduler);

			// The request must have a MAIL task row, because its fields are set without a null
			// check; each pass raises its trial count by one.
			RequestTaskBean mailTask = requestDao.findRequestTask(request.getId(), "MAIL");
			mailTask.setStartTime(Calendar.getInstance().getTime());
			mailTask.setStatus("STARTED");
			mailTask.setComments("Sending the report by e-mail");
			mailTask.setTrial(mailTask.getTrial() + 1);
			requestDao.updateRequestTask(mailTask);
			// every pass uses up one try, whether or not the mail goes out
			request.setNo_of_try_email(request.getNo_of_try_email() - 1);
			try {
				sendRequestMail(request, dataCenter, virtualDataCenter);
				mailTask.setStatus("COMPLETED");
				mailTask.setComments("E-mail sent");
				mailTask.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(mailTask);
				request.setStatus("COMPLETED");
				request.setEndDate(Calendar.getInstance().getTime());
				// insertRequest saves the whole request, including the lower try count and the
				// COMPLETED status.
				requestDao.insertRequest(request);
				if (request.getOnSuccessNextJobId() > 0)
					((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(),
							request.getOnSuccessNextJobId(), false, dataCenter, virtualDataCenter, dataSourceName);
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, MailTask.class, "Error while sending the e-mail of requestId:" + request.getId(), e);
				String error = String.valueOf(e.getMessage());
				mailTask.setStatus("FAILED");
				mailTask.setComments("Failed to send the e-mail");
				// Messages longer than 255 characters are cut to 254, so a 300-character message
				// is stored as 254 characters; a null message is stored as the text "null".
				mailTask.setErrorLog(error.length() > 255 ? error.substring(0, 254) : error);
				mailTask.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(mailTask);
				retryOrFail(request, requestDao);
			}
			// Reached after both success and handled failure, so the scheduler is marked COMPLETED
			// even when the mail failed.
			scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
			scheduler.setStatus("COMPLETED");
			schedulerDao.deleteScheduler(scheduler);
		} catch (Throwable e) {
			// Logs only the message, at debug level, with no stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, MailTask.class, e.getMessage(), null);
		} finally {
			// Cancels the future so that the scheduled task does not run again.
			future.cancel(true);
			// The containsKey check makes the entry removal and the row delete happen only while
			// the entry is still present.
			if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
				AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
			}
		}
	}

	/**
	 * As MailJobListener does for the Quartz mail job: a new Mail job after try_frequency_email
	 * while tries remain, else the request FAILED and its on-fail job triggered.
	 */
	private void retryOrFail(Request request, RequestRepository requestDao) {
		NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
		// This notice is written on every failure, before the choice between retrying and failing.
		notificationDao.insertNotification(new NotificationBean(request.getUserName(), "USER", "Fail to send the mail in trials to Emails:"
				+ request.getEmail_address() + " for requestId:" + request.getId(), "INFORMATIVE", Calendar.getInstance().getTime()));
		// A retry needs both a positive count and a set frequency: with 2 tries before this pass,
		// 1 remains and the mail is rescheduled; with 1, none remains and the request fails.
		if (request.getNo_of_try_email() > 0 && request.getTry_frequency_email() != null) {
			requestDao.insertRequest(request);
			// These keys match what the constructor and run read (dc, vdc, dsname, requestId), so
			// the next MailTask resumes this request.
			Map<String, Object> jobParam = new HashMap<>();
			jobParam.put("jobName", "Mail-" + request.getId());
			jobParam.put("jobGroupName", "MailGroup");
			jobParam.put("rightNow", false);
			jobParam.put("reSchedule", true);
			jobParam.put("dc", dataCenter);
			jobParam.put("vdc", virtualDataCenter);
			jobParam.put("dsname", dataSourceName);
			jobParam.put("requestId", request.getId());
			// The start time comes from ConditionUtils.addTimeOfDay applied to the request's try
			// frequency.
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).saveScheduler(new TimeScheduler(null,
					ConditionUtils.addTimeOfDay(request.getTry_frequency_email()), null, null, null, null, new JSONObject(jobParam).toString(),
					"IN_PROGRESS", "RIGHT_NOW", "Mail-" + request.getId(), request.getId()));
		} else {
			notificationDao.insertNotification(new NotificationBean(request.getUserName(), "USER", "Sorry you have no more trials to send the mail to Emails:"
					+ request.getEmail_address(), "INFORMATIVE", Calendar.getInstance().getTime()));
			request.setStatus("FAILED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			if (request.getOnFailNextJobId() > 0)
				((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(),
						request.getOnFailNextJobId(), false, dataCenter, virtualDataCenter, dataSourceName);
		}
	}

	/**
	 * Mails the request's output (an alert's: its name): to email_address and the e-mails of
	 * email_toUsers/email_toRoles, cc and bcc likewise when required. Subject and body come from
	 * the e-mail template (email_templateId, JSON "subject"/"description", &lt;&lt;OWNER&gt;&gt; =
	 * the requester) or a default; inlineReport puts the output into the body, exportReport attaches it. Throws when
	 * there is no recipient or the mail cannot be sent.
	 */
	static void sendRequestMail(Request request, String dc, String vdc) throws Exception {
		// cc and bcc stay null unless their required flag is exactly 1.
		List<String> to = addresses(request.getEmail_address(), request.getEmail_toUsers(), request.getEmail_toRoles(), dc, vdc);
		List<String> cc = request.getEmail_required_cc() == 1
				? addresses(request.getEmail_cc(), request.getEmail_cc_tousers(), request.getEmail_cc_toroles(), dc, vdc) : null;
		List<String> bcc = request.getEmail_required_bcc() == 1
				? addresses(request.getEmail_bcc(), request.getEmail_bcc_tousers(), request.getEmail_bcc_toroles(), dc, vdc) : null;
		// Mail is refused only when all three lists are empty; for example, an empty to list with
		// cc not required throws here.
		if (to.isEmpty() && (cc == null || cc.isEmpty()) && (bcc == null || bcc.isEmpty()))
			throw new MessagingException("No e-mail address to send the report to");
		// For example, output "Sales" with suffix "Q1", request 42 and format pdf gives the file
		// name "Sales Q1_42.pdf".
		String outputName = request.getOutput_suffix() != null ? request.getOutput_name() + " " + request.getOutput_suffix() : request.getOutput_name();
		FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);
		// an alert's mail names the alert (its file), a report's mail the output
		boolean alert = "ALERTSEXECUTION".equals(request.getRequestFor());
		String kind = alert ? "ALERT:" : "REPORT:";
		// An alert's fileId is parsed as an int, so a non-numeric id throws NumberFormatException.
		String fileName = alert ? fileDao.getFileById(Integer.parseInt(request.getFileId()), "SYSTEM").getName()
				: outputName + "_" + request.getId() + "." + request.getOutput_format();
		String subject = kind + fileName;
		String body = "Hello,<br><br>USER:" + request.getUserName() + " sent you the " + kind + fileName + ".<br>";
		if (request.getEmail_templateId() > 0) {
			// The template is read from the repository folder of the vdc plus the template file's
			// absolute path; its "data" entry must hold the JSON text.
			Map<String, Object> template = ConditionUtils.readFileAsMap(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
					+ fileDao.getAbsoluteFilePath(request.getEmail_templateId()));
			if (template == null)
				throw new IOException("Email template not found in repository: id=" + request.getEmail_templateId());
			JSONObject json = new JSONObject(template.get("data").toString());
			subject = json.has("subject") ? json.get("subject").toString().replace("<<OWNER>>", request.getUserName()) : subject;
			body = json.has("description") ? json.get("description").toString().replace("<<OWNER>>", request.getUserName()) : body;
		}
		String reportFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + fileDao.getAbsoluteFilePath(request.getOutput_id());
		// Existence is checked only when the output is needed, so a plain mail does not require
		// the file.
		if ((request.getInlineReport() == 1 || request.getExportReport() == 1) && !Files.exists(Paths.get(reportFile)))
			throw new IOException("Report output doesn't exist: " + fileName);
		if (request.getInlineReport() == 1)
			body += new String(Files.readAllBytes(Paths.get(reportFile)), "UTF-8");
		if (request.getExportReport() != 1) {
			new MailSender().sendMail(subject, body, to, cc, bcc);
			return;
		}
		// a gbr output is a folder: it is zipped beside it, attached, then deleted
		boolean zipped = "gbr".equals(request.getOutput_format());
		// The zip is written beside the folder under the same path plus ".gbr", and that zip is
		// attached in place of the folder.
		if (zipped) {
			ConditionUtils.zipDirectory(reportFile + ".gbr", reportFile);
			reportFile = reportFile + ".gbr";
		}
		try {
			new MailSender().sendMailWithAttachment(subject, body, reportFile, fileName, to, cc, bcc);
		} finally {
			// The zip is deleted even when sending throws; the result of delete is ignored.
			if (zipped)
				new File(reportFile).delete();
		}
	}

	/** The addresses given, then those of the active users and the roles named (comma lists). */
	private static List<String> addresses(String emails, String users, String roles, String dc, String vdc) {
		// Order is explicit addresses, then users, then roles; duplicates are kept.
		List<String> list = new ArrayList<>();
		if (StringUtils.isNotBlank(emails))
			for (String email : emails.split("[,;]"))
				if (StringUtils.isNotBlank(email))
					list.add(email.trim());
		List<Map<String, Object>> found = new ArrayList<>();
		if (StringUtils.isNotBlank(users))
			found.addAll(DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findActiveUsers(users));
		if (StringUtils.isNotBlank(roles))
			found.addAll(DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRoleSummaries(roles));
		// Users or roles without a non-blank "email" value are skipped.
		for (Map<String, Object> entry : found)
			if (entry.get("email") != null && StringUtils.isNotBlank(entry.get("email").toString()))
				list.add(entry.get("email").toString());
		return list;
	}
}
