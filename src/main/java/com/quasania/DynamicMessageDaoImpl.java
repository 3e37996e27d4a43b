/*
 * Stores dynamic messages and their privileges, applicable areas and per-user detail rows, all in
 * tables named with the vdc prefix. init must run first; it sets the prefix and builds the
 * named-parameter template and four insert helpers, one per table. Inserts return generated ids or
 * batch counts, and updates and deletes return affected row counts. The dm_id column ties
 * privilege, area and detail rows to a message id. The sql field and batchSources array are shared
 * by all methods and rebuilt on each call.
 */
package com.quasania;

import java.sql.Types;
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
import org.springframework.jdbc.core.support.SqlLobValue;

public class DynamicMessageDaoImpl implements DynamicMessageDao{
	
	
	NamedParameterJdbcTemplate namedJdbc;
	SimpleJdbcInsert insertMessage;
	SimpleJdbcInsert insertPrivilege;
	SimpleJdbcInsert insertApplicableArea;
	SimpleJdbcInsert insertDetail;
	String sql;
	String lastSql;
	
	SqlParameterSource []batchSources;
	
	String dcPrefix = null;
	String vdcPrefix = null;
	
	/**
	 * For a vdc of "Sales" the tables become Sales_ai_dm, Sales_ai_dm_privilege and so on, while
	 * "Default" in any letter case keeps the bare names.
	 */
	public void init(DataSource dataSource,String department,String vdc)
	{
		// "Default" means no table prefix
		dcPrefix = department.equalsIgnoreCase("Default")? "":department.toString()+"_";
		vdcPrefix  = vdc.toString().equalsIgnoreCase("Default")? "":vdc.toString()+"_";
		
		namedJdbc=new NamedParameterJdbcTemplate(dataSource);
		// Each helper takes its column list from table metadata and returns the key generated in
		// id.
		insertMessage=new SimpleJdbcInsert(dataSource).withTableName(vdcPrefix+"ai_dm").usingGeneratedKeyColumns("id");
		insertPrivilege=new SimpleJdbcInsert(dataSource).withTableName(vdcPrefix+"ai_dm_privilege").usingGeneratedKeyColumns("id");
		insertDetail=new SimpleJdbcInsert(dataSource).withTableName(vdcPrefix+"ai_dm_detail").usingGeneratedKeyColumns("id");
		insertApplicableArea=new SimpleJdbcInsert(dataSource).withTableName(vdcPrefix+"ai_dm_applicable_area").usingGeneratedKeyColumns("id");
	}
	
	@Override
	public int insertMessage(DynamicMessageBean dynamicMessage) {
		int msgId=0;
		// Bean properties are matched to column names, so the bean's fields decide which columns
		// are filled; the returned Number is the new message id.
		Number newId=insertMessage.executeAndReturnKey(new BeanPropertySqlParameterSource(dynamicMessage));
		msgId=newId.intValue();
		return msgId;
	}
	
	

	@Override
	public String getDescription(String requestData,int msgId) {
		String description=null;
		try{
			sql="select description from "+vdcPrefix+"ai_dm where id=:id";
			// queryForObject throws EmptyResultDataAccessException when no row has this id, and
			// the catch turns that into the text "Error".
			description=namedJdbc.queryForObject(sql, new MapSqlParameterSource("id",msgId), String.class);
		}catch(EmptyResultDataAccessException emptyResultEx){
			description="Error";
		}
		return description;
	}
	
	
	@Override
	public int updateMessage(Map<String, Object> dynamicMessage) {
		int messageId=0;
		MapSqlParameterSource mapSqlSource=null;
		try{
			// The statement below names every column, and the named-parameter template refuses a
			// named parameter that has no value, so the map must hold type, subject, visibility,
			// active, start_date, end_date, lastupdated_on, option1 to option10, description and
			// id.
			mapSqlSource=new MapSqlParameterSource(dynamicMessage);
			// Dates are typed TIMESTAMP only when present and non-blank; a blank one is stored as
			// NULL (no date), as on add.
			if(dynamicMessage.get("start_date")!=null && !dynamicMessage.get("start_date").toString().isEmpty())
				mapSqlSource.registerSqlType("start_date",Types.TIMESTAMP);
			else if(dynamicMessage.get("start_date")!=null)
				mapSqlSource.addValue("start_date", null);
			// end_date follows the same three cases as start_date: a non-empty value is bound as
			// TIMESTAMP, an empty string becomes NULL, and an absent key is left untouched.
			if(dynamicMessage.get("end_date")!=null && !dynamicMessage.get("end_date").toString().isEmpty())
				mapSqlSource.registerSqlType("end_date",Types.TIMESTAMP);
			else if(dynamicMessage.get("end_date")!=null)
				mapSqlSource.addValue("end_date", null);
			
			// lastupdated_on is always bound as TIMESTAMP, whatever type the map holds.
			mapSqlSource.registerSqlType("lastupdated_on",Types.TIMESTAMP);
			// A non-null description is wrapped as a CLOB value so long text is written through
			// the LOB handler; a null one is bound as an ordinary null.
			if(dynamicMessage.containsKey("description") && dynamicMessage.get("description") != null)
				mapSqlSource.addValue("description", new SqlLobValue(dynamicMessage.get("description").toString()),Types.CLOB);
			
			sql="update "+vdcPrefix+"ai_dm set type=:type,description=:description,subject=:subject,visibility=:visibility,active=:active,start_date=:start_date,"
					+ "end_date=:end_date,lastupdated_on=:lastupdated_on, option1=:option1,option2=:option2,option3=:option3,option4=:option4,"
					+ "option5=:option5,option6=:option6,option7=:option7,option8=:option8,option9=:option9,option10=:option10 "
					+ "where id=:id";
			
			// Returns the number of rows changed, which is 0 when no row has this id.
			messageId=namedJdbc.update(sql, mapSqlSource);
		}catch(EmptyResultDataAccessException emptyResultEx){
			
		}
		return messageId;
	}

	@Override
	public int deleteMessages(List<Integer> idList) {
		int messageId=0;
		try{
		
			sql="Delete from "+vdcPrefix+"ai_dm where id in (:ids)";
			// The id list is expanded into one placeholder per element; for example [3, 7] becomes
			// in (?, ?).
			messageId=namedJdbc.update(sql, new MapSqlParameterSource("ids",idList));
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return messageId;
	}

	@Override
	public List<DynamicMessageBean> findMessages(String timeZone,String owner) 
	{
		return null;
	}

	@Override
	public DynamicMessageBean findMessage(Map<String ,Object> queryValues) {
		DynamicMessageBean dynamicMessage=null;
		
		return dynamicMessage;
	}

	@Override
	public List<DynamicMessageBean> findMessagesFiltered(Map<String, Object> queryValues) {
		List<DynamicMessageBean> dynamicMessagesList=null;
		return dynamicMessagesList;
	}

	@Override
	public List<DynamicMessageBean> findActiveMessages(Map<String,Object> data) {
		List<DynamicMessageBean> dynamicMessagesList=null;
		
		return dynamicMessagesList;
	}

	@Override
	public List<DynamicMessagePrivilegeBean> findPrivileges(int messageId) {
		List<DynamicMessagePrivilegeBean> privilegeList=null;
		try{
		// The left join pairs each privilege with the detail row written by the same user or role
		// for the same message; coalesce makes ownerCount 0 when no such detail row exists or its
		// owner_count is null.
		sql="SELECT p.*,coalesce(d.owner_count,0) as ownerCount from "+vdcPrefix+"ai_dm_privilege p LEFT JOIN "+vdcPrefix+"ai_dm_detail d on d.acknowledging_user=p.user_roleName and p.dm_id=d.dm_id where p.dm_id=:dm_id";
		// BeanPropertyRowMapper fills the bean properties whose names match the column labels,
		// including the ownerCount alias.
		privilegeList=namedJdbc.query(sql, new MapSqlParameterSource("dm_id",messageId), new BeanPropertyRowMapper(DynamicMessagePrivilegeBean.class));
		}catch(EmptyResultDataAccessException emptyResultEx){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
		}
		return privilegeList;
	}

	@Override
	public int[] insertPrivileges(List<DynamicMessagePrivilegeBean> privilegeList) {
		// There is one parameter source per bean, in list order, so the returned counts line up
		// with privilegeList.
		batchSources=new BeanPropertySqlParameterSource[privilegeList.size()];
		int i=0;

		for(DynamicMessagePrivilegeBean privilegeBean:privilegeList){
			batchSources[i]=new BeanPropertySqlParameterSource(privilegeBean);
			i++;
		}
		// Every bean property that matches a column of the privilege table is inserted; the batch
		// returns per-row counts, not generated ids.
		return insertPrivilege.executeBatch(batchSources);
	}

	@Override
	public int deletePrivileges(int messageId) {
		int deletedCount=0;
		try{
		// Removes every privilege row of the message and returns how many were removed.
		sql="Delete from "+vdcPrefix+"ai_dm_privilege where dm_id=:dm_id";
		deletedCount= namedJdbc.update(sql,new MapSqlParameterSource("dm_id",messageId) );
		}catch(EmptyResultDataAccessException emptyResultEx){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
		}
		return deletedCount;
	}

	@Override
	public List<Map<String, Object>> findMessageMaps(int messageId) {
		return null;
	}

	@Override
	public void insertApplicableAreas(List<Map<String, Object>> areaMapList) {
		// Uses the same batch pattern with map entries as column values; the per-row counts from
		// executeBatch are discarded.
		batchSources=new MapSqlParameterSource[areaMapList.size()];
		int i=0;
		for(Map<String ,Object> areaMap:areaMapList){
			batchSources[i]=new MapSqlParameterSource(areaMap);
			i=i+1;
		}
		insertApplicableArea.executeBatch(batchSources);
	}

	@Override
	public int deleteApplicableAreas(int messageId) {
		int deletedCount=0;
		try{
		// Removes every area row tied to the message id.
		sql="Delete from "+vdcPrefix+"ai_dm_applicable_area where dm_id=:dm_id";
		deletedCount= namedJdbc.update(sql,new MapSqlParameterSource("dm_id",messageId) );
		}catch(EmptyResultDataAccessException emptyResultEx){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DynamicMessageDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
		}
		return deletedCount;
	}

	@Override
	public int insertDetail(Map<String, Object> detailMap) {
		int detailId=0;
		MapSqlParameterSource mapSqlSource=null;

		mapSqlSource=new MapSqlParameterSource(detailMap);
		// Only a non-null comments entry is rewrapped as a CLOB; the other entries go in as given.
		if(detailMap.containsKey("comments") && detailMap.get("comments") != null)
			mapSqlSource.addValue("comments", new SqlLobValue(detailMap.get("comments").toString()),Types.CLOB);
		// Returns the generated id of the new detail row.
		Number newId=insertDetail.executeAndReturnKey(mapSqlSource);
		detailId=newId.intValue();
		return detailId;
	}

	@Override
	public int acknowledgePrivilege(int id,String privilegeType,String userRoleName) {
		int updatedCount=0;
		try{
			// Marks as acknowledged only the rows matching all three of message id, privilege type
			// and user or role name; the count is 0 when none matches.
			sql="update "+vdcPrefix+"ai_dm_privilege set isAcknowledged=1 where dm_id=:dm_id and privilegeType=:privilegeType and user_roleName=:user_roleName";
			updatedCount=namedJdbc.update(sql, new MapSqlParameterSource("dm_id",id).addValue("privilegeType", privilegeType).addValue("user_roleName", userRoleName));
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return updatedCount;
	}

	@Override
	public List<DynamicMessageDetail> findDetails(int id,String timeZone) {
		return null;
	}

	@Override
	public DynamicMessageDetail getDetail(int id,String ownerName,String timeZone) {
		return null;
	}

	@Override
	public int updateDetailOption(Map<String, Object> detailMap) {
		int updatedCount=0;
		try{
			// The map must hold optionselected, datetime, dm_id and acknowledging_user; every row
			// of that message for that user is updated.
			sql="update "+vdcPrefix+"ai_dm_detail set optionselected=:optionselected,datetime=:datetime where dm_id=:dm_id and acknowledging_user=:acknowledging_user";
			updatedCount=namedJdbc.update(sql, detailMap);
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return updatedCount;
	}

	@Override
	public int updateDetailComments(Map<String, Object> detailMap) {
		int updatedCount=0;
		try{
		MapSqlParameterSource mapSqlSource=null;
		mapSqlSource=new MapSqlParameterSource(detailMap);
		// As in insertDetail, non-null comments are bound as a CLOB; the map must also supply
		// owner_count, user_count, dm_id and acknowledging_user.
		if(detailMap.containsKey("comments") && detailMap.get("comments") != null)
			mapSqlSource.addValue("comments", new SqlLobValue(detailMap.get("comments").toString()),Types.CLOB);
		sql="update "+vdcPrefix+"ai_dm_detail set comments=:comments,owner_count=:owner_count,user_count=:user_count where dm_id=:dm_id and acknowledging_user=:acknowledging_user";
		updatedCount=namedJdbc.update(sql, mapSqlSource);
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return updatedCount;
		
	}
	
	@Override
	public int resetUserCount(int msgId, String user) {
		int updatedCount=0;
		try{
			
			// Zeroes user_count on the detail rows of one message for one acknowledging user,
			// leaving owner_count as it is.
			sql="update "+vdcPrefix+"ai_dm_detail set user_count=0 where dm_id=:dm_id and acknowledging_user=:acknowledging_user";
			updatedCount=namedJdbc.update(sql, new MapSqlParameterSource("dm_id",msgId).addValue("acknowledging_user", user));
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return updatedCount;
	}
	
	@Override
	public int resetOwnerCount(int msgId, String user) {
		int updatedCount=0;
		try{
		
			// Counterpart of resetUserCount that zeroes owner_count and leaves user_count as it
			// is.
			sql="update "+vdcPrefix+"ai_dm_detail set owner_count=0 where dm_id=:dm_id and acknowledging_user=:acknowledging_user";
			updatedCount=namedJdbc.update(sql, new MapSqlParameterSource("dm_id",msgId).addValue("acknowledging_user", user));
		}catch(EmptyResultDataAccessException emptyResultEx){
		}
		return updatedCount;
	}

}
