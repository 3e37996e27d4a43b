/*
 * Manages report, dataset and maintenance requests, and the events that fire them. Most methods
 * get a repository from DaoFactory for the given dc and vdc names, and many first check privileges
 * with isActionUserPrivileged. addRequest does the main work: it fills a Request from a parameter
 * map, writes any group file, stores the request, its recurring row and its parameters, then
 * records a TimeScheduler row whose extra_info carries the job description. Rerun, clone, group
 * add and event trigger all load or build parameter maps and pass them back through addRequest.
 * Cancel and delete find that TimeScheduler row by request or recurring id, stop any running job
 * held in AppConfig.storeObj, and clear the rows.
 */
package com.quasania;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

public class RequestService {

	/**
	 * Passes type and userName straight to findRequestsByStatus. Unlike the getters further down,
	 * no privilege check is made here.
	 */
	public List<Request> getRequestByGroupId(String type, String userName, String dcName,String vdcName) {

		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestsByStatus(type, userName);
	}

	/**
	 * Delegates to findRequestsByOwnerStatus with no privilege check. Results and ownership
	 * filtering depend entirely on the repository.
	 */
	public List<Request> getRequestByStatus(String status, String accessKey, String dcName,String vdcName) {

		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestsByOwnerStatus(status, accessKey);
	}

	/**
	 * The result always has a "status" entry. A "fileId" entry is added only when that status
	 * reads COMPLETED, ignoring case. The request is loaded as SYSTEM, but the file id is looked
	 * up with the caller's accessKey.
	 */
	public Map<String, Object> getRequestStatus(int requestId, String accessKey, String dcName,String vdcName){
		Map<String, Object> responseMap = new HashMap<>();
		RequestRepository requestRepository = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
		responseMap.put("status", requestRepository.findRequestStatus(requestId));
		if("COMPLETED".equalsIgnoreCase(responseMap.get("status").toString())) {
			Request request=  requestRepository.findRequestById(requestId, "SYSTEM");
			// Finds the produced file under the REPORTS category from the request's output path,
			// name and format. This ties the status reply to the file the caller can then fetch.
			int fileId= DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).getFileIdByPath("REPORTS", request.getOutput_path(), request.getOutput_name(), request.getOutput_format(), accessKey);
			responseMap.put("fileId", fileId);
		}

		return responseMap;
	}

	/**
	 * Looks the request up under actionUserName and returns whatever the repository gives for that
	 * id and user.
	 */
	public Request getRequestById(int requestId, String callerName, String actionUserName, String dcName,String vdcName){
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById(requestId, actionUserName);
	}

	/**
	 * The action is logged before the privilege check, so denied attempts also appear in the user
	 * log.
	 */
	public int deleteRequest(int requestId, String accessKey, String dcName,String vdcName){
		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("deleterequests").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
			// Returns -1 when the user lacks ACTION_MODIFY on REQUEST. Otherwise it returns the
			// repository's deleteRequest result, which removes the request row only. The map-based
			// deleteRequest below also clears parameters, tasks and scheduler rows.
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "REQUEST") == 1)
				return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteRequest(requestId);
			else
				return -1;
	}
	
	/**
	 * Adds each map as one member of a new group and returns the addRequest results in input
	 * order. A child that fails inside addRequest shows up as a null entry in the list. An
	 * exception thrown here makes the whole result null, even though earlier children were already
	 * stored.
	 */
	public List<Map<String,Object>> addGroupRequest(List<Map<String, Object>> paramsList,String owner, String timeZone, String dcName, String vdcName, String role, String renderType) {
		try {
			AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("addgrouprequest").toString(), dcName, vdcName, "REQUEST", null);
			// The group id is the current request count plus one. For example, with 41 stored
			// requests every child in this call gets groupId 42.
			int groupId = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).countRequests() + 1;
			List<Map<String, Object>> childList = new ArrayList<>();
			// The caller's maps are changed in place. For three maps, isGroupLast is set to false,
			// false, true. addRequest copies isGroupLast into the job map it stores.
			for(int i=0;i<paramsList.size();i++) {
				Map<String, Object> params = paramsList.get(i);
				params.put("groupId", groupId);
				if(i==paramsList.size()-1) {
					params.put("isGroupLast", true);
				}else {
					params.put("isGroupLast", false);
				}
				childList.add(addRequest(params, owner, timeZone, dcName, vdcName, role, renderType));
			}
			return childList;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds a summary map with the keys outputpath, parameters and eventId, plus eventName when
	 * the request is tied to an event. Any exception, including a missing request, yields null.
	 */
	public Map<String, Object> getAdditionalInfo(int requestId, String callerName, String dcName,String vdcName, String roles){
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
			// Internal parameters named __AIS_ROLES and __AIS_USERNAME are left out of the map
			// shown to callers. All other rows are copied by name and value.
			List<RequestParameterBean> params = repo.findRequestParameters(requestId);
			Request request = repo.findRequestById(requestId, "SYSTEM");
			Map<String, Object> paramMap = null;
			Map<String, Object> eventObject = repo.findEventDetails(requestId);
			if(params != null){
				paramMap = new HashMap<String, Object>();
				for(RequestParameterBean param : params){
					if(!(param.getParamName().equals("__AIS_ROLES")) && !(param.getParamName().equals("__AIS_USERNAME")))
						paramMap.put(param.getParamName(), param.getParamValue());
				}
			}
			// An output_id of 0 means no stored output, and outputpath is then null.
			if(request.getOutput_id() != 0) {
					String absolutePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).getAbsoluteFilePath(Integer.valueOf(request.getOutput_id()));
					// keep the part of the path from its third '/' on
					String outputpath = absolutePath.substring(absolutePath.indexOf("/", absolutePath.indexOf("/", absolutePath.indexOf("/") +1) + 1),absolutePath.length());
					map.put("outputpath", outputpath);
			} else
				map.put("outputpath",null);
			// When no visible parameters remain, the "parameters" value is a message string, not a
			// map. Callers must handle both types.
			if( paramMap != null &&  paramMap.size() != 0) { 
				map.put("parameters", paramMap);
			} else { 
				map.put("parameters","Request has no parameters."); 
			}
			// eventId is -1 when the request has no event row. Otherwise eventName comes from the
			// event's type, looked up with callerName.
			if(eventObject != null){
				map.put("eventId", eventObject.get("event_id"));
				map.put("eventName", repo.findEvent((Integer.parseInt(eventObject.get("event_id").toString())), callerName).getType());
			}else
				map.put("eventId", -1);
			return map;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
	}


	/**
	 * Returns the caller's requests in an optional date window and group. It returns null both
	 * when access is denied and when an exception occurs, so the two cases look the same to the
	 * caller.
	 */
	public List<Request> getAllRequests(String accessKey, String from, String to, String timeZone, int groupId, String dcName, String vdcName) {
		try {
			
			AppLogger.logUserAction(accessKey, "Requested to get all request "+groupId, 
					dcName, vdcName, "REQUEST", String.valueOf(groupId));
			
			// The literal accessKey "ALL" skips the privilege check entirely.
			if (accessKey.equals("ALL")
			|| DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName)
					.isActionUserPrivileged(accessKey, AppConfig.ACTION_VIEW, "REQUEST") == 1) {
				Date fromDate = null, toDate = null;
				// from and to are read as "yyyy-MM-dd HH:mm:ss" in the caller's time zone. A
				// missing bound reaches findRequestsByPeriod as null.
				if(from != null){
					fromDate = ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, from);
				}
				if(to != null){
					toDate = ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, to);
				}
				// A null timeZone is sent on as "SYSTEM".
				return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestsByPeriod(accessKey, fromDate, toDate, groupId, timeZone != null ? timeZone : "SYSTEM");
			} else
				return null;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Prepares a report-bursting request. It creates a folder named after the output name plus
	 * timeStamp and writes the group data into a ".br" file inside it. It then returns the same
	 * Request with output_format set to "gbr", or null on any failure.
	 */
	public Request addReportBurstingReq(Request request, Map<String, Object> paramsMap, String dcName, String vdcName,String timeStamp) {
		
		try {
			String name = null;
			Integer runTimeout = 0;
			
			// Example: output_name "Sales" gives name "Sales <timeStamp>". addRequest puts the
			// same text into the job map as tempoutputname, so the job can find this folder.
			name = request.getOutput_name()+" "+timeStamp;
			
			String baseDir = null;
			String destination = null;
			// Requests that need approval go under the vdc's APPROVAL category, with no
			// output_path. All others go under the end user's REPORTS category plus output_path.
			// The end user is reportEndUser when it is not blank, else userName.
			if (request.getApprovalRequired() == 1) {
				baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+AppConfig.getCategory("APPROVAL");
				destination = baseDir+"/"+name;
			} else {
				baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+"/"+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName())+
						AppConfig.getCategory("REPORTS");
				destination = baseDir +request.getOutput_path()+name;
			}
			// resolveInside throws if output_path or the name would lead outside baseDir, for
			// example through "..". The IOException ends in this method's catch, which returns
			// null.
			Path destinationPath = resolveInside(baseDir, destination);
			Path groupFilePath = resolveInside(baseDir, destination+"/"+name+".br");

			// A failed createDirectory, such as when the folder already exists, is only logged.
			// The file write below then still runs and fails only if the folder is truly absent.
			try{
			     java.nio.file.Files.createDirectory(destinationPath);
			}catch (IOException e) {
				 AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			}		
			
			
			// groupData is turned into JSON by Jackson and then parsed again by org.json. The
			// bytes written are org.json's form of the same data, or "{}" when groupData is
			// absent.
			String groupJson = "{}";
			if(paramsMap.get("groupData") != null) {
				ObjectMapper mapper = new ObjectMapper();
			    groupJson = mapper.writeValueAsString((Map<String, Object>)paramsMap.get("groupData"));
			}
			JSONObject json = new JSONObject(groupJson);
			// CREATE with TRUNCATE_EXISTING overwrites any earlier .br file of the same name.
			java.nio.file.Files.write(groupFilePath, json.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

			// reRunRequest treats the "gbr" format as the marker to reload this .br file and
			// rebuild the bursting inputs.
			request.setOutput_format("gbr");
			
			return request;
		}catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Creates a request from a parameter map and returns a map with requestId, outputFileId 0,
	 * requestFor and status. It returns an error map with errorCode "3001" when the SSO link check
	 * fails, and null when scheduling is not allowed or any step throws. Event requests are stored
	 * and left waiting. All others get a start date, a second insert and a TimeScheduler row
	 * describing the job.
	 */
	public Map<String,Object> addRequest(Map<String, Object> paramsMap, String accessKey, String timeZone, String dcName, String vdcName, String role, String renderType) {
		
		// Only the REPORTS and REQUEST roles write user-log entries. Other roles pass through
		// silently.
		if(role.equalsIgnoreCase("REPORTS") || role.equalsIgnoreCase("REQUEST"))
			AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("addrequest").toString(), dcName, vdcName, "REQUEST", null);

		// A frequency of "rightNow" needs no SCHEDULE right. Any other value, including a missing
		// one, needs ACTION_MODIFY on SCHEDULE or the method returns null.
		if(!"rightNow".equals((String) paramsMap.get("frequency")) &&
				DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).
				isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "SCHEDULE") != 1){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class,
					"Unable to add request. \"scheduleOption\"(=0) not applicable for the USER: userName/owner=" + accessKey + 
						",frequency=" + ((String) paramsMap.get("frequency")), null);
			return null;
		}
		Request request = new Request();
		// Date strings in the map are tried against these patterns: full timestamps, dates, times,
		// and each of these with a zone.
		String[] parsePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z"};
		DateConverter dateConverter = new DateConverter();
		dateConverter.setPatterns(parsePatterns);
		// ConvertUtils.register replaces the shared converter for java.util.Date in the BeanUtils
		// registry. Every later BeanUtils date conversion therefore uses these patterns, not only
		// this one.
		ConvertUtils.register(dateConverter, java.util.Date.class);
		try{
			// BeanUtils.populate copies each map entry onto the Request property of the same name.
			// Entries with no matching property are ignored.
			BeanUtils.populate(request, paramsMap);
			if(role.equalsIgnoreCase("REPORTS") || role.equalsIgnoreCase("REQUEST"))
				AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requestadded").toString(), dcName, vdcName, "REQUEST", request.getFileId());
			
			// This check runs only when ssoFlag is "true". The artifact named by fileId must be
			// linked for accessKey. If it is not, nothing is stored and the error map is returned.
			// The "requestadded" log line has already been written by then.
			if(paramsMap.containsKey("ssoFlag") && "true".equalsIgnoreCase(paramsMap.get("ssoFlag").toString()) && !ConditionUtils.isArtifactLinked(Integer.valueOf(request.getFileId()).intValue(), Integer.valueOf(request.getFileId()).intValue(), accessKey, dcName, vdcName)) {
				Map<String, Object> errorMap = new HashMap<>();
				errorMap.put("error", AppConfig.allConfiguration.get("sso-sso_error_msg").toString());
				errorMap.put("errorCode", "3001");
				return errorMap;
			}

			// "Event" requests wait for triggerEvent. Every other frequency starts as SCHEDULED.
			if("Event".equals(request.getFrequency()))
				request.setStatus("WAITING_FOR_EVENT");
			else
				request.setStatus("SCHEDULED");
			// Owner fields are always replaced by accessKey. A map loaded by clone, rerun or event
			// trigger therefore creates a request owned by the caller of this method.
			request.setUserName(accessKey);
			request.setCreated_by(accessKey);
			request.setCreated_on(Calendar.getInstance().getTime());
			request.setLast_updated_by(accessKey);
			
			// The format has no ':' characters. The one value feeds both the group folder names
			// and the tempoutputname entries of the job map, so they match.
			String timeStamp =  new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S").format(new Date());
			
			// Dataset groups write groupObject to "<name>/<name>.gds" under the DATASETS category
			// and mark the request as format "stash". A dsgroup value that is not a Boolean throws
			// ClassCastException, which ends in the catch.
			if("ExecuteDataset".equals(request.getRequestFor()) && paramsMap.containsKey("dsgroup")
					&& ((Boolean)paramsMap.get("dsgroup"))) {
				
				String name = request.getOutput_name()+" "+timeStamp;
				
				String baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+"/"+ (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName())+
						AppConfig.getCategory("DATASETS");
				String destination = baseDir+request.getOutput_path()+name;
				Path destinationPath = resolveInside(baseDir, destination);
				Path groupFilePath = resolveInside(baseDir, destination+"/"+name+".gds");
				
				try{
				     java.nio.file.Files.createDirectory(destinationPath);
				}catch (IOException e) {
						 AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
				}		
				
				String groupJson = "{}";
				if(paramsMap.get("groupObject") != null) {
					ObjectMapper mapper = new ObjectMapper();
				    groupJson = mapper.writeValueAsString((Map<String, Object>)paramsMap.get("groupObject"));
				}
				JSONObject json = new JSONObject(groupJson);
				java.nio.file.Files.write(groupFilePath, json.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			    
				request.setOutput_format("stash");
			}
			// Bursting is only handled for "ReportRun". The returned request replaces the local
			// one. A null result makes request.setId throw shortly after, ending in the catch.
			if("ReportRun".equals(request.getRequestFor()) && paramsMap.containsKey("reportBursting") && ((Boolean)paramsMap.get("reportBursting"))) {
				RequestService rs = new RequestService();
				request = rs.addReportBurstingReq(request, paramsMap, dcName, vdcName, timeStamp );
			}

			RequestRepository requestRepo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
						
			// updateRequest returns the new id. That id then goes on the parameter rows, the
			// recurring row, the task creation and the job name.
			int requestId = requestRepo.updateRequest(request);
			request.setId(requestId);
			
			// LovRun requests also write a run-history record. The previous run id and time come
			// from the stored record's current run, and this request becomes the current run.
			// lov_row_id must be present, since toString is called on it.
			if(paramsMap.containsKey("requestFor") && paramsMap.get("requestFor").equals("LovRun"))
			{
				Map<String, Object> requestData = new HashMap<>();
				requestData.put("lovId", paramsMap.get("lov_id"));
				requestData.put("lovMappingId", paramsMap.get("lov_mapping_id"));
				requestData.put("lovRowId", paramsMap.get("lov_row_id").toString());
				requestData.put("owner", paramsMap.get("reportEndUser"));
				Map<String,Object> requestData1 = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestDetails(requestData, accessKey);
				// If the map has no name, the stored record's name is kept. If there is no stored
				// record, the name stays null.
				requestData.put("name", paramsMap.get("name") == null && requestData1 != null ? requestData1.get("name") : paramsMap.get("name"));
				requestData.put("previousRunId", requestData1 == null ? null : requestData1.get("currentRunId"));
				requestData.put("previousRunTime", requestData1 == null ? null : requestData1.get("currentRunTime"));
				requestData.put("currentRunId", requestId);
				requestData.put("currentRunTime", Calendar.getInstance().getTime());
				requestData.put("comments", null);
				DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRequestDetails(requestData, accessKey);
			}
			// These bounds are only parsed for Recurring and Advanced. scheduleTime is a time of
			// day. validFrom and validTo are full timestamps in the caller's zone, and empty
			// strings are skipped.
			java.util.Date startTime = null, validFrom = null, validTo = null;

			if("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())){
				if(paramsMap.containsKey("scheduleTime") && !paramsMap.get("scheduleTime").toString().isEmpty())
					startTime = ConditionUtils.parseDateInTimeZone("HH:mm:ss", timeZone, paramsMap.get("scheduleTime").toString());
				if(paramsMap.containsKey("validFrom") && !paramsMap.get("validFrom").toString().isEmpty())
					validFrom = ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, paramsMap.get("validFrom").toString());
				if(paramsMap.containsKey("validTo") && !paramsMap.get("validTo").toString().isEmpty())
					validTo = ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, paramsMap.get("validTo").toString());
				// a Recurring schedule given as days (",EveryDay", "MON,WED") runs at its time on those days
				if("Recurring".equals(request.getFrequency()) && !request.getSched_pattern().trim().contains(" "))
					request.setSched_pattern(RequestScheduler.recurringCron(request.getSched_pattern(), startTime != null ? startTime : request.getStartDate()));
				// A sched_pattern that already contains a space is treated as a cron expression
				// and left as given. The recurring row stores the map's sched_pattern as passed
				// in, while the request keeps the pattern that recurringCron may have rewritten. A
				// missing "description" key stores null.
				request.setRecurringId(requestRepo.insertRecurringRequest(new RecurringRequest(requestId, accessKey, 
						paramsMap.containsKey("description") ? paramsMap.get("description").toString() != null ? paramsMap.get("description").toString() : null : null, 
								paramsMap.get("sched_pattern").toString(), startTime, validFrom, validTo, "SCHEDULED", null, null)));
			}
			// Each parameter becomes one row. Its value text is "" for null. Its type comes from
			// parameterTypeObject when that map names the key. Otherwise it is the value's class
			// name, or java.lang.String for a null value. For example, a value held as Integer 10
			// with no type entry is stored as "10" with type java.lang.Integer.
			if(request.getParameterObject() != null){
				Map<String, Object> paramObject = request.getParameterObject();
				if(!paramObject.isEmpty()){
					List<RequestParameterBean> reqParams = new ArrayList<RequestParameterBean>();
					for(String key : paramObject.keySet()){
						reqParams.add(new RequestParameterBean(requestId, key, paramObject.get(key) != null ? paramObject.get(key).toString() : "", 
								paramsMap.containsKey("parameterTypeObject") && ((Map<String, Object>)paramsMap.get("parameterTypeObject")).containsKey(key) ? (String)((Map<String, Object>)paramsMap.get("parameterTypeObject")).get(key)  : (paramObject.get(key) != null? paramObject.get(key).getClass().getName() : String.class.getName())));
					}
					requestRepo.insertRequestParameters(reqParams);
				}
			}

			// Runs after the request, recurring row and parameters are stored, with the request
			// now carrying its id.
			new RequestScheduler().createRequestTasks(request, dcName, vdcName);

			// status is captured here, before the start-date changes below. The reply shows
			// SCHEDULED or WAITING_FOR_EVENT.
			Map<String,Object> returnMap = new HashMap<>();
			returnMap.put("requestId", requestId);
			returnMap.put("outputFileId",0);
			returnMap.put("requestFor", request.getRequestFor());
			returnMap.put("status", request.getStatus());

			// Event requests get no scheduler row. Their start date is set to now and they are
			// stored again. triggerEvent later clones them with frequency rightNow.
			if("Event".equals(request.getFrequency())){
				
				request.setStartDate(Calendar.getInstance().getTime());
				// A request outside any group becomes its own group, with groupId equal to its id.
				if(request.getGroupId() == 0) request.setGroupId(request.getId());
				requestRepo.insertRequest(request);
			} else {
	  			// This map becomes the TimeScheduler's extra_info JSON. dsname carries renderType.
	  			Map<String, Object> map = new HashMap<String, Object>();
	  			map.put("dc", dcName);
	  			map.put("vdc", vdcName);
  				map.put("dsname", renderType);
  				// Recurring and Advanced jobs are keyed by the recurring id with a "Rec_" prefix;
  				// others use the request id. For example, an ExecuteMerge series with recurring id
  				// 7 is "Rec_ExecuteMerge-7", and a one-off run with request id 15 is
  				// "ExecuteMerge-15".
  				int uniqueId  = "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? request.getRecurringId() : requestId;
	  			// jobGroupName chosen here is read back from extra_info by cancelRequest to decide
	  			// which job class to stop. A new requestFor needs a matching group in both places.
	  			if("ExecuteMerge".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_ExecuteMerge-"+uniqueId : "ExecuteMerge-"+uniqueId);
	  				if(paramsMap.containsKey("replaceDefault"))
	  					map.put("replaceDefault", paramsMap.get("replaceDefault"));
	  				map.put("jobGroupName", "ExecuteMergeGroup");
  				}else if("ExecuteDataset".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_ExecuteDataset-"+uniqueId : "ExecuteDataset-"+uniqueId);
	  				if(paramsMap.containsKey("replaceDefault"))
	  					map.put("replaceDefault", paramsMap.get("replaceDefault"));
					// For dataset groups, tempoutputname is output_name plus the same timeStamp
					// used for the .gds folder above, so the job resolves that folder.
					map.put("dsgroup", paramsMap.containsKey("dsgroup")?((Boolean)paramsMap.get("dsgroup")):false);
					if(paramsMap.containsKey("dsgroup") && ((Boolean)paramsMap.get("dsgroup"))) {
						Map<String, Object> dsgroup = new HashMap<>();
						dsgroup.put("outputname", paramsMap.get("output_name").toString());
						dsgroup.put("outputsuffix", paramsMap.get("output_suffix") != null ?paramsMap.get("output_suffix").toString(): null);
						dsgroup.put("tempoutputname", paramsMap.get("output_name").toString()+" "+timeStamp);
						map.put("forGroupDash", dsgroup);
					}
	  				map.put("jobGroupName", "ExecuteDatasetGroup");
  				}else if("Cleaner".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Cleaner-"+uniqueId : "Cleaner-"+uniqueId);
	  				map.put("jobGroupName", "CleanerGroup");
  				}else if("Archive".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Archive-"+uniqueId : "Archive-"+uniqueId);
	  				map.put("jobGroupName", "ArchiveGroup");
  				}else if("Purge".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Purge-"+uniqueId : "Purge-"+uniqueId);
	  				map.put("jobGroupName", "PurgeGroup");
  				}else if("ExecuteAnaDash".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_AnaDash-"+uniqueId : "AnaDash-"+uniqueId);
	  				map.put("jobGroupName", "AnaDashGroup");
  				}else if("ROFEXECUTION".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Report-"+uniqueId : "Report-"+uniqueId);
	  				if(paramsMap.containsKey("replaceDefault"))
	  					map.put("replaceDefault", paramsMap.get("replaceDefault"));
	  				map.put("jobGroupName", "RofReportGroup");
  				}else if("ALERTSEXECUTION".equals(request.getRequestFor())){
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Alert-"+uniqueId : "Alert-"+uniqueId);
	  				map.put("jobGroupName", "AlertGroup");
  				}else if("NOTEBOOKRUN".equals(request.getRequestFor())) {
  					map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Notebook-"+uniqueId : "Notebook-"+uniqueId);
  					if(paramsMap.containsKey("replaceDefault"))
	  					map.put("replaceDefault", paramsMap.get("replaceDefault"));
	  				map.put("jobGroupName", "NotebookGroup"); 
  				}else{
	  				map.put("jobName", "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()) ? "Rec_Report-"+uniqueId : "Report-"+uniqueId);
	  				if(paramsMap.containsKey("replaceDefault"))
	  					map.put("replaceDefault", paramsMap.get("replaceDefault"));
	  				// Bursting needs output_name and report_output_type in the map, since toString
	  				// is called on both. tempoutputname matches the folder made by
	  				// addReportBurstingReq.
	  				map.put("reportBursting", paramsMap.containsKey("reportBursting")?((Boolean)paramsMap.get("reportBursting")):false);
					if(paramsMap.containsKey("reportBursting") && ((Boolean)paramsMap.get("reportBursting"))) {
						Map<String, Object> bursting = new HashMap<>();
						bursting.put("outputname", paramsMap.get("output_name").toString());
						bursting.put("outputtype", paramsMap.get("report_output_type").toString());
						bursting.put("outputsuffix", paramsMap.get("output_suffix") != null ? paramsMap.get("output_suffix").toString(): null);
						bursting.put("tempoutputname", request.getOutput_name() + " " + timeStamp);
						map.put("forGroupReport", bursting);
					}
	  				map.put("jobGroupName", "ReportGroup");
  				}
  				
  				// updateFlag is read as text, so only "true", ignoring case, gives true.
  				Boolean reSchedule = paramsMap.containsKey("updateFlag") ? Boolean.valueOf(paramsMap.get("updateFlag").toString()) : false;
  				map.put("requestId", requestId);
	  			map.put("frequency", request.getFrequency());
	  			map.put("startDate", request.getStartDate());
				map.put("reSchedule", reSchedule);
				map.put("sched_pattern", request.getSched_pattern());
				// The job's time zone comes from the map's own timeZone entry, not the timeZone
				// argument. Without one it falls back to ConditionUtils.getTimeZoneOffset().
				if(paramsMap.containsKey("timeZone") && !paramsMap.get("timeZone").toString().isEmpty())
					map.put("timeZone", paramsMap.get("timeZone").toString());
				else 
					map.put("timeZone", ConditionUtils.getTimeZoneOffset());
				if(paramsMap.containsKey("isGroupLast")) {
					map.put("isGroupLast", paramsMap.get("isGroupLast"));
				}
	  			// Only recurring jobs carry the validity window, the recurring id and
	  			// firstExecutionFlag true. Here the frequency is read from the map, so it must be
	  			// present.
	  			if("Recurring".equals(paramsMap.get("frequency").toString()) || "Advanced".equals(paramsMap.get("frequency").toString())) {
					map.put("validFrom", validFrom);
					map.put("validTo", validTo);
					map.put("recurringId", request.getRecurringId());
				map.put("firstExecutionFlag", true);
	  			}

				// scheduleType is RIGHT_NOW, RECURRING or ONCE. The job map above already holds
				// the earlier startDate. Only the request row and the TimeScheduler get the date
				// set below.
				String scheduleType = null;
				if("rightNow".equals((String) paramsMap.get("frequency"))) {
					scheduleType = "RIGHT_NOW";
					request.setStartDate(Calendar.getInstance().getTime());
				}
				else if("Recurring".equals(paramsMap.get("frequency").toString()) || "Advanced".equals(paramsMap.get("frequency").toString())){
					// The start date is the next fire time of sched_pattern read as a Quartz cron,
					// from the current time in the default zone. For example, "0 30 9 ? * MON"
					// read on a Sunday gives the next Monday at 09:30. If no later run exists the
					// Optional is empty and get() throws, ending in the catch.
					scheduleType = "RECURRING";
					ZonedDateTime now = ZonedDateTime.now(); 
					CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
					Cron cron = parser.parse(request.getSched_pattern());
					Optional<ZonedDateTime> lastRun = ExecutionTime.forCron(cron).nextExecution(now);
					request.setStartDate(Date.from(lastRun.get().toInstant()));
				}
				else
					scheduleType = "ONCE";
				
				// Requests that are not part of a group are given their own id as groupId before
				// this second insert.
				if(request.getGroupId() == 0) request.setGroupId(request.getId());
					
				// This second insert stores the start date and groupId chosen just above.
				requestRepo.insertRequest(request);
				
				TimeScheduler job = null;
				// The shared AppConfig.executor is built on first use, with 12 daemon threads.
				// Idle threads time out after one second, and cancelled tasks are removed from its
				// queue.
				if(AppConfig.executor == null){
					AppConfig.executor = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(12, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Request Scheduler").build()); 
					AppConfig.executor.setMaximumPoolSize(12);
					AppConfig.executor.setKeepAliveTime(1, TimeUnit.SECONDS);
					AppConfig.executor.setRemoveOnCancelPolicy(true);
					AppConfig.executor.allowCoreThreadTimeOut(true);
				}
				
				// reqId is the index that cancelRequest, cancelRecurringRequest and deleteRequest
				// later pass to getSchedulerByIndex. It is the recurring id for series and the
				// request id otherwise.
				int reqId = 0;
				if("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency()))
	  				reqId = request.getRecurringId();
	  			else
	  				reqId = request.getId();
				
				// TimeScheduler names carry no "Rec_" prefix even for series. cancelRequest looks
				// up running jobs in AppConfig.storeObj by this name plus "-" plus the row id.
				if("ExecuteMerge".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "ExecuteMerge-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("ExecuteDataset".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "ExecuteDataset-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("Cleaner".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "Cleaner-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("Archive".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "Archive-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("Purge".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "Purge-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("ROFEXECUTION".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "RofReport-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("ALERTSEXECUTION".equals(request.getRequestFor())){
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "Alert-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else if("NOTEBOOKRUN".equals(request.getRequestFor())) {
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
							request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
							scheduleType, "Notebook-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}else{
					job = new TimeScheduler(null, request.getStartDate(), null, null, null,
								request.getSched_pattern(), new JSONObject(map).toString(), "IN_PROGRESS", 
								scheduleType, "Report-"+uniqueId, reqId);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).saveScheduler(job);
				}
			}
			
			// A SCHEDULE audit entry is written for every path that reaches here, including Event
			// requests.
			AppLogger.audit(request.getFileId(), "FILE", AppLogger.AuditAction.SCHEDULE, request.getUserName(), "Report scheduled", null, null,dcName, vdcName );
		
			return returnMap;

		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Saves the request through the repository's insertRequest and logs under its created_by user.
	 */
	public int updateRequest(Request request, String dcName, String vdcName) {

		AppLogger.logUserAction(request.getCreated_by(), AppConfig.USER_LOGS_MSG.getProperty("updaterequestsimple").toString(), dcName, vdcName, "REQUEST", String.valueOf(request.getId()));
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertRequest(request);
	}

	public int updateRecurringRequest(RecurringRequest request, String dcName, String vdcName) {

		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRecurringRequest(request);
	}

	/**
	 * params must hold "requestIds" as a list of Integers. null is returned when the user lacks
	 * ACTION_VIEW on REQUEST.
	 */
	public List<RequestTaskBean> getRequestTasks(Map<String, Object> params, String state, String accessKey, String dcName, String vdcName){

		AppLogger
				.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requesttask").toString(), dcName, vdcName, "REQUEST", null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(accessKey, AppConfig.ACTION_VIEW, "REQUEST") == 1)
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestTasksByIds((List<Integer>) params.get("requestIds"), state);
		else
			return null;
	}

	/**
	 * No privilege check is made. The failed task maps go straight to
	 * RequestScheduler.scheduleRequests.
	 */
	public void reExecuteTasks(List<Map<String, Object>> failedTasks, String accessKey, String dcName, String vdcName){

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("reexecutetask").toString(), dcName, vdcName, "REQUEST", null);
		new RequestScheduler().scheduleRequests(failedTasks, dcName, vdcName);
	}

	/**
	 * Creates a fresh request for each rerunId through addRequest. It returns -1 when the user
	 * lacks ACTION_MODIFY on REQUEST and 0 otherwise, whatever the outcome of each rerun.
	 */
	public int reRunRequest(List<Map<String, Object>> requestIds, String accessKey, String timeZone, String dcName, String vdcName, String role, String renderType) throws ParseException {

		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "REQUEST") == 1)
		{
			int result = 0;
			if(requestIds != null && !requestIds.isEmpty())
			{
				Iterator<Map<String, Object>> itor = requestIds.iterator();
				RequestScheduler scheduler = new RequestScheduler();
				while(itor.hasNext()) {
					try{
						Map<String, Object> paramMap = itor.next();
						// The stored request map is loaded first and the caller's entries are
						// applied over it, so the caller's values win.
						int rerunId = Integer.valueOf(paramMap.get("rerunId").toString());
						Map<String, Object> map = scheduler.loadRequestMap(rerunId, dcName, vdcName);
						map.putAll(paramMap);
						if(role.equalsIgnoreCase("REQUEST"))
							AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("rerunrequest").toString(), dcName, vdcName, "REQUEST", paramMap.get("rerunId").toString());

						// Null values are dropped so only set keys reach addRequest. requestFor,
						// output_format and frequency must remain, because equals is called on
						// them; a missing one throws into the per-item catch.
						Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
						while(iterator.hasNext()){
						  Entry<String, Object> entry = iterator.next();
						  if(entry.getValue() == null) iterator.remove();
						}

						
						if(map.get("requestFor").equals("LovRun"))
						{
							map.put("lov_id", paramMap.get("lov_id"));
							map.put("lov_mapping_id", paramMap.get("lov_mapping_id"));
							map.put("lov_row_id", paramMap.get("lov_row_id").toString());
						}

						
						// "gbr" marks a bursting request. The .br file is read from <REPORTS
						// base><output_path><output_name>/<output_name>.br, for example
						// ".../q1/Sales/Sales.br" for path "/q1/" and name "Sales". groupData and
						// report_output_type are put back so addRequest can burst again.
						if(map.get("output_format").equals("gbr")) {

							map.put("reportBursting", true);
							String baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+"/"+ (map.get("reportEndUser") != null && StringUtils.isNotBlank(map.get("reportEndUser").toString()) ? map.get("reportEndUser").toString() : accessKey)+
									AppConfig.getCategory("REPORTS");
							String absPath = baseDir +map.get("output_path")+map.get("output_name").toString();
							ObjectMapper mapper = new ObjectMapper();

							Map<String, Object>  groupData = mapper.readValue(Files.readAllBytes(resolveInside(baseDir, absPath+"/"+map.get("output_name").toString()+".br")), new TypeReference<Map<String, Object>>(){});
							Map<String, Object> dataMap = (Map<String, Object>) groupData.get("data");
							map.put("report_output_type", dataMap.get("report_output_type"));
							map.put("groupData", groupData);
						}

						// "stash" marks a dataset group. Its .gds file is read back as
						// groupObject, and dsgroup is set so addRequest writes a new group file.
						if(map.get("output_format").equals("stash")) {
							map.put("dsgroup", true);
							String baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+"/"+ (map.get("reportEndUser") != null && StringUtils.isNotBlank(map.get("reportEndUser").toString()) ? map.get("reportEndUser").toString() : accessKey)+
									AppConfig.getCategory("DATASETS");
							String absPath = baseDir +map.get("output_path")+map.get("output_name").toString();
							ObjectMapper mapper = new ObjectMapper();
							map.put("groupObject", mapper.readValue(Files.readAllBytes(resolveInside(baseDir, absPath+"/"+map.get("output_name").toString()+".gds")), new TypeReference<Map<String, Object>>(){}));
						}
						
						// A rightNow rerun drops the old schedule keys. A recurring rerun drops
						// its start and end dates so addRequest computes a new start from the
						// cron.
						if(map.get("frequency").equals("rightNow")){
							if(map.containsKey("priority")) map.remove("priority");
							if(map.containsKey("sched_pattern")) map.remove("sched_pattern");
							if(map.containsKey("startDate")) map.remove("startDate");
							if(map.containsKey("recurringId")) map.remove("recurringId");
							if(map.containsKey("nextCreated")) map.remove("nextCreated");
						}else if("Recurring".equals(map.get("frequency")) || "Advanced".equals(map.get("frequency"))){
							if(map.containsKey("startDate")) map.remove("startDate");
							if(map.containsKey("endDate")) map.remove("endDate");
						}
						// addRequest's result is not checked, so the RETRY audit entry is written
						// even when the new request was not created.
						addRequest(map, accessKey, timeZone, dcName, vdcName, role, renderType);
						AppLogger.audit(String.valueOf(paramMap.get("rerunId")), "REQUEST", AppLogger.AuditAction.RETRY, accessKey, "Request id:"+paramMap.get("rerunId")+" rerun by USER:"+accessKey, null, null,dcName, vdcName );
					}catch(Exception e){
						// The catch sits inside the loop, so one failing rerun is logged and the
						// remaining ones still run.
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
					}
				}
			}

			return result;
		}
		else
			return -1;
	}

	/**
	 * The FAILED requests of a group run again, each as /request/reRun does it for its owner.
	 * Returns how many were run again, -1 when the owner may not.
	 */
	public int reRunFailedGroupJobs(int groupId, String dcName, String vdcName) throws ParseException {
		RequestRepository repository = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
		int count = 0;
		// Each FAILED request id from findRequestIdsByUser for this group is rerun.
		for (int requestId : repository.findRequestIdsByUser("FAILED", groupId)) {
			Map<String, Object> rerun = new HashMap<>();
			rerun.put("rerunId", requestId);
			// Each rerun runs as the request's own owner, with time zone "SYSTEM" and no
			// renderType. The first -1 stops the loop.
			if (reRunRequest(Arrays.asList(rerun), repository.findRequestById(requestId, "SYSTEM").getUserName(), "SYSTEM",
					dcName, vdcName, "REQUEST", null) < 0)
				return -1;
			// count also counts reruns that failed inside reRunRequest, since those are only
			// logged there.
			count++;
		}
		return count;
	}

	/**
	 * Clones each listed request by loading its stored map and passing it to addRequest under
	 * "REQUEST". The copies belong to userName. It returns 1 once the privilege check passes, even
	 * if some clones failed, and -1 otherwise.
	 */
	public int cloneRequest(Map<String,Object> params,String userName, String timeZone, String dcName, String vdcName, String role, String renderType) {

		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "REQUEST") == 1)
		{
			for(int requestId : (List<Integer>)params.get("ids")){
				try{

					if(role.equalsIgnoreCase("REQUEST"))
						AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("clonerequest").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
					// An id with no stored map is skipped without a log entry.
					Map<String, Object> map = new RequestScheduler().loadRequestMap(requestId, dcName, vdcName);
					if(map != null) {
						addRequest(map, userName, timeZone, dcName, vdcName, "REQUEST", renderType);
						AppLogger.audit(String.valueOf(requestId), "REQUEST", AppLogger.AuditAction.CLONE, userName, "Request id:"+requestId+" cloned by USER:"+userName, null, null,dcName, vdcName );
					}
				}catch(Exception e){
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
				}
			}
			return 1;
		}
		else
			return -1;
	}

	/**
	 * Returns the stored HTML output of a SynchRun request in the "html" entry. Other request
	 * types get an empty map.
	 */
	public Map<String, Object> viewOutputForRequest(int requestId, String accessKey, String dcName,String vdcName) throws Exception {

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("viewoutputrequest").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
		Request request = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById(requestId, "SYSTEM");
		Map<String, Object> result = new HashMap<>();
		if("SynchRun".equalsIgnoreCase(request.getRequestFor())) {
			// The file is read from the caller's TEMP folder, named output name, "_", request id
			// and the format. For example, path "/x/", name "Sales", id 15 and format "html" give
			// "<TEMP base>/x/Sales_15.html".
			String baseDir = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+"/"+accessKey+AppConfig.getCategory("TEMP");
			String outputFile = baseDir+request.getOutput_path()+request.getOutput_name()+"_"+request.getId()+"."+request.getOutput_format();
			// Called only to throw when the file name would leave the TEMP folder. The path it
			// returns is not used.
			resolveInside(baseDir, outputFile);
			result.put("html", new ConditionUtils().readFileContent(outputFile));
		}
		return result;
	}

	/**
	 * Returns fullPath unchanged after checking that its absolute, normalized form lies under
	 * baseDir. Otherwise it throws IOException.
	 */
	private static Path resolveInside(String baseDir, String fullPath) throws IOException {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(fullPath);
		// Path.startsWith compares whole name elements, so "/repo/REPORTS2/x" is not inside
		// "/repo/REPORTS". "/repo/REPORTS/../x" normalizes to "/repo/x" and is rejected.
		if (!target.toAbsolutePath().normalize().startsWith(base))
			throw new IOException("Path is outside of its repository folder: " + fullPath);
		return target;
	}

	/**
	 * The literal "ALL" skips the privilege check. Otherwise ACTION_VIEW on REQUEST is required,
	 * and null is returned without it.
	 */
	public List<RecurringRequest> getAllRecurringRequests(String accessKey, String state, String dcName,String vdcName) {

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("allrecurringrequest").toString(), dcName, vdcName, "REQUEST", null);
		if(accessKey.equals("ALL") ||
				DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(accessKey, AppConfig.ACTION_VIEW, "REQUEST") == 1)
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRecurringRequestsByUser(accessKey, state);
		else
			return null;
	}

	public Request getLastCompletedRequest(int recurringId, String callerName, String dcName,String vdcName){

		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findLatestRequest(recurringId, callerName);
	}

	/**
	 * Stops each listed recurring series and returns the ids whose series was still active. The
	 * ids are recurring ids, each resolved to its recurring row and the row's request. With no
	 * ids, or no Quartz scheduler available, nothing changes and an empty list is returned.
	 */
	public List<Integer> cancelRecurringRequest(Map<String, Object> params, String accessKey, String dcName,String vdcName) {

		List<Integer> list = new ArrayList<Integer>();
		Scheduler s = null;
		// The Quartz scheduler comes from the Spring-held factory. If getting it fails, s stays
		// null and the loop below is skipped.
		if(params.containsKey("ids") && params.get("ids") != null && !((List<Integer>)params.get("ids")).isEmpty()){
			try {
				s = SpringContextHolder.getScheduleFactory().getScheduler();
			} catch (SchedulerException e1) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e1.getMessage(), e1);
			}
			if(s != null){
				for(int requestId : (List<Integer>)params.get("ids")){
					TriggerKey triggerKey = null;
					JobKey jobKey = null;
					AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("cancelrecurring").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
					RecurringRequest recurringRequest = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRecurringRequest(requestId, "SYSTEM");
					Request request = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById(recurringRequest.getRequestId(), "SYSTEM");
					// Only series with no end date, or one still in the future, are ended. Ended
					// series skip this block but still have their Quartz trigger removed below.
					if(recurringRequest.getEndDate() == null || recurringRequest.getEndDate().compareTo(Calendar.getInstance().getTime()) > 0) {
						// the series' next run waits in this server's executor: cancel that run and its job
						TimeScheduler job = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).getSchedulerByIndex(requestId);
						if(job != null)
							cancelRequest(Collections.singletonMap("ids", Arrays.asList(new JSONObject(job.getExtra_info()).getInt("requestId"))), accessKey, dcName, vdcName);
						recurringRequest.setStatus("CANCELLED");
						recurringRequest.setNextRuntime(null);
						recurringRequest.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRecurringRequest(recurringRequest);
						list.add(requestId);
						// The series' request is cancelled too unless it is already CANCELLED,
						// COMPLETED or FAILED. A WAITING request with pending approvals first
						// loses its approval notifications and its Approval or GroupApproval
						// Quartz triggers.
						if(!Arrays.asList("CANCELLED","COMPLETED","FAILED").contains(request.getStatus())) {
							if("WAITING".equals(request.getStatus()) && ((request
									.getApprovalRequired() == 1 && request.getApprovalNotificationId() > 0) 
									|| (request.getGroupApprovalRequired() == 1 && request.getGrpApprovalNotificationId() > 0))) 
							{
								if (request.getApprovalNotificationId() > 0) {
									DaoFactory.getNotificationDao(AppConfig.DATABASE, dcName, vdcName).deleteNotification(request.getApprovalNotificationId());
									try {
										s.unscheduleJob(new TriggerKey("Approval-" + request.getId(), "RequestApprovalGroup"));
									} catch (SchedulerException e1) {
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e1.getMessage(), e1);
									}
								}
								if (request.getGrpApprovalNotificationId() > 0) {
									DaoFactory.getNotificationDao(AppConfig.DATABASE, dcName, vdcName).deleteNotification(request.getGrpApprovalNotificationId());
									try {
										s.unscheduleJob(new TriggerKey("GroupApproval-" + request.getId(), "GroupApproval"));
									} catch (SchedulerException e1) {
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e1.getMessage(), e1);
									}
								}
							}
							DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRequestTaskStatus(request.getId(), "CANCELLED");
							request.setStatus("CANCELLED");
							request.setEndDate(Calendar.getInstance().getTime());
							DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertRequest(request);
						}
					}
					
					// Trigger and job keys follow the "Rec_" names used in Quartz for series.
					// ExecuteDataset, NOTEBOOKRUN and other types not listed leave triggerKey
					// null, so no Quartz trigger is removed for them.
					if("ExecuteMerge".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_ExecuteMerge-"+requestId, "ExecuteMergeGroup");
						jobKey = new JobKey("Rec_ExecuteMerge-"+requestId, "ExecuteMergeGroup");
					}else if("Cleaner".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_Cleaner-"+requestId, "CleanerGroup");
						jobKey = new JobKey("Rec_Cleaner-"+requestId, "CleanerGroup");
					}else if("Archive".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_Archive-"+requestId, "ArchiveGroup");
						jobKey = new JobKey("Rec_Archive-"+requestId, "ArchiveGroup");
					}else if("Purge".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_Purge-"+requestId, "PurgeGroup");
						jobKey = new JobKey("Rec_Purge-"+requestId, "PurgeGroup");
					}else if("ExecuteAnaDash".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_AnaDash-"+requestId, "AnaDashGroup");
						jobKey = new JobKey("Rec_AnaDash-"+requestId, "AnaDashGroup");
					}else if("ALERTSEXECUTION".equals(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_Alert-"+requestId, "AlertGroup");
						jobKey = new JobKey("Rec_Alert-"+requestId, "AlertGroup");
					}else if("SynchRun".equalsIgnoreCase(request.getRequestFor()) || "ReportRun".equalsIgnoreCase(request.getRequestFor()) || "ROFEXECUTION".equalsIgnoreCase(request.getRequestFor())){
						triggerKey = new TriggerKey("Rec_Report-"+requestId, "ReportGroup");
						jobKey = new JobKey("Rec_Report-"+requestId, "ReportGroup");
					}
					if(triggerKey != null){
						try {
							// When the trigger still has a future fire time and its job data names
							// a request other than the series' own, that other request and its
							// tasks are also marked CANCELLED.
							if(s.getTrigger(triggerKey) != null && s.getTrigger(triggerKey).getFireTimeAfter(Calendar.getInstance().getTime()) != null){
								if(s.getJobDetail(jobKey).getJobDataMap().containsKey("requestId") && recurringRequest.getRequestId() != (int)(s.getJobDetail(jobKey).getJobDataMap().get("requestId"))){
									Request oldRequest = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById((int)(s.getJobDetail(jobKey).getJobDataMap().get("requestId")), "SYSTEM");
									oldRequest.setStatus("CANCELLED");
									oldRequest.setEndDate(Calendar.getInstance().getTime());
									DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertRequest(oldRequest);
									DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRequestTaskStatus(oldRequest.getId(), "CANCELLED");
								}
							}
						} catch (SchedulerException e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
						}
						try {
							// The trigger is then removed, whether or not the checks above found
							// anything. A scheduler error is only logged.
							s.unscheduleJob(triggerKey);
						} catch (SchedulerException e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Deletes each listed request and returns the ids removed. One exception stops the remaining
	 * ids, and the ids removed so far are returned.
	 */
	public List<Integer> deleteRequest(Map<String, Object> params, String accessKey, String dcName,String vdcName){

		TimeScheduler job = null;
		List<Integer> list = new ArrayList<Integer>();
		try{
			for(int requestId : (List<Integer>)params.get("ids")){
				AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("deleterequests").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
				Request delRequest = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById(requestId, "SYSTEM");
				
				// For an Event request, the first summary row is archived before the request, its
				// parameters and its tasks are deleted.
				if("Event".equalsIgnoreCase(delRequest.getFrequency())) {
					List<Map<String, Object>> ids = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestSummaries(requestId);
					if(ids != null && ids.size() > 0)
						DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).archiveRequest(Integer.valueOf(ids.get(0).get("id").toString()));
					list.add(deleteRequestStmt(delRequest, requestId, dcName, vdcName));
				} else {
					String jobName = null;
					String jobGroup = null;
					if("Recurring".equals(delRequest.getFrequency()) || "Advanced".equals(delRequest.getFrequency())){
						if("ExecuteDataset".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Rec_ExecuteDataset-"+delRequest.getRecurringId();
							jobGroup = "ExecuteDatasetGroup";
						}else if("ALERTSEXECUTION".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Rec_Alert-"+delRequest.getRecurringId();
							jobGroup = "AlertGroup";
						}else if("ExecuteMerge".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Rec_ExecuteMerge-"+delRequest.getRecurringId();
							jobGroup = "ExecuteMergeGroup";
						}else if("NOTEBOOKRUN".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Rec_Notebook-"+delRequest.getRecurringId();
							jobGroup = "NotebookGroup";
						}else{
							jobName = "Rec_Report-"+delRequest.getRecurringId();
							jobGroup = "ReportGroup";
						}
						// For series, the scheduler row is indexed by the recurring id, as
						// addRequest stored it.
						job = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).getSchedulerByIndex(delRequest.getRecurringId());
					}else{
						if("ExecuteDataset".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "ExecuteDataset-"+requestId;
							jobGroup = "ExecuteDatasetGroup";
						}else if("ALERTSEXECUTION".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Alert-"+requestId;
							jobGroup = "AlertGroup";
						}else if("ExecuteMerge".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "ExecuteMerge-"+delRequest.getRecurringId();
							jobGroup = "ExecuteMergeGroup";
						}else if("NOTEBOOKRUN".equalsIgnoreCase(delRequest.getRequestFor())){
							jobName = "Notebook-"+delRequest.getRecurringId();
							jobGroup = "NotebookGroup";
						}else{
							jobName = "Report-"+requestId;
							jobGroup = "ReportGroup";
						}
						// Because the first test is negated, this holds for every status other
						// than COMPLETED.
						if(!"COMPLETED".equalsIgnoreCase(delRequest.getStatus()) || "FAILED".equalsIgnoreCase(delRequest.getStatus())
								|| "CANCELLED".equalsIgnoreCase(delRequest.getStatus()) || "SATISFIED".equalsIgnoreCase(delRequest.getStatus())
									|| "NOTSATISFIED".equalsIgnoreCase(delRequest.getStatus())){
							job = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).getSchedulerByIndex(requestId);
						}
					}
					// For a finished request (COMPLETED, FAILED, CANCELLED, SATISFIED or
					// NOTSATISFIED), the scheduler row is removed first. A finished request whose
					// frequency is not rightNow, Once, Recurring or Advanced is not deleted and
					// not listed.
					if("COMPLETED".equalsIgnoreCase(delRequest.getStatus()) || "FAILED".equalsIgnoreCase(delRequest.getStatus())
							|| "CANCELLED".equalsIgnoreCase(delRequest.getStatus()) || "SATISFIED".equalsIgnoreCase(delRequest.getStatus())
								|| "NOTSATISFIED".equalsIgnoreCase(delRequest.getStatus())){
						if (job != null){
							DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteSchedulerById(job.getId());
						}
						if("rightNow".equalsIgnoreCase(delRequest.getFrequency()) || "Once".equalsIgnoreCase(delRequest.getFrequency()))
							list.add(deleteRequestStmt(delRequest, requestId, dcName, vdcName));
						else if("Recurring".equalsIgnoreCase(delRequest.getFrequency()) || "Advanced".equalsIgnoreCase(delRequest.getFrequency())){
							// After deleting one run of a series, the recurring row is removed
							// once no request refers to it any more.
							int id =  deleteRequestStmt(delRequest, requestId, dcName, vdcName);
							if(DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestIdsByRecurring(delRequest.getRecurringId()).size() == 0)
								DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteRecurringRequest(delRequest.getRecurringId());
							list.add(id);
						}
						else if("Recurring".equalsIgnoreCase(delRequest.getFrequency()) || "Advanced".equalsIgnoreCase(delRequest.getFrequency()))
							list.add(deleteRequestStmt(delRequest, requestId, dcName, vdcName));
					}else{
						// A request that is not finished is deleted without touching its scheduler
						// row.
						list.add(deleteRequestStmt(delRequest, requestId, dcName, vdcName));
					}
				 }
			}

		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Removes a request's parameters, if any, then its tasks, then the request row, and returns
	 * requestId. Parameters are looked up by request.getId() but deleted by requestId, so callers
	 * pass the same id for both.
	 */
	public int deleteRequestStmt(Request request, int requestId, String dcName, String vdcName) {
		
		List<RequestParameterBean> requestParamList = null;
		requestParamList = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestParameters(request.getId());
		if(requestParamList != null && !requestParamList.isEmpty())
			DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteRequestParameters(requestId);
		DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteRequestTasks(requestId);
		DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteRequest(requestId);
		return requestId;
	}

	public List<Integer> cancelRequest(Map<String, Object> params, String accessKey, String dcName,String vdcName) {

		
		List<Integer> list = new ArrayList<Integer>();
		
		Request cancelRequest = null;
		TimeScheduler job = null;
		try{
			// One exception stops the remaining ids. The list returned holds only the ids
			// cancelled up to that point.
			for(int requestId : (List<Integer>)params.get("ids")){
				AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("cancelrequest").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
				cancelRequest = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestById(requestId, "SYSTEM");
				// Series find their scheduler row by recurring id, and single requests by request
				// id, matching the index addRequest stored.
				if("Recurring".equals(cancelRequest.getFrequency()) || "Advanced".equals(cancelRequest.getFrequency()))
					job = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).getSchedulerByIndex(cancelRequest.getRecurringId());
				else
					job = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).getSchedulerByIndex(requestId);
				
				// only waiting, scheduled or running requests can be cancelled
				if(!"WAITING".equalsIgnoreCase(cancelRequest.getStatus()) && !"SCHEDULED".equalsIgnoreCase(cancelRequest.getStatus()) && !"RUNNING".equalsIgnoreCase(cancelRequest.getStatus()))
					continue;

				// the job stored for this request, if this server runs it, under its extra_info group
				String group = job == null ? "" : new JSONObject(job.getExtra_info()).optString("jobGroupName");
				// Running jobs are kept in AppConfig.storeObj under the TimeScheduler name, "-"
				// and the row id. For example, name "Report-15" with row id 3 gives key
				// "Report-15-3".
				Map<String, Object> stored = job == null ? null : (Map<String, Object>) AppConfig.storeObj.get(job.getName()+"-"+job.getId());
				// The job's group picks the class it is cast to before stop() is called.
				// CleanerGroup, ArchiveGroup, PurgeGroup and AnaDashGroup jobs have no branch and
				// are not stopped here.
				if(stored == null);
				else if("ExecuteMergeGroup".equalsIgnoreCase(group))
					((ReportJob2)stored.get("job")).stop();
				else if("ExecuteDatasetGroup".equalsIgnoreCase(group))
					((DatasetCacheJob)stored.get("job")).stop();
				else if("RofReportGroup".equalsIgnoreCase(group))
					((ReportJob3)stored.get("job")).stop();
				else if("AlertGroup".equalsIgnoreCase(group)) {
					((AlertJob)stored.get("job")).stop();
				}else if("NotebookGroup".equalsIgnoreCase(group)) {
					((NotebookRunJob)stored.get("job")).stop();
				}else if("ReportGroup".equalsIgnoreCase(group))
					((ReportJob)stored.get("job")).stop();
				
				// The stored job entry is dropped and the scheduler row is removed by both
				// deleteScheduler and deleteSchedulerById.
				if (job != null){
					AppConfig.storeObj.remove(job.getName()+"-"+job.getId());
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteScheduler(job);
					DaoFactory.getSchedulerDao(AppConfig.DATABASE, dcName, vdcName).deleteSchedulerById(job.getId());
				}
				// Tasks are marked CANCELLED first, then the request is saved with CANCELLED
				// status and an end date.
				DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateRequestTaskStatus(requestId, "CANCELLED");
				cancelRequest.setStatus("CANCELLED");
				cancelRequest.setEndDate(Calendar.getInstance().getTime());
				DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertRequest(cancelRequest);
				list.add(requestId);
			}
		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
		}

		return list;
	}

	public List<RequestParameterBean> getRequestParameters(int requestId, String callerName, String dcName,String vdcName){

		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findRequestParameters(requestId);
	}

	/**
	 * methodType 0 inserts the event and 1 updates it. Any other value returns 0. Other results
	 * are -4 without SCHEDULE modify rights, -1 for a null bean or an exception, 0 when an update
	 * changes no rows, and the event id on success.
	 */
	public int addUpdateEvent(EventBean bean, String accessKey, int methodType, String dcName, String vdcName){

		try{
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "SCHEDULE") == 1){
				if(bean != null){
					// The event is always saved with accessKey as its owner.
					bean.setOwner(accessKey);
					int id =0;
					if(methodType == 0){
						id = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertEvent(bean);
						AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requestaddevent").toString(), dcName, vdcName, "REQUEST", String.valueOf(id));
					}
					else if(methodType == 1){
						if(DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).updateEvent(bean) > 0){
							id = bean.getId();
							AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requestupdateevent").toString(), dcName, vdcName, "REQUEST", String.valueOf(id));
						}
					}
					// After a successful update the event's requests are restored through
					// restoreRequest. For both insert and update, the bean's mails are stored when
					// present.
					if(id > 0){
						if(methodType == 1) DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).restoreRequest(id);
						if(bean.getEventMails() != null) DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).insertEventMails(bean.getEventMails(), id);
						return id;
					}else{
						return id;
					}
				}else{
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Event details not found while adding/updating event", null);
					return -1;
				}
			}else{
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class,
						"Unable to add/update event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner=" + accessKey, null);
				return -4;
			}
		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
		}
		return -1;
	}

	/**
	 * Uses findEventIdsByRequest with the event id and returns the request ids tied to that event
	 * for this user.
	 */
	public List<Integer> getRequestsForEvent(int eventId, String accessKey, String dcName, String vdcName){
		
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findEventIdsByRequest(eventId, accessKey);
	}

	/**
	 * eventId must be an Integer and requestId a String in params, or the casts throw. null is
	 * returned when the user lacks SCHEDULE modify rights.
	 */
	public int[] updateRequestsForEvent(Map<String, Object> params, String accessKey, String dcName, String vdcName){

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("updateeventrequest").toString(), dcName, vdcName, "REQUEST", params.get("eventId").toString());
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).
				isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "SCHEDULE") == 1)
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).
						sendEventMails((int)params.get("eventId"), (String)params.get("requestId"), accessKey);
		else{
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class,
					"Unable to update requests for event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner=" + accessKey, null);
			return null;
		}
	}

	/**
	 * The event is found by its key text. Its mail list is attached only when the event exists.
	 */
	public EventBean getEventByNumber(String accessKey, String eventNo, String dcName, String vdcName){

		EventBean event = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findEventByKey(eventNo, accessKey);
		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requesteventnumber").toString(), dcName, vdcName, "REQUEST", event != null ? String.valueOf(event.getId()) : null);
		if(event != null) event.setEventMails(DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findEventMails(event.getId()));
		return event;
	}

	public EventBean getEventById(int eventId, String accessKey, String dcName, String vdcName){

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requesteventid").toString(), dcName, vdcName, "REQUEST", String.valueOf(eventId));
		EventBean event = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findEvent(eventId, accessKey);
		if(event != null) event.setEventMails(DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findEventMails(event.getId()));
		return event;
	}

	/**
	 * Returns -4 without SCHEDULE modify rights. Otherwise it returns the repository's deleteEvent
	 * result.
	 */
	public int deleteEvent(int eventId, String accessKey, String dcName, String vdcName){

		AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requesteventdelete").toString(), dcName, vdcName, "REQUEST", String.valueOf(eventId));
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).
				isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "SCHEDULE") == 1)
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).deleteEvent(eventId, accessKey);
		else{
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class,
					"Unable to delete event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner=" + accessKey, null);
			return -4;
		}
	}

	/**
	 * No privilege check is made. Each returned event gets its mail list loaded, one repository
	 * call per event.
	 */
	public List<EventBean> getAllEvents(String accessKey, String dcName, String vdcName){

		RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
		List<EventBean> events = repo.findEventsByUser(accessKey);
		if(events != null){
			for(EventBean event : events){
				event.setEventMails(repo.findEventMails(event.getId()));
			}
		}
		return events;
	}

	/**
	 * Runs every request linked to an event as a rightNow clone, then mails the event's recipients
	 * using its template. It returns the addRequest results, which can include nulls. It returns
	 * null when rights are missing, the event is not found, or an unexpected exception occurs.
	 */
	public List<Map<String, Object>> triggerEvent(String accessKey, Object event, boolean isNo, String dcName, String vdcName, String renderType){

		List<Map<String, Object>> status = null;
		try{
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).
					isActionUserPrivileged(accessKey, AppConfig.ACTION_MODIFY, "SCHEDULE") == 1){
				RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
				// isNo picks the lookup. When true, event is the event's key text; when false, it
				// is the Integer event id.
				EventBean bean = isNo ? repo.findEventByKey((String)event, accessKey) : repo.findEvent((int)event, accessKey);
				if(bean != null){
					List<Integer> eventRequestIds = isNo ? repo.findEventIdsByUser((String)event, accessKey) : 
											repo.findEventIdsByRequest((int)event, accessKey);
					if(eventRequestIds != null && !eventRequestIds.isEmpty()){
						status = new ArrayList<Map<String, Object>>();
						Map<String, Object> clonedRequest = null;
						for(int requestId : eventRequestIds){
							clonedRequest = new RequestScheduler().loadRequestMap(requestId, dcName, vdcName);
							if(clonedRequest != null){
								// Each stored request is cloned as rightNow so it runs at once.
								// Because it runs through addRequest, the clone's owner is
								// accessKey and its time zone "SYSTEM".
								clonedRequest.put("frequency", "rightNow");
								try {
									status.add(addRequest(clonedRequest, accessKey, "SYSTEM", dcName, vdcName, "REQUEST", renderType));
									AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("requesteventtrigger").toString(), dcName, vdcName, "REQUEST", String.valueOf(requestId));
									AppLogger.audit(String.valueOf(requestId), "REQUEST", AppLogger.AuditAction.TRIGGERED, accessKey, "Request triggered for event:request_id="+requestId+","+(isNo ? "event_no=" : "event_id=")+event+",owner:"+accessKey,
											null, null,dcName, vdcName );
								} catch (Exception e) {
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Error while triggering event:"+(isNo ? "event_no=" : "event_id=")+
											event+",requestId="+requestId+",owner="+accessKey+"-----"+e.getMessage(), e);
								}
							}else{
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Clone not found for request:requestId="+requestId+",owner="+accessKey, null);
							}
						}
					}else{
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "No associated requests for the event:"+(isNo ? "event_no=" : "event_id=")+
								event+" owner="+accessKey, null);
					}
					// Mail is sent only when the event names a template file and has recipients. A
					// missing metadata record or file ends the call with the status list built so
					// far.
					if(bean.getEmail_templateId() > 0){
						List<EventMail> mails = repo.findEventMails(bean.getId());
						if(mails != null && !mails.isEmpty()){
							String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dcName, vdcName).getAbsoluteFilePath(bean.getEmail_templateId());
							if(StringUtils.isBlank(filePath)){
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, 
										"record not found in application metadata: id="+bean.getEmail_templateId(), null);
								return status;
							}
							if(!Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+filePath).toFile().exists()){
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, 
										"Email template not found in repository: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+filePath, null);
								return status;
							}
							else{
								String templatePath = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+filePath;
								try{
									// The template file's "data" entry is JSON whose "subject" and
									// "description" fields, empty when absent, are the mail
									// subject and body. <<RECIPIENT>> and <<OWNER>> are replaced
									// in both.
									JSONObject json = new JSONObject(ConditionUtils.readFileAsMap(templatePath).get("data").toString());
									String subject = json.has("subject") ? json.get("subject").toString() : "";
									String body = json.has("description") ? json.get("description").toString() : "";
									String userEmails = null;
									String roleEmails = null;
									MailSender sender = new MailSender();
									List<Map<String, Object>> emails = null;
									for(EventMail mail : mails){
										List<String> emailsTo = new ArrayList<String>();
										emailsTo.add(mail.getRecipient());
										// EXTERNAL recipients are mailed one by one. <<RECIPIENT>>
										// becomes the text before the first '@'. A recipient
										// without '@' makes subSequence throw, which is logged,
										// and the loop moves to the next one.
										if("EXTERNAL".equalsIgnoreCase(mail.getEntity())){
											try {
												sender.sendMail(subject.replace("<<RECIPIENT>>", mail.getRecipient().subSequence(0, mail.getRecipient().indexOf("@"))).replace("<<OWNER>>", accessKey), 
														body.replace("<<RECIPIENT>>", mail.getRecipient().subSequence(0, mail.getRecipient().indexOf("@"))).replace("<<OWNER>>", accessKey), emailsTo, null, null);
											} catch (Exception e) {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Error while sending email:email="+mail.getRecipient()+"-----"+e.getMessage(), e);
											}
										}else if("USER".equalsIgnoreCase(mail.getEntity())){
											// USER and ROLE recipients are joined into comma
											// lists. For example, "a" then "b" gives "a,b".
											userEmails =  userEmails == null ? "" : userEmails + ",";
											userEmails += mail.getRecipient();
										}else if("ROLE".equalsIgnoreCase(mail.getEntity())){
											roleEmails =  roleEmails == null ? "" : roleEmails + ",";
											roleEmails += mail.getRecipient();
										}
									}
									if(StringUtils.isNotBlank(userEmails))
										emails = DaoFactory.getUserDao(AppConfig.DATABASE, dcName, vdcName).findActiveUsers(userEmails);
									// Role members are used on their own when the user lookup gave
									// nothing, and appended otherwise. Each resulting map must
									// carry "email" and "name".
									if(StringUtils.isNotBlank(roleEmails) && emails == null)
										emails = DaoFactory.getRoleDao(AppConfig.DATABASE,dcName, vdcName).getRoleSummaries(roleEmails);
									else if(StringUtils.isNotBlank(roleEmails))
										emails.addAll(DaoFactory.getRoleDao(AppConfig.DATABASE, dcName, vdcName).getRoleSummaries(roleEmails));
									if(emails != null)
										for(Map<String, Object> map : emails){
											List<String> emailsTo = new ArrayList<String>();
											emailsTo.add(map.get("email").toString());
											try{sender.sendMail(subject.replace("<<RECIPIENT>>", map.get("name").toString()).replace("<<OWNER>>", accessKey), 
													body.replace("<<RECIPIENT>>", map.get("name").toString()).replace("<<OWNER>>", accessKey), emailsTo, null, null);
											}catch(Exception e){
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Error while sending email:email="+map.get("email").toString()+"-----"+e.getMessage(), e);
											}
										}											
								}catch(JSONException e){
									// Only JSON errors from the template are caught here. Other
									// failures reach the outer catch and the method returns null.
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "Invalid email template content: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+vdcName+templatePath, e);
								}
							}
						}
					}
				}else{
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, "No event found in application metadata:"+(isNo ? "event_no=" : "event_id=")+
							event+" owner="+accessKey, null);
					return null;
				}
			}else{
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class,
						"Unable to trigger event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner=" + accessKey, null);
				return null;
			}
		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}
		// status stays null when the event had no linked requests.
		return status;
	}
	
	/**
	 * Returns the repository's request history for the file and source type. null is returned on
	 * any exception.
	 */
	public List<Map<String, Object>> getAllManagementByLovId(int fileId, String accessKey, String sourceType, String dcName, String vdcName)
	{
		try {
			RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
				return repo.findRequestHistory(fileId, accessKey, sourceType);
		}catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		
		}
	}

	/**
	 * Returns the repository's update count, or 0 when an exception is thrown.
	 */
	public int addCommentsInRptMngt(Map<String, Object> params, String dcName, String vdcName) {
		try {
			RequestRepository repo = DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName);
			return repo.updateRequestHistory(params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
			return 0;
		}		
	}

	/**
	 * The user-log entry is written only when renderType is "REQUEST", ignoring case. A null
	 * renderType throws, and null is returned.
	 */
	public ReportManagementBean getRequestLovData(int requestId, String accessKey, String dcName, String vdcName, String renderType) {
		try {
			if(renderType.equalsIgnoreCase("REQUEST"))
				AppLogger.logUserAction(accessKey, AppConfig.USER_LOGS_MSG.getProperty("getlovdatareq").toString(), dcName, vdcName, "DATASETS", String.valueOf(requestId));
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dcName, vdcName).findReportManagement(requestId, accessKey);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
			return null;
		}	
	}
	
	/**
	 * Turns a numeric exit status into COMPLETED for 0 and FAILED for anything else, in the same
	 * map. It then passes the map and its "department" entry to
	 * ReportJobProcessor.handleTaskStatus. A status that is not a number throws and is only
	 * logged.
	 */
	public void executedRequest(Map<String, Object> params)
	{
		try
		{
			if(Integer.parseInt(params.get("status").toString()) == 0)
				params.put("status", "COMPLETED");
			else
				params.put("status", "FAILED");
			new ReportJobProcessor().handleTaskStatus(params, params.get("department").toString());
		}catch(Exception e)
		{
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestService.class, e.getMessage(), e);
		}
		
	}
}
