/*
 * Reads and writes request, request-task, recurring-request and report-management rows in an
 * Oracle database, with every table name built from tablePrefix. Most read queries convert stored
 * timestamps into the caller's time zone before BeanPropertyRowMapper copies each aliased column
 * into a Request, RecurringRequest or RequestTaskBean. Most methods work through the inherited sql
 * field, params map and jdbcTemplate: they clear params, bind their values, build sql and then run
 * it. Because sql and params are instance fields, a statement and its bindings last only until the
 * next method call on the same object. Single-row lookups catch EmptyResultDataAccessException,
 * log it and return null.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Overrides the AiRequestDao queries using Oracle-only constructs: ROWNUM for picking one row,
 * LISTAGG, TO_NUMBER, updates through a join view, and from_tz with AT TIME ZONE for time zone
 * conversion.
 */
public class OracleRequestDao extends AiRequestDao
{
	/**
	 * Updates the task named :name in every request of group :groupId. mapParameters must contain
	 * name, groupId, status, comments, trial, startTime, endTime and errorLog, because the
	 * statement binds from that map and not from params. The result is the number of task rows
	 * changed, which is 0 when no task matches.
	 */
	@Override
	public int updateRequestTaskFields(Map<String, Object> mapParameters)
	{
		int updated=0;
		try
		{
			// The inline view joins each task to its request so the group filter can use
			// request.groupId, and the SET changes only columns taken from the task table. Oracle
			// allows this only while each task row appears at most once in the join, which holds
			// when request.id identifies a single request.
			this.sql =  "update (select task.status,task.comments,task.trial,task.startTime,task.endTime,task.errorLog from " 
			        +this.tablePrefix 
			        +"ai_request_task task JOIN "
			        +this.tablePrefix
			        +"ai_request request on request.id=task.requestId and task.name=:name and request.groupId=:groupId) t set t.status=:status,t.comments=:comments,t.trial=:trial,"
                    +"t.startTime=:startTime,t.endTime=:endTime,t.errorLog=:errorLog";
			// The update count comes straight from jdbcTemplate. Matching zero rows returns 0
			// rather than throwing.
			updated = this.jdbcTemplate.update(sql, mapParameters);
		}
		catch (EmptyResultDataAccessException  e)
		{
			updated=0;
		}
		return updated;
	}

	/**
	 * Loads one request by its id, with the priority, startDate, endDate, created_on and
	 * last_updated_on columns shifted into timeZone. Returns null when no row has that id.
	 */
	@Override
	public Request findRequestById(int requestId, String timeZone)
	{
		// The map is cleared first so that keys left by an earlier call on this instance are not
		// bound into this query.
		this.params.clear();
		this.params.put("id", requestId);
		this.params.put("timezone",timeZone);
		Request r=null;
		try
		{
			// Each timestamp is first read as being in the session time zone and then moved to the
			// target zone. The target is the session zone when timeZone is 'SYSTEM' and timeZone
			// itself otherwise. The final CAST drops the zone. Example: a stored 10:00 with a
			// session offset of +00:00 and timezone '+05:30' comes back as 15:30. Each column
			// alias matches a Request property so the row mapper can fill it.
			this.sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,"
                    + "r.status as status, "
                    + " CAST(from_tz((r.priority) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as priority,"
                    + "CAST(from_tz((r.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
                    + " CAST(from_tz((r.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endDate,"
                    + "r.approvalRequired as approvalRequired, "
                    + " r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
                    + " r.reportStatus as reportStatus,r.created_by as created_by,"
                    + "CAST(from_tz((r.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on,"
                    + "r.last_updated_by as last_updated_by, "
                    + " CAST(from_tz((r.last_updated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as last_updated_on,"
                    + "r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
                    + " r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
                    + " r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
                    + " r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
                    + " r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
                    + " r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
                    + " r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
                    + " r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
                    + " r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
                    + " r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
                    + " r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
                    + " r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc, "
                    + " r.email_bcc as email_bcc,r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
                    + "r.email_bcc_tousers as email_bcc_tousers,r.email_bcc_toroles as email_bcc_toroles,"
                    + "r.exportReport as exportReport,r.inlineReport as inlineReport,r.nbid as nbid  from " + tablePrefix + "ai_request r where id=:id";
			// queryForObject requires exactly one row. Zero rows throws
			// EmptyResultDataAccessException, which is caught below. A result of more than one row
			// raises a different exception, which this method does not catch.
			r = jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			// The missing row is only logged, so the caller sees null and must handle it.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return r;
	}

	/**
	 * Finds one request whose recurringId equals the given id, using the same column list and time
	 * zone conversion as findRequestById. Returns null when no request has that recurringId.
	 */
	@Override
	public Request findOwnedRequest(int recurringId, String timeZone)
	{
		this.params.clear();
		this.params.put("id", recurringId);
		this.params.put("timezone",timeZone);
		Request r=null;
		try
		{
			// The inner query selects every request for the recurring id, sorted by id descending.
			// The outer "rownum = 1" filter keeps a single row of that derived table.
			this.sql = "select * from (select rownum,r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,"
                    + "r.status as status, "
                    + " CAST(from_tz((r.priority) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as priority,"
                    + "CAST(from_tz((r.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
                    + " CAST(from_tz((r.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endDate,"
                    + "r.approvalRequired as approvalRequired, "
                    + " r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
                    + " r.reportStatus as reportStatus,r.created_by as created_by,"
                    + "CAST(from_tz((r.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on,"
                    + "r.last_updated_by as last_updated_by, "
                    + " CAST(from_tz((r.last_updated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as last_updated_on,"
                    + "r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
                    + " r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
                    + " r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
                    + " r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
                    + " r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
                    + " r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
                    + " r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
                    + " r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
                    + " r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
                    + " r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
                    + " r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
                    + " r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc, "
                    + " r.email_bcc as email_bcc,r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
                    + "r.email_bcc_tousers as email_bcc_tousers,r.email_bcc_toroles as email_bcc_toroles,"
                    + "r.exportReport as exportReport,r.inlineReport as inlineReport,r.nbid as nbid  from " 
			        + tablePrefix +"ai_request r where r.recurringId=:id order by r.id desc) z "
                    + "where rownum =1";
			r = jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return r;
	}
	
	/**
	 * Lists requests filtered by owner, recurring id and a range on startDate, with timestamps
	 * converted into timeZone. Passing 'ALL' for userName, a recurringId of 0 or less, or null
	 * dates switches off the matching filter.
	 */
	@Override
	public List<Request> findRequestsByPeriod(String userName, Date startDate, Date endDate,int recurringId, String timeZone)
	{
		this.params.clear();
		this.params.put("userName", userName);
		this.params.put("startDate", startDate);
		this.params.put("endDate", endDate);
		this.params.put("recurringId", recurringId);
		this.params.put("timezone",timeZone);
		List<Request> r=null;
		try
		{
			// When a filter is off, it compares a column with itself, so rows where that column is
			// null still drop out. The date filter works on the stored startDate, not the
			// converted value. With both dates set, BETWEEN includes both ends. With only endDate
			// set, startDate must be strictly earlier than it. With only startDate set, startDate
			// must be strictly later. Example: userName 'ALL', recurringId 0 and dates
			// null/2024-02-01 return every request starting before 2024-02-01.
			this.sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,"
                    + "r.status as status, "
                    + " CAST(from_tz((r.priority) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as priority,"
                    + "CAST(from_tz((r.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
                    + " CAST(from_tz((r.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endDate,"
                    + "r.approvalRequired as approvalRequired, "
                    + " r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
                    + " r.reportStatus as reportStatus,r.created_by as created_by,"
                    + "CAST(from_tz((r.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on,"
                    + "r.last_updated_by as last_updated_by, "
                    + " CAST(from_tz((r.last_updated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as last_updated_on,"
                    + "r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
                    + " r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
                    + " r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
                    + " r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
                    + " r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
                    + " r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
                    + " r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
                    + " r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
                    + " r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
                    + " r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
                    + " r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
                    + " r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc, "
                    + " r.email_bcc as email_bcc,r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
                    + "r.email_bcc_tousers as email_bcc_tousers,r.email_bcc_toroles as email_bcc_toroles,"
                    + "r.exportReport as exportReport,r.inlineReport as inlineReport,r.nbid as nbid from " 
                    + tablePrefix +"ai_request r "
                    + "where r.userName= (case when 'ALL'=:userName then r.userName else :userName end) and r.recurringId=(CASE WHEN :recurringId > 0 THEN :recurringId ELSE r.recurringId END)"
			        + " and CASE WHEN :startDate IS NULL AND :endDate IS NULL THEN 1 WHEN :startDate IS NULL AND :endDate IS NOT NULL AND r.startDate <:endDate"
                    + " THEN 1 WHEN :startDate IS NOT NULL AND :endDate IS NULL AND r.startDate >:startDate THEN 1 WHEN :startDate IS NOT NULL"
			        + " AND :endDate IS NOT NULL AND (r.startDate BETWEEN :startDate and :endDate) THEN 1 ELSE 0 END = 1 ";
			// jdbcTemplate.query returns an empty list when nothing matches, so the result is null
			// only if the query is never reached.
			r = this.jdbcTemplate.query(this.sql, this.params, new BeanPropertyRowMapper<Request>(Request.class));
		}
		catch (EmptyResultDataAccessException  ex)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					ex.getMessage(), ex);
		}
		return r;
	}

	/**
	 * Returns every request in the given groupId with converted timestamps. The query filters on
	 * groupId alone and applies no condition on status.
	 */
	@Override
	public List<Request> findRequestsByStatus(String groupId, String timeZone)
	{
		this.params.clear();
		this.params.put("groupId", groupId);
		this.params.put("timezone",timeZone);
		List<Request> r=null;
		try
		{
			// The column list and time conversion are the same as findRequestById. Only the WHERE
			// clause differs.
			this.sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,"
					+ "r.status as status, "
					+ " CAST(from_tz((r.priority) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as priority,"
					+ "CAST(from_tz((r.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
					+ " CAST(from_tz((r.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endDate,"
					+ "r.approvalRequired as approvalRequired, "
					+ " r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
					+ " r.reportStatus as reportStatus,r.created_by as created_by,"
					+ "CAST(from_tz((r.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on,"
					+ "r.last_updated_by as last_updated_by, "
					+ " CAST(from_tz((r.last_updated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as last_updated_on,"
					+ "r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
					+ " r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
					+ " r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
					+ " r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
					+ " r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
					+ " r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
					+ " r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
					+ " r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
					+ " r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
					+ " r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
					+ " r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
					+ " r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc, "
					+ " r.email_bcc as email_bcc,r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
					+ "r.email_bcc_tousers as email_bcc_tousers,r.email_bcc_toroles as email_bcc_toroles,"
					+ "r.exportReport as exportReport,r.inlineReport as inlineReport,r.nbid as nbid  from " + tablePrefix
					+ "ai_request r where groupId=:groupId";
			r = jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return r;
	}

	/**
	 * Lists recurring requests, each joined to the request it points at, adding that request's
	 * status and output_id as the last run and its collected task errors as lastRunError. Passing
	 * 'ALL' as userName returns every owner's rows.
	 */
	@Override
	public List<RecurringRequest> findRecurringRequestsByUser(String userName, String timeZone)
	{
		this.params.clear();
		this.params.put("userName", userName);
		this.params.put("timezone",timeZone);
		List<RecurringRequest> rec=null;
		try
		{
			// The CTE makes one row for each recurring request. Its left join gathers task
			// errorLog values only while the linked request's status is not 'COMPLETED', and
			// listagg joins them with ", ". Example: two failed tasks with logs "a" and "b" yield
			// "a, b". A completed request, or one with no logged errors, gives a null
			// lastRunError. A recurring request whose requestId matches no request is dropped by
			// the inner join.
			this.sql = "with reccuring as (select rec.id,listagg(t.errorLog, ', ') within group (order by 1) as lastRunError from " 
			        +this.tablePrefix 
			        +"ai_recurring_request rec  join "
			        +this.tablePrefix
			        +"ai_request r on rec.requestId=r.id  left join "
			        +this.tablePrefix
			        +"ai_request_task t on t.requestId=rec.requestId and r.status <> 'COMPLETED' and t.errorLog is not null  group by rec.id) "
					+ " select rec.id as id,rec.requestId as requestId,rec.userName as userName,rec.description as description, rec.schedulePattern as schedulePattern, "
					+ " CAST(from_tz((rec.scheduleTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as scheduleTime, "
					+ " CAST(from_tz((rec.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
					+ " CAST(from_tz((rec.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP)as endDate, rec.status as status, "
					+ " CAST(from_tz((rec.nextRuntime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as nextRuntime, "
					+ " CAST(from_tz((rec.lastRunTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastRunTime,r.status as lastRunStatus,r.output_id as lastRunOutputId,"
					+ "rc.lastRunError "
					+ " ,r.status as lastRunStatus,r.output_id as lastRunOutputId,rc.lastRunError "
					+ " from " + this.tablePrefix + "ai_recurring_request rec "
					+ " join reccuring rc on rc.id=rec.id "
					+ " join " + tablePrefix + "ai_request r on r.id=rec.requestId "
					+ " and rec.userName= (case when 'ALL'=:userName then rec.userName else :userName end)";
			// Each aliased column is copied into the RecurringRequest property with the same name.
			rec = this.jdbcTemplate.query(this.sql, this.params,
					new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
		}
		catch (EmptyResultDataAccessException  ex)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					ex.getMessage(), ex);
		}
		return rec;
	}

	/**
	 * Loads one recurring request by id, with scheduleTime, startDate, endDate, nextRuntime and
	 * lastRunTime converted into timeZone. Unlike the list query, no last-run fields are joined
	 * in. Returns null when the id is absent.
	 */
	@Override
	public RecurringRequest findRecurringRequest(int id, String timeZone)
	{
		this.params.clear();
		this.params.put("id", id);
		this.params.put("timezone",timeZone);
		RecurringRequest r=null;
		try
		{
			this.sql = "select rec.id as id,rec.requestId as requestId,rec.userName as userName,rec.description as description, rec.schedulePattern as schedulePattern, "
					+ " CAST(from_tz((rec.scheduleTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as scheduleTime, "
					+ " CAST(from_tz((rec.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
					+ " CAST(from_tz((rec.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP)as endDate, rec.status as status, "
					+ " CAST(from_tz((rec.nextRuntime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as nextRuntime, "
					+ " CAST(from_tz((rec.lastRunTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastRunTime from "
					+ tablePrefix + "ai_recurring_request rec where id=:id ";
			r = jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
	
		return r;
	}
	
	/**
	 * Returns the finished run of a recurring request: the request with the highest id among those
	 * with the given recurringId and a status of COMPLETED or SATISFIED.
	 */
	@Override
	public Request findLatestRequest(int recurringId, String timeZone)
	{
		Request r=null;
		try
		{
			params.clear();
			params.put("recurringId", recurringId);
			params.put("timezone",timeZone);
			// When no request qualifies, the subquery's max(id) is null and id = null matches
			// nothing. queryForObject then throws the empty-result exception, which is logged
			// below, and the method returns null.
			sql = "select r.id as id,r.groupId as groupId,r.onSuccessNextJobId as onSuccessNextJobId,r.onFailNextJobId as onFailNextJobId,r.frequency as frequency,"
                    + "r.status as status, "
                    + " CAST(from_tz((r.priority) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as priority,"
                    + "CAST(from_tz((r.startDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startDate, "
                    + " CAST(from_tz((r.endDate) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endDate,"
                    + "r.approvalRequired as approvalRequired, "
                    + " r.groupApprovalRequired as groupApprovalRequired,r.userName as userName,r.privilegeTemplateId as privilegeTemplateId, "
                    + " r.reportStatus as reportStatus,r.created_by as created_by,"
			        + "CAST(from_tz((r.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on,"
                    + "r.last_updated_by as last_updated_by, "
                    + " CAST(from_tz((r.last_updated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as last_updated_on,"
                    + "r.fileId as fileId,r.output_path as output_path,r.output_name as output_name, "
                    + " r.output_format as output_format,r.output_id as output_id,r.delivery_path as delivery_path,r.email_address as email_address, "
                    + " r.email_required as email_required,r.email_toUsers as email_toUsers,r.email_toRoles as email_toRoles,r.no_of_try_runReport as no_of_try_runReport, "
                    + " r.no_of_try_approval as no_of_try_approval,r.no_of_try_groupApproval as no_of_try_groupApproval,r.no_of_try_email as no_of_try_email, "
                    + " r.try_frequency_runReport as try_frequency_runReport,r.try_frequency_approval as try_frequency_approval,r.try_frequency_groupApproval as try_frequency_groupApproval, "
                    + " r.try_frequency_email as try_frequency_email,r.servedBy as servedBy,r.groupRunType as groupRunType,r.groupExecution as groupExecution, "
                    + " r.sched_pattern as sched_pattern,r.approvalTo_id as approvalTo_id,r.approvalTo_entity as approvalTo_entity,r.groupApprovalTo_id as groupApprovalTo_id, "
                    + " r.groupApprovalTo_entity as groupApprovalTo_entity,r.approvedBy as approvedBy,r.groupApprovedBy as groupApprovedBy, "
                    + " r.approvalNotificationId as approvalNotificationId,r.grpApprovalNotificationId as grpApprovalNotificationId,r.groupName as groupName, "
                    + " r.reportEndUser as reportEndUser,r.requestFor as requestFor,r.output_privileges as output_privileges,r.output_visibility as output_visibility, "
                    + " r.output_suffix as output_suffix,r.email_templateId as email_templateId,r.recurringId as recurringId,r.nextCreated as nextCreated,r.email_cc as email_cc, "
                    + " r.email_required_cc as email_required_cc,r.email_required_bcc as email_required_bcc, "
                    + " r.email_bcc as email_bcc,r.email_cc_tousers as email_cc_tousers,r.email_cc_toroles as email_cc_toroles ,"
                    + "r.email_bcc_tousers as email_bcc_tousers,r.email_bcc_toroles as email_bcc_toroles,"
                    + "r.exportReport as exportReport,r.inlineReport as inlineReport,r.nbid as nbid  from " + tablePrefix
			        + "ai_request r where id=(select max(id) from " + tablePrefix + "ai_request where recurringId=:recurringId and status in ('COMPLETED', 'SATISFIED'))";
			r = jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		}
		catch (EmptyResultDataAccessException e)
		{
			// This lookup is logged under the SYSTEM category, while the other methods here log
			// under DATABASE.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return r;
	}

	/**
	 * Returns the largest groupId read as a number, or 0 when the table has no rows. Example:
	 * groupIds '3', '12' and '7' give 12. The value is not a count of rows.
	 */
	@Override
	public int countRequests()
	{
		int requests=0;
		try
		{
			// TO_NUMBER is applied to every groupId. One non-numeric value makes Oracle raise a
			// conversion error, which the catch below does not handle.
			this.sql = "select coalesce(MAX(TO_NUMBER(groupId)),0) from " + tablePrefix + "ai_request";
			// The query has no placeholders, so whatever params still holds from earlier calls is
			// ignored.
			requests = this.jdbcTemplate.queryForObject(this.sql, this.params, Integer.class);
		}
		catch (EmptyResultDataAccessException  e)
		{
			requests = 0;
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return requests;
	}

	/**
	 * Lists request tasks for one user, or for all users when userName is 'ALL', with startTime
	 * and endTime converted into timeZone.
	 */
	@Override
	public List<RequestTaskBean> findRequestTasksByUser(String userName, String timeZone)
	{
		this.params.clear();
		this.params.put("userName", userName);
		this.params.put("timezone",timeZone);
		List<RequestTaskBean> tasks=null;
		try
		{
			this.sql = "Select t.id as id, t.requestId as requestId,t.name as name,t.status as status,t.comments as comments,"
					+ "t.userName as userName,t.trial as trial ,"
					+ "CAST(from_tz((t.startTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startTime,"
					+ "CAST(from_tz((t.endTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endTime, "
					+ "t.errorLog as errorLog from " + tablePrefix
					+ "ai_request_task t where t.userName=(case when 'ALL'=:userName then t.userName else :userName end)";
			tasks = this.jdbcTemplate.query(this.sql, this.params, new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return tasks;
	}

	/**
	 * Loads the tasks that belong to the given request ids, with converted times. Oracle rejects
	 * an IN list with more than 1000 entries, so longer id lists are split into several IN lists
	 * joined by OR. That path empties the caller's requestIds list.
	 */
	@Override
	public List<RequestTaskBean> findRequestTasksByIds(List<Integer> requestIds, String timeZone)
	{
		this.params.clear();
		this.params.put("timezone",timeZone);
		List<RequestTaskBean> tasks=null;
		try
		{
			// i numbers the placeholders: requestIds1, requestIds2, and so on.
			int i=1;
			StringBuilder builder=null;
			this.sql = "select t.id as id, t.requestId as requestId,t.name as name,t.status as status,t.comments as comments,"
					+ "t.userName as userName,t.trial as trial ,"
					+ "CAST(from_tz((t.startTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as startTime,"
					+ "CAST(from_tz((t.endTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as endTime, "
					+ "t.errorLog as errorLog from " + tablePrefix + "ai_request_task t where ";
			// split the ids into IN lists of at most 1000 entries, consuming the given list
			if(requestIds.size()>1000)
			{
				while(requestIds.size()!=0)
				{
					// Example: 2500 ids bind requestIds1 and requestIds2 with 1000 each and
					// requestIds3 with 500. The chunk is copied into a new ArrayList because
					// subList is a view, and clearing it two lines later would otherwise also
					// empty the bound value.
					this.params.put("requestIds"+i, new ArrayList<Integer>(requestIds.subList(0, (requestIds.size()>1000)?1000:requestIds.size())));
					if(builder!=null)
					{
						builder.append(" or t.requestId in (:requestIds"+i+")");
					}
					else
					{
						builder=new StringBuilder(" t.requestId in (:requestIds"+i+")");
					}					
					// Removing the chunk just bound shifts the next ids to the front, and the loop
					// ends once the list is empty.
					requestIds.subList(0, (requestIds.size()>1000)?1000:requestIds.size()).clear();
					i++;					
				}
			}
			else
			{
				// With 1000 ids or fewer, the caller's list is bound directly and left unchanged.
				this.params.put("requestIds", requestIds);
				builder=new StringBuilder("t.requestId in (:requestIds)");
			}
			// builder holds only the IN conditions and is appended after the trailing "where " of
			// the base query.
			tasks = this.jdbcTemplate.query(this.sql + builder, this.params, new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return tasks;
	}

	/**
	 * Sets groupApprovedBy, grpApprovalNotificationId and no_of_try_groupApproval on every request
	 * in :groupId, taking all four values from mapParameters. Returns the number of rows changed.
	 */
	@Override
	public int updateRequestFields(Map<String, Object> mapParameters)
	{
		int updated=0;
		try
		{
			this.sql = "update " + this.tablePrefix + "ai_request "
					+ "set groupApprovedBy=:groupApprovedBy,grpApprovalNotificationId=:grpApprovalNotificationId,no_of_try_groupApproval=:no_of_try_groupApproval";
			this.sql += " where groupId=:groupId";
			updated = this.jdbcTemplate.update(this.sql, mapParameters);
		}
		catch (EmptyResultDataAccessException  e)
		{
			updated = 0;
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					e.getMessage(), e);
		}
		return updated;
	}
	
	/**
	 * Returns the ids of ai_request rows in the given group that pass the approvedBy check. The
	 * requestId argument is bound as groupId, and the result is request ids, not task ids.
	 */
	@Override
	public List<Integer> findRequestTaskIds(int requestId)
	{
		List<Integer> taskids=null;
		this.params.clear();
		this.params.put("groupId", requestId);
		try
		{
			this.sql = "select id from " + this.tablePrefix + "ai_request where groupId=:groupId and NULLIF(approvedBy, '') IS NOT NULL";
			taskids = this.jdbcTemplate.queryForList(this.sql, this.params, Integer.class);
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return taskids;
	}


	/**
	 * Returns the highest request id within the given group, or 0 when the group has no rows.
	 * COALESCE turns the null MAX of an empty group into 0. The value is an id, not a count of
	 * rows.
	 */
	@Override
	public int countPendingTasks(int requestId)
	{
		int count=0;
		this.params.clear();
		this.params.put("groupId", requestId);
		try
		{
			this.sql = "select COALESCE(MAX(id),0) from " + this.tablePrefix + "ai_request where groupId=:groupId";
			count = this.jdbcTemplate.queryForObject(this.sql, this.params, Integer.class);
		}
		catch (EmptyResultDataAccessException  e)
		{
			count=0;
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Returns the ids of requests in group requestId whose status equals the given status. Returns
	 * an empty list when none match.
	 */
	@Override
	public List<Integer> findRequestIdsByUser(String status, int requestId)
	{
		List<Integer> requestIds=null;
		this.params.clear();
		this.params.put("status", status);
		this.params.put("groupId", requestId);
		try
		{
			this.sql = "select id from " + this.tablePrefix + "ai_request where status=:status and groupId=:groupId";
			requestIds = this.jdbcTemplate.queryForList(this.sql, this.params, Integer.class);
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return requestIds;
	}

	/**
	 * Returns the ids of every request created with the given recurring id. Oracle folds unquoted
	 * names to upper case, so recurringid names the same column as recurringId elsewhere.
	 */
	@Override
	public List<Integer> findRequestIdsByRecurring(int requestId)
	{
		List<Integer> requestIds=null;
		this.params.clear();
		this.params.put("recurringid", requestId);
		try
		{
			this.sql = "select id from " + this.tablePrefix + "ai_request where recurringid=:recurringid";
			requestIds = this.jdbcTemplate.queryForList(this.sql, this.params, Integer.class);
		}
		catch (EmptyResultDataAccessException  e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return requestIds;
	}

	/**
	 * Saves an existing request by updating the row whose id is req.getId(). It does not insert a
	 * new row. The result is 1 when that row exists and 0 otherwise.
	 */
	@Override
	public int insertRequest(Request req)
	{
		int requestUpdcount=0;
		// params is not cleared here. Every placeholder in the statement is bound below, so
		// leftover keys from earlier calls are ignored.
		this.params.put("status", req.getStatus());
		this.params.put("endDate", req.getEndDate());
		this.params.put("startDate", req.getStartDate());
		this.params.put("last_updated_by", req.getLast_updated_by());
		this.params.put("last_updated_on", req.getLast_updated_on());
		this.params.put("priority", req.getPriority());
		this.params.put("reportStatus", req.getReportStatus());
		this.params.put("id", req.getId());
		this.params.put("output_id", req.getOutput_id());
		this.params.put("approvedBy", req.getApprovedBy());
		this.params.put("groupApprovedBy", req.getGroupApprovedBy());
		this.params.put("approvalNotificationId", req.getApprovalNotificationId());
		this.params.put("grpApprovalNotificationId", req.getGrpApprovalNotificationId());
		this.params.put("no_of_try_runReport", req.getNo_of_try_runReport());
		this.params.put("no_of_try_approval", req.getNo_of_try_approval());
		this.params.put("no_of_try_groupApproval", req.getNo_of_try_groupApproval());
		this.params.put("no_of_try_email", req.getNo_of_try_email());
		this.params.put("groupId", req.getGroupId());
		this.params.put("output_suffix", req.getOutput_suffix());
		this.params.put("recurringId", req.getRecurringId());
		this.params.put("nextCreated", req.getNextCreated());
		this.params.put("nbid", req.getNbid());
		try
		{
			// Dates are written exactly as the Request holds them, with no time zone conversion.
			// Fields not listed, such as output paths and email settings, keep their stored
			// values.
			sql = "update " + tablePrefix + "ai_request set status =:status,"
			+ "startDate=:startDate,endDate=:endDate,last_updated_by=:last_updated_by "
			+ ",last_updated_on =:last_updated_on,priority =:priority, reportStatus=:reportStatus,output_id=:output_id,nbid=:nbid,approvedBy=:approvedBy,"
			+ "groupApprovedBy=:groupApprovedBy,approvalNotificationId=:approvalNotificationId,grpApprovalNotificationId=:grpApprovalNotificationId,no_of_try_email=:no_of_try_email,"
			+ "no_of_try_runReport=:no_of_try_runReport, no_of_try_approval=:no_of_try_approval,no_of_try_groupApproval=:no_of_try_groupApproval,groupId=:groupId,output_suffix=:output_suffix,"
			+ "recurringId=:recurringId,nextCreated=:nextCreated  where id=:id";
			// The return value is the row count from update. A missing id yields 0 without
			// throwing.
			requestUpdcount=this.jdbcTemplate.update(this.sql,this.params);
		}
		catch (EmptyResultDataAccessException  e)
		{
			requestUpdcount=0;		
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		} 
		
		return requestUpdcount;
	}

	/**
	 * Lists every row mapping of one lov with its latest report run, if there is one. Each result
	 * is a map keyed by the quoted aliases, whose case Oracle keeps as written. The user argument
	 * is not used by the query.
	 */
	@Override
	public List<Map<String, Object>> findRequestHistory( int lovId, String user, String timeZone )
	{
		try
		{
			// Left joins keep mapping rows that have no report run, no request or no file entry,
			// and their joined columns come back null. Both run times are converted into timeZone
			// and formatted as 'yyyy-mm-dd hh24:mi:ss' strings. Oracle sorts nulls first under
			// DESC, so rows without a run come before the latest runs.
			sql = "SELECT am.id as \"id\",alm.id as \"almId\",alm.lovId as \"lovId\",alm.mapId as \"mapId\",aff.name as \"name\",alm.rowNo as \"rowNo\",am.previousRunId as \"previousRunId\",to_char(CAST(from_tz((am.previousRunTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"previousRunTime\",am.currentRunId as \"currentRunId\",to_char(CAST(from_tz((am.currentRunTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"currentRunTime\",am.owner as \"owner\",alm.comments as \"comments\",ar.status as \"status\",ar.output_name as \"output_name\",ar.output_path as \"output_path\",ar.output_format as \"output_format\",ar.fileId as \"fileId\" FROM "+tablePrefix+"ai_lovrow_mapping alm left join "+tablePrefix+"ai_report_management am on alm.lovId = am.lovId and alm.mapId=am.lovMappingId and alm.rowNo=am.lovRowId left join "+tablePrefix+"ai_request ar on am.currentRunId=ar.id left join "+tablePrefix+"ai_fileandfolder aff on aff.id = alm.mapId where alm.lovId =:lovId order by am.currentRunTime Desc";
			// This query uses its own MapSqlParameterSource instead of the shared params map.
			// queryForList returns an empty list when nothing matches.
			return  jdbcTemplate.queryForList(sql, new MapSqlParameterSource("lovId", lovId).addValue("timezone", timeZone));
		}
		catch(EmptyResultDataAccessException ex)
		{
			AppLogger.log( AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,ex.getMessage(), ex );
		}
		return null;
	}

	/**
	 * Fetches the report-management row with the highest id for one lov mapping row and owner, as
	 * a column-to-value map. The params argument hides the inherited field, and it must contain
	 * lovId, lovMappingId, lovRowId and owner.
	 */
	@Override
	public Map<String, Object> findRequestDetails( Map<String, Object> params, String user )
	{
		try
		{
			// Sorting in the inner query happens before the outer ROWNUM filter, so rownum 1 is
			// the highest id among the matches.
			sql = "select * from(select * from "+tablePrefix+"ai_report_management where lovId =:lovId and lovMappingId =:lovMappingId and lovRowId =:lovRowId and owner =:owner order by id Desc) where ROWNUM = 1";
			// queryForMap throws the empty-result exception when no row matches. That exception is
			// caught, and the method returns null. The map's keys are the table's column names as
			// Oracle reports them.
			return  jdbcTemplate.queryForMap(sql, params);
		}
		catch(EmptyResultDataAccessException ex)
		{
			AppLogger.log( AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,ex.getMessage(), ex );
		}
		return null;
	}
}
