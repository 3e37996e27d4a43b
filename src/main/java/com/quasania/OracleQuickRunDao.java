/*
 * Reads saved quick runs, flattening their parameters into delimited strings with Oracle LISTAGG,
 * and returns plain maps with quoted camelCase keys. Each method writes the inherited sql field
 * and runs it through jdbcTemplate. When no row matches, findDetailById returns null and the list
 * methods return an empty list.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OracleQuickRunDao extends QuickRunDaoImpl{
	
	@Override
	public Map<String, Object> findDetailById(int key) {
		try {
			// Parameter names and values are joined with ';' in parameter id order so their
			// positions line up: ids 5 (A=1) and 7 (B=2) give A;B and 1;2. Output types put
			// rptdocument, phtml and prptdocument first. A file's own output rows take precedence
			// over its type's; with neither, the file type itself is used, or '' for folders. The
			// inner join drops quick runs that have no parameter rows.
			this.sql = "with quickrunparam as ( select qrp.quickRunId, listagg(qrp.paramName, ';') within group (order by qrp.id) as \"paramNames\", "
					+ "listagg(qrp.paramValue, ';') within group (order by qrp.id) as \"paramValues\" from "
					+ this.tablePrefix + "ai_quickrun_parameter qrp group by qrp.quickRunId), "
					+ "filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ',') within group (order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT "
					+ "from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ',') within group (order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT from "
					+ this.tablePrefix + "ai_filefolder_output fo group by fo.fileid ), "
					+ "filefolder as (select f.name,f.type ,f.id,COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as outputTypes from "
					+ this.tablePrefix + "ai_fileandfolder f left join filetypeoutput fto on f.type = fto.filetype left join filefolderoutput fo on f.id = fo.fileid) "
					+ "select q.id as \"id\", q.name as \"name\",q.reportId as \"reportId\", q.userName as \"userName\",nf.name as \"reportName\",nf.type as \"reportType\",nf.outputTypes as \"outputTypes\",p.\"paramNames\",p.\"paramValues\" from "
					+ this.tablePrefix + "ai_quickrun q join quickrunparam p on p.quickRunId=q.id and q.id=:id join filefolder nf on nf.id=q.reportId";
			return this.jdbcTemplate.queryForMap(this.sql, new MapSqlParameterSource("id", Integer.valueOf(key)));
		}
		catch(EmptyResultDataAccessException ex) {
			return null;
		}
	}
	
	@Override
	public List<Map<String, Object>> findByUserAndReport(String user, int id) {
		try {
			// Returns one row per quick run of the user for the report, with names, values and
			// data types aggregated in the same order. Runs without parameters give no row.
			this.sql = "select q.name as \"name\",LISTAGG(p.paramName,';') WITHIN GROUP (ORDER BY p.id) as \"paramNames\","
					+ "LISTAGG(p.paramValue,';') WITHIN GROUP (ORDER BY p.id) as \"paramValues\","
					+ "LISTAGG(p.paramDataType,';') WITHIN GROUP (ORDER BY p.id) as \"paramTypes\" from  "
					+ this.tablePrefix + "ai_quickrun q join " + this.tablePrefix + "ai_quickrun_parameter p on p.quickRunId=q.id and q.userName=:userName and q.reportId=:reportId GROUP BY q.id,q.name";
			return this.jdbcTemplate.queryForList(this.sql,
					new MapSqlParameterSource("userName", user).addValue("reportId", Integer.valueOf(id)));
		}
		catch(EmptyResultDataAccessException ex) {
			return null;
		}
	}
	
	@Override
	public List<Map<String, Object>> findByUser(String user) {
		try {
			// The inner join leaves out runs whose report id has no file-and-folder row.
			this.sql = "select a.id as \"id\", a.name as \"name\",a.reportId as \"reportId\", a.userName as \"userName\", f.name as \"reportName\" from  "
					+ this.tablePrefix + "ai_quickrun a join "
					+ this.tablePrefix + "ai_fileandfolder f on a.userName=:userName and a.reportId=f.id";
			return this.jdbcTemplate.queryForList(this.sql, new MapSqlParameterSource("userName", user));
		}
		catch(EmptyResultDataAccessException ex) {
			return null;
		}
	}

}
