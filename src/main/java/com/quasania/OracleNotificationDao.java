package com.quasania;

import java.util.Arrays;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * Queries here rely on Oracle functions (from_tz, tz_offset, SESSIONTIMEZONE, ROWNUM), so they run
 * only against an Oracle schema.
 */
public class OracleNotificationDao extends NotificationDaoImpl {
	
	@Override
	public List<NotificationBean> findNotifications(String user, String roleStr, String timezone, String types) {
		// Each call clears the shared parameter map first, so keys bound by an earlier query do
		// not carry over into this one.
		this.params.clear();
		this.params.put("userName", user);
		this.params.put("roleStr", roleStr);
		
		// The comma list feeds IN (:roles), for example "ADMIN,DEV" becomes ["ADMIN","DEV"]. Only
		// the whole string is trimmed, so "A, B" yields "A" and " B". Null or empty binds null.
		if(roleStr != null && !roleStr.isEmpty())
			this.params.put("roles", Arrays.asList(roleStr.trim().split(",")));
		else
			this.params.put("roles", null);
		
		// 'SYSTEM' keeps the session time zone. Any other value is used as the target zone for
		// createdOn and acknowledgedOn.
		this.params.put("timezone", timezone);
		this.params.put("typeStr", types);
		
		if(types != null && !types.isEmpty())
			this.params.put("types", Arrays.asList(types.trim().split(",")));
		else
			this.params.put("types", null);
		
		try {				
			// A row is visible if it is a USER notification for this user (or the user is 'ALL'),
			// a ROLE notification for a listed role (or roleStr contains 'ALL'), or one the user
			// sent. For MESSAGE rows, unreadCount is owner_count when the user is the sender and
			// user_count otherwise. Other rows get 0. Newest rows come first.
			this.sql = "Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,n.readStatus as readStatus,n.message as message, "
					+ "n.notification_type as notification_type,CAST(from_tz((n.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,"
					+ "n.acknowledgement as acknowledgement,n.acknowledgedBy as acknowledgedBy, CAST(from_tz((n.acknowledgedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as acknowledgedOn,"
					+ "n.approvalReport_outputType as approvalReport_outputType,n.approvalReport_outputId as approvalReport_outputId, n.sender as sender,"
					+ "(CASE when n.notification_type='MESSAGE' and n.sender=:userName then coalesce(c.owner_count,0) when n.notification_type='MESSAGE' and n.sender <> :userName then coalesce(c.user_count,0) else 0 end) as unreadCount "
					+ "from "+ this.tablePrefix + "ai_notification n " 
					+ "left join " + this.tablePrefix + "ai_im_comments c on c.notification_id=n.id "
					+ "where 1=(CASE when :typeStr IS NULL or n.notification_type in (:types) then 1 else 0 end) "
					+ "and ((1=(CASE when 'ALL'=:userName or n.user_roleName=:userName then 1 else 0 end) and n.notifiedTo = 'USER') or (1=(CASE when :roleStr like '%ALL%' or n.user_roleName in (:roles) then 1 else 0 end) and n.notifiedTo = 'ROLE') or 1=(CASE when n.sender=:userName then 1 else 0 end))"
					+ " ORDER BY n.createdOn DESC";
				
			// Column aliases match NotificationBean property names so the row mapper can fill
			// them. Renaming an alias leaves that property unset.
			return this.jdbcTemplate.query(
	            this.sql, this.params,
	            new BeanPropertyRowMapper(NotificationBean.class));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return null;
		}
	}
	
	@Override
	public NotificationBean findNotificationByKey(int key, String timezone) {
		this.params.clear();
		this.params.put("id", key);
		this.params.put("timezone", timezone);
		try {
			
			// Same timestamp conversion as the list query, plus the comments column and without
			// unreadCount.
			this.sql = "Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,n.readStatus as readStatus,n.message as message, n.notification_type as notification_type,"
					+ "CAST(from_tz((n.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,"
					+ "n.acknowledgement as acknowledgement,n.acknowledgedBy as acknowledgedBy, CAST(from_tz((n.acknowledgedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as acknowledgedOn,n.comments as comments,"
					+ "n.approvalReport_outputType as approvalReport_outputType,n.approvalReport_outputId as approvalReport_outputId, n.sender as sender from  "
					+ this.tablePrefix + "ai_notification n " + "where n.id=:id";
			
			// queryForObject throws EmptyResultDataAccessException when the id is absent, and that
			// case is returned as null.
			return this.jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<>(NotificationBean.class));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return null;
		}
	}
       @Override	
       public int countNotifications(int key){
    	   this.params.clear();
    	   this.params.put("NotificationId", key);
    	   try {
    		   // Returns the highest ai_request id that references this notification through
    		   // either approval column, not a row count.
    		   this.sql="select * from (Select max(id) as id from  " + this.tablePrefix + "ai_request where approvalNotificationId=:NotificationId OR grpApprovalNotificationId=:NotificationId order by id desc ) where ROWNUM <= 1";
    		   return this.jdbcTemplate.queryForObject(sql, params, Integer.class);
    	   }
		   catch(EmptyResultDataAccessException ex)
			{
				return 0;
			}
       }
				
	@Override
	public String getMessageText(String user, String roleStr) {
		 this.params.clear();
		 this.params.put("userName", user);
		 this.params.put("roleStr", roleStr);
		 if(roleStr != null && !roleStr.isEmpty())
				this.params.put("roles", Arrays.asList(roleStr.trim().split(",")));
			else
				this.params.put("roles", null);
		 
		 try {
			// Returns four unread totals joined by ';' in a fixed order: informative, DM/MESSAGE,
			// report or group approvals, then summed comment counts. For example "3;1;0;5".
			// Callers split by position. The visibility filter matches findNotifications but has
			// no type filter.
			this.sql = "Select COALESCE(sum(case when notification_type = 'INFORMATIVE' and readStatus=0 then 1 else 0 end),0) || ';' || " +
						"COALESCE(sum(case when (notification_type = 'DM' or notification_type ='MESSAGE') and readStatus=0 then 1 else 0 end),0) || ';' || " +
						"COALESCE(sum(case when (notification_type = 'REPORT_APPROVAL' or notification_type ='GROUP_APPROVAL') and readStatus=0 then 1 else 0 end),0) || ';' || " +
						"COALESCE(sum((CASE when n.notification_type='MESSAGE' and n.sender=:userName then coalesce(c.owner_count,0)"
						+ "when n.notification_type='MESSAGE' and n.sender <> :userName then coalesce(c.user_count,0) else 0 end)),0) as unreadCount from "+ this.tablePrefix + "ai_notification n " +
						"left join " + this.tablePrefix + "ai_im_comments c on n.id=c.notification_id where ((1=(CASE when :roleStr like '%ALL%' or user_roleName in (:roles) then 1 else 0 end) and notifiedTo = 'ROLE' ) or 1=(CASE when n.sender=:userName then 1 else 0 end) or (1=(CASE when 'ALL'=:userName or user_roleName=:userName then 1 else 0 end) and notifiedTo = 'USER'))";
			 
			// A query made only of aggregates always yields exactly one row.
			return this.jdbcTemplate.queryForObject(
	            this.sql, this.params, String.class);
		 }
		 catch(EmptyResultDataAccessException ex)
		 {
			 return null;
		 }
	}
	
}
