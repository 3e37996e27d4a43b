/*
 * Stores and reads scheduled requests, their parameters and tasks, recurring schedules, events
 * with their request links and mail lists, and report-management rows, all through Spring JDBC
 * over tables whose names can carry a prefix. initialize must run first, because it picks the
 * table prefix and builds the NamedParameterJdbcTemplate and the prepared SimpleJdbcInsert objects
 * the other methods use. Inserts return the generated id column. Queries, updates and deletes
 * build their statement in the shared sql field and bind values by name, many through one shared
 * params map that most of them clear and refill. Several methods either move every row of one user
 * to another or delete that user's rows, across ai_request, ai_recurring_request, ai_request_task
 * and ai_event. Where a lookup finds no row, the caught EmptyResultDataAccessException gives null
 * or 0 instead of an exception.
 */
package com.quasania;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class AiRequestDao implements RequestRepository {

	/**
	 * Named-parameter template built from the data source in initialize. It is null until then, so
	 * every query, update and delete here needs initialize to have run.
	 */
	NamedParameterJdbcTemplate jdbcTemplate;
	/**
	 * Shared binding map reused across calls. Each :name in the statement text is looked up in it,
	 * so the keys put before a query or update must match those names exactly.
	 */
	Map<String, Object> params = new HashMap<>();
	/**
	 * Prepared inserts, one per table, each told that id is generated so executeAndReturnKey can
	 * return the new row's id. Columns are filled from bean properties or map keys of the same
	 * name.
	 */
	SimpleJdbcInsert requestInsert, requestParameterInsert, recurringRequestInsert, requestTaskInsert,
			reportManagementInsert;
	/**
	 * Holds the last statement text built. Each method overwrites it before running, so it carries
	 * no meaning between calls.
	 */
	String sql;
	/**
	 * Reused batch array, sized per call to the input list so that slot i holds the values for
	 * element i.
	 */
	SqlParameterSource[] batchParams;
	BeanPropertySqlParameterSource batchParam;
	/**
	 * Kept so that event, link and mail inserts can build a SimpleJdbcInsert on demand for tables
	 * that initialize does not prepare.
	 */
	DataSource dataSource = null;
	String schemaPrefix = null;
	/**
	 * Empty for the default, otherwise the given table name plus an underscore. It is prepended to
	 * every table name in the SQL and in the inserts.
	 */
	String tablePrefix = null;

	/**
	 * Sets up prefixes and database helpers, and must run before any other method. A name equal to
	 * Default in any letter case gives an empty prefix, so tables are named ai_request and so on.
	 * A tableName of t1 gives t1_ai_request. Neither argument may be null, because methods are
	 * called on both.
	 */
	public void initialize(DataSource dataSource, String schemaName, String tableName) {
		schemaPrefix = schemaName.equalsIgnoreCase("Default") ? "" : schemaName.toString() + "_";
		tablePrefix = tableName.toString().equalsIgnoreCase("Default") ? "" : tableName.toString() + "_";
		this.dataSource = dataSource;
		// The prefix is set above before the inserts are built, because withTableName takes the
		// joined name at build time.
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		requestInsert = new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_request")
				.usingGeneratedKeyColumns("id");
		requestParameterInsert = new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_request_parameter")
				.usingGeneratedKeyColumns("id");
		recurringRequestInsert = new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_recurring_request")
				.usingGeneratedKeyColumns("id");
		requestTaskInsert = new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_request_task")
				.usingGeneratedKeyColumns("id");
		reportManagementInsert = new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_report_management")
				.usingGeneratedKeyColumns("id");
	}

	/**
	 * Inserts a new ai_request row whose columns are filled from the request's properties of
	 * matching name, and returns the generated id.
	 */
	@Override
	public int updateRequest(Request request) {
		return requestInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(request)).intValue();
	}

	/**
	 * Batch-inserts one ai_request_parameter row per bean, in list order. Returns the update
	 * counts the batch reports, one per bean.
	 */
	@Override
	public int[] insertRequestParameters(List<RequestParameterBean> requestParameterDetails) {
		batchParams = new BeanPropertySqlParameterSource[requestParameterDetails.size()];
		int i = 0;
		for (RequestParameterBean request : requestParameterDetails) {
			batchParam = new BeanPropertySqlParameterSource(request);
			batchParams[i] = batchParam;
			i++;
		}
		return requestParameterInsert.executeBatch(batchParams);
	}

	/**
	 * Deletes the ai_request row with this id and returns the rows removed, or 0 when none
	 * matched. Parameter and task rows are removed separately by deleteRequestParameters and
	 * deleteRequestTasks.
	 */
	@Override
	public int deleteRequest(int id) {
		params.clear();
		params.put("id", id);
		try {
			sql = "Delete from " + tablePrefix + "ai_request where id= :id";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Removes every parameter row whose requestId matches and returns how many went. A request
	 * stored with three parameters gives 3.
	 */
	@Override
	public int deleteRequestParameters(int id) {
		params.clear();
		params.put("requestId", id);
		try {
			sql = "Delete from " + tablePrefix + "ai_request_parameter where requestId=:requestId";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	/**
	 * Removes every task row of the request and returns the count removed.
	 */
	@Override
	public int deleteRequestTasks(int id) {
		params.clear();
		params.put("requestId", id);
		try {
			sql = "Delete from " + tablePrefix + "ai_request_task where requestId=:requestId";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	@Override
	public Request findRequestById(int id, String user) {
		return null;
	}

	@Override
	public List<Integer> findRequestIdsByRecurring(int id) {
		return null;
	}

	@Override
	public List<Request> findRequestsByPeriod(String user, Date startDate, Date endDate, int offset, String host) {
		return null;
	}

	@Override
	public List<Integer> findRequestIdsByUser(String user, int id) {
		return null;
	}

	@Override
	public List<Request> findRequestsByStatus(String status, String user) {
		return null;
	}

	/**
	 * Lists one user's requests in one status, by ascending id. Columns map to Request properties
	 * by name, and no match gives an empty list.
	 */
	@Override
	public List<Request> findRequestsByOwnerStatus(String status, String user) {
		params.clear();
		params.put("status", status);
		params.put("userName", user);
		sql = "select * from " + tablePrefix + "ai_request where status=:status and userName=:userName order by id";
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
	}

	/**
	 * Reads the status column of one request. When there is no row, queryForObject throws
	 * EmptyResultDataAccessException, which is logged and turned into null. A null status column
	 * also comes back as null.
	 */
	@Override
	public String findRequestStatus(int id) {
		params.clear();
		params.put("id", id);
		try {
			sql = "select status from " + tablePrefix + "ai_request where id=:id";
			return jdbcTemplate.queryForObject(sql, params, String.class);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Loads all parameter rows of a request as beans. With no rows the query returns an empty
	 * list, and null comes back only through the caught exception.
	 */
	@Override
	public List<RequestParameterBean> findRequestParameters(int id) {

		params.clear();
		params.put("requestId", id);
		try {
			sql = "select * from " + tablePrefix + "ai_request_parameter where requestId=:requestId";
			return jdbcTemplate.query(sql, params, (RowMapper) new BeanPropertyRowMapper(RequestParameterBean.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;

	}

	@Override
	public int insertRequest(Request request) {
		return 0;
	}

	@Override
	public List<Integer> findRequestTaskIds(int id) {
		return null;
	}

	@Override
	public int countRequests() {
		return 0;
	}

	@Override
	public int countPendingTasks(int id) {
		return 0;
	}

	/**
	 * Inserts one task row from the bean's properties and returns its generated id.
	 */
	@Override
	public int insertRequestTask(RequestTaskBean reqTaskBean) {
		return requestTaskInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(reqTaskBean)).intValue();

	}

	/**
	 * Finds the single task with this requestId and name. No row gives null after logging. Two or
	 * more rows make queryForObject throw a different exception, which is not caught here.
	 */
	@Override
	public RequestTaskBean findRequestTask(int requestId, String reportName) {
		params.clear();
		params.put("requestId", requestId);
		params.put("name", reportName);
		try {
			sql = "select * from " + tablePrefix + "ai_request_task where requestId=:requestId and name=:name";
			return (RequestTaskBean) jdbcTemplate.queryForObject(sql, params,
					(RowMapper) new BeanPropertyRowMapper(RequestTaskBean.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Writes the six listed task fields back to the row with the bean's id and returns the rows
	 * changed. Other columns, such as requestId and name, stay untouched.
	 */
	@Override
	public int updateRequestTask(RequestTaskBean reqTaskBean) {
		params.clear();
		params.put("status", reqTaskBean.getStatus());
		params.put("comments", reqTaskBean.getComments());
		params.put("trial", reqTaskBean.getTrial());
		params.put("startTime", reqTaskBean.getStartTime());
		params.put("endTime", reqTaskBean.getEndTime());
		params.put("errorLog", reqTaskBean.getErrorLog());
		params.put("id", reqTaskBean.getId());
		try {
			sql = "update " + tablePrefix
					+ "ai_request_task set status=:status,comments=:comments,trial=:trial,startTime=:startTime,endTime=:endTime,errorLog=:errorLog where id=:id";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public List<RequestTaskBean> findRequestTasksByUser(String status, String user) {
		return null;
	}

	/**
	 * Runs the prepared task insert once per bean, so each bean becomes a new ai_request_task row.
	 * The returned array has one count per bean, in list order.
	 */
	@Override
	public int[] updateRequestTasks(List<RequestTaskBean> requestTaskBeanList) {
		batchParams = new BeanPropertySqlParameterSource[requestTaskBeanList.size()];
		int i = 0;
		for (RequestTaskBean task : requestTaskBeanList) {
			batchParam = new BeanPropertySqlParameterSource(task);
			batchParams[i] = batchParam;
			i++;
		}
		return requestTaskInsert.executeBatch(batchParams);
	}

	@Override
	public int updateRequestTaskFields(Map<String, Object> map) {
		return 0;
	}

	/**
	 * Resets every task of the listed requests to NOT STARTED, with trial 0 and cleared times and
	 * error log. The template expands the list into one placeholder per element, so [3, 7] becomes
	 * in (?, ?). Returns the number of task rows reset, not the number of requests.
	 */
	@Override
	public int deleteRequestsByIds(List<Integer> list) {
		params.clear();
		params.put("ids", list);
		try {
			sql = "update " + tablePrefix
					+ "ai_request_task set status='NOT STARTED',comments='Task not started',trial=0,startTime=NULL,endTime=NULL,errorLog=NULL where requestId in (:ids)";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	/**
	 * Resets, to the same state as above, only the task whose requestId equals id and whose name
	 * equals the second argument, and returns the rows changed.
	 */
	@Override
	public int countTasksByRequest(int id, String user) {
		params.clear();
		params.put("requestId", id);
		params.put("name", user);
		try {
			sql = "update " + tablePrefix
					+ "ai_request_task set status='NOT STARTED',comments='Task not started',trial=0,startTime=NULL,endTime=NULL,errorLog=NULL where requestId=:requestId AND name=:name";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	@Override
	public int updateRequestFields(Map<String, Object> map) {
		return 0;
	}

	/**
	 * Moves all requests of oldUser to newUser. reportEndUser changes only where it equals
	 * oldUser. A row with userName a and reportEndUser a ends as b and b, while a reportEndUser of
	 * c stays c. Returns the rows changed.
	 */
	@Override
	public int reassignRequestOwner(String oldUser, String newUser) {
		SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser",
				newUser);
		try {
			sql = "update " + tablePrefix
					+ "ai_request set userName=:newUser,reportEndUser=(case when reportEndUser=:oldUser then :newUser ELSE reportEndUser end) where userName=:oldUser";
			return jdbcTemplate.update(sql, namedParameters);
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Deletes every ai_request row owned by the user and returns the count.
	 */
	@Override
	public int deleteRequestsByUser(String name) {
		try {
			sql = "delete from " + tablePrefix + "ai_request where userName=:oldUser";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("oldUser", name));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Inserts a recurring schedule row from the bean and returns its generated id.
	 */
	@Override
	public int insertRecurringRequest(RecurringRequest req) {
		return recurringRequestInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(req)).intValue();

	}

	/**
	 * Deletes the recurring schedule with this id and returns the rows removed.
	 */
	@Override
	public int deleteRecurringRequest(int id) {
		params.clear();
		params.put("requrIdIN", id);
		try {
			sql = "Delete from " + tablePrefix + "ai_recurring_request where id=:requrIdIN";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	@Override
	public List<RecurringRequest> findRecurringRequestsByUser(String schStatus, String userName) {
		return null;
	}

	@Override
	public RecurringRequest findRecurringRequest(int id, String schStatus) {
		return null;
	}

	/**
	 * Rewrites every listed field of the schedule identified by its id. The local map hides the
	 * shared params field, so this call leaves the shared map as it was.
	 */
	@Override
	public int updateRecurringRequest(RecurringRequest rreq) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("requestId", rreq.getRequestId());
		params.addValue("userName", rreq.getUserName());
		params.addValue("description", rreq.getDescription());
		// Explicit SQL types make the driver bind scheduleTime as a time of day and the dates as
		// timestamps, and let a null value be sent with a known type.
		params.addValue("scheduleTime", rreq.getScheduleTime(), Types.TIME);
		params.addValue("startDate", rreq.getStartDate(), Types.TIMESTAMP);
		params.addValue("endDate", rreq.getEndDate(), Types.TIMESTAMP);
		params.addValue("status", rreq.getStatus());
		params.addValue("nextRuntime", rreq.getNextRuntime(), Types.TIMESTAMP);
		params.addValue("lastRunTime", rreq.getLastRunTime(), Types.TIMESTAMP);
		params.addValue("id", rreq.getId());
		try {
			sql = "update " + tablePrefix
					+ "ai_recurring_request set userName=:userName,requestId=:requestId,description=:description,scheduleTime=:scheduleTime,startDate=:startDate "
					+ ",endDate=:endDate,status=:status,nextRuntime=:nextRuntime,lastRunTime=:lastRunTime where id=:id";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Looks up the id of the Scheduled recurring row for the request. No row is logged and gives
	 * 0. More than one match makes queryForObject throw, because it expects exactly one row.
	 */
	@Override
	public int pauseRecurringRequest(int originalId) {
		params.clear();
		params.put("requestId", originalId);
		params.put("sch_status", "Scheduled");
		try {
			sql = "select id from " + tablePrefix
					+ "ai_recurring_request where requestId=:requestId and sch_status=:sch_status";
			return jdbcTemplate.queryForObject(sql, params, Integer.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Same lookup as above but takes the highest id, so several Scheduled rows for the request
	 * raise no error. For example, ids 4 and 9 give 9.
	 */
	@Override
	public int resumeRecurringRequest(int originalId) {
		params.clear();
		params.put("requestId", originalId);
		params.put("sch_status", "Scheduled");
		try {
			sql = "select max(id) from " + tablePrefix
					+ "ai_recurring_request where requestId=:requestId and sch_status=:sch_status";
			// max() yields null rather than an empty result when nothing matches
			Integer maxId = jdbcTemplate.queryForObject(sql, params, Integer.class);
			return maxId == null ? 0 : maxId;
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Moves every recurring schedule from oldUser to newUser and returns how many rows changed.
	 */
	@Override
	public int countRecurringRequests(String oldUser, String newUser) {
		SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser",
				newUser);
		try {
			sql = "update " + tablePrefix + "ai_recurring_request set userName=:newUser where userName=:oldUser";
			return jdbcTemplate.update(sql, namedParameters);
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Deletes every recurring schedule owned by the user and returns the count.
	 */
	@Override
	public int deleteRequestTasksByUser(String name) {
		try {
			sql = "delete from " + tablePrefix + "ai_recurring_request where userName=:oldUser";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("oldUser", name));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	@Override
	public Request findLatestRequest(int id, String user) {
		return null;
	}

	/**
	 * Sets the status of every unfinished task of a request, matching id against requestId. Tasks
	 * already COMPLETED, FAILED or CANCELLED keep their status. Of three tasks that are RUNNING,
	 * COMPLETED and NOT STARTED, two change and 2 is returned.
	 */
	@Override
	public int updateRequestTaskStatus(int id, String status) {
		params.clear();
		params.put("id", id);
		params.put("status", status);
		try {
			sql = "update " + tablePrefix
					+ "ai_request_task set status=:status where requestId=:id and status NOT IN ('COMPLETED','FAILED','CANCELLED')";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}

	}

	/**
	 * Moves every task row from oldUser to newUser and returns the rows changed.
	 */
	@Override
	public int updateRequestStatus(String oldUser, String newUser) {
		SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser",
				newUser);
		try {
			sql = "update " + tablePrefix + "ai_request_task set userName=:newUser where userName=:oldUser";
			return jdbcTemplate.update(sql, namedParameters);
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Deletes every task row owned by the user and returns how many were removed.
	 */
	@Override
	public int countRequestsByStatus(String name) {
		try {
			sql = "delete from " + tablePrefix + "ai_request_task where userName=:oldUser";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("oldUser", name));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}

	}

	@Override
	public List<RequestTaskBean> findRequestTasksByIds(List<Integer> list, String user) {
		return null;
	}

	/**
	 * Returns the ids of the user's recurring schedules that are still open at the given time,
	 * meaning they have no end date or end at or after it. No match gives an empty list.
	 */
	@Override
	public List<Integer> findRequestIdsByDate(String user, Date date) {
		try {
			sql = "select r.id from " + tablePrefix
					+ "ai_recurring_request r where r.userName=:userName AND (r.endDate IS NULL OR r.endDate >=:currentTime)";
			return jdbcTemplate.queryForList(sql,
					new MapSqlParameterSource("userName", user).addValue("currentTime", date), Integer.class);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns ids of the user's requests with frequency rightNow or Once that either start at or
	 * after the given time or have no end date.
	 */
	@Override
	public List<Integer> findRequestIdsBeforeDate(String user, Date date) {
		try {
			sql = "select r.id from " + tablePrefix
					+ "ai_request r where r.userName=:userName AND r.frequency in ('rightNow','Once') AND (r.startDate >=:currentTime OR r.endDate IS NULL)";
			return jdbcTemplate.queryForList(sql,
					new MapSqlParameterSource("userName", user).addValue("currentTime", date), Integer.class);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Inserts an event row using a fresh insert helper each call, since initialize prepares none
	 * for ai_event. Any exception is logged under the SYSTEM category, and -1 is returned in place
	 * of an id.
	 */
	@Override
	public int insertEvent(EventBean eventBean) {
		try {
			return new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_event")
					.usingGeneratedKeyColumns("id").executeAndReturnKey(new BeanPropertySqlParameterSource(eventBean))
					.intValue();

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, this, e.getMessage(), e);
		}
		return -1;
	}

	/**
	 * Lists all events of an owner, or an empty list when there are none.
	 */
	@Override
	public List<EventBean> findEventsByUser(String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_event where owner=:owner";
			return jdbcTemplate.query(sql, new MapSqlParameterSource("owner", owner),
					(RowMapper) new BeanPropertyRowMapper(EventBean.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Updates description, type, event_number and email_templateId. Matching on both id and owner
	 * means a call naming a different owner changes nothing and returns 0.
	 */
	@Override
	public int updateEvent(EventBean eventBean) {
		try {
			params.put("description", eventBean.getDescription());
			params.put("type", eventBean.getType());
			params.put("event_number", eventBean.getEvent_number());
			params.put("id", eventBean.getId());
			params.put("owner", eventBean.getOwner());
			params.put("email_templateId", eventBean.getEmail_templateId());
			sql = "update " + tablePrefix
					+ "ai_event set description=:description,type=:type,event_number=:event_number,email_templateId=:email_templateId where id=:id and owner=:owner";
			return jdbcTemplate.update(sql, params);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Moves every event from oldUser to newUser and returns the count.
	 */
	@Override
	public int countEvents(String oldUser, String newUser) {
		SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser",
				newUser);
		try {
			sql = "update " + tablePrefix + "ai_event set owner=:newUser where owner=:oldUser";
			return jdbcTemplate.update(sql, namedParameters);
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}

	}

	/**
	 * Deletes every event of the owner and returns the count.
	 */
	@Override
	public int countRequestsByUser(String name) {
		try {
			sql = "delete from " + tablePrefix + "ai_event where owner=:oldUser";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("oldUser", name));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Deletes one event only when it belongs to the owner. Its ai_event_request and ai_event_mail
	 * rows are not touched by this statement.
	 */
	@Override
	public int deleteEvent(int id, String owner) {
		try {
			sql = "Delete from " + tablePrefix + "ai_event where id=:id and owner=:owner";
			return jdbcTemplate.update(sql,
					new MapSqlParameterSource("id", id).addValue("owner", owner));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public int deleteEventsByUser(String owner) {
		try {
			sql = "Delete from " + tablePrefix + "ai_event where owner=:owner";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("owner", owner));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Loads one event by id and owner. A miss is logged with both keys in the message, and null is
	 * returned.
	 */
	@Override
	public EventBean findEvent(int id, String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_event where id=:id and owner=:owner";
			return (EventBean) jdbcTemplate.queryForObject(sql,
					new MapSqlParameterSource("id", id).addValue("owner", owner),
					(RowMapper) new BeanPropertyRowMapper(EventBean.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					"Event not found: id=" + id + " owner=" + owner, e);
			return null;
		}
	}

	/**
	 * Returns the ai_event_request row whose request_id matches, as a column-to-value map. No row
	 * gives null. More than one row makes queryForMap throw, because it expects a single row.
	 */
	@Override
	public Map<String, Object> findEventDetails(int id) {
		try {
			sql = "select * from " + tablePrefix + "ai_event_request where request_id=:id";
			return jdbcTemplate.queryForMap(sql, new MapSqlParameterSource("id", id));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					"Event not found: id=" + id, e);
			return null;
		}
	}

	/**
	 * Loads the owner's event by its event_number. No row gives null, and two rows with the same
	 * number for the same owner throw from queryForObject.
	 */
	@Override
	public EventBean findEventByKey(String numberKey, String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_event where owner=:owner and event_number=:event_number";
			return (EventBean) jdbcTemplate.queryForObject(sql,
					new MapSqlParameterSource("owner", owner).addValue("event_number", numberKey),
					(RowMapper) new BeanPropertyRowMapper(EventBean.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Lists the request ids linked to the event with this id, only when that event belongs to the
	 * owner. The filters sit in the inner join's ON clause, where they narrow the rows just as a
	 * WHERE clause would.
	 */
	@Override
	public List<Integer> findEventIdsByRequest(int numberKey, String owner) {
		try {
			sql = "select r.request_id from " + tablePrefix + "ai_event_request r join " + tablePrefix
					+ "ai_event e on e.id=r.event_id and e.id=:event_id and e.owner=:owner";
			return jdbcTemplate.queryForList(sql,
					new MapSqlParameterSource("event_id", numberKey).addValue("owner", owner), Integer.class);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same as above, but picks the event by event_number instead of id.
	 */
	@Override
	public List<Integer> findEventIdsByUser(String numberKey, String owner) {
		try {
			sql = "select r.request_id from " + tablePrefix + "ai_event_request r join " + tablePrefix
					+ "ai_event e on e.id=r.event_id and e.event_number=:event_number and e.owner=:owner";
			return jdbcTemplate.queryForList(sql,
					new MapSqlParameterSource("event_number", numberKey).addValue("owner", owner), Integer.class);

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns every link row for the request as maps, or an empty list when there are none.
	 */
	@Override
	public List<Map<String, Object>> findRequestSummaries(int id) {
		try {
			sql = "select * from " + tablePrefix + "ai_event_request where request_id = :reqId";
			return jdbcTemplate.queryForList(sql, new MapSqlParameterSource("reqId", id));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Deletes one ai_event_request row by its own id, not by event or request id.
	 */
	@Override
	public int archiveRequest(int id) {
		try {
			sql = "delete from " + tablePrefix + "ai_event_request where id=:id";
			return jdbcTemplate.update(sql, new MapSqlParameterSource("id", id));

		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Links an event to a comma-separated list of request ids. It counts events with this id and
	 * owner and goes on only when the count is exactly 1. Then "12,15" becomes two rows, each with
	 * event_id = id, with request_id 12 and 15, inserted in one batch. The pieces are passed as
	 * text and are not trimmed. Null comes back, after logging, when the event is not the owner's,
	 * when the list is blank, or on any exception.
	 */
	@Override
	public int[] sendEventMails(int id, String eventIdsConcatenated, String owner) {
		try {
			sql = "SELECT COUNT(*) FROM " + tablePrefix + "ai_event WHERE id=:id AND owner=:owner";
			if (jdbcTemplate.queryForObject(sql,
					new MapSqlParameterSource().addValue("id", id).addValue("owner", owner),
					Integer.class) == 1) {
				if (StringUtils.isNotBlank(eventIdsConcatenated)) {
					String[] eventIds = eventIdsConcatenated.split(",");
					batchParams = new MapSqlParameterSource[eventIds.length];

					for (int i = 0; i < eventIds.length; i++) {
						batchParams[i] = new MapSqlParameterSource("event_id", id).addValue("request_id",
								eventIds[i]);

					}
					return new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_event_request")
							.usingGeneratedKeyColumns("id").executeBatch(batchParams);
				} else AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
						"No requestIds for the added event:" + id,
						null);

			} else AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class,
					"Event not exist for owner:owner=" + owner + " ,eventId=" + id, null);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Removes all request links of the event. The subquery limits this to an event the owner
	 * holds. Returns the rows removed.
	 */
	@Override
	public int deleteEventMails(int eventId, String owner) {
		try {
			sql = "Delete from " + tablePrefix
					+ "ai_event_request where event_id in (Select id from " + tablePrefix
					+ "ai_event where id=:event_id and owner=:owner)";
			return jdbcTemplate.update(sql,
					new MapSqlParameterSource("event_id", eventId).addValue("owner", owner));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Removes the single link between the owner's event and one request id.
	 */
	@Override
	public int updateEventStatus(int eventId, int id, String owner) {
		try {
			sql = "Delete from " + tablePrefix
					+ "ai_event_request where event_id in (Select id from " + tablePrefix
					+ "ai_event where id=:event_id and owner=:owner) and request_id=:request_id";
			return jdbcTemplate.update(sql,
					new MapSqlParameterSource("event_id", eventId).addValue("owner", owner).addValue("request_id", id));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Returns full request rows linked to the owner's event with this id. The list is empty when
	 * nothing is linked or when the event is not the owner's.
	 */
	@Override
	public List<Request> findRequestsByEvent(int id, String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_request where id in (select r.request_id from " + tablePrefix
					+ "ai_event_request r join " + tablePrefix
					+ "ai_event e on e.id=r.event_id and e.id=:event_id and e.owner=:owner)";
			return jdbcTemplate.query(sql,
					new MapSqlParameterSource("event_id", id).addValue("owner", owner),
					(RowMapper) new BeanPropertyRowMapper(Request.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same as above, but selects the event by its event_number.
	 */
	@Override
	public List<Request> findRequestsByUserAndStatus(String numberKey, String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_request where id in (select r.request_id from " + tablePrefix
					+ "ai_event_request r join " + tablePrefix
					+ "ai_event e on e.id=r.event_id and e.event_number=:event_number and e.owner=:owner)";
			return jdbcTemplate.query(sql,
					new MapSqlParameterSource("event_number", numberKey).addValue("owner", owner),
					(RowMapper) new BeanPropertyRowMapper(Request.class));

		} catch (EmptyResultDataAccessException e) {

			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Deletes every ai_event_mail row of the event. Any data-access failure is logged and gives 0,
	 * so 0 means either no rows or an error.
	 */
	@Override
	public int restoreRequest(int id) {
		try {
			sql = "Delete from " + tablePrefix + "ai_event_mail where event_id=:event_id";
			return jdbcTemplate.update(sql,
					new MapSqlParameterSource("event_id", id));
		} catch (DataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Sets event_id on each mail, changing the caller's objects, then batch-inserts one
	 * ai_event_mail row per mail in list order. Returns the batch counts, or null after logging
	 * any exception.
	 */
	@Override
	public int[] insertEventMails(List<EventMail> mail, int event_id) {
		try {
			batchParams = new BeanPropertySqlParameterSource[mail.size()];
			int i = 0;
			for (EventMail mails : mail) {
				mails.setEvent_id(event_id);
				batchParam = new BeanPropertySqlParameterSource(mails);
				batchParams[i] = batchParam;
				i++;
			}
			return new SimpleJdbcInsert(dataSource).withTableName(tablePrefix + "ai_event_mail")
					.usingGeneratedKeyColumns("id").executeBatch(batchParams);

		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);

		}
		return null;
	}

	/**
	 * Lists the mail rows of one event, or an empty list when it has none.
	 */
	@Override
	public List<EventMail> findEventMails(int eventId) {
		try {
			sql = "select * from " + tablePrefix + "ai_event_mail where event_id=:event_id";
			return jdbcTemplate.query(sql, new MapSqlParameterSource("event_id", eventId),
					(RowMapper) new BeanPropertyRowMapper(EventMail.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);

		}
		return null;
	}

	/**
	 * Lists the mail rows of the owner's event chosen by event_number.
	 */
	@Override
	public List<EventMail> findEventMailsByUser(String numberKey, String owner) {
		try {
			sql = "select * from " + tablePrefix + "ai_event_mail where event_id in (Select id from " + tablePrefix
					+ "ai_event where event_number=:event_number and owner=:owner)";
			return jdbcTemplate.query(sql,
					new MapSqlParameterSource("event_number", numberKey).addValue("owner", owner),
					(RowMapper) new BeanPropertyRowMapper(EventMail.class));

		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Map<String, Object> findRequestDetails(Map<String, Object> map, String userName) {
		return null;
	}

	/**
	 * Inserts the map as a new ai_report_management row and returns the generated id. Map keys are
	 * matched to column names.
	 */
	@Override
	public int updateRequestDetails(Map<String, Object> headerMap, String userName) {
		return reportManagementInsert.executeAndReturnKey(headerMap).intValue();

	}

	@Override
	public List<Map<String, Object>> findRequestHistory(int requestId, String gateway, String userName) {
		return null;
	}

	/**
	 * Sets comments on one ai_lovrow_mapping row, reading id and comments from the map. A missing
	 * key binds null, and a null id matches no row, so 0 is returned.
	 */
	@Override
	public int updateRequestHistory(final Map<String, Object> historyMap) {
		params.clear();
		params.put("id", historyMap.get("id"));
		params.put("comments", historyMap.get("comments"));
		try {
			sql = "update " + tablePrefix + "ai_lovrow_mapping set comments=:comments where id=:id";
			return jdbcTemplate.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Finds the report-management row whose currentrunid equals id. A miss returns null after
	 * logging, and more than one match throws from queryForObject.
	 */
	@Override
	public ReportManagementBean findReportManagement(int id, String gateway) {
		params.clear();
		params.put("id", id);
		try {
			sql = "select * from " + tablePrefix + "ai_report_management where currentrunid=:id";
			return (ReportManagementBean) jdbcTemplate.queryForObject(sql, params,
					(RowMapper) new BeanPropertyRowMapper(ReportManagementBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AiRequestDao.class, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Request findOwnedRequest(int id, String user) {
		return null;
	}
}
