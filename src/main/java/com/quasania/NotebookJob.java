/*
 * Runs one scheduled notebook request and hands the notebook to an external service over HTTP. It
 * loads the request and its NOTEBOOKRUN task from the repository chosen by the dc and vdc job
 * data. For a Recurring or Advanced request that has not yet spawned a successor, it either closes
 * the recurring series or clones the request for the next fire time. It then marks the request
 * RUNNING, finds the notebook file in the repository and builds an output path. It posts the file
 * with request metadata as a multipart form to the configured external URL and stores the returned
 * id on the request. On failure it marks the task FAILED, writes updateJobMapFlag and
 * nextCreatedId into the job data map for NotebookJobListener, and throws JobExecutionException; a
 * cancelled report instead marks the task and the request CANCELLED.
 */
package com.quasania;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;

/**
 * Keeps changes made to the JobDataMap during a run, such as a new requestId, so the next firing
 * of this job reads them.
 */
@PersistJobDataAfterExecution
public class NotebookJob implements InterruptableJob, Job {

	/**
	 * Set by interrupt(); volatile so that a write from the thread calling interrupt() is visible
	 * to the thread running execute().
	 */
	private volatile boolean interrupted = false;
	/**
	 * Kept in a field so the catch block can still update and save the request after an exception.
	 */
	private Request currentRequest = null;
	/**
	 * Absolute notebook location: repository root, then the vdc folder, then the path
	 * FileFolderDAO returns for the request's file id.
	 */
	private String reportPath = null;
	/**
	 * Assigned at the start of execute for the current dc and vdc; routeAfterRun also relies on
	 * it, so it must be set before that method runs.
	 */
	RequestRepository requestDao;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Records which recurring branch ran: 0 none, 1 series completed, 2 successor request
		// created with id nextCreatedId; the catch block uses it to decide what to carry forward.
		int updateJobMapFlag = 0;
		JobDataMap map = null;
		int nextCreatedId = 0;
		map = context.getJobDetail().getJobDataMap();
		String dc = "Default", vdc = "Default";
		Map<String, Object> dataHash = map.getWrappedMap();
		// Missing dc or vdc keys fall back to "Default", and these values select the repositories
		// and the vdc folder used in every path below.
		dc = dataHash.containsKey("dc") ? dataHash.get("dc").toString() : "Default";
		vdc = dataHash.containsKey("vdc") ? dataHash.get("vdc").toString() : "Default";
		String dsName = (dataHash.containsKey("dsname") && dataHash.get("dsname") != null)
				? dataHash.get("dsname").toString() : null;
		// Absent means false; the value is sent to the external service as replaceFlag.
		Boolean replaceDefault = dataHash.containsKey("replaceDefault")
				? (Boolean) dataHash.get("replaceDefault") : false;
		RecurringRequest recurRequest = null;
		RequestTaskBean task = null;
		try {
			requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			// requestId must be stored as an Integer in the job data; the lookup runs as SYSTEM.
			currentRequest = requestDao.findRequestById((Integer) dataHash.get("requestId"), "SYSTEM");
			boolean isGroupLast = false;
			if (currentRequest != null) {
				// The task is fetched once and reused; if it is null, the failure handler skips
				// its task update.
				task = requestDao.findRequestTask(currentRequest.getId(), "NOTEBOOKRUN");
				if (dataHash.containsKey("isGroupLast") && dataHash.get("isGroupLast") != null)
					isGroupLast = (boolean) dataHash.get("isGroupLast");

				// Successor handling runs only while nextCreated is 0, and the current request is
				// set to 1 after cloning, so retries of this same request do not clone it again.
				if (("Recurring".equals(dataHash.get("frequency").toString())
						|| "Advanced".equals(dataHash.get("frequency").toString()))
						&& 0 == currentRequest.getNextCreated()) {
					recurRequest = requestDao.findRecurringRequest(currentRequest.getRecurringId(), "SYSTEM");
					// The series ends when it has an end date and there is either no next fire
					// time or one later than that date; for example, end 10 Jan with next fire 11
					// Jan gives compareTo > 0 and sets flag 1.
					if (recurRequest.getEndDate() != null && ((context.getNextFireTime() == null || context
							.getNextFireTime().compareTo(recurRequest.getEndDate()) > 0))) {
						updateJobMapFlag = 1;
						recurRequest.setStatus("COMPLETED");
						recurRequest.setNextRuntime(null);
						recurRequest.setRequestId(currentRequest.getId());
						recurRequest.setLastRunTime(Calendar.getInstance().getTime());
					} else {
						updateJobMapFlag = 2;
						Request newRequest = new Request();
						// LovRun requests keep their group id; any other request gets
						// countRequests() + 1 as its group id, so 41 stored requests give group
						// 42.
						if ("LovRun".equals(currentRequest.getRequestFor())) {
							newRequest.setGroupId(currentRequest.getGroupId());
						} else {
							newRequest.setGroupId(requestDao.countRequests() + 1);
						}
						newRequest.setGroupName(currentRequest.getGroupName());
						newRequest.setFrequency(currentRequest.getFrequency());
						// The successor waits for the scheduler's next fire time, and its
						// nextCreated of 0 lets it spawn its own successor when it runs.
						newRequest.setStatus("WAITING");
						newRequest.setStartDate(context.getNextFireTime());
						newRequest.setUserName(currentRequest.getUserName());
						newRequest.setCreated_by(currentRequest.getCreated_by());
						newRequest.setCreated_on(Calendar.getInstance().getTime());
						newRequest.setLast_updated_by(currentRequest.getLast_updated_by());
						newRequest.setFileId(currentRequest.getFileId());
						newRequest.setReportEndUser(currentRequest.getReportEndUser());
						newRequest.setOutput_path(currentRequest.getOutput_path());
						newRequest.setOutput_name(currentRequest.getOutput_name());
						newRequest.setOutput_suffix(currentRequest.getOutput_suffix());
						newRequest.setOutput_privileges(currentRequest.getOutput_privileges());
						newRequest.setOutput_visibility(currentRequest.getOutput_visibility());
						newRequest.setOutput_format(currentRequest.getOutput_format());
						newRequest.setDelivery_path(currentRequest.getDelivery_path());
						newRequest.setRequestFor(currentRequest.getRequestFor());

						newRequest.setNo_of_try_runReport(currentRequest.getNo_of_try_runReport());
						newRequest.setTry_frequency_runReport(currentRequest.getTry_frequency_runReport());
						newRequest.setRecurringId(currentRequest.getRecurringId());
						newRequest.setNextCreated(0);

						newRequest.setEmail_required(currentRequest.getEmail_required());
						// Email, cc, bcc and approval details are copied only when their flag is
						// 1, so a disabled channel carries no recipients forward.
						if (1 == newRequest.getEmail_required()) {
							newRequest.setEmail_address(currentRequest.getEmail_address());
							newRequest.setEmail_toUsers(currentRequest.getEmail_toUsers());
							newRequest.setEmail_toRoles(currentRequest.getEmail_toRoles());
							newRequest.setEmail_templateId(currentRequest.getEmail_templateId());
							newRequest.setNo_of_try_email(currentRequest.getNo_of_try_email());
							newRequest.setTry_frequency_email(currentRequest.getTry_frequency_email());
						}
						newRequest.setEmail_required_cc(currentRequest.getEmail_required_cc());
						newRequest.setEmail_required_bcc(currentRequest.getEmail_required_bcc());
						if (1 == newRequest.getEmail_required_cc()) {
							newRequest.setEmail_cc(currentRequest.getEmail_cc());
							newRequest.setEmail_cc_tousers(currentRequest.getEmail_cc_tousers());
							newRequest.setEmail_cc_toroles(currentRequest.getEmail_cc_toroles());
						}
						if (1 == newRequest.getEmail_required_bcc()) {
							newRequest.setEmail_bcc(currentRequest.getEmail_bcc());
							newRequest.setEmail_bcc_tousers(currentRequest.getEmail_bcc_tousers());
							newRequest.setEmail_bcc_toroles(currentRequest.getEmail_bcc_toroles());
						}
						// Export and inline flags are set on the successor only when they are 1 on
						// the current request.
						if (1 == currentRequest.getExportReport()) {
							newRequest.setExportReport(currentRequest.getExportReport());
						}
						if (1 == currentRequest.getInlineReport()) {
							newRequest.setInlineReport(currentRequest.getInlineReport());
						}
						newRequest.setApprovalRequired(currentRequest.getApprovalRequired());
						if (1 == newRequest.getApprovalRequired()) {
							newRequest.setApprovalTo_entity(currentRequest.getApprovalTo_entity());
							newRequest.setApprovalTo_id(currentRequest.getApprovalTo_id());
							newRequest.setNo_of_try_approval(currentRequest.getNo_of_try_approval());
							newRequest.setTry_frequency_approval(currentRequest.getTry_frequency_approval());
						}

						newRequest.setGroupApprovalRequired(currentRequest.getGroupApprovalRequired());
						if (1 == newRequest.getGroupApprovalRequired()) {
							newRequest.setGroupApprovalTo_entity(currentRequest.getGroupApprovalTo_entity());
							newRequest.setGroupApprovalTo_id(currentRequest.getGroupApprovalTo_id());
							newRequest.setNo_of_try_groupApproval(currentRequest.getNo_of_try_groupApproval());
							newRequest.setTry_frequency_groupApproval(currentRequest.getTry_frequency_groupApproval());
						}
						// Insert New Request
						nextCreatedId = requestDao.updateRequest(newRequest);
						// The id returned by updateRequest is used for the copied parameters and,
						// when the run succeeds or is cancelled, becomes the job's next requestId.
						newRequest.setId(nextCreatedId);
						// Add Request Parameters
						List<RequestParameterBean> parameters = requestDao
								.findRequestParameters(currentRequest.getId());
						if (parameters != null && !parameters.isEmpty()) {

							for (RequestParameterBean param : parameters) {
								// The fetched parameter objects are pointed at the new id and
								// inserted as the successor's parameters; the upload step fetches
								// the current request's parameters again.
								param.setRequestId(nextCreatedId);
							}
							requestDao.insertRequestParameters(parameters);
						}
						// Create Request Tasks
						new RequestScheduler().createRequestTasks(newRequest, dc, vdc);

						// The series stays RUNNING with its next run time, and nextCreated 1 is
						// saved on the current request before it runs.
						recurRequest.setNextRuntime(context.getNextFireTime());
						recurRequest.setRequestId(currentRequest.getId());
						recurRequest.setStatus("RUNNING");
						recurRequest.setLastRunTime(Calendar.getInstance().getTime());
						currentRequest.setNextCreated(1);
						requestDao.insertRequest(currentRequest);
					}
					// The recurring record is saved in both branches, completed or still running.
					requestDao.updateRecurringRequest(recurRequest);
				}

				currentRequest.setStatus("RUNNING");
				// Each run uses one attempt; NotebookJobListener schedules a retry only while this
				// count stays above 0, so 3 becomes 2 after the first run.
				currentRequest.setNo_of_try_runReport(currentRequest.getNo_of_try_runReport() - 1);
				requestDao.insertRequest(currentRequest);

				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);
				reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
						+ fileFolderDao.getAbsoluteFilePath(Integer.valueOf(currentRequest.getFileId()));

				// A blank path or a missing file goes to the else branch, which throws and so
				// marks the task FAILED.
				if (StringUtils.isNotBlank(reportPath) && Paths.get(reportPath).toFile().exists()) {
					String fileName = null;
					String outputPath = null;

					task.setStatus("STARTED");
					task.setComments("Notebook Executing Started");
					// The trial count rises by one on every start, including retries.
					task.setTrial(task.getTrial() + 1);
					task.setStartTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(task);

					if (StringUtils.isNotBlank(currentRequest.getOutput_suffix())) {
						// output_suffix holds a SimpleDateFormat pattern, which ReportJobProcessor
						// formats when it stores the result. The name becomes output name, a space,
						// then the formatted value.
						fileName = currentRequest.getOutput_name() + " "
								+ new SimpleDateFormat(currentRequest.getOutput_suffix()).format(new Date());
					} else {
						fileName = currentRequest.getOutput_name();
					}

					// The format's string form becomes the file extension of the output path.
					String fileFormat = currentRequest.getOutput_format().toString();
					// Requests that need approval write to the APPROVAL category; others write
					// under the end user, or the requester when the end user is blank, in
					// DASHBOARDS plus output_path. With name Sales, id 17 and format html, both
					// paths end in Sales_17.html.
					if (currentRequest.getApprovalRequired() == 1) {
						outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + AppConfig.getCategory("APPROVAL")
								+ "/" + fileName + "_" + currentRequest.getId() + "." + fileFormat;
					} else {
						outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
								+ ((StringUtils.isNotBlank(currentRequest.getReportEndUser()))
										? currentRequest.getReportEndUser() : currentRequest.getUserName())
								+ AppConfig.getCategory("DASHBOARDS") + currentRequest.getOutput_path() + fileName + "_"
								+ currentRequest.getId() + "." + fileFormat;
					}
					
					List<RequestParameterBean> reqParams = requestDao.findRequestParameters(currentRequest.getId());
					Map<String,Object> paramsMap = null;
					// A null lookup leaves paramsMap null and sends "{}"; with duplicate names the
					// last value wins.
					if (reqParams != null) {
						paramsMap = new HashMap<String,Object>();
						for (RequestParameterBean param : reqParams) {
							paramsMap.put(param.getParamName(), param.getParamValue());
						}
					}
					
					// Errors while posting are only logged, so a failed upload does not mark the
					// task FAILED and execution goes on to the status check.
					try {
						HttpClient client = HttpClients.createDefault();
						HttpPost httppost = new HttpPost(
								AppConfig.allConfiguration.get("general-external_url").toString());
						File file = Paths.get(reportPath).toFile();
						FileBody fileBody = new FileBody(file);
						// Text fields carry request id, user, output path, JSON parameters,
						// department (dc), replace flag and output name with .ipynb appended; the
						// notebook file itself is the ipynb part.
						HttpEntity reqEntity = MultipartEntityBuilder.create()
								.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
								.addTextBody("request_id", String.valueOf(currentRequest.getId()))
								.addTextBody("user_id", currentRequest.getUserName())
								.addTextBody("output_path", outputPath)
								.addTextBody("parameters",(paramsMap == null) ? "{}" : new JSONObject(paramsMap).toString())
								.addTextBody("department", dc)
								.addTextBody("replaceFlag", replaceDefault.toString())
								.addTextBody("output_name", currentRequest.getOutput_name()+".ipynb")
								.addPart("ipynb", fileBody).build();
						httppost.setEntity(reqEntity);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						// BasicResponseHandler returns the body as a string and throws
						// HttpResponseException for a status of 300 or above.
						String response = client.execute(httppost, responseHandler);
						JSONObject respObj = new JSONObject(response);
						// The response must be JSON whose "id" is a string holding an integer.
						currentRequest.setNbid(Integer.valueOf(respObj.getString("id")));
						requestDao.insertRequest(currentRequest);
					} catch (Exception e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, NotebookJob.class, e.getMessage(), e);
					}

					// a cancelled report is handled as an interruption below
					if (!"EXECUTED".equalsIgnoreCase(currentRequest.getReportStatus())) {
						// Only CANCELLED throws; other statuses that are not EXECUTED fall through
						// with no further action.
						if("CANCELLED".equals(currentRequest.getReportStatus())) {
							throw new InterruptedException();
						}
					}
					// With a successor created, the job's requestId now points to it, so the next
					// firing runs the new request.
					if (updateJobMapFlag == 2)
						context.getJobDetail().getJobDataMap().put("requestId", nextCreatedId);
				} else {
					// Two messages separate a path that came back blank from a file that is absent
					// on disk.
					if (StringUtils.isBlank(reportPath)) {
						throw new RuntimeException("Report with ID:" + currentRequest.getFileId() + " doesn't exist in DB");
					}
					throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
				}
			} else {
				// A request that is not found is only logged, and the job ends normally.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + dataHash.get("requestId"), null);
			}
		} catch (Exception e) {
			// Every exception except InterruptedException is treated as a failure.
			if (!(e instanceof InterruptedException)) {
				if (task != null) {
					task.setStatus("FAILED");
					task.setComments("Notebook Failed to Execute.");
					task.setEndTime(Calendar.getInstance().getTime());
					// Messages longer than 255 characters are cut to the first 254; a
					// 300-character message stores 254.
					task.setErrorLog(e.getMessage() != null && e.getMessage().length() > 255
							? e.getMessage().substring(0, 254) : e.getMessage());
					requestDao.updateRequestTask(task);
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Error while executing report", e);

				// These keys let NotebookJobListener close the series or move the job to the
				// successor after a failure.
				if (updateJobMapFlag > 0) {
					JobDetail jobDetail = context.getJobDetail();
					jobDetail.getJobDataMap().put("nextCreatedId", nextCreatedId);
					jobDetail.getJobDataMap().put("updateJobMapFlag", updateJobMapFlag);
				}
				// This exception tells NotebookJobListener to retry or to give up.
				throw new JobExecutionException();
			} else {
				// On cancellation, this task, every task of the request, and the request itself
				// are marked CANCELLED, with end times set.
				task.setStatus("CANCELLED");
				task.setComments("Notebook Execution cancelled");
				task.setEndTime(Calendar.getInstance().getTime());
				task.setErrorLog("Notebook cancelled by user");
				requestDao.updateRequestTask(task);
				requestDao.updateRequestTaskStatus(currentRequest.getId(), "CANCELLED");

				currentRequest.setStatus("CANCELLED");
				currentRequest.setEndDate(Calendar.getInstance().getTime());
				requestDao.insertRequest(currentRequest);

				// Flag 1 closes the series, using the request's start date as its last run time;
				// flag 2 moves the job data to the successor request.
				if ((1 == updateJobMapFlag)) {
					recurRequest.setStatus("COMPLETED");
					recurRequest.setNextRuntime(null);
					recurRequest.setRequestId(currentRequest.getId());
					recurRequest.setLastRunTime(currentRequest.getStartDate());
					requestDao.updateRecurringRequest(recurRequest);
				} else if ((2 == updateJobMapFlag)) {
					context.getJobDetail().getJobDataMap().put("requestId", nextCreatedId);
				}
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Notebook Execution Job cancelled by user", e);
			}
		}
	}

	/**
	 * Only sets the flag; it does not stop a run that is already in progress.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		interrupted = true;
	}

	/**
	 * Picks the step after a run: an approval job, a mail job, or direct completion with an
	 * optional on-success chain. It returns true only on completion. When approval is required but
	 * no tries remain, or group approval is required, nothing is scheduled and it returns false.
	 */
	private boolean routeAfterRun(Request req, boolean isGroupLast, String dc, String vdc, String dsName) {

		if (req.getApprovalRequired() == 1 && req.getNo_of_try_approval() > 0) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("jobName", "Approval-" + req.getId());
			paramsMap.put("jobGroupName", "RequestApprovalGroup");
			paramsMap.put("jobListener", null);
			paramsMap.put("jobClass", RequestApprovalJob.class);
			paramsMap.put("rightNow", true);
			paramsMap.put("startDate", null);
			paramsMap.put("reSchedule", false);
			paramsMap.put("dc", dc);
			paramsMap.put("vdc", vdc);
			paramsMap.put("requestId", req.getId());
			paramsMap.put("isGroupLast", isGroupLast);
			new RequestScheduler().scheduleJob(paramsMap);
			return false;
		} else if ((req.getApprovalRequired() == 0) && (req.getGroupApprovalRequired() == 0)
				&& req.getEmail_required() == 1 && req.getNo_of_try_email() > 0) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("jobName", "Mail-" + req.getId());
			paramsMap.put("jobGroupName", "MailGroup");
			paramsMap.put("jobListener", new MailJobListener());
			paramsMap.put("jobClass", EmailRequestJob.class);
			paramsMap.put("rightNow", true);
			paramsMap.put("startDate", null);
			paramsMap.put("reSchedule", false);
			paramsMap.put("dc", dc);
			paramsMap.put("vdc", vdc);
			paramsMap.put("requestId", req.getId());
			new RequestScheduler().scheduleJob(paramsMap);
			return false;
		} else if ((req.getApprovalRequired() == 0) && (req.getGroupApprovalRequired() == 0)
				&& req.getEmail_required() == 0) {
			req.setStatus("COMPLETED");
			req.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(req);
			if (req.getOnSuccessNextJobId() > 0) {
				((RequestService) SpringContextHolder.getBean("r")).triggerEvent(req.getUserName(),
						req.getOnSuccessNextJobId(), false, dc, vdc, dsName);
			}
			return true;
		}
		return false;
	}
}
