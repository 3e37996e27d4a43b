/*
 * Runs one stored report request as a Quartz job. It reads the request id and options from the job
 * data, loads the request and its REPORTEXECUTION task, and for Recurring or Advanced frequencies
 * either closes the recurring series or clones the request as the next WAITING run. It then takes
 * one of two paths: bursting runs the report once per dataset row and writes a metadata map of row
 * keys to output files, while the normal path runs a single Jasper, Pentaho or BIRT report and
 * registers the output file. Both paths save task and request status, copy to a delivery folder
 * when one is set, and pass the request to routeAfterRun for approval, mail or completion.
 * interrupt shares the engineTask, running and interrupted fields with execute and
 * runReportInstance to stop work from another thread, and resolveWithin checks built paths against
 * their base folder.
 */
package com.quasania;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz stores changes made to the job data map after each execution, so the requestId and
 * forGroupReport values written back below are what the next firing of this job reads.
 */
@PersistJobDataAfterExecution
public class ReportExecutionJob3 implements InterruptableJob,
		Job {

	/**
	 * Set by interrupt, which runs on another thread; execute checks it just before starting a
	 * BIRT task, because a task that does not exist yet cannot be cancelled.
	 */
	private volatile boolean interrupted = false;
	/**
	 * BIRT task of the current run, shared by execute, runReportInstance and interrupt so a cancel
	 * can reach it; it is closed in the finally blocks.
	 */
	private IEngineTask engineTask = null;
	/**
	 * Kept as a field rather than a local so interrupt can test it and runReportInstance can set
	 * its report status.
	 */
	private Request request = null;
	/**
	 * Full repository path of the report design; its extension (.jrxml, .jasper, .prpt,
	 * .rptdesign) selects the engine in execute, runReportInstance and interrupt.
	 */
	private String reportPath = null;
	RequestRepository requestDao;
	/**
	 * Cleared by interrupt; the bursting loops read it between rows so a cancel stops after the
	 * current instance finishes.
	 */
	private boolean running = true;

	/**
	 * Failures inside the try mark the task FAILED and surface as JobExecutionException; an
	 * InterruptedException marks task and request CANCELLED and the method returns normally.
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {

			// The wrapped map is used only for reading; values the next firing must see are
			// written through getJobDataMap().put further down.
			Map<String, Object> dataMap = context.getJobDetail().getJobDataMap()
					.getWrappedMap();
			// Both dc and vdc fall back to "Default" and are passed to every DAO and service
			// lookup, so they choose the database and repository area for the whole run.
			String dc = dataMap.containsKey("dc") ? dataMap.get("dc").toString() : "Default";
			String vdc = dataMap.containsKey("vdc") ? dataMap.get("vdc")
						.toString() : "Default";
			// Null when the key is absent or mapped to null; it is only forwarded to the dataset
			// preview and to triggerEvent.
			String dsName = dataMap.containsKey("dsname") && dataMap.get("dsname")!=null ? dataMap.get("dsname")
						.toString() : null;
			// These casts run before the try block, so a value of another type throws
			// ClassCastException straight out of execute without any task status update.
			Boolean replaceDefault = dataMap.containsKey("replaceDefault") ? (Boolean)dataMap.get("replaceDefault")
					: false;
			Boolean reportBursting = dataMap.containsKey("reportBursting") ? (Boolean)dataMap.get("reportBursting")
					: false;
			// Bursting settings (outputname, outputtype, tempoutputname and others); the bursting
			// paths read it without a null check, so it must be present whenever reportBursting is
			// true.
			Map<String, Object> forGroupReport = dataMap.containsKey("forGroupReport") && dataMap.get("forGroupReport")!=null ? 
					(Map<String, Object>)dataMap.get("forGroupReport")
					: null;
			int recurringAction = 0;//0=never; 1=stop it; 2=create new request;
			// Id of the cloned request; when a clone is made it replaces requestId in the job data
			// so the next firing runs the clone.
			int nextCreatedId = 0;
			boolean isGroupLast = false;
			// Stays null if no request is found; the generic failure handler checks for that
			// before writing to it.
			RequestTaskBean taskBean = null;
			RecurringRequest recurringRequest = null;
			try {
				
					// Stored in the field as well as used here because routeAfterRun saves the
					// request through it.
					requestDao = DaoFactory.getRequestDao(
							AppConfig.DATABASE, dc, vdc);
					// The requestId entry must be an Integer; requests are read as the "SYSTEM"
					// user.
					request = requestDao.findRequestById(
							(Integer) dataMap.get("requestId"), "SYSTEM");
					if (request != null) {
						taskBean = requestDao.findRequestTask(request.getId(),
								"REPORTEXECUTION");
						// Only forwarded to the approval job scheduled by routeAfterRun.
						if (dataMap.containsKey("isGroupLast")
								&& dataMap.get("isGroupLast") != null) {
							isGroupLast = (boolean) dataMap.get("isGroupLast");
						}
						
						if (("Recurring"
								.equals(dataMap.get("frequency").toString()) || "Advanced"
								.equals(dataMap.get("frequency").toString()))
								&& 0 == request.getNextCreated()) {
							recurringRequest = requestDao.findRecurringRequest(
									request.getRecurringId(), "SYSTEM");
							// The series ends when an end date is set and there is no next fire
							// time or the next fire time is after it; for example, an end date of
							// day 10 and a next fire on day 11 gives compareTo > 0 and action 1.
							if (recurringRequest.getEndDate() != null
									&& (context.getNextFireTime() == null || context
											.getNextFireTime().compareTo(
													recurringRequest
															.getEndDate()) > 0)) {
								recurringAction = 1;
								recurringRequest.setStatus("COMPLETED");
								recurringRequest.setNextRuntime(null);
								recurringRequest.setRequestId(request.getId());
								recurringRequest.setLastRunTime(Calendar
										.getInstance().getTime());
							} else {
								// Otherwise the request is cloned as the next WAITING run,
								// starting at the trigger's next fire time.
								recurringAction = 2;
								Request newRequest = new Request();
								// LovRun requests keep their group id; others get a new one from
								// the request count plus one, so with 41 requests the clone gets
								// group 42.
								if("LovRun".equals(request.getRequestFor())){
									newRequest.setGroupId(request.getGroupId());
								}else{
									newRequest.setGroupId(requestDao.countRequests() + 1);
								}
								newRequest.setGroupName(request.getGroupName());
								newRequest.setFrequency(request.getFrequency());
								newRequest.setStatus("WAITING");
								newRequest.setStartDate(context
										.getNextFireTime());
								newRequest.setUserName(request.getUserName());
								newRequest.setCreated_by(request
										.getCreated_by());
								newRequest.setCreated_on(Calendar.getInstance()
										.getTime());
								newRequest.setLast_updated_by(request
										.getLast_updated_by());
								newRequest.setFileId(request.getFileId());
								newRequest.setReportEndUser(request.getReportEndUser());
								newRequest.setOutput_path(request.getOutput_path());
								newRequest.setOutput_name(request.getOutput_name());
								newRequest.setOutput_suffix(request.getOutput_suffix());
								newRequest.setOutput_privileges(request.getOutput_privileges());
								newRequest.setOutput_visibility(request.getOutput_visibility());
								newRequest.setOutput_format(request.getOutput_format());
								newRequest.setDelivery_path(request.getDelivery_path());
								
								// Report bursting: copy the bursting definition for the next run
								if(reportBursting){
									// Any IOException or JSONException here is only logged, and
									// the clone keeps the output name, format and path copied from
									// the original above.
									try {
										 // Each bursting setting falls back to the original
										 // request's value when the group settings lack it.
										 String outputName = forGroupReport.containsKey("outputname") ? forGroupReport.get("outputname").toString() : request.getOutput_name();
											 String outputSuffix = forGroupReport.containsKey("outputsuffix") && forGroupReport.get("output_suffix") != null ? forGroupReport.get("outputsuffix").toString() : request.getOutput_name();
											 String outputType = forGroupReport.containsKey("outputtype") && forGroupReport.get("outputtype") != null ? forGroupReport.get("outputtype").toString() : request.getOutput_format();
													 // Appended to the output name so the clone's
													 // temporary burst folder gets a name distinct from
													 // the current run's.
													 String timestamp = new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S").format(new Date());
													 String modifiedOutputName = outputName + " " + timestamp;
										    String ouputPath = null;
											// Approval requests write under the vdc approval
											// category; the rest write under the end user's
											// reports area, or the requesting user's when no end
											// user is set.
											if (request.getApprovalRequired() == 1) {
												ouputPath = AppConfig.REPOSITORYLOCATION_PATH
														+ "/"
														+ vdc
														+ AppConfig.getCategory("APPROVAL")
														+ "/"
														+ modifiedOutputName;
												
											} else {
												ouputPath = AppConfig.REPOSITORYLOCATION_PATH
														+ "/"
														+vdc
														+ "/"
														+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request
																.getReportEndUser() : request
																.getUserName())
														+ AppConfig.getCategory("REPORTS")
														+ request.getOutput_path()
														+ modifiedOutputName;
												
											}
											
											// Folder of the current run, named by tempoutputname;
											// it holds the .br bursting definition that is copied
											// for the next run.
											String ouputPathForTemp = request.getApprovalRequired() == 1 ? AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+AppConfig.getCategory("APPROVAL")+"/"+forGroupReport.get("tempoutputname").toString() : AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+"/"+(StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName())+AppConfig.getCategory("REPORTS")+request.getOutput_path()+forGroupReport.get("tempoutputname").toString();
											String userReportsFolder = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+"/"+(StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName())+AppConfig.getCategory("REPORTS");
											// resolveWithin throws IOException when a path leaves
											// its base folder, which lands in the catch below and
											// skips the clone's bursting setup.
											ouputPath = resolveWithin(request.getApprovalRequired() == 1 ? AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+AppConfig.getCategory("APPROVAL") : userReportsFolder, ouputPath);
											ouputPathForTemp = resolveWithin(request.getApprovalRequired() == 1 ? AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+AppConfig.getCategory("APPROVAL") : userReportsFolder, ouputPathForTemp);
											// A failure to create the new folder, for instance
											// because it already exists, is logged at debug level
											// and ignored; the write below then needs the folder
											// to be present.
											try {
												java.nio.file.Path path1 = java.nio.file.Paths.get(ouputPath+"");
												java.nio.file.Files.createDirectory(path1);
											} catch (IOException e) {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
												
											}
											// The current definition is parsed as JSON before
											// being written, so a malformed file raises
											// JSONException instead of being copied.
											java.nio.file.Path path = java.nio.file.Paths.get(ouputPathForTemp+"/"+forGroupReport.get("tempoutputname").toString()+".br");
											String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
											JSONObject jsonObject = null;
											jsonObject = new JSONObject(content);
											
											// CREATE with TRUNCATE_EXISTING overwrites a
											// definition of the same name in the new folder.
											java.nio.file.Files.write(java.nio.file.Paths.get(ouputPath+"/"+modifiedOutputName+".br"), jsonObject.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
									        
											newRequest.setOutput_path(request.getOutput_path());
											newRequest.setOutput_name(outputName);
										    // The clone is marked with format "gbr", the same type
										    // used when the burst folder is registered and looked
										    // up after a bursting run.
										    newRequest.setOutput_format("gbr");
												
												// A copy is stored so the persisted job data gets
												// the new tempoutputname without changing the map
												// this run keeps reading.
												Map<String, Object> forBursting = new HashMap<String, Object>();
												forBursting.putAll(forGroupReport);
												forBursting.put("tempoutputname", modifiedOutputName);//Replace old temp output name to new
												context.getJobDetail().getJobDataMap().put("forGroupReport", forBursting);
								 
								} catch (IOException | JSONException e) {
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
										
									}
							}else{
										// Without bursting the clone repeats the original's output
										// name and format.
										newRequest.setOutput_name(request.getOutput_name());
										newRequest.setOutput_format(request.getOutput_format());
									}
								newRequest.setRequestFor(request.getRequestFor());
								newRequest.setNo_of_try_runReport(request
										.getNo_of_try_runReport());
								newRequest.setTry_frequency_runReport(request
										.getTry_frequency_runReport());
								newRequest.setRecurringId(request
										.getRecurringId());
								// Zero lets the clone spawn its own successor when it runs.
								newRequest.setNextCreated(0);
								newRequest.setEmail_required(request
										.getEmail_required());
								// Email addresses, templates and retry settings are copied only
								// when the email flag is 1; the same rule applies to the cc, bcc,
								// approval and group approval blocks below.
								if (1 == newRequest.getEmail_required()) {
									newRequest.setEmail_address(request
											.getEmail_address());
									newRequest.setEmail_toUsers(request
											.getEmail_toUsers());
									newRequest.setEmail_toRoles(request
											.getEmail_toRoles());
									newRequest.setEmail_templateId(request
											.getEmail_templateId());
									newRequest.setNo_of_try_email(request
											.getNo_of_try_email());
									newRequest.setTry_frequency_email(request
											.getTry_frequency_email());
								}

								newRequest.setEmail_required_cc(request
										.getEmail_required_cc());
								newRequest.setEmail_required_bcc(request
										.getEmail_required_bcc());

								if (1 == newRequest.getEmail_required_cc()) {
									newRequest.setEmail_cc(request
											.getEmail_cc());
									newRequest.setEmail_cc_tousers(request
											.getEmail_cc_tousers());
									newRequest.setEmail_cc_toroles(request
											.getEmail_cc_toroles());
								}
								
								if(1 == newRequest.getEmail_required_bcc()){
									newRequest.setEmail_bcc(request
											.getEmail_bcc());
									newRequest.setEmail_bcc_tousers(request
											.getEmail_bcc_tousers());
									newRequest.setEmail_bcc_toroles(request
											.getEmail_bcc_toroles());
								}
								
								// Export and inline flags are copied only when set to 1; otherwise
								// the clone keeps the new Request's default.
								if(1 == request
										.getExportReport()){
										newRequest.setExportReport(request
												.getExportReport());
									}

								if(1 == request
										.getInlineReport()){
										newRequest.setInlineReport(request
												.getInlineReport());
									}								

								newRequest.setApprovalRequired(request
										.getApprovalRequired());
								if (1 == newRequest.getApprovalRequired()) {
									newRequest.setApprovalTo_entity(request
											.getApprovalTo_entity());
									newRequest.setApprovalTo_id(request
											.getApprovalTo_id());
									newRequest.setNo_of_try_approval(request
											.getNo_of_try_approval());
									newRequest.setTry_frequency_approval(request
											.getTry_frequency_approval());
								}

								newRequest.setGroupApprovalRequired(request
										.getGroupApprovalRequired());

								if (1 == newRequest
										.getGroupApprovalRequired()) {
									newRequest.setGroupApprovalTo_entity(request
											.getGroupApprovalTo_entity());
									newRequest.setGroupApprovalTo_id(request
											.getGroupApprovalTo_id());
									newRequest.setNo_of_try_groupApproval(request
											.getNo_of_try_groupApproval());
									newRequest.setTry_frequency_groupApproval(request
											.getTry_frequency_groupApproval());
								}
								// updateRequest returns the new row id, which the parameter copy
								// and task creation below depend on.
								nextCreatedId = requestDao
										.updateRequest(newRequest);
								newRequest.setId(nextCreatedId);
								List<RequestParameterBean> requestParameters = requestDao
										.findRequestParameters(request.getId());

								// The loaded parameter beans are re-pointed to the clone's id and
								// inserted as new rows; the original's parameter rows are left as
								// they are.
								if (requestParameters != null
										&& !requestParameters.isEmpty()) {
									for (RequestParameterBean parameterBean : requestParameters) {
										parameterBean.setRequestId(nextCreatedId);
									}
									requestDao
											.insertRequestParameters(requestParameters);
								}

								// Creates the clone's task records, so the clone has its own
								// REPORTEXECUTION task to load when it runs.
								new RequestScheduler().createRequestTasks(
										newRequest, dc, vdc);
								recurringRequest.setNextRuntime(context
										.getNextFireTime());
								recurringRequest.setRequestId(request.getId());
								recurringRequest.setStatus("RUNNING");
								recurringRequest.setLastRunTime(Calendar
										.getInstance().getTime());
								// Saving nextCreated = 1 on the original stops a retry of this
								// same request from cloning it again.
								request.setNextCreated(1);
								requestDao.insertRequest(request);
							}
							// Runs for both actions: it saves the COMPLETED series from action 1
							// or the RUNNING series with its next run time from action 2.
							requestDao.updateRecurringRequest(recurringRequest);
						}
						// The run is marked RUNNING and one report retry is used up before any
						// report work starts, so a request with 3 tries left is saved with 2.
						request.setStatus("RUNNING");
						request.setNo_of_try_runReport(request
								.getNo_of_try_runReport() - 1);
						requestDao.insertRequest(request);
						FileFolderDAO fileDao = DaoFactory.getFileFolderDao(
								AppConfig.DATABASE, dc, vdc);

						if (reportBursting) {
							// The tempoutputname entry is required; without it this line throws
							// NullPointerException into the bursting failure handler.
							String tempOutputName = forGroupReport.get("tempoutputname").toString();
							try {
								String burstOutputPath;
								if (request.getApprovalRequired() == 1) {
									burstOutputPath = AppConfig.REPOSITORYLOCATION_PATH
											+ "/"
											+ vdc
											+ AppConfig.getCategory("APPROVAL")
											+ "/"
											+ tempOutputName;
								} else {
									burstOutputPath = AppConfig.REPOSITORYLOCATION_PATH
											+ "/"
											+ vdc
											+ "/"
											+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request
													.getReportEndUser() : request
													.getUserName())
											+ AppConfig.getCategory("REPORTS")
											+ request.getOutput_path()
											+ tempOutputName;
								}
								// Base folders used by resolveWithin to keep the burst folder
								// under the user's reports area or the approval area.
								String reportsFolder = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
										+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName())
										+ AppConfig.getCategory("REPORTS");
								String approvalFolder = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + AppConfig.getCategory("APPROVAL");
								if (request.getApprovalRequired() == 1) {
									burstOutputPath = resolveWithin(approvalFolder, burstOutputPath);
									// Also checks that the approval output folder lies within the
									// approval area, throwing IOException when it does not.
									resolveWithin(approvalFolder, approvalFolder + "/" + request.getOutput_name());
								} else {
									burstOutputPath = resolveWithin(reportsFolder, burstOutputPath);
								}
								Map<String, Object> burstDefinition = null;
								String deliveryPath = null;
								// The .br definition is read only if the file exists and is parsed
								// by Jackson into a map whose "data" entry supplies reportId,
								// dsId, headers_Para, original_Para, originalparameterTypeObject
								// and uniqueId.
								if (Paths.get(burstOutputPath + "/" + tempOutputName + ".br").toFile().isFile()) {
									burstDefinition = (Map) new ObjectMapper().readValue(
											Files.readAllBytes(Paths.get(burstOutputPath + "/" + tempOutputName + ".br")),
											new TypeReference<Map<Object, Object>>() {});
								}
								// Stored parameters are converted to typed values by
								// ConditionUtils.parseValue and passed to the dataset preview as
								// paramValues; with no parameters the paramValues entry is
								// omitted.
								List<RequestParameterBean> requestParameters = requestDao
										.findRequestParameters(request.getId());
								Map<String, Object> paramValues = null;
								if (requestParameters != null && !requestParameters.isEmpty()) {
									paramValues = new HashMap<String, Object>();
									for (RequestParameterBean parameterBean : requestParameters) {
										paramValues.put(parameterBean.getParamName(),
												ConditionUtils.parseValue(parameterBean.getParamDataType(),
														parameterBean.getParamValue()));
									}
								}
								Map<String, Object> outputParams = new HashMap<String, Object>();
								outputParams.put("outputPath", null);
								if (paramValues != null) {
									outputParams.put("paramValues", paramValues);
								}
								Map<String, Object> reportData = (Map<String, Object>) burstDefinition.get("data");
								reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
										+ fileDao.getAbsoluteFilePath(Integer.valueOf(reportData.get("reportId").toString())
												.intValue());
								// A blank path, or one with no file on disk, raises
								// RuntimeException, which the bursting handler records as FAILED.
								if (!StringUtils.isNotBlank(reportPath) || !Paths.get(reportPath).toFile().exists()) {
									if (StringUtils.isBlank(reportPath)) {
										throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
									}
									throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
								}
								// The task is marked STARTED and its trial count goes up by one
								// before the dataset is queried.
								taskBean.setStatus("STARTED");
								taskBean.setComments("Report Start Executing");
								taskBean.setTrial(taskBean.getTrial() + 1);
								taskBean.setStartTime(Calendar.getInstance().getTime());
								requestDao.updateRequestTask(taskBean);
								// The preview returns a "format" and "data"; "json" data is a list
								// of row maps keyed by column, "sjson" data is a list of lists
								// whose first row describes the columns. Any other format runs no
								// instances and leaves the metadata map empty.
								Map<String, Object> responseMap = new ArtifactService()
										.spreviewDatasetNew(outputParams, Integer.valueOf(reportData.get("dsId").toString()),
												request.getUserName(), null, dc, vdc, "DATASETS", dsName, request.getUserName());
								// Maps each bursting key to the generated output file name
								Map<String, Object> metadataMap = new HashMap<String, Object>();
								// The pattern is captured once because each row overwrites the
								// request's output suffix with a formatted time; later rows and
								// the final name format from this saved pattern.
								String suffixPattern = request.getOutput_suffix();
								if (responseMap.containsKey("format") && responseMap.get("format").equals("json")) {
									for (Map<String, Object> dataRow : (List<Map<String, Object>>) responseMap.get("data")) {
										// A cleared running flag stops the loop between rows; the
										// check after the loops turns that into a cancel.
										if (!this.running) {
											break;
										}
										// Fresh copies are made for each row because the header
										// map is overwritten with that row's values below.
										Map<String, Object> headers = new HashMap<String, Object>((Map<String, Object>) reportData.get("headers_Para"));
										Map<String, Object> params = new HashMap<String, Object>((Map<String, Object>) reportData.get("original_Para"));
										Map<String, Object> paramTypes = new HashMap<String, Object>((Map<String, Object>) reportData.get("originalparameterTypeObject"));
										// Header entries mapped to "none" are dropped, so they
										// never become report parameters.
										headers.entrySet().removeIf(entry -> headers.get(entry.getKey()).equals("none"));
										// The row's value in the uniqueId column keys the metadata
										// entry; a missing value becomes the string "null".
										String metaId = String.valueOf(dataRow.get(reportData.get("uniqueId").toString()));
										if (StringUtils.isNotBlank(request.getOutput_suffix())) {
											request.setOutput_suffix(new SimpleDateFormat(suffixPattern).format(new Date()));
										}
										// xls_spudsoft output is given the .xls extension.
										String outputFormatTest = forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft") ? "xls"
												: forGroupReport.get("outputtype").toString();
										// createTempFile is used to obtain an unused name of the
										// form AIV...ext in the burst folder; the file is deleted
										// at once so the report engine creates it.
										File fullTempOutputFileTest = File.createTempFile("AIV", "." + outputFormatTest, new File(burstOutputPath));
										String tempOutputFileTest = fullTempOutputFileTest.getName();
										fullTempOutputFileTest.delete();
										String outputPathTest;
										// With approval the instance is written under a folder
										// named after the output name in the approval area instead
										// of the burst folder.
										if (request.getApprovalRequired() == 1) {
											outputPathTest = AppConfig.REPOSITORYLOCATION_PATH
													+ "/"
													+ vdc
													+ AppConfig.getCategory("APPROVAL")
													+ "/"
													+ request.getOutput_name()
													+ "/"
													+ tempOutputFileTest;
										} else {
											outputPathTest = burstOutputPath
													+ "/"
													+ tempOutputFileTest;
										}
										List<Map<String, Object>> paramObjectsTest = null;
										Map<String, Object> paramMapTest;
										// BIRT takes a flat name-to-value map; Jasper and Pentaho
										// take a list of maps holding name, value and type.
										if (!reportPath.contains(".jrxml") && !reportPath.contains(".jasper") && !reportPath.contains(".prpt")) {
											paramMapTest = new HashMap<String, Object>();
										} else {
											paramObjectsTest = new ArrayList<Map<String, Object>>();
											paramMapTest = new HashMap<String, Object>();
										}
										// Each header's column name is replaced by the row's
										// value, then merged over the original parameters; for
										// example headers {region: "REGION_COL"} and row
										// {REGION_COL: "East"} give region = "East". Only existing
										// keys are replaced, so iterating while putting is
										// allowed.
										for (Map.Entry<String, Object> header : headers.entrySet()) {
											headers.put(header.getKey(), dataRow.get(header.getValue()));
										}
										params.putAll(headers);
										for (String param : params.keySet()) {
											if (reportPath.contains(".rptdesign")) {
												paramMapTest.put(param, params.get(param));
											}
											if (!reportPath.contains(".jrxml") && !reportPath.contains(".jasper") && !reportPath.contains(".prpt")) {
												continue;
											}
											paramMapTest.put("name", param);
											paramMapTest.put("value", params.get(param));
											paramMapTest.put("type", paramTypes.get(param));
											paramObjectsTest.add(paramMapTest);
										}
										// runReportInstance returns 1 when the instance ran
										// without an exception; only those instances are recorded
										// in the metadata map.
										if (runReportInstance(reportData, forGroupReport, paramMapTest, paramObjectsTest, outputPathTest, dc, vdc) == 1) {
											metadataMap.put(metaId, tempOutputFileTest);
										}
									}
								} else if (responseMap.containsKey("format") && responseMap.get("format").equals("sjson")) {
									// First row holds the column descriptions, the rest hold the values
									List<Object> dataList = (List<Object>) responseMap.get("data");
									// Column descriptors are maps whose "alias" entry names the
									// column.
									List<Object> columns = (List<Object>) dataList.get(0);
									ArrayList<Object> headerColumns = new ArrayList<Object>(((Map<String, Object>) reportData.get("headers_Para")).values());
									// Builds alias to column index for the uniqueId column and
									// every header column. For columns [ID, NAME, X], uniqueId ID
									// and header values [NAME], the result is {ID: 0, NAME: 1}. If
									// two indexes share an alias, the final toMap throws
									// IllegalStateException, which fails the run.
									Map<String, Integer> columnIndexes = IntStream.range(0, columns.size())
											.filter(index -> reportData.get("uniqueId").toString()
													.equals(((Map) columns.get(index)).get("alias")) || headerColumns.stream()
													.anyMatch(column -> column != null && column.equals(((Map) columns.get(index)).get("alias"))))
											.mapToObj(index -> index)
											.collect(Collectors.groupingBy(Function.identity(),
													Collectors.toMap(index -> ((Map) columns.get(index)).get("alias").toString(),
															index -> index))).values().stream()
											.collect(Collectors.toMap(aliasMap -> aliasMap.keySet().iterator().next(),
													aliasMap -> aliasMap.values().iterator().next()));
									// The first row holds the descriptors, so value rows start at
									// index 1.
									Iterator<Object> rows = dataList.subList(1, dataList.size()).iterator();
									while (rows.hasNext() && this.running) {
										Map<String, Object> headers = new HashMap<String, Object>((Map<String, Object>) reportData.get("headers_Para"));
										Map<String, Object> params = new HashMap<String, Object>((Map<String, Object>) reportData.get("original_Para"));
										Map<String, Object> paramTypes = new HashMap<String, Object>((Map<String, Object>) reportData.get("originalparameterTypeObject"));
										headers.entrySet().removeIf(entry -> headers.get(entry.getKey()).equals("none"));
										List<Object> row = (List<Object>) rows.next();
										// The uniqueId column must be among the resolved aliases;
										// otherwise the lookup returns null and this line throws
										// NullPointerException.
										String metaId = row.get(Integer.valueOf(columnIndexes.get(reportData.get("uniqueId").toString())
												.toString())).toString();
										if (StringUtils.isNotBlank(request.getOutput_suffix())) {
											request.setOutput_suffix(new SimpleDateFormat(suffixPattern).format(new Date()));
										}
										String outputFormatTest = forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft") ? "xls"
												: forGroupReport.get("outputtype").toString();
										File fullTempOutputFileTest = File.createTempFile("AIV", "." + outputFormatTest, new File(burstOutputPath));
										String tempOutputFileTest = fullTempOutputFileTest.getName();
										fullTempOutputFileTest.delete();
										String outputPathTest;
										if (request.getApprovalRequired() == 1) {
											outputPathTest = AppConfig.REPOSITORYLOCATION_PATH
													+ "/"
													+ vdc
													+ AppConfig.getCategory("APPROVAL")
													+ "/"
													+ request.getOutput_name()
													+ "/"
													+ tempOutputFileTest;
										} else {
											outputPathTest = burstOutputPath
													+ "/"
													+ tempOutputFileTest;
										}
										List<Map<String, Object>> paramObjectsTest = null;
										Map<String, Object> paramMapTest;
										if (!reportPath.contains(".jrxml") && !reportPath.contains(".jasper") && !reportPath.contains(".prpt")) {
											paramMapTest = new HashMap<String, Object>();
										} else {
											paramObjectsTest = new ArrayList<Map<String, Object>>();
											paramMapTest = new HashMap<String, Object>();
										}
										// Header values are read by the column index found for
										// each header's alias.
										for (Map.Entry<String, Object> header : headers.entrySet()) {
											headers.put(header.getKey(),
													row.get(Integer.valueOf(columnIndexes.get(header.getValue()).toString())));
										}
										params.putAll(headers);
										for (String param : params.keySet()) {
											if (reportPath.contains(".rptdesign")) {
												paramMapTest.put(param, params.get(param));
											}
											if (!reportPath.contains(".jrxml") && !reportPath.contains(".jasper") && !reportPath.contains(".prpt")) {
												continue;
											}
											paramMapTest.put("name", param);
											paramMapTest.put("value", params.get(param));
											paramMapTest.put("type", paramTypes.get(param));
											paramObjectsTest.add(paramMapTest);
										}
										if (runReportInstance(reportData, forGroupReport, paramMapTest, paramObjectsTest, outputPathTest, dc, vdc) == 1) {
											metadataMap.put(metaId, tempOutputFileTest);
										}
									}
								}
								// Raised after the loops so the catch below marks the task and
								// request CANCELLED instead of registering partial output.
								if (!this.running) {
									throw new InterruptedException();
								}
								String outputFileName;
								// The final name is the output name plus a space and the suffix
								// formatted at this moment, or the bare name when no suffix is
								// set.
								if (StringUtils.isNotBlank(request.getOutput_suffix())) {
									request.setOutput_suffix(new SimpleDateFormat(suffixPattern).format(new Date()));
									outputFileName = request.getOutput_name() + " " + request.getOutput_suffix();
								} else {
									outputFileName = request.getOutput_name();
								}
								// The metadata map is written as JSON into the burst folder; a
								// failure here is logged and the run still completes.
								Gson gson = new Gson();
								try {
									Writer writer = new FileWriter(burstOutputPath + "/" + outputFileName + ".metadata");
									gson.toJson(metadataMap, writer);
									writer.flush();
									writer.close();
								} catch (Exception e) {
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, e.getMessage(), null);
								}
								taskBean.setStatus("COMPLETED");
								taskBean.setComments("Report Executed");
								taskBean.setEndTime(Calendar.getInstance().getTime());
								requestDao.updateRequestTask(taskBean);
								request.setReportStatus("EXECUTED");
								// Privileges are stored as entries joined by ";" with parts joined
								// by ":"; "ROLE:admin:2;USER:u1" yields two beans, the second with
								// 0 as its number. An entry with fewer than two parts throws
								// ArrayIndexOutOfBoundsException.
								List<PrivilegeBean> privileges = null;
								if (request.getOutput_privileges() != null) {
									privileges = new ArrayList<PrivilegeBean>();
									String[] privilegesList = request
											.getOutput_privileges()
											.split(";");
									for (String privRow : privilegesList) {
										String[] permission = privRow
												.split(":");
										privileges
												.add(new PrivilegeBean(
														permission[0],
														permission[1],
														null,
														permission.length <= 2 ? 0
																:Integer.parseInt(permission[2])));
									}
								}
								// Final folder for the burst output, named after the output file
								// name inside the user's reports area.
								String finalOutputPath = AppConfig.REPOSITORYLOCATION_PATH
										+ "/"
										+ vdc
										+ "/"
										+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request
												.getReportEndUser() : request
												.getUserName())
										+ AppConfig.getCategory("REPORTS")
										+ request.getOutput_path()
										+ outputFileName;
								resolveWithin(reportsFolder, finalOutputPath);
								int fileId = 0;
								// A new file version of type "gbr" is registered only when no
								// folder exists at the final path yet.
								if (StringUtils.isNotBlank(finalOutputPath) && !Files.exists(Paths.get(finalOutputPath))) {
									fileId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
											StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
													: request.getUserName(), outputFileName, "gbr", request.getOutput_visibility(), privileges,
											"PVT".equalsIgnoreCase(request.getOutput_visibility())
													? "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
															: request.getUserName()) : null, dc, vdc);
								}
								// An existing folder at the final path is deleted so the burst
								// folder can be moved into its place below.
								if (Files.exists(Paths.get(finalOutputPath))) {
									ConditionUtils.deleteDirectory(finalOutputPath);
								}
								// An id of 0 or -1 means no version was created, so the existing
								// file is looked up by name and path and its last-update time
								// refreshed.
								if (fileId == 0 || fileId == -1) {
									fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
											.getFileIdByNameOrPath("REPORTS", request.getOutput_path(), outputFileName, "gbr",
													StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
															: request.getUserName());
									new FileFolderService().updateFileLastUpdate(fileId, dc, vdc);
								}
								// For document outputs the source report's runnable output types
								// are copied to the new file with whitespace stripped, so "pdf,
								// html" becomes "pdf,html".
								if (Arrays.asList(new String[] { "rptdocument", "phtml", "prptdocument" })
										.contains(forGroupReport.get("outputtype").toString())) {
									String runnableTypes = fileDao.getFileOutputTypes(Integer.valueOf(reportData.get("reportId").toString()))
											.replaceAll("\\s+", "");
									List<String> runnableTypeList = new ArrayList<>();
									runnableTypeList.addAll(Arrays.asList(runnableTypes.split(",")));
									fileDao.addFileOutputTypes(fileId, StringUtils.join(runnableTypeList.toArray(), ","));
								}
								// The burst folder is moved to the final path, then the .br file
								// inside is renamed from the temp name to the final output name;
								// when finalOutputPath is absolute, resolveSibling returns it
								// unchanged.
								if (Files.exists(Paths.get(burstOutputPath))) {
									Path tempDirectory = Paths.get(burstOutputPath);
									Files.move(tempDirectory, tempDirectory.resolveSibling(finalOutputPath), StandardCopyOption.REPLACE_EXISTING);
									Path burstFile = Paths.get(finalOutputPath + "/" + forGroupReport.get("tempoutputname").toString() + ".br");
									Files.move(burstFile, burstFile.resolveSibling(Paths.get(finalOutputPath + "/" + outputFileName + ".br")),
											StandardCopyOption.REPLACE_EXISTING);
								}
								request.setOutput_name(outputFileName);
								request.setOutput_id(fileId);
								// The delivery folder must resolve under AppConfig.DELIVERY_PATH,
								// otherwise IOException fails the run.
								if (StringUtils.isNotBlank(request.getDelivery_path())) {
									deliveryPath = resolveWithin(AppConfig.DELIVERY_PATH, AppConfig.DELIVERY_PATH + request.getDelivery_path());
								}
								// Copy the burst output folder to the delivery path
								if (StringUtils.isNotBlank(request.getDelivery_path())) {
									String deliveredPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
											+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(request.getOutput_id());
									try {
										if (forGroupReport.get("outputtype").toString().equalsIgnoreCase("xls_spudsoft")) {
											StringBuilder sb = new StringBuilder(deliveredPath);
											sb.replace(deliveredPath.lastIndexOf(".") + 1, deliveredPath.lastIndexOf(";"), "xls");
										}
										// Files.walk visits the folder itself before its contents,
										// so copying it creates the empty target folder and
										// parents exist before their files; each copy failure is
										// logged and the walk continues.
										Path deliveryTarget = Paths.get(resolveWithin(String.valueOf(deliveryPath), deliveryPath + "/" + outputFileName));
										Path sourceDirectory = Paths.get(finalOutputPath);
										if (Files.isDirectory(sourceDirectory)) {
											Files.walk(sourceDirectory).forEach(source -> {
												try {
													Files.copy(source, deliveryTarget.resolve(sourceDirectory.relativize(source)),
															StandardCopyOption.REPLACE_EXISTING);
												} catch (IOException e1) {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, e1.getMessage(), e1);
												}
											});
										}
									} catch (FileSystemException e) {
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
									}
								}
								// The request is saved with its final output name and file id
								// before routing decides approval, mail or completion.
								requestDao.insertRequest(request);
								routeAfterRun(request, isGroupLast, dc, vdc, dsName);
								// The job now points at the clone, so its next firing runs the
								// next occurrence.
								if (recurringAction == 2) {
									context.getJobDetail().getJobDataMap()
											.put("requestId", nextCreatedId);
								}
							} catch (Exception e) {
								if (!(e instanceof InterruptedException)) {
									taskBean.setStatus("FAILED");
									taskBean.setComments("Report Failed to Execute.");
									taskBean.setEndTime(Calendar.getInstance().getTime());
									// Error logs are cut to 254 characters, so a 300-character
									// message keeps its first 254.
									taskBean.setErrorLog(e.getMessage() != null && e.getMessage().length() > 255 ? e
											.getMessage().substring(0, 254) : e
											.getMessage());
									requestDao.updateRequestTask(taskBean);
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report", e);
									if (recurringAction > 0) {
										JobDetail detail = context.getJobDetail();
										detail.getJobDataMap().put("nextCreatedId", nextCreatedId);
										detail.getJobDataMap().put("updateJobMapFlag",
												recurringAction);
									}
									throw new JobExecutionException();
								}
								// Cancel path: task and request become CANCELLED; action 1 closes
								// the series with the request's start date as last run, and action
								// 2 still points the job at the clone already created.
								this.running = false;
								taskBean.setStatus("CANCELLED");
								taskBean.setComments("Report Execution cancelled");
								taskBean.setEndTime(Calendar.getInstance().getTime());
								taskBean.setErrorLog("Report cancelled by user");
								requestDao.updateRequestTask(taskBean);
								requestDao.updateRequestTaskStatus(request.getId(), "CANCELLED");
								request.setStatus("CANCELLED");
								request.setEndDate(Calendar.getInstance().getTime());
								requestDao.insertRequest(request);
								if (1 == recurringAction) {
									recurringRequest.setStatus("COMPLETED");
									recurringRequest.setNextRuntime(null);
									recurringRequest.setRequestId(request.getId());
									recurringRequest.setLastRunTime(request.getStartDate());
									requestDao.updateRecurringRequest(recurringRequest);
								} else if (2 == recurringAction) {
									context.getJobDetail().getJobDataMap()
											.put("requestId", nextCreatedId);
								}
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
										"Report Execution Job cancelled by user", e);
							}
						} else {
						// The report design is found through the request's file id; the repository
						// root and vdc are prefixed to the stored relative path.
						reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
								+ fileDao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()).intValue());
						if (!StringUtils.isNotBlank(reportPath) || !Paths.get(reportPath).toFile().exists()) {
							if (StringUtils.isBlank(reportPath)) {
								throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
							}
							throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
						}
						String deliveryPath = null;
						String deliveryFile = null;
						// The task is marked STARTED and its trial count raised before the output
						// name is built.
						taskBean.setStatus("STARTED");
						taskBean.setComments("Report Start Executing");
						taskBean.setTrial(taskBean.getTrial() + 1);
						taskBean.setStartTime(Calendar.getInstance().getTime());
						requestDao.updateRequestTask(taskBean);	

						StringBuilder outputFileName = new StringBuilder();
						// The stored suffix is a date pattern; it is replaced on the request by
						// the formatted current time, so the saved request carries the formatted
						// text.
						if (StringUtils.isNotBlank(request.getOutput_suffix())) {
							request.setOutput_suffix(new SimpleDateFormat(
									request.getOutput_suffix())
									.format(new Date()));
							outputFileName.append(request.getOutput_name())
									.append(" ")
									.append(request.getOutput_suffix());
						} else {
							outputFileName.append(request.getOutput_name());
						}

						// Only the file extension maps xls_spudsoft to xls; the engines still
						// receive xls_spudsoft as the format.
						String outputFormat = request.getOutput_format().toString().equalsIgnoreCase("xls_spudsoft") ? "xls" : request.getOutput_format().toString();

						// Build the path of the generated output file
						String outputName = null;

						// The temporary output carries the request id, so output name "Sales" for
						// request 57 in pdf becomes "Sales_57.pdf" in the approval or reports
						// folder.
						if (request.getApprovalRequired() == 1) {
							outputName = AppConfig.REPOSITORYLOCATION_PATH
									+ "/"
									+ vdc
									+ AppConfig.getCategory("APPROVAL")
									+ "/"
									+ outputFileName.toString()
									+ "_"
									+ request.getId() + "." + outputFormat;

						} else {
							outputName = AppConfig.REPOSITORYLOCATION_PATH
									+ "/"
									+ vdc
									+ "/"
									+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request
											.getReportEndUser() : request
											.getUserName())
									+ AppConfig.getCategory("REPORTS")
									+ request.getOutput_path()
									+ outputFileName.toString() + "_"
									+ request.getId() + "." + outputFormat;
						}

						// Rejects an output path that resolves outside its base folder before any
						// report is run.
						if (request.getApprovalRequired() == 1) {
							outputName = resolveWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
									+ AppConfig.getCategory("APPROVAL"), outputName);
						} else {
							outputName = resolveWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
									+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName())
									+ AppConfig.getCategory("REPORTS"), outputName);
						}

						// Load the request parameters
						List<RequestParameterBean> paramQuery = requestDao
								.findRequestParameters(request.getId());
						Map<String, Object> paramMap = null;
						List<Map<String, Object>> paramObjects = null;
						// With no parameter list both holders stay null and the report runs
						// without parameters.
						if (paramQuery != null) {
							// Jasper and Pentaho take a list of parameter maps, BIRT takes a single map
							if (reportPath.contains(".jrxml") 
									|| reportPath.contains(".jasper")
									|| reportPath.contains(".prpt")) {
								paramObjects = new ArrayList<Map<String, Object>>();
							}else{
								paramMap = new HashMap<String, Object>();
							}

							// Set parameters for the report run task
							for (RequestParameterBean param : paramQuery) {
								
								// For BIRT each parameter goes into the single map; for Jasper and
								// Pentaho each parameter gets its own name, value and type map
								// appended to the list.
								if (reportPath.contains(".rptdesign")) {
									paramMap.put(param.getParamName(),
											param.getParamValue());
								}
								
								if(reportPath.contains(".jrxml") 
										|| reportPath.contains(".jasper") 
										|| reportPath.contains(".prpt")){
									paramMap = new HashMap<String, Object>();
									paramMap
											.put("name",
													param.getParamName());
									paramMap.put("value",
											param.getParamValue());
									paramMap.put("type",
											param.getParamDataType());
									paramObjects.add(paramMap);
								}
							}
						}
						
							// Jasper and Pentaho report success by their return value; only
							// success sets EXECUTED, and without it no output file is registered.
							if (reportPath.contains(".jrxml") || reportPath.contains(".jasper")) {
								boolean successInRunJasperReport = ConditionUtils.runJasperReport(
										request.getFileId(), reportPath,
										outputName, request.getOutput_format(), paramObjects, dc, vdc);
								if (successInRunJasperReport)
									request.setReportStatus("EXECUTED");
							} else if (reportPath.contains(".prpt")) {
								boolean success = ConditionUtils.runPentahoReport(request
										.getFileId(), reportPath, outputName,request.getOutput_format(),paramObjects);
								if (success)
									request.setReportStatus("EXECUTED");
									
							}else if (reportPath.contains(".rptdesign")) {
								BirtReportRunner brt = new BirtReportRunner(dc, vdc);
								IReportRunnable runnable = brt.openDesign(reportPath);
							HashMap<String, Object> originalParameterValues = new ReportRenderer2(
									dc, vdc).convertParameterValues(BirtEngineManager
									.getInstance().getReportEngine(dc, vdc),
									runnable, paramMap, dc, vdc);
							// The output format chooses the BIRT task type; rptdocument gets a
							// run-only task and the other formats get run-and-render tasks.
							switch (request.getOutput_format()) {
							case "rptdocument":
								engineTask = brt.createRunTask(runnable,
										originalParameterValues, outputName);
								break;
							case "pdf":
								engineTask = brt.renderPdfTask(runnable,
										originalParameterValues, outputName, null);
								break;
							case "odp":
							case "ods":
							case "odt":
							case "doc":
							case "pptx":
							case "docx":
								engineTask = brt.renderTask(runnable,
										originalParameterValues, outputName, null,request.getOutput_format());
								break;
							case "xlsx":
							case "xls":
							case "xls_spudsoft":
								engineTask = brt.renderExcelTask(runnable,
										originalParameterValues, outputName, null,request.getOutput_format());
								break;
							case "html":
								engineTask = brt.renderHtmlTask(runnable,
										originalParameterValues, outputName, null);
								break;
							default:
								break;
							}
							// Checked before run because interrupt can only cancel a task that
							// already exists.
							if (interrupted)
								throw new InterruptedException();
							if ("rptdocument"
									.equalsIgnoreCase(request.getOutput_format())) {
								((IRunTask) engineTask).run();
							} else {
								((IRunAndRenderTask) engineTask).run();
							}

								// A cancelled task sets the report status to CANCELLED, which the
								// check after the file handling turns into the cancel path; a
								// failed task throws with the engine's error list.
								int status = engineTask.getStatus();
								if (IEngineTask.STATUS_CANCELLED == status) {
									request.setReportStatus("CANCELLED");
			 
								} else if (IEngineTask.STATUS_SUCCEEDED == status) {
									request.setReportStatus("EXECUTED");
								} else if (IEngineTask.STATUS_FAILED == status) {
									throw new RuntimeException(engineTask
											.getErrors().toString());
								}
							
						} 

						// The report status is saved before the output file is registered.
						requestDao.insertRequest(request);

						if ("EXECUTED".equalsIgnoreCase(request
								.getReportStatus())) {
							// Registration happens only when the engine actually wrote the
							// temporary output file.
							if (Paths.get(outputName).toFile().exists()) {
								int fileId = 0;
								String path = null;
								// Approval output is registered in the APPROVAL category at "/"
								// under the end user, with the request id in its name.
								if (request.getApprovalRequired() == 1) {
									fileId = FileCreator.createFileVersion(
											"APPROVAL", "/",
											request.getReportEndUser(),
											outputFileName + "_"
													+ request.getId(),
											request.getOutput_format(), null,
											null, null, dc, vdc);
								} else {
									List<PrivilegeBean> privileges = null;
									if (request.getOutput_privileges() != null) {
										privileges = new ArrayList<PrivilegeBean>();
										String[] privilegesList = request
												.getOutput_privileges()
												.split(";");
										for (String privRow : privilegesList) {
											String[] permission = privRow
													.split(":");
											privileges
													.add(new PrivilegeBean(
															permission[0],
															permission[1],
															null,
															permission.length <= 2 ? 0
																	:Integer.parseInt(permission[2])));
										}
									}
									// When the privilege template flag is "true", an existing file
									// at the same path is reused and its privileges replaced by
									// the request's list.
									if (StringUtils.isNotBlank(request
											.getPrivilegeTemplateId())
											&& "true".equalsIgnoreCase(request
													.getPrivilegeTemplateId())) {
										fileId = fileDao.getFileIdByPath(
												"REPORTS",
												request.getOutput_path(),
												outputFileName.toString(),
												request.getOutput_format(),
												StringUtils.isNotBlank(request
														.getReportEndUser()) ? request
														.getReportEndUser()
														: request.getUserName());
										if (fileId > 0) {
											if (privileges != null) {
												fileDao.deleteFilePrivileges(fileId);
												for (PrivilegeBean privilegeBean : privileges) {
													privilegeBean
															.setFileId(fileId);
												}
												fileDao.addFilePrivileges(privileges);
											}
										}
									}
									// With no existing file and replaceDefault false, a new
									// version is created under the end user or, failing that, the
									// requesting user; PVT visibility adds that owner's folder.
									if (fileId == 0 && !replaceDefault) {
										if (StringUtils
												.isNotBlank(request
														.getReportEndUser())) {
											fileId = FileCreator
													.createFileVersion(
															"REPORTS",
															request.getOutput_path(),
															request.getReportEndUser(),
															outputFileName
																	.toString(),
															request.getOutput_format(),
															request.getOutput_visibility(),
															privileges,
															"PVT".equalsIgnoreCase(request
																	.getOutput_visibility()) ? "/"
																	+ request
																			.getReportEndUser()
																	: null,
															dc, vdc);
										} else {
											fileId = FileCreator
													.createFileVersion(
															"REPORTS",
															request.getOutput_path(),
															request.getUserName(),
															outputFileName
																	.toString(),
															request.getOutput_format(),
															request.getOutput_visibility(),
															privileges,
															"PVT".equalsIgnoreCase(request
																	.getOutput_visibility()) ? "/"
																	+ request
																			.getUserName()
																	: null,
															dc, vdc);
										}
									}else {
										// Reached when replaceDefault is true or a file id was
										// found above; the id then comes from
										// getDefaultFileIdByPath, and a new version is created
										// only when that lookup returns 0.
										Map<String, Object> parameters = new HashMap<String, Object>();
										parameters.put("category", "REPORTS");
										parameters.put("path", request.getOutput_path());
										parameters.put("name", outputFileName.toString());
										parameters.put("type", request.getOutput_format());
										parameters.put("owner", StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName());
										
										fileId = fileDao.getDefaultFileIdByPath(parameters);
										
										if(fileId==0){
											if (StringUtils
													.isNotBlank(request
															.getReportEndUser())) {
												fileId = FileCreator
														.createFileVersion(
																"REPORTS",
																request.getOutput_path(),
																request.getReportEndUser(),
																outputFileName
																		.toString(),
																request.getOutput_format(),
																request.getOutput_visibility(),
																privileges,
																"PVT".equalsIgnoreCase(request
																		.getOutput_visibility()) ? "/"
																		+ request
																				.getReportEndUser()
																		: null,
																dc, vdc);
											} else {
												fileId = FileCreator
														.createFileVersion(
																"REPORTS",
																request.getOutput_path(),
																request.getUserName(),
																outputFileName
																		.toString(),
																request.getOutput_format(),
																request.getOutput_visibility(),
																privileges,
																"PVT".equalsIgnoreCase(request
																		.getOutput_visibility()) ? "/"
																		+ request
																				.getUserName()
																		: null,
																dc, vdc);
											}
										}
									}
								}

								// A non-positive id means the file row could not be created or
								// found, and the run fails.
								if (fileId <= 0) {
									throw new RuntimeException(
											"Error while adding entry in db for file");
								}
								request.setOutput_id(fileId);
								new FileFolderService().updateFileLastUpdate(fileId, dc, vdc);
								if (request.getApprovalRequired() != 1) {
									// The stored path of the registered file is the move target
									// for the temporary output.
									path = AppConfig.REPOSITORYLOCATION_PATH
											+ "/"
											+ vdc
											+ DaoFactory
													.getFileFolderDao(
															AppConfig.DATABASE,dc,vdc)
													.getAbsoluteFilePath(
															fileId);
									// For a path ending "Sales.xls_spudsoft;2" the text between
									// the last dot and the last semicolon becomes xls, giving
									// "Sales.xls;2".
									if(request.getOutput_format().equalsIgnoreCase("xls_spudsoft")){
										StringBuilder sb=new StringBuilder(path);
										sb.replace(path.lastIndexOf(".")+1,path.lastIndexOf(";"), "xls");
										path=sb.toString();
									}
										
										// The parent joined with the file name rebuilds the same
										// path; REPLACE_EXISTING lets a new version overwrite a
										// file already there.
										Files.move(Paths.get(outputName),
												Paths.get(
														Paths.get(path)
																.getParent()
																.toString())
														.resolve(Paths
																.get(path)
																.getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
										// Document outputs inherit the source report's runnable
										// output types, with whitespace stripped, as in the
										// bursting path.
										if (Arrays.asList(
												new String[] {
														"rptdocument",
														"phtml",
														"prptdocument" })
												.contains(request
														.getOutput_format())) {
											String runnableTypes = fileDao
													.getFileOutputTypes(Integer.valueOf(request
															.getFileId()));
											runnableTypes = runnableTypes
													.replaceAll(
															"\\s+", "");
											List<String> runnableTypeList = new ArrayList<>();
											runnableTypeList
													.addAll(Arrays
															.asList(runnableTypes
																	.split(",")));
											fileDao.addFileOutputTypes(
													fileId,
													StringUtils.join(
															runnableTypeList
																	.toArray(),
															","));
										}
									
								} else {
									// Approval output is moved the same way, but output types are
									// not copied.
									path = AppConfig.REPOSITORYLOCATION_PATH
											+ "/"
											+ vdc
											+ DaoFactory
													.getFileFolderDao(
															AppConfig.DATABASE,dc,vdc)
													.getAbsoluteFilePath(
															fileId);
									if(request.getOutput_format().equalsIgnoreCase("xls_spudsoft")){
										StringBuilder sb=new StringBuilder(path);
										sb.replace(path.lastIndexOf(".")+1,path.lastIndexOf(";"), "xls");
										path=sb.toString();
									}
										Files.move(Paths.get(outputName),
												Paths.get(
														Paths.get(path)
																.getParent()
																.toString())
														.resolve(Paths
																.get(path)
																.getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
									
								}
								
								// Only the file name part of deliveryFile is used, joined to the
								// checked delivery folder.
								if (StringUtils.isNotBlank(request
										.getDelivery_path())) {
									deliveryPath = resolveWithin(AppConfig.DELIVERY_PATH, AppConfig.DELIVERY_PATH
											+ request.getDelivery_path());
									deliveryFile = AppConfig.DELIVERY_PATH
											+ request.getDelivery_path()
											+ outputFileName
											+ "."
											+ request.getOutput_format();
								}
								
								// Copy to the delivery path, retrying once if the file system is busy
								if(StringUtils.isNotBlank(request.getDelivery_path())){
									
									try {
										
										Files.copy(Paths.get(path),
												Paths.get(deliveryPath)
														.resolve(Paths.get(
																deliveryFile)
																.getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
									} catch (FileSystemException e) {
										// The retry waits 2000 ms; a second FileSystemException
										// propagates to the outer handler and fails the run.
										Thread.currentThread().sleep(2000);
										Files.copy(Paths.get(path),
												Paths.get(deliveryPath)
														.resolve(Paths.get(
																deliveryFile)
																.getFileName()),
												StandardCopyOption.REPLACE_EXISTING);
									}
								}


								// The task is completed and the request saved again so the output
								// id set above is stored.
								taskBean.setStatus("COMPLETED");
								taskBean.setComments("Report Executed");
								taskBean.setEndTime(Calendar.getInstance()
										.getTime());
								requestDao.updateRequestTask(taskBean);
								requestDao.insertRequest(request);

								// SynchRun requests get no success notification.
								if (!("SynchRun".equals(request
										.getRequestFor()))) {
									DaoFactory
											.getNotificationDao(
													AppConfig.DATABASE, dc, vdc)
											.insertNotification(
													new NotificationBean(
															request.getUserName(),
															"USER",
															"Report executed successfully.",
															"INFORMATIVE",
															Calendar.getInstance()
																	.getTime()));
								}
								routeAfterRun(request, isGroupLast, dc, vdc, dsName);
							
							}
				} else if ("CANCELLED".equals(request.getReportStatus())) {
					throw new InterruptedException();
				}

				// Runs for the non-bursting path; the bursting path sets this itself.
				if (recurringAction == 2) {
					context.getJobDetail().getJobDataMap()
							.put("requestId", nextCreatedId);
				}
						}

			} else {
				// With no request the job only logs and ends normally, so Quartz records no
				// failure.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "No record found in DB for requestId:"+dataMap.get("requestId"),null);
			}
		}catch (Exception e){

			// Cancellation is recorded like the bursting cancel path, then the method returns
			// normally instead of throwing.
			if (e instanceof java.lang.InterruptedException) {
				taskBean.setStatus("CANCELLED");
				taskBean.setComments("Report Execution cancelled");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				taskBean.setErrorLog("Report cancelled by user");
				requestDao.updateRequestTask(taskBean);
				requestDao.updateRequestTaskStatus(request.getId(), "CANCELLED");
				request.setStatus("CANCELLED");
				request.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(request);
				if (1 == recurringAction) {
					recurringRequest.setStatus("COMPLETED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(request.getStartDate());
					requestDao.updateRecurringRequest(recurringRequest);
				} else {
					if (2 == recurringAction) {
						context.getJobDetail().getJobDataMap()
								.put("requestId", nextCreatedId);
					}
				}

				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
				ReportExecutionJob3.class,
						"Report Execution Job cancelled by user",e);
				return;
			} else {
				// Any other failure marks the task FAILED when one was loaded, leaves
				// nextCreatedId and updateJobMapFlag in the job data for recurring requests, and
				// throws JobExecutionException.
				if (taskBean != null) {
				taskBean.setStatus("FAILED");
				taskBean.setComments("Report Failed to Execute.");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				taskBean.setErrorLog(e.getMessage() != null && e.getMessage().length() > 255 ? e
						.getMessage().substring(0, 254) : e
						.getMessage());
				requestDao.updateRequestTask(taskBean);
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report", e);

				if (recurringAction > 0) {
					JobDetail detail = context.getJobDetail();
					detail.getJobDataMap().put("nextCreatedId", nextCreatedId);
					detail.getJobDataMap().put("updateJobMapFlag",
							recurringAction);
				}
				throw new JobExecutionException();
			}
		} finally {
			// Closes the last BIRT task on every exit, including failures and cancels.
			if (engineTask != null) {
				engineTask.close();
			}
		}
	}

	/**
	 * Called by Quartz on a different thread from execute; it clears both flags and cancels the
	 * BIRT task only for .rptdesign reports whose task has neither succeeded nor failed.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		interrupted = true;
		running = false;
		if (request != null && engineTask != null && reportPath.contains(".rptdesign")) {
			if ((IEngineTask.STATUS_SUCCEEDED != engineTask
					.getStatus())
					&& (IEngineTask.STATUS_FAILED != engineTask
							.getStatus())) {
				engineTask.cancel();
			}
		}
	}

	/**
	 * Chooses the step after a successful run and returns true only when the request is marked
	 * COMPLETED. Approval with retries left comes first; then mail when neither approval nor group
	 * approval is required and mail retries remain; then completion when nothing else is required.
	 * Any other combination, such as group approval required, schedules nothing.
	 */
	private boolean routeAfterRun(Request request, boolean isGroupLast,
			String dc, String vdc, String dsName) {
		if (request.getApprovalRequired() == 1
				&& request.getNo_of_try_approval() > 0) {
			Map<String, Object> wrappedMap = new HashMap<String, Object>();
			wrappedMap.put("jobName", "Approval-" + request.getId());
			wrappedMap.put("jobGroupName", "RequestApprovalGroup");
			// The approval job runs without a listener, while the mail job below gets a
			// MailJobListener.
			wrappedMap.put("jobListener", null);
			wrappedMap.put("jobClass", RequestApprovalJob.class);
			wrappedMap.put("rightNow", true);
			wrappedMap.put("startDate", null);
			wrappedMap.put("reSchedule", false);
			wrappedMap.put("dc", dc);
			wrappedMap.put("vdc", vdc);
			wrappedMap.put("requestId", request.getId());
			wrappedMap.put("isGroupLast", isGroupLast);
			new RequestScheduler().scheduleJob(wrappedMap);
			return false;
		} else if (request.getApprovalRequired() == 0
				&& request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 1
				&& request.getNo_of_try_email() > 0) {
			Map<String, Object> wrappedMap = new HashMap<String, Object>();
			wrappedMap.put("jobName", "Mail-" + request.getId());
			wrappedMap.put("jobGroupName", "MailGroup");
			wrappedMap.put("jobListener", new MailJobListener());
			wrappedMap.put("jobClass", EmailRequestJob.class);
			wrappedMap.put("rightNow", true);
			wrappedMap.put("startDate", null);
			wrappedMap.put("reSchedule", false);
			wrappedMap.put("dc", dc);
			wrappedMap.put("vdc", vdc);
			wrappedMap.put("requestId", request.getId());
			new RequestScheduler().scheduleJob(wrappedMap);
			return false;
		} else if (request.getApprovalRequired() == 0
				&& request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 0) {
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			// A positive follow-up job id triggers that job through the Spring bean "r" once the
			// request is complete.
			if (request.getOnSuccessNextJobId() > 0)
				((RequestService) SpringContextHolder.getBean("r"))
						.triggerEvent(request.getUserName(),
								request.getOnSuccessNextJobId(), false, dc, vdc, dsName);
			return true;
		}
		return false;
	}
	
	/**
	 * Both paths are made absolute and normalized, and Path.startsWith compares whole name
	 * elements, so "/base2" is not inside "/base". For base "/r/v/u/reports", the path
	 * "/r/v/u/reports/../../x" normalizes to "/r/v/x" and throws. The path is returned unchanged,
	 * not normalized.
	 */
	private static String resolveWithin(String base, String path) throws IOException {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		if (!Paths.get(path).toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IOException("Path " + path + " is outside of " + base);
		}
		return path;
	}

	/**
	 * Runs one burst instance into outputName, using the extension of the reportPath field to
	 * choose the engine and the group outputtype as format. It returns 1 when no exception was
	 * thrown, which is not the engine's own success flag, and 0 after logging any exception except
	 * InterruptedException. Each BIRT task is stored in engineTask so interrupt can cancel the
	 * current row, and is closed before the next row starts.
	 */
	public int runReportInstance(Map<String, Object> reportData,
			Map<String, Object> forGroupReport, Map<String, Object> paramMap,
			List<Map<String, Object>> paramObjects, String outputName, String dc, String vdc) {

		try {
			try {
				// A design whose path has none of the four known extensions runs nothing and still
				// returns 1.
				if (!reportPath.contains(".jrxml") && !reportPath.contains(".jasper")) {
					if (reportPath.contains(".prpt")) {
						boolean success = ConditionUtils.runPentahoReport(reportData.get("reportId").toString(),
								reportPath, outputName, forGroupReport.get("outputtype").toString(), paramObjects);
						if (success)
							request.setReportStatus("EXECUTED");
					} else if (reportPath.contains(".rptdesign")) {
						BirtReportRunner brt = new BirtReportRunner(dc, vdc);
						IReportRunnable runnable = brt.openDesign(reportPath);
						HashMap<String, Object> originalParameterValues = new ReportRenderer2(
								dc, vdc).convertParameterValues(BirtEngineManager
								.getInstance().getReportEngine(dc, vdc),
								runnable, paramMap, dc, vdc);
						switch (forGroupReport.get("outputtype").toString()) {
						case "rptdocument":
							engineTask = brt.createRunTask(runnable,
									originalParameterValues, outputName);
							break;
						case "pdf":
							engineTask = brt.renderPdfTask(runnable,
									originalParameterValues, outputName, null);
							break;
						case "odp":
						case "ods":
						case "odt":
						case "doc":
						case "pptx":
						case "docx":
							engineTask = brt.renderTask(runnable,
									originalParameterValues, outputName, null,request.getOutput_format());
							break;
						case "xlsx":
						case "xls":
						case "xls_spudsoft":
							engineTask = brt.renderExcelTask(runnable,
									originalParameterValues, outputName, null,request.getOutput_format());
							break;
						case "html":
							engineTask = brt.renderHtmlTask(runnable,
									originalParameterValues, outputName, null);
							break;
						default:
							break;
						}
						// rptdocument uses a run-only task; the other formats use run-and-render
						// tasks.
						if ("rptdocument"
								.equalsIgnoreCase(forGroupReport.get("outputtype").toString())) {
							((IRunTask) engineTask).run();
						} else {
							((IRunAndRenderTask) engineTask).run();
						}
					}
				} else if (ConditionUtils.runJasperReport(reportData.get("reportId").toString(), reportPath,
						outputName, forGroupReport.get("outputtype").toString(), paramObjects, dc, vdc)) {
					request.setReportStatus("EXECUTED");
				}
				return 1;
			} catch (Exception e) {
				if (e instanceof java.lang.InterruptedException) {
					return 0;
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report ", e);
				return 0;
			}
		} finally {
			if (engineTask != null) {
				engineTask.close();
			}
		}
	}

}
