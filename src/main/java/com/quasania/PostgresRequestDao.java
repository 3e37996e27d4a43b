/*
 * Reads and updates request, recurring-request, task and report-history rows through Spring's
 * named-parameter JDBC template, replacing the parent DAO's statements. Timestamp columns sit in
 * constant column lists, each wrapped by tz so rows come back in the caller's zone offset, which
 * means every query using those lists must bind :timezone. Most methods clear the inherited params
 * map, fill it, store the statement in the inherited sql field and run it, mapping rows onto beans
 * by property name or returning raw maps. Single-row lookups turn an empty result into a logged
 * null.
 */
package com.quasania;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The request statements of MySqlRequestDao in PostgreSQL's form. Those that run unchanged on
 * PostgreSQL are inherited; the ones here replace CONVERT_TZ with the time-zone shift of the other
 * PostgreSQL DAOs, the multi-table UPDATE with UPDATE ... FROM, GROUP_CONCAT with string_agg and
 * date_format with to_char. Labels read from maps are quoted, as PostgreSQL folds the others.
 */
public class PostgresRequestDao extends MySqlRequestDao {

	/** col shifted from the database's zone into :timezone, unless that is 'SYSTEM'. */
	static String tz(String col) {
		// The inner timezone call reads the stored value as wall time in the session zone, and the
		// outer one converts that instant to the offset in :timezone, so the parameter must cast
		// to interval, for example '+05:30'. A stored 10:00 with session zone UTC and '+05:30'
		// comes back as 15:30.
		return "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE')," + col
				+ ")) else " + col + " END)";
	}

	/**
	 * Column names match Request properties so BeanPropertyRowMapper can fill them; each shifted
	 * column needs an alias to keep its plain name. A timestamp column added here should also go
	 * through tz.
	 */
	private static final String REQUEST_COLUMNS = "r.id,r.groupId,r.onSuccessNextJobId,r.onFailNextJobId,r.frequency,r.status,"
			+ tz("r.priority") + " as priority," + tz("r.startDate") + " as startDate," + tz("r.endDate") + " as endDate,"
			+ tz("r.created_on") + " as created_on," + tz("r.last_updated_on") + " as last_updated_on,"
			+ "r.approvalRequired,r.groupApprovalRequired,r.userName,r.privilegeTemplateId,r.reportStatus,r.created_by,r.last_updated_by,"
			+ "r.fileId,r.output_path,r.output_name,r.output_format,r.output_id,r.delivery_path,r.email_address,r.email_required,"
			+ "r.email_toUsers,r.email_toRoles,r.no_of_try_runReport,r.no_of_try_approval,r.no_of_try_groupApproval,r.no_of_try_email,"
			+ "r.try_frequency_runReport,r.try_frequency_approval,r.try_frequency_groupApproval,r.try_frequency_email,r.servedBy,"
			+ "r.groupRunType,r.groupExecution,r.sched_pattern,r.approvalTo_id,r.approvalTo_entity,r.groupApprovalTo_id,"
			+ "r.groupApprovalTo_entity,r.approvedBy,r.groupApprovedBy,r.approvalNotificationId,r.grpApprovalNotificationId,r.groupName,"
			+ "r.reportEndUser,r.requestFor,r.output_privileges,r.output_visibility,r.output_suffix,r.email_templateId,r.recurringId,"
			+ "r.nextCreated,r.email_cc,r.email_required_cc,r.email_required_bcc,r.email_bcc,r.email_cc_tousers,r.email_cc_toroles,"
			+ "r.email_bcc_tousers,r.email_bcc_toroles,r.exportReport,r.inlineReport,r.nbid ";

	// scheduleTime is a time of day: it is shifted on today's date.
	private static final String RECURRING_COLUMNS = "rec.id,rec.requestId,rec.userName,rec.description,rec.schedulePattern,"
			+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),current_date+rec.scheduleTime))::time"
			+ " else rec.scheduleTime END) as scheduleTime," + tz("rec.startDate") + " as startDate," + tz("rec.endDate") + " as endDate,"
			+ "rec.status," + tz("rec.nextRuntime") + " as nextRuntime," + tz("rec.lastRunTime") + " as lastRunTime ";

	/**
	 * Columns for RequestTaskBean; only the start and end times are shifted, aliased back to their
	 * property names.
	 */
	private static final String TASK_COLUMNS = "t.id,t.requestId,t.name,t.status,t.comments,t.userName,t.trial,"
			+ tz("t.startTime") + " as startTime," + tz("t.endTime") + " as endTime,t.errorLog ";

	/**
	 * Shared by the lookups that return one Request: where is appended after "where" and may carry
	 * order or limit clauses. It must match at most one row, because queryForObject raises on zero
	 * rows, caught here, and on several, which is not caught.
	 */
	private Request oneRequest(String where, Object id, String TimeZone) {
		params.clear();
		params.put("id", id);
		params.put("timezone", TimeZone);
		try {
			sql = "select " + REQUEST_COLUMNS + "from " + tablePrefix + "ai_request r where " + where;
			return jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
		} catch (EmptyResultDataAccessException e) {
			// An id with no row is logged at error level and returned as null, so callers must
			// check for null.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int updateRequestTaskFields(Map<String, Object> params) {
		// Binds the caller's map, not the shared params, so that map needs status, comments,
		// trial, startTime, endTime, errorLog, name and groupId. The FROM join limits the update
		// to tasks named :name whose request is in group :groupId; times are written as given,
		// unshifted. Returns the rows changed, 0 when none match.
		sql = "update " + tablePrefix + "ai_request_task task set status=:status,comments=:comments,trial=:trial,startTime=:startTime,"
				+ "endTime=:endTime,errorLog=:errorLog from " + tablePrefix + "ai_request request "
				+ "where request.id=task.requestId and task.name=:name and request.groupId=:groupId";
		return jdbcTemplate.update(sql, params);
	}

	@Override
	public Request findRequestById(int id, String TimeZone) {
		return oneRequest("r.id=:id", id, TimeZone);
	}

	@Override
	public Request findOwnedRequest(int id, String TimeZone) {
		// Newest request created for this recurring id, by highest request id; limit 1 keeps
		// queryForObject to one row.
		return oneRequest("r.recurringId=:id order by r.id desc limit 1", id, TimeZone);
	}

	@Override
	public Request findLatestRequest(int recurringId, String TimeZone) {
		// Highest id among COMPLETED runs; when there are none, max yields null, r.id=null matches
		// nothing and the method returns null.
		return oneRequest("r.id=(select max(id) from " + tablePrefix + "ai_request where recurringId=:id and status='COMPLETED')",
				recurringId, TimeZone);
	}

	@Override
	public List<Request> findRequestsByPeriod(String userName, Date startDate, Date endDate, int recurringId, String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("recurringId", recurringId);
		params.put("timezone", TimeZone);
		// 'ALL' drops the user filter, a null start or end date drops that bound, and a
		// recurringId of 0 or less drops the recurring filter. The casts give null date parameters
		// a type PostgreSQL can resolve. Bounds compare against the stored, unshifted startDate,
		// and the self-comparisons still exclude rows whose column is null.
		sql = "select " + REQUEST_COLUMNS + "from " + tablePrefix
				+ "ai_request r where r.userName= (case when 'ALL'=:userName then r.userName else :userName end)"
				+ " and r.startDate >=COALESCE(cast(:startDate as timestamp),r.startDate) and r.startDate <=COALESCE(cast(:endDate as timestamp),r.startDate) "
				+ "and r.recurringId=(case when :recurringId >0 then :recurringId else r.recurringId end)";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
	}

	@Override
	public List<Request> findRequestsByStatus(String groupId, String TimeZone) {
		params.clear();
		params.put("groupId", groupId);
		params.put("timezone", TimeZone);
		// Every request of one group; groupId arrives as text and is cast in SQL, so a non-numeric
		// value fails in the database.
		sql = "select " + REQUEST_COLUMNS + "from " + tablePrefix + "ai_request r where groupId=cast(:groupId as integer)";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
	}

	@Override
	public List<RecurringRequest> findRecurringRequestsByUser(String userName, String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("timezone", TimeZone);
		// One row per recurring request, joined to the request named by rec.requestId, whose
		// status and output id become the last-run fields. The left join pulls task error logs
		// only while that request is not COMPLETED; string_agg joins the distinct logs with ';'
		// and gives null when there are none.
		sql = "select " + RECURRING_COLUMNS + ",r.status as lastRunStatus,r.output_id as lastRunOutputId,"
				+ "string_agg(distinct t.errorLog,';') as lastRunError from " + tablePrefix + "ai_recurring_request rec join "
				+ tablePrefix + "ai_request r on r.id=rec.requestId and rec.userName= (case when 'ALL'=:userName then rec.userName else :userName end)"
				+ " left join " + tablePrefix + "ai_request_task t on t.requestId=rec.requestId and r.status <> 'COMPLETED' and t.errorLog is not null"
				+ " group by rec.id,r.status,r.output_id";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
	}

	@Override
	public RecurringRequest findRecurringRequest(int id, String TimeZone) {
		params.clear();
		params.put("id", id);
		params.put("timezone", TimeZone);
		try {
			// Same lookup pattern as oneRequest, mapped to RecurringRequest; an unknown id gives
			// null.
			sql = "select " + RECURRING_COLUMNS + "from " + tablePrefix + "ai_recurring_request rec where rec.id=:id";
			return jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int countRequests() {
		// Returns the highest groupId compared as a number, or 0 on an empty table, not a row
		// count: groups '3' and '12' give 12, where a text max would give '3'. The statement has
		// no parameters, so leftover params entries are ignored.
		sql = "select coalesce(MAX(CAST(groupId AS bigint)),0) from " + tablePrefix + "ai_request";
		return jdbcTemplate.queryForObject(sql, params, Integer.class);
	}

	@Override
	public List<RequestTaskBean> findRequestTasksByUser(String userName, String TimeZone) {
		params.clear();
		params.put("userName", userName);
		params.put("timezone", TimeZone);
		// With 'ALL', every task with a non-null userName is returned.
		sql = "select " + TASK_COLUMNS + "from " + tablePrefix
				+ "ai_request_task t where t.userName=(case when 'ALL'=:userName then t.userName else :userName end)";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
	}

	@Override
	public List<RequestTaskBean> findRequestTasksByIds(List<Integer> requestIds, String TimeZone) {
		params.clear();
		params.put("requestIds", requestIds);
		params.put("timezone", TimeZone);
		// Spring expands the list into one placeholder per id; an empty list yields "in ()", which
		// PostgreSQL rejects, so callers need at least one id.
		sql = "select " + TASK_COLUMNS + "from " + tablePrefix + "ai_request_task t where t.requestId in (:requestIds)";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
	}

	@Override
	public List<Map<String, Object>> findRequestHistory(int lovId, String searchValue, String TimeZone) {
		// One row per row mapping of lovId, left-joined to its report-management record, that
		// record's current request and the mapped file entry, so mappings never run still appear
		// with nulls. Quoted aliases keep camelCase keys in the maps. Times are shifted, then
		// formatted as text; ordering uses the stored current run time, newest first, never-run
		// rows last.
		sql = "SELECT am.id,alm.id as \"almId\",alm.lovId as \"lovId\",alm.mapId as \"mapId\",aff.name,alm.rowNo as \"rowNo\","
				+ "am.previousRunId as \"previousRunId\",to_char(" + tz("am.previousRunTime") + ",'YYYY-MM-DD HH24:MI:SS') as \"previousRunTime\","
				+ "am.currentRunId as \"currentRunId\",to_char(" + tz("am.currentRunTime") + ",'YYYY-MM-DD HH24:MI:SS') as \"currentRunTime\","
				+ "am.owner,alm.comments,ar.status,ar.output_name,ar.output_path,ar.output_format,ar.fileId as \"fileId\""
				+ " FROM " + tablePrefix + "ai_lovrow_mapping alm"
				+ " left join " + tablePrefix + "ai_report_management am on alm.lovId = am.lovId and alm.mapId=am.lovMappingId and alm.rowNo=am.lovRowId"
				+ " left join " + tablePrefix + "ai_request ar on am.currentRunId=ar.id"
				+ " left join " + tablePrefix + "ai_fileandfolder aff on aff.id = alm.mapId"
				+ " where alm.lovId =:lovId order by am.currentRunTime desc nulls last";
		return jdbcTemplate.queryForList(sql, new MapSqlParameterSource("lovId", lovId).addValue("timezone", TimeZone));
	}

	@Override
	public Map<String, Object> findRequestDetails(Map<String, Object> map, String owner) {
		try {
			// Every named value, :owner included, is read from map, which must hold lovId,
			// lovMappingId, lovRowId and owner. Returns the newest record by id with times as
			// stored, unshifted, or null when nothing matches.
			sql = "select id,lovId as \"lovId\",lovMappingId as \"lovMappingId\",lovRowId as \"lovRowId\",name,previousRunId as \"previousRunId\","
					+ "previousRunTime as \"previousRunTime\",currentRunId as \"currentRunId\",currentRunTime as \"currentRunTime\",owner,comments from "
					+ tablePrefix + "ai_report_management where lovId =:lovId and lovMappingId =:lovMappingId and lovRowId =:lovRowId and owner =:owner order by id desc limit 1";
			return jdbcTemplate.queryForMap(sql, map);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}
}
