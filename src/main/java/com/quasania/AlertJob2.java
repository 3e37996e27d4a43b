/*
 * Runs one firing of a scheduled alert. It loads the request named in the Quartz job data. For a
 * "Recurring" or "Advanced" schedule it either builds the next occurrence's request, with its
 * parameters and tasks, or marks the series completed. It then reads the alert's JSON definition
 * from the repository, fetches one value from the alert's dataset and tests it against the
 * configured condition, recording the outcome as an alert row plus task and request statuses.
 * execute sets the dao field that dispatchRequest reuses, so dispatchRequest depends on execute
 * having run first.
 */
package com.quasania;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz stores changes made to the JobDetail's data map after execution; this is how the
 * successor request id written below reaches the next firing.
 */
@PersistJobDataAfterExecution
public class AlertJob2 implements InterruptableJob, Job {
	/**
	 * Bound at the start of each execute to the dc/vdc from the job data, and also used by
	 * dispatchRequest.
	 */
	RequestRepository dao = null;
	/**
	 * Set by interrupt(); it is read only once, just before the alert is evaluated, so an
	 * interrupt after that point does not stop the run.
	 */
	boolean interrupted = false;
	/**
	 * Quartz instantiates job classes through a public no-argument constructor.
	 */
	public AlertJob2() {
	}
	@Override
	public void execute(JobExecutionContext jobExecContext) throws JobExecutionException {
		// The raw map behind the job data; "requestId" must be an Integer and "frequency" must be
		// present, because both are cast or dereferenced without checks.
		Map jobDataMap = jobExecContext.getJobDetail().getJobDataMap().getWrappedMap();
		String dc = jobDataMap.containsKey("dc") ? jobDataMap.get("dc").toString() : "Default";
		String vdc = jobDataMap.containsKey("vdc") ? jobDataMap.get("vdc").toString() : "Default";
		// Passed on to the dataset preview as its tabular export format; it stays null when the
		// "dsname" key is absent or maps to null.
		String tabularExportFormat = jobDataMap.containsKey("dsname") && jobDataMap.get("dsname")!=null ? jobDataMap.get("dsname").toString() : null;
		dao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		// virtualSchedulerFlag below records the recurrence outcome: 0 means no recurrence work, 1
		// means the series was marked completed, and 2 means a successor request was created with
		// newRequestId.
		Request request, newRequest, updateRequest = null;
		RecurringRequest recurringRequest = null;
		int newRequestId = 0, virtualSchedulerFlag = 0;
		request = dao.findRequestById((Integer) jobDataMap.get("requestId"), "SYSTEM");
		RequestTaskBean task = null;
		// An unknown request id makes the whole firing a no-op: no task, alert or status is
		// written.
		if (request != null) {
			if (("Recurring".equals(jobDataMap.get("frequency").toString()) || "Advanced".equals(jobDataMap.get("frequency").toString()))){
				// nextCreated 0 means this occurrence has not yet spawned its successor. It is set
				// to 1 further down, so a repeated firing for the same request does not create a
				// second successor.
				if(0 == request.getNextCreated()){
					recurringRequest = dao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
					// An open-ended series (null end date) always continues. Otherwise the
					// trigger's next fire time must exist and be no later than the end date; if
					// there is no next fire time, the series is treated as finished.
					if(recurringRequest.getEndDate()==null || (jobExecContext.getNextFireTime() != null && jobExecContext.getNextFireTime().compareTo(recurringRequest.getEndDate()) <= 0)){
						virtualSchedulerFlag = 2;
						newRequest = new Request();
						// The group id is derived from the current request count; with 41 requests
						// stored, the new group id is 42.
						newRequest.setGroupId(dao.countRequests()+1);
						newRequest.setGroupName(request.getGroupName());
						newRequest.setFrequency(request.getFrequency());
						newRequest.setStatus("WAITING");
						// The successor waits for the trigger's next fire time, and its output
						// fields below start empty so it produces its own output.
						newRequest.setStartDate(jobExecContext.getNextFireTime());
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
						// The successor starts with nextCreated 0 so that, when it runs, it
						// creates the occurrence after it.
						newRequest.setNextCreated(0);
						
						newRequest.setEmail_required(request.getEmail_required());
						// Email recipients and retry settings are copied only when email is
						// required. The cc and bcc flags are always copied, but their addresses
						// only when the matching flag is 1.
						if(1 == newRequest.getEmail_required()){
							newRequest.setEmail_address(request.getEmail_address());
							newRequest.setEmail_toUsers(request.getEmail_toUsers());
							newRequest.setEmail_toRoles(request.getEmail_toRoles());
							newRequest.setEmail_templateId(request.getEmail_templateId());
							
							newRequest.setNo_of_try_email(request.getNo_of_try_email());
							newRequest.setTry_frequency_email(request.getTry_frequency_email());
						} 
						newRequest.setEmail_required_cc(request.getEmail_required_cc());
						newRequest.setEmail_required_bcc(request.getEmail_required_bcc());
						if(1 == newRequest.getEmail_required_cc()){
							newRequest.setEmail_cc(request.getEmail_cc());
							newRequest.setEmail_cc_tousers(request.getEmail_cc_tousers());
							newRequest.setEmail_cc_toroles(request.getEmail_cc_toroles());							
						}
						if(1 == newRequest.getEmail_required_bcc()){
							newRequest.setEmail_bcc(request.getEmail_bcc());
							newRequest.setEmail_bcc_tousers(request.getEmail_bcc_tousers());	
							newRequest.setEmail_bcc_toroles(request.getEmail_bcc_toroles());							
						}
						// Export and inline flags are copied only when they are 1; otherwise the
						// new Request keeps its default.
						if(1 == request.getExportReport()){
							newRequest.setExportReport(request.getExportReport());
						}
						if(1 == request.getInlineReport()){
							newRequest.setInlineReport(request.getInlineReport());
						}
						newRequest.setApprovalRequired(request.getApprovalRequired());
						if(1 == newRequest.getApprovalRequired()){
							newRequest.setApprovalTo_entity(request.getApprovalTo_entity());
							newRequest.setApprovalTo_id(request.getApprovalTo_id());
							newRequest.setNo_of_try_approval(request.getNo_of_try_approval());
							newRequest.setTry_frequency_approval(request.getTry_frequency_approval());							
						}	
						newRequest.setGroupApprovalRequired(request.getGroupApprovalRequired());
						if(1 == newRequest.getGroupApprovalRequired()){
							newRequest.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
							newRequest.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
							newRequest.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
							newRequest.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());							
						}
						// The id returned here becomes the successor's id, and its parameters and
						// tasks are keyed by it.
						newRequestId = dao.updateRequest(newRequest);
						newRequest.setId(newRequestId);						
						// The original request's parameter beans are repointed in place to the new
						// id and inserted as the successor's parameter set; nothing is inserted
						// when there are none.
						List list = dao.findRequestParameters(request.getId());
						if(list != null && !list.isEmpty()){
							for(Iterator i = list.iterator(); i.hasNext(); ){
								RequestParameterBean bean = (RequestParameterBean)i.next();
								bean.setRequestId(newRequestId);
							}
							dao.insertRequestParameters(list);
						}
		                new RequestScheduler().createRequestTasks(newRequest, dc, vdc);
						// The recurring record now points at this occurrence and the upcoming fire
						// time. Marking the request nextCreated=1 and saving it prevents a
						// duplicate successor.
						recurringRequest.setNextRuntime(jobExecContext.getNextFireTime());
						recurringRequest.setRequestId(request.getId());
						recurringRequest.setStatus("RUNNING");
						recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
						request.setNextCreated(1);
						dao.insertRequest(request);
					}else{
						virtualSchedulerFlag = 1;
						recurringRequest.setStatus("COMPLETED");
						recurringRequest.setNextRuntime(null);
						recurringRequest.setRequestId(request.getId());
						recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
					}
					// Both branches, continue or complete, persist the recurring record.
					dao.updateRecurringRequest(recurringRequest);
				}
			}
			request.setStatus("RUNNING");
			// Each run uses up one of the request's run-report tries.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport()-1);
			dao.insertRequest(request);
			// The ALERTSEXECUTION task must already exist for the request; its trial count grows
			// by one on every run, including failures.
			task = dao.findRequestTask(request.getId(), "ALERTSEXECUTION");
			task.setStatus("STARTED");
			task.setComments("Task for dataset execution and cache data");
			task.setTrial(task.getTrial() + 1);
			task.setStartTime(Calendar.getInstance().getTime());
			dao.updateRequestTask(task);	
			String fileName = null;
			try {
				if (!interrupted) {
					// The absolute path is built from the repository root, the vdc, and the path
					// the folder DAO returns for the request's file id.
					String fileLocation = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
					// Either failure is thrown as a RuntimeException, which the catch below turns
					// into a FAILED task.
					if(!StringUtils.isNotBlank(fileLocation) || !Paths.get(fileLocation).toFile().exists()){
						if (StringUtils.isBlank(fileLocation))
							throw new RuntimeException("Alerts with ID:" + request.getFileId() + " doesn't exist in DB");
						else
							throw new RuntimeException("Alerts " + Paths.get(fileLocation).getFileName().toString() + " doesn't exist in repository");
					}
					request.setOutput_id(0);
					boolean isStatisfied = false;
					ObjectMapper mapper = new ObjectMapper();
					Object actualValue=null;
					JsonNode alertJson = mapper.readTree(new String(Files.readAllBytes(Paths.get(fileLocation))));
					// Only user-defined, dataset-backed alerts are evaluated. For any other alert,
					// actualValue stays null and the result is NOTSATISFIED, but an alert row is
					// still written.
					if(alertJson.has("type") && alertJson.get("type").asText().equals("userDefined") && alertJson.has("isDataset") && alertJson.get("isDataset").asText().equals("true")) {
						List paramValues = dao.findRequestParameters(request.getId());
						Map mapParamValues = null;
						if(paramValues != null && !paramValues.isEmpty()){
							mapParamValues = new HashMap();
							for(Iterator i = paramValues.iterator(); i.hasNext(); ){
								RequestParameterBean bean = (RequestParameterBean)i.next();
								// Each stored parameter value is passed through
								// ConditionUtils.parseValue with its declared data type and keyed
								// by parameter name; a repeated name keeps the last value.
								mapParamValues.put(bean.getParamName(), ConditionUtils.parseValue(bean.getParamDataType(),bean.getParamValue()));
							}
						}
						Map apiRequest = new HashMap();
						apiRequest.put("outputPath", null);
						// "paramValues" is added only when the request has at least one parameter.
						if(mapParamValues!=null) apiRequest.put("paramValues", mapParamValues);
						ArtifactService artifactService = new ArtifactService();
						// The dataset id is read from the definition's "dataset.id" as text and
						// converted to an Integer; a non-numeric id fails the run.
						Map outputTableMap =artifactService.spreviewDatasetNew(apiRequest,Integer.valueOf(alertJson.get("dataset").get("id").asText()),request.getUserName(),null,dc, vdc, "ALERTS", tabularExportFormat,request.getUserName());
						List data = new ArrayList();
						// In "sjson" format, row 0 holds header maps with an "alias" and row 1 is
						// the first data row. For example, with headers [region, total] and
						// colName "total", the value is data[1][1]. Fewer than two rows leaves the
						// header empty and actualValue null.
						if(outputTableMap.get("format").toString().equalsIgnoreCase("sjson")) {
							data = (List)outputTableMap.get("data");
							List header = data.size() > 1 ? (List) data.get(0) : new ArrayList();
							for(int headerIndex = 0; headerIndex < header.size(); headerIndex++)  {
									if(alertJson.get("colName").asText().equals(((Map)header.get(headerIndex)).get("alias").toString()))
										actualValue = ((List)data.get(1)).get(headerIndex).toString();
							}
						}else {
							data = (List)outputTableMap.get("data");
							// For other formats, each row is a map keyed by column name; only the
							// first row is read, and an empty result yields null.
							actualValue = data.isEmpty() ? null : ((Map)data.get(0)).get(alertJson.get("colName").asText());
						}
						// A missing value never satisfies the alert, whatever the condition.
						if(actualValue == null) {
							isStatisfied=false;
						} else if(alertJson.get("conditionName").asText().equals("equalTo")) {
							if(alertJson.get("dataType").asText().equals("String")) {
								// String equality ignores case, so "OPEN" matches "open".
								if(actualValue.toString().equalsIgnoreCase(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Float")) {
								// Float values are parsed as doubles and compared exactly, so 2.50
								// equals 2.5.
								if(Double.parseDouble(actualValue.toString())== Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								// Date uses yyyy-MM-dd and DateTime uses yyyy-MM-dd HH:mm:ss. A
								// value that does not fit the pattern throws ParseException, which
								// fails the run.
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								// Both calendars come from getInstance with the same settings, so
								// equality rests on the two parsed instants.
								if(c1.equals(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}else if(alertJson.get("conditionName").asText().equals("notEqualTo")) {
							if(alertJson.get("dataType").asText().equals("String")) {
								if(!actualValue.toString().equalsIgnoreCase(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Float")) {
								if(Double.parseDouble(actualValue.toString())!= Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								if(!c1.equals(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
						else if(alertJson.get("conditionName").asText().equals("between")) {
							if(alertJson.get("dataType").asText().equals("Float")) {	
								// Both bounds are exclusive; with val1 10 and val2 20, a value of
								// 15 satisfies the condition but 10 or 20 does not.
								if((Double.parseDouble(actualValue.toString())> Double.parseDouble(alertJson.get("val1").asText())) && (Double.parseDouble(actualValue.toString())< Double.parseDouble(alertJson.get("val2").asText())))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Date exceptedValue2 = sdf.parse(alertJson.get("val2").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								Calendar c3= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								c3.setTime(exceptedValue2);
								// Dates are likewise strictly inside the range; a value equal to
								// either bound does not satisfy it.
								if(c1.after(c2) && c1.before(c3))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
						else if(alertJson.get("conditionName").asText().equals("gt")) {
							if(alertJson.get("dataType").asText().equals("Float")) {
								if(Double.parseDouble(actualValue.toString())> Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								if(c1.after(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
						else if(alertJson.get("conditionName").asText().equals("gte")) {
							if(alertJson.get("dataType").asText().equals("Float")) {
								if(Double.parseDouble(actualValue.toString())>= Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								// gte accepts the same instant or any later one.
								if(c1.equals(c2) || c1.after(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
						else if(alertJson.get("conditionName").asText().equals("lt")) {
							if(alertJson.get("dataType").asText().equals("Float")) {
								if(Double.parseDouble(actualValue.toString())< Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								if(c1.before(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
						else if(alertJson.get("conditionName").asText().equals("lte")) {
							if(alertJson.get("dataType").asText().equals("Float")) {
								if(Double.parseDouble(actualValue.toString())<= Double.parseDouble(alertJson.get("val1").asText()))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
							else if(alertJson.get("dataType").asText().equals("Date") || alertJson.get("dataType").asText().equals("DateTime")) {
								SimpleDateFormat sdf = new SimpleDateFormat(alertJson.get("dataType").asText().equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
								Date actualValue1 = sdf.parse(actualValue.toString());
								Date exceptedValue1 = sdf.parse(alertJson.get("val1").asText());
								Calendar c1 = Calendar.getInstance();
								Calendar c2= Calendar.getInstance();
								c1.setTime(actualValue1);
								c2.setTime(exceptedValue1);
								// lte accepts any earlier instant or the same instant.
								if(c1.before(c2) || c1.equals(c2))
									isStatisfied=true;
								else
									isStatisfied=false;
							}
						}
					}
					// An alert row is written on every run that is not interrupted, whether or not
					// the condition holds.
					AlertSuccessBean alertBean = new AlertSuccessBean();
					// The request's file id doubles as the alert id and must parse as an int.
					alertBean.setAlertId(Integer.parseInt(request.getFileId()));
					alertBean.setStatus(isStatisfied ? "SATISFIED" : "NOTSATISFIED" );
					alertBean.setConditionName(alertJson.get("conditionName").asText());
					alertBean.setDateExecuted(Calendar.getInstance().getTime());
					// Address, user and role recipients are appended one after another without a
					// separator; any that are null or empty are skipped.
					StringBuilder mailedTo=new StringBuilder();
					if(request.getEmail_address() != null && !request.getEmail_address().isEmpty())
						mailedTo.append(request.getEmail_address());
					if(request.getEmail_toUsers() != null && !request.getEmail_toUsers().isEmpty())
						mailedTo.append(request.getEmail_toUsers());
					if(request.getEmail_toRoles() != null && !request.getEmail_toRoles().isEmpty())
						mailedTo.append(request.getEmail_toRoles());
					alertBean.setMailedTo(mailedTo.toString());
					alertBean.setOwner(request.getCreated_by());
					alertBean.setActualValue(actualValue != null ? actualValue.toString() : null);
					// val1 and val2 are recorded only when the definition contains them.
					alertBean.setValOne(alertJson.has("val1") ? alertJson.get("val1").asText() : null);
					alertBean.setValTwo(alertJson.has("val2") ? alertJson.get("val2").asText() : null);
					DaoFactory.getAlertDao(AppConfig.DATABASE, dc, vdc).insertAlert(alertBean);
					if (isStatisfied) {
						// On a match the request status stays RUNNING here; dispatchRequest
						// decides whether it becomes SATISFIED now or after mailing.
						request.setReportStatus("SATISFIED");
						task.setStatus("MATCHED");
						task.setComments("Condition Matched Successfully");
						task.setEndTime(Calendar.getInstance().getTime());
						dao.updateRequestTask(task);						
						dao.insertRequest(request);
						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc).insertNotification(new NotificationBean(request.getUserName(),"USER","Condition Matched Successfully.","INFORMATIVE",Calendar.getInstance().getTime()));														
						this.dispatchRequest(request,dc,vdc);
						// When a successor exists, the job data now names it, so the next firing
						// (persisted by the class annotation) runs the new occurrence.
						if(virtualSchedulerFlag==2){
							jobExecContext.getJobDetail().getJobDataMap().put("requestId", newRequestId);
						}
					} else {
						// A non-match finishes the request immediately and sends no notification
						// or mail.
						request.setStatus("NOTSATISFIED");
						request.setReportStatus("NOTSATISFIED");
						task.setStatus("NOTMATCHED");
						task.setComments("Condition Not Matched Successfully");
						task.setEndTime(Calendar.getInstance().getTime());
						dao.updateRequestTask(task);						
						dao.insertRequest(request);
						if(virtualSchedulerFlag==2){
							jobExecContext.getJobDetail().getJobDataMap().put("requestId", newRequestId);
						}
					}
				}else{
					// An interrupted run skips evaluation, writes no alert row, and marks both the
					// request and the task cancelled.
					request.setOutput_id(0);
					request.setStatus("CANCELLED");
					request.setReportStatus("CANCELLED");
					task.setStatus("CANCELLED");
					task.setComments("Condition CANCELLED");
					task.setEndTime(Calendar.getInstance().getTime());
					task.setErrorLog("Condition cancelled by user");
					dao.updateRequestTask(task);						
					dao.insertRequest(request);
					// When the series already ended this firing, the recurring record is written
					// COMPLETED again, now with the request's start date as its last run time.
					// When a successor was created, the job is advanced to it.
					if(1 == virtualSchedulerFlag){
						recurringRequest.setStatus("COMPLETED");
						recurringRequest.setNextRuntime(null);
						recurringRequest.setRequestId(request.getId());
						recurringRequest.setLastRunTime(request.getStartDate());
						dao.updateRecurringRequest(recurringRequest);
					}else if(2 == virtualSchedulerFlag){
						jobExecContext.getJobDetail().getJobDataMap().put("requestId", newRequestId);
					}
				}
			} catch (Exception err) {
				task.setStatus("FAILED");
				task.setComments("Alerts failed to execute");
				task.setEndTime(Calendar.getInstance().getTime());
				// Error text over 255 characters is cut to its first 254; a null message is stored
				// as null.
				task.setErrorLog(err.getMessage() != null && err.getMessage().length()>255 ? err.getMessage().substring(0, 254) : err.getMessage());
				dao.updateRequestTask(task);
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, err.getMessage(), err);
				// After a failure the successor id and flag go under separate keys rather than
				// "requestId", leaving the current id in place for any reader of the job data.
				if(virtualSchedulerFlag>0) {
					JobDetail jobDetail = jobExecContext.getJobDetail();
					jobDetail.getJobDataMap().put("nextCreatedId", newRequestId);
					jobDetail.getJobDataMap().put("updateJobMapFlag", virtualSchedulerFlag);
				}
				// The original exception is logged above but not attached as a cause, so Quartz
				// receives no detail about the failure.
				JobExecutionException jobExcp = new JobExecutionException();
				throw jobExcp;
			}
		}
	}
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		// Only raises the flag; a run already past the check in execute carries on to completion.
		this.interrupted = true;
	}	
	/**
	 * Returns true only when email is not required, after closing the request as SATISFIED. When
	 * mail is due it schedules the mail job and returns false; in every other case it changes
	 * nothing and returns false.
	 */
	private boolean dispatchRequest(Request request,String dc,String vdc){
		
		// execute calls this only after setting reportStatus to SATISFIED, so from there the
		// outcome depends on the email flag and remaining email tries. A null reportStatus would
		// throw here.
		if(request.getEmail_required() == 1 && request.getNo_of_try_email()>0 && request.getReportStatus().equalsIgnoreCase("SATISFIED")){
			Map jobDetails = new HashMap();
			// The mail job is named after the request id, e.g. "Mail-57", within the MailGroup
			// group. It is scheduled to run right away and not rescheduled, and it receives the
			// same dc/vdc and request id.
			jobDetails.put("jobName", "Mail-" + request.getId());
			jobDetails.put("jobGroupName", "MailGroup");
			jobDetails.put("jobListener", new MailJobListener());
			jobDetails.put("jobClass", EmailRequestJob.class);
			jobDetails.put("rightNow", true);
			jobDetails.put("startDate", null);
			jobDetails.put("reSchedule", false);
			jobDetails.put("dc", dc);
			jobDetails.put("vdc", vdc);
			jobDetails.put("requestId",request.getId());	
			new RequestScheduler().scheduleJob(jobDetails);
		}else if(request.getEmail_required() == 0){
			request.setStatus("SATISFIED");
			request.setEndDate(Calendar.getInstance().getTime());
			dao.insertRequest(request);
			return true;
		}
		return false;
	}
	
}
