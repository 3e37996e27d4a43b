/*
 * Runs one scheduled analytics or dashboard report request as a Quartz job. execute reads dc, vdc
 * and requestId from the job data map and loads the request. For Recurring or Advanced frequencies
 * it first either closes the recurring series or clones the request for the next fire time. It
 * then validates the scheduled file, and for analytics files previews the dataset and embeds the
 * data. It writes the output into the repository, and optionally copies it to a delivery folder,
 * records task status, and hands off to dispatchNextStep for approval, mail or completion.
 * interrupt interrupts the thread captured at the start of execute, and an InterruptedException
 * reaching the outer catch marks the task and request cancelled.
 */
package com.quasania;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Fields hold the state of a single run and are set during execute; interrupt reads
 * executionThread from another thread, which is why the flag and thread fields are volatile.
 */
public class ReportExecutionJob implements InterruptableJob, Job {

	/**
	 * true if job has been cancelled
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * the thread executing the job
	 */
	private volatile Thread executionThread;
	
	/**
	 * the report request
	 */
	private Request request = null;
	
	/**
	 * report file path
	 */
	private String reportFilePath = null;
	
	/**
	 * request dao object reference
	 */
	RequestRepository requestDao;

	/**
	 * Thread interruption method called when the execution of job is cancelled,
	 * marks the job as cancelled and interrupts the job execution thread
	 * 
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		/*
		 * mark the job as cancelled
		 */
		cancelled = true;
		/*
		 * interrupt job execution thread
		 */
		if (executionThread != null)
			executionThread.interrupt();
	}

	/**
	 * Quartz implemented method that contains the definition of job to be executed,
	 * throws an exception when job fails
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		// Captured before any work so that interrupt() can reach this thread for the whole run.
		executionThread = Thread.currentThread();
		boolean isGroupLast = false;
		Request newRequest = null;
		int newRequestId = 0;
		// 0 means no recurring handling, 1 means the series ended and was marked COMPLETED, 2
		// means a follow-up request was created; both catch branches use it to decide what to
		// record.
		int recurringAction = 0;
		RecurringRequest recurringRequest = null;
		
		Map<String, Object> jobData = context.getJobDetail().getJobDataMap().getWrappedMap();
		RequestTaskBean task = null;
		
		// These lookups run before the try block, so a missing dc, vdc or requestId throws
		// straight out of execute without any task or request bookkeeping.
		String dc = jobData.get("dc").toString();
		String vdc = jobData.get("vdc").toString();
		
		// Stored in the field so that dispatchNextStep uses the same repository for this dc and
		// vdc.
		requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE,dc,vdc);
		request = requestDao.findRequestById((Integer) jobData.get("requestId"),"SYSTEM");
		try {
			// Defaults to false when the key is absent or null; the value is passed on to the
			// approval job.
			if(jobData.containsKey("isGroupLast") && jobData.get("isGroupLast") != null) {
				isGroupLast = (boolean) jobData.get("isGroupLast");
			}
			// nextCreated stays 0 until the next occurrence exists and is then saved as 1, so a
			// retry of the same request skips this whole block and never clones twice.
			if(("Recurring".equals(jobData.get("frequency").toString()) || "Advanced".equals(jobData.get("frequency").toString())) && 0 == request.getNextCreated()) {
				recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(),"SYSTEM");
				// The series ends when an end date is set and either there is no next fire time or
				// that time falls after the end date, for example a next firing one day past the
				// end date gives compareTo > 0 and action 1.
				if (recurringRequest.getEndDate() != null && (context.getNextFireTime() == null || context.getNextFireTime().compareTo(recurringRequest.getEndDate()) > 0)) {
					recurringAction = 1;
					recurringRequest.setStatus("COMPLETED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
				} else {
					recurringAction = 2;
					// Create Next Request
					newRequest = new Request();
					newRequest.setGroupId(requestDao.countRequests() + 1);
					newRequest.setGroupName(request.getGroupName());
					newRequest.setFrequency(request.getFrequency());
					newRequest.setStatus("WAITING");
					// The clone starts at the trigger's next fire time, so it stands for the next
					// occurrence of the series.
					newRequest.setStartDate(context.getNextFireTime());
					newRequest.setUserName(request.getUserName());
					newRequest.setCreated_by(request.getCreated_by());
					newRequest.setCreated_on(Calendar.getInstance().getTime());
					newRequest.setLast_updated_by(request.getLast_updated_by());
					newRequest.setFileId(request.getFileId());
					newRequest.setReportEndUser(request.getReportEndUser());
					newRequest.setOutput_path(request.getOutput_path());
					newRequest.setOutput_name(request.getOutput_name());
					newRequest.setOutput_suffix(request.getOutput_suffix());
					newRequest.setOutput_privileges(request.getOutput_privileges());
					newRequest.setOutput_visibility(request.getOutput_visibility());
					newRequest.setOutput_format(request.getOutput_format());
					newRequest.setDelivery_path(request.getDelivery_path());
					newRequest.setRequestFor(request.getRequestFor());
					newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
					newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
					newRequest.setRecurringId(request.getRecurringId());
					// Left at 0 so the clone creates its own successor when it runs.
					newRequest.setNextCreated(0);
					
					newRequest.setEmail_required(request.getEmail_required());
					// Email, approval and group approval details are copied only when the matching
					// flag is 1; otherwise they keep the Request defaults.
					if (1 == newRequest.getEmail_required()) {
						newRequest.setEmail_address(request.getEmail_address());
						newRequest.setEmail_toUsers(request.getEmail_toUsers());
						newRequest.setEmail_toRoles(request.getEmail_toRoles());
						newRequest.setEmail_templateId(request.getEmail_templateId());
						newRequest.setNo_of_try_email(request.getNo_of_try_email());
						newRequest.setTry_frequency_email(request.getTry_frequency_email());
					}
			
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
					
					// The id returned by updateRequest is put on the clone before parameters and
					// tasks are created from it.
					newRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(newRequestId);
					
					@SuppressWarnings("unchecked")
					List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request.getId());
					
					// The original request's parameter beans are re-pointed to the new id and
					// inserted, so the clone runs with the same parameter values.
					if (requestParameters != null && !requestParameters.isEmpty()) {
						for (RequestParameterBean requestParameter : requestParameters) {
							requestParameter.setRequestId(newRequestId);
						}
							
						requestDao.insertRequestParameters(requestParameters);
					}
					
					new RequestScheduler().createRequestTasks(newRequest, dc, vdc);
					
					recurringRequest.setNextRuntime(context.getNextFireTime());
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setStatus("RUNNING");
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
					
					// Saved before the report runs, so even a failed run does not create a second
					// follow-up on retry.
					request.setNextCreated(1);
					requestDao.insertRequest(request);
				}
				// Runs for both the ending and the continuing case.
				requestDao.updateRecurringRequest(recurringRequest);
			}
			
			request.setStatus("RUNNING");
			// Each run attempt uses up one run-report try.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
			requestDao.insertRequest(request);
			
			FileFolderDAO contentStorageRepository = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);
			
			// The scheduled file lives under the repository root, then "/" and the vdc, then the
			// path stored for its file id.
			reportFilePath = AppConfig.REPOSITORYLOCATION_PATH +"/"+vdc+ contentStorageRepository.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
			
			String fileName = Paths.get(reportFilePath).getFileName().toString();
			// The text after the last dot, e.g. "sales.ana" gives "ana"; with no dot lastIndexOf
			// is -1, so the whole name becomes the extension and later fails the type check.
			String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1);
			String content = null;
			String errorMsg = null;
			Boolean valid = false;
			Map<String, Object> analyticsMap = null ;
			List<?> cacheData = null;
			Map<String,Object> parameters = null;
			JSONObject contentMap = null;
			
			/*
			 * fetching task object for both cases
			 */
			task = requestDao.findRequestTask(request.getId(), "ANADASHEXECUTION");
			// If no ANADASHEXECUTION task exists, the resulting exception reaches the outer catch
			// with task still null, so no task row is updated.
			task.setStatus("STARTED");
			// Any extension other than "ana" is labelled Dashboard here, unsupported ones
			// included.
			task.setComments((("ana".equalsIgnoreCase(fileExtension)?"Analytics" : "Dashboard")) + " Start Executing");
			task.setTrial(task.getTrial() + 1);
			task.setStartTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(task);
			
			// parameters stays null when the request has no parameters.
			Iterator<RequestParameterBean> itr = requestDao.findRequestParameters(request.getId()).iterator();
			if (itr.hasNext()) {
				parameters = new HashMap<>();
				while (itr.hasNext()) {
					RequestParameterBean param = itr.next();
					if ("java.util.ArrayList".equalsIgnoreCase(param.getParamDataType())) {
						// List values are stored as bracketed text; the first and last characters
						// are dropped and the rest is split on ", ", so "[A, B, C]" gives [A, B,
						// C] and "[]" gives a single empty string.
						List<String> pValues = new ArrayList<String>(Arrays.asList(param.getParamValue().substring(1, param.getParamValue().length()-1).split(", ")));
						parameters.put(param.getParamName(), pValues);
					} else if ("java.lang.Integer".equalsIgnoreCase(param.getParamDataType())) {
						// Non-numeric text throws NumberFormatException, which fails the job
						// through the outer catch.
						parameters.put(param.getParamName(), Integer.valueOf(param.getParamValue()));
					} else if ("java.lang.Boolean".equalsIgnoreCase(param.getParamDataType())) {
						parameters.put(param.getParamName(), Boolean.valueOf(param.getParamValue()));
					} else {
						// Every other declared type is passed on as the raw string.
						parameters.put(param.getParamName(), param.getParamValue());					
					}
				}
			}
			
			//if the file is an analytic or dashboard file
			if(fileExtension != null && ("ana".equalsIgnoreCase(fileExtension) || "dash".equalsIgnoreCase(fileExtension))) {
				try{
					content= new String(Files.readAllBytes(Paths.get(reportFilePath)));
				/*
				 * if file content doesn't have valid data
				 */	
					contentMap = new JSONObject(content);
					
					// An analytics file counts as valid only with datasetName and a datasetDetails
					// object holding datasetId; otherwise valid stays false.
					if("ana".equalsIgnoreCase(fileExtension) && contentMap.has("datasetName") && contentMap.has("datasetDetails") && contentMap.getJSONObject("datasetDetails").has("datasetId")){
						valid = true;
					} else if ("dash".equalsIgnoreCase(fileExtension)){
						// Dashboard content is rewritten by ConditionUtils with the grouped
						// parameters; a result starting with "invalid" or "missing" is rejected,
						// while a blank result is accepted.
						content = ConditionUtils.modifyContent(content, "DASHBOARD", request.getUserName(), "SCHEDULE",ConditionUtils.groupByKeySuffix(parameters),Paths.get(reportFilePath).getFileName().toString(), dc, vdc);
						if (StringUtils.isNotBlank(content) && (content.startsWith("invalid") || content.startsWith("missing"))) {
							valid = false;
						} else {
							valid = true;
						}
						
					}

				}catch(Exception e){
					// Any read or JSON parse failure of the scheduled file ends here.
					valid = false;	
					errorMsg = "Scheduled file contains invalid data";
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Report Execution Job cancelled by user", e);
				}
				/*
				 * file is of an unsupported type
				 */
			} else {
				errorMsg = "Scheduled file is of invalid type";
				valid = false;
			}
			/*
			 * if the file is of type analytics then only execute queries
			 * 	otherwise transfer the file to destination
			 */
			/*
			 * execute query to fetch data set  
			 */
				if("ana".equalsIgnoreCase(fileExtension) && valid){
					try{
						// The dataset definition is found through datasetDetails.datasetId, parsed
						// as an int and resolved under the same vdc repository root.
						analyticsMap = new DatasetPreviewer().loadDatasetDefinition(AppConfig.REPOSITORYLOCATION_PATH + "/"+vdc+
								DaoFactory.getFileFolderDao(AppConfig.DATABASE,dc,vdc).getAbsoluteFilePath(Integer.parseInt(contentMap.getJSONObject("datasetDetails").getString("datasetId"))));
					}catch(Exception e){
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, e.getMessage(), e);							
						valid = false;
						errorMsg = "Scheduled file doesn't have underlying dataset file";
					}
					if(valid){
						// Only a ParameterDataset receives the request parameters, as paramValues.
						if(analyticsMap.containsKey("type") && "ParameterDataset".equalsIgnoreCase(analyticsMap.get("type").toString())){
							analyticsMap.put("paramValues",parameters);
						}
						cacheData = new DatasetPreviewer().previewDataset(analyticsMap, false,-1, request.getUserName(), null, null, dc, vdc,"DASHBOARD");
						/*
						 * storing the fetched data in the file content
						 */
						if(cacheData!= null){
							try{
								// The preview rows and dataset metadata are embedded so the
								// written output carries its data; type, cacheData, metaData and
								// hierarchies are stripped again before the source file is
								// rewritten, while analyticCacheFlag stays.
								contentMap.put("analyticCacheFlag", true);
								contentMap.put("cacheData",cacheData);
								contentMap.put("type","analytic");
								if(analyticsMap.containsKey("metaData"))
									contentMap.getJSONObject("datasetDetails").put("metaData",analyticsMap.get("metaData"));
								if(analyticsMap.containsKey("hierarchies"))
									contentMap.getJSONObject("datasetDetails").put("hierarchies",analyticsMap.get("hierarchies"));
							}catch (Exception e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, e.getMessage(), e);
								valid = false;
								errorMsg = "Invalid scheduled file";
							}
						}else {
							valid = false;
							errorMsg = "No data found for the dataset";
						}
					}
				}
			/*
			 * formatting and replacing vars of file name & path
			 */
			if(valid){
				String outPutPath = null;
				String deliveryPath = null;
				String deliveryFile = null;
				String newOutputFile;
				// The suffix is used as a SimpleDateFormat pattern and replaced on the request by
				// the formatted current time, and that formatted value is what gets saved; the
				// clone copied the pattern earlier, so the next occurrence still formats fresh. An
				// invalid pattern throws and fails the job.
				if(request.getOutput_suffix() != null){
					DateFormat df = new SimpleDateFormat(request.getOutput_suffix());
				    Date dateobj = new Date();
				    request.setOutput_suffix(df.format(dateobj));
				    newOutputFile = request.getOutput_name() +" "+ request.getOutput_suffix();
				}else
					newOutputFile = request.getOutput_name();
				
				// Approval output goes to the approval category folder with "_" and the request id
				// added to the name; no delivery path is built in this case, so nothing is copied.
				if(request.getApprovalRequired() == 1)
					outPutPath = AppConfig.REPOSITORYLOCATION_PATH +"/"+vdc+ AppConfig.getCategory("APPROVAL") + "/" + newOutputFile + "_" + request.getId() + "." + request.getOutput_format();
				else{
					// The owner folder is the report end user when set, otherwise the requesting
					// user; output_path is concatenated directly, so it has to carry its own
					// separators.
					if(request.getReportEndUser() != null && !request.getReportEndUser().isEmpty()){
						outPutPath = AppConfig.REPOSITORYLOCATION_PATH +"/"+vdc+"/"+request.getReportEndUser() + 
								("ana".equalsIgnoreCase(fileExtension)? AppConfig.getCategory("ANALYTIC"): AppConfig.getCategory("DASHBOARD"))
								+ request.getOutput_path() + newOutputFile + "." + request.getOutput_format();
						
					}else{
						outPutPath = AppConfig.REPOSITORYLOCATION_PATH +"/"+vdc+"/"+request.getUserName() + 
								("ana".equalsIgnoreCase(fileExtension)? AppConfig.getCategory("ANALYTIC"): AppConfig.getCategory("DASHBOARD"))
								+ request.getOutput_path() + newOutputFile + "." + request.getOutput_format();
					}
					// The delivery file is DELIVERY_PATH, then delivery_path, then the output name
					// and format.
					if((request.getDelivery_path() != null) && !request.getDelivery_path().isEmpty()){
						deliveryPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
						deliveryFile = AppConfig.DELIVERY_PATH + request.getDelivery_path() + newOutputFile + "." + request.getOutput_format();
					}
				}
				// Both targets are made absolute and normalized and then compared with their base
				// folders, so a path that climbs out through ".." fails; the IOException goes to
				// the outer catch and marks the task FAILED.
				if(!isInsideFolder(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc, Paths.get(outPutPath))
						|| (deliveryPath != null && !isInsideFolder(AppConfig.DELIVERY_PATH, Paths.get(deliveryPath).resolve(Paths.get(deliveryFile).getFileName()))))
					throw new IOException("Invalid output path");
				/*
				 * saving the analytic/dashboard file
				 */
				int analyticsFileId = 0;
				
				// The returned file id must be positive, or the run fails with "Error while adding
				// analytic file".
				if(request.getApprovalRequired() == 1)
					analyticsFileId = FileCreator.createFileVersion("APPROVAL", "/", request.getReportEndUser(), newOutputFile + "_" + request.getId(), request.getOutput_format(), null, null,null, dc, vdc);
				else{
					List<PrivilegeBean> privilegeList = null;
					if(request.getOutput_privileges() != null){
						privilegeList = new ArrayList<>();
						// Privileges are written as "x:1;y:2", which gives two beans built from
						// ("x","1") and ("y","2"); an entry without a colon throws
						// ArrayIndexOutOfBoundsException and fails the job.
						for(String privilege : request.getOutput_privileges().split(";")){
							String[] values = privilege.split(":");
							privilegeList.add(new PrivilegeBean(values[0], values[1], null,0));
						}
					}
					if(request.getReportEndUser() != null && !request.getReportEndUser().isEmpty()){
						// When privileges are given, the last path argument is null; otherwise "/"
						// plus the owner name is passed.
						analyticsFileId = FileCreator.createFileVersion(("ana".equalsIgnoreCase(fileExtension)? "ANALYTIC": "DASHBOARD"), request.getOutput_path(), request.getReportEndUser(), newOutputFile, request.getOutput_format(), request.getOutput_visibility(), privilegeList, (privilegeList != null? null : "/"+request.getReportEndUser()), dc, vdc);
					}else
						analyticsFileId = FileCreator.createFileVersion(("ana".equalsIgnoreCase(fileExtension)? "ANALYTIC": "DASHBOARD"), request.getOutput_path(), request.getUserName(), newOutputFile, request.getOutput_format(), request.getOutput_visibility(), privilegeList, (privilegeList != null? null : "/"+request.getUserName()), dc, vdc);
				}
				if(analyticsFileId > 0){
					/*
					 * writing the file with its data to the output path
					 */
					try {
						Object analyticsId = null;
						if("ana".equalsIgnoreCase(fileExtension)) {
							
							// The analytic's own id is swapped for the new file id only while the
							// output is written, then restored; without an original id, the new
							// file id stays in contentMap and reaches the rewritten source file.
							if(contentMap.has("id")) {
								analyticsId = contentMap.get("id");
							}
							
							contentMap.put("id", analyticsFileId);
							Files.write(Paths.get(outPutPath),
									contentMap.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
							        StandardOpenOption.TRUNCATE_EXISTING);
							
							if(analyticsId != null) {
								contentMap.put("id", analyticsId);
							}
						} else if ("dash".equalsIgnoreCase(fileExtension)){
							// Dashboards write the content already rewritten by ConditionUtils.
							Files.write(Paths.get(outPutPath),
									content.getBytes("utf-8"), StandardOpenOption.CREATE,
							        StandardOpenOption.TRUNCATE_EXISTING);
						}
					} catch (IOException e) {
						// A failed write only marks the run invalid, so the later steps skip and
						// the task is marked FAILED.
						valid = false;
						errorMsg = "Invalid output path";
					}
					
					if("ana".equalsIgnoreCase(fileExtension) && valid)
					{
						// The transient cache fields are removed so the scheduled source file is
						// saved without data but with analyticsId and outputName pointing at the
						// latest output.
						if(contentMap.has("type"))
							contentMap.remove("type");
						if(contentMap.has("cacheData"))
							contentMap.remove("cacheData");
						if(contentMap.getJSONObject("datasetDetails").has("metaData"))
							contentMap.getJSONObject("datasetDetails").remove("metaData");
						if(contentMap.getJSONObject("datasetDetails").has("hierarchies"))
							contentMap.getJSONObject("datasetDetails").remove("hierarchies");

						try {

							contentMap.put("analyticsId", analyticsFileId);
							contentMap.put("outputName", newOutputFile);
							
						}catch(JSONException e) {
							valid = false;
							errorMsg = "Invalid output path";
						}
						try {
							// Rewrites the scheduled source file itself, not the output.
							Files.write(Paths.get(reportFilePath),
									contentMap.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
									 StandardOpenOption.TRUNCATE_EXISTING);
						} catch (IOException e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, e.getMessage(), e);							
							errorMsg = "Scheduled file missing or invalid path";
							valid = false;
						}
					}
					if(valid)
					{
							// The output id is saved with the request a few steps below.
							request.setOutput_id(analyticsFileId);
							// Copies only for non-approval requests with a delivery path,
							// overwriting an earlier delivery of the same name; a copy failure
							// throws after the output has been written and goes to the outer
							// catch.
							if(request.getApprovalRequired() != 1 && request.getDelivery_path() != null && deliveryPath != null)
								Files.copy(Paths.get(outPutPath), Paths.get(deliveryPath).resolve(Paths.get(deliveryFile).getFileName()), StandardCopyOption.REPLACE_EXISTING);
							task.setStatus("COMPLETED");
							task.setComments("Report Executed");
							task.setEndTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(task);
							requestDao.insertRequest(request);
							/*
							 * sending alert to end user
							 */
							NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE,dc,vdc);
							// The notification goes to the requesting user, not the report end
							// user.
							NotificationBean alert = new NotificationBean(request.getUserName(), "USER", "Scheduled file executed successfully.", "INFORMATIVE", Calendar.getInstance().getTime());
							notificationDao.insertNotification(alert);
							
							//calling next step if job is successful
							dispatchNextStep(request, isGroupLast, dc, vdc);
					}
				}else{
					errorMsg = "Error while adding analytic file";
					valid = false;						
				}
			}else{
				errorMsg = "Scheduled file contains invalid dataset";
				valid = false;
			}
			// Reached by any failure that set valid to false, including failures after the output
			// was created.
			if(!valid){
				task.setStatus("FAILED");
				task.setComments(" Failed to Execute.");
				task.setEndTime(Calendar.getInstance().getTime());
				task.setErrorLog(errorMsg);
				requestDao.updateRequestTask(task);
				// Puts the clone's id and the recurring action into the JobDataMap so they stay on
				// the job detail after the job throws.
				if (recurringAction > 0) {
					JobDetail jobDetail = context.getJobDetail();
					jobDetail.getJobDataMap().put("nextCreatedId", newRequestId);
					jobDetail.getJobDataMap().put("updateJobMapFlag", recurringAction);
				}
				// Thrown inside the try, so the outer catch below takes it, repeats the failure
				// bookkeeping and throws a new JobExecutionException.
				throw new JobExecutionException();
			}
		} catch (Exception e) {
			// Only an InterruptedException is handled as cancellation; every other exception is a
			// failure.
			if(e instanceof InterruptedException){
				if (task != null) {
					task.setStatus("CANCELLED");
					task.setComments("Report Execution cancelled");
					task.setEndTime(Calendar.getInstance().getTime());
					task.setErrorLog("Report cancelled by user");
					requestDao.updateRequestTask(task);
				}
				/*
				 * mark the request's tasks and the request itself as cancelled
				 */
				requestDao.updateRequestTaskStatus(request.getId(), "CANCELLED");
				// The request is cancelled together with all of its tasks and given an end date.
				request.setStatus("CANCELLED");
				request.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(request);
				// A series that was ending is closed with the request's start date as its last
				// run; for a continuing series the job's requestId is pointed at the clone, so the
				// job's next firing runs the new request.
				if (1 == recurringAction) {
        			recurringRequest.setStatus("COMPLETED");
    				recurringRequest.setNextRuntime(null);
    				recurringRequest.setRequestId(request.getId());
    				recurringRequest.setLastRunTime(request.getStartDate());
        			requestDao.updateRecurringRequest(recurringRequest);
        		} else if (2 == recurringAction) {
        			context.getJobDetail().getJobDataMap().put("requestId", newRequestId);
        		}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, "Analytic/Dashboard Execution Job cancelled by user", e);
			}else{
				if (task != null) {
					task.setStatus("FAILED");
					task.setComments(" Failed to Execute.");
					task.setEndTime(Calendar.getInstance().getTime());
					// Messages longer than 255 characters are cut to their first 254.
					task.setErrorLog(e.getMessage() == null ? null : (e.getMessage().length() > 255 ? e.getMessage().substring(0,254) : e.getMessage()));
					requestDao.updateRequestTask(task);
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, "Error while executing report", e);
				// Same hand-off of the recurring outcome as in the invalid-result path.
				if (recurringAction > 0) {
					JobDetail jobDetail = context.getJobDetail();
					jobDetail.getJobDataMap().put("nextCreatedId", newRequestId);
					jobDetail.getJobDataMap().put("updateJobMapFlag", recurringAction);
				}
				throw new JobExecutionException();
			}
		}
	}
	
	/**
	 * checks that the target path lies within the given base folder
	 */
	private static boolean isInsideFolder(String base, Path target) {
		// Path.startsWith compares whole name elements after normalizing, so "/repo/v1/../v2/a"
		// becomes "/repo/v2/a" and is outside "/repo/v1", and "/repo/v1x" is not inside "/repo/v1"
		// either.
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		return target.toAbsolutePath().normalize().startsWith(basePath);
	}
	
	/**
	 * schedules the approval or mail job, or completes the request when no further step is needed
	 */
	private boolean dispatchNextStep(Request request, boolean isGroupLast, String dc, String vdc) {
		
		// Approval takes precedence: when it is required and tries remain, RequestApprovalJob is
		// scheduled to run right away, and false means the request is not finished yet.
		if(request.getApprovalRequired() == 1 && request.getNo_of_try_approval() > 0){
			Map<String, Object> jobMap = new HashMap<>();
			jobMap.put("jobName","Approval-"+request.getId());
			jobMap.put("jobGroupName","RequestApprovalGroup");
			jobMap.put("jobListener", null);
			jobMap.put("jobClass", RequestApprovalJob.class);
			jobMap.put("rightNow", true);
			jobMap.put("startDate", null);
			jobMap.put("reSchedule", false);
			jobMap.put("dc", dc);
			jobMap.put("vdc", vdc);
			jobMap.put("requestId", request.getId());
			jobMap.put("isGroupLast", isGroupLast);
			new RequestScheduler().scheduleJob(jobMap);
			return false;
		}else if(request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 1 && request.getNo_of_try_email() > 0){
			Map<String, Object> jobMap = new HashMap<>();
			jobMap.put("jobName","Mail-"+request.getId());
			jobMap.put("jobGroupName", "MailGroup");
			jobMap.put("jobListener", new MailJobListener());
			jobMap.put("jobClass", EmailRequestJob.class);
			jobMap.put("rightNow", true);
			jobMap.put("startDate", null);
			jobMap.put("reSchedule", false);
			jobMap.put("dc", dc);
			jobMap.put("vdc", vdc);
			jobMap.put("requestId", request.getId());
			new RequestScheduler().scheduleJob(jobMap);
			return false;
		}else if(request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 0){
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			if (request.getOnSuccessNextJobId() > 0) {
				((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc, null);
			}
			return true;
		}
		// Other combinations, such as required group approval or no tries left, schedule nothing
		// and leave the request in the RUNNING status set by execute.
		return false;
	}

}
