package com.quasania;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * JDBC access to the ai_parameter table, whose rows are owned through the userName column. init
 * must run before any other method.
 */
public class ParameterDaoImpl {
	NamedParameterJdbcTemplate jdbcTemplate;
	SimpleJdbcInsert parameterInserter;
	String sql;
	/**
	 * Stays null until init runs, and a query built before that would name "nullai_parameter".
	 */
	String tablePrefix = null;

	/**
	 * tablePrefix must be non-null. "Default" in any case means no prefix; otherwise "TEST"
	 * becomes "TEST_", giving the table TEST_ai_parameter.
	 */
	public void init(DataSource dataSource, String ownerPrefix, String tablePrefix) {
		this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		// The insert is bound to the prefixed table once, and the database generates id.
		this.parameterInserter = new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix + "ai_parameter")
				.usingGeneratedKeyColumns("id");
	}

	/**
	 * Deletes every parameter owned by owner and returns how many were deleted.
	 */
	public int deleteParametersByOwner(String owner) {
		try {
			this.sql = "delete from " + this.tablePrefix + "ai_parameter where userName=:owner";
			return this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("owner", owner));
		} catch (EmptyResultDataAccessException ex) {
			return 0;
		}
	}

	/**
	 * Moves every parameter owned by oldUser to newUser and returns how many were moved.
	 */
	public int changeParameterOwner(String oldUser, String newUser) {
		try {
			// Rows newUser already owns are kept, so afterwards newUser owns both sets and oldUser
			// owns none.
			this.sql = "update " + this.tablePrefix + "ai_parameter set userName=:newUser where userName=:oldUser";
			return this.jdbcTemplate.update(this.sql,
					new MapSqlParameterSource("oldUser", oldUser).addValue("newUser", newUser));
		} catch (EmptyResultDataAccessException ex) {
			return 0;
		}
	}

	/**
	 * Adds a copy of every parameter owned by fromUser, owned by toUser; fromUser keeps its rows.
	 * The copies get new ids. Returns how many rows were copied.
	 */
	public int copyParameters(String fromUser, String toUser) {
		try {
			this.sql = "select p.* from " + this.tablePrefix + "ai_parameter p where p.userName=:fromUser";
			List<ParameterBean> parameters = this.jdbcTemplate.query(this.sql,
					new MapSqlParameterSource("fromUser", fromUser),
					new BeanPropertyRowMapper<ParameterBean>(ParameterBean.class));
			// Each row is written back through the insert, which takes only the table's own
			// columns and leaves id to the database.
			SqlParameterSource[] batchSources = new SqlParameterSource[parameters.size()];
			// The beans are changed in place, so each one is re-owned before its parameter source
			// reads it.
			for (int i = 0; i < parameters.size(); i++) {
				parameters.get(i).setUserName(toUser);
				batchSources[i] = new BeanPropertySqlParameterSource(parameters.get(i));
			}
			// The result is the number of statements in the batch, one per copied row, not a sum
			// of driver update counts; three source rows give 3. With no rows the insert never
			// runs.
			return batchSources.length == 0 ? 0 : this.parameterInserter.executeBatch(batchSources).length;
		} catch (EmptyResultDataAccessException ex) {
			return 0;
		}
	}

	/**
	 * Inserts the parameter and returns its generated id.
	 */
	public int insertParameter(ParameterBean parameter) {
		// The key is narrowed with intValue, so a generated id above Integer.MAX_VALUE would wrap.
		// The bean's own id is neither inserted nor set from the key.
		return this.parameterInserter.executeAndReturnKey(new BeanPropertySqlParameterSource(parameter)).intValue();
	}

	/**
	 * Updates every column of the parameter with the bean's id owned by the bean's userName and
	 * returns how many rows changed.
	 */
	public int updateParameter(ParameterBean parameter) {
		// Every listed column is overwritten, so a null bean property writes NULL. A bean whose
		// userName differs from the row's owner changes 0 rows.
		this.sql = "update " + this.tablePrefix + "ai_parameter set name=:name,datatype=:datatype,displayName=:displayName,"
				+ "displayType=:displayType,defaultValue=:defaultValue,defaultValueType=:defaultValueType,helpText=:helpText,"
				+ "format=:format,isVisible=:isVisible,isRequired=:isRequired,filterBy=:filterBy,filterCondition=:filterCondition,"
				+ "linkedParam=:linkedParam,dataSetId=:dataSetId,dataSetColumnName=:dataSetColumnName,"
				+ "value_displayText=:value_displayText where id=:id and userName=:userName";
		return this.jdbcTemplate.update(this.sql, new BeanPropertySqlParameterSource(parameter));
	}

	/**
	 * Deletes the parameters with these ids owned by owner and returns how many were deleted.
	 */
	public int deleteParameters(List<Integer> ids, String owner) {
		this.sql = "delete from " + this.tablePrefix + "ai_parameter where id in (:ids) and userName=:owner";
		// Spring expands ids into one placeholder per element. Listed ids owned by someone else
		// are left in place and not counted.
		return this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("ids", ids).addValue("owner", owner));
	}

	/**
	 * Returns null when owner has no parameter with this id.
	 */
	public ParameterBean findParameter(int id, String owner) {
		try {
			this.sql = "select p.* from " + this.tablePrefix + "ai_parameter p where p.id=:id and p.userName=:owner";
			return this.jdbcTemplate.queryForObject(this.sql, new MapSqlParameterSource("id", id).addValue("owner", owner),
					new BeanPropertyRowMapper<ParameterBean>(ParameterBean.class));
		} catch (EmptyResultDataAccessException ex) {
			return null;
		}
	}

	/**
	 * Parameters of owner; with linkedParam non-null only those linked to the parameter of that
	 * name.
	 */
	public List<ParameterBean> findParameters(String owner, String linkedParam) {
		this.sql = "select p.* from " + this.tablePrefix + "ai_parameter p where p.userName=:owner"
				+ (linkedParam == null ? "" : " and p.linkedParam=:linkedParam") + " order by p.name";
		// linkedParam is bound even when null but is only referenced when non-null. Null therefore
		// means no filter, never "rows whose linkedParam is NULL". Rows come back sorted by name.
		return this.jdbcTemplate.query(this.sql, new MapSqlParameterSource("owner", owner).addValue("linkedParam", linkedParam),
				new BeanPropertyRowMapper<ParameterBean>(ParameterBean.class));
	}

}
