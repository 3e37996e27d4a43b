/*
 * Reads dynamic messages, their applicable areas and per-user acknowledgement details from tables
 * named with the inherited vdcPrefix. Each query that returns timestamps shifts them from
 * session-zone time into the requested zone, leaving them unchanged when the zone is 'SYSTEM'. The
 * viewer lookups combine three filters: the message must be ACTIVE, inside its start and end
 * window at :currentTime, and not yet acknowledged under a privilege for the user or one of their
 * roles. Each method overwrites the inherited sql field before running it.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OracleDynamicMessageDao extends DynamicMessageDaoImpl {

	@Override
	public List<DynamicMessageBean> findMessages(String owner, String timezone) {
		// idCount sums owner_count per message and area, with coalesce giving 0 when a message has
		// no details. Areas are first reduced to distinct dm_id and area pairs so that repeated
		// values of one area do not multiply the sum: details with owner_count 2 and 3 and two
		// FILE rows give 5, not 10. A message with several areas comes back once per area, and a
		// message with no area row does not come back at all.
		sql = "with idCount "+ 
				"as (select m.id,sum(coalesce(d.owner_count,0)) as ocount,a.applicableTo_area as applicableArea "+
				"from "+
				vdcPrefix +"ai_dm m "+
				"left join " + vdcPrefix +"ai_dm_detail d on m.id=d.dm_id "+
				"join (select aa.dm_id,aa.applicableTo_area from " + vdcPrefix +"ai_dm_applicable_area aa GROUP BY aa.dm_id, aa.applicableTo_area) a on m.id=a.dm_id "+
				"GROUP BY m.id,a.applicableTo_area) "+
				"Select m.id as id, m.type as type, m.subject as subject,m.owner as owner,m.visibility as visibility,m.active as active, "+ 
				"CAST(from_tz((m.start_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as start_date, "+
				"CAST(from_tz((m.end_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as end_date, "+
				"CAST(from_tz((m.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on, "+
				"CAST(from_tz((m.lastupdated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastupdated_on,"
			  
				+ "m.option1 as option1,m.option2 as option2,m.option3 as option3,m.option4 as option4,m.option5 as option5,m.option6 as option6,m.option7 as option7,m.option8 as option8,m.option9 as option9,m.option10 as option10 " 			  
				+ ",i.ocount as ownerCount,i.applicableArea as applicableArea "+
				"from  "+
				vdcPrefix + "ai_dm m "+ 
				"join idCount i on i.id=m.id "+
				"where m.owner=:owner"
				;
		// Rows map to DynamicMessageBean by matching column aliases to property names, so renaming
		// an alias needs a matching property.
		return namedJdbc.query(sql, new MapSqlParameterSource("owner",owner).addValue("timezone",timezone),
				new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}
	
	@Override
	public List<DynamicMessageBean> findMessagesFiltered(Map<String, Object> params) {
		// params must hold timezone, section, currentTime, userName and roles; a collection in
		// roles is expanded into the IN list by the named-parameter template. Window rule: a
		// message with no dates always passes, an end date alone must be after currentTime, a
		// start date alone must be before it, and both must enclose it inclusively. A message
		// granted both to the user and to a role yields one row per matching privilege. userCount
		// comes from the detail row whose acknowledging_user equals that privilege's name, or is 0
		// when there is none.
		sql = "select m.id as id, m.type as type, m.subject as subject,m.description as description,m.owner as owner,m.visibility as visibility,m.active as active, "+ 
				"CAST(from_tz((m.start_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as start_date, "+
				"CAST(from_tz((m.end_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as end_date, "+
				"CAST(from_tz((m.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on, "+
				"CAST(from_tz((m.lastupdated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastupdated_on,"

		  		+ "m.option1 as option1,m.option2 as option2,m.option3 as option3,m.option4 as option4,m.option5 as option5,m.option6 as option6,m.option7 as option7,m.option8 as option8,m.option9 as option9,m.option10 as option10 ," 		  	
		  		+ "coalesce(d.user_count,0) as userCount "
				+ "from  " + vdcPrefix + "ai_dm_applicable_area a join "
				+ vdcPrefix + "ai_dm m on m.id=a.dm_id and applicableTo_area='SECTION' and applicableTo_area_val=:section and m.active='ACTIVE' and "
				+ "CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >:currentTime THEN 1 "
				+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <:currentTime THEN 1 WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1 "
				+ "join " + vdcPrefix + "ai_dm_privilege p on p.dm_id=a.dm_id and isAcknowledged=0 and (( p.user_roleName =:userName and p.privilegeType = 'USER') or ( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' )) "
				+ "left join "+ vdcPrefix +"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";
		return namedJdbc.query(sql, params,
				new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	@Override
	public List<DynamicMessageBean> findActiveMessages(Map<String, Object> params) {
		// Has the same shape as findMessagesFiltered but covers FILE areas matched on :fileId, and
		// its window bounds are inclusive. With no start date and end_date equal to currentTime,
		// this method returns the message while findMessagesFiltered does not.
		sql = 
			" select m.id as id, m.type as type, m.subject as subject,m.description as description,m.owner as owner,m.visibility as visibility,m.active as active, "+ 
			"CAST(from_tz((m.start_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as start_date, "+
			"CAST(from_tz((m.end_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as end_date, "+
			"CAST(from_tz((m.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on, "+
			"CAST(from_tz((m.lastupdated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastupdated_on,"

		  	+ "m.option1 as option1,m.option2 as option2,m.option3 as option3,m.option4 as option4,m.option5 as option5,m.option6 as option6,m.option7 as option7,m.option8 as option8,m.option9 as option9,m.option10 as option10, " 		  	
			+ "coalesce(d.user_count,0) as userCount "
			+ "from  " + vdcPrefix + "ai_dm_applicable_area a join "
						+ vdcPrefix + "ai_dm m on m.id=a.dm_id and applicableTo_area='FILE' and applicableTo_area_val=:fileId and m.active='ACTIVE' and "
						+ "CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "
						+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1 "
			+ "join " + vdcPrefix + "ai_dm_privilege p on p.dm_id=a.dm_id and isAcknowledged=0 and (( p.user_roleName =:userName and p.privilegeType = 'USER') or ( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' )) "
			+ "left join "+ vdcPrefix +"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";
			
		return namedJdbc.query(sql, params,
				new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	@Override
	public List<DynamicMessageDetail> findDetails(int dmId, String timezone) {
		try {
		sql = "select m.id as id, m.dm_id as dm_id,m.acknowledging_user as acknowledging_user,m.comments as comments,m.owner as owner,m.optionselected as optionselected,CAST(from_tz((m.datetime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as datetime,m.owner_count as owner_count,m.user_count as user_count from "
				+ vdcPrefix + "ai_dm_detail m where m.dm_id=:dm_id";
		// Returns every detail row of one message; an unmatched dmId gives an empty list.
		return namedJdbc.query(sql, new MapSqlParameterSource("dm_id", dmId).addValue("timezone",timezone),
				new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
		}

		// Reached only after a caught EmptyResultDataAccessException has been logged.
		return null;
	}
	
	@Override
	public DynamicMessageDetail getDetail(int dmId,String acknowledgingUser,String timezone) {
		try {
		sql = "select m.id as id, m.dm_id as dm_id,m.acknowledging_user as acknowledging_user,m.comments as comments,m.owner as owner,m.optionselected as optionselected,CAST(from_tz((m.datetime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as datetime,m.owner_count as owner_count,m.user_count as user_count from "
				+ vdcPrefix + "ai_dm_detail m where m.dm_id=:dm_id and m.acknowledging_user=:acknowledging_user";
		// queryForObject needs exactly one row. None raises EmptyResultDataAccessException, which
		// is logged and turned into null below; more than one raises a different exception that is
		// not caught here.
		return namedJdbc.queryForObject(sql, new MapSqlParameterSource("dm_id", dmId).addValue("acknowledging_user",acknowledgingUser).addValue("timezone", timezone),
				new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
		}

		return null;
	}
	
	@Override
	public DynamicMessageBean findMessage(Map<String, Object> params) {
		// params must hold id, acknowledging_user, currentTime and timezone. The left join
		// supplies that user's counts, which default to 0 when the user has no detail row. An
		// inactive, out-of-window or unknown message gives no row, and queryForObject then throws,
		// since nothing here catches it.
		sql = "select m.id as id, m.type as type, m.subject as subject,m.description as description,m.owner as owner,m.visibility as visibility,m.active as active, "+ 
			"CAST(from_tz((m.start_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as start_date, "+
			"CAST(from_tz((m.end_date) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as end_date, "+
			"CAST(from_tz((m.created_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as created_on, "+
			"CAST(from_tz((m.lastupdated_on) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastupdated_on,"
		  
				+ "m.option1 as option1,m.option2 as option2,m.option3 as option3,m.option4 as option4,m.option5 as option5,m.option6 as option6,m.option7 as option7,m.option8 as option8,m.option9 as option9,m.option10 as option10, " 		  	
				+ "coalesce(d.user_count,0) as userCount,coalesce(d.owner_count,0) as ownerCount "
				+ "from  " + vdcPrefix + "ai_dm m "
				+ "left join " + vdcPrefix + "ai_dm_detail d on d.acknowledging_user=:acknowledging_user and d.dm_id=m.id "
				+ "where m.id=:id and m.active='ACTIVE' and CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "
			+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1";
			
		return namedJdbc.queryForObject(sql, params,
				new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	@Override
	public List<Map<String, Object>> findMessageMaps(int dmId) {
		try {
			// fileName joins name and type with a dot through nested CONCAT calls, because Oracle
			// CONCAT takes two arguments: name report and type pdf give report.pdf. It is null for
			// every area other than FILE.
			sql = "SELECT a.dm_id as \"dm_id\",a.applicableTo_area as \"applicableTo_area\", a.applicableTo_area_val as \"applicableTo_area_val\",(CASE WHEN a.applicableTo_area ='FILE' THEN CONCAT(f.name,CONCAT('.',f.type)) ELSE null END) as \"fileName\"  from "
					+ vdcPrefix + "ai_dm_applicable_area a  left join " + vdcPrefix + "ai_fileandfolder f on "
					+ "(a.applicableTo_area ='FILE' and f.id=a.applicableTo_area_val) OR f.id=0  where a.dm_id=:dm_id";
			return namedJdbc.queryForList(sql, new MapSqlParameterSource("dm_id", dmId));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
		}

		return null;
	}
}
