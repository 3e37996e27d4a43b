/*
 * Reads dynamic messages, their applicable areas and their per-user detail rows from tables named
 * with vdcPrefix, through the inherited namedJdbc template. Stored timestamps are converted from
 * the server zone to the caller's timezone, and rows are mapped onto beans by column alias.
 * Methods that take a filters map need it to hold a value for each named parameter in their SQL.
 * findMessagesFiltered, findActiveMessages and findMessage share one date-window test against
 * currentTime. Each method first stores its SQL in lastSql.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class MySqlDynamicMessageDao extends DynamicMessageDaoImpl {
	
	@Override
	public List<DynamicMessageBean> findMessages(String owner, String timezone) {
		
		// Pairs each of the owner's messages with its distinct applicable areas, so a message with
		// two areas gives two rows. Detail rows are left-joined, and their owner_count is summed
		// per message and area, with a missing count taken as 0. For example, a message with FILE
		// and SECTION areas and detail counts 1 and 2 gives two rows, each with ownerCount 3.
		lastSql = "select m.id as id, m.type as type, m.subject as subject,m.owner as owner,m.visibility as visibility,m.active as active,"+
					" CONVERT_TZ(m.start_date,'SYSTEM',:timezone) as start_date,CONVERT_TZ(m.end_date,'SYSTEM',:timezone) as end_date, "+
					"CONVERT_TZ(m.created_on,'SYSTEM',:timezone) as created_on,CONVERT_TZ(m.lastupdated_on,'SYSTEM',:timezone) as lastupdated_on, "+
					"m.option1 as option1,m.option2 as option2,m.option3 as option3,m.option4 as option4,m.option5 as option5,"+
					"m.option6 as option6,m.option7 as option7,m.option8 as option8,m.option9 as option9,"+
					"m.option10 as option10,sum(coalesce(d.owner_count,0)) as ownerCount,a.applicableTo_area as applicableArea from  "+ vdcPrefix +"ai_dm m join "+
					"(select aa.dm_id,aa.applicableTo_area from "+vdcPrefix+"ai_dm_applicable_area aa GROUP BY aa.dm_id, aa.applicableTo_area) a "+
					"on m.id=a.dm_id and m.owner=:owner left join "+ vdcPrefix +"ai_dm_detail d on m.id=d.dm_id "+
					"GROUP BY m.id,a.applicableTo_area";
		return namedJdbc.query(lastSql, new MapSqlParameterSource("owner", owner).addValue("timezone", timezone), new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
		
	}

	/**
	 * Returns active, in-window messages aimed at one SECTION value that the user still has to
	 * acknowledge, either directly or through a role.
	 */
	@Override
	public List<DynamicMessageBean> findMessagesFiltered(Map<String, Object> filters) {
		
		// The filters map must hold timezone, section, currentTime, userName and roles, where
		// roles fills the IN list. The CASE keeps a message when both dates are null, when only
		// end_date is set and not before currentTime, when only start_date is set and not after
		// currentTime, or when currentTime lies between the two dates inclusive. For example, a
		// null start with an end of 10:00 and a currentTime of 09:00 passes. A message matched by
		// several unacknowledged privileges appears once per privilege.
		lastSql = "select m.id as id, m.type as type, m.subject as subject,m.description as description,"+
				"m.owner as owner,m.visibility as visibility,m.active as active,"+
				" CONVERT_TZ(m.start_date,'SYSTEM',:timezone) as start_date, "+
				"CONVERT_TZ(m.end_date,'SYSTEM',:timezone) as end_date, "+
				"CONVERT_TZ(m.created_on,'SYSTEM',:timezone) as created_on, "+
				"CONVERT_TZ(m.lastupdated_on,'SYSTEM',:timezone) as lastupdated_on,"+
				"m.option1 as option1,m.option2 as option2,m.option3 as option3,"+
				"m.option4 as option4,m.option5 as option5,"+
				"m.option6 as option6,m.option7 as option7,m.option8 as option8,"+
				"m.option9 as option9,"+
				"m.option10 as option10 ,coalesce(d.user_count,0) as userCount"+
				" from  "+ vdcPrefix +"ai_dm_applicable_area a join "+vdcPrefix+"ai_dm m on m.id=a.dm_id and applicableTo_area='SECTION' and applicableTo_area_val=:section and m.active='ACTIVE' "+
				"and CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "+
				"WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "+
				"WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL "+
				"AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1 join "+vdcPrefix+"ai_dm_privilege p on p.dm_id=a.dm_id "+
				"and isAcknowledged=0 and (( p.user_roleName =:userName and p.privilegeType = 'USER') or ( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' )) "+
				"left join "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";	
		
		return namedJdbc.query(lastSql, filters, new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	/**
	 * Uses the same selection as findMessagesFiltered, but for messages aimed at the FILE whose id
	 * is given under fileId rather than at a section.
	 */
	@Override
	public List<DynamicMessageBean> findActiveMessages(Map<String, Object> filters) {
		
			lastSql = " select m.id as id, m.type as type, m.subject as subject,m.description as description,"+
					"m.owner as owner,m.visibility as visibility,m.active as active,"+
					" CONVERT_TZ(m.start_date,'SYSTEM',:timezone) as start_date, "+
					"CONVERT_TZ(m.end_date,'SYSTEM',:timezone) as end_date, "+
					"CONVERT_TZ(m.created_on,'SYSTEM',:timezone) as created_on, "+
					"CONVERT_TZ(m.lastupdated_on,'SYSTEM',:timezone) as lastupdated_on,"+
					"m.option1 as option1,m.option2 as option2,m.option3 as option3,"+
					"m.option4 as option4,m.option5 as option5,"+
					"m.option6 as option6,m.option7 as option7,m.option8 as option8,"+
					"m.option9 as option9,"+
					"m.option10 as option10, coalesce(d.user_count,0) as userCount"+
					" from  "+ vdcPrefix +"ai_dm_applicable_area a join "+vdcPrefix+"ai_dm m on m.id=a.dm_id and applicableTo_area='FILE'"+
					" and applicableTo_area_val=:fileId and m.active='ACTIVE' "+
					"and CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "+
					"WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "+
					"WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL "+
					"AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1 join "+vdcPrefix+"ai_dm_privilege p on p.dm_id=a.dm_id "+
					"and isAcknowledged=0 and (( p.user_roleName =:userName and p.privilegeType = 'USER') or ( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' )) "+
					"left join "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";
			return namedJdbc.query(lastSql, filters, new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}
	
	/**
	 * Returns every detail row of one message; if there are no rows, the result is an empty list.
	 */
	@Override
	public List<DynamicMessageDetail> findDetails(int messageId, String timezone) {
		
		try
		{
			lastSql = "select m.id as id, m.dm_id as dm_id,m.acknowledging_user as acknowledging_user,m.comments as comments,"+
				"m.owner as owner,m.optionselected as optionselected,CONVERT_TZ(m.datetime,'SYSTEM',:timezone) as datetime,"+
				"m.owner_count as owner_count,m.user_count as user_count from "+vdcPrefix+"ai_dm_detail m where dm_id=:dm_id";
			return namedJdbc.query(lastSql, new MapSqlParameterSource("dm_id", messageId).addValue("timezone", timezone), new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		}
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Looks up the single detail row of one message for one acknowledging user. When there is no
	 * row, it is logged and null is returned; more than one row makes queryForObject throw.
	 */
	@Override
	public DynamicMessageDetail getDetail(int messageId, String acknowledgingUser, String timezone) {
		
		try
		{
			lastSql = "select m.id as id, m.dm_id as dm_id,m.acknowledging_user as acknowledging_user,m.comments as comments,"+
					"m.owner as owner,m.optionselected as optionselected,CONVERT_TZ(m.datetime,'SYSTEM',:timezone) as datetime,"+
					"m.owner_count as owner_count,m.user_count as user_count from "+vdcPrefix+"ai_dm_detail m where m.dm_id=:dm_id"+
					" and m.acknowledging_user=:acknowledging_user";

			return namedJdbc.queryForObject(lastSql, new MapSqlParameterSource("dm_id", messageId).addValue("acknowledging_user", acknowledgingUser)
					.addValue("timezone", timezone), new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		}
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDao.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The filters map needs id, acknowledging_user, currentTime and timezone. The left join keeps
	 * the message when that user has no detail row, and both counts are then 0. Since
	 * queryForObject is not wrapped here, a message that is inactive, outside its window or
	 * missing raises EmptyResultDataAccessException to the caller.
	 */
	@Override
	public DynamicMessageBean findMessage(Map<String, Object> filters) {
		
		lastSql = "select m.id as id, m.type as type, m.subject as subject,m.description as description,"+
				"m.owner as owner,m.visibility as visibility,m.active as active,"+
				" CONVERT_TZ(m.start_date,'SYSTEM',:timezone) as start_date, "+
				"CONVERT_TZ(m.end_date,'SYSTEM',:timezone) as end_date, "+
				"CONVERT_TZ(m.created_on,'SYSTEM',:timezone) as created_on, "+
				"CONVERT_TZ(m.lastupdated_on,'SYSTEM',:timezone) as lastupdated_on,"+
				"m.option1 as option1,m.option2 as option2,m.option3 as option3,"+
				"m.option4 as option4,m.option5 as option5,"+
				"m.option6 as option6,m.option7 as option7,m.option8 as option8,"+
				"m.option9 as option9,"+
				"m.option10 as option10, coalesce(d.user_count,0) as userCount,coalesce(d.owner_count,0) as ownerCount"+
				" from  "+ vdcPrefix +"ai_dm m left join "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=:acknowledging_user "
				+ "and d.dm_id=m.id where m.id=:id and m.active='ACTIVE' "+
				"and CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "+
				"WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "+
				"WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL "+
				"AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 ELSE 0 END = 1";	
		
		return namedJdbc.queryForObject(lastSql, filters, new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	@Override
	public List<Map<String, Object>> findMessageMaps(int messageId) {
		
		try {
			// Returns all columns of the message's applicable-area rows. For FILE rows, fileName
			// joins the file's name and type with a dot, so report and pdf give report.pdf. It is
			// null for other areas or when no file matches.
			lastSql = "SELECT a.*,if(a.applicableTo_area ='FILE',CONCAT(f.name,CONCAT('.',f.type)),null) as fileName from "
					+ vdcPrefix+"ai_dm_applicable_area a left join "+ vdcPrefix+"ai_fileandfolder f on f.id=a.applicableTo_area_val where a.dm_id=:dm_id";
			return namedJdbc.queryForList(lastSql, new MapSqlParameterSource("dm_id", messageId));
		}
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDao.class, e.getMessage(), e);
			return null;
		}
	}
	
}
