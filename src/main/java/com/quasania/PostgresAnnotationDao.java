package com.quasania;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * PostgreSQL form of AnnotationDaoImpl. findDescriptions casts its text dates, as PostgreSQL
 * compares no text with a timestamp column; the rest is inherited.
 */
public class PostgresAnnotationDao extends AnnotationDaoImpl {

	@Override
	public List<String> findDescriptions(String groupName, String startDate, String endDate, String userName) {
		lastSql = "select a.description from " + tablePrefix + "ai_annotation a where a.groupName=:groupName"
				+ " and (a.visibilityType='PUB' or a.owner=:userName or (a.visibilityType='INT' and exists (select 1 from ai_user u"
				+ " where u.userName=:userName and u.userType='INT')))"
				+ (endDate == null ? "" : " and a.startDate<=cast(:endDate as timestamp)")
				+ (startDate == null ? "" : " and a.endDate>=cast(:startDate as timestamp)") + " order by a.startDate";
		return jdbc.queryForList(lastSql, new MapSqlParameterSource("groupName", groupName).addValue("userName", userName)
				.addValue("startDate", startDate).addValue("endDate", endDate), String.class);
	}
}
