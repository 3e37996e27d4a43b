/*
 * Reads and updates embed records in ai_embed, shifting the validity timestamp between the
 * server's zone and a caller-given offset with the same CASE form the other PostgreSQL data access
 * classes use. Each method writes the inherited sql field and runs it on namedJdbc.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class PostgresEmbedDao extends EmbedDaoImpl {

	/**
	 * queryForMap needs exactly one row for keyinfo; none or several raise an exception to the
	 * caller.
	 */
	@Override
	public Map<String, Object> findEmbedMap(String keyinfo, String timezone) {
		sql="select e.id as id, e.keyinfo as keyinfo, e.fileid as fileid, e.owner as owner, "
				+ " (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),e.validity)) else e.validity END) as validity, e.bypass as bypass, e.token as token, e.department as department from ai_embed e where keyinfo=:keyinfo";
				return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo",keyinfo).addValue("timezone", timezone));
	}


	@Override
	public int updateEmbed(Map<String, Object> map, String owner, String validity, String timezone) {
		// The caller's map is changed here: it gains the timezone entry. It must already carry
		// owner, validity, bypass, token and keyinfo, which the statement reads from it.
		map.put("timezone", timezone);
		// validity is converted back from :timezone into the database's zone, the reverse of the
		// reads; a null timezone stores it unchanged.
		sql="update ai_embed set owner=:owner,validity="
				+ "(CASE when 'SYSTEM'<>:timezone then "
				+ " timezone(current_setting('TIMEZONE'),timezone(:timezone::interval,cast(:validity as timestamp)))"
				+ " else cast(:validity as timestamp) END),bypass=:bypass,token=:token where keyinfo=:keyinfo";
		return namedJdbc.update(sql,map);
	}


	@Override
	public Map<String, Object> findEmbedMapByKey(String keyinfo, String timezone) {
		// ids covers embeds with fileid -1 and keeps the filename stored on the embed. ids2 takes
		// the name from the file row that fileid points to. queryForMap then needs the union to
		// hold exactly one row.
		sql="with ids as "
				+ "( select  e.id as id, e.keyinfo as keyinfo, e.filename as filename, e.section as section, e.fileid as fileid, e.owner as owner, "
				+ " \t(CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),e.validity)) else e.validity END) as validity, e.bypass as bypass, e.department as department from ai_embed e \t"
				+ " where keyinfo=:keyinfo and e.fileid = -1), "
				+ "ids2 as (select  e.id as id, e.keyinfo as keyinfo, af.name as filename, e.section as section, e.fileid as fileid, e.owner as owner,  (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),e.validity)) else e.validity END) as validity, e.bypass as bypass, e.department as department from ai_embed e "
				+ " join ai_fileandfolder af on af.id = e.fileid"
				+ " where keyinfo=:keyinfo)"
				+ " select * from ids union all select * from ids2";
		return namedJdbc.queryForMap(sql, new MapSqlParameterSource("keyinfo",keyinfo).addValue("timezone", timezone));

	}


	@Override
	public List<EmbedBean> findEmbedsByFilter(Map<String, Object> map, String timezone) {
		try{
			// The map must supply fileId, owner, dept and section, each matched exactly. The rows
			// come back mapped onto EmbedBean.
			sql = "select e.id as id, e.keyinfo as keyinfo, e.filename as filename, e.section as section, e.keyinfo as keyinfo, e.fileid as fileid, e.owner as owner, "
					+ " (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),e.validity)) else e.validity END) as validity, e.bypass as bypass, e.department as department from ai_embed e"
					+ " where e.fileid =:fileId and e.owner=:owner and e.department =:dept and e.section=:section";
			return namedJdbc.query(sql, new MapSqlParameterSource(map).addValue("timezone", timezone).addValue("timezone", timezone), new BeanPropertyRowMapper<EmbedBean>(EmbedBean.class));
		}catch(EmptyResultDataAccessException e){
			return null;
		}
	}




}
