/*
 * Runs one stored report request as a Quartz job, from loading it by the data map's requestId to
 * filing the rendered output and handing it on. For a recurring or advanced request it first
 * either closes the parent series or clones the request into a WAITING successor and points the
 * job's data map at it. It then merges the report definition JSON, its templates and the stored
 * parameters into a ReportBuilder, renders to a working path, registers the output in the
 * repository and moves it there, optionally copying it to a delivery folder. dispatchNextStep then
 * schedules approval or email, or completes the request. interrupt() shares the engine, request
 * and path fields with execute to cancel a run in progress; cancellation returns normally, while
 * any other failure marks the task FAILED and throws.
 */
package com.quasania;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz stores changes made to the JobDataMap during execute back into the job, which is how
 * replacing "requestId" makes the next firing run the newly created successor.
 */
@PersistJobDataAfterExecution
public class ReportExecutionJob4 implements InterruptableJob, Job {

	/**
	 * Set by interrupt(), which can run on another thread; volatile so the check just before the
	 * engine runs sees it.
	 */
	private volatile boolean interrupted = false;
	/**
	 * Engine task returned by runReport; interrupt() may cancel it and the finally block closes
	 * it.
	 */
	private IEngineTask engine = null;
	/**
	 * Null until the request is loaded; while null, interrupt() only sets the flag.
	 */
	private Request currentRequest = null;
	/**
	 * Read by interrupt() to decide whether the engine can be cancelled.
	 */
	private String reportPath = null;

	/**
	 * Assigned for the job's dc and vdc at the start of each execute; dispatchNextStep uses it, so
	 * it works only after execute has set it.
	 */
	RequestRepository dao;

	/**
	 * Steps run in a fixed order: series handling, marking the request RUNNING, building and
	 * running the report, registering and moving the output, then dispatching the next step.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		boolean isGroupLast = false;
		int nextCreatedId = 0;
		// 0 means no series work, 1 means the series ended, 2 means a successor with id
		// nextCreatedId was inserted; the success end and both catch paths read it.
		int updateJobMapFlag = 0;
		ReportBuilder builder = null;
		Map<String, Object> p = null;

		// dc and vdc fall back to "Default", dsname to null, and replaceDefault to false when
		// absent.
		Map datamap = context.getJobDetail().getJobDataMap().getWrappedMap();
		String dc = datamap.containsKey("dc") ? datamap.get("dc").toString() : "Default";
		String vdc = datamap.containsKey("vdc") ? datamap.get("vdc").toString() : "Default";
		String dsName = datamap.containsKey("dsname") && datamap.get("dsname") != null
				? datamap.get("dsname").toString() : null;
		// When present, replaceDefault must hold a Boolean because it is cast directly.
		Boolean replaceDefaultFlag = datamap.containsKey("replaceDefault")
				? ((Boolean) datamap.get("replaceDefault")).booleanValue() : false;
		RequestTaskBean requestTask = null;
		RecurringRequest parentReq = null;
		try {
			dao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			// requestId must be an Integer; when no request is found the job only logs and returns
			// without failing.
			currentRequest = dao.findRequestById((Integer) datamap.get("requestId"), "SYSTEM");
			if (currentRequest != null) {
				// This task row carries the run's status, trial count, times and error log.
				requestTask = dao.findRequestTask(currentRequest.getId(), "ROFEXECUTION");
				if (datamap.containsKey("isGroupLast") && datamap.get("isGroupLast") != null)
					isGroupLast = ((Boolean) datamap.get("isGroupLast")).booleanValue();

				// frequency must be present in the data map. The nextCreated check keeps a request
				// that already spawned a successor from cloning again if it runs a second time.
				if (("Recurring".equals(datamap.get("frequency").toString())
						|| "Advanced".equals(datamap.get("frequency").toString()))
						&& 0 == currentRequest.getNextCreated()) {
					parentReq = dao.findRecurringRequest(currentRequest.getRecurringId(), "SYSTEM");
					// The series ends when it has an end date and there is no next firing or the
					// next firing falls after that end date; otherwise a successor is created for
					// the next firing.
					if (parentReq.getEndDate() != null && (context.getNextFireTime() == null
							|| context.getNextFireTime().compareTo(parentReq.getEndDate()) > 0)) {
						updateJobMapFlag = 1;
						parentReq.setStatus("COMPLETED");
						parentReq.setNextRuntime(null);
						parentReq.setRequestId(Integer.valueOf(currentRequest.getId()));
						parentReq.setLastRunTime(Calendar.getInstance().getTime());
					} else {
						updateJobMapFlag = 2;
						Request nextInstance = new Request();
						// LovRun requests keep their group id; all others start a new group
						// numbered one above the current request count.
						if ("LovRun".equals(currentRequest.getRequestFor()))
							nextInstance.setGroupId(currentRequest.getGroupId());
						else
							nextInstance.setGroupId(dao.countRequests() + 1);
						nextInstance.setGroupName(currentRequest.getGroupName());
						nextInstance.setFrequency(currentRequest.getFrequency());
						nextInstance.setStatus("WAITING");
						// The successor starts at the trigger's next fire time, so the next firing
						// finds it waiting.
						nextInstance.setStartDate(context.getNextFireTime());
						nextInstance.setUserName(currentRequest.getUserName());
						nextInstance.setCreated_by(currentRequest.getCreated_by());
						nextInstance.setCreated_on(Calendar.getInstance().getTime());
						nextInstance.setLast_updated_by(currentRequest.getLast_updated_by());
						nextInstance.setFileId(currentRequest.getFileId());
						nextInstance.setReportEndUser(currentRequest.getReportEndUser());
						nextInstance.setOutput_path(currentRequest.getOutput_path());
						nextInstance.setOutput_name(currentRequest.getOutput_name());
						nextInstance.setOutput_suffix(currentRequest.getOutput_suffix());
						nextInstance.setOutput_privileges(currentRequest.getOutput_privileges());
						nextInstance.setOutput_visibility(currentRequest.getOutput_visibility());
						nextInstance.setOutput_format(currentRequest.getOutput_format());
						nextInstance.setDelivery_path(currentRequest.getDelivery_path());
						nextInstance.setRequestFor(currentRequest.getRequestFor());
						nextInstance.setNo_of_try_runReport(currentRequest.getNo_of_try_runReport());
						nextInstance.setTry_frequency_runReport(currentRequest.getTry_frequency_runReport());
						nextInstance.setRecurringId(currentRequest.getRecurringId());
						// Zero lets the successor spawn its own successor later.
						nextInstance.setNextCreated(0);
						nextInstance.setEmail_required(currentRequest.getEmail_required());
						// Email, cc, bcc, approval and group approval details are copied only when
						// their flag is 1, so disabled options leave those fields at the new
						// Request's defaults.
						if (1 == nextInstance.getEmail_required()) {
							nextInstance.setEmail_address(currentRequest.getEmail_address());
							nextInstance.setEmail_toUsers(currentRequest.getEmail_toUsers());
							nextInstance.setEmail_toRoles(currentRequest.getEmail_toRoles());
							nextInstance.setEmail_templateId(currentRequest.getEmail_templateId());
							nextInstance.setNo_of_try_email(currentRequest.getNo_of_try_email());
							nextInstance.setTry_frequency_email(currentRequest.getTry_frequency_email());
						}
						nextInstance.setEmail_required_cc(currentRequest.getEmail_required_cc());
						nextInstance.setEmail_required_bcc(currentRequest.getEmail_required_bcc());
						if (1 == nextInstance.getEmail_required_cc()) {
							nextInstance.setEmail_cc(currentRequest.getEmail_cc());
							nextInstance.setEmail_cc_tousers(currentRequest.getEmail_cc_tousers());
							nextInstance.setEmail_cc_toroles(currentRequest.getEmail_cc_toroles());
						}
						if (1 == nextInstance.getEmail_required_bcc()) {
							nextInstance.setEmail_bcc(currentRequest.getEmail_bcc());
							nextInstance.setEmail_bcc_tousers(currentRequest.getEmail_bcc_tousers());
							nextInstance.setEmail_bcc_toroles(currentRequest.getEmail_bcc_toroles());
						}
						// Export and inline flags are copied only when set to 1.
						if (1 == currentRequest.getExportReport())
							nextInstance.setExportReport(currentRequest.getExportReport());
						if (1 == currentRequest.getInlineReport())
							nextInstance.setInlineReport(currentRequest.getInlineReport());
						nextInstance.setApprovalRequired(currentRequest.getApprovalRequired());
						if (1 == nextInstance.getApprovalRequired()) {
							nextInstance.setApprovalTo_entity(currentRequest.getApprovalTo_entity());
							nextInstance.setApprovalTo_id(currentRequest.getApprovalTo_id());
							nextInstance.setNo_of_try_approval(currentRequest.getNo_of_try_approval());
							nextInstance.setTry_frequency_approval(currentRequest.getTry_frequency_approval());
						}
						nextInstance.setGroupApprovalRequired(currentRequest.getGroupApprovalRequired());
						if (1 == nextInstance.getGroupApprovalRequired()) {
							nextInstance.setGroupApprovalTo_entity(currentRequest.getGroupApprovalTo_entity());
							nextInstance.setGroupApprovalTo_id(currentRequest.getGroupApprovalTo_id());
							nextInstance.setNo_of_try_groupApproval(currentRequest.getNo_of_try_groupApproval());
							nextInstance.setTry_frequency_groupApproval(
									currentRequest.getTry_frequency_groupApproval());
						}
						// The id from the insert is needed before parameters can be copied and
						// tasks created for the successor.
						nextCreatedId = dao.insertRequest(nextInstance);
						nextInstance.setId(nextCreatedId);
						// The current request's parameter beans are re-pointed at the successor's
						// id and inserted as its own parameter rows.
						List<RequestParameterBean> rptParams = dao.findRequestParameters(currentRequest.getId());
						if (rptParams != null && !rptParams.isEmpty()) {
							for (RequestParameterBean rptParam : rptParams)
								rptParam.setRequestId(nextCreatedId);
							dao.insertRequestParameters(rptParams);
						}
						(new RequestScheduler()).createRequestTasks(nextInstance, dc, vdc);
						// The parent records the successor's start time and the request that
						// produced it.
						parentReq.setNextRuntime(context.getNextFireTime());
						parentReq.setRequestId(Integer.valueOf(currentRequest.getId()));
						parentReq.setStatus("RUNNING");
						parentReq.setLastRunTime(Calendar.getInstance().getTime());
						// Saved at once so a retry of this request does not create a second
						// successor.
						currentRequest.setNextCreated(1);
						dao.updateRequest(currentRequest);
					}
					// The parent series is saved in both the end-of-series and successor branches.
					dao.updateRecurringRequest(parentReq);
				}
				currentRequest.setStatus("RUNNING");
				// Each run uses up one run attempt.
				currentRequest.setNo_of_try_runReport(currentRequest.getNo_of_try_runReport() - 1);
				dao.updateRequest(currentRequest);
				FileFolderDAO fileFolderdao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);

				// The repository root, vdc and the file's stored path are joined directly, so the
				// stored path is expected to begin with a separator.
				reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
						+ fileFolderdao.getAbsoluteFilePath(Integer.valueOf(currentRequest.getFileId()).intValue());
				if (StringUtils.isNotBlank(reportPath) && Paths.get(reportPath).toFile().exists()) {
					String deliveryDirectory = null;
					String deliveryFileWithPath = null;
					requestTask.setStatus("STARTED");
					requestTask.setComments("Report Start Executing");
					requestTask.setTrial(requestTask.getTrial() + 1);
					requestTask.setStartTime(Calendar.getInstance().getTime());
					dao.updateRequestTask(requestTask);
					String fileName = null;
					// The suffix holds a SimpleDateFormat pattern; it is formatted with the
					// current time and the formatted text replaces the pattern on the request, so
					// the later updateRequest saves the text. Any successor was cloned earlier and
					// keeps the pattern.
					if (StringUtils.isNotBlank(currentRequest.getOutput_suffix())) {
						SimpleDateFormat sdf = new SimpleDateFormat(currentRequest.getOutput_suffix());
						currentRequest.setOutput_suffix(sdf.format(new Date()));
						fileName = currentRequest.getOutput_name() + " " + currentRequest.getOutput_suffix();
					} else {
						fileName = currentRequest.getOutput_name();
					}
					// xls_spudsoft output uses the xls extension; every other format is used as
					// its own extension.
					String fileFormat = currentRequest.getOutput_format().toString().equalsIgnoreCase("xls_spudsoft")
							? "xls"
							: currentRequest.getOutput_format().toString();
					String outputPath;
					// Example: output name "Sales", no suffix, request id 17 and format pdf give
					// "Sales_17.pdf" in the approval folder or in the user's REPORTS folder plus
					// the request's output path. requireWithin stops a ".." in the output path or
					// name from leaving that base.
					if (currentRequest.getApprovalRequired() == 1) {
						String approvalBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
								+ AppConfig.getCategory("APPROVAL");
						outputPath = approvalBase + "/"
								+ fileName + "_" + currentRequest.getId() + "." + fileFormat;
						requireWithin(approvalBase, outputPath);
					} else {
						String userName = StringUtils.isNotBlank(currentRequest.getReportEndUser())
								? currentRequest.getReportEndUser()
								: currentRequest.getUserName();
						String reportsBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + userName
								+ AppConfig.getCategory("REPORTS");
						outputPath = reportsBase + currentRequest.getOutput_path() + fileName + "_"
								+ currentRequest.getId() + "." + fileFormat;
						requireWithin(reportsBase, outputPath);
					}
					// Parameters are read again after any successor copy, so they carry this
					// request's id.
					List<RequestParameterBean> rptParams = dao.findRequestParameters(currentRequest.getId());
					ObjectMapper mapperObj = new ObjectMapper();
					// The definition JSON supplies rofTemplate (objects with a file id), tabs (tab
					// name to element array) and tabProperties (tab name to settings).
					JsonNode rofNode = mapperObj.readTree(new String(Files.readAllBytes(Paths.get(reportPath))));
					JSONArray templateArray = new JSONArray(rofNode.path("rofTemplate").toString());
					builder = null;
					p = null;

					Boolean allTemplateExists = Boolean.valueOf(true);
					if (templateArray != null) {
						// Each template whose file exists gets a fresh parameter map and builder,
						// so after the loop builder and p belong to the last such template. Any
						// missing template file clears allTemplateExists, and then no report runs.
						for (int i = 0; i < templateArray.length(); i++) {
							JSONObject templateObj = templateArray.getJSONObject(i);
							String templatePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + DaoFactory
									.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
									.getAbsoluteFilePath(Integer.valueOf(templateObj.get("id").toString()).intValue());
							if (Paths.get(templatePath).toFile().exists()) {
								p = new HashMap<>();
								p.putAll(toParamMap(rptParams, Integer.valueOf(templateObj.get("id").toString()),
										null));
								builder = new ReportBuilder();
								builder.initDesign(templatePath, dc, vdc);
								JsonNode tabJson = rofNode.path("tabs");
								// Tabs are visited in the field order of the parsed JSON.
								Iterator<String> itr = rofNode.path("tabs").fieldNames();

								while (itr.hasNext()) {
									String tabName = itr.next();
									JSONArray tabArray = new JSONArray(tabJson.get(tabName).toString());
									JSONObject tabDetail = new JSONObject(
											rofNode.path("tabProperties").path(tabName).toString());

									for (int j = 0; j < tabArray.length(); j++) {
										JSONObject o = (JSONObject) tabArray.get(j);
										// Library elements only add their parameters to p; element
										// types other than Library, Chart, Table and Pivot pass
										// through unchanged.
										if (o.get("type").equals("Library")) {
											p.putAll(toParamMap(rptParams,
													Integer.parseInt(o.get("libraryId").toString()),
													o.get("id").toString()));
											continue;
										} else if (!o.get("type").equals("Chart") && !o.get("type").equals("Table")
												&& !o.get("type").equals("Pivot")) {
											continue;
										}
										JSONObject dataset = (JSONObject) o.get("dataset");
										// Join and union datasets get parameters grouped under
										// inner keys, others get flat name and value pairs. Either
										// way any earlier dsparam is replaced, and when the
										// builder returns null, org.json's put with a null value
										// leaves the element with no dsparam.
										if (dataset.has("innerType") && (dataset.getString("innerType").equals("join")
												|| dataset.getString("innerType").equals("union"))) {
											if (o.has("dsparam")) {
												o.remove("dsparam");
												o.put("dsparam", buildJoinParams(rptParams,
														Integer.parseInt(dataset.get("id").toString()),
														o.get("id").toString()));
											} else {
												o.put("dsparam", buildJoinParams(rptParams,
														Integer.parseInt(dataset.get("id").toString()),
														o.get("id").toString()));
											}
										} else if (o.has("dsparam")) {
											o.remove("dsparam");
											o.put("dsparam", buildDatasetParams(rptParams,
													Integer.parseInt(dataset.get("id").toString()),
													o.get("id").toString()));
										} else {
											o.put("dsparam", buildDatasetParams(rptParams,
													Integer.parseInt(dataset.get("id").toString()),
													o.get("id").toString()));
										}
									}

									// The edited tab array is parsed back into a Jackson tree so
									// the builder receives the rewritten dsparam entries.
									builder.addElements(mapperObj.readTree(tabArray.toString()),
											currentRequest.getCreated_by().toString(),
											mapperObj.readTree(tabDetail.toString()), -1, tabName, dc, vdc,
											currentRequest.getOutput_format().toString(), dsName,
											currentRequest.getUserName().toString());
								}
							} else {
								allTemplateExists = Boolean.valueOf(false);
							}
						}
					} else {
						allTemplateExists = Boolean.valueOf(false);
					}

					// The engine task is kept in the field before it runs so interrupt() can
					// cancel it mid-run.
					if (allTemplateExists.booleanValue()) {
						builder.startReportEngine(dc, vdc);
						builder.setParameters(p);
						engine = builder.runReport(currentRequest.getOutput_format().toString(), outputPath,
								(HttpServletResponse) null);
						// An interrupt that arrived before this point skips the run and goes to
						// the cancel path.
						if (interrupted)
							throw new InterruptedException();
						((IRunAndRenderTask) engine).run();
						// Only these three engine statuses are handled. STATUS_CANCELLED marks the request
						// CANCELLED, STATUS_SUCCEEDED marks it EXECUTED and STATUS_FAILED throws with the engine errors. Any
						// other status leaves the report status untouched.
						if (IEngineTask.STATUS_CANCELLED == engine.getStatus())
							currentRequest.setReportStatus("CANCELLED");
						else if (IEngineTask.STATUS_SUCCEEDED == engine.getStatus())
							currentRequest.setReportStatus("EXECUTED");
						else if (IEngineTask.STATUS_FAILED == engine.getStatus())
							throw new RuntimeException(engine.getErrors().toString());
						// Saves the report status along with the formatted output suffix.
						dao.updateRequest(currentRequest);
						if ("EXECUTED".equalsIgnoreCase(currentRequest.getReportStatus())) {
							// Registration and moving happen only when the engine actually wrote
							// the working file.
							if (Paths.get(outputPath).toFile().exists()) {
								int outFileId = 0;
								// Approval output is registered under APPROVAL with the name plus
								// request id, matching the working file name.
								if (currentRequest.getApprovalRequired() == 1) {
									outFileId = FileCreator.createFileVersion("APPROVAL", "/",
											currentRequest.getReportEndUser(), fileName + "_" + currentRequest.getId(),
											currentRequest.getOutput_format(), null, null, null, dc, vdc);
								} else {
									String uname = StringUtils.isNotBlank(currentRequest.getReportEndUser())
											? currentRequest.getReportEndUser()
											: currentRequest.getUserName();
									List<PrivilegeBean> privilegeLst = null;
									if (currentRequest.getOutput_privileges() != null) {
										privilegeLst = new ArrayList<PrivilegeBean>();
										// Example: "a:b:5;c:d" gives two privileges, (a, b, level
										// 5) and (c, d, level 0); a part without a third field
										// gets 0.
										for (String pvgStr : currentRequest.getOutput_privileges().split(";")) {
											String[] pvgArr = pvgStr.split(":");
											privilegeLst.add(new PrivilegeBean(pvgArr[0], pvgArr[1], null,
													2 >= pvgArr.length ? 0 : Integer.parseInt(pvgArr[2])));
										}
									}
									// When privilegeTemplateId is "true", an existing file at the
									// same path, name, format and owner is reused and its
									// privileges are replaced by the request's list.
									if ("true"
											.equalsIgnoreCase(currentRequest.getPrivilegeTemplateId())) {
										outFileId = fileFolderdao.getFileIdByPath("REPORTS",
												currentRequest.getOutput_path(), fileName,
												currentRequest.getOutput_format(),
												StringUtils.isNotBlank(currentRequest.getReportEndUser())
														? currentRequest.getReportEndUser()
														: currentRequest.getUserName());
										if (outFileId > 0 && privilegeLst != null) {
											fileFolderdao.deleteFilePrivileges(outFileId);
											for (PrivilegeBean pvg : privilegeLst) {
												pvg.setFileId(outFileId);
											}
											fileFolderdao.addFilePrivileges(privilegeLst);
										}
									}
									// A new version is created when no file was found and
									// replaceDefault is off. Otherwise the default file for the
									// same attributes is looked up, which replaces any id found
									// above; it is created when missing or has its last-update
									// time refreshed when found.
									if (outFileId == 0 && !replaceDefaultFlag) {
										outFileId = FileCreator.createFileVersion("REPORTS",
												currentRequest.getOutput_path(), uname, fileName,
												currentRequest.getOutput_format(),
												currentRequest.getOutput_visibility(), privilegeLst,
												"PVT".equalsIgnoreCase(currentRequest.getOutput_visibility())
														? "/" + uname
														: null,
												dc, vdc);
									} else {
										Map<String, Object> attrMap = new HashMap<>();
										attrMap.put("category", "REPORTS");
										attrMap.put("path", currentRequest.getOutput_path());
										attrMap.put("name", fileName);
										attrMap.put("type", currentRequest.getOutput_format());
										attrMap.put("owner",
												StringUtils.isNotBlank(currentRequest.getReportEndUser())
														? currentRequest.getReportEndUser()
														: currentRequest.getUserName());
										outFileId = fileFolderdao.getDefaultFileIdByPath(attrMap);
										if (outFileId == 0) {
											outFileId = FileCreator.createFileVersion("REPORTS",
													currentRequest.getOutput_path(), uname, fileName,
													currentRequest.getOutput_format(),
													currentRequest.getOutput_visibility(), privilegeLst,
													"PVT".equalsIgnoreCase(currentRequest.getOutput_visibility())
															? "/" + uname
															: null,
													dc, vdc);
										} else {
											(new FileFolderService()).updateFileLastUpdate(outFileId, dc, vdc);
										}
									}
								}
								// A zero id means nothing was registered, and the run fails rather
								// than leaving an unfiled output.
								if (outFileId > 0) {
									currentRequest.setOutput_id(outFileId);
									if (currentRequest.getApprovalRequired() != 1) {
										// The registered path for the new id is where the working
										// file is moved, replacing any file already there.
										String idPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
												+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
														.getAbsoluteFilePath(outFileId);
										// Example: a registered path ending in
										// "name.xls_spudsoft;3" becomes "name.xls;3", since the
										// text between the last dot and the last semicolon is
										// replaced.
										if (currentRequest.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
											StringBuilder sb = new StringBuilder(idPath);
											sb.replace(idPath.lastIndexOf(".") + 1, idPath.lastIndexOf(";"), "xls");
											idPath = sb.toString();
										}
										// The delivery target is checked before the move, so a
										// rejected delivery path fails while the output is still
										// at the working path.
										if (StringUtils.isNotBlank(currentRequest.getDelivery_path())) {
											deliveryDirectory = AppConfig.DELIVERY_PATH + currentRequest.getDelivery_path();
											deliveryFileWithPath = AppConfig.DELIVERY_PATH + currentRequest.getDelivery_path()
													+ fileName + "." + currentRequest.getOutput_format();
											requireWithin(AppConfig.DELIVERY_PATH, Paths.get(deliveryDirectory)
													.resolve(Paths.get(deliveryFileWithPath).getFileName()).toString());
										}
										Files.move(Paths.get(outputPath),
												Paths.get(Paths.get(idPath).getParent().toString())
														.resolve(Paths.get(idPath).getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
										// The delivery copy is taken from the moved file, so the
										// repository keeps its copy.
										if (StringUtils.isNotBlank(currentRequest.getDelivery_path())) {
											Files.copy(Paths.get(idPath), Paths.get(deliveryDirectory)
													.resolve(Paths.get(deliveryFileWithPath).getFileName()),
													StandardCopyOption.REPLACE_EXISTING);
										}
									} else {
										// Approval output is moved the same way but never copied
										// to a delivery folder.
										String idPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
												+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
														.getAbsoluteFilePath(outFileId);
										if (currentRequest.getOutput_format().equalsIgnoreCase("xls_spudsoft")) {
											StringBuilder sb = new StringBuilder(idPath);
											sb.replace(idPath.lastIndexOf(".") + 1, idPath.lastIndexOf(";"), "xls");
											idPath = sb.toString();
										}
										Files.move(Paths.get(outputPath),
												Paths.get(Paths.get(idPath).getParent().toString())
														.resolve(Paths.get(idPath).getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
									}
									// The task is completed and the request, now holding the
									// output id, is saved before any next step is dispatched.
									requestTask.setStatus("COMPLETED");
									requestTask.setComments("Report Executed");
									requestTask.setEndTime(Calendar.getInstance().getTime());
									dao.updateRequestTask(requestTask);
									dao.updateRequest(currentRequest);
									// SynchRun requests get no user notification.
									if (!"SynchRun".equals(currentRequest.getRequestFor()))
										DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
												.insertNotification(new NotificationBean(currentRequest.getUserName(), "USER",
														"Report executed successfully.", "INFORMATIVE",
														Calendar.getInstance().getTime()));
									// Whether the request ends COMPLETED or waits for approval or
									// email is decided here.
									dispatchNextStep(currentRequest, isGroupLast, dc, vdc, dsName);
								} else {
									throw new RuntimeException("Error while adding entry in db for file");
								}
							}
						} else if ("CANCELLED".equals(currentRequest.getReportStatus())) {
							// A CANCELLED engine status is sent to the cancel path.
							throw new InterruptedException();
						}
						// Only a successful run with a new successor repoints the job's requestId;
						// the annotation makes this persist for the next firing.
						if (updateJobMapFlag == 2) {
							context.getJobDetail().getJobDataMap().put("requestId", Integer.valueOf(nextCreatedId));
						}
					} else {
						// Missing templates are only logged; the task stays STARTED and the
						// request RUNNING.
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob4.class,
								"Cannot Run Report:" + datamap.get("requestId"), null);
					}
				} else {
					// A blank path and a path to a missing file fail with different messages.
					if (StringUtils.isBlank(reportPath))
						throw new RuntimeException(
								"Report with ID:" + currentRequest.getFileId() + " doesn't exist in DB");
					throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
				}
			} else {
				// A missing request is only logged and the job ends without an exception.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob4.class,
						"No record found in DB for requestId:" + datamap.get("requestId"), null);
			}
		} catch (Exception e) {
			// Only the InterruptedException thrown for a CANCELLED engine status, or for an
			// interrupt that arrived before the run, takes this path.
			// It returns without rethrowing, so Quartz does not see a failure.
			if (e instanceof InterruptedException) {
				// The task, its related task rows and the request are all marked CANCELLED before
				// any series work is finished.
				requestTask.setStatus("CANCELLED");
				requestTask.setComments("Report Execution cancelled");
				requestTask.setEndTime(Calendar.getInstance().getTime());
				requestTask.setErrorLog("Report cancelled by user");
				dao.updateRequestTask(requestTask);
				dao.updateRequestTaskStatus(currentRequest.getId(), "CANCELLED");
				currentRequest.setStatus("CANCELLED");
				currentRequest.setEndDate(Calendar.getInstance().getTime());
				dao.updateRequest(currentRequest);
				// An ended series is closed with the cancelled request's start date as its last
				// run; a new successor still takes over the job's requestId.
				if (1 == updateJobMapFlag) {
					parentReq.setStatus("COMPLETED");
					parentReq.setNextRuntime(null);
					parentReq.setRequestId(Integer.valueOf(currentRequest.getId()));
					parentReq.setLastRunTime(currentRequest.getStartDate());
					dao.updateRecurringRequest(parentReq);
				} else if (2 == updateJobMapFlag) {
					context.getJobDetail().getJobDataMap().put("requestId", Integer.valueOf(nextCreatedId));
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob4.class,
						"Report Execution Job cancelled by user", e);
				return;
			}
			// requestTask is null when the failure came before it was loaded, so only logging and
			// the flags apply then.
			if (requestTask != null) {
			requestTask.setStatus("FAILED");
			requestTask.setComments("Report Failed to Execute.");
			requestTask.setEndTime(Calendar.getInstance().getTime());
			String errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			// Example: a 300-character message is stored as its first 254 characters; shorter
			// messages are kept whole.
			requestTask.setErrorLog(errorMsg.length() > 255 ? errorMsg.substring(0, 254) : errorMsg);
			dao.updateRequestTask(requestTask);
			}
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob4.class,
					"Error while executing report", e);
			// Series state is stored under separate keys; requestId itself is left unchanged on
			// the failure path.
			if (updateJobMapFlag > 0) {
				JobDetail jobDetail = context.getJobDetail();
				jobDetail.getJobDataMap().put("nextCreatedId", Integer.valueOf(nextCreatedId));
				jobDetail.getJobDataMap().put("updateJobMapFlag", Integer.valueOf(updateJobMapFlag));
			}
			throw new JobExecutionException();
		} finally {
			// Runs on success, cancellation and failure alike, but only when the engine was
			// created.
			if (engine != null)
				engine.close();
		}
	}

	/*
	 * Interrupt a running instance of Report Execution Job
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		// Cancellation reaches the engine only for .rptdesign reports whose task has not already
		// finished with STATUS_SUCCEEDED or STATUS_FAILED.
		this.interrupted = true;
		// With no request loaded the flag alone is set, and it takes effect only if execute
		// reaches its pre-run check afterwards.
		if (currentRequest != null) {
			if (engine != null && reportPath.contains(".rptdesign") && IEngineTask.STATUS_SUCCEEDED != engine.getStatus()
					&& IEngineTask.STATUS_FAILED != engine.getStatus())
				engine.cancel();
		}
	}

	/*
	 * Dispatch next step of Report Execution Job if Approval or email required
	 */
	private boolean dispatchNextStep(Request nextRequest, boolean isGroupLast, String dc, String vdc, String dsName) {
		// Approval with attempts left schedules an immediate approval job that carries
		// isGroupLast, and returns false.
		if (nextRequest.getApprovalRequired() == 1 && nextRequest.getNo_of_try_approval() > 0) {
			Map<String, Object> mapNew = new HashMap<>();
			mapNew.put("jobName", "Approval-" + nextRequest.getId());
			mapNew.put("jobGroupName", "RequestApprovalGroup");
			mapNew.put("jobListener", null);
			mapNew.put("jobClass", RequestApprovalJob.class);
			mapNew.put("rightNow", Boolean.valueOf(true));
			mapNew.put("startDate", null);
			mapNew.put("reSchedule", Boolean.valueOf(false));
			mapNew.put("dc", dc);
			mapNew.put("vdc", vdc);
			mapNew.put("requestId", Integer.valueOf(nextRequest.getId()));
			mapNew.put("isGroupLast", Boolean.valueOf(isGroupLast));
			(new RequestScheduler()).scheduleJob(mapNew);
			return false;
		}
		// With no approval or group approval needed, email with attempts left schedules an
		// immediate mail job with a MailJobListener, and returns false.
		if (nextRequest.getApprovalRequired() == 0 && nextRequest.getGroupApprovalRequired() == 0
				&& nextRequest.getEmail_required() == 1 && nextRequest.getNo_of_try_email() > 0) {
			Map<String, Object> mapNew = new HashMap<>();
			mapNew.put("jobName", "Mail-" + nextRequest.getId());
			mapNew.put("jobGroupName", "MailGroup");
			mapNew.put("jobListener", new MailJobListener());
			mapNew.put("jobClass", EmailRequestJob.class);
			mapNew.put("rightNow", Boolean.valueOf(true));
			mapNew.put("startDate", null);
			mapNew.put("reSchedule", Boolean.valueOf(false));
			mapNew.put("dc", dc);
			mapNew.put("vdc", vdc);
			mapNew.put("requestId", Integer.valueOf(nextRequest.getId()));
			(new RequestScheduler()).scheduleJob(mapNew);
			return false;
		}
		// With no approval, group approval or email needed, the request is completed here and any
		// on-success job is triggered; only this case returns true. Every other combination, such
		// as a group approval, leaves the request's status unchanged.
		if (nextRequest.getApprovalRequired() == 0 && nextRequest.getGroupApprovalRequired() == 0
				&& nextRequest.getEmail_required() == 0) {
			nextRequest.setStatus("COMPLETED");
			nextRequest.setEndDate(Calendar.getInstance().getTime());
			dao.updateRequest(nextRequest);
			if (nextRequest.getOnSuccessNextJobId() > 0) {
				((RequestService) SpringContextHolder.getBean("r")).triggerEvent(nextRequest.getUserName(),
						nextRequest.getOnSuccessNextJobId(), false, dc, vdc, dsName);
			}
			return true;
		}
		return false;
	}

	/*
	 * Ensure a file path resolves to a location inside the given base folder
	 */
	private static void requireWithin(String base, String path) {
		// Paths are compared after normalizing, so ".." segments are resolved first. Example:
		// "/r/reports/../x" becomes "/r/x" and fails for base "/r/reports". Path.startsWith
		// compares whole name elements, so "/r/reports2/x" also fails.
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(basePath))
			throw new RuntimeException("Path " + path + " is outside of " + base);
	}

	/*
	 * Build parameters for a Join or Union dataset
	 */
	private JSONArray buildJoinParams(List<RequestParameterBean> rptParams, int datasetId, String id) {
		try {
			// No parameters gives null, which leaves the element without dsparam.
			if (rptParams == null || rptParams.isEmpty())
				return null;
			String s;
			JSONArray dsParamArr = new JSONArray();
			for (RequestParameterBean rptParam : rptParams) {
				s = rptParam.getParamName();
				// A stored name has semicolon-separated parts; it matches when its last part
				// equals the dataset id and its second part equals the element id. Example:
				// "region_col;tab1;42" matches dataset 42 and element "tab1".
				if (String.valueOf(datasetId).equals(s.substring(s.lastIndexOf(";") + 1))
						&& id.equals(s.split(";")[1])) {
					JSONObject paramObj = new JSONObject();
					// The first part is split at its first underscore: "region_col" gives name
					// "region" and inner key "col".
					paramObj.put("name", s.split(";")[0].substring(0, s.split(";")[0].indexOf("_")));
					s = s.split(";")[0].substring(s.split(";")[0].indexOf("_") + 1, s.split(";")[0].length());
					// List values are stored as bracketed text: "[a, b]" becomes {"col": ["a",
					// "b"]}. Integer and Boolean values are wrapped under the inner key the same
					// way, while any other type is stored as bare text without it.
					if ("java.util.ArrayList".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value",
								new JSONObject().put(s,
										new ArrayList<Object>(Arrays.asList(rptParam.getParamValue()
												.substring(1, rptParam.getParamValue().length() - 1).split(", ")))));
					} else if ("java.lang.Integer".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value",
								new JSONObject().put(s, Integer.valueOf(rptParam.getParamValue()).intValue()));
					} else if ("java.lang.Boolean".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value",
								new JSONObject().put(s, Boolean.valueOf(rptParam.getParamValue()).booleanValue()));
					} else {
						paramObj.put("value", rptParam.getParamValue());
					}
					dsParamArr.put(paramObj);
				}
			}
			return dsParamArr;
		} catch (Exception e) {
			// Any parsing failure, such as a non-numeric Integer value, discards the whole array
			// and returns null.
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Build parameters for a dataset that is not a join or union
	 */
	private JSONArray buildDatasetParams(List<RequestParameterBean> rptParams, int datasetId, String id) {
		try {
			if (rptParams == null || rptParams.isEmpty())
				return null;
			String s;
			JSONArray dsParamArr = new JSONArray();
			for (RequestParameterBean rptParam : rptParams) {
				s = rptParam.getParamName();
				// Matching follows the same rule as for join parameters: last part equals the
				// dataset id and second part equals the element id.
				if (String.valueOf(datasetId).equals(s.substring(s.lastIndexOf(";") + 1))
						&& id.equals(s.split(";")[1])) {
					JSONObject paramObj = new JSONObject();
					// The whole first part is the parameter name, and values are stored directly
					// without an inner key.
					paramObj.put("name", s.split(";")[0]);
					if ("java.util.ArrayList".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value", new ArrayList<Object>(Arrays.asList(rptParam.getParamValue()
								.substring(1, rptParam.getParamValue().length() - 1).split(", "))));
					} else if ("java.lang.Integer".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value", Integer.valueOf(rptParam.getParamValue()).intValue());
					} else if ("java.lang.Boolean".equalsIgnoreCase(rptParam.getParamDataType())) {
						paramObj.put("value", Boolean.valueOf(rptParam.getParamValue()).booleanValue());
					} else {
						paramObj.put("value", rptParam.getParamValue());
					}
					dsParamArr.put(paramObj);
				}
			}
			return dsParamArr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Build a params map from all request parameters
	 */
	private Map<String, Object> toParamMap(List<RequestParameterBean> rptParams, int templateId, String id) {
		// The result is empty when there are no parameters. Keys are the full stored parameter
		// names, and a later duplicate name overwrites an earlier one.
		if (rptParams == null || rptParams.isEmpty())
			return new HashMap<String, Object>();
		Map<String, Object> paramMap = (Map) null;
		String s;
		for (RequestParameterBean rptParam : rptParams) {
			s = rptParam.getParamName();
			if (paramMap == null)
				paramMap = new HashMap<String, Object>();
			// List values lose their first and last characters and are split on ", ": "[a, b, c]"
			// becomes the list a, b, c.
			if ("java.util.ArrayList".equalsIgnoreCase(rptParam.getParamDataType())) {
				paramMap.put(s,
						new ArrayList<Object>(Arrays.asList(rptParam.getParamValue()
								.substring(1, rptParam.getParamValue().length() - 1).split(", "))));
			} else if ("java.lang.Integer".equalsIgnoreCase(rptParam.getParamDataType())) {
				paramMap.put(s, Integer.valueOf(rptParam.getParamValue()));
			} else if ("java.lang.Boolean".equalsIgnoreCase(rptParam.getParamDataType())) {
				paramMap.put(s, Boolean.valueOf(rptParam.getParamValue()));
			} else {
				paramMap.put(s, rptParam.getParamValue());
			}
		}
		return paramMap;
	}
}
