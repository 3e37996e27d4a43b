/*
 * Reads saved quick-run entries, each a report id with its own parameter rows, and folds an
 * entry's parameters into ';'-joined strings with GROUP_CONCAT. Each method assigns the inherited
 * sql field and binds a fresh MapSqlParameterSource, so the shared params map is not touched.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class MySqlQuickRunDao extends QuickRunDaoImpl{

	@Override
	public Map<String,Object> findDetailById(int id){
		try {
			// Names and values are read by position after splitting on ';', so 'a;b' and '1;2'
			// mean a=1 and b=2, and a value holding ';' adds an element that shifts every later
			// pair. outputTypes takes the file's own output types, else its file type's outputs,
			// else the type itself, or '' for a folder.
			sql="select q.*,nf.name as reportName,nf.type as reportType,nf.outputTypes,GROUP_CONCAT(p.paramName SEPARATOR ';') as paramNames,GROUP_CONCAT(p.paramValue SEPARATOR ';') as paramValues from  "+tablePrefix+"ai_quickrun q join "+tablePrefix+"ai_quickrun_parameter p on p.quickRunId=q.id and q.id=:id join (select f.name,f.type,f.id,COALESCE(GROUP_CONCAT(distinct fo.outputType SEPARATOR ','), GROUP_CONCAT(distinct fto.outputType SEPARATOR ','),if(f.type='folder','',f.type)) as outputTypes from  "+tablePrefix+"ai_fileandfolder f LEFT join ai_filetype_output fto on f.type = fto.fileType LEFT JOIN "+tablePrefix+"ai_filefolder_output fo on fo.fileId=f.id group by f.id) nf on nf.id=q.reportId";
			return jdbcTemplate.queryForMap(sql, new MapSqlParameterSource("id", id));
		}
		catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	@Override
	public List<Map<String,Object>> findByUserAndReport(String user, int reportId){
		try {
			// GROUP BY q.id gives one row per entry, holding its names, values and data types as
			// parallel ';'-joined lists.
			sql="select q.name,GROUP_CONCAT(p.paramName SEPARATOR ';') as paramNames,GROUP_CONCAT(p.paramValue SEPARATOR ';') as paramValues,GROUP_CONCAT(p.paramDataType SEPARATOR ';') as paramTypes from  "+tablePrefix+"ai_quickrun q join "+tablePrefix+"ai_quickrun_parameter p on p.quickRunId=q.id and q.userName=:userName and q.reportId=:reportId GROUP BY q.id";
			return jdbcTemplate.queryForList(sql, new MapSqlParameterSource("userName", user).addValue("reportId", reportId));
		}
		catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	@Override
	public List<Map<String,Object>> findByUser(String userName){
		try {
			// The inner join drops entries whose report has no ai_fileandfolder row.
			sql="select a.id as id, a.name as name,a.reportId as reportId, a.userName as userName, f.name as reportName from " +tablePrefix+ "ai_quickrun a join " +tablePrefix+ "ai_fileandfolder f on a.userName=:userName and a.reportId=f.id";
			return jdbcTemplate.queryForList(sql, new MapSqlParameterSource("userName", userName));
		}
		catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
}
