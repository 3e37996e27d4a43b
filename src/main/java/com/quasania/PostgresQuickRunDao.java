package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class PostgresQuickRunDao extends QuickRunDaoImpl {

	@Override
	public Map<String, Object> findDetailById(int id) {
		try{
		// Runs with no parameters, or whose report is missing from ai_fileandfolder, give no row,
		// and the method then returns null.
		sql="select q.id as \"id\",q.name as \"name\",q.reportId as \"reportId\",q.userName as \"userName\",nf.name as \"reportName\",nf.type as \"reportType\",nf.outputTypes as \"outputTypes\","
			+ "string_agg(p.paramName,';') as \"paramNames\","
			+ "string_agg(p.paramValue,';') as \"paramValues\" "
			+ "from  "+tablePrefix+"ai_quickrun q join "+tablePrefix+"ai_quickrun_parameter p "
			+ "on p.quickRunId=q.id and q.id=:id "
			+ "join (select f.name,f.type,f.id,COALESCE(string_agg(distinct fo.outputType, ','), string_agg(distinct fto.outputType, ','),CASE WHEN f.type='folder' THEN '' ELSE f.type END) as outputTypes from  "
			+ tablePrefix+"ai_fileandfolder f LEFT join ai_filetype_output fto on f.type = fto.fileType LEFT join "+tablePrefix+"ai_filefolder_output fo on fo.fileId=f.id group by f.id) nf on nf.id=q.reportId group by q.id,nf.name,nf.type,nf.outputTypes";
			return jdbcTemplate.queryForMap(sql,new MapSqlParameterSource("id",id));
		}
		catch(EmptyResultDataAccessException  e){
			return null;
		}
	}

	@Override
	public List<Map<String, Object>> findByUserAndReport(String userName,int reportId) {
		try{
		// There is one row per quick run, and runs without parameters are left out.
		sql="select q.name,string_agg(p.paramName,';') as \"paramNames\",string_agg(p.paramValue,';') as \"paramValues\",string_agg(p.paramDataType,';') as \"paramTypes\""
			+ " from  "+tablePrefix+"ai_quickrun q join "+tablePrefix+"ai_quickrun_parameter p "
			+ "on p.quickRunId=q.id and q.userName=:userName and q.reportId=:reportId GROUP BY q.id";
			return jdbcTemplate.queryForList(sql,new MapSqlParameterSource("userName",userName).addValue("reportId", reportId));
		}
		catch(EmptyResultDataAccessException  e){
			return null;
		}
	}

	@Override
	public List<Map<String, Object>> findByUser(String userName) {
		try{
		// Runs whose report is missing from ai_fileandfolder are left out.
		sql="select a.id as \"id\", a.name as \"name\",a.reportId as \"reportId\", a.userName as \"userName\", f.name as \"reportName\""
			+ " from  "+tablePrefix+"ai_quickrun a join "+tablePrefix+"ai_fileandfolder f "
			+ "on a.userName=:userName and a.reportId=f.id";
			return jdbcTemplate.queryForList(sql,new MapSqlParameterSource("userName",userName));
		}
		catch(EmptyResultDataAccessException  e){
			return null;
		}
	}




}
