/*
 * Runs a stored notebook request through an external HTTP service for a scheduler entry whose JSON
 * extra_info gives the department keys, the request id and options. run() finds the job's
 * ScheduledFuture in AppConfig.storeObj and skips CANCELED schedulers and cancelled futures. It
 * loads the request, its NOTEBOOKRUN task and any recurring request into fields, then calls
 * runNotebook for ONCE, RIGHT_NOW and RECURRING-with-cron jobs. runNotebook marks the request
 * RUNNING, checks that the notebook file exists, copies it to the temp store, posts a JSON job
 * description and saves the status the service returns. Failures inside runNotebook end the run
 * through ReportJob.endRun.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * runNotebook relies on run() having set request, requestTask, requestDao and the department
 * fields on this same instance.
 */
public class NotebookRunJob implements Runnable {
	private static CronType cronType;

	TimeScheduler scheduler;
	Map<String, Object> extraInfo = null;
	CronDefinition cronDefinition;
	CronParser cronParser;
	/**
	 * stage and lastRequestId start at 0; only when stage is 2 does runNotebook write
	 * lastRequestId back into extraInfo.
	 */
	int lastRequestId = 0;
	int stage = 0;
	String department;
	String virtualDepartment;
	String dsName = null;
	/**
	 * Null until runNotebook finds a non-null isGroupLast in extra_info.
	 */
	Boolean groupLast;
	Boolean replaceDefault = false;
	/**
	 * volatile, so a stop() call from another thread is seen by the thread running the job.
	 */
	private volatile boolean stopped = false;
	private Request request = null;
	private String reportPath = null;

	RequestRepository requestDao;
	RequestTaskBean requestTask = null;
	RecurringRequest recurringRequest = null;
	TimeSchedulerDao schedulerDao = null;
	ScheduledFuture<?> future = null;

	/**
	 * If parsing fails, extraInfo stays null, and run() then throws on its first lookup and only
	 * logs the error.
	 */
	public NotebookRunJob(final TimeScheduler scheduler) {
		this.scheduler = scheduler;
		try {
			extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (final IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, NotebookRunJob.class, e.getMessage(), e);
		}
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	}

	public void setup() {

	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Unlike GroupApprovalJob3, this has no finally block: the future is not cancelled and the
	 * storeObj entry remains, so a periodically scheduled future stays active after this run.
	 */
	@Override
	public void run() {
		try {
			// retrieve the task scheduled for particular job
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(this.scheduler.getName() + "-" + this.scheduler.getId())).get("future");
			department = extraInfo.containsKey("dc") ? extraInfo.get("dc").toString() : "Default";
			virtualDepartment = extraInfo.containsKey("vdc") ? extraInfo.get("vdc").toString() : "Default";
			// dsname is null unless the key is present with a non-null value.
			dsName = extraInfo.containsKey("dsname") && extraInfo.get("dsname") != null
					? extraInfo.get("dsname").toString() : null;
					// replaceDefault must be a JSON boolean, because the cast to Boolean throws on
					// any other type.
					replaceDefault = extraInfo.containsKey("replaceDefault") ? (Boolean) extraInfo.get("replaceDefault") : false;
					// Status is compared ignoring case; either check that fails skips all work
					// without changing the request.
					if (!this.scheduler.getStatus().equalsIgnoreCase("CANCELED") && !future.isCancelled()) {
						requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, department, virtualDepartment);
						// requestId must parse as an Integer. A missing request makes
						// request.getId() throw, so runNotebook's null branch is not reached from
						// run().
						request = requestDao.findRequestById((int) extraInfo.get("requestId"), "SYSTEM");
						requestTask = requestDao.findRequestTask(request.getId(), "NOTEBOOKRUN");

						// The recurring request is loaded only for a positive recurringId;
						// otherwise the field stays null.
						if (request.getRecurringId() > 0) {
							recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
						}
						schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, department, virtualDepartment);
						// ONCE and RIGHT_NOW take the else branch, RECURRING also needs a non-null
						// cron expression, and any other type does nothing.
						if (!this.scheduler.getType_of_job().equalsIgnoreCase("ONCE")
								&& !this.scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
							if (this.scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
									&& this.scheduler.getCron_expression() != null) {

								// The parse result is discarded; a malformed expression throws
								// here, before the start stamp, and is only logged.
								cronParser.parse(this.scheduler.getCron_expression());
								// Only the first recurring run stamps the start time and
								// IN_PROGRESS; later runs go straight to runNotebook.
								if (this.scheduler.getActual_start_time() == null) {
									this.scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
									this.scheduler.setStatus("IN_PROGRESS");
									schedulerDao.deleteScheduler(this.scheduler);
								}

								// run the notebook
								runNotebook();
							}
						} else {
							this.scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
							this.scheduler.setStatus("IN_PROGRESS");
							schedulerDao.deleteScheduler(this.scheduler);
							// trigger the notebook immediately
							runNotebook();
						}
					}
		} catch (final Throwable e) {
			// endRun is only called inside runNotebook, so a failure here, before the notebook
			// starts, leaves the request status unchanged.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, NotebookRunJob.class, e.getMessage(), null);
		}

	}

	/**
	 * Each step saves the request or task before the next one starts. An exception reaching the
	 * outer catch goes to ReportJob.endRun as CANCELLED for InterruptedException and as FAILED for
	 * anything else.
	 */
	@SuppressWarnings("unused")
	public void runNotebook() {
		try {
			if (request != null) {
				// The cast needs a JSON boolean; when the key is absent or null, groupLast keeps
				// its previous value.
				if (extraInfo.containsKey("isGroupLast") && extraInfo.get("isGroupLast") != null) {
					groupLast = (Boolean) extraInfo.get("isGroupLast");
				}
				request.setStatus("RUNNING");
				// Decrements the runReport retry counter before the attempt, so 3 becomes 2.
				request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
				requestDao.insertRequest(request);

				// mark the request task as started
				requestTask.setStatus("STARTED");
				requestTask.setComments("Notebook Executing Started");
				requestTask.setTrial(requestTask.getTrial() + 1);
				requestTask.setStartTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(requestTask);

				FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, department, virtualDepartment);
				// build the report path from the repository path, the virtual department and the file's path
				reportPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDepartment
						+ fileFolderDao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
				// check for report in DB and file system
				if (!StringUtils.isNotBlank(reportPath) || !Paths.get(reportPath).toFile().exists()) {
					// Either exception ends the run FAILED in the outer catch.
					if (StringUtils.isBlank(reportPath)) {
						// A blank path throws this DB message; a non-blank path that does not
						// exist throws the repository message instead.
						throw new RuntimeException("Report with ID:" + request.getFileId() + " doesn't exist in DB");
					} else {
						throw new RuntimeException("Report " + reportPath + " doesn't exist in repository");
					}
				}


				Object output = null;
				Object m = null;
				requestTask.setStatus("STARTED");
				requestTask.setComments("Notebook Executing Started");
				requestTask.setTrial(requestTask.getTrial() + 1);
				requestTask.setStartTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(requestTask);

				if (StringUtils.isNotBlank(request.getOutput_suffix())) {
					// output_suffix holds a SimpleDateFormat pattern, which ReportJobProcessor
					// formats when it stores the result. An invalid pattern throws
					// IllegalArgumentException.
					SimpleDateFormat date = new SimpleDateFormat(request.getOutput_suffix());
					request.getOutput_name();
					request.getOutput_suffix();
				} else {
					request.getOutput_name();
				}
				// toString throws when the output format is null, which ends the run FAILED in the
				// outer catch.
				request.getOutput_format().toString();

				// For end user u, target is REPOSITORYLOCATION_PATH/vdc/u, then the DASHBOARDS
				// category, then output_path; a blank end user falls back to the request's user
				// name.
				String target = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDepartment + "/"
						+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
								: request.getUserName())
						+ AppConfig.getCategory("DASHBOARDS") + request.getOutput_path();

				//Map parameter and its value
				List<RequestParameterBean> reqParams = requestDao.findRequestParameters(request.getId());
				// paramMap stays null when findRequestParameters returns null, and the payload
				// then sends {}. If a parameter name repeats, the last value wins.
				Map<String, String> paramMap = null;
				if (reqParams != null) {
					paramMap = new HashMap<>();
					for (RequestParameterBean param : reqParams) {
						paramMap.put(param.getParamName(), param.getParamValue());
					}
				}
				// Run Report code starts here
				try {
					// submit the notebook job to the external service
					HttpClient client = HttpClients.createDefault();
					// The endpoint comes from general-external_url; a missing key throws on
					// toString.
					HttpPost httppost = new HttpPost(AppConfig.allConfiguration.get("general-external_url").toString());
					//copy the files from file repository/report to temperory location to read
					String fileName = AppConfig.allConfiguration.get("general-temp_store").toString() + Paths.get(reportPath).getFileName();
					// With temp store /tmp/ and report a/b.ipynb, the copy goes to /tmp/b.ipynb,
					// and any text after a first ; in that name is dropped. A FileSystemException
					// is only logged; other IOExceptions reach the catch below.
					try {
						Files.copy(Paths.get(reportPath.toString()), Paths.get(fileName.toString().split(";")[0]), StandardCopyOption.REPLACE_EXISTING);
					} catch (FileSystemException ex) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, NotebookJob.class, ex.getMessage(), ex);
					}
					JSONObject json = new JSONObject();
					// taskid is name-id-requestId, for example N-7-42; a response body equal to
					// it, ignoring case, keeps the request RUNNING.
					json.put("taskid", this.scheduler.getName() + "-" + this.scheduler.getId() + "-" + request.getId());
					json.put("username", request.getUserName());
					json.put("output_path", fileName.split(";")[0]);
					json.put("output_type", request.getOutput_format());
					// the file name ReportJobProcessor reads the result from in general-temp_store
					json.put("output_name", request.getOutput_name() + "." + request.getOutput_format());
					// Parameters go as a JSON string, not as a nested object.
					json.put("parameters", paramMap == null ? "{}" : new JSONObject(paramMap).toString());
					json.put("department", department);
					json.put("execute", true);
					json.put("type", "ipynb");
					// source names the copied file; it matches output_path unless
					// general-temp_store itself contains a semicolon.
					json.put("source",AppConfig.allConfiguration.get("general-temp_store").toString() + Paths.get(reportPath).getFileName().toString().split(";")[0]);

					StringEntity input = new StringEntity(json.toString());
					httppost.setEntity(input);
					//Execute and get the response.
					ResponseHandler<String> handler = new BasicResponseHandler();
					// BasicResponseHandler returns the body for a status below 300 and throws
					// HttpResponseException otherwise, which the catch below rethrows.
					String body = client.execute(httppost, handler);
					// Any other body leaves the RUNNING status set at the start, and the request
					// is saved either way.
					if (body.equalsIgnoreCase(this.scheduler.getName() + "-" + this.scheduler.getId() + "-" + request.getId()))
						request.setStatus("RUNNING");
					else if (body.equalsIgnoreCase("FAILED"))
						request.setStatus("FAILED");
					requestDao.insertRequest(request);
				} catch (Exception exception) {
					// The failure is logged here at error level and again at debug level in the
					// outer catch.
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, NotebookJob.class, exception.getMessage(), exception);
					// a notebook the service cannot take ends the run FAILED in the outer catch
					throw exception;
				}
				// Only CANCELLED aborts the run. The InterruptedException it throws ends it in the
				// outer catch.
				if(!("EXECUTED").equalsIgnoreCase(request.getReportStatus())){
					if("CANCELLED".equals(request.getReportStatus())){
						throw new InterruptedException();
					}
				}
				// Run Report code ends here

				if (this.stage == 2) {
					// Replacing requestId makes a later run() on this instance load the request
					// with id lastRequestId.
					extraInfo.put("requestId", this.lastRequestId);
				}

			} else {
				// Logged under ReportExecutionJob3's class, with the requestId taken from
				// extra_info.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);
			}
		} catch (final Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, NotebookRunJob.class, e.getMessage(), e);
			// endRun needs both the request and its task; if either is null, the failure is only
			// logged.
			if (request != null && requestTask != null)
				ReportJob.endRun(requestDao, request, requestTask, e instanceof InterruptedException ? "CANCELLED" : "FAILED", e);
		}

	}


}
