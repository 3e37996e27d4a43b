package com.quasania;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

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

	/**
	 * Inserts the annotation (keys annotationKey, description, shortDescription, startDate,
	 * endDate, groupName, owner, visibilityType) and returns its generated id.
	 */
	public int insertAnnotation(Map<String, Object> annotation) {
		return new SimpleJdbcInsert(jdbc.getJdbcTemplate()).withTableName(tablePrefix + "ai_annotation")
				.usingColumns(COLUMNS).usingGeneratedKeyColumns("id").executeAndReturnKey(source(annotation)).intValue();
	}

	/**
	 * Updates the annotation with the map's id owned by owner; returns how many rows changed.
	 */
	public int updateAnnotation(Map<String, Object> annotation) {
		lastSql = "update " + tablePrefix + "ai_annotation set annotationKey=:annotationKey, description=:description,"
				+ " shortDescription=:shortDescription, startDate=:startDate, endDate=:endDate, groupName=:groupName,"
				+ " visibilityType=:visibilityType where id=:id and owner=:owner";
		return jdbc.update(lastSql, source(annotation).addValue("id", annotation.get("id")));
	}

	public int deleteAnnotations(List<Integer> ids, String owner) {
		lastSql = "delete from " + tablePrefix + "ai_annotation where id in (:ids) and owner=:owner";
		return jdbc.update(lastSql, new MapSqlParameterSource("ids", ids).addValue("owner", owner));
	}

	public int renameGroup(String newName, String oldName, String owner) {
		lastSql = "update " + tablePrefix + "ai_annotation set groupName=:newName where groupName=:oldName and owner=:owner";
		return jdbc.update(lastSql, new MapSqlParameterSource("newName", newName).addValue("oldName", oldName).addValue("owner", owner));
	}

	public int renameKey(String newKey, String oldKey, String groupName, String owner) {
		lastSql = "update " + tablePrefix + "ai_annotation set annotationKey=:newKey where annotationKey=:oldKey and groupName=:groupName and owner=:owner";
		return jdbc.update(lastSql, new MapSqlParameterSource("newKey", newKey).addValue("oldKey", oldKey)
				.addValue("groupName", groupName).addValue("owner", owner));
	}

	/**
	 * Descriptions of the annotations of groupName that userName may see (as in findAnnotations,
	 * with the user type of ai_user) and that overlap the period; a null bound leaves that side open.
	 */
	public List<String> findDescriptions(String groupName, String startDate, String endDate, String userName) {
		lastSql = "select a.description from " + tablePrefix + "ai_annotation a where a.groupName=:groupName"
				+ " and (a.visibilityType='PUB' or a.owner=:userName or (a.visibilityType='INT' and exists (select 1 from ai_user u"
				+ " where u.userName=:userName and u.userType='INT')))"
				+ (endDate == null ? "" : " and a.startDate<=:endDate") + (startDate == null ? "" : " and a.endDate>=:startDate")
				+ " order by a.startDate";
		return jdbc.queryForList(lastSql, new MapSqlParameterSource("groupName", groupName).addValue("userName", userName)
				.addValue("startDate", startDate).addValue("endDate", endDate), String.class);
	}

	private static final String[] COLUMNS = { "annotationKey", "description", "shortDescription", "startDate", "endDate",
			"groupName", "owner", "visibilityType" };

	private static MapSqlParameterSource source(Map<String, Object> annotation) {
		MapSqlParameterSource source = new MapSqlParameterSource();
		for (String column : COLUMNS)
			source.addValue(column, annotation.get(column));
		return source;
	}

}
