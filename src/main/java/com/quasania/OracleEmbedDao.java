/*
 * Reads and updates embed records keyed by keyinfo. Lookups convert validity from stored
 * session-zone time into a requested zone, and the update applies the reverse conversion, so a
 * value read and written back in the same zone keeps its instant. Lookups return a single map or a
 * list of EmbedBean, and the update returns the number of affected rows.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OracleEmbedDao extends EmbedDaoImpl {
	@Override
	public Map<String, Object> findEmbedMap(String key,String timezone) {
		sql = "select e.id as \"id\", e.keyinfo as \"keyinfo\", "
				+ "e.fileid as \"fileid\", e.owner as \"owner\",  "
				+ "CAST(from_tz((e.validity) ,tz_offset(SESSIONTIMEZONE)) at time zone "
				+ "(CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) "
				+ "as \"validity\", e.bypass as \"bypass\", e.token as \"token\", e.department as \"department\" "
				+ "from ai_embed e where keyinfo=:keyinfo";
		// queryForMap expects exactly one row; an unknown key throws
		// EmptyResultDataAccessException to the caller.
		return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo", key).addValue("timezone", timezone));
	}
	
	@Override
	public int updateEmbed(Map<String, Object> params,String key,String tokenInput,String timezone) {
		// Adds timezone to the caller's own map, so the caller sees that entry afterwards.
		params.put("timezone", timezone);
		// validity reverses the read conversion: it is taken as time in :timezone, or in the
		// session zone for 'SYSTEM', and shifted to the session offset for storage. params must
		// also hold owner, validity, bypass, token and keyinfo.
		sql = "update ai_embed set " +
				"owner=:owner,"+
				"validity=CAST(from_tz((:validity) ,(CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)) at time zone "
						+ "tz_offset(SESSIONTIMEZONE) AS TIMESTAMP)," +
				"bypass=:bypass," +
				"token=:token where keyinfo=:keyinfo";
		return namedJdbc.update(sql, params);
	}
	
	@Override
	public Map<String, Object> findEmbedMapByKey(String key, String timezone) {
		
		// ids covers embeds with fileid -1 and takes the file name stored on the embed, while ids2
		// takes the name from the file table for linked files. The union all must yield exactly
		// one row, or queryForMap throws.
		sql="with ids as (select e.id as \"id\", e.keyinfo as \"keyinfo\", e.fileName as \"filename\", e.section as \"section\", e.fileid as \"fileid\", e.owner as \"owner\", "
				+ "CAST(from_tz((e.validity) ,tz_offset(SESSIONTIMEZONE)) at time zone "
				+ "(CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) "
				+ "as \"validity\" ,e.bypass as \"bypass\", e.department as \"department\"from ai_embed e where e.keyinfo=:keyinfo and e.fileid = -1), " + 
				"ids2 as (select e.id as \"id\", e.keyinfo as \"keyinfo\", af.name as \"filename\", e.section as \"section\", "
				+ "e.fileid as \"fileid\", e.owner as \"owner\",  "
				+ "CAST(from_tz((e.validity) ,tz_offset(SESSIONTIMEZONE)) at time zone "
				+ "(CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) "
				+ "as \"validity\",e.bypass as \"bypass\", e.department as \"department\" from ai_embed e join ai_fileandfolder af on af.id = e.fileid where keyinfo=:keyinfo ) " + 
				"select * from ids union all select * from ids2";
		return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo", key).addValue("timezone", timezone));
	}
	
	@Override
	public List<EmbedBean> findEmbedsByFilter(Map<String, Object> params, String timezone) {
		try {
			// params must hold fileId, owner, dept and section, and all four must match. When
			// nothing matches, query returns an empty list.
			sql = "select e.id as \"id\", e.keyinfo as \"keyinfo\" , e.filename as \"filename\", e.section as \"section\", e.keyinfo as \"keyinfo\", "
					+ "e.fileid as \"fileid\", e.owner as \"owner\",  "
					+ "CAST(from_tz((e.validity) ,tz_offset(SESSIONTIMEZONE)) at time zone "
					+ "(CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) "
					+ "as \"validity\", e.bypass as \"bypass\", e.department as \"department\" from ai_embed e "
					+ "where e.fileid =:fileId " + "and e.owner=:owner and e.department =:dept and e.section=:section";

			return namedJdbc.query(sql, new MapSqlParameterSource(params).addValue("timezone", timezone).addValue("timezone", timezone),
					new BeanPropertyRowMapper<EmbedBean>(EmbedBean.class));
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
}
