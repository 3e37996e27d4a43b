/*
 * Persists embed records in the unprefixed ai_embed table using Spring JDBC. init must run first;
 * it sets the department and vdc prefixes and builds the templates and an insert helper that
 * returns generated ids. Inserting returns the new id, deleting takes a map of ids, and listing
 * keeps the rows whose department column equals the department prefix.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class EmbedDaoImpl implements EmbedDao4 {

	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbc;
	SimpleJdbcInsert insertEmbed;
	String dcPrefix = null;
	String vdcPrefix = null;
	String sql;

	public void init(DataSource dataSource, String department, String vdc) {
		// "Default" means no table prefix
		dcPrefix = department.equalsIgnoreCase("Default") ? ""
				: department.toString() + "_";
		vdcPrefix = vdc.toString().equalsIgnoreCase("Default") ? ""
				: vdc.toString() + "_";

		namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		jdbc = new JdbcTemplate(dataSource);
		insertEmbed = new SimpleJdbcInsert(dataSource).withTableName(
				"ai_embed").usingGeneratedKeyColumns("id");
		
	}

	@Override
	public int insertEmbed(EmbedBean embed, String dataAccessType, String department) {
		int maxEmbedId = 0;
		try{
			// Any failure, not only a data access error, is logged and leaves the result at 0, so
			// 0 tells the caller that no row was added.
			maxEmbedId = insertEmbed.executeAndReturnKey(new BeanPropertySqlParameterSource(embed)).intValue();
		}catch(Exception e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, EmbedDaoImpl.class, e.getMessage(), e);
		}
		
		return maxEmbedId;
	}

	@Override
	public Map<String, Object> findEmbedMap(String eId, String timeZone) {
		return null;
	}

	@Override
	public int updateEmbed(Map<String, Object> updateMap, String dataAccessType, String department, String timeZone) {

		return 0;
	}

	@Override
	public Map<String, Object> findEmbedMapByKey(String Id, String timeZone) {
		return null;

	}

	@Override
	public List<EmbedBean> findEmbedsByFilter(Map<String, Object> Filter,
			String timeZone) {
		return null;
	}

	@Override
	public int deleteEmbeds(Map<String, Object> embedIds, String utcTime) {
		int deleteRes = 0;
		try{
			sql = "delete from ai_embed where id in (:ids)";
			// The map must carry an ids entry; a collection there is expanded into one IN
			// placeholder per id.
			deleteRes=namedJdbc.update(sql, embedIds);
		}catch(EmptyResultDataAccessException emptyResultEx){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
		}
		return deleteRes;
	}


	@Override
	public List<EmbedBean> findAllEmbeds() {
		try{
			sql="select * from ai_embed e where e.department =:dept";
			// The filter value is dcPrefix itself with the trailing underscore included, so
			// department "Finance" matches rows holding "Finance_", and "Default" matches rows
			// holding the empty string.
			return namedJdbc.query(sql,new MapSqlParameterSource().addValue("dept", dcPrefix), new BeanPropertyRowMapper<EmbedBean>(EmbedBean.class));
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return null;
	}
}
