/*
 * Reads and updates file and folder metadata in the prefixed ai_fileandfolder table and its side
 * tables, with SQL that relies on listagg, dual, ROWNUM, from_tz, CONNECT BY and merge. Each
 * method builds its statement in the inherited sql field, binds named parameters through namedJdbc
 * (or jdbc for parameterless reads), and maps rows to FileBean, FileTypeBean or plain maps. Table
 * names take tablePrefix, and the same prefix without its trailing underscore becomes the
 * :deptcode department for user and role checks. The versions of one file share category, path,
 * name and type, plus owner outside RESOURCES, and the row with isDefault = 1 stands for the file.
 * Most methods log a failure and return null, 0 or -1 instead of throwing.
 */
package com.quasania;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class DaoLogSource extends FileFolderDaoImpl {

	/**
	 * Lists the default version of each file and folder in :category that the user may see, as
	 * FileBean rows with times shifted to :timezone. The caller's map must hold category,
	 * isArchived, isPurged, userName, roles and timezone; this method adds deptcode to that same
	 * map. Folders are listed only when they are neither archived nor purged, while other types
	 * must match the given isArchived and isPurged flags. The list shows folders first, then
	 * orders by name.
	 */
	@Override
	public List<FileBean> getFilesAndFolder(Map<String, Object> params) {
		try {
			// Derives the department from the table prefix by dropping its trailing underscore, so
			// "TEST_" gives "TEST" and the empty prefix gives "Default".
			params.put("deptcode", !tablePrefix.equals("")
					&& tablePrefix != null ? tablePrefix.substring(0,
					tablePrefix.length() - 1) : "Default");

			// The first union branch keeps rows owned by the user, or any RESOURCES row owned by
			// someone in the department. The second keeps rows owned by others when the visibility
			// fits (INT for INT users, or PUB) and an ai_privilege row grants access to one of
			// :roles or to the user by name. outputTypes prefers the file's own outputs, then the
			// type's outputs, then the type itself, with '' for folders. Each listagg puts
			// rptdocument, phtml and prptdocument first.
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ')"
					+ " within group (order by case when fto.outputtype IN "
					+ "('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT "
					+ "from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ')"
					+ " within group (order by case when fo.outputtype IN "
					+ "('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT "
					+ "from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ) "
					+ "select  distinct  f.id as id,f.name as name,f.description as description,f.versionNo as "
					+ "versionNo,f.path as path,f.type as type,f.category as category,  f.owner as owner,f.visibilityType as visibilityType,"
					+ "f.visible as visible,f.createdBy as createdBy,CAST(from_tz((f.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,  "
					+ "f.isDefault as isDefault,CAST(from_tz((f.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy,  "
					+ "f.isArchivable as isArchivable,f.isArchived as isArchived,f.isPurgeable as isPurgeable,"
					+ "f.isPurged as isPurged,f.rootFolder as rootFolder,  null AS absolutePath,"
					+ " COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as outputTypes from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category left join filetypeoutput fto on f.type = fto.filetype "
					+ "left join filefolderoutput fo on f.id = fo.fileid where f.id in"
					+ " (select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category and"
					+ " f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in "
					+ "('rptlibrary','rpttemplate') ) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
					+ "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') union "
					+ "select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = "
					+ "c.category and f.category=:category and f.isDefault = 1 and (f.visible "
					+ "= 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) join ai_user u on f.owner <> "
					+ "u.userName and u.userName=:userName and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or "
					+ "f.visibilityType='PUB') join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' "
					+ "or f.visibilityType='PUB') and f.category=:category and (( p.user_roleName "
					+ "in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))  "
					+ ") "
					+ "ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
			// BeanPropertyRowMapper fills FileBean properties by matching column aliases, so each
			// alias must stay equal to a property name. absolutePath is selected as null here.
			return namedJdbc.query(sql, params, new BeanPropertyRowMapper<FileBean>(
					FileBean.class));
		} catch (Exception e) {
			// Any error, including a missing named parameter, is logged, and the caller then gets
			// null instead of an empty list.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Selects the same rows as getFilesAndFolder, but returns maps and adds canedit. canedit comes
	 * from the privilegeop subquery for the user's roles or name, and is 0 when no privilege row
	 * matched, as it is for the user's own files.
	 */
	@Override
	public List<Map<String, Object>> getFilesAndFolders(
			Map<String, Object> params) {
		try {
			// Writes deptcode into the caller's map, with the same rule as above: "TEST_" gives
			// "TEST" and "" gives "Default".
			params.put(
					"deptcode",
					!tablePrefix.equals("") && tablePrefix != null ? tablePrefix
							.substring(0, tablePrefix.length() - 1) : "Default");

			// Aliases are quoted so the map keys keep their camel case. Dates come back as text in
			// 'yyyy-mm-dd hh24:mi:ss', with the hour in 24-hour form.
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ') within group (order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT"
					+ " from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ') within group (order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT"
					+ " from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ), privilegeop as  (select p.canedit,p.fileid from "
					+ tablePrefix
					+ "ai_privilege p join "
					+ tablePrefix
					+ "ai_fileandfolder f "
					+ "on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
					+ "and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))) "
					+ "select  distinct  f.id as \"id\",f.name as \"name\",f.description as \"description\",f.versionNo as "
					+ "\"versionNo\",f.path as \"path\",f.type as \"type\",f.category as \"category\",  f.owner as \"owner\",f.visibilityType as \"visibilityType\","
					+ "f.visible as \"visible\",f.createdBy as \"createdBy\",to_char(CAST(from_tz((f.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"createdOn\",  "
					+ "f.isDefault as \"isDefault\",to_char(CAST(from_tz((f.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"lastUpdatedOn\",f.lastUpdatedBy as \"lastUpdatedBy\",  "
					+ "f.isArchivable as \"isArchivable\",f.isArchived as \"isArchived\",f.isPurgeable as \"isPurgeable\",f.isPurged as \"isPurged\","
					+ "f.rootFolder as \"rootFolder\",  null AS \"absolutePath\","
					+ " COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as \"outputTypes\", "
					+ "(case when pg.canedit is null then 0 else pg.canedit end) as \"canedit\" "
					+ "from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = c.category left join "
					+ "filetypeoutput fto on f.type = fto.filetype left join filefolderoutput fo on f.id = fo.fileid "
					+ "left join privilegeop pg on f.id = pg.fileid "
					+ "where f.id in "
					+ "(select f.id "
					+ "from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = c.category and "
					+ "f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type "
					+ "in ('rptlibrary','rpttemplate') ) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) join ai_user u on "
					+ "f.owner = u.userName and u.department=:deptcode and (u.userName =:userName"
					+ " OR f.category='RESOURCES') "
					+ "union "
					+ "select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category =" 
					+ " c.category and f.category=:category and f.isDefault = 1 and (f.visible "
					+ "= 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) join ai_user u on f.owner <> "
					+ "u.userName and u.userName=:userName and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or "
					+ "f.visibilityType='PUB') join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' "
					+ "or f.visibilityType='PUB') and f.category=:category and (( p.user_roleName "
					+ "in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))  "
					+ ") "
					+ "ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
			// Each map is keyed by the quoted aliases; with queryForList, no matching rows give an
			// empty list, not null.
			return namedJdbc.queryForList(sql, params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Same as getFilesAndFolders, but :ids is read from params. Both branches of the union
	 * filter on :ids.
	 */
	@Override
	public List<Map<String, Object>> getFilesAndFoldersForDash(
			Map<String, Object> params, List<Integer> ids) {
		try {
			params.put(
					"deptcode",
					!tablePrefix.equals("") && tablePrefix != null ? tablePrefix
							.substring(0, tablePrefix.length() - 1) : "Default");

			// Both union branches add f.id in (:ids), so a listed id still has to pass the same
			// ownership or privilege tests; ids that fail them are dropped instead of reported.
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ') within group (order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT"
					+ " from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ') within group (order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT"
					+ " from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ), privilegeop as  (select p.canedit,p.fileid from "
					+ tablePrefix
					+ "ai_privilege p join "
					+ tablePrefix
					+ "ai_fileandfolder f "
					+ "on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
					+ "and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))) "
					+ "select  distinct  f.id as \"id\",f.name as \"name\",f.description as \"description\",f.versionNo as "
					+ "\"versionNo\",f.path as \"path\",f.type as \"type\",f.category as \"category\",  f.owner as \"owner\",f.visibilityType as \"visibilityType\","
					+ "f.visible as \"visible\",f.createdBy as \"createdBy\",to_char(CAST(from_tz((f.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"createdOn\",  "
					+ "f.isDefault as \"isDefault\",to_char(CAST(from_tz((f.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"lastUpdatedOn\",f.lastUpdatedBy as \"lastUpdatedBy\",  "
					+ "f.isArchivable as \"isArchivable\",f.isArchived as \"isArchived\",f.isPurgeable as \"isPurgeable\",f.isPurged as \"isPurged\","
					+ "f.rootFolder as \"rootFolder\",  null AS \"absolutePath\","
					+ " COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as \"outputTypes\", "
					+ "(case when pg.canedit is null then 0 else pg.canedit end) as \"canedit\" "
					+ "from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = c.category left join "
					+ "filetypeoutput fto on f.type = fto.filetype left join filefolderoutput fo on f.id = fo.fileid "
					+ "left join privilegeop pg on f.id = pg.fileid "
					+ "where f.id in "
					+ "(select f.id "
					+ "from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = c.category and "
					+ "f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type "
					+ "in ('rptlibrary','rpttemplate') ) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids)  join ai_user u on "
					+ "f.owner = u.userName and u.department=:deptcode and (u.userName =:userName"
					+ " OR f.category='RESOURCES') "
					+ "union "
					+ "select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category =" 
					+ " c.category and f.category=:category and f.isDefault = 1 and (f.visible "
					+ "= 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids) join ai_user u on f.owner <> "
					+ "u.userName and u.userName=:userName and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or "
					+ "f.visibilityType='PUB') join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' "
					+ "or f.visibilityType='PUB') and f.category=:category and (( p.user_roleName "
					+ "in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))  "
					+ ") "
					+ "ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
			// The result has the same shape as getFilesAndFolders, one map per visible file,
			// including canedit.
			return namedJdbc.queryForList(sql, params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Applies the same selection as getFilesAndFolder, but also builds absolutePath from the
	 * category's folderpath. For example, folderpath '/Reports', path '/Sales/', name 'q1', type
	 * 'pdf' and version 3 give '/Reports/Sales/q1.pdf;3'. A folder adds neither extension nor
	 * version. A default RESOURCES row drops ';version', so a library 'lib.rptlibrary' keeps a
	 * fixed path across versions.
	 */
	@Override
	public List<FileBean> getInternalFilesAndFolder(Map<String, Object> params) {
		try {
			params.put("deptcode", !tablePrefix.equals("")
					&& tablePrefix != null ? tablePrefix.substring(0,
					tablePrefix.length() - 1) : "Default");

			// This path has no owner or rootFolder prefix, unlike getAbsoluteFilePaths; it is
			// relative to the category folder.
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ')"
					+ " within group (order by case when fto.outputtype IN "
					+ "('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT "
					+ "from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ')"
					+ " within group (order by case when fo.outputtype IN "
					+ "('rptdocument','phtml','prptdocument') then 1 else 2 end) as OUTPUT "
					+ "from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ) "
					+ "select  distinct  f.id as id,f.name as name,f.description as description,f.versionNo as "
					+ "versionNo,f.path as path,f.type as type,f.category as category,  f.owner as owner,f.visibilityType as visibilityType,"
					+ "f.visible as visible,f.createdBy as createdBy,CAST(from_tz((f.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,  f.isDefault as isDefault,CAST(from_tz((f.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastUpdatedOn,"
					+ "f.lastUpdatedBy as lastUpdatedBy,  f.isArchivable as isArchivable,f.isArchived as isArchived,f.isPurgeable as isPurgeable,"
					+ "f.isPurged as isPurged,f.rootFolder as rootFolder,  CONCAT(CONCAT(c.folderpath,f.path),CONCAT(f.name,(case when f.type='folder' then '' "
					+ "else CONCAT(CONCAT('.',f.type),case when f.category='RESOURCES' and f.isDefault=1 then '' else CONCAT(';',f.versionNo) end) end))) AS absolutePath,"
					+ " COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as outputTypes from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category left join filetypeoutput fto on f.type = fto.filetype "
					+ "left join filefolderoutput fo on f.id = fo.fileid where f.id in"
					+ " (select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category and"
					+ " f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in "
					+ "('rptlibrary','rpttemplate') ) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
					+ "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') union "
					+ "select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category = "
					+ "c.category and f.category=:category and f.isDefault = 1 and (f.visible "
					+ "= 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) join ai_user u on f.owner <> "
					+ "u.userName and u.userName=:userName and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or "
					+ "f.visibilityType='PUB') join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' "
					+ "or f.visibilityType='PUB') and f.category=:category and (( p.user_roleName "
					+ "in (:roles) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER'))  "
					+ ") "
					+ "ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
			return namedJdbc.query(sql, params, new BeanPropertyRowMapper<FileBean>(
					FileBean.class));
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns every version of the file that owns the given id by joining ai_fileandfolder to
	 * itself on category, path, name and type, and on owner outside RESOURCES. If id 10 is version
	 * 2 of a report with versions 1, 2 and 3, all three rows come back with absolutePath and
	 * outputTypes. Only id and timezone are bound.
	 */
	@Override
	public List<FileBean> getFilesForAllVersions(int id, String timezone) {
		try {
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ') within group (order by 1) as OUTPUT "
					+ "from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ') within group (order by 1) as OUTPUT"
					+ " from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ) "
					+ "select  distinct  n.id as id,n.name as name,n.description as description,n.versionNo as "
					+ "versionNo,n.path as path,n.type as type,n.category as category,  n.owner as owner,n.visibilityType as visibilityType,"
					+ "n.visible as visible,n.createdBy as createdBy,CAST(from_tz((n.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,  "
					+ "n.isDefault as isDefault,CAST(from_tz((n.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastUpdatedOn,n.lastUpdatedBy as lastUpdatedBy,  "
					+ "n.isArchivable as isArchivable,n.isArchived as isArchived,n.isPurgeable as "
					+ "isPurgeable,n.isPurged as isPurged,n.rootFolder as rootFolder,  CONCAT(CONCAT(c.folderpath,n.path),CONCAT(n.name,(case when n.type='folder' then '' else "
					+ "CONCAT(CONCAT('.',n.type),case when n.category='RESOURCES' and n.isDefault=1 then '' else CONCAT(';',n.versionNo) end) end))) AS absolutePath, "
					+ "COALESCE(fo.output, fto.output, (case when n.type='folder' then '' else n.type end)) as outputTypes from "
					+ tablePrefix
					+ "ai_fileandfolder f "
					+ "join "
					+ tablePrefix
					+ "ai_fileandfolder n on f.category=n.category AND "
					+ "f.path=n.path and f.name=n.name and f.type=n.type and (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) "
					+ "and f.id=:id join ai_category c on n.category = c.category left join filetypeoutput fto on n.type = fto.filetype "
					+ "left join filefolderoutput fo on n.id = fo.fileid";
			// The ids and timezone go in as a fresh MapSqlParameterSource, so this method neither
			// reads nor changes the shared paramMap.
			return namedJdbc.query(sql, new MapSqlParameterSource("id", id)
					.addValue("timezone", timezone),
					new BeanPropertyRowMapper<FileBean>(FileBean.class));
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns one string per matching id, made of that file's version numbers joined by commas,
	 * with the default version first and the rest from highest down. With versions 1, 2 and 3 and
	 * default 2, the result is "2,3,1". An id with no row adds nothing, so the list can be shorter
	 * than ids.
	 */
	@Override
	public List<String> getAllVersionsForFile(List<Integer> ids) {
		try {
			sql = "SELECT listagg(n.versionNo , ',') within group (order by n.isDefault DESC,n.versionNo DESC) as versions FROM "
					+ tablePrefix
					+ "ai_fileandfolder f "
					+ "join "
					+ tablePrefix
					+ "ai_fileandfolder n on f.category=n.category AND f.path=n.path AND "
					+ "f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) AND f.id in (:ids) group by f.id";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("ids", ids), String.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * outputTypes is the file type itself when isOutputType is 1, the aggregated
	 * ai_filetype_output list when it is 0, and null for any other value.
	 */
	@Override
	public List<FileTypeBean> getAllFileTypes() {
		try {
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ') within group (order by 1) as OUTPUT "
					+ " from ai_filetype_output fto group by fto.filetype) "
					+ "select f.id,f.fileType,f.longDescription,f.isOutputType,f.className, "
					+ "(CASE WHEN f.isOutputType = 1 THEN f.fileType WHEN f.isOutputType = 0 THEN fo.OUTPUT END) as outputTypes "
					+ "from ai_filetype f left join filetypeoutput fo on fo.fileType=f.fileType";
			return namedJdbc.query(sql, new BeanPropertyRowMapper<FileTypeBean>(
					FileTypeBean.class));
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the highest versionNo for the file identity in params (category, path, name, type,
	 * owner). COALESCE turns "no rows" into 0, so a new file would get version 1. With versions 1
	 * to 3 the result is 3. Errors also return 0, which looks the same as "not found".
	 */
	@Override
	public int getMaxVersion(Map<String, Object> params) {
		try {
			sql = "SELECT COALESCE((SELECT max(versionNo) from "
					+ tablePrefix
					+ "ai_fileandfolder WHERE category=:category AND path=:path AND "
					+ "name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category "
					+ "AND owner=:owner THEN 1 ELSE 0 END =1),0) FROM dual";
			// For RESOURCES the owner test is skipped, so versions are shared across owners there,
			// while every other category counts only the given owner's rows.
			return namedJdbc.queryForObject(sql, params, Integer.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Returns the versionNo of the row flagged isDefault = 1 for the identity, or 0 when there is
	 * none. The inner select is a scalar subquery, so two default rows make it fail, and the catch
	 * then returns 0.
	 */
	@Override
	public int getDefaultVersion(Map<String, Object> params) {
		try {
			sql = "SELECT COALESCE((SELECT versionNo from "
					+ tablePrefix
					+ "ai_fileandfolder WHERE category=:category AND path=:path AND "
					+ "name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category "
					+ "AND owner=:owner THEN 1 ELSE 0 END =1 AND isDefault=1),0) FROM dual";
			return namedJdbc.queryForObject(sql, params, Integer.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Builds path relative to the category for each id: path || name, then '.type;version' except
	 * for folder, stash and gbr types. Path '/Sales/', name 'q1', type 'pdf', version 2 gives
	 * '/Sales/q1.pdf;2'. A default RESOURCES row stops after '.type'. Rows come back in database
	 * order, not in the order of ids.
	 */
	@Override
	public List<String> getFilePaths(List<Integer> ids) {
		try {
			sql = "select f.path ||f.name ||case when (f.type in ('folder','stash','gbr')) then '' else "
					+ "CONCAT(CONCAT('.',f.type),case when f.category='RESOURCES' and f.isDefault=1 then '' else CONCAT(';',f.versionNo) end)  end AS absolutePath from "
					+ tablePrefix
					+ "ai_fileandfolder f where id IN (:id)";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("id", ids), String.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Builds the full path: rootFolder, or '/owner' when rootFolder is null, except for APPROVAL
	 * and RESOURCES, which get no prefix; then folderpath, path, name, '.type' and ';version'.
	 * Owner 'u1', no rootFolder, folderpath '/Reports', path '/', name 'q1', pdf, version 2 gives
	 * '/u1/Reports/q1.pdf;2'. Folder, stash and gbr skip both extension and version.
	 */
	@Override
	public List<String> getAbsoluteFilePaths(List<Integer> ids) {
		try {
			sql = "select case when f.category in ('APPROVAL','RESOURCES') then '' else "
					+ "NVL(f.rootFolder,CONCAT('/',f.owner) ) end ||c.folderpath ||f.path ||f.name ||case when "
					+ "(f.type in ('folder','stash','gbr')) then '' else CONCAT('.',f.type) end ||case when "
					+ "(f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1) then '' else CONCAT(';',f.versionNo) end  AS absolutePath from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category and f.id IN (:id)";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("id", ids), String.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Builds one full path, with the same rules as getAbsoluteFilePaths.
	 */
	@Override
	public String getAbsoluteFilePath(int id) {
		try {
			sql = "select case when f.category in ('APPROVAL','RESOURCES') then '' else "
					+ "NVL(f.rootFolder,CONCAT('/',f.owner) ) end ||c.folderpath ||f.path ||f.name ||case when "
					+ "(f.type in ('folder','stash','gbr')) then '' else CONCAT('.',f.type) end ||case when "
					+ "(f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1) then '' else CONCAT(';',f.versionNo) end  AS absolutePath from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category and f.id=:id";
			// Only the no-row case is caught, logged and turned into null; any other data access
			// error reaches the caller.
			return namedJdbc.queryForObject(sql,
					new MapSqlParameterSource("id", id), String.class);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileInfoBuilder.class, "File record not found in DB: id="
					+ id, e);
			return null;
		}

	}

	/**
	 * Updates every version of each file in :ids, because the using clause expands each id to all
	 * rows with the same identity. With :action 'rename', category and path stay and name is set.
	 * With 'move', name stays and category and path are set. Any other action value sets all
	 * three. Returns the number of rows merged, or 0 on error.
	 */
	@Override
	public int changeFilePath(Map<String, Object> params) {
		try {
			sql = "merge into "
					+ tablePrefix
					+ "ai_fileandfolder p "
					+ "using "
					+ "(select n.id,n.category,n.path,n.name from "
					+ tablePrefix
					+ "ai_fileandfolder n "
					+ "join "
					+ tablePrefix
					+ "ai_fileandfolder f on f.category=n.category AND "
					+ "f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR "
					+ "(f.category <> 'RESOURCES' AND f.owner=n.owner)) AND f.id in (:ids)) u on (u.id=p.id) "
					+ "when MATCHED then update set p.category=CASE WHEN 'rename'=:action THEN p.category ELSE :category END, p.path=CASE WHEN 'rename'=:action THEN "
					+ "p.path ELSE :path END, p.name=CASE WHEN 'move'=:action THEN p.name ELSE :name END";
			return namedJdbc.update(sql, params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Works like changeFilePath and also sets description. 'rename' sets name and description.
	 * 'move' sets category and path. 'both' sets category, path and name but keeps the
	 * description. Any other action value sets all four. params must hold ids, action, category,
	 * path, name and description even when the action ignores some of them.
	 */
	@Override
	public int changeFileProperties(Map<String, Object> params) {
		try {
			sql = "merge into "
					+ tablePrefix
					+ "ai_fileandfolder p "
					+ "using (select n.id,n.category,n.path,n.name from "
					+ tablePrefix
					+ "ai_fileandfolder n "
					+ "join "
					+ tablePrefix
					+ "ai_fileandfolder f on f.category=n.category AND "
					+ "f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR "
					+ "(f.category <> 'RESOURCES' AND f.owner=n.owner)) AND f.id in (:ids)) u on (u.id=p.id) "
					+ "when MATCHED then update set p.category=CASE WHEN 'rename'=:action THEN p.category ELSE :category END, p.path=CASE WHEN 'rename'=:action THEN "
					+ "p.path ELSE :path END, p.description=CASE WHEN ('move'=:action or 'both'=:action) THEN p.description "
					+ "ELSE :description END, p.name=CASE WHEN 'move'=:action THEN p.name ELSE :name END";
			return namedJdbc.update(sql, params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Lists the direct children of folder id, meaning rows whose path equals the parent's path ||
	 * name || '/'. For parent path '/Sales/' and name 'Q1', children have path '/Sales/Q1/'.
	 * defaultFlag 'true' keeps only default rows that are visible, or are library or template
	 * types. 'false' keeps every version, and any other value matches nothing. Each map holds id
	 * and the full absolute path.
	 */
	@Override
	public List<Map<String, Object>> getChildNodes(int id, String defaultFlag) {
		try {
			sql = "SELECT f.id,CONCAT(CONCAT(case when f.category='RESOURCES' "
					+ "then '' else coalesce(f.rootFolder,CONCAT('/',f.owner)) end,"
					+ "CONCAT(c.folderpath,f.path) ),CONCAT(CONCAT(f.name,(case "
					+ "when (f.type in ('folder','stash','gbr')) then '' else CONCAT('.',f.type) end)),case when"
					+ " (f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' "
					+ "and f.isDefault=1) then '' else CONCAT(';',f.versionNo) end )) "
					+ "AS absolutePath from "
					+ tablePrefix
					+ "ai_fileandfolder f "
					+ "join ai_category c on f.category = c.category join "
					+ tablePrefix
					+ "ai_fileandfolder"
					+ " n on n.category=f.category and (f.category='RESOURCES' OR (f.category <> 'RESOURCES' "
					+ "AND n.owner=f.owner)) and f.path=n.path||n.name||'/' and  "
					+ "(case when 'true'=:default and f.isDefault = 1 and (f.type in ('rptlibrary','rpttemplate') or f.visible = 1) "
					+ "then 1 when 'false'=:default then 1 else 0 END)=1 and n.id=:id";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("id", id).addValue("default",
							defaultFlag));
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public String getFileOutputTypes(int id) {
		// Clears and refills the shared paramMap, so its contents belong to whichever call ran
		// last.
		paramMap.clear();
		paramMap.put("id", id);
		try {
			// Resolves outputs for one file in the same order as the list queries: the file's own
			// outputs, then its type's, then the type name, with '' for folders. An unknown id
			// makes queryForObject throw, and the method then returns null.
			sql = "with filetypeoutput as (select fto.filetype, listagg(fto.outputtype, ', ') within group (order by 1) as OUTPUT "
					+ "from ai_filetype_output fto group by fto.filetype), "
					+ "filefolderoutput as (select fo.fileid, listagg(fo.outputtype, ', ') within group (order by 1) as OUTPUT"
					+ " from "
					+ tablePrefix
					+ "ai_filefolder_output fo group by fo.fileid ) "
					+ "select COALESCE(fo.output, fto.output, (case when f.type='folder' then '' else f.type end)) as outputTypes from "
					+ tablePrefix
					+ "ai_fileandfolder f left join filetypeoutput fto on f.type = fto.filetype "
					+ "left join filefolderoutput fo on f.id = fo.fileid where f.id=:id";
			return namedJdbc.queryForObject(sql, paramMap, String.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns ids of REPORTS rows under /Output/Temp/ created strictly before date. Date is
	 * compared with the stored createdOn as it is, without timezone shifting.
	 */
	@Override
	public List<Integer> getTempFilesByDate(Date date) {
		try {
			sql = "select f.id from "
					+ tablePrefix
					+ "ai_fileandfolder f where f.category='REPORTS' and f.path like '/Output/Temp/%' and f.createdOn < :createdOn";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("createdOn", date), Integer.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns path, id and category for each purged row. The path always starts with rootFolder,
	 * or '/owner', even for RESOURCES, unlike getAbsoluteFilePaths. It runs on the plain jdbc
	 * template because it has no parameters.
	 */
	@Override
	public List<Map<String, Object>> getPurgedFiles() {
		try {
			sql = "select NVL(f.rootFolder,CONCAT('/',f.owner) ) ||c.folderpath ||f.path ||f.name ||"
					+ "case when f.type='folder' then '' else CONCAT(CONCAT('.',f.type),case when f.category='RESOURCES"
					+ "' and f.isDefault=1 then '' else CONCAT(';',f.versionNo) end) end AS absolutePath,f.id,f.category from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_category c on f.category "
					+ "= c.category and f.isPurged=1";
			return jdbc.queryForList(sql);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Lists visible RESOURCES libraries with a path relative to the category, without owner
	 * prefix. This method has no try block, so database errors reach the caller.
	 */
	@Override
	public List<Map<String, Object>> getVisibleLibraries() {
		sql = "select f.id,f.name,c.folderpath || f.path || f.name || (case when f.type='folder' then '' else "
				+ "CONCAT(CONCAT('.',f.type),case when f.category='RESOURCES' and f.isDefault=1 then '' else CONCAT(';',f.versionNo) end) end)"
				+ " AS absolutePath,f.path from "
				+ tablePrefix
				+ "ai_fileandfolder f join ai_category c on f.category "
				+ "= c.category and f.category='RESOURCES' and f.type='rptlibrary' and f.visible=1";
		return jdbc.queryForList(sql);
	}

	/**
	 * Loads a single row as a FileBean with times shifted to timezone. absolutePath and
	 * outputTypes are not selected and stay unset. A missing id is logged and gives null.
	 */
	@Override
	public FileBean getFileById(int id, String timezone) {
		paramMap.clear();
		paramMap.put("id", id);
		paramMap.put("timezone", timezone);
		try {
			sql = "select f.id as id,f.description as description, f.owner as owner, f.rootFolder as rootFolder,"
					+ "f.category as category, f.path as path,f.name as name,f.type as type,f.versionNo as "
					+ "versionNo, f.visibilityType as visibilityType,f.visible as visible, f.createdBy as "
					+ "createdBy,CAST(from_tz((f.createdOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as createdOn,"
					+ "f.isDefault as isDefault,CAST(from_tz((f.lastUpdatedOn) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END) AS TIMESTAMP) as lastUpdatedOn, f.isArchivable as isArchivable, f.isArchived as isArchived, "
					+ "f.isPurgeable as isPurgeable, f.isPurged as isPurged from "
					+ tablePrefix
					+ "ai_fileandfolder f where id=:id";
			return namedJdbc.queryForObject(sql, paramMap,
					new BeanPropertyRowMapper<FileBean>(FileBean.class));
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Sets isArchived = 1 on archivable rows whose type has a cutoff in params and whose createdOn
	 * is before it. For example, a pdfArchiveTime value archives every pdf created before it. A
	 * null cutoff turns that type off, and doc and docx share docxArchiveTime. Every named cutoff
	 * must be present in the map, even when null, or binding fails.
	 */
	@Override
	public int archiveFiles(Map<String, Object> params) {
		try {
			sql = "update " +
					tablePrefix +
					"ai_fileandfolder set isArchived=1 where isArchivable=1 AND ((type='pdf' AND :pdfArchiveTime IS NOT NULL AND "
					+ " createdOn < :pdfArchiveTime) OR (type='pptx' AND :pptxArchiveTime IS NOT NULL AND createdOn < :pptxArchiveTime) OR (type='rptdocument' AND "
					+ ":documentArchiveTime IS NOT NULL AND createdOn < :documentArchiveTime) OR ((type='docx' OR type='doc') "
					+ "AND :docxArchiveTime IS NOT NULL AND createdOn < :docxArchiveTime) OR (type='xlsx' "
					+ "AND :xlsxArchiveTime IS NOT NULL AND createdOn < :xlsxArchiveTime) OR (type='cds' "
					+ "AND :cdsArchiveTime IS NOT NULL AND createdOn < :cdsArchiveTime) OR (type='phtml' "
					+ "AND :phtmlArchiveTime IS NOT NULL AND createdOn < :phtmlArchiveTime) OR (type='html' "
					+ "AND :htmlArchiveTime IS NOT NULL AND createdOn < :htmlArchiveTime) OR (type='prptdocument' "
					+ "AND :prptdocumentArchiveTime IS NOT NULL AND createdOn < :prptdocumentArchiveTime) OR "
					+ "(type='json' "
					+ "AND :jsonArchiveTime IS NOT NULL AND createdOn < :jsonArchiveTime) OR (type='csv' "
					+ "AND :csvArchiveTime IS NOT NULL AND createdOn < :csvArchiveTime) OR "
					+ "(type='rtf' AND :rtfArchiveTime IS NOT NULL AND createdOn < :rtfArchiveTime) OR "
					+ "(type='txt' AND :txtArchiveTime IS NOT NULL AND createdOn < :txtArchiveTime) OR "
					+ "(type='xls' AND :xlsArchiveTime IS NOT NULL AND createdOn < :xlsArchiveTime))";
			// Only EmptyResultDataAccessException is caught, so other errors, such as a missing
			// parameter, reach the caller. The return value is the count of rows changed.
			return namedJdbc.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Sets isPurged = 1 only on rows that are already archived and purgeable, and only where
	 * createdOn is before the per-type purge cutoff. A null cutoff turns that type off. As with
	 * archiveFiles, every named cutoff must be bound, and only the empty-result exception is
	 * caught.
	 */
	@Override
	public int purgeFiles(Map<String, Object> params) {
		try {
			sql = "update " +
					tablePrefix +
					"ai_fileandfolder set isPurged=1 where isPurgeable=1 AND isArchived=1 AND ((type='pdf' AND :pdfPurgeTime IS NOT NULL AND "
					+ "createdOn < :pdfPurgeTime) OR (type='pptx' AND :pptxPurgeTime IS NOT NULL AND "
					+ "createdOn < :pptxPurgeTime) OR (type='rptdocument' AND :documentPurgeTime IS "
					+ "NOT NULL AND createdOn < :documentPurgeTime) OR (type='docx' "
					+ "AND :docxPurgeTime IS NOT NULL AND createdOn < :docxPurgeTime) OR (type='xlsx' "
					+ "AND :xlsxPurgeTime IS NOT NULL AND createdOn < :xlsxPurgeTime) OR (type='cds' "
					+ "AND :cdsPurgeTime IS NOT NULL AND createdOn < :cdsPurgeTime) OR (type='html' "
					+ "AND :htmlPurgeTime IS NOT NULL AND createdOn < :htmlPurgeTime) OR (type='phtml' "
					+ "AND :phtmlPurgeTime IS NOT NULL AND createdOn < :phtmlPurgeTime) OR (type='xls' "
					+ "AND :xlsPurgeTime IS NOT NULL AND createdOn < :xlsPurgeTime) OR (type='prptdocument' "
					+ "AND :prptdocumentPurgeTime IS NOT NULL AND createdOn < :prptdocumentPurgeTime) OR "
					+ "(type='json' "
					+ "AND :jsonPurgeTime IS NOT NULL AND createdOn < :jsonPurgeTime) OR (type='csv' "
					+ "AND :csvPurgeTime IS NOT NULL AND createdOn < :csvPurgeTime) OR "
					+ "(type='rtf' AND :rtfPurgeTime IS NOT NULL AND createdOn < :rtfPurgeTime) OR "
					+ "(type='txt' AND :txtPurgeTime IS NOT NULL AND createdOn < :txtPurgeTime))";
			return namedJdbc.update(sql, params);
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Returns 1 when the user may open the file and 0 otherwise. Access holds when the user's
	 * adminOption is '2', when one of their department roles has adminOption '2', when they own
	 * the file or it is in RESOURCES, or when the visibility fits and a privilege row names them
	 * or one of their roles. An unknown user, an unknown file or an error also gives 0.
	 */
	@Override
	public int isFileUserPrivileged(String userName, int id) {
		paramMap.clear();
		paramMap.put("id", id);
		paramMap.put("userName", userName);
		paramMap.put("deptcode", !tablePrefix.equals("")
				&& tablePrefix != null ? tablePrefix.substring(0,
				tablePrefix.length() - 1) : "Default");
		try {
			// The roles subquery joins each user's department roles into one comma list.
			// REGEXP_SUBSTR with CONNECT BY LEVEL splits the list back into names, so 'r1,r2'
			// yields r1 and r2 for the IN test. ai_user is cross-joined and then narrowed to the
			// one user and file.
			sql = "With roles as (Select ur.username,max(r.adminOption) as adminCount,listagg(r.name, ',') within group (order by 1) as name from "
					+ "ai_user_role ur join  ai_role r on r.name=ur.roleName and r.department=:deptcode"
					+ " group by ur.username) "
					+ "select CASE WHEN u.adminOption = '2' THEN 1 WHEN r.adminCount='2' THEN 1 "
					+ "WHEN f.owner=u.userName OR f.category='RESOURCES' THEN 1 WHEN "
					+ "f.owner <> u.userName and ((f.visibilityType='INT' and u.userType='INT') "
					+ "or f.visibilityType='PUB') "
					+ "and coalesce(pr.privCount,0) > 0 THEN 1 ELSE 0 END as isPriviliged from "
					+ tablePrefix
					+ "ai_fileandfolder f left join (Select p.fileId,count(*) privCount from "+ tablePrefix +"ai_privilege p left join roles ro on ro.username=:userName " 
					+ "where (( "
					+ "p.user_roleName in (SELECT REGEXP_SUBSTR (ro.name,'[^,]+',1,LEVEL) TXT FROM "
					+ "DUAL CONNECT BY REGEXP_SUBSTR (ro.name,'[^,]+', 1,LEVEL) IS NOT NULL) and "
					+ "p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:userName and p.privilegeType = 'USER')) group by p.fileId) pr on f.id = pr.fileId,ai_user u left join roles r on "
					+ "r.userName= u.userName where u.userName=:userName and u.department=:deptcode and f.id =:id";
			return namedJdbc.queryForObject(sql, paramMap, Integer.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Finds a default, visible, unarchived, unpurged file id by name and type for a user, here
	 * passed as owner. Matches at the given path come before matches elsewhere, and the user's own
	 * or RESOURCES rows come before shared rows. The method returns 0 when nothing matches, since
	 * queryForObject then throws and the catch takes over.
	 */
	@Override
	public int getFileIdByNameOrPath(String category, String path, String name,
			String type, String owner) {
		paramMap.clear();
		paramMap.put("category", category);
		paramMap.put("path", path);
		paramMap.put("name", name);
		paramMap.put("type", type);
		paramMap.put("owner", owner);
		paramMap.put("deptcode", !tablePrefix.equals("")
				&& tablePrefix != null ? tablePrefix.substring(0,
				tablePrefix.length() - 1) : "Default");
		try {
			// The four subqueries are joined with UNION ALL in the order exact path, exact path
			// shared, other path, other path shared, and ROWNUM = 1 keeps a single row. In the
			// shared branches :owner is the requesting user: it is matched through ai_user_role
			// and the privilege rows, not as the file's owner.
			sql = "with relativePath as "
					+ "( "
					+ "select f.id as id from "
					+ tablePrefix
					+ "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) "
					+ "And f.path=:path and f.category=:category "
					+ " And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 "
					+ "), "
					+ "relativePathWithShare as "
					+ "(select f.id as id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_user u on f.owner <> u.userName and u.userName=:owner and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
					+ "join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
					+ "and (( p.user_roleName in (select roleName from ai_user_role where userName=:owner) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:owner and p.privilegeType = 'USER')) "
					+ "and f.path=:path and f.category=:category and f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 "
					+ "), "
					+ "allPathWithShare as "
					+ "(select f.id as id from "
					+ tablePrefix
					+ "ai_fileandfolder f join ai_user u on f.owner <> u.userName and u.userName=:owner and u.department=:deptcode  "
					+ "and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
					+ "join "
					+ tablePrefix
					+ "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
					+ "and (( p.user_roleName in (select roleName from ai_user_role where userName=:owner) and p.privilegeType = 'ROLE' ) "
					+ "or ( p.user_roleName =:owner and p.privilegeType = 'USER')) "
					+ "and f.path <> :path and f.category=:category and f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 "
					+ "), "
					+ "allPath as "
					+ "("
					+ "select f.id as id from "
					+ tablePrefix
					+ "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) "
					+ "And f.path!=:path and f.category=:category "
					+ " And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 "
					+ ") "
					+ "select * from "
					+ "(Select relativePath.id as id From relativePath Union all "
					+ "Select relativePathWithShare.id as id from relativePathWithShare Union all "
					+ "Select allPath.id as id From allPath Union all "
					+ "Select allPathWithShare.id as id from allPathWithShare) id where ROWNUM = 1";
			return namedJdbc.queryForObject(sql, paramMap, Integer.class);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Returns 1 when the user's highest option for the category is at least action, taken over
	 * their own ai_user row and all their department roles. For example, reportOption 1 on the
	 * user and 2 on a role, with action 2, gives max 2 ≥ 2 and so 1. An unknown category or a user
	 * with no rows gives a null option and so 0.
	 */
	@Override
	public int isActionUserPrivileged(String userName, int action,
									  String category) {
		paramMap.clear();
		paramMap.put("actionIN", action);
		paramMap.put("categoryIN", category);
		paramMap.put("userNameIN", userName);
		// The department here comes from scopePrefix, not tablePrefix. It uses the same rule:
		// "TEST_" gives "TEST" and "" gives "Default".
		paramMap.put("deptcode",
				!scopePrefix.equals("") && scopePrefix != null ? scopePrefix
						.substring(0, scopePrefix.length() - 1) : "Default");
		try {
			sql = "select (case when users.uoption >= :actionIN then 1 else 0 end) from (" +
					"select case  :categoryIN when " +
					"'DASHBOARD' then Max(u.dashboardOption) when " +
					"'ALERTS' then Max(u.alertsOption) when " +
					"'REPORTS' then Max(u.reportOption) when " +
					"'MERGE' then Max(u.mergeReportOption ) when " +
					"'ADHOC' then  Max(u.adhocOption) when " +
					"'RESOURCES' then Max(u.resourceOption) when " +
					"'QUICKRUN' then Max(u.quickRunOption) when " +
					"'MAPPING' then Max(u.mappingOption ) when " +
					"'MESSAGE' then Max(u.messageOption) when " +
					"'DATASETS' then Max(u.datasetOption) when " +
					"'PARAMETERS' then Max(u.parameterOption) when " +
					"'ANNOTATION' then Max(u.annotationOption) when " +
					"'NOTIFICATION' then Max(u.notificationOption) when " +
					"'REQUEST' then Max(u.requestOption) when " +
					"'ADMIN' then Max(u.adminOption) when " +
					"'SCHEDULE' then Max(u.scheduleOption) end as uoption " +
					"from " +
					"(select dashboardOption,alertsOption,reportOption,mergeReportOption, adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption, " +
					"parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption from ai_user where userName=:userNameIN and department=:deptcode union all " +
					"select dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption, " +
					"parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption from ai_role where name in (select ur.roleName from ai_user_role ur where ur.userName=:userNameIN) and department=:deptcode ) u" +
					") users ";
			// The CASE always yields 0 or 1, so unboxing the Integer gets a value whenever the
			// query returns a row.
			int result = namedJdbc.queryForObject(sql, paramMap, Integer.class);
			if (result == 0) {
				// Only the log text uses this name: action 1 shows as VIEW and any other value as
				// MODIFY.
				String actionName = (action == 1) ? "VIEW" : "MODIFY";
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, DaoLogSource.class, "User action denied: USER=" + userName + " ACTION=" + actionName + " CATEGORY=" + category, null);
			}
			return result;
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Inserts a new file version and returns its generated id. It returns -1 when a folder with
	 * that identity already exists, or when any step fails. Work runs outside any transaction, so
	 * the insert and the default-flag update are separate statements.
	 */
	@Override
	public int addFile(FileBean bean, String scope, String category) {
		// A final array lets the anonymous callback hand values back. Index 0 holds the returned
		// id or -1, and index 1 holds the count of rows whose flags were reset, which is only
		// logged.
		final int results[] = { 0, 0 };
		// The insert stores the bean's timestamps and flags as they are set here. isDefault and
		// visible start at 0, and the update below raises them on the newest version.
		bean.setCreatedOn(Calendar.getInstance().getTime());
		bean.setLastUpdatedOn(Calendar.getInstance().getTime());
		bean.setIsDefault(0);
		bean.setVisible(0);
		String scopePrefix = scope.equalsIgnoreCase("Default") ? "" : scope.toString() + "_";
		// This local shadows the field and comes from the category argument: "Default" gives no
		// prefix and "TEST" gives "TEST_". Every statement in the callback uses this local.
		String tablePrefix = category.toString().equalsIgnoreCase("Default") ? "" : category.toString() + "_";
		try {
			// Convert the bean to a Map
			ObjectMapper mapper = new ObjectMapper();
			// Jackson turns the bean into a map so that its keys become named parameters. By
			// default Jackson writes Date values as epoch milliseconds, which is why the time
			// types are registered below.
			final Map<String, Object> beanMap = mapper.convertValue(bean,
					Map.class);
			// NOT_SUPPORTED runs the callback without a transaction and suspends any current one.
			// The setting stays on the shared transactionTemplate for later calls.
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
			transactionTemplate
					.execute(new TransactionCallbackWithoutResult() {

						protected void doInTransactionWithoutResult(
								TransactionStatus status) {
							// For folders, check whether a record already exists
							int maxVersion = 0;
							MapSqlParameterSource paramMap = new MapSqlParameterSource(
									beanMap);
							// Marks createdOn as TIMESTAMP so the driver binds the converted date
							// as a timestamp and not as a number.
							if (beanMap.get("createdOn") != null) {
								paramMap.registerSqlType("createdOn",
										Types.TIMESTAMP);
							}
							if (beanMap.get("lastUpdatedOn") != null) {
								paramMap.registerSqlType("lastUpdatedOn",
										Types.TIMESTAMP);
							}
							// Only folders are checked for duplicates. A maxVersion above 0 means
							// a row already exists, so no new version is added, while files always
							// get a new version.
							if ("folder".equals(beanMap.get("type"))) {
								sql = "SELECT COALESCE((SELECT max(versionNo) from "
										+ tablePrefix
										+ "ai_fileandfolder WHERE category=:category AND path=:path "
										+ "AND name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category "
										+ "AND owner=:owner THEN 1 ELSE 0 END =1),0) FROM dual";
								maxVersion = namedJdbc.queryForObject(sql,
										paramMap, Integer.class);
								if (maxVersion > 0) {
									AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class,
											"Record for folder already exist in metadata: "
													+ "owner=" + beanMap.get("owner") + ","
													+ "category="
													+ beanMap.get("category")
													+ ","
													+ "path="
													+ beanMap.get("path")
													+ ","
													+ "name="
													+ beanMap.get("name")
													+ ","
													+ "type="
													+ beanMap.get("type"),
											null);
									// Signals the duplicate folder to the caller; no row is
									// written.
									results[0] = -1;
								}
							}
							if (maxVersion == 0) {
								// versionNo is computed in the same statement as max + 1 for the
								// identity, so existing versions 1 and 2 give 3, and a first
								// insert gives 1.
								sql = "insert into "
										+ tablePrefix
										+ "ai_fileandfolder (description,owner,rootFolder,category,path,"
										+ "name,type,visibilityType,visible,createdBy,createdOn,isDefault,lastUpdatedOn,lastUpdatedBy,isArchivable,isArchived,isPurgeable,isPurged,versionNo) values (:description,"
										+ ":owner,:rootFolder,:category,:path,:name,:type,:visibilityType,"
										+ ":visible,:createdBy,:createdOn,:isDefault,:lastUpdatedOn,:lastUpdatedBy,:isArchivable,:isArchived,:isPurgeable,:isPurged,(SELECT COALESCE((SELECT max(versionNo) from "
										+ tablePrefix
										+ "ai_fileandfolder WHERE category=:category AND path=:path AND "
										+ "name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN "
										+ "'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1),0) as versionNo from dual)+1 )";

								// Insert the file record and read back its generated id
								KeyHolder keyHolder = new GeneratedKeyHolder();
								// Spring reads the generated id from column "id" into the key
								// holder. keyHolder.getKey() then gives the new row's id.
								namedJdbc.update(sql, paramMap, keyHolder,
										new String[] { "id" });
								results[0] = keyHolder.getKey().intValue();
								AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, "File " + beanMap + " added with "
										+ "id:" + results[0], null);
								// Resets the flags on every version of the identity. Only the row
								// with the highest versionNo gets isDefault = 1 and visible = 1,
								// so the version just added becomes the default and all older ones
								// are hidden.
								sql = "UPDATE "
										+ tablePrefix
										+ "ai_fileandfolder SET isDefault= (CASE WHEN versionNo=(SELECT max"
										+ "(versionNo) FROM "
										+ tablePrefix
										+ "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name "
										+ "AND type=:type AND ('RESOURCES'=:category OR ('RESOURCES' <> :category "
										+ "AND owner=:owner))) THEN 1 ELSE 0 END), visible= (CASE WHEN versionNo=(SELECT max"
										+ "(versionNo) FROM "
										+ tablePrefix
										+ "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name "
										+ "AND type=:type AND ('RESOURCES'=:category OR ('RESOURCES' <> :category "
										+ "AND owner=:owner))) THEN 1 ELSE 0 END) WHERE  category=:category AND path=:path "
										+ "AND name=:name AND type=:type AND ('RESOURCES'=:category OR ('RESOURCES' <> :category "
										+ "AND owner=:owner))";

								results[1] = namedJdbc.update(sql, paramMap);
								AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, results[1] + " rows updated on "
										+ "updating the isDefault "
										+ "and visisble for "
										+ "maxVersion for added file "
										+ beanMap, null);
							}
						}
					});
			// Returns the new id, or -1 for a duplicate folder.
			return results[0];
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		// Any failure, including one inside the callback, ends here with -1.
		return -1;
	}

	/**
	 * Returns the id of the default version for the identity in params, or 0 when there is none.
	 * Like addFile, it runs through transactionTemplate with no transaction. params is final so
	 * the callback can read it.
	 */
	@Override
	public int getDefaultFileIdByPath(final Map<String, Object> params) {
		try {
			final int results[] = { 0, 0 };
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
			transactionTemplate
					.execute(new TransactionCallbackWithoutResult() {

						protected void doInTransactionWithoutResult(
								TransactionStatus status) {
							sql = "SELECT COALESCE((SELECT id from "
									+ tablePrefix
									+ "ai_fileandfolder WHERE category=:category AND path=:path AND "
									+ "name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category "
									+ "AND owner=:owner THEN 1 ELSE 0 END =1 AND isDefault=1),0) FROM dual";
							// COALESCE turns "no default row" into 0. Two default rows make the
							// scalar subquery fail, and the catch returns 0.
							results[0] = namedJdbc.queryForObject(sql, params, Integer.class);
						}
					});
			return results[0];
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Returns the mapping rows for list id and owner, each with the mapped file's name through the
	 * join on mapId. queryForList gives an empty list when nothing matches. Only
	 * EmptyResultDataAccessException is caught, so other errors reach the caller.
	 */
	@Override
	public List<Map<String, Object>> getLovRowMapById(int id, String owner) {
		try {
			sql = "SELECT a.id AS \"id\",a.lovId AS \"lovId\",a.mapId AS \"mapId\",a.rowNo AS \"rowNo\",f.name AS \"name\" FROM "+ tablePrefix + "ai_lovrow_mapping a JOIN "+ tablePrefix + "ai_fileandfolder f ON "
					+ "a.mapId = f.id AND a.lovId = :id AND a.owner=:owner";
			return namedJdbc.queryForList(sql,
					new MapSqlParameterSource("owner", owner)
							.addValue("id", id));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns id, name and status of the file's newest COMPLETED output, chosen by the highest
	 * oid. With no completed output, the lookup uses oid 0. If that finds no row, queryForMap
	 * throws, and the method returns null.
	 */
	@Override
	public Map<String, Object> getLastSuccessOutput(Map<String, Object> params) {
		try {
			sql = "with maxid as (select * from "+tablePrefix+"ai_file_output where oid=(select COALESCE((SELECT max(oid) from "+tablePrefix+"ai_file_output WHERE "
					+ "fileid=:fileid and status='COMPLETED'),0) from dual))  select f.id as \"id\", f.name as \"name\", m.status as \"status\" from "+tablePrefix+"ai_fileandfolder "
					+ "f join maxid m on f.id = m.fileid";
			return namedJdbc.queryForMap(sql,params);
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
		}
		return null;
	}
}
