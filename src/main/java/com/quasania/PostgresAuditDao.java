/*
 * Audit lookups sharing one builder, find, which selects audit columns from the prefixed ai_audit
 * table under a given where clause into AuditBean; each public method supplies only the clause and
 * its parameters, plus timezone.
 */
package com.quasania;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * PostgreSQL form of the audit lookups (MySqlAuditDao's): startTime is returned shifted from the
 * server zone into the caller's timezone.
 */
public class PostgresAuditDao extends AuditDaoImpl {

	/**
	 * where is appended as raw SQL, so source must hold all its named parameters.
	 */
	private List<AuditBean> find(String where, MapSqlParameterSource source) {
		lastSql = "select au.id, au.resourceId, au.resourceType, au.actionType, au.userName, " + PostgresRequestDao.tz("au.startTime")
				+ " as startTime, au.comments, au.oldValues, au.newValues from " + tablePrefix + "ai_audit au where " + where;
		return jdbc.query(lastSql, source, new BeanPropertyRowMapper<AuditBean>(AuditBean.class));
	}

	@Override
	public List<AuditBean> findByOwner(String userName, String timezone) {
		return find("userName=:userName", new MapSqlParameterSource("userName", userName).addValue("timezone", timezone));
	}

	@Override
	public List<AuditBean> findBySourceAndRange(String resourceType, String resourceId, String timezone) {
		return find("au.resourceType=:resourceType and au.resourceId=:resourceId", new MapSqlParameterSource("resourceType", resourceType)
				.addValue("resourceId", resourceId).addValue("timezone", timezone));
	}

	@Override
	public List<AuditBean> findByOwnerAndRange(String startDate, String endDate, String timezone) {
		// COALESCE turns a null bound into au.startTime itself, dropping it: with startDate null
		// only endDate limits, and with both null every row with a non-null startTime matches.
		return find("au.startTime >=COALESCE(cast(:startDate as timestamp),au.startTime) and au.startTime <=COALESCE(cast(:endDate as timestamp),au.startTime)",
				new MapSqlParameterSource("startDate", startDate).addValue("endDate", endDate).addValue("timezone", timezone));
	}
}
