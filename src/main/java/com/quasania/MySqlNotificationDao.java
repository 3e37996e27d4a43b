/*
 * Reads the notifications a user may see: those addressed to the user, to one of the user's roles,
 * or sent by the user, plus a per-type summary of unread counts. Comma-separated role and type
 * strings are split into lists for SQL IN tests, and the raw strings are bound as well so the SQL
 * can check them for NULL or 'ALL'. Every method clears and refills the inherited params map and
 * assigns the inherited sql field. Timestamps that are returned come back converted from server
 * time to the caller's zone.
 */
package com.quasania;

import java.util.Arrays;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;

public class MySqlNotificationDao extends NotificationDaoImpl {

	@Override
	public List<NotificationBean> findNotifications( String userName, String roleStr, String timezone, String typeStr )
	{
		params.clear();
		params.put("userName", userName);
		params.put("roleStr", roleStr);
		if (roleStr != null && !roleStr.isEmpty()) {
			// trim removes only outer spaces, so 'admin, viewer' yields 'admin' and ' viewer', and
			// the second only matches a role name stored with that leading space.
			params.put("roles", Arrays.asList(roleStr.trim().split(",")) );
		} else {
			// A null list leaves the IN test unable to match, so with roleStr null or empty no
			// ROLE notification is returned.
			params.put("roles", null);
		}
		params.put("timezone", timezone);
		params.put("typeStr", typeStr);
		// A null typeStr switches the type filter off through :typeStr IS NULL. An empty string is
		// not NULL, so it binds types as null below, and the filter then excludes every
		// notification.
		if (typeStr != null && !typeStr.isEmpty()) {
			params.put("types", Arrays.asList(typeStr.trim().split(",")) );
		} else {
			params.put("types", null);
		}
		
		try {
			// unreadCount applies only to MESSAGE notifications: the sender gets owner_count and
			// anyone else gets user_count from the comment row, or 0 without one. userName 'ALL'
			// opens every USER notification, and a roleStr containing ALL anywhere opens every
			// ROLE one.
			sql = "Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,n.readStatus as readStatus,n.message as message,n.notification_type as notification_type,CONVERT_TZ(n.createdOn,'SYSTEM',:timezone) as createdOn,n.acknowledgement as acknowledgement,n.acknowledgedBy as acknowledgedBy,CONVERT_TZ(n.acknowledgedOn,'SYSTEM',:timezone) as acknowledgedOn,n.approvalReport_outputType as approvalReport_outputType,n.approvalReport_outputId as approvalReport_outputId,n.sender as sender,(CASE when n.notification_type='MESSAGE' && n.sender=:userName then coalesce(c.owner_count,0) when n.notification_type='MESSAGE' && n.sender <> :userName then coalesce(c.user_count,0) else 0 end) as unreadCount from "+tablePrefix+"ai_notification n left join "+tablePrefix+"ai_im_comments c on c.notification_id=n.id where 1=(CASE when :typeStr IS NULL or n.notification_type in (:types) then 1 else 0 end) and ((1=(CASE when 'ALL'=:userName or n.user_roleName=:userName then 1 else 0 end) and n.notifiedTo = 'USER') or (1=(CASE when :roleStr like '%ALL%' or n.user_roleName in (:roles) then 1 else 0 end) and n.notifiedTo = 'ROLE') or 1=(CASE when n.sender=:userName then 1 else 0 end)) ORDER BY n.createdOn DESC";
			return jdbcTemplate.query(sql, params, (RowMapper) new BeanPropertyRowMapper(NotificationBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	@Override
	public NotificationBean findNotificationByKey(int id, String timezone) {
		params.clear();
		params.put("id", id);
		params.put("timezone", timezone);
		try {
			sql = "Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,n.readStatus as readStatus,n.message as message, n.notification_type as notification_type,CONVERT_TZ(n.createdOn,'SYSTEM',:timezone) as createdOn,n.acknowledgement as acknowledgement,n.acknowledgedBy as acknowledgedBy, CONVERT_TZ(n.acknowledgedOn,'SYSTEM',:timezone) as acknowledgedOn,n.comments as comments,n.approvalReport_outputType as approvalReport_outputType,n.approvalReport_outputId as approvalReport_outputId, n.sender as sender from  "+tablePrefix+"ai_notification n where n.id=:id";
			// An unknown id is caught below and gives null instead of an exception.
			return (NotificationBean) jdbcTemplate.queryForObject(sql, params, (RowMapper) new BeanPropertyRowMapper(NotificationBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}	
	
	@Override
	public int countNotifications(int NotificationId) {
		params.clear();
		params.put("NotificationId", NotificationId);
		try {
			// The result is the highest ai_request id whose approval or group-approval
			// notification is this one, not a row count; matching ids 12 and 15 give 15.
			sql = "Select max(id) as id from  "+tablePrefix+"ai_request where approvalNotificationId=:NotificationId OR grpApprovalNotificationId=:NotificationId";
			// max() yields NULL when no request matches
			Integer maxId = jdbcTemplate.queryForObject(sql,params,Integer.class);
			return maxId != null ? maxId : 0;
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}	
	@Override
	public String getMessageText(String userName, String roleStr) {
		params.clear();
		params.put("userName", userName);
		params.put("roleStr", roleStr);
		if (roleStr != null && !roleStr.isEmpty()) {
			params.put("roles", Arrays.asList(roleStr.trim().split(",")) );
		} else {
			params.put("roles", null);
		}
		
		try {
			// This returns "informative;messages;approvals;comments" unread totals, e.g.
			// "3;1;0;5", and "0;0;0;0" when no notification is visible.
			sql = "Select CAST(CONCAT(COALESCE(sum(case when notification_type = 'INFORMATIVE' and readStatus=0 then 1 else 0 end),0) ,';', COALESCE(sum(case when (notification_type = 'DM' or notification_type ='MESSAGE') and readStatus=0 then 1 else 0 end),0) ,';', COALESCE(sum(case when (notification_type = 'REPORT_APPROVAL' or notification_type ='GROUP_APPROVAL') and readStatus=0 then 1 else 0 end),0) ,';', COALESCE(sum((CASE when n.notification_type='MESSAGE' and n.sender=:userName then coalesce(c.owner_count,0) when n.notification_type='MESSAGE' and n.sender <> :userName then coalesce(c.user_count,0) else 0 end)),0))AS CHAR CHARACTER SET utf8) as unreadCount from "+tablePrefix+"ai_notification n left join "+tablePrefix+"ai_im_comments c on n.id=c.notification_id where ((1=(CASE when :roleStr like '%ALL%' or user_roleName in (:roles) then 1 else 0 end) and notifiedTo = 'ROLE' ) or 1=(CASE when n.sender=:userName then 1 else 0 end) or (1=(CASE when 'ALL'=:userName or user_roleName=:userName then 1 else 0 end) and notifiedTo = 'USER'))";
			// The CAST to CHAR makes the joined totals one string column, and an aggregate without
			// GROUP BY returns one row even when nothing matches.
			return jdbcTemplate.queryForObject(sql, params, String.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
}
