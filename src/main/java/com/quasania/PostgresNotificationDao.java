package com.quasania;

import java.util.Arrays;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * Every method clears and refills the shared params map before it runs its query.
 */
public class PostgresNotificationDao extends NotificationDaoImpl {
	
	
	@Override
	public List<NotificationBean> findNotifications(String userName,String roleStr,String timezone,String typeStr) {
		params.clear();
		params.put("userName",userName);
		params.put("roleStr",roleStr);
		// Only the whole string is trimmed, so "A, B" yields the roles "A" and " B".
		if(roleStr!=null && !roleStr.isEmpty())
		params.put("roles",Arrays.asList(roleStr.trim().split(",")));
		else
		params.put("roles",null);
		params.put("timezone",timezone);
		params.put("typeStr",typeStr);
		// Only a null typeStr disables the type filter. An empty one leaves types null, which
		// matches no row.
		if(typeStr!=null && !typeStr.isEmpty())
		params.put("types",Arrays.asList(typeStr.trim().split(",")));
		else
		params.put("types",null);
		try{
		// A row is kept if it is sent to the user ('ALL' matches every user), sent to one of the
		// roles, or sent by the user. The newest rows come first.
		sql="Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,n.readStatus as readStatus,"
		+ "n.message as message,n.notification_type as notification_type,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.createdOn)) else n.createdOn END) as createdOn,"
		+ "n.acknowledgement as acknowledgement,"
		+ "n.acknowledgedBy as acknowledgedBy,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.acknowledgedOn)) else n.acknowledgedOn END) as acknowledgedOn,"
		+ "n.approvalReport_outputType as approvalReport_outputType,"
		+ "n.approvalReport_outputId as approvalReport_outputId,"
		+ "n.sender as sender,"
		+ "(CASE when n.notification_type='MESSAGE' and n.sender=:userName then "
		+ "coalesce(c.owner_count,0)"
		+ " "
		+ "when n.notification_type='MESSAGE' and n.sender <> :userName then "
		+ "coalesce(c.user_count,0)"
		+ " "
		+ "else "
		+ "0 end) as unreadCount "
		+ "from "+tablePrefix+"ai_notification n "
		+ "left join "+tablePrefix+"ai_im_comments c "
		+ "on c.notification_id=n.id "
		+ "where "
		+ "1=(CASE when :typeStr IS NULL or n.notification_type in (:types) then 1 else 0 end) "
		+ "and ((1=(CASE when 'ALL'=:userName or n.user_roleName=:userName then 1 else 0 end) and "
		+ "n.notifiedTo = 'USER') "
		+ "or "
		+ "(1=(CASE when :roleStr like '%ALL%' or n.user_roleName in (:roles) then 1 else 0 end) and "
		+ "n.notifiedTo = 'ROLE') or "
		+ "1=(CASE when n.sender=:userName then 1 else 0 end))"
		+ " ORDER BY n.createdOn DESC";
		
		return jdbcTemplate.query(sql, params, new BeanPropertyRowMapper<NotificationBean>(NotificationBean.class));
		}
		catch(EmptyResultDataAccessException e){
			return null;
		}
	}
	
	@Override
	public NotificationBean findNotificationByKey(int id,String timezone) {
		params.clear();
		params.put("id",id);
		params.put("timezone",timezone);
		try{
		// Returns null when the id is unknown.
		sql="Select n.id as id,n.user_roleName as user_roleName,n.notifiedTo as notifiedTo,"
		+ "n.readStatus as readStatus,n.message as message, "
		+ "n.notification_type as notification_type,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.createdOn)) else n.createdOn END) as createdOn,"
		+ "n.acknowledgement as acknowledgement,"
		+ "n.acknowledgedBy as acknowledgedBy, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.acknowledgedOn)) else n.acknowledgedOn END) as acknowledgedOn,"
		+ "n.comments as comments,n.approvalReport_outputType as approvalReport_outputType,"
		+ "n.approvalReport_outputId as approvalReport_outputId, "
		+ "n.sender as sender "
		+ "from  "+tablePrefix+"ai_notification n "
		+ "where n.id=:id";
		return jdbcTemplate.queryForObject(sql, params,new BeanPropertyRowMapper<NotificationBean>(NotificationBean.class));
		}
		catch(EmptyResultDataAccessException e){
			return null;
		}
	}

	@Override
	public int countNotifications(int notificationId){
		params.clear();
		params.put("NotificationId",notificationId);
				
		try{
			// This returns the highest matching request id, not a count.
			sql = "Select max(id) as id from "+tablePrefix+"ai_request where approvalNotificationId=:NotificationId OR grpApprovalNotificationId=:NotificationId";
			Integer maxId = jdbcTemplate.queryForObject(sql, params, Integer.class);
			// max() yields null when no request matches
			return maxId != null ? maxId : 0;
		}
		catch(EmptyResultDataAccessException e){
			return 0;
		}
	}

	// Returns the unread counts "informative;dm;approval;comments" joined by ';'
	@Override
	public String getMessageText(String userName,String roleStr) {
		params.clear();
		params.put("userName",userName);
		params.put("roleStr",roleStr);
		if(roleStr!=null && !roleStr.isEmpty())
		params.put("roles",Arrays.asList(roleStr.trim().split(",")));
		else
		params.put("roles",null);
		
		try{
		// An example result is "2;0;1;5"; with no matching notification it is "0;0;0;0".
		sql="Select "
				+ "COALESCE(sum(case when notification_type = 'INFORMATIVE' and readStatus=0 then 1 else 0 end),0) || ';' || "
				+ "COALESCE(sum(case when (notification_type = 'DM' or notification_type ='MESSAGE') and readStatus=0 then 1 else 0 end),0) || ';' || "
				+ "COALESCE(sum(case when (notification_type = 'REPORT_APPROVAL' or notification_type ='GROUP_APPROVAL') and readStatus=0 then 1 else 0 end),0) || ';' || "
				+ "COALESCE(sum((CASE when n.notification_type='MESSAGE' and n.sender=:userName then "
				+ "coalesce(c.owner_count,0)"
				+ " "
				+ "when n.notification_type='MESSAGE' and n.sender <> :userName then "
				+ "coalesce(c.user_count,0)"
				+ " "
				+ "else "
				+ "0 end)),0) as unreadCount "
				+ "from "+tablePrefix+"ai_notification n "
				+ "left join "+tablePrefix+"ai_im_comments c "
				+ "on n.id=c.notification_id "
				+ "where ((1=(CASE when :roleStr like '%ALL%' or user_roleName in (:roles) then 1 else 0 end) and notifiedTo = 'ROLE' ) "
				+ "or 1=(CASE when n.sender=:userName then 1 else 0 end) "
				+ "or (1=(CASE when 'ALL'=:userName or user_roleName=:userName then 1 else 0 end) and notifiedTo = 'USER'))";
		return jdbcTemplate.queryForObject(sql, params, String.class);
		}
		catch(EmptyResultDataAccessException e){
			return null;
		}
	}

}
