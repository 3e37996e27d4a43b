/*
 * Reads and writes notification rows in ai_notification and comment rows in ai_im_comments through
 * Spring JDBC, with tablePrefix prepended to both table names. configure must run before any other
 * method, because it creates the template and the two inserters they use. The query methods are
 * synchronized because they build SQL in the shared sql field, and several also build their
 * parameters in the shared params map, which each one clears first. Recipient filters match rows
 * sent to one of a comma-separated list of roles or to a single user name.
 */
package com.quasania;

import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.support.SqlLobValue;

public class NotificationDaoImpl implements NotificationDao2 {

	NamedParameterJdbcTemplate jdbcTemplate;
	/**
	 * Cleared at the start of each use, so its contents only apply to the call that last filled
	 * it.
	 */
	Map<String, Object> params = new HashMap<String, Object>();
	SimpleJdbcInsert notificationInsert, commentsInsert;
	String sql;
	String schemaPrefix = null;
	String tablePrefix = null;
	
	/**
	 * Each prefix is compared with "Default" ignoring case. For example, tablePrefix "acme" gives
	 * acme_ai_notification, while "DEFAULT" gives plain ai_notification. A null prefix throws
	 * NullPointerException.
	 */
	public void configure(DataSource datasource, String schemaPrefix, String tablePrefix) {
		
		this.schemaPrefix = schemaPrefix.equalsIgnoreCase("Default") ? "" : schemaPrefix.toString() + "_";
		this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		
		this.jdbcTemplate = new NamedParameterJdbcTemplate(datasource);
		this.notificationInsert = new SimpleJdbcInsert(datasource).withTableName(this.tablePrefix + "ai_notification").usingGeneratedKeyColumns("id");
		this.commentsInsert = new SimpleJdbcInsert(datasource).withTableName(this.tablePrefix + "ai_im_comments").usingGeneratedKeyColumns("id");
	}
	
	/**
	 * Changes the passed bean itself before inserting it: a null sender becomes System and a null
	 * createdOn becomes now. It then inserts the bean properties that match table columns and
	 * returns the generated id.
	 */
	@Override
	public int insertNotification(NotificationBean notification) {
		if(notification.getSender() == null){
			notification.setSender("System");
		}
		if(notification.getCreatedOn() == null){
			notification.setCreatedOn(Calendar.getInstance().getTime());
		}
		return notificationInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(notification)).intValue();
	}

	@Override
	public synchronized int deleteNotification(int notificationId) {
		int status = 0;
		params.clear();
		params.put("id", notificationId);
		try
		{
			sql = "Delete from " + tablePrefix + "ai_notification where id=:id";
			status = jdbcTemplate.update(sql, params);
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Deletes, not inserts, the rows whose id is in ids and that are sent either to one of the
	 * roles with notifiedTo ROLE or to userName with notifiedTo USER. Returns how many rows went.
	 */
	@Override
	public synchronized int insertRecipients(String userName, String roleStr, List<Integer> ids) {
		int status = 0;
		params.clear();
		params.put("userName", userName);
		// split does not trim, so "A, B" yields the role " B". A null or empty roleStr binds roles
		// as null, which leaves only the USER branch able to match.
		if(roleStr != null && !roleStr.isEmpty())
			params.put("roles", Arrays.asList(roleStr.split(",")));
		else
			params.put("roles", null);
		params.put("ids", ids);
		try
		{
			sql = "Delete from " + tablePrefix + "ai_notification where id in (:ids) AND ((user_roleName in (:roles) and notifiedTo = 'ROLE' ) or (user_roleName =:userName and notifiedTo = 'USER'))";
			status = jdbcTemplate.update(sql, params);
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Overwrites readStatus and all three acknowledgement columns from the bean, nulls included,
	 * and returns the number of rows updated.
	 */
	@Override
	public synchronized int updateNotification(NotificationBean notification) {
		int status = 0;
		params.clear();
		params.put("id", notification.getId());
		params.put("readStatus", notification.getReadStatus());
		params.put("acknowledgement", notification.getAcknowledgement());
		params.put("acknowledgedBy", notification.getAcknowledgedBy());
		params.put("acknowledgedOn", notification.getAcknowledgedOn());
		try
		{
			sql = "update " + tablePrefix + "ai_notification set readStatus=:readStatus," +
			"acknowledgement=:acknowledgement,acknowledgedBy=:acknowledgedBy,acknowledgedOn=:acknowledgedOn where id=:id";
			status = jdbcTemplate.update(sql, params);
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	@Override
	public List<NotificationBean> findNotifications(String userName,
			String roleStr, String readStatus, String createdOn) {
		
		return null;
	}

	@Override
	public NotificationBean findNotificationByKey(int id, String status) {
		
		return null;
	}

	@Override
	public int countNotifications(int id) {
		
		return 0;
	}

	/**
	 * Counts rows with readStatus 0 sent to the caller. A roleStr containing ALL matches every
	 * ROLE row, and a userName of ALL matches every USER row. For example, roleStr "ALL" with
	 * userName bob counts every unread role row plus the rows sent to bob.
	 */
	@Override
	public synchronized int countUnreadMessages(String userName, String roleStr) {
		int res = 0;
		params.clear();
		params.put("userName", userName);
		params.put("roleStr", roleStr);
		// This check requires a length above 1, so a one-character roleStr is bound as null, the
		// same as an empty one.
		if(roleStr != null && roleStr.length() > 1)
			params.put("roles", Arrays.asList(roleStr.split(",")));
		else
			params.put("roles", null);
		try
		{
			sql = "Select count(*) as no from " + tablePrefix + "ai_notification "
			+ "where readStatus=0 AND ((1=(CASE when :roleStr like '%ALL%' or user_roleName in (:roles) then 1 else 0 end) and notifiedTo = 'ROLE' ) "
			+ "or (1=(CASE when 'ALL'=:userName or user_roleName=:userName then 1 else 0 end) and notifiedTo = 'USER'))";
			res = jdbcTemplate.queryForObject(sql, params, Integer.class);
		
		}catch(EmptyResultDataAccessException e)
		{
			return res;
		}
		return res;
	}

	/**
	 * Returns the comments value stored by countByStatus, or "Error" when no row has this id.
	 */
	@Override
	public synchronized String getStatusLabel(int notification_id, String userName) {
		params.clear();
		params.put("id", notification_id);
		try
		{
			sql = "Select comments from " + tablePrefix + "ai_notification where id=:id";
			return jdbcTemplate.queryForObject(sql, params, String.class);
		
		}catch(EmptyResultDataAccessException e)
		{
			return "Error";
		}
	}

	/**
	 * Sets readStatus to 1 on the listed rows sent to userName or to one of the roles. The role
	 * parsing and the filter are the same as in insertRecipients. Returns the number of rows
	 * changed.
	 */
	@Override
	public synchronized int insertNotificationRecipients(String userName, String roleStr,	List<Integer> ids) {
		int status = 0;
		params.clear();
		params.put("userName", userName);
		if(roleStr != null && !roleStr.isEmpty())
			params.put("roles", Arrays.asList(roleStr.split(",")));
		else
			params.put("roles", null);
		params.put("ids", ids);
		try
		{
			sql = "update " + tablePrefix + "ai_notification set readStatus=1 where id in (:ids) AND ((user_roleName in (:roles) and notifiedTo = 'ROLE' ) or (user_roleName =:userName and notifiedTo = 'USER'))";
			status = jdbcTemplate.update(sql, params);
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Stores message in the comments column of row id as a CLOB through SqlLobValue, and returns
	 * the number of rows updated.
	 */
	@Override
	public synchronized int countByStatus(String message, int id) {
		int status = 0;
		try
		{
			sql = "update " + tablePrefix + "ai_notification set comments=:comments where id=:id";
			status = jdbcTemplate.update(sql, new MapSqlParameterSource()
			.addValue("comments", new SqlLobValue(message), Types.CLOB)
			.addValue("id", id));
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Deletes every notification created strictly before date and returns how many were removed;
	 * for example, a date seven days ago keeps only the last week.
	 */
	@Override
	public synchronized int countSince(Date date) {
		int status = 0;
		try
		{
			sql = "Delete from " + tablePrefix + "ai_notification where createdOn < :createdOn";
			status = jdbcTemplate.update(sql, new MapSqlParameterSource()
			.addValue("createdOn", date));
			
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Inserts a comment row built from the map entries whose keys match ai_im_comments columns,
	 * and returns its generated id. A non-null comments value is replaced by its toString, wrapped
	 * as a CLOB.
	 */
	@Override
	public int insertMessage(Map<String, Object> paramMap) {
		final MapSqlParameterSource paramSource = new MapSqlParameterSource(paramMap);
		if(paramMap.containsKey("comments") && paramMap.get("comments") != null){
			paramSource.addValue("comments", new SqlLobValue(paramMap.get("comments").toString()), Types.CLOB);
		}
		return commentsInsert.executeAndReturnKey(paramSource).intValue();
	}

	/**
	 * Updates comments and both counters on every comment row of notification_id. The map must
	 * hold all four keys, or the template throws for the missing parameter.
	 */
	@Override
	public synchronized int updateMessage(Map<String, Object> paramMap) {
		int status = 0;
		try
		{			
			final MapSqlParameterSource paramSource = new MapSqlParameterSource(paramMap);
			if(paramMap.containsKey("comments") && paramMap.get("comments") != null){
				paramSource.addValue("comments", new SqlLobValue(paramMap.get("comments").toString()), Types.CLOB);
			}
			sql = "update " + tablePrefix + "ai_im_comments set comments=:comments,owner_count=:owner_count,user_count=:user_count where notification_id=:notification_id";
			status = jdbcTemplate.update(sql, paramSource);
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}
	
	@Override
	public int removeMessage(int id) {
		
		return 0;
	}

	/**
	 * Sets user_count to 0 on the notification's comment rows, leaving owner_count unchanged.
	 */
	@Override
	public synchronized int markAsRead(int notification_id) {
		int status = 0;
		try
		{
			sql = "update " + tablePrefix + "ai_im_comments set user_count=0 where notification_id=:notification_id";
			status = jdbcTemplate.update(sql, new MapSqlParameterSource("notification_id", notification_id));
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}

	/**
	 * Sets only owner_count to 0, the reverse of markAsRead.
	 */
	@Override
	public synchronized int markAsUnread(int notification_id) {
		int status = 0;
		try
		{
			sql = "update " + tablePrefix + "ai_im_comments set owner_count=0 where notification_id=:notification_id";
			status = jdbcTemplate.update(sql, new MapSqlParameterSource("notification_id", notification_id));
			
		}catch(EmptyResultDataAccessException e)
		{
			return 	status;
		}
		return status;
	}
	
	@Override
	public int archiveMessage(int id) {
		
		return 0;
	}

	/**
	 * The join returns the notification's sender under the alias owner, which the row mapper
	 * stores through setOwner. Returns null when the notification has no comment row.
	 */
	@Override
	public synchronized MessageComments findMessageComments(int notification_id) {
		params.clear();
		params.put("notification_id", notification_id);
		try
		{
			sql = "Select c.*,n.sender as owner from  " + tablePrefix + "ai_im_comments c join " + tablePrefix + 
					"ai_notification n on n.id=c.notification_id and c.notification_id=:notification_id";
			return jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<MessageComments>(MessageComments.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			return null;
		}
	}

	@Override
	public Map<String, Object> getNotificationMap(int id) {
		
		return null;	
	}

	/**
	 * Uses the same unread, role-or-user filter as countUnreadMessages and splits the count by
	 * notification_type into alertCount, messageCount and approvalCount. The aggregate always
	 * produces one row, and COALESCE turns the sum over no rows into 0, so nothing unread gives
	 * three zeros.
	 */
	@Override
	public synchronized Map<String, Object> getMessageDetails(String userName, String roleStr) {
		params.clear();
		params.put("userName", userName);
		params.put("roleStr", roleStr);
		if(roleStr != null && roleStr.length() > 1)
			params.put("roles", Arrays.asList(roleStr.split(",")));
		else
			params.put("roles", null);
		try
		{
			sql = "Select COALESCE(sum(case when notification_type = 'INFORMATIVE' then 1 else 0 end),0) as \"alertCount\","
			+ "COALESCE(sum(case when notification_type = 'DM' or notification_type ='MESSAGE' then 1 else 0 end),0) as \"messageCount\","
			+ "COALESCE(sum(case when notification_type = 'REPORT_APPROVAL' or notification_type ='GROUP_APPROVAL' then 1 else 0 end),0) as \"approvalCount\""
			+ " from " + tablePrefix + "ai_notification where readStatus=0 AND ((1=(CASE when :roleStr like '%ALL%' or user_roleName in (:roles) then 1 else 0 end) and notifiedTo = 'ROLE' ) "
			+ "or (1=(CASE when 'ALL'=:userName or user_roleName=:userName then 1 else 0 end) and notifiedTo = 'USER'))";
			return jdbcTemplate.queryForMap(sql, params);
		
		}catch(EmptyResultDataAccessException e)
		{
			return null;
		}
	}

	@Override
	public String getMessageText(String messageText, String value) {
		
		return null;
	}

}
