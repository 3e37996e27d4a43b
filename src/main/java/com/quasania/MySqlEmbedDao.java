/*
 * Reads and edits ai_embed rows keyed by keyinfo through the inherited namedJdbc template, and
 * each method first assigns the inherited sql field. Reads return validity in the caller's zone
 * and updateEmbed stores it in server time, so a value read and written back with the same zone
 * keeps its instant.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * MySQL form of EmbedDaoImpl: the Oracle and PostgreSQL queries with validity converted between
 * the server zone and the caller's zone by CONVERT_TZ.
 */
public class MySqlEmbedDao extends EmbedDaoImpl {

	@Override
	public Map<String, Object> findEmbedMap(String keyinfo, String timezone) {
		sql = "select e.id as id, e.keyinfo as keyinfo, e.fileid as fileid, e.owner as owner, CONVERT_TZ(e.validity,'SYSTEM',:timezone) as validity, "
				+ "e.bypass as bypass, e.token as token, e.department as department from ai_embed e where keyinfo=:keyinfo";
		// queryForMap needs exactly one row; an unknown keyinfo raises
		// EmptyResultDataAccessException, which this method does not catch.
		return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo", keyinfo).addValue("timezone", timezone));
	}

	@Override
	public int updateEmbed(Map<String, Object> map, String owner, String validity, String timezone) {
		// The caller's map is changed in place. Besides the added timezone it must hold owner,
		// validity, bypass, token and keyinfo, and the SQL reads those entries rather than the
		// owner and validity arguments.
		map.put("timezone", timezone);
		sql = "update ai_embed set owner=:owner,validity=CONVERT_TZ(:validity,:timezone,'SYSTEM'),bypass=:bypass,token=:token where keyinfo=:keyinfo";
		return namedJdbc.update(sql, map);
	}

	@Override
	public Map<String, Object> findEmbedMapByKey(String keyinfo, String timezone) {
		// fileid -1 keeps the stored filename; other links take the name of their file
		sql = "select e.id as id, e.keyinfo as keyinfo, CASE WHEN e.fileid = -1 THEN e.filename ELSE af.name END as filename, e.section as section, e.fileid as fileid, "
				+ "e.owner as owner, CONVERT_TZ(e.validity,'SYSTEM',:timezone) as validity, e.bypass as bypass, e.department as department from ai_embed e "
				+ "left join ai_fileandfolder af on af.id = e.fileid where e.keyinfo=:keyinfo and (e.fileid = -1 or af.id is not null)";
		// A link whose fileid is not -1 and that has no ai_fileandfolder row is filtered out, so
		// it also ends in EmptyResultDataAccessException.
		return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo", keyinfo).addValue("timezone", timezone));
	}

	@Override
	public List<EmbedBean> findEmbedsByFilter(Map<String, Object> map, String timezone) {
		try {
			sql = "select e.id as id, e.keyinfo as keyinfo, e.filename as filename, e.section as section, e.fileid as fileid, e.owner as owner, "
					+ "CONVERT_TZ(e.validity,'SYSTEM',:timezone) as validity, e.bypass as bypass, e.department as department from ai_embed e "
					+ "where e.fileid =:fileId and e.owner=:owner and e.department =:dept and e.section=:section";
			// The map must supply fileId, owner, dept and section. A null among them matches no
			// row, since = NULL is never true in SQL.
			return namedJdbc.query(sql, new MapSqlParameterSource(map).addValue("timezone", timezone), new BeanPropertyRowMapper<EmbedBean>(EmbedBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
}
