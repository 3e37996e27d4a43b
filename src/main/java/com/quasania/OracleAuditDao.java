/*
 * Reads audit records from the prefixed audit table in three ways: by user name, by resource, and
 * by start-time range. Each query converts startTime from session-zone time into the requested
 * zone, leaving it unchanged when the zone is 'SYSTEM', and maps rows to AuditBean. The resource
 * and range methods reuse the inherited params map and clear it first.
 */
package com.quasania;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OracleAuditDao extends AuditDaoImpl {

	
	
	@Override
	public List<AuditBean> findByOwner(String userName, String timezone) {
		try
		{
			lastSql ="Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType,"
			+ " au.userName as userName, CAST(from_tz((au.startTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)"
			+ " AS TIMESTAMP) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from " 
			+ tablePrefix + "ai_audit au where userName=:userName";
			// This method binds through a new MapSqlParameterSource, so it does not touch the
			// shared params map.
			return jdbc.query(lastSql, new MapSqlParameterSource("userName", userName).addValue("timezone", timezone), new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			return 	null;
		}
	}

	@Override
	public List<AuditBean> findBySourceAndRange(String resourceType, String resourceId, String timezone) {
		params.clear();
		params.put("resourceType", resourceType);
		params.put("resourceId", resourceId);
		params.put("timezone", timezone);
		try
		{
			lastSql ="Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType,"
			+ " au.userName as userName, CAST(from_tz((au.startTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)"
			+ " AS TIMESTAMP) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from " 
			+ tablePrefix + "ai_audit au where au.resourceType=:resourceType and au.resourceId=:resourceId";
			return jdbc.query(lastSql, params, new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			// Logs with AuditDaoImpl as the source class before returning null.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AuditDaoImpl.class,"No record Found in DB", e);
			return 	null;	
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
			// A null startDate or endDate falls back to the row's own startTime, which removes
			// that bound. With both null, every row with a non-null startTime matches. The bounds
			// are compared with the stored startTime, not the converted value, and the query has
			// no owner condition.
			lastSql ="Select au.id as id, au.resourceId as resourceId, au.resourceType as resourceType, au.actionType as actionType,"
			+ " au.userName as userName, CAST(from_tz((au.startTime) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)"
			+ " AS TIMESTAMP) as startTime, au.comments as comments, au.oldValues as oldValues, au.newValues as newValues from " 
			+ tablePrefix + "ai_audit au where au.startTime >=COALESCE(:startDate,au.startTime) and au.startTime <=COALESCE(:endDate,au.startTime)";
			
			return jdbc.query(lastSql, params, new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, AuditDaoImpl.class,"No record Found in DB", e);
			return 	null;	
		}
	}
}
