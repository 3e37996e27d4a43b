/*
 * Persists quick runs and their parameter rows in two prefixed tables through Spring
 * named-parameter JDBC, and links each parameter row to its run through quickRunId. init must run
 * first, because it builds the template and both generated-key inserters. Deletes by id or by user
 * touch only the quick-run table; parameter rows are removed per run with deleteParameters.
 * copyQuickRuns combines insert with a set-based copy of each run's parameters. findDetailById,
 * findByUserAndReport and findByUser return null.
 */
package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

//implementation for 'quick-run' in database (during init() call with ownerPrefix and tableprefix the tables are dynamically mapped, "Default" meaning no prefix). 
public class QuickRunDaoImpl implements QuickRunRepository{
	
	NamedParameterJdbcTemplate jdbcTemplate;
	Map<String,Object> params = new HashMap<String,Object>();
	SimpleJdbcInsert quickRunInserter;
	SimpleJdbcInsert paramInserter;
    String sql;
    String ownerPrefix = null;
    String tablePrefix = null;
    /**
     * Rebuilt on every insertParameters call, so it holds only the most recent batch.
     */
    SqlParameterSource[] batchSources ;
    BeanPropertySqlParameterSource beanSource ;

	
	public void init(DataSource dataSource,String ownerPrefix, String tablePrefix) 
    {
    	 this.ownerPrefix = ownerPrefix.equalsIgnoreCase("Default") ? "" :  ownerPrefix.toString() + "_";
		 this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		 this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		 // Inserts into the quick-run table; the id column is generated and left out of the
		 // insert.
		 this.quickRunInserter = new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix + "ai_quickrun")
	    			.usingGeneratedKeyColumns("id");
		 // Inserts into the parameter table, whose rows point to a run through quickRunId.
		 this.paramInserter = new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix + "ai_quickrun_parameter")
	    			.usingGeneratedKeyColumns("id");
    }

	@Override
	public int insert(QuickRunBean bean) {
		// Bean properties are matched to column names, and the generated id is returned as an int.
		return this.quickRunInserter.executeAndReturnKey(new BeanPropertySqlParameterSource(bean)).intValue();
	}
	
	 /**
	  * Returns null here; OracleQuickRunDao overrides it with the real query.
	  */
	 @Override
	  public Map<String, Object> findDetailById(int key) {
	    return null;
	  }
	
	  @Override
	  public List<Map<String, Object>> findByUserAndReport(String user, int id) {
	    // Callers receive null here, not an empty list.
	    return null;
	  }
		
	@Override
	public int deleteByIds(List<Integer> key) {
		try {
			 // NamedParameterJdbcTemplate expands the list into one placeholder per element, so
			 // [4, 7] becomes "in (?, ?)".
			 this.sql = "Delete from " + this.tablePrefix + "ai_quickrun where id in (:ids)";
			 return this.jdbcTemplate.update(this.sql,
			            new MapSqlParameterSource("ids",key));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return 0;
		}
	}
	
	@Override
	public int update(Map<String,Object> quickrunMap) {
		try {
			 // The map needs name, reportId, id and userName. The row changes only when both id
			 // and userName match, and otherwise 0 is returned.
			 this.sql = "update " + this.tablePrefix + "ai_quickrun set name=:name,reportId=:reportId where id=:id and userName=:userName";
			 return this.jdbcTemplate.update(this.sql,quickrunMap);
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
	@Override
	public List<Map<String, Object>> findByUser(String user) {
		// Callers receive null here, not an empty list.
		return null;
	}
	
	@Override
	public int[] insertParameters(List<Map<String,Object>> quickrunParams) {
		
		// Each map becomes one batch entry, and its keys are matched to the parameter table's
		// column names.
		this.batchSources = new MapSqlParameterSource[quickrunParams.size()];
	    int i =0;
	    for (Map<String,Object> params : quickrunParams) {
	      this.batchSources[i] = new MapSqlParameterSource(params);
	      i++;
	    } 
	    // Returns one update count per input map, in input order.
	    return this.paramInserter.executeBatch(this.batchSources);
	}
	
	@Override
	public int deleteParameters(int id) {
		try {
			// Removes every parameter row of one quick run and returns how many were removed.
			this.sql = "Delete  from " + this.tablePrefix + "ai_quickrun_parameter where quickRunId=:quickRunId";
			return this.jdbcTemplate.update(this.sql,
			            new MapSqlParameterSource("quickRunId",id));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return 0;
		}
	}
	
	@Override
	public int reassignUser(String oldUser, String newUser) {
		MapSqlParameterSource params = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser", newUser);
		
		try {
			// Parameter rows need no change, because they point to the run's id and not to the
			// user.
			this.sql = "update " + this.tablePrefix + "ai_quickrun set userName=:newUser where userName=:oldUser";
			return this.jdbcTemplate.update(this.sql,params);
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
	@Override
	public int deleteByUser(String user) {
		try {
			// Parameter rows of the deleted runs are not touched here.
			this.sql = "delete from " + this.tablePrefix + "ai_quickrun where userName=:oldUser";
			return this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("oldUser", user));
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
	@Override
	public int copyQuickRuns(String fromUser, String toUser) {
		try {
			// Adds a copy of every quick run owned by fromUser, owned by toUser, together with its
			// parameter rows; fromUser keeps its rows. Returns how many quick runs were copied.
			this.sql = "select q.id, q.name, q.reportId, q.userName from " + this.tablePrefix + "ai_quickrun q where q.userName=:fromUser";
			// The selected columns fill the id, name, reportId and userName properties.
			List<QuickRunBean> quickRuns = this.jdbcTemplate.query(this.sql, new MapSqlParameterSource("fromUser", fromUser),
					new BeanPropertyRowMapper<QuickRunBean>(QuickRunBean.class));
			for (QuickRunBean quickRun : quickRuns) {
				// The old id must be read before insert, because the copy gets a fresh generated
				// key and the bean's id is not written.
				int oldId = quickRun.getId();
				quickRun.setUserName(toUser);
				int newId = insert(quickRun);
				// Copies the old run's parameters under the new run's id in one statement per run.
				// For example, runs with 3 and 0 parameters give 2 run inserts and 3 parameter
				// rows.
				this.sql = "insert into " + this.tablePrefix + "ai_quickrun_parameter (quickRunId, paramName, paramValue, paramDataType)"
						+ " select :newId, p.paramName, p.paramValue, p.paramDataType from " + this.tablePrefix + "ai_quickrun_parameter p where p.quickRunId=:oldId";
				this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("newId", newId).addValue("oldId", oldId));
			}
			// Counts copied quick runs, not parameter rows.
			return quickRuns.size();
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
}
