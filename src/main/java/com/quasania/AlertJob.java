/*
 * Runs one scheduled alert check. The job reads its TimeScheduler's JSON extra info, loads the
 * referenced request and its ALERTSEXECUTION task, and tests a condition stored in a JSON file
 * from the repository against one dataset value. It then records the result as an alert history
 * row. ONCE and RIGHT_NOW schedulers are evaluated once and then removed. RECURRING ones compute
 * the next Quartz cron time, clone the request into a new WAITING request, and schedule a fresh
 * AlertJob for that time on AppConfig.executor. Runs share state through the AppConfig.storeObj
 * entry keyed by scheduler name and id, whose map holds the current future and job, and the
 * outcome field tells run's finally block whether that entry must survive.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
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
import org.json.JSONObject;

/**
 * Each instance serves a single run. The next recurring run gets a new instance built from the
 * same TimeScheduler object, so fields such as outcome start fresh while changes made to the
 * scheduler carry over.
 */
public class AlertJob implements Runnable {
	/**
	 * Shared with successor jobs. Its extra_info is rewritten in scheduleNext before the successor
	 * is constructed, which is how the next run finds the new request id.
	 */
	TimeScheduler scheduler;
	/**
	 * Parsed from the scheduler's extra_info JSON and stays null if parsing fails. The keys read
	 * are dc, vdc, dsname, requestId and frequency.
	 */
	Map<String, Object> extraInfo = null;
	CronDefinition cronDefinition;

	/**
	 * Static, so it is shared by all instances; every constructor sets it to QUARTZ, whose
	 * expressions begin with a seconds field.
	 */
	private static CronType cronType;

	// Define the cron parser based on the CronDefinition
	CronParser cronParser;
	/**
	 * Id returned by updateRequest for the request created in scheduleNext; it is 0 until then.
	 */
	int newRequestId = 0;
	/**
	 * 0 while undecided, 1 when the recurrence has passed its end date, 2 when a successor run was
	 * scheduled. Run's finally block cleans up only for 0 or 1.
	 */
	int outcome = 0;
	/**
	 * Read from dc and vdc in extraInfo, defaulting to Default. They select the DAOs and form part
	 * of the repository file path.
	 */
	String dataCenter, virtualDataCenter;
	String dataSourceName = null;
	RequestRepository requestDao = null;
	Request request = null;
	RecurringRequest recurringRequest = null;

	RequestTaskBean requestTask = null;
	/**
	 * Checked before the alert file is read; evaluation goes ahead only while it is false.
	 */
	boolean fileCheckDone = false;
	TimeSchedulerDao schedulerDao = null;
	/**
	 * Future of the current run, looked up in storeObj at the start of run. scheduleNext replaces
	 * it with the successor's future.
	 */
	ScheduledFuture<?> future = null;

	/**
	 * Extra info is parsed here, so a run sees the request id as it stood when the job was built.
	 * An IOException is only logged.
	 */
	public AlertJob(TimeScheduler scheduler) {
		this.scheduler = scheduler;
		
		try {
			
			extraInfo = new ObjectMapper().readValue(scheduler.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, AlertJob.class, e.getMessage(), e);
		}
		cronType = CronType.QUARTZ;
		cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
		cronParser = new CronParser(cronDefinition);
	

	}

	public void init() {
	}

	/**
	 * With false, a run already in progress is not interrupted. However, run and scheduleNext
	 * check isCancelled and then skip scheduling a successor.
	 */
	public void stop() {
		if (future != null)
			future.cancel(false);
	}

	/**
	 * The future is looked up first so the cancel check and the finally cleanup can use it. Any
	 * Throwable is logged and swallowed, so the executor never sees an exception.
	 */
	@Override
	public void run() {

		try {

			// The storeObj entry is a map with future and job keys, put by whoever scheduled this
			// run, for example the synchronized block in scheduleNext.
			future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj
					.get(scheduler.getName() + "-" + scheduler.getId())).get("future");

			dataCenter = extraInfo.containsKey("dc")?extraInfo.get("dc").toString():"Default";
			virtualDataCenter = extraInfo.containsKey("vdc")?extraInfo.get("vdc").toString():"Default";
			// dsname becomes null when the key is missing or its value is null.
			dataSourceName = extraInfo.containsKey("dsname")?extraInfo.get("dsname") !=null?extraInfo.get("dsname").toString():null:null;
				// Returning here still runs the finally block. With outcome 0, that block cancels
				// the future and drops the storeObj entry and the scheduler row.
				if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || (future.isCancelled()))
					return;

				requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE,dataCenter, virtualDataCenter);
				
				// Jackson maps small JSON integers to Integer, which this cast relies on; the int
				// stored by scheduleNext is boxed the same way.
				request = requestDao.findRequestById((Integer) extraInfo.get("requestId"), "SYSTEM");
				requestTask = requestDao.findRequestTask(request.getId(), "ALERTSEXECUTION");
				// Only a request with a positive recurring id gets a RecurringRequest; otherwise
				// the field stays null.
				if (request.getRecurringId() > 0)
					recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
				
				// In the one-shot path, the scheduler is marked IN_PROGRESS, the condition is
				// checked, then it is marked COMPLETED, each state being handed to
				// deleteScheduler. Finally the storeObj entry and the row by id are removed.
				// evaluateCondition catches its own exceptions, so COMPLETED is reached even when
				// the check failed.
				if (scheduler.getType_of_job().equalsIgnoreCase("ONCE")
						|| scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
					scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("IN_PROGRESS");
					schedulerDao.deleteScheduler(scheduler);
					evaluateCondition();
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(scheduler.getId());
					}

				} else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
						&& scheduler.getCron_expression() != null) {
					// Parsing here fails fast on an invalid expression. The exception reaches the
					// catch below and, with outcome still 0, the finally block ends the schedule.
					cronParser.parse(scheduler.getCron_expression());
					// Only the first recurring run finds no start time, because successors reuse
					// this same scheduler object.
					if (scheduler.getActual_start_time() == null) {
						scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis()));
						scheduler.setStatus("IN_PROGRESS");
						schedulerDao.deleteScheduler(scheduler);
					}

					evaluateCondition();
					// Get the current time
					ZonedDateTime now = ZonedDateTime.now();
					// The next time is taken from the current time after evaluation. For example,
					// with 0 0/5 * * * ? and an evaluation ending at 10:02:30, the next execution
					// is 10:05:00.
					ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(scheduler.getCron_expression()));
					// Get the next scheduled time
					Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(now);
					// get throws when the cron has no later execution. That is caught below and,
					// with outcome 0, ends the schedule.
					ZonedDateTime zonedDateTime = nextExecution.get();
					// Convert the time to an Instant
					Instant instant = zonedDateTime.toInstant();
					// Convert the Instant to a Date
					Date date = Date.from(instant);
					// A cancel through stop during evaluation skips scheduling, which leaves
					// outcome 0 so the finally block cleans up.
					if (!future.isCancelled())
						scheduleNext(requestTask, recurringRequest, date);
				}

		} catch (Throwable e) {
			
			// Only the message is logged, without the stack trace.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, AlertJob.class, e.getMessage(), null);
			
		}

		finally {
			// Outcome 2 means scheduleNext has already put the successor's future and job under
			// the same key and in the future field. Cancelling or removing them here would kill
			// the next run.
			if (outcome <= 1) {
			future.cancel(true);	
			if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
				AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
				DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
						.deleteSchedulerById(scheduler.getId());
			
			}
		}
		}
	}

	/**
	 * Creates a successor only for frequency Recurring or Advanced, and only once per request. A
	 * missing frequency key throws NullPointerException, which run's catch absorbs, leaving
	 * outcome 0.
	 */
	public void scheduleNext(RequestTaskBean requestTask, RecurringRequest actualRequestCopy, Date nextRuntime) {
		if ("Recurring".equals(extraInfo.get("frequency").toString())
				|| "Advanced".equals(extraInfo.get("frequency").toString())) {
			// nextCreated is set to 1 and stored below, so a second call for the same request
			// creates nothing and leaves outcome 0.
			if (0 == request.getNextCreated()) {
				// Reloaded here, this local shadows the field of the same name and is the one
				// updated and saved at the end.
				RecurringRequest recurringRequest = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				// A null end date means no end. The end date is inclusive: a next runtime equal to
				// it still creates a request, since compareTo returns 0.
				if (recurringRequest.getEndDate() == null
						|| (nextRuntime != null && nextRuntime.compareTo(recurringRequest.getEndDate()) <= 0)) {
					// Insert the next request
					outcome = 2;
					Request newRequest = new Request();
					// The group id is one more than the current request count; for example, 41
					// stored requests give group 42.
					newRequest.setGroupId(requestDao.countRequests() + 1);
					newRequest.setGroupName(request.getGroupName());
					newRequest.setFrequency(request.getFrequency());
					// The copy starts WAITING at the next cron time, with all output fields
					// cleared. Its nextCreated is 0 so it may spawn its own successor.
					newRequest.setStatus("WAITING");
					newRequest.setStartDate(nextRuntime);
					newRequest.setUserName(request.getUserName());
					newRequest.setCreated_by(request.getCreated_by());
					newRequest.setCreated_on(Calendar.getInstance().getTime());
					newRequest.setLast_updated_by(request.getLast_updated_by());
					newRequest.setFileId(request.getFileId());
					newRequest.setReportEndUser(request.getReportEndUser());
					newRequest.setOutput_path(null);
					newRequest.setOutput_name(null);
					newRequest.setOutput_suffix(null);
					newRequest.setOutput_privileges(null);
					newRequest.setOutput_visibility(null);
					newRequest.setOutput_format(null);
					newRequest.setDelivery_path(null);
					newRequest.setRequestFor(request.getRequestFor());
					newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
					newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
					newRequest.setRecurringId(request.getRecurringId());
					newRequest.setNextCreated(0);
					newRequest.setEmail_required(request.getEmail_required());
					// Recipient and retry settings are copied only when their flag is 1. Any other
					// flag value leaves them at the new object's defaults, and the cc, bcc and
					// approval blocks below follow the same rule.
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
					// Export and inline flags are copied only when they are 1; otherwise the value
					// Request starts with is kept.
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
					// The returned id is written into extraInfo and the scheduler's extra_info
					// JSON. This must happen before the successor AlertJob is constructed below,
					// because its constructor reads that JSON to learn which request to run.
					newRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(newRequestId);
					extraInfo.put("requestId", newRequestId);
					scheduler.setExtra_info(new JSONObject(extraInfo).toString());
					schedulerDao.deleteScheduler(scheduler);
					// Copy parameters to the new Request
					List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request.getId());
					if (requestParameters != null && !requestParameters.isEmpty()) {
						for (RequestParameterBean parameterBean : requestParameters) {
							parameterBean.setRequestId(newRequestId);
						}
						requestDao.insertRequestParameters(requestParameters);
					}
					// Create subsequent request tasks
					RequestScheduler requestScheduler = new RequestScheduler();
					requestScheduler.createRequestTasks(newRequest, dataCenter, virtualDataCenter);

					// requestId is set to the request just run, not the new copy, and nextRuntime
					// to the successor's start.
					recurringRequest.setNextRuntime(nextRuntime);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setStatus("RUNNING");
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
					// Marks the current request as having its successor, then saves it; this is
					// the guard tested at the top.
					request.setNextCreated(1);
					
					requestDao.insertRequest(request);
					// Cancels this run's own future before the field is replaced. After cancel
					// returns, isDone is true, so the block below always runs.
					future.cancel(true);
						if(future.isCancelled() || future.isDone())
						{
							// The next run is scheduled as an AlertJob on the same scheduler. The
							// delay is next runtime minus now, so a past time gives a non-positive
							// delay and runs at once.
							AlertJob job = new AlertJob(scheduler);
							// A run due now may start at once: it reads its storeObj entry only after this block has put it.
							synchronized (AppConfig.storeObj) {
							// For example, a nextRuntime 300000 ms after now gives a 300000 ms
							// delay.
							future = AppConfig.executor.schedule(job, nextRuntime.getTime() - new Date().getTime(),
									TimeUnit.MILLISECONDS);
							// A new map that shadows the extraInfo field. It replaces the old
							// entry under the same key, so the successor's lookup in run finds its
							// own future.
							Map<String, Object> extraInfo = new HashMap<>();
							extraInfo.put("future", future);
							extraInfo.put("job", job);
							AppConfig.storeObj.put(scheduler.getName() + "-" + scheduler.getId(), extraInfo);
							}
						}
				} else {
					// The recurrence has passed its end date
					outcome = 1;
					recurringRequest.setStatus("COMPLETED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
					scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis()));
					scheduler.setStatus("COMPLETED");
					schedulerDao.deleteScheduler(scheduler);
					if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
						AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
						DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter)
								.deleteSchedulerById(scheduler.getId());
					}
				}

				// Update the recurring request with its status and next run time
				requestDao.updateRecurringRequest(recurringRequest);
			}

		}

	}

	/**
	 * Runs the alert once and records a history row. An exception ends the run FAILED, and a
	 * one-shot scheduler is still marked COMPLETED afterwards.
	 */
	public void evaluateCondition() {
		// The request is marked RUNNING with one run try used, and the task STARTED with its trial
		// count raised, before the file is touched. A later failure is therefore recorded against
		// these updated rows.
		try {

			// REQUEST OBJECT NOT NULL THEN EXECUTE ALERTS
			if (request != null) {
				request.setStatus("RUNNING");
				// For example, 3 remaining tries become 2; the result is not checked against zero
				// here.
				request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
				requestDao.insertRequest(request);
				requestTask.setStatus("STARTED");
				requestTask.setComments("Alert Job started");
				requestTask.setTrial(requestTask.getTrial() + 1);
				requestTask.setStartTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(requestTask);

				String emailBody = null;

				if(!fileCheckDone)
				{
					// The path joins the repository root, a slash, the virtual data center name
					// and the stored path of the alert file. fileId must parse as an integer, or
					// NumberFormatException fails the run.
					String filePath = AppConfig.REPOSITORYLOCATION_PATH +"/"+virtualDataCenter+DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter,virtualDataCenter).getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
					// A missing file goes to the else branch, which throws so that the catch below
					// marks the run FAILED.
					if (StringUtils.isNotBlank(filePath) && Paths.get(filePath).toFile().exists())
					{
						request.setOutput_id(0);
						boolean match = false;
						Object colVal = null;
						ObjectMapper objectMapper = new ObjectMapper();
						// Read with the platform default charset and parsed as the alert
						// definition, using the keys type, isDataset, dataset.id, colName,
						// conditionName, dataType, val1 and val2.
						String content = new String(Files.readAllBytes(Paths.get(filePath)));
						JsonNode alertsPayload = objectMapper.readTree(content);
						// Only user-defined dataset alerts are evaluated. Any other payload goes
						// straight to the history row with colVal null and match false, so it is
						// NOTSATISFIED.
						if (alertsPayload.has("type") && alertsPayload.get("type").asText().equals("userDefined") && alertsPayload.has("isDataset") && alertsPayload.get("isDataset").asText().equals("true"))
						{
							List<RequestParameterBean> parameterBeans = requestDao.findRequestParameters(request.getId());

							Map<String, Object> requestParams = null;
							// Each stored parameter is converted by its declared data type. With
							// none, paramValues is left out of inlineData rather than sent empty.
							if (parameterBeans != null && !parameterBeans.isEmpty())
							{
								requestParams = new HashMap<>();
								for (RequestParameterBean bean : parameterBeans)
									requestParams.put(bean.getParamName(), ConditionUtils.parseValue(bean.getParamDataType(), bean.getParamValue()));
							}
							Map<String, Object> inlineData = new HashMap<>();
							inlineData.put("outputPath", null);
							if (requestParams != null)
								inlineData.put("paramValues", requestParams);

							ArtifactService artifactService = new ArtifactService();	
								// Previews the dataset given by dataset.id for the request's user
								// and the optional data source name; the result map carries format
								// and data.
								Map<String, Object> userDefinedDataSet = artifactService.spreviewDatasetNew(inlineData,
										Integer.valueOf(alertsPayload.get("dataset").get("id").asText()),
										request.getUserName(), null, dataCenter, virtualDataCenter,"ALERTS",dataSourceName,request.getUserName());

								List<Map<String, Object>> datasetData = new ArrayList<>();
								// In sjson, data holds column metadata first and values by column
								// position second. The value whose alias equals colName is taken;
								// for example, aliases region and total with values north and 42
								// and colName total give 42. With fewer than two elements, the
								// metadata is empty and colVal stays null.
								if(userDefinedDataSet.get("format").toString().equalsIgnoreCase("sjson")) {
									List<List<Map<String,Object>>> data = (List<List<Map<String,Object>>>)userDefinedDataSet.get("data");
									List<Map<String,Object>> meta = data.size() > 1 ? data.get(0) : new ArrayList<>();
									List<?> records = data.size() > 1 ? data.get(1) : null;
									for(int i=0;i<meta.size();i++)
									{
										// The alias comparison is case-sensitive, and if several
										// columns share the alias the last one wins.
										if((alertsPayload.get("colName").asText()).equals(meta.get(i).get("alias").toString()))
											colVal = records.get(i).toString();
									}
								}else {

									// Only the first record is read. An empty result leaves colVal
									// null, so the condition does not match.
									datasetData =(List<Map<String, Object>>)userDefinedDataSet.get("data");
									colVal = datasetData.isEmpty() ? null : datasetData.get(0).get(alertsPayload.get("colName").asText());
								}

								// A null value never matches. String is handled only by equalTo
								// and notEqualTo, and an unhandled data type or condition name
								// leaves match false.
								if(colVal == null) {
									match = false;
								} else if(alertsPayload.get("conditionName").asText().equals("equalTo")) {
									if(alertsPayload.get("dataType").asText().equals("String")) {
										// String comparison ignores case.
										if(colVal.toString().equalsIgnoreCase(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Float")) {
										// Float values are parsed as doubles; non-numeric text
										// throws NumberFormatException and fails the run.
										if(Double.parseDouble(colVal.toString()) == Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										// SimpleDateFormat.parse reads only the prefix its pattern
										// needs, so trailing text is ignored, and unparsable text
										// throws ParseException, failing the run. Both calendars
										// come from getInstance, so equals compares the parsed
										// instants.
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										if(calendar1.equals(calendar2)) {
											match = true;
										}

									}
								}else if(alertsPayload.get("conditionName").asText().equals("notEqualTo")){
									if(alertsPayload.get("dataType").asText().equals("String")) {
										if(!colVal.toString().equalsIgnoreCase(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Float")) {
										if(Double.parseDouble(colVal.toString()) != Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										if(!calendar1.equals(calendar2)) {
											match = true;
										}

									}
								}
								else if(alertsPayload.get("conditionName").asText().equals("between")) {

									if(alertsPayload.get("dataType").asText().equals("Float")) {
										// Both bounds are exclusive. With val1 10 and val2 20, a
										// value of 10 or 20 does not match, while 15 does.
										if(Double.parseDouble(colVal.toString()) > Double.parseDouble(alertsPayload.get("val1").asText()) && Double.parseDouble(colVal.toString()) < Double.parseDouble(alertsPayload.get("val2").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Date date3 = sdformat.parse(alertsPayload.get("val2").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										Calendar calendar3 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										calendar3.setTime(date3);
										// Date bounds are exclusive too, since after and before
										// are both strict.
										if(calendar1.after(calendar2)&&calendar1.before(calendar3)) {
											match = true;
										}

									}
								}else if(alertsPayload.get("conditionName").asText().equals("gt")) {
									if(alertsPayload.get("dataType").asText().equals("Float")) {
										if(Double.parseDouble(colVal.toString()) > Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										if(calendar1.after(calendar2)) {
											match = true;
										}

									}
								}else if(alertsPayload.get("conditionName").asText().equals("gte")) {
									if(alertsPayload.get("dataType").asText().equals("Float")) {
										if(Double.parseDouble(colVal.toString()) >= Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										// Equal or later matches, so the bound itself counts,
										// unlike gt.
										if(calendar1.equals(calendar2) || calendar1.after(calendar2)) {
											match = true;
										}

									}
								}else if(alertsPayload.get("conditionName").asText().equals("lt")) {
									if(alertsPayload.get("dataType").asText().equals("Float")) {
										if(Double.parseDouble(colVal.toString()) < Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										if(calendar1.before(calendar2)) {
											match = true;
										}

									}
								}else if(alertsPayload.get("conditionName").asText().equals("lte")) {
									if(alertsPayload.get("dataType").asText().equals("Float")) {
										if(Double.parseDouble(colVal.toString()) <= Double.parseDouble(alertsPayload.get("val1").asText())) {
											match = true;
										}
									}
									else if(alertsPayload.get("dataType").asText().equals("Date") || alertsPayload.get("dataType").asText().equals("DateTime"))
									{
										SimpleDateFormat sdformat = new SimpleDateFormat(alertsPayload.get("dataType").asText().equals("DateTime")?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
										Date date1 = sdformat.parse(colVal.toString());
										Date date2 = sdformat.parse(alertsPayload.get("val1").asText());
										Calendar calendar1 = Calendar.getInstance();
										Calendar calendar2 = Calendar.getInstance();
										calendar1.setTime(date1);
										calendar2.setTime(date2);
										// Earlier or equal matches, so the bound itself counts,
										// unlike lt.
										if(calendar1.before(calendar2) || calendar1.equals(calendar2)) {
											match = true;
										}

									}
								}
						}

						// A history row is written for every evaluated file, matched or not, keyed
						// by the alert file id.
						AlertSuccessBean alertSuccessBean = new AlertSuccessBean();
						alertSuccessBean.setAlertId(Integer.parseInt(request.getFileId()));
						alertSuccessBean.setStatus(match?"SATISFIED":"NOTSATISFIED");
						alertSuccessBean.setConditionName(alertsPayload.get("conditionName").asText());
						alertSuccessBean.setDateExecuted(Calendar.getInstance().getTime());
						// Address, user and role recipients are appended in that order with
						// nothing between them; null or empty parts are skipped.
						StringBuilder mailedTo = new StringBuilder();
						if (request.getEmail_address() != null && !request.getEmail_address().isEmpty()) {
							mailedTo.append(request.getEmail_address());
						}
						if (request.getEmail_toUsers() != null && !request.getEmail_toUsers().isEmpty()) {
							mailedTo.append(request.getEmail_toUsers());
						}
						if (request.getEmail_toRoles() != null && !request.getEmail_toRoles().isEmpty()) {
							mailedTo.append(request.getEmail_toRoles());
						}
						alertSuccessBean.setMailedTo(mailedTo.toString());
						alertSuccessBean.setOwner(request.getCreated_by());
						alertSuccessBean.setActualValue(colVal != null ? colVal.toString() : null);
						// val1 and val2 are stored only when present in the payload, otherwise as
						// null.
						alertSuccessBean.setValOne(alertsPayload.has("val1")?alertsPayload.get("val1").asText():null);
						alertSuccessBean.setValTwo(alertsPayload.has("val2")?alertsPayload.get("val2").asText():null);
						DaoFactory.getAlertDao(AppConfig.DATABASE, dataCenter,virtualDataCenter).insertAlert(alertSuccessBean);
						
						// On a match, the report status becomes SATISFIED, but the request status
						// is set only by scheduleMail, and only when e-mail is not required.
						if (match) {
							request.setReportStatus("SATISFIED");
							requestTask.setStatus("MATCHED");
							requestTask.setComments("Condition Matched Successfully");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(requestTask);
							requestDao.insertRequest(request);
							DaoFactory.getNotificationDao(AppConfig.DATABASE,dataCenter,virtualDataCenter).insertNotification(new NotificationBean(request.getUserName(),"USER","Condition Matched Successfully.","INFORMATIVE",Calendar.getInstance().getTime()));
							scheduleMail(request,dataCenter,virtualDataCenter);

							// outcome is 2 only once scheduleNext has created the successor;
							// requestId in extraInfo then points at the new request.
							if (outcome == 2) {
								extraInfo.put("requestId", newRequestId);
							}
						} else {
							// Unlike a match, this path sends no notification and schedules no
							// mail.
							request.setStatus("NOTSATISFIED");
							request.setReportStatus("NOTSATISFIED");
							requestTask.setStatus("NOTMATCHED");
							requestTask.setComments("Condition Not Matched Successfully");
							requestTask.setEndTime(Calendar.getInstance().getTime());
							requestDao.updateRequestTask(requestTask);
							requestDao.insertRequest(request);

							if (outcome == 2) {
								extraInfo.put("requestId", newRequestId);
							}
						}
							}
							else
							{
					// A blank path means the alert file is not known to the database; otherwise
					// the file is missing on disk. Either exception reaches the catch below.
					if (StringUtils.isBlank(filePath))
						throw new RuntimeException("Alerts with ID:" + request.getFileId() + " doesn't exist in DB");
					throw new RuntimeException("Alerts " + Paths.get(filePath).getFileName().toString() + " doesn't exist in repository");
				}
				}
			} else
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class,
						"No record found in DB for requestId:" + extraInfo.get("requestId"), null);

		} catch (Exception e) {
			// The failure is logged with its stack trace, and ReportJob.endRun closes the run as
			// FAILED when both rows are loaded. Nothing is rethrown, so run carries on after this
			// method.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, AlertJob.class, e.getMessage(), e);
			if (request != null && requestTask != null)
				ReportJob.endRun(requestDao, request, requestTask, "FAILED", e);
		}
	
	}
	/**
	 * Returns true only when no e-mail is required and the request is closed as SATISFIED here. A
	 * queued mail job, or no action at all, returns false; no action happens, for example, when
	 * e-mail is required but no tries are left.
	 */
	private boolean scheduleMail(Request request,String dc,String vdc) {
		boolean status = false;
		TimeScheduler scheduler1 = null;
		// Schedule a mail job right away when e-mail is required and the condition is satisfied
		if (1 == request.getEmail_required()
				&& request.getNo_of_try_email() > 0 && request.getReportStatus().equalsIgnoreCase("SATISFIED")) {

			// Asks for an immediate, non-rescheduled job in MailGroup named Mail- plus the request
			// id, for example Mail-57 for request 57.
			Map<String, Object> rightConfigData = new HashMap<>();
			rightConfigData.put("jobName", "Mail" + "-" + request.getId());
			rightConfigData.put("jobGroupName", "MailGroup");
			rightConfigData.put("rightNow", true);
			rightConfigData.put("startDate", null);
			rightConfigData.put("reSchedule", false);
			rightConfigData.put("dc", dc);
			rightConfigData.put("vdc", vdc);
			rightConfigData.put("requestId", request.getId());

			// The map is stored as JSON in the new scheduler together with the literals
			// IN_PROGRESS and RIGHT_NOW, and the scheduler is saved through the scheduler DAO.
			TimeScheduler rightNow = new TimeScheduler(null, request.getStartDate(), null, null, null,
					request.getSched_pattern(), new JSONObject(rightConfigData).toString(), "IN_PROGRESS",
					"RIGHT_NOW", "Mail" + "-" + request.getId(), request.getId());
			TimeScheduler timeSchedulerResponse = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dc, vdc)
					.saveScheduler(rightNow);

		} else if (request.getEmail_required() == 0) {
			// Without e-mail, the request is finished here with status SATISFIED and the current
			// time as its end date.
			request.setStatus("SATISFIED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			status = true;
		}

		return status;
	}
	

}
