/*
 * Reads audit records from the prefixed ai_audit table through the inherited jdbc template and
 * maps them onto AuditBean by alias, with start times converted from the server zone to the
 * caller's timezone. findByOwner binds through a fresh MapSqlParameterSource, while the two range
 * lookups refill the instance's shared params map. Every method overwrites lastSql, so it holds
 * the SQL of the latest call.
 */
package com.quasania;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class MySqlAuditDao extends AuditDaoImpl {
		
	@Override
	public List<AuditBean> findByOwner(String userName, String timezone){
		
		try
		{
			// Filters on the userName column alone; the timezone only changes how startTime is
			// returned.
			lastSql = "Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType, au.userName as userName,"+
					"CONVERT_TZ(au.startTime,'SYSTEM',:timezone) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from "+tablePrefix+"ai_audit au "+
					"where userName=:userName";
			
			return jdbc.query(lastSql, new MapSqlParameterSource()
					.addValue("userName", userName).addValue("timezone", timezone), new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
		}
		
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			return null;
		}
	}
	
	@Override
	public List<AuditBean> findBySourceAndRange(String resourceType,String resourceId, String timezone) {
		
		// The shared map is cleared first so that keys left by an earlier call are not bound
		// again.
		params.clear();
		params.put("resourceType", resourceType);
		params.put("resourceId", resourceId);
		params.put("timezone", timezone);
		try
		{
			lastSql = "Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType, au.userName as userName, "+
					"CONVERT_TZ(au.startTime,'SYSTEM',:timezone) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from "+tablePrefix+"ai_audit au "+
					"where au.resourceType=:resourceType and au.resourceId=:resourceId";			
			
			return jdbc.query(lastSql, params, new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
			
		}
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AuditDaoImpl.class, "No record Found in DB", e);
			return null;
		}
	}
	
	@Override
	public List<AuditBean> findByOwnerAndRange(String startDate, String endDate, String timezone) {
		
		params.clear();
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("timezone", timezone);
		try
		{
			// COALESCE turns a null bound into au.startTime itself, which always passes. A null
			// startDate therefore leaves the range open at the start, and a null endDate leaves it
			// open at the end. The bounds are compared with the stored, unconverted times.
			lastSql = "Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType, au.userName as userName, "+
					"CONVERT_TZ(au.startTime,'SYSTEM',:timezone) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from "+tablePrefix+"ai_audit au "+
					"where au.startTime >=COALESCE(:startDate,au.startTime) and au.startTime <=COALESCE(:endDate,au.startTime)";	
			
			return jdbc.query(lastSql, params, new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
			
		}
		catch(org.springframework.dao.EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AuditDaoImpl.class, "No record Found in DB", e);
			return null;
		}
		
	}
}
