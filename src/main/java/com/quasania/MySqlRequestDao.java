/*
 * Reads and updates report requests, their tasks and their recurring schedules in MySQL tables
 * named with the inherited tablePrefix. Five finders share one select list that aliases each
 * ai_request column to a Request property for BeanPropertyRowMapper and converts the dates and
 * priority from server time to the caller's zone; a change to that list belongs in all five
 * copies. Most methods clear and refill the inherited params map and assign the inherited sql
 * field before running it. The two field updates and findRequestDetails bind a caller's map
 * instead. Every catch turns EmptyResultDataAccessException into null or 0, and all except
 * updateRequestTaskFields log it.
 */
package com.quasania;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class MySqlRequestDao extends AiRequestDao{

	@Override
	public int updateRequestTaskFields(Map<String, Object> params) {
		try {
			// The JOIN limits the update to tasks with this name under requests of this groupId,
			// so one call sets the same fields on that task in every request of the group. params
			// must hold name, groupId, status, comments, trial, startTime, endTime and errorLog.
			// Times are written as given, without the zone conversion the reads apply. The result
			// is the number of task rows changed, or 0 when none match.
			sql="update "+tablePrefix+"ai_request_task task JOIN "+tablePrefix+"ai_request request on request.id=task.requestId and " +
					"task.name=:name and request.groupId=:groupId "+  
			"set task.status=:status,task.comments=:comments,task.trial=:trial,task.startTime=:startTime,task.endTime=:endTime,task.errorLog=:errorLog";
			return jdbcTemplate.update(sql,params);
		} catch (EmptyResultDataAccessException emptyResultDataAccessException) {
			return 0;
		}
	}
	
	@Override
	public Request findRequestById(int id,String TimeZone) {
		// Clearing keeps keys left by an earlier call on the shared map out of this query.
		params.clear();
		params.put("id", id);
		// timezone is bound once and used by every CONVERT_TZ in the select list.
		params.put("timezone", TimeZone);
	
		try {
			// Aliases must equal Request property names for BeanPropertyRowMapper to fill them. A
			// column without a matching property is skipped, and a property without a column keeps
			// its default.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId," +
					"r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,r.status as status, CONVERT_TZ(r.priority,'SYSTEM',:timezone) as priority," +
					"CONVERT_TZ(r.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(r.endDate,'SYSTEM',:timezone) as endDate,r.approvalRequired as approvalRequired, "
					+ "r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ "r.reportStatus as reportStatus,r.created_by as created_by,CONVERT_TZ(r.created_on,'SYSTEM',:timezone) as created_on,r.last_updated_by as last_updated_by, "
					+ "CONVERT_TZ(r.last_updated_on,'SYSTEM',:timezone) as last_updated_on,r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ "r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ "r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ "r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ "r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ "r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ "r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ "r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ "r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ "r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ "r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ "r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc,  "
					+ "r.email_bcc as email_bcc,"
					+ "r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,"
					+ "r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,"
					+ "r.inlineReport as inlineReport,"
					+ "r.nbid as nbid "
					+ "from " + tablePrefix
					+ "ai_request r where id=:id";
			// queryForObject needs exactly one row. An unknown id is logged and gives null, while
			// a second row raises IncorrectResultSizeDataAccessException, which is not caught.
			return jdbcTemplate.queryForObject(sql, params,new BeanPropertyRowMapper<Request>(Request.class));			
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Request findOwnedRequest(int id,String TimeZone) {
		params.clear();
		params.put("id", id);
		params.put("timezone", TimeZone);
		try {
			// The id argument is matched against recurringId, and order by id desc limit 1 keeps
			// the newest request of that schedule in any status. Requests 40, 41 and 57 with
			// recurringId 9 give 57 for id 9.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId," +
					"r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,r.status as status, CONVERT_TZ(r.priority,'SYSTEM',:timezone) as priority," +
					"CONVERT_TZ(r.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(r.endDate,'SYSTEM',:timezone) as endDate,r.approvalRequired as approvalRequired, "
					+ "r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ "r.reportStatus as reportStatus,r.created_by as created_by,CONVERT_TZ(r.created_on,'SYSTEM',:timezone) as created_on,r.last_updated_by as last_updated_by, "
					+ "CONVERT_TZ(r.last_updated_on,'SYSTEM',:timezone) as last_updated_on,r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ "r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ "r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ "r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ "r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ "r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ "r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ "r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ "r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ "r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ "r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ "r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc,  "
					+ "r.email_bcc as email_bcc,"
					+ "r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,"
					+ "r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,"
					+ "r.inlineReport as inlineReport,"
					+ "r.nbid as nbid "
					+ "from " + tablePrefix
					+ "ai_request r where r.recurringId=:id order by r.id desc limit 1";
			// limit 1 lets at most one row reach queryForObject, so the only failure caught is a
			// schedule with no requests.
			return jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<Request> findRequestsByPeriod(String userName, Date startDate, Date endDate,int recurringId,String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("recurringId", recurringId);
		params.put("timezone", TimeZone);
		try {
			// Each filter switches off on a neutral value: userName 'ALL' matches every user, and
			// a null startDate or endDate drops that bound because COALESCE falls back to the
			// row's own startDate. A recurringId of 0 or less drops the schedule filter, so 'ALL',
			// two nulls and 0 return every request. Rows whose startDate or recurringId is NULL
			// never match, since NULL compared with itself is not true. Both bounds test the
			// stored server-time startDate, not the converted value returned.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId," +
					"r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,r.status as status, CONVERT_TZ(r.priority,'SYSTEM',:timezone) as priority," +
					"CONVERT_TZ(r.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(r.endDate,'SYSTEM',:timezone) as endDate,r.approvalRequired as approvalRequired, "
					+ "r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ "r.reportStatus as reportStatus,r.created_by as created_by,CONVERT_TZ(r.created_on,'SYSTEM',:timezone) as created_on,r.last_updated_by as last_updated_by, "
					+ "CONVERT_TZ(r.last_updated_on,'SYSTEM',:timezone) as last_updated_on,r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ "r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ "r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ "r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ "r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ "r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ "r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ "r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ "r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ "r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ "r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ "r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc,  "
					+ "r.email_bcc as email_bcc,"
					+ "r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,"
					+ "r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,"
					+ "r.inlineReport as inlineReport,"
					+ "r.nbid as nbid "
					+ "from " + tablePrefix
					+ "ai_request r where r.userName= (case when 'ALL'=:userName then r.userName else :userName end)" +" and r.startDate >=COALESCE(:startDate,r.startDate) and r.startDate <=COALESCE(:endDate,r.startDate) "+ "and r.recurringId=(case when :recurringId >0 then :recurringId else r.recurringId end)";
			// The SQL has no ORDER BY, so rows come back in no set order; no match gives an empty
			// list from query.
			return jdbcTemplate.query(sql, params,new BeanPropertyRowMapper<Request>(Request.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}



	
	@Override
	public List<Request> findRequestsByStatus(String groupId,String TimeZone) {
		params.clear();
		params.put("groupId", groupId);
		params.put("timezone", TimeZone);
		try {
			// Only groupId filters here. No status condition is applied, so every request of the
			// group comes back whatever its state.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,"
					+ "r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,r.status as status, CONVERT_TZ(r.priority,'SYSTEM',:timezone) as priority,"
					+ "CONVERT_TZ(r.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(r.endDate,'SYSTEM',:timezone) as endDate,r.approvalRequired as approvalRequired, "
					+ "r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ "r.reportStatus as reportStatus,r.created_by as created_by,CONVERT_TZ(r.created_on,'SYSTEM',:timezone) as created_on,r.last_updated_by as last_updated_by, "
					+ "CONVERT_TZ(r.last_updated_on,'SYSTEM',:timezone) as last_updated_on,r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ "r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ "r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ "r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ "r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ "r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ "r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ "r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ "r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ "r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ "r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ "r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc,  "
					+ "r.email_bcc as email_bcc,"
					+ "r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,"
					+ "r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,"
					+ "r.inlineReport as inlineReport,"
					+ "r.nbid as nbid "
					+ " from "
					+ tablePrefix
					+ "ai_request r where groupId=:groupId";
			// A groupId with no requests gives an empty list from query, not null.
			return jdbcTemplate.query(sql, params,new BeanPropertyRowMapper<Request>(Request.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<RecurringRequest> findRecurringRequestsByUser(String userName,String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("timezone", TimeZone);
		try {
			// Each schedule joins the request named by its requestId to report lastRunStatus and
			// lastRunOutputId, and a schedule whose request row is gone is dropped by the inner
			// join. The left join gathers that request's task errorLog values only while the
			// request is not COMPLETED, so a completed last run has a null lastRunError. distinct
			// collapses repeated messages. GROUP BY rec.id keeps one row per schedule however many
			// tasks failed, and userName 'ALL' lists every user's schedules.
			sql = "select rec.id as id,rec.requestId as requestId,rec.userName as userName,rec.description as description," +
					" rec.schedulePattern as schedulePattern, CONVERT_TZ(rec.scheduleTime,'SYSTEM',:timezone) as scheduleTime," +
					"CONVERT_TZ(rec.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(rec.endDate,'SYSTEM',:timezone) as endDate,rec.status as status, CONVERT_TZ(rec.nextRuntime,'SYSTEM',:timezone) as nextRuntime, CONVERT_TZ(rec.lastRunTime,'SYSTEM',:timezone) as lastRunTime " +
					",r.status as lastRunStatus,r.output_id as lastRunOutputId,GROUP_CONCAT(distinct t.errorLog SEPARATOR ';') as lastRunError from " + tablePrefix + "ai_recurring_request rec join "
					+ tablePrefix + "ai_request r on r.id=rec.requestId and rec.userName= (case when 'ALL'=:userName then rec.userName else :userName end)" +
					" left join " + tablePrefix + "ai_request_task t on t.requestId=rec.requestId and r.status <> 'COMPLETED' and t.errorLog is not null group by rec.id";
			// lastRunStatus, lastRunOutputId and lastRunError are filled only because those
			// aliases match RecurringRequest properties; renaming either side leaves them unset.
			return jdbcTemplate.query(sql, params,new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public RecurringRequest findRecurringRequest(int id,String TimeZone) {
		params.clear();
		params.put("id", id);
		params.put("timezone", TimeZone);
		try {
			sql = "select rec.id as id,rec.requestId as requestId,rec.userName as userName,rec.description as description," +
					" rec.schedulePattern as schedulePattern, CONVERT_TZ(rec.scheduleTime,'SYSTEM',:timezone) as scheduleTime," +
					"CONVERT_TZ(rec.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(rec.endDate,'SYSTEM',:timezone) as endDate,rec.status as status, CONVERT_TZ(rec.nextRuntime,'SYSTEM',:timezone) as nextRuntime, CONVERT_TZ(rec.lastRunTime,'SYSTEM',:timezone) as lastRunTime from " + tablePrefix
					+ "ai_recurring_request rec where rec.id=:id";
			// Only the schedule's own columns are read, so the last-run properties that
			// findRecurringRequestsByUser fills stay unset here. An unknown id is logged and gives
			// null.
			return jdbcTemplate.queryForObject(sql, params,new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Request findLatestRequest(int recurringId,String TimeZone) {
		try {
			params.clear();
			params.put("recurringId", recurringId);
			params.put("timezone", TimeZone);
			// The subquery picks the highest request id with this recurringId and status
			// COMPLETED. If none is completed, max gives NULL, id = NULL matches no row, and the
			// catch below returns null. Unlike findOwnedRequest, this passes over newer requests
			// that have not completed.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId," +
					"r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,r.status as status, CONVERT_TZ(r.priority,'SYSTEM',:timezone) as priority," +
					"CONVERT_TZ(r.startDate,'SYSTEM',:timezone) as startDate, CONVERT_TZ(r.endDate,'SYSTEM',:timezone) as endDate,r.approvalRequired as approvalRequired, "
					+ "r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ "r.reportStatus as reportStatus,r.created_by as created_by,CONVERT_TZ(r.created_on,'SYSTEM',:timezone) as created_on,r.last_updated_by as last_updated_by, "
					+ "CONVERT_TZ(r.last_updated_on,'SYSTEM',:timezone) as last_updated_on,r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ "r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ "r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ "r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ "r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ "r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ "r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ "r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ "r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ "r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ "r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ "r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc,  "
					+ "r.email_bcc as email_bcc,"
					+ "r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,"
					+ "r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,"
					+ "r.inlineReport as inlineReport,"
					+ "r.nbid as nbid "
					+ " from "
					+ tablePrefix
					+ "ai_request r where id=(select max(id) from " + tablePrefix+ "ai_request where recurringId=:recurringId and status='COMPLETED')";
			return jdbcTemplate.queryForObject(sql, params,new BeanPropertyRowMapper<Request>(Request.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int countRequests() {
		try {
			// Returns the largest groupId read as a signed integer, or 0 on an empty table; this
			// is not a row count. groupIds '3', '12' and '7' give 12, where a plain string max
			// would give '7'. The SQL has no placeholders, so whatever params still holds from an
			// earlier call does not affect it.
			sql = "select coalesce(MAX(CAST(groupId AS SIGNED)),0) from " + tablePrefix + "ai_request";
			// coalesce always yields a value, so unboxing to int never meets null.
			return jdbcTemplate.queryForObject(sql, params,Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	@Override
	public List<RequestTaskBean> findRequestTasksByUser(String userName,String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("timezone", TimeZone);
		try {
			// 'ALL' matches every task whose userName is not NULL. Any other value matches only
			// tasks whose own userName equals it.
			sql = "Select t.id as id, t.requestId as requestId,t.name as name,t.status as status,t.comments as comments,t.userName as userName,t.trial as trial ," +
					"CONVERT_TZ(t.startTime,'SYSTEM',:timezone) as startTime,CONVERT_TZ(t.endTime,'SYSTEM',:timezone) as endTime, t.errorLog as errorLog  from " + tablePrefix + "ai_request_task t where t.userName=(case when 'ALL'=:userName then t.userName else :userName end)";
			return jdbcTemplate.query(sql, params,new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<RequestTaskBean> findRequestTasksByIds(List<Integer> requestIds,String TimeZone) {
		params.clear();
		params.put("requestIds", requestIds);
		params.put("timezone", TimeZone);
		try {
			sql = "select t.id as id, t.requestId as requestId,t.name as name,t.status as status,t.comments as comments,t.userName as userName,t.trial as trial ," +
					"CONVERT_TZ(t.startTime,'SYSTEM',:timezone) as startTime,CONVERT_TZ(t.endTime,'SYSTEM',:timezone) as endTime, t.errorLog as errorLog from " + tablePrefix + "ai_request_task t where t.requestId in (:requestIds)";
			// The named-parameter template expands the requestIds list into one bind value per
			// element inside the IN list. Each task carries its requestId, which tells the tasks
			// of different requests apart in the one combined list.
			return jdbcTemplate.query(sql, params,new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<Integer> findRequestIdsByRecurring(int recurringId) {
		params.clear();
		params.put("recurringid", recurringId);
		try {
			// Lists every request id generated by the schedule; with no ORDER BY, the order is
			// whatever MySQL returns.
			sql = "select id from " + tablePrefix + "ai_request where recurringid=:recurringid";
			return jdbcTemplate.queryForList(sql,params,Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}
	@Override
	public int updateRequestFields(Map<String, Object> params) {
		try {
			// Sets the group-approval fields on every request sharing groupId at once. params must
			// hold groupApprovedBy, grpApprovalNotificationId, no_of_try_groupApproval and
			// groupId.
			sql="update "+tablePrefix+"ai_request set groupApprovedBy=:groupApprovedBy," +
					"grpApprovalNotificationId=:grpApprovalNotificationId," +
					"no_of_try_groupApproval=:no_of_try_groupApproval where groupId=:groupId";
			// The result counts the rows changed, so an unknown groupId returns 0.
			return jdbcTemplate.update(sql,params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
		
	}
	@Override
	public List<Integer> findRequestTaskIds(int groupId) {
		params.clear();
		params.put("groupId", groupId);
		try {
			// NULLIF turns an empty approvedBy into NULL, so both null and '' count as unapproved,
			// and only requests someone approved are listed.
			sql = "select id from " + tablePrefix + "ai_request where groupId=:groupId and NULLIF(approvedBy, '') IS NOT NULL";
			return jdbcTemplate.queryForList(sql, params,Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
		
	}
	@Override
	public int countPendingTasks(int groupId) {
		params.clear();
		params.put("groupId", groupId);
		try {
			// Yields the highest request id in the group, or 0 when the group has none, not a
			// count of tasks; ids 101, 102 and 105 give 105.
			sql = "select coalesce(MAX(id),0) from " + tablePrefix + "ai_request where groupId=:groupId";
			return jdbcTemplate.queryForObject(sql,params,Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public List<Integer> findRequestIdsByUser(String status, int groupId) {
		params.clear();
		params.put("status", status);
		params.put("groupId", groupId);
		try {
			// Filters on status and groupId only; no user column takes part in the condition.
			sql = "select id from " + tablePrefix + "ai_request where status=:status and groupId=:groupId";
			return jdbcTemplate.queryForList(sql, params,Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int insertRequest(Request request) {
		// params is not cleared here, so keys from an earlier call stay in the map. Only names
		// used in the SQL below are bound, so extra keys change nothing. The statement updates an
		// existing row by id and never inserts, so an id without a row returns 0.
		params.put("status", request.getStatus());
		params.put("endDate", request.getEndDate());
		params.put("startDate", request.getStartDate());
		params.put("last_updated_by", request.getLast_updated_by());
		params.put("last_updated_on", request.getLast_updated_on());
		params.put("priority", request.getPriority());
		params.put("reportStatus", request.getReportStatus());
		params.put("id", request.getId());
		params.put("output_id", request.getOutput_id());
		params.put("approvedBy", request.getApprovedBy());
		params.put("groupApprovedBy", request.getGroupApprovedBy());
		params.put("approvalNotificationId", request.getApprovalNotificationId());
		params.put("grpApprovalNotificationId", request.getGrpApprovalNotificationId());
		params.put("no_of_try_runReport", request.getNo_of_try_runReport());
		params.put("no_of_try_approval", request.getNo_of_try_approval());
		params.put("no_of_try_groupApproval", request.getNo_of_try_groupApproval());
		params.put("no_of_try_email", request.getNo_of_try_email());
		params.put("groupId", request.getGroupId());
		params.put("output_suffix", request.getOutput_suffix());
		params.put("recurringId", request.getRecurringId());
		params.put("nextCreated", request.getNextCreated());
		params.put("nbid", request.getNbid());	
		
		try {
			// Dates and priority are stored exactly as the Request holds them, with no CONVERT_TZ,
			// whereas the finders above convert from server time to the caller's zone on the way
			// out.
			sql = "update " + tablePrefix
					+ "ai_request set status =:status,startDate=:startDate,endDate=:endDate,last_updated_by=:last_updated_by ,last_updated_on =:last_updated_on,priority =:priority, reportStatus=:reportStatus,output_id=:output_id,nbid=:nbid,"
					+ "approvedBy=:approvedBy,groupApprovedBy=:groupApprovedBy,approvalNotificationId=:approvalNotificationId,grpApprovalNotificationId=:grpApprovalNotificationId,"
					+"no_of_try_email=:no_of_try_email,no_of_try_runReport=:no_of_try_runReport, "
					+ "no_of_try_approval=:no_of_try_approval,no_of_try_groupApproval=:no_of_try_groupApproval,groupId=:groupId,output_suffix=:output_suffix,recurringId=:recurringId,nextCreated=:nextCreated  where id=:id";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public List<Map<String, Object>> findRequestHistory(int lovId, String searchValue,String TimeZone) {
		try {
			// Starts from every row mapping of the LOV, so mappings never run still appear, with
			// null run columns from the left joins. Run times come back as formatted text in the
			// caller's zone. Ordering by currentRunTime descending puts never-run rows, whose time
			// is NULL, after all run ones in MySQL.
			sql = "SELECT am.id,alm.id as almId,alm.lovId,alm.mapId,aff.name,alm.rowNo,am.previousRunId,date_format(CONVERT_TZ(am.previousRunTime,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as previousRunTime,am.currentRunId,date_format(CONVERT_TZ(am.currentRunTime,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as currentRunTime,am.owner,alm.comments,ar.status,ar.output_name,ar.output_path,ar.output_format,ar.fileId"
					+ " FROM " + tablePrefix + "ai_lovrow_mapping alm"
					+" left join " +tablePrefix + "ai_report_management am on alm.lovId = am.lovId and alm.mapId=am.lovMappingId and alm.rowNo=am.lovRowId"
		            +" left join " +tablePrefix + "ai_request ar on am.currentRunId=ar.id"
		            +" left join " +tablePrefix + "ai_fileandfolder aff on aff.id = alm.mapId"
		            + " where alm.lovId =:lovId"  		            
		            +" order by am.currentRunTime Desc";		
			// A fresh MapSqlParameterSource is bound, leaving the shared params map as it was.
			return jdbcTemplate.queryForList(sql, new MapSqlParameterSource("lovId",lovId).addValue("timezone", TimeZone));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}

	}

	@Override
	public Map<String, Object> findRequestDetails(Map<String, Object> map,String owner) {
		try {
			// The map must supply lovId, lovMappingId, lovRowId and owner. The newest matching row
			// (highest id), the last run of that row, comes back as a map keyed by column name, and
			// no match gives null.
			sql = "select * from " + tablePrefix +
			  "ai_report_management where lovId =:lovId and lovMappingId =:lovMappingId and lovRowId =:lovRowId and owner =:owner order by id desc limit 1";
			
			// Because of limit 1, queryForMap never sees several rows, so duplicate entries for
			// the same LOV row raise no error.
			return jdbcTemplate.queryForMap(sql, map);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

}
