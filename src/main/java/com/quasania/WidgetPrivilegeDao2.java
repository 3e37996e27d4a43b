/*
 * Reads, inserts and deletes rows of the prefixed ai_anot_privilege table through Spring JDBC.
 * `init` must run first, because it computes the prefixes and builds the templates and the batch
 * inserter every other method uses. Lookups and deletes filter by dashboard and widget id through
 * named parameters. Both batch methods insert through one `SimpleJdbcInsert` and store their
 * parameter arrays in fields that each call overwrites.
 */
package com.quasania;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class WidgetPrivilegeDao2 implements WidgetPrivilegeDao{

	DataSource dataSource;
	NamedParameterJdbcTemplate namedJdbc;
	SimpleJdbcInsert privilegeInsert;
	JdbcTemplate jdbcTemplate;
	Map<String, Object> sqlParams = new HashMap<String, Object>();
	String sql;
	String schemaPrefix = null;
	String tablePrefix=null;
	SqlParameterSource[] beanParams;
	MapSqlParameterSource [] mapParams;
	BeanPropertySqlParameterSource beanParam;
	public void init(DataSource dataSource, String schemaName,
			String tablePrefix) {
		 // A name of "Default", ignoring case, gives no prefix; any other name gets a trailing
		 // underscore, e.g. "sales" becomes "sales_".
		 schemaPrefix = (schemaName.equalsIgnoreCase("Default") ? "" : schemaName.toString() + "_");
	        // With tablePrefix "t1", the table becomes t1_ai_anot_privilege, and every query below
	        // is built on this prefix.
	        this. tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		this.dataSource=dataSource;
		namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		// The database generates the id column, so it is left out of each insert.
		privilegeInsert=new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix+"ai_anot_privilege").usingGeneratedKeyColumns("id");
		jdbcTemplate=new JdbcTemplate(this.dataSource);
	}

	@Override
	public List<Map<String, Object>> findWidgetPrivileges(String dashboardKey,
			String commentid,String userName) {
		Map<String, Object> sqlParams = new HashMap<String, Object>();
		sqlParams.put("privilegeId", userName);
		sqlParams.put("dashboardId",dashboardKey);
		sqlParams.put("widgetId",commentid);
			try {
				String sql = "select * from "+tablePrefix+"ai_anot_privilege where dashboard_id =:dashboardId and widget_id=:widgetId";
				// Returns one column-to-value map per matching row, and an empty list when none
				// match.
				return namedJdbc.queryForList(sql, sqlParams);
			} catch (EmptyResultDataAccessException ex) {
					AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, WidgetPrivilegeDao2.class, ex.getMessage(), ex);
				return null;
			}
	}

	@Override
	public int[] saveWidgetPrivileges(List<WidgetPrivilegeBean> widgetPrivilegeBean) {
		beanParams= new BeanPropertySqlParameterSource[widgetPrivilegeBean.size()];
		int index=0;
		for(WidgetPrivilegeBean privilege:widgetPrivilegeBean){
			// Bean properties supply the column values, matched by name to the table's columns.
			beanParam= new BeanPropertySqlParameterSource(privilege);
			beanParams[index]=beanParam;
			index++;
		}
		// Returns one affected-row count per bean, in list order.
		return privilegeInsert.executeBatch(beanParams);
	}




	@Override
	public int updateWidgetMaps(List<Map<String, Object>> sqlParams) {
		// each map holds the ai_anot_privilege columns of one privilege; answers the rows saved
		mapParams = new MapSqlParameterSource[sqlParams.size()];
		for (int i = 0; i < mapParams.length; i++)
			mapParams[i] = new MapSqlParameterSource(sqlParams.get(i));
		// Sums the per-row counts, so three inserted maps give [1,1,1] and a result of 3.
		return Arrays.stream(privilegeInsert.executeBatch(mapParams)).sum();
	}

	@Override
	public int countWidgets() {
		return 0;
	}

	@Override
	public int deleteWidgetPrivileges(String dashboardid, String widgetid) {
		int updateRecords = 0;
		try {
			Map<String, Object> sqlParams = new HashMap<String, Object>();
			sqlParams.put("dashboardId", dashboardid);
			sqlParams.put("widgetId",widgetid);
			String sql="Delete from "+tablePrefix+"ai_anot_privilege where dashboard_id=:dashboardId and widget_id=:widgetId";
			// Returns the number of rows deleted, which is 0 when no privilege matches.
			updateRecords = namedJdbc.update(sql, sqlParams);
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
		}
		return updateRecords;

	}

	
	
}
