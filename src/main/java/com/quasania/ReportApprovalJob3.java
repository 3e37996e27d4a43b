/*
 * Runs as a Quartz job to finish a report request once its approval has arrived. It marks the
 * request RUNNING and its REPORTAPPROVED task STARTED, and stops the approval-polling trigger. It
 * then moves the output file into a newly created file version, removes the old file record,
 * optionally copies the file to a delivery folder, notifies the approval recipient and the end
 * user, and hands over to completeRequest. An IOException marks the task and the request FAILED
 * and may trigger the on-fail job. completeRequest uses the DAO fields that execute sets, so it
 * relies on execute having run first.
 */
package com.quasania;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReportApprovalJob3 implements Job {

	/**
	 * Set at the start of every execute for the job's dc and vdc, then reused by completeRequest.
	 */
	RequestRepository requestDao = null;
	NotificationDao2 notificationDao = null;

	public void execute(JobExecutionContext context)
			throws JobExecutionException {

		// The job data must hold an Integer requestId, and unboxing throws if it is absent.
		int requestId = (Integer) context.getJobDetail().getJobDataMap()
				.getWrappedMap().get("requestId");

		Map dataMap = context.getJobDetail().getJobDataMap().getWrappedMap();

		// dc and vdc default to "Default" when absent. dsname stays null when absent or null, and
		// is only passed on to triggered jobs.
		String dc = dataMap.containsKey("dc") ? dataMap.get("dc").toString()
				: "Default";
		String vdc = dataMap.containsKey("vdc") ? dataMap.get("vdc").toString()
				: "Default";
				
		String db = dataMap.containsKey("dsname") && dataMap.get("dsname")!=null ? dataMap
						.get("dsname").toString() : null;
				
		requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc,
				vdc);
		

		// 1. get the request
		Request request = requestDao.findRequestById(requestId, "SYSTEM");

		// An unknown request id ends the job without changing anything.
		if (request != null) {
			// 2. set running
			request.setStatus("RUNNING");
			requestDao.insertRequest(request);
			// 3. get REPORTAPPROVED task
			RequestTaskBean task = requestDao.findRequestTask(request.getId(),
					"REPORTAPPROVED");
			// 4. update stated and get approval
			task.setStatus("STARTED");
			task.setComments("Got approval");
			task.setStartTime(Calendar.getInstance().getTime());
			// trial goes up by one on every run of this job for the request.
			task.setTrial(task.getTrial() + 1);
			requestDao.updateRequestTask(task);

			// stop the job which keeps looking for approval
			if (request.getNo_of_try_approval() > 0)
				new RequestScheduler().deleteTrigger("Approval-"
						+ request.getId(), "RequestApprovalGroup");

			// move final file to repository

			String outputName = null, source = null, target = null, approvedHtmlTargetDir = null, approvedHtmlTarget = null;

			// if there is a suffix use it
			if (request.getOutput_suffix() != null)
				outputName = request.getOutput_name() + " "
						+ request.getOutput_suffix();
			else
				// return just the name
				outputName = request.getOutput_name();

			// source is the current output file, built as root, "/", vdc and then the stored path.
			source = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
					+
					DaoFactory
							.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
							.getAbsoluteFilePath(request.getOutput_id());

			// if html delivery is needed create the target

			if (request.getDelivery_path() != null) {
				// The delivery folder and file name are concatenated directly, e.g. name "Sales"
				// with suffix "Q1" and format "pdf" gives "Sales Q1.pdf" appended to the delivery
				// folder.
				approvedHtmlTargetDir = AppConfig.DELIVERY_PATH
						+ request.getDelivery_path();

				approvedHtmlTarget = approvedHtmlTargetDir + outputName + "."
						+ request.getOutput_format();
			}

			// take care of the target file record so we delete the existing
			// record and version and create a new record (with a new version)

			try {

				FileFolderDAO fileDao = DaoFactory.getFileFolderDao(
						AppConfig.DATABASE, dc, vdc);

				// apply privileges if any
				List<PrivilegeBean> priv = null;
				// Expects entries of the form "a:b" or "a:b:n" separated by ";". For example,
				// "g1:R:2;g2:W" yields ("g1","R",null,2) and ("g2","W",null,0).
				if (request.getOutput_privileges() != null) {
					priv = new ArrayList<PrivilegeBean>();
					String[] privs = request.getOutput_privileges().split(";");
					for (String pp : privs) {
						String[] p = pp.split(":");
						priv.add(new PrivilegeBean(p[0], p[1], null,
								(2 >= p.length ? 0 : Integer.parseInt(p[2]))));
					}
				}

				// insert file/version and target folder
				Integer versionId_file_id = null;
				// Returns the id of the new file record. For PVT visibility, "/" plus the end user
				// (or the requester when the end user is blank) is passed as an extra argument;
				// otherwise null is passed.
				versionId_file_id = FileCreator.createFileVersion("REPORTS",
						request.getOutput_path(),
						request.getReportEndUser(), outputName,
						request.getOutput_format(),
						request.getOutput_visibility(), priv,
						("PVT".equalsIgnoreCase(request.getOutput_visibility()) ? "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName())
								: null), dc, vdc);

				target = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc +
						DaoFactory.getFileFolderDao(
										AppConfig.DATABASE, dc, vdc)
								.getAbsoluteFilePath(versionId_file_id);

				// move the current file to the repository
				Path newFile;
				try {
					// REPLACE_EXISTING overwrites any file already at target, and Files.move
					// returns the path it moved to.
					newFile = Files.move(Paths.get(source),
							Paths.get(target),
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException moveError) {
					// remove the new record, the existing one is kept
					fileDao.deleteFilePrivileges(versionId_file_id);
					fileDao.deleteFileOutputTypes(versionId_file_id);
					fileDao.deleteFile(versionId_file_id);
					// Rethrowing after removing the new record sends control to the catch below,
					// which flags the task and the request FAILED.
					throw moveError;
				}

				// delete from file privilege
				fileDao.deleteFilePrivileges(request.getOutput_id());

				// delete from file outputs
				fileDao.deleteFileOutputTypes(request.getOutput_id());

				// delete the file and version
				fileDao.deleteFile(request.getOutput_id());

				// copy the file to HTML delivery
				if (newFile.toString().replace("\\", "/").equals(target)) {

					if (request.getDelivery_path() != null) {
						// The copy takes the name outputName.format from approvedHtmlTarget, so
						// the delivered file can be named differently from the repository file.
						Files.copy(Paths.get(target),
								Paths.get(approvedHtmlTargetDir).resolve(
										Paths.get(approvedHtmlTarget)
												.getFileName()),
								StandardCopyOption.REPLACE_EXISTING);
					}

					// notifications
					NotificationBean notification = notificationDao
							.findNotificationByKey(
									request.getApprovalNotificationId(),
									"SYSTEM");

					// notify the approval recipient that the file has been approved
					request.setApprovedBy(notification.getAcknowledgedBy());
					// The request now points at the moved file's new id.
					request.setOutput_id(versionId_file_id);
					String ms = "REPORT:" + outputName + "."
							+ request.getOutput_format() + " for requestId:"
							+ request.getId() + " had been approved by USER:"
							+ notification.getAcknowledgedBy();

					// The first message goes to the approval recipient's entity, and the second,
					// identical one goes to the end user as a USER.
					notificationDao.insertNotification(new NotificationBean(
							request.getApprovalTo_id(), request
									.getApprovalTo_entity(), ms,
							"INFORMATIVE", Calendar
									.getInstance().getTime()));

					// notify end user report is ready
					ms = "REPORT:" + outputName + "."
							+ request.getOutput_format() + " for requestId:"
							+ request.getId() + " had been approved by USER:"
							+ notification.getAcknowledgedBy();
					notificationDao.insertNotification(new NotificationBean(
							request.getReportEndUser(), "USER", ms,
							"INFORMATIVE", Calendar
									.getInstance().getTime()));

					// Saves approvedBy and the new output id. The status stays RUNNING until
					// completeRequest decides.
					requestDao.insertRequest(request);

					// 5. update completed
					task.setStatus("COMPLETED");
					task.setComments("Report Approved");
					task.setEndTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(task);

					// 7. check groupApproval or email to complete
					completeRequest(request, dc, vdc, db);

				}

			} catch (IOException e) {

				// log the error
				task.setStatus("FAILED");
				task.setComments("Error while report approval");
				task.setEndTime(Calendar.getInstance().getTime());
				// The error log is capped, so a 300-character message is stored as its first 254
				// characters.
				task.setErrorLog(e.getMessage().length() > 255 ? e.getMessage()
						.substring(0, 254) : e.getMessage());
				requestDao.updateRequestTask(task);

				// flag the request failed
				request.setStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				// A failed request also gets an end date before any on-fail job is triggered.
				requestDao.insertRequest(request);

				// next job
				if (request.getOnFailNextJobId() > 0) {

					((RequestService) SpringContextHolder.getBean("r"))
							.triggerEvent(request.getUserName(),
									request.getOnFailNextJobId(), false, dc,
									vdc, db);

				}

				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportApprovalJob3.class,
						"Error while moving files from /Approval folder", e);

			}

		}

	}

	/**
	 * Applies three independent checks on the flags. With no group approval, email required and
	 * zero email tries, none of them applies and the request keeps the RUNNING status saved by
	 * execute.
	 */
	public void completeRequest(Request request, String dc, String vdc, String db) {
		// neither group approval nor email required: flag request complete
		if (request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 0) {
			// Both flags at zero end the request here and may start the on-success job.
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);

			// next job
			if (request.getOnSuccessNextJobId() > 0) {

				((RequestService) SpringContextHolder.getBean("r"))
						.triggerEvent(request.getUserName(),
								request.getOnSuccessNextJobId(), false, dc, vdc, db);

			}

		}

		// email required: schedule the mail job
		if (request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == (1)
				&& request.getNo_of_try_email() > 0) {

			// Schedules EmailRequestJob to run at once as "Mail-<id>" in MailGroup, carrying dc,
			// vdc and the request id.
			Map<String, Object> emailParams = new HashMap<String, Object>();
			emailParams.put("jobName", "Mail-" + request.getId());
			emailParams.put("jobGroupName", "MailGroup");
			emailParams.put("jobListener", new MailJobListener());
			emailParams.put("jobClass", EmailRequestJob.class);
			emailParams.put("rightNow", true);
			emailParams.put("startDate", null);
			emailParams.put("reSchedule", false);
			emailParams.put("dc", dc);
			emailParams.put("vdc", vdc);
			emailParams.put("requestId", request.getId());

			new RequestScheduler().scheduleJob(emailParams);

		}

		// approval required
		if (request.getGroupApprovalRequired() == (1)) {

			// A group approval leaves the request WAITING, whatever the email flag says.
			request.setStatus("WAITING");
			requestDao.insertRequest(request);

		}

	}

}
