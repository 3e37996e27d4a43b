/*
 * Runs MySQL reads of the prefixed ai_annotation table and maps each row onto an AnnotationBean,
 * with BeanPropertyRowMapper matching column aliases to bean properties. Both queries shift the
 * stored start and end dates from the server zone into the caller's timezone before returning
 * them. Each method stores its SQL in the inherited lastSql and then runs it on the inherited jdbc
 * template.
 */
package com.quasania;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class MySqlAnnotationDao extends AnnotationDaoImpl {
	
	/**
	 * queryForObject needs exactly one row, so an unknown id raises
	 * EmptyResultDataAccessException, which is turned into a null result.
	 */
	@Override
	public AnnotationBean findAnnotation(int id, String timezone) {
		
		try {			
			// Start and end dates are shifted from the server zone to the given timezone and then cut to a
			// calendar date, so the bean gets no time of day.
			lastSql = "select a.id as id,a.annotationKey as annotationKey,a.description as description,a.shortDescription as shortDescription, "
					+"DATE(CONVERT_TZ(a.startDate,'SYSTEM',:timezone)) as startDate, DATE(CONVERT_TZ(a.endDate,'SYSTEM',:timezone)) as endDate, a.groupName as groupName,a.owner as owner,a.visibilityType as visibilityType "
					+"from "+tablePrefix+"ai_annotation a "
					+"where a.id=:id";
			
			return jdbc.queryForObject(lastSql, new MapSqlParameterSource("id", id).addValue("timezone", timezone), new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		} catch (org.springframework.dao.EmptyResultDataAccessException e) {
			return null;
		}
		
	}
	
	@Override
	public List<AnnotationBean> findAnnotations(String userName, String userType, String timezone) {
		
		try {
			// Visibility rule: PVT rows show only to their owner, INT rows only when userType is
			// 'INT', and PUB rows to everyone. For example, userType 'EXT' sees its own PVT rows
			// plus all PUB rows.
			lastSql = "select a.id as id, a.annotationKey as annotationKey, a.shortDescription as shortDescription, "+
					"DATE(CONVERT_TZ(a.startDate,'SYSTEM',:timezone)) as startDate, DATE(CONVERT_TZ(a.endDate,'SYSTEM',:timezone)) as endDate, a.groupName as groupName,"+
					" a.owner as owner, a.visibilityType as visibilityType "+
					"from "+tablePrefix+"ai_annotation a where"+
					"((a.visibilityType='PVT' and a.owner=:userName) or (a.visibilityType='INT' and 'INT'=:userType) or a.visibilityType='PUB')";
			
			return jdbc.query(lastSql, new MapSqlParameterSource().addValue("userName", userName).addValue("userType", userType).addValue("timezone", timezone), 
					new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		} catch(org.springframework.dao.EmptyResultDataAccessException e) {
			return null;
		}
	}
}
