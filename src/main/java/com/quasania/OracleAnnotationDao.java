/*
 * Loads annotation beans from the prefixed annotation table, either one by id or every one the
 * user may see, mapping aliased columns onto AnnotationBean properties.
 */
package com.quasania;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OracleAnnotationDao extends AnnotationDaoImpl{

	@Override
	public AnnotationBean findAnnotation(int id, String str) {
		try
		{
			lastSql = "select a.id as id,a.annotationKey as annotationKey,a.description as description,"
			+ "a.shortDescription as shortDescription, a.startDate as startDate, a.endDate as endDate, a.groupName as groupName,"
			+ "a.owner as owner,a.visibilityType as visibilityType from " + tablePrefix + "ai_annotation a where a.id=:id";

			// queryForObject throws EmptyResultDataAccessException when no row has this id, and
			// the catch turns that into null.
			return jdbc.queryForObject(lastSql, new MapSqlParameterSource("id", id), new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			return 	null;
		}
	}

	@Override
	public List<AnnotationBean> findAnnotations(String userName, String accessLevel, String groupId) {
		
		try
		{
			
			// Visibility rule: PVT rows appear only for their owner, INT rows only when
			// accessLevel is exactly 'INT', and PUB rows for everyone. When nothing matches, query
			// returns an empty list.
			lastSql = "select a.id as id, a.annotationKey as annotationKey, a.shortDescription as shortDescription,"
			+ "a.startDate as startDate, a.endDate as endDate, a.groupName as groupName, a.owner as owner, a.visibilityType as visibilityType"
			+ " from " + tablePrefix + "ai_annotation a where((a.visibilityType='PVT' and a.owner=:userName) or (a.visibilityType='INT' and 'INT'=:userType) or a.visibilityType='PUB')";
			return jdbc.query(lastSql, new MapSqlParameterSource("userName", userName).addValue("userType", accessLevel), new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		
		}catch(EmptyResultDataAccessException e)
		{
			return 	null;
		}
	}

}
