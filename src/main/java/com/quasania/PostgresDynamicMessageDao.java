/*
 * Runs the PostgreSQL statements for dynamic messages: an owner's message list with summed
 * acknowledgement counts, the messages a user or one of their roles has still to acknowledge for a
 * section or a file, single messages, detail rows and the areas a message applies to. Each method
 * writes its statement into the inherited sql field, puts the inherited vdcPrefix in front of
 * every table name and runs it on the inherited namedJdbc template. Every timestamp these methods
 * return passes through the same CASE, which keeps the stored value for 'SYSTEM' and otherwise
 * shifts it to the offset in :timezone.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class PostgresDynamicMessageDao extends DynamicMessageDaoImpl {

	/**
	 * Returns one row per message of the owner and per distinct area kind it applies to. The inner
	 * GROUP BY turns repeated area values into one row, so each detail row is summed once per area
	 * kind. ownerCount adds owner_count over the detail rows, and a message without any gets 0
	 * through the left join and coalesce.
	 */
	@Override
	public List<DynamicMessageBean> findMessages(String owner,String timezone) {
		// :timezone has to parse as an interval, such as '+05:30'. The inner timezone call reads
		// the stored value as time in the server's TIMEZONE setting, and the outer one expresses
		// it at that offset, so on a UTC server 10:00 comes back as 15:30. A NULL :timezone makes
		// the comparison NULL, which falls to ELSE and returns the stored value just as 'SYSTEM'
		// does.
		sql="select m.id as id, m.type as type, m.subject as subject,"
		+ "m.owner as owner,m.visibility as visibility,"
		+ "m.active as active, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.start_date)) else m.start_date END) as start_date,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.end_date)) else m.end_date END) as end_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.created_on)) else m.created_on END) as created_on,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.lastupdated_on)) else m.lastupdated_on END) as lastupdated_on, "
		+ "m.option1 as option1,"
		+ "m.option2 as option2,m.option3 as option3,"
		+ "m.option4 as option4,m.option5 as option5,m.option6 as option6,"
		+ "m.option7 as option7,m.option8 as option8,m.option9 as option9,"
		+ "m.option10 as option10,"
		+ "sum(coalesce(d.owner_count,0)) as ownerCount,"
		+ "a.applicableTo_area as applicableArea "
		+ "from  "+vdcPrefix+"ai_dm m join (select aa.dm_id,aa.applicableTo_area from "+vdcPrefix+"ai_dm_applicable_area aa GROUP BY aa.dm_id, aa.applicableTo_area) a "
		+ "on m.id=a.dm_id and m.owner=:owner left join "+vdcPrefix+"ai_dm_detail d "
		+ "on m.id=d.dm_id GROUP BY m.id,a.applicableTo_area";
				
		// BeanPropertyRowMapper matches snake_case labels such as start_date to camelCase
		// properties. It lowercases each label before the lookup, so a label PostgreSQL has
		// folded, like ownercount, still reaches ownerCount.
		return namedJdbc.query(sql, new MapSqlParameterSource("owner",owner).addValue("timezone", timezone), new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	
	/**
	 * The map must hold timezone, section, currentTime, userName and roles, a collection that
	 * NamedParameterJdbcTemplate expands into the IN list. A message is returned only when it is
	 * ACTIVE, linked to that SECTION value, inside its date window at currentTime, and has a
	 * privilege row with isAcknowledged '0' for the user name or one of the roles.
	 */
	@Override
	public List<DynamicMessageBean> findMessagesFiltered(Map<String,Object> map) {
		// The date window leaves a missing side open: no dates always match, an end date alone
		// needs end_date >= currentTime, a start date alone needs start_date <= currentTime, and
		// two dates use BETWEEN, which includes both ends. currentTime is compared with the
		// stored, unshifted dates. Each matching privilege row gives its own result row, so a
		// message granted to both the user and a role comes back once per grant. userCount comes
		// from the detail row whose acknowledging_user is that grant's user or role name, or is 0
		// when there is none.
		sql="select m.id as id, m.type as type, m.subject as subject,m.description as description,"
		+ "m.owner as owner,m.visibility as visibility,"
		+ "m.active as active, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.start_date)) else m.start_date END) as start_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.end_date)) else m.end_date END) as end_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.created_on)) else m.created_on END) as created_on, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.lastupdated_on)) else m.lastupdated_on END) as lastupdated_on,"
		+ "m.option1 as option1,"
		+ "m.option2 as option2,m.option3 as option3,"
		+ "m.option4 as option4,m.option5 as option5,m.option6 as option6,"
		+ "m.option7 as option7,m.option8 as option8,m.option9 as option9,"
		+ "m.option10 as option10 ,coalesce(d.user_count,0) as userCount "
		+ "from  "+vdcPrefix+"ai_dm_applicable_area a join "+vdcPrefix+"ai_dm m "
		+ "on m.id=a.dm_id and applicableTo_area='SECTION' "
		+ "and applicableTo_area_val=:section "
		+ "and m.active='ACTIVE' and "
		+ "CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 "
		+ "WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 "
		+ "ELSE 0 END = 1 "
		+ "join "+vdcPrefix+"ai_dm_privilege p "
		+ "on p.dm_id=a.dm_id and isAcknowledged='0' and (( "
		+ "p.user_roleName =:userName and p.privilegeType = 'USER') "
		+ "or ( "
		+ "p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ))"
		+ " left join "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";

		return namedJdbc.query(sql,map,new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	/**
	 * Applies the same privilege, status and date-window filter as findMessagesFiltered to
	 * messages linked to a FILE area whose value equals :fileId, so the map holds fileId in place
	 * of section.
	 */
	@Override
	public List<DynamicMessageBean> findActiveMessages(Map<String,Object> map) {
		sql=" select m.id as id, m.type as type, m.subject as subject,m.description as description,"
		+ "m.owner as owner,m.visibility as visibility,"
		+ "m.active as active, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.start_date)) else m.start_date END) as start_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.end_date)) else m.end_date END) as end_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.created_on)) else m.created_on END) as created_on, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.lastupdated_on)) else m.lastupdated_on END) as lastupdated_on,"
		+ "m.option1 as option1,"
		+ "m.option2 as option2,m.option3 as option3,"
		+ "m.option4 as option4,m.option5 as option5,m.option6 as option6,"
		+ "m.option7 as option7,m.option8 as option8,m.option9 as option9,"
		+ "m.option10 as option10, coalesce(d.user_count,0) as userCount "
		+ "from  "+vdcPrefix+"ai_dm_applicable_area a join "+vdcPrefix+"ai_dm m "
		+ "on m.id=a.dm_id and applicableTo_area='FILE' "
		+ "and applicableTo_area_val=:fileId "
		+ "and m.active='ACTIVE' and "
		+ "CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 "
		+ "WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 "
		+ "ELSE 0 END = 1 "
		+ "join "+vdcPrefix+"ai_dm_privilege p "
		+ "on p.dm_id=a.dm_id and isAcknowledged='0' and (( "
		+ "p.user_roleName =:userName and p.privilegeType = 'USER') "
		+ "or ( "
		+ "p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ))"
		+ " left join "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=p.user_roleName and m.id=d.dm_id";
		return namedJdbc.query(sql, map ,new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	
	
	/**
	 * Lists all detail rows of one message, with datetime shifted by :timezone like the message
	 * dates; a message without details gives an empty list.
	 */
	@Override
	public List<DynamicMessageDetail> findDetails(int dmId, String timezone) {
		try{
		sql="select m.id as id, m.dm_id as dm_id,"
		+ "m.acknowledging_user as acknowledging_user,"
		+ "m.comments as comments,m.owner as owner,"
		+ "m.optionselected as optionselected,"
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.datetime)) else m.datetime END) as datetime,"
		+ "m.owner_count as owner_count,m.user_count as user_count "
		+ "from "+vdcPrefix+"ai_dm_detail m where dm_id=:dm_id";
		return  namedJdbc.query(sql, 
				new MapSqlParameterSource("dm_id",dmId).addValue("timezone", timezone), 
				new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		}
		catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * queryForObject needs exactly one detail row for the message and acknowledging user. With
	 * none, the row is logged and null is returned. Two or more raise
	 * IncorrectResultSizeDataAccessException, which this catch does not take.
	 */
	@Override
	public DynamicMessageDetail getDetail(int dmId, String  acknowledgingUser, String timezone) {
		try{
			sql="select m.id as id, m.dm_id as dm_id,"
					+ "m.acknowledging_user as acknowledging_user,"
					+ "m.comments as comments,m.owner as owner,"
					+ "m.optionselected as optionselected,"
					+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.datetime)) else m.datetime END) as datetime,"
					+ "m.owner_count as owner_count,m.user_count as user_count "
					+ "from "+vdcPrefix+"ai_dm_detail m where m.dm_id=:dm_id and m.acknowledging_user=:acknowledging_user";
			return namedJdbc.queryForObject(sql, 
					new MapSqlParameterSource("dm_id",dmId).addValue("acknowledging_user", acknowledgingUser).addValue("timezone", timezone), 
					new BeanPropertyRowMapper<DynamicMessageDetail>(DynamicMessageDetail.class));
		}
		catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The map must hold id, acknowledging_user, currentTime and timezone. The message is found
	 * only when ACTIVE and inside its date window. userCount and ownerCount come from that user's
	 * detail row, or are 0 when the left join finds none.
	 */
	@Override
	public DynamicMessageBean findMessage(Map<String, Object> map) {
		
		sql="select m.id as id, m.type as type, m.subject as subject,m.description as description,"
		+ "m.owner as owner,m.visibility as visibility,"
		+ "m.active as active, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.start_date)) else m.start_date END) as start_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.end_date)) else m.end_date END) as end_date, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.created_on)) else m.created_on END) as created_on, "
		+ "(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),m.lastupdated_on)) else m.lastupdated_on END) as lastupdated_on,"
		+ "m.option1 as option1,"
		+ "m.option2 as option2,m.option3 as option3,"
		+ "m.option4 as option4,m.option5 as option5,m.option6 as option6,"
		+ "m.option7 as option7,m.option8 as option8,m.option9 as option9,"
		+ "m.option10 as option10, coalesce(d.user_count,0) as userCount,"
		+ "coalesce(d.owner_count,0) as ownerCount "
		+ "from  "+vdcPrefix+"ai_dm m left join "+vdcPrefix+"ai_dm_detail d "
		+ "on d.acknowledging_user=:acknowledging_user and d.dm_id=m.id "
		+ "where m.id=:id and "
		+ "m.active='ACTIVE' and "
		+ "CASE WHEN m.start_date IS NULL AND m.end_date IS NULL THEN 1 "
		+ "WHEN m.start_date IS NULL AND m.end_date IS NOT NULL AND m.end_date >=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NULL AND m.start_date <=:currentTime THEN 1 "
		+ "WHEN m.start_date IS NOT NULL AND m.end_date IS NOT NULL AND (:currentTime BETWEEN m.start_date and m.end_date) THEN 1 "
		+ "ELSE 0 END = 1";
		
		// No match raises EmptyResultDataAccessException to the caller, as nothing here catches
		// it.
		return namedJdbc.queryForObject(sql, map, new BeanPropertyRowMapper<DynamicMessageBean>(DynamicMessageBean.class));
	}

	/**
	 * Lists every area row of one message as a map, adding the file's name for FILE areas; no rows
	 * gives an empty list.
	 */
	@Override
	public List<Map<String, Object>> findMessageMaps(int dmId) {
		try{
		// The quoted aliases keep their mixed case as map keys, where PostgreSQL would lowercase
		// unquoted ones. applicableTo_area_val is cast to integer only on FILE rows. Other areas
		// join on NULL, match no file and get a NULL fileName. A FILE row gets name and type
		// joined by a dot, e.g. 'sales.pdf'.
		sql="SELECT a.dm_id as \"dm_id\",a.applicableTo_area as \"applicableTo_area\",a.applicableTo_area_val as \"applicableTo_area_val\","
			+ "CASE WHEN a.applicableTo_area ='FILE' THEN CONCAT(f.name,'.',f.type) ELSE NULL END  as \"fileName\" "
			+ "from "+vdcPrefix+"ai_dm_applicable_area a left join "+vdcPrefix+"ai_fileandfolder f "
			+ "on f.id=(CASE WHEN a.applicableTo_area ='FILE' THEN a.applicableTo_area_val::integer ELSE NULL END) "
			+ "where a.dm_id=:dm_id";
			return namedJdbc.queryForList(sql,new MapSqlParameterSource("dm_id",dmId));
		}
		catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, e.getMessage(), e);
			return null;
		}
	}

}
