/*
 * Completes a scheduled notebook report run and decides what happens next. handleTaskStatus turns
 * a finished task id into its request, scheduler and running future, then calls finishReportRun.
 * finishReportRun records the task result, moves the generated output from the temp store into a
 * repository file, and may copy it to the delivery folder. It then calls dispatchNextStep to queue
 * approval or mail, or to mark the request complete. After that, finishScheduledJob either
 * schedules the next recurrence through scheduleNextRecurrence or removes the schedule.
 * AppConfig.storeObj, keyed by scheduler name and id with "future" and "job" entries, is shared
 * state that every step reads or replaces.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Passes state from finishReportRun to scheduleNextRecurrence through suffixPattern, so both must
 * run on the same instance and in that order.
 */
public class ReportJobProcessor {

	// the output suffix pattern as stored, before the run formats it
	private String suffixPattern = null;

	/**
	 * The task id is split on dashes and needs at least four parts: the first three form the
	 * storeObj key, part 1 is the scheduler index and part 3 is the request id. For example
	 * "RUN-12-a-345" gives key "RUN-12-a", scheduler 12 and request 345. An unknown key makes the
	 * call do nothing, and any parse or lookup failure is only logged.
	 */
	public void handleTaskStatus(Map<String, Object> infoMap, String dc) {
		Request request;
		TimeScheduler scheduler;
		Object future = null;
		try {
			String[] taskIdArray = infoMap.get("taskid").toString().split("-");
			RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, dc);
			// The request is loaded before the storeObj check, so it is read even when the task is
			// then ignored.
			request = requestDao.findRequestById(Integer.parseInt(taskIdArray[3].toString()), "SYSTEM");
			if (AppConfig.storeObj.containsKey(taskIdArray[0] + "-" + taskIdArray[1] + "-" + taskIdArray[2])) {
				int id = Integer.parseInt(infoMap.get("taskid").toString().split("-")[1].toString());
				TimeSchedulerDao schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc);
				scheduler = schedulerDao.getSchedulerByIndex(id);
				if (scheduler != null) {
					// The scheduler's extra_info JSON becomes mailInfoMap, which later steps read
					// for replaceDefault and frequency.
					Map<String, Object> mailInfoMap = (Map<String, Object>) new ObjectMapper()
							.readValue(scheduler.getExtra_info(), Map.class);

					// The future is taken from the entry stored under name-id; if that entry is
					// absent this throws and the run ends in the catch.
					future = ((Map<String, Object>) AppConfig.storeObj
							.get(scheduler.getName() + "-" + scheduler.getId())).get("future");
					finishReportRun(request, infoMap.get("status").toString(), dc, mailInfoMap, scheduler,
							(ScheduledFuture<?>) future);
				} else {
					// With no scheduler for the index, the request is saved as FAILED and no
					// schedule handling follows.
					request.setStatus("FAILED");
					request.setReportStatus("FAILED");
					requestDao.insertRequest(request);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobProcessor.class, e.getMessage(), e);
		}
	}
	
	/**
	 * Only a status equal to COMPLETED, ignoring case, counts as executed. Any other status
	 * ends the request FAILED but still reaches finishScheduledJob.
	 */
	public void finishReportRun(Request request, String status, String dc, Map<String, Object> mailInfoMap,
			TimeScheduler scheduler, ScheduledFuture<?> future) {

		// Any exception below is logged and ends the method, so finishScheduledJob is skipped
		// whenever a file, delivery or database step fails.
		try {
			RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, dc);
			// The raw pattern is kept before output_suffix is overwritten with the formatted
			// current time. This lets the next recurring request start from the pattern and not
			// from a fixed value.
			suffixPattern = request.getOutput_suffix();
			FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, dc);
			String viewType = null;
			RequestTaskBean requestTaskBean = null;
			String outputPathWrite = null, deliveryFileName = null;
			String absoluteFilePath = null;
			List<PrivilegeBean> privilegelist = null;

			// If the key is absent, the default is false; a present value must be a Boolean, or
			// the cast throws.
			boolean replaceDefault = mailInfoMap.containsKey("replaceDefault")
					? (boolean) mailInfoMap.get("replaceDefault")
					: false;

			switch (request.getRequestFor()) {
			case "NOTEBOOKRUN": {
				requestTaskBean = requestDao.findRequestTask(request.getId(), "NOTEBOOKRUN");
				viewType = "DASHBOARD";
				break;
			}
			}
			// The status is uppercased, so "completed" is stored as "COMPLETED".
			requestTaskBean.setStatus(status.toUpperCase());
			requestTaskBean.setComments("Report " + status);
			requestTaskBean.setEndTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(requestTaskBean);
			request.setReportStatus(status.equalsIgnoreCase("COMPLETED") ? "EXECUTED" : "FAILED");
			if (!status.equalsIgnoreCase("COMPLETED")) {
				request.setStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
			}
			requestDao.insertRequest(request);
			// The temp store value is concatenated directly and must end with a separator; for
			// example "/tmp/store/" with name "sales" and format "pdf" gives
			// "/tmp/store/sales.pdf".
			String inputPathRead = AppConfig.allConfiguration.get("general-temp_store").toString()
					+ request.getOutput_name() + "." + request.getOutput_format();
			String temp = null;
			// temp is the stored file name: the output name, a space, and the suffix pattern
			// formatted with the current time; without a suffix it is the name alone.
			if (StringUtils.isNotBlank(request.getOutput_suffix())) {
				request.setOutput_suffix(new SimpleDateFormat(request.getOutput_suffix()).format(new Date()));
				temp = request.getOutput_name() + " " + request.getOutput_suffix();
			} else {
				temp = request.getOutput_name();
			}
			// File handling runs only for an executed report whose temp output exists; otherwise
			// control goes straight to finishScheduledJob without an error.
			if ("EXECUTED".equalsIgnoreCase(request.getReportStatus())) {
				if (Paths.get(inputPathRead).toFile().exists()) {
					int fileId = 0;
					int existingFileId = 0;
					// An approval run always creates a fresh file in the APPROVAL category at "/",
					// named with the request id appended, and passes no privileges.
					if (request.getApprovalRequired() == 1) {
						fileId = FileCreator.createFileVersion("APPROVAL", "/", request.getReportEndUser(),
								temp + "_" + request.getId(), request.getOutput_format(), null, null, null, dc, dc);
					} else {
						privilegelist = null;
						if (request.getOutput_privileges() != null) {
							privilegelist = new ArrayList<>();
							// Entries are separated by ";" and their fields by ":"; each entry
							// needs two fields, and an optional third is parsed as an int,
							// defaulting to 0. For example "A:R:3;B:W" yields two beans with last
							// values 3 and 0.
							String[] privilegeArray = request.getOutput_privileges().split(";");
							for (String privilegeString : privilegeArray) {
								String[] singlePrivilegeArray = privilegeString.split(":");
								PrivilegeBean privilegeBean = new PrivilegeBean(singlePrivilegeArray[0],
										singlePrivilegeArray[1], null,
										2 >= singlePrivilegeArray.length ? 0 : Integer.parseInt(singlePrivilegeArray[2]));
								privilegelist.add(privilegeBean);
							}
						}
						// When the request asks for it, an existing file at the same path, name,
						// format and owner gets its privileges replaced by the parsed list. The
						// owner is the report end user if that is not blank, otherwise the user
						// name.
						if ("true".equalsIgnoreCase(request.getPrivilegeTemplateId())) {
							existingFileId = fileFolderDao.getFileIdByPath(viewType, request.getOutput_path(), temp,
									request.getOutput_format(),
									StringUtils.isNotBlank(request.getReportEndUser())
											? request.getReportEndUser()
											: request.getUserName());

							if (existingFileId > 0 && privilegelist != null) {
								fileFolderDao.deleteFilePrivileges(existingFileId);
								for (PrivilegeBean pp : privilegelist) {
									pp.setFileId(existingFileId);
								}
								fileFolderDao.addFilePrivileges(privilegelist);
							}
						}
						// A new version is created only when no existing file was found and
						// replaceDefault is off. A found existing file, or replaceDefault, goes to
						// the default-file lookup. For PVT visibility the owner's "/"-prefixed
						// name is passed as the extra argument.
						if (existingFileId == 0 && replaceDefault != true) {
							fileId = FileCreator.createFileVersion(viewType, request.getOutput_path(),
									StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
											: request.getUserName(),
									temp, request.getOutput_format(), request.getOutput_visibility(), privilegelist,
									("PVT".equalsIgnoreCase(request.getOutput_visibility()))
											? ("/" + (StringUtils.isNotBlank(request.getReportEndUser())
													? request.getReportEndUser()
													: request.getUserName()))
											: null,
									dc, dc);
						} else {
							// reuse the default output file, creating it only when none exists yet
							Map<String, Object> defaultFileMap = new HashMap<>();
							defaultFileMap.put("category", viewType);
							defaultFileMap.put("path", request.getOutput_path());
							defaultFileMap.put("name", temp);
							defaultFileMap.put("type", request.getOutput_format());
							defaultFileMap.put("owner",
									StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
											: request.getUserName());
							// A result of 0 means no default file matched the category, path,
							// name, type and owner.
							fileId = fileFolderDao.getDefaultFileIdByPath(defaultFileMap);
							if (fileId == 0) {
								fileId = FileCreator.createFileVersion(viewType, request.getOutput_path(),
										StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
												: request.getUserName(),
										temp, request.getOutput_format(), request.getOutput_visibility(), privilegelist,
										("PVT".equalsIgnoreCase(request.getOutput_visibility()))
												? ("/" + (StringUtils.isNotBlank(request.getReportEndUser())
														? request.getReportEndUser()
														: request.getUserName()))
												: null,
										dc, dc);
							}
						}
					}
					// A file id of 0 or less is treated as a failure: a FAILED output row is
					// recorded and a RuntimeException ends the run.
					if (fileId > 0) {
						Map<String, Object> fileOutputMap = new HashMap<>();
						// With replaceDefault on, no output link row is added; the run only
						// overwrites the reused file's content.
						if (replaceDefault != true) {
							fileOutputMap.put("fileid", Integer.parseInt(request.getFileId()));
							fileOutputMap.put("oid", fileId);

							fileOutputMap.put("status", "COMPLETED");
							DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, dc).addFileOutput(fileOutputMap);
						}
						request.setOutput_id(fileId);
						new FileFolderService().updateFileLastUpdate(fileId, dc, dc);
						if (request.getApprovalRequired() == 1) {
							// The absolute path is the repository root, "/", the dc, and then the
							// stored relative path.
							absoluteFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + dc
									+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, dc)
											.getAbsoluteFilePath(fileId);
							// For this format, the text between the last "." and the last ";" is
							// replaced by "xls". For example ".../report.xls_spudsoft;3" becomes
							// ".../report.xls;3". This needs a ";" after the last ".".
							if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
								StringBuilder builder = new StringBuilder(absoluteFilePath);
								builder.replace(absoluteFilePath.lastIndexOf(".") + 1,
										absoluteFilePath.lastIndexOf(";"), "xls");
								absoluteFilePath = builder.toString();
							}
							// The temp output replaces any file already at the repository path, so
							// the temp copy no longer exists after this.
							Files.move(Paths.get(inputPathRead),
									Paths.get(Paths.get(absoluteFilePath).getParent().toString())
											.resolve(Paths.get(absoluteFilePath).getFileName()),
									StandardCopyOption.REPLACE_EXISTING);

							// Removes the copy of the notebook that NotebookRunJob put in the temp
							// store (its repository name without the version). Files.delete throws if that file is absent, which
							// skips delivery and notification.
							String absoluteFilePath1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + dc
									+ fileFolderDao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
							Files.delete(Paths.get(AppConfig.allConfiguration.get("general-temp_store").toString()
									+ Paths.get(absoluteFilePath1).getFileName().toString().split(";")[0]));
						} else {
							// Apart from the category the file was created under, this branch
							// takes the same steps as the approval branch above.
							absoluteFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + dc
									+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, dc)
											.getAbsoluteFilePath(fileId);
							if (request.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
								StringBuilder builder = new StringBuilder(absoluteFilePath);
								builder.replace(absoluteFilePath.lastIndexOf(".") + 1,
										absoluteFilePath.lastIndexOf(";"), "xls");
								absoluteFilePath = builder.toString();
							}
							Files.move(Paths.get(inputPathRead),
									Paths.get(Paths.get(absoluteFilePath).getParent().toString())
											.resolve(Paths.get(absoluteFilePath).getFileName()),
									StandardCopyOption.REPLACE_EXISTING);

							// This is the same removal of the notebook's temp copy as in the
							// approval branch; split(";")[0] drops the version part of the
							// repository file name.
							String absoluteFilePath1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + dc
									+ fileFolderDao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
							Files.delete(Paths.get(AppConfig.allConfiguration.get("general-temp_store").toString()
									+ Paths.get(absoluteFilePath1).getFileName().toString().split(";")[0]));
						}
						// The delivery path is appended to DELIVERY_PATH without a separator, so
						// it must supply its own; the file name reuses temp and the output format.
						if (StringUtils.isNotBlank(request.getDelivery_path())) {
							outputPathWrite = AppConfig.DELIVERY_PATH + request.getDelivery_path();
							deliveryFileName = AppConfig.DELIVERY_PATH + request.getDelivery_path() + temp
									+ "." + request.getOutput_format();
						}
						if (StringUtils.isNotBlank(request.getDelivery_path())) {
							// A target that resolves outside the delivery folder throws
							// IOException here, before the task is marked COMPLETED.
							Path deliveryTarget = resolveDeliveryTarget(outputPathWrite, deliveryFileName);
							// The copy is made from the repository file, because the temp output
							// was already moved.
							try {
								Files.copy(Paths.get(absoluteFilePath),
										deliveryTarget,
										StandardCopyOption.REPLACE_EXISTING);
							} catch (FileSystemException ex) {
								// the target may still be locked; retry once after a short pause
								Thread.currentThread().sleep(2000);
								// Only a FileSystemException is retried, and only once; a second
								// failure goes to the outer catch.
								Files.copy(Paths.get(absoluteFilePath),
										deliveryTarget,
										StandardCopyOption.REPLACE_EXISTING);
							}
						}
						requestTaskBean.setStatus("COMPLETED");
						requestTaskBean.setComments("Report Executed");
						requestTaskBean.setEndTime(Calendar.getInstance().getTime());
						requestDao.updateRequestTask(requestTaskBean);
						requestDao.insertRequest(request);
						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, dc)
								.insertNotification(new NotificationBean(request.getUserName(), "USER",
										"Report executed successfully.", "INFORMATIVE", Calendar.getInstance().getTime()));

						// dc is passed as both dc and vdc, reported is null, and the returned flag
						// is not used.
						dispatchNextStep(request, dc, dc, null);

					} else {
						Map<String, Object> mapData = new HashMap<>();
						mapData.put("fileid", Integer.parseInt(request.getFileId()));
						mapData.put("oid", null);
						mapData.put("status", "FAILED");
						DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, dc).addFileOutput(mapData);
						throw new RuntimeException("Error while adding entry in db for file");
					}
				}
			} else if ("CANCELLED".equals(request.getReportStatus())) {
				throw new InterruptedException();
			}
			finishScheduledJob(scheduler, request, future, dc, mailInfoMap, requestTaskBean);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobProcessor.class, e.getMessage(), e);
		}
	}
		
	/**
	 * Decides whether the schedule continues. A cancelled scheduler or future does nothing in the
	 * try, but the finally block still runs. A recurring job with a cron expression gets its next
	 * Quartz run time and a new request. Any other job is marked complete and its scheduler is
	 * removed.
	 */
	public void finishScheduledJob(TimeScheduler scheduler, Request request, ScheduledFuture<?> future,
			String dc, Map<String, Object> mailInfoMap, RequestTaskBean requestTaskBean) {
		RequestRepository requestDao;
		TimeSchedulerDao schedulerDao;
		RecurringRequest recurringRequest = null;
		Date futureRunTime = null;
		try {
			CronDefinition def = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
			CronParser parser = new CronParser(def);
			// The status is compared with "CANCELED" spelled with one L.
			if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled()) {

			} else {
				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, dc);
				// recurringRequest stays null without a recurring id, which makes the finally
				// block cancel the future.
				if (request.getRecurringId() > 0) {
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				}
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc);
				if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& scheduler.getCron_expression() != null) {
					// A malformed expression throws here and goes to the catch, and then the
					// finally block cancels the future.
					parser.parse(scheduler.getCron_expression());
					ZonedDateTime from = ZonedDateTime.now();
					ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(scheduler.getCron_expression()));
					Optional<ZonedDateTime> next = executionTime.nextExecution(from);
					// If the cron has no further execution, next.get() throws; this is logged, and
					// the finally block then cancels the future.
					futureRunTime = Date.from(next.get().toInstant());
					if (future.isCancelled())
						;
					else {
						scheduleNextRecurrence(requestTaskBean, recurringRequest, futureRunTime, request, mailInfoMap,
								scheduler, dc);
					}
				} else {
					// Scheduler status is set before the delete call; the storeObj entry and the
					// row by id are removed only when the key is present.
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);

					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc).deleteSchedulerById
							(scheduler.getId());
					}
				}

			}

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportJobProcessor.class, e.getMessage(), e);
		} finally {
			// The future is kept only when a recurring request exists and either has no end date
			// or has a next run on or before that end date, the same test scheduleNextRecurrence
			// uses. In every other case, including one-time jobs, the future is cancelled and the
			// storeObj entry removed.
			if (recurringRequest != null && (recurringRequest.getEndDate() == null
					|| (futureRunTime != null && futureRunTime.compareTo(recurringRequest.getEndDate()) <= 0))) {

			} else {
				future.cancel(true);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc).deleteSchedulerById
						(scheduler.getId());
				}
			}
		}
	}
	
	/**
	 * Creates the next request of a recurring series and replaces the running job with one timed
	 * for futureRunTime. mailInfoMap must hold "frequency", or this throws into the caller's
	 * catch. A request whose nextCreated is already 1 is skipped, so each request produces at most
	 * one successor.
	 */
	public void scheduleNextRecurrence(RequestTaskBean requestTaskBean, RecurringRequest recurringRequest, Date futureRunTime, Request request ,Map<String, Object> mailInfoMap,
			TimeScheduler scheduler, String dc) {
		List<RequestParameterBean> requestParameterList = null;
		RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, dc);
		TimeSchedulerDao schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc);
		// This reads the stored future, not the caller's, so it cancels the job currently held
		// under the scheduler's key.
		ScheduledFuture<?> future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj.get(scheduler.getName() + "-" + scheduler.getId())).get("future");
		if (("Recurring".equals(mailInfoMap.get("frequency").toString()) || "Advanced".equals(mailInfoMap.get("frequency").toString())) && 0 == request.getNextCreated()) {
			// The recurring request is reloaded here, replacing the one passed in.
			recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
			// The end date is inclusive: a next run exactly at the end date is still scheduled.
			if ((recurringRequest.getEndDate() == null || (futureRunTime != null && futureRunTime.compareTo(recurringRequest.getEndDate()) <= 0))) {
				Request newRequest = new Request();
				byte type =  2; 
				// The group id is the current request count plus one.
				newRequest.setGroupId(requestDao.countRequests() + 1);
				newRequest.setGroupName(request.getGroupName());				
				newRequest.setFrequency(request.getFrequency());
				newRequest.setStatus("WAITING");
				newRequest.setStartDate(futureRunTime);
				newRequest.setUserName(request.getUserName());
				newRequest.setCreated_by(request.getCreated_by());
				newRequest.setCreated_on(Calendar.getInstance().getTime());
				newRequest.setLast_updated_by(request.getLast_updated_by());
				newRequest.setFileId(request.getFileId());
				newRequest.setReportEndUser(request.getReportEndUser());
				newRequest.setOutput_path(request.getOutput_path());
				newRequest.setOutput_name(request.getOutput_name());
				// The next request gets the raw suffix pattern captured by finishReportRun, not
				// the formatted value.
				newRequest.setOutput_suffix(suffixPattern);
				newRequest.setOutput_privileges(request.getOutput_privileges());
				newRequest.setOutput_visibility(request.getOutput_visibility());
				newRequest.setOutput_format(request.getOutput_format());
				newRequest.setDelivery_path(request.getDelivery_path());
				newRequest.setOutput_name(request.getOutput_name());
				newRequest.setOutput_format(request.getOutput_format());
				newRequest.setRequestFor(request.getRequestFor());
				newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
				newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
				newRequest.setRecurringId(request.getRecurringId());
				// nextCreated is reset to 0 so that the new request can in turn create its own
				// successor.
				newRequest.setNextCreated(0);
	                  newRequest.setEmail_required(request.getEmail_required());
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
					// Export and inline flags are copied only when set to 1; otherwise the new
					// request keeps its defaults.
					if (1 == request.getExportReport())
						newRequest.setExportReport(request.getExportReport());

					if (1 == request.getInlineReport())
						newRequest.setInlineReport(request.getInlineReport());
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
					// The id returned for the saved request is then used for its parameters, the
					// scheduler extra_info and the task creation.
					int nextRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(nextRequestId);
					// mailInfoMap is changed in place, so the requestId in the extra_info JSON
					// that handleTaskStatus later reads now names the new request.
					mailInfoMap.put("requestId", nextRequestId);
					scheduler.setExtra_info(new JSONObject(mailInfoMap).toString());
					schedulerDao.deleteScheduler(scheduler);
					// The previous request's parameters are moved to the new id by mutating the
					// loaded beans and inserting them again.
					requestParameterList = requestDao.findRequestParameters(request.getId());
					if (requestParameterList != null && !requestParameterList.isEmpty()) {
						for (RequestParameterBean rp : requestParameterList) {
							rp.setRequestId(nextRequestId);
						}
						requestDao.insertRequestParameters(requestParameterList);
					}
					RequestScheduler reportScheduler = new RequestScheduler();
                    reportScheduler.createRequestTasks(newRequest, dc, dc);	
				
				recurringRequest.setNextRuntime(futureRunTime);				
				recurringRequest.setRequestId(request.getId());
				recurringRequest.setStatus("RUNNING");
				recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
				// Marking the finished request with nextCreated 1 stops a repeat call for it from
				// creating a second successor.
				request.setNextCreated(1);
				requestDao.insertRequest(request);
				// After cancel, either isCancelled or isDone holds, so the replacement job below
				// is always scheduled.
				future.cancel(true);
				// replace the current job with one that fires at the next run time
				if (future.isCancelled() || future.isDone()) {
				NotebookRunJob job = new NotebookRunJob(scheduler);
				// A run due now may start at once: it reads its storeObj entry only after this block has put it.
				synchronized (AppConfig.storeObj) {
				// The delay is the next run time minus now in milliseconds; for example, a run 90
				// seconds away gives 90000, and a past time gives a negative delay that runs at
				// once.
				ScheduledFuture<?> f = AppConfig.executor.schedule(job,
						futureRunTime.getTime() - (new Date()).getTime(), TimeUnit.MILLISECONDS);
				Map<String, Object> obj2 = new HashMap<>();
				obj2.put("future", f);
				obj2.put("job", job);
				// Putting under the same key replaces the old future, so handleTaskStatus and
				// finishScheduledJob then find the new one.
				AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), obj2);
				}
				}
							
				} else {
				// the next run falls after the recurrence end date
				byte type = 1;
				// The series ends: the recurring request is marked COMPLETED with no next run, and
				// the scheduler row and storeObj entry are removed.
				recurringRequest.setStatus("COMPLETED");
				recurringRequest.setNextRuntime(null);
				recurringRequest.setRequestId(request.getId());
				recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
				scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
				scheduler.setStatus("COMPLETED");
				schedulerDao.deleteScheduler(scheduler);
				if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
					AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, dc).deleteSchedulerById(scheduler.getId());
				}
				}
			// This runs for both inner outcomes, but not when frequency or nextCreated skip the
			// whole block.
			requestDao.updateRecurringRequest(recurringRequest);
			}
		}
	

	/**
	 * Resolves the delivery file name against the delivery directory, makes it absolute against
	 * the working directory and normalizes it. The result must lie strictly inside DELIVERY_PATH,
	 * compared by path components. For example, with delivery root "/d", "/d/out/" plus
	 * "sales.pdf" passes, while "/d/../etc/" gives "/etc/sales.pdf" and throws.
	 */
	private Path resolveDeliveryTarget(String outputPathWrite, String deliveryFileName) throws IOException {
		Path deliveryBase = Paths.get(AppConfig.DELIVERY_PATH).toAbsolutePath().normalize();
		Path target = Paths.get(outputPathWrite).resolve(Paths.get(deliveryFileName).getFileName())
				.toAbsolutePath().normalize();
		if (!target.startsWith(deliveryBase) || target.equals(deliveryBase)) {
			throw new IOException("Delivery path is outside the delivery folder: " + outputPathWrite);
		}
		return target;
	}

	/**
	 * Queues the step that follows a successful run. Approval with retries left saves an immediate
	 * Approval scheduler. With no approval of either kind, mail with retries left saves a Mail
	 * scheduler. With no approval and no mail, the request completes. True is returned only in
	 * that last case; other combinations, such as group approval, change nothing.
	 */
	private boolean dispatchNextStep(Request request, String dc, String vdc,String reported) {
		TimeScheduler scheduler;
		Map<String, Object> mailInfoMap = null;
		RequestService requestService = null;
		RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		if (request.getApprovalRequired() == 1 && request.getNo_of_try_approval() > 0) {
			mailInfoMap = new HashMap<>();
			mailInfoMap.put("jobName", "Approval-" + request.getId());
			mailInfoMap.put("jobGroupName", "RequestApprovalGroup");
			mailInfoMap.put("jobListener", null);
			mailInfoMap.put("rightNow", true);
			mailInfoMap.put("startDate", null);
			mailInfoMap.put("reSchedule", false);
			mailInfoMap.put("dc", dc);
			mailInfoMap.put("vdc", vdc);
			mailInfoMap.put("requestId", request.getId());
			scheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(),
					new JSONObject(mailInfoMap).toString(), "IN_PROGRESS",
					"RIGHT_NOW", "Approval-" + request.getId(), request.getId());
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc).saveScheduler(scheduler);
			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 1 && request.getNo_of_try_email() > 0) {
			mailInfoMap = new HashMap<>();
			mailInfoMap.put("jobName", "Mail-" + request.getId());
			mailInfoMap.put("jobGroupName", "MailGroup");
			mailInfoMap.put("rightNow", true);
			mailInfoMap.put("startDate", null);
			mailInfoMap.put("reSchedule", false);
			mailInfoMap.put("dc", dc);
			mailInfoMap.put("vdc", vdc);
			mailInfoMap.put("requestId", request.getId());
			scheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(),
					new JSONObject(mailInfoMap).toString(), "IN_PROGRESS", "RIGHT_NOW","Mail-" + request.getId(), request.getId());
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc).saveScheduler(scheduler);
			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 0) {
			// Completion is saved before any follow-up job is triggered, so the request is
			// COMPLETED even if triggering fails.
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			if (request.getOnSuccessNextJobId() > 0) {
				requestService=(RequestService) SpringContextHolder.getBean("r");
				// The follow-up job receives the same user, dc, vdc and reported value passed in.
				requestService.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc,
						reported);
			}
			return true;
		}
		return false;

	}
	
}
