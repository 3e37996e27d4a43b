package com.quasania;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * JDBC access to the ai_annotation table. init must run before any other method. Each method
 * stores its SQL in lastSql before running it. The two finders use plain SQL with no date
 * conversion; dialect classes override them where dates must be converted.
 */
public class AnnotationDaoImpl {
	NamedParameterJdbcTemplate jdbc;
	String lastSql;
	String tablePrefix = null;

	/**
	 * tablePrefix must be non-null. "Default" in any case means no prefix; otherwise "TEST"
	 * becomes "TEST_", giving the table TEST_ai_annotation.
	 */
	public void init(DataSource dataSource, String ownerPrefix, String tablePrefix) {
		this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		this.jdbc = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * Returns null when no annotation has this id.
	 */
	public AnnotationBean findAnnotation(int id, String timezone) {
		try {
			lastSql = "select a.id as id,a.annotationKey as annotationKey,a.description as description,"
					+ "a.shortDescription as shortDescription, a.startDate as startDate, a.endDate as endDate, a.groupName as groupName,"
					+ "a.owner as owner,a.visibilityType as visibilityType from " + tablePrefix + "ai_annotation a where a.id=:id";
			return jdbc.queryForObject(lastSql, new MapSqlParameterSource("id", id), new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * PVT rows show only to their owner, INT rows only when userType is exactly 'INT', and PUB
	 * rows to everyone. description is not selected.
	 */
	public List<AnnotationBean> findAnnotations(String userName, String userType, String timezone) {
		try {
			lastSql = "select a.id as id, a.annotationKey as annotationKey, a.shortDescription as shortDescription,"
					+ "a.startDate as startDate, a.endDate as endDate, a.groupName as groupName, a.owner as owner, a.visibilityType as visibilityType"
					+ " from " + tablePrefix + "ai_annotation a where((a.visibilityType='PVT' and a.owner=:userName) or (a.visibilityType='INT' and 'INT'=:userType) or a.visibilityType='PUB')";
			return jdbc.query(lastSql, new MapSqlParameterSource("userName", userName).addValue("userType", userType), new BeanPropertyRowMapper<AnnotationBean>(AnnotationBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Deletes every annotation owned by owner and returns how many were deleted.
	 */
	public int deleteAnnotationsByOwner(String owner) {
		try {
			lastSql = "delete from " + tablePrefix + "ai_annotation where owner=:owner";
			return jdbc.update(lastSql, new MapSqlParameterSource("owner", owner));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Moves every annotation owned by oldUser to newUser and returns how many were moved.
	 */
	public int changeAnnotationOwner(String oldUser, String newUser) {
		try {
			lastSql = "update " + tablePrefix + "ai_annotation set owner=:newUser where owner=:oldUser";
			return jdbc.update(lastSql, new MapSqlParameterSource("oldUser", oldUser).addValue("newUser", newUser));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

	/**
	 * Adds a copy of every annotation owned by fromUser, owned by toUser; fromUser keeps its rows.
	 * The copies get new ids. Returns how many rows were copied.
	 */
	public int copyAnnotations(String fromUser, String toUser) {
		try {
			lastSql = "insert into " + tablePrefix + "ai_annotation (annotationKey, description, shortDescription, startDate, endDate, groupName, owner, visibilityType)"
					+ " select a.annotationKey, a.description, a.shortDescription, a.startDate, a.endDate, a.groupName, :toUser, a.visibilityType"
					+ " from " + tablePrefix + "ai_annotation a where a.owner=:fromUser";
			return jdbc.update(lastSql, new MapSqlParameterSource("fromUser", fromUser).addValue("toUser", toUser));
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
	}

}
