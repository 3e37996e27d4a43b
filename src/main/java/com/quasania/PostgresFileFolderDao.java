/*
 * Holds the PostgreSQL forms of the file and folder queries: listing what a user may see in a
 * category, resolving versions, paths and output types, moving, renaming, archiving and purging
 * rows, checking user rights, and inserting new versions. Rows sharing category, path, name and
 * type, and also owner unless the category is RESOURCES, are the versions of one file, and the
 * listing queries keep only the one marked isDefault. Each method writes its statement into the
 * inherited sql field and runs it on namedJdbc or jdbc. Most file tables carry tablePrefix;
 * addFile builds a prefix from the owner instead.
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
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class PostgresFileFolderDao extends FileFolderDaoImpl {
     /**
      * Lists one category's default rows that the user owns or has been granted, folders first and
      * then by name, as FileBean objects with absolutePath left NULL. paramObj must hold timezone,
      * category, isArchived, isPurged, userName and roles.
      */
     @Override
     public List<FileBean> getFilesAndFolder(final Map<String, Object> paramObj) {
          try {
               String deptcode = "Default";
               if (!tablePrefix.equals("") && !(tablePrefix == null)) {
                    // deptcode is tablePrefix without its last character, e.g. 'sales_' gives
                    // 'sales'; otherwise it stays 'Default'.
                    deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
               }
               // This adds deptcode to the caller's map, overwriting any value already there.
               paramObj.put("deptcode", deptcode);
               // filetypeoutput joins each file type's output types with ',' and filefolderoutput
               // each file's own ones with ', '. Both put rptdocument, phtml and prptdocument
               // ahead of the rest, which follow alphabetically. outputTypes takes the file's own
               // list first, then its type's list, then the type itself, and '' for a folder; e.g.
               // a pdf with no output rows shows 'pdf'.
               sql = "with filetypeoutput as (select fto.filetype, string_agg(fto.outputtype, ',' order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype)  as OUTPUT from ai_filetype_output fto group by fto.filetype), filefolderoutput as (select fo.fileid, string_agg(fo.outputtype, ', ' order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype )  as OUTPUT from "
                         + tablePrefix + "ai_filefolder_output fo group by fo.fileid ) "
                         //Main Files And Folder Query Start
                         + "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category, "
                         + "f.owner as owner,f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.createdOn)) else f.createdOn END) as createdOn, "
                         + "f.isDefault as isDefault, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.lastUpdatedOn))  else f.lastUpdatedOn END) as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy, "
                         + "f.isArchivable as isArchivable,f.isArchived as isArchived,f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder, "
                         + " null AS absolutePath,"
                         + "COALESCE(fo.output,fto.output,case when f.type='folder' then '' else f.type end) as outputTypes "
                         + "from " + tablePrefix + "ai_fileandfolder f inner join ai_category c on f.category = c.category LEFT join filetypeoutput fto on fto.fileType = f.type LEFT JOIN filefolderoutput fo on fo.fileId=f.id ";
               //Main Files And Folder Query End
               //Where Condition and join Start
               //Inner Query First Start
               String innerquery1 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f  join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + " ((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + " join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') ";
               //Inner Query First End 
               //Inner Query Second Start 
               String innerquery2 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f  join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + " ((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + " join ai_user u on f.owner <> u.userName and u.department=:deptcode and u.userName=:userName  and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
                         + " join " + tablePrefix + "ai_privilege p on f.id = p.fileId  and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category  and (( p.user_roleName in (:roles) "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER'))  ";
               //Inner Query Second End 
               //where Condition
               sql += " where f.id in " + " (" + innerquery1 + " union  " + innerquery2 + " )";
               //Where  Condition And Join End
               //Group By And Order By Start
               sql += " group by f.id,c.folderpath,fo.output,fto.output ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
               // The id filter unions two branches. The first takes rows owned by the user in
               // deptcode, plus RESOURCES rows whose owner is any user in deptcode. The second
               // takes rows owned by others that carry a privilege for one of the roles or the
               // user name, with INT rows reaching only INT users and PUB rows reaching anyone.
               // Both need isDefault 1 and either visible 1 or a rptlibrary or rpttemplate type.
               // Folders must be neither archived nor purged, while other rows must match the
               // given isArchived and isPurged. Folders sort first because their CASE gives 1
               // under DESC.
               return namedJdbc.query(sql, paramObj,
                         new BeanPropertyRowMapper<>(FileBean.class));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Selects the same rows as getFilesAndFolder but returns maps keyed by the quoted mixed-case
      * aliases. createdOn and lastUpdatedOn are formatted as 'YYYY-MM-DD HH24:MI:SS' strings after
      * the offset shift, and a canedit column is added.
      */
     @Override
     public List<Map<String, Object>> getFilesAndFolders(final Map<String, Object> paramObj) {
          try {
               String deptcode = "Default";
               if (!tablePrefix.equals("") && !(tablePrefix == null)) {
                    deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
               }
               paramObj.put("deptcode", deptcode);
               // privilegeop keeps canedit from each privilege row on an INT or PUB file of the
               // category that names one of the roles or the user; a file without one reports
               // canedit 0. Because pg.canedit is grouped on, a file reached through grants with
               // different canedit values comes back once per value.
               sql = "with filetypeoutput as (select fto.filetype, string_agg(fto.outputtype, ',' order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype)  as OUTPUT from ai_filetype_output fto group by fto.filetype), filefolderoutput as (select fo.fileid, string_agg(fo.outputtype, ', ' order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype )  as OUTPUT from "
                         + tablePrefix + "ai_filefolder_output fo group by fo.fileid ), "
                         + " privilegeop as  (select p.canedit,p.fileid from " + tablePrefix + "ai_privilege p join " + tablePrefix + "ai_fileandfolder f on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
                         + "and (( p.user_roleName in (:roles)  "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER'))) "
                         //Main Files And Folder Query Start
                         + "select f.id as \"id\",f.name as \"name\",f.description as \"description\",f.versionNo as \"versionNo\",f.path as \"path\",f.type as \"type\",f.category as \"category\",  "
                         + "f.owner as \"owner\",f.visibilityType as \"visibilityType\",f.visible as \"visible\",f.createdBy as \"createdBy\",  to_char((CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.createdOn)) else f.createdOn END), 'YYYY-MM-DD HH24:MI:SS') as \"createdOn\", "
                         + "f.isDefault as \"isDefault\",  to_char((CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.lastUpdatedOn))  else f.lastUpdatedOn END), 'YYYY-MM-DD HH24:MI:SS') as \"lastUpdatedOn\",f.lastUpdatedBy as \"lastUpdatedBy\", "
                         + "f.isArchivable as \"isArchivable\",f.isArchived as \"isArchived\",f.isPurgeable as \"isPurgeable\",f.isPurged as \"isPurged\",f.rootFolder as \"rootFolder\",  "
                         + " null AS \"absolutePath\","
                         + "COALESCE(fo.output,fto.output,case when f.type='folder' then '' else f.type end) as \"outputTypes\",  "
                         + "(case when pg.canedit is null then 0 else pg.canedit end) as \"canedit\" "
                         + "from " + tablePrefix + "ai_fileandfolder f "
                         + "inner join ai_category c on f.category = c.category "
                         + "LEFT join filetypeoutput fto on fto.fileType = f.type LEFT JOIN filefolderoutput fo on fo.fileId=f.id "
                         + "left join privilegeop pg on f.id = pg.fileid ";
               //Main Files And Folder Query End
               //Where Condition and join Start
               //Inner Query First Start
               String innerquery1 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') ";
               //Inner Query First End 
               //Inner Query Second Start 
               String innerquery2 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + "join ai_user u on f.owner <> u.userName and u.department=:deptcode and u.userName=:userName and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
                         + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category and "
                         + "(( p.user_roleName in (:roles) "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ";
               //Inner Query Second End 
               //where Condition
               sql += " where f.id in " + " (" + innerquery1 + " union  " + innerquery2 + " )";
               //Where  Condition And Join End
               //Group By And Order By Start
               sql += " group by f.id,c.folderpath,fo.output,fto.output,pg.canedit ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
               //Group By And Order By End
               return namedJdbc.queryForList(sql, paramObj);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Each returned map has the same keys, formats and canedit column as in getFilesAndFolders,
      * and paramObj needs the same keys as that method.
      */
     @Override
     public List<Map<String, Object>> getFilesAndFoldersForDash(final Map<String, Object> paramObj, List<Integer> id) {
          try {
               String deptcode = "Default";
               if (!tablePrefix.equals("") && !(tablePrefix == null)) {
                    deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
               }
               paramObj.put("deptcode", deptcode);
               // This is the same as getFilesAndFolders plus an :ids filter that paramObj must
               // supply, on both the owned-file and the shared-file branch.
               sql = "with filetypeoutput as (select fto.filetype, string_agg(fto.outputtype, ',' order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype)  as OUTPUT from ai_filetype_output fto group by fto.filetype), filefolderoutput as (select fo.fileid, string_agg(fo.outputtype, ', ' order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype )  as OUTPUT from "
                         + tablePrefix + "ai_filefolder_output fo group by fo.fileid ), "
                         + " privilegeop as  (select p.canedit,p.fileid from " + tablePrefix + "ai_privilege p join " + tablePrefix + "ai_fileandfolder f on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
                         + "and (( p.user_roleName in (:roles)  "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER'))) "
                         //Main Files And Folder Query Start
                         + "select f.id as \"id\",f.name as \"name\",f.description as \"description\",f.versionNo as \"versionNo\",f.path as \"path\",f.type as \"type\",f.category as \"category\",  "
                         + "f.owner as \"owner\",f.visibilityType as \"visibilityType\",f.visible as \"visible\",f.createdBy as \"createdBy\",  to_char((CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.createdOn)) else f.createdOn END), 'YYYY-MM-DD HH24:MI:SS') as \"createdOn\", "
                         + "f.isDefault as \"isDefault\",  to_char((CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.lastUpdatedOn))  else f.lastUpdatedOn END), 'YYYY-MM-DD HH24:MI:SS') as \"lastUpdatedOn\",f.lastUpdatedBy as \"lastUpdatedBy\", "
                         + "f.isArchivable as \"isArchivable\",f.isArchived as \"isArchived\",f.isPurgeable as \"isPurgeable\",f.isPurged as \"isPurged\",f.rootFolder as \"rootFolder\",  "
                         + " null AS \"absolutePath\","
                         + "COALESCE(fo.output,fto.output,case when f.type='folder' then '' else f.type end) as \"outputTypes\",  "
                         + "(case when pg.canedit is null then 0 else pg.canedit end) as \"canedit\" "
                         + "from " + tablePrefix + "ai_fileandfolder f "
                         + "inner join ai_category c on f.category = c.category "
                         + "LEFT join filetypeoutput fto on fto.fileType = f.type LEFT JOIN filefolderoutput fo on fo.fileId=f.id "
                         + "left join privilegeop pg on f.id = pg.fileid ";
               //Main Files And Folder Query End
               //Where Condition and join Start
               //Inner Query First Start
               String innerquery1 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids) "
                         + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') ";
               //Inner Query First End 
               //Inner Query Second Start 
               String innerquery2 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids) "
                         + "join ai_user u on f.owner <> u.userName and u.department=:deptcode and u.userName=:userName and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
                         + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category and "
                         + "(( p.user_roleName in (:roles) "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ";
               //Inner Query Second End 
               //where Condition
               sql += " where f.id in " + " (" + innerquery1 + " union  " + innerquery2 + " )";
               //Where  Condition And Join End
               //Group By And Order By Start
               sql += " group by f.id,c.folderpath,fo.output,fto.output,pg.canedit ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
               //Group By And Order By End
               return namedJdbc.queryForList(sql, paramObj);

          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Returns the same FileBean rows as getFilesAndFolder, with the same paramObj keys, except
      * that absolutePath is filled in from the category folder down.
      */
     @Override
     public List<FileBean> getInternalFilesAndFolder(final Map<String, Object> paramObj) {
          try {
               String deptcode = "Default";
               if (!tablePrefix.equals("") && !(tablePrefix == null)) {
                    deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
               }
               paramObj.put("deptcode", deptcode);
               // absolutePath joins folderpath, path and name. It adds '.type' for non-folders,
               // and ';versionNo' unless the row is a folder or a default RESOURCES row. For
               // example, folderpath '/Reports', path '/a/', name 'sales', type 'pdf' and version
               // 3 give '/Reports/a/sales.pdf;3'.
               sql = "with filetypeoutput as (select fto.filetype, string_agg(fto.outputtype, ',' order by case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype)  as OUTPUT from ai_filetype_output fto group by fto.filetype), filefolderoutput as (select fo.fileid, string_agg(fo.outputtype, ', ' order by case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype )  as OUTPUT from "
                         + tablePrefix + "ai_filefolder_output fo group by fo.fileid ) "
                         //Main Files And Folder Query Start
                         + "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category, "
                         + "f.owner as owner,f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.createdOn)) else f.createdOn END) as createdOn, "
                         + "f.isDefault as isDefault, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.lastUpdatedOn))  else f.lastUpdatedOn END) as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy, "
                         + "f.isArchivable as isArchivable,f.isArchived as isArchived,f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder, "
                         + "CONCAT(c.folderpath,f.path,f.name,case when f.type='folder' then '' else CONCAT('.',f.type) end,case when f.type='folder' or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end)  AS absolutePath, "
                         + "COALESCE(fo.output,fto.output,case when f.type='folder' then '' else f.type end) as outputTypes "
                         + "from " + tablePrefix + "ai_fileandfolder f inner join ai_category c on f.category = c.category LEFT join filetypeoutput fto on fto.fileType = f.type LEFT JOIN filefolderoutput fo on fo.fileId=f.id ";
               //Main Files And Folder Query End
               //Where Condition and join Start
               //Inner Query First Start
               String innerquery1 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') ";
               //Inner Query First End 
               //Inner Query Second Start 
               String innerquery2 = "select f.id from " + tablePrefix
                         + "ai_fileandfolder f "
                         + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = '1' and (f.visible = '1' or f.type in ('rptlibrary','rpttemplate')) and "
                         + "((f.type='folder' and f.isArchived='0' and f.isPurged='0') OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
                         + "join ai_user u on f.owner <> u.userName and u.department=:deptcode and u.userName=:userName and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
                         + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category and "
                         + "(( p.user_roleName in (:roles) "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ";
               //Inner Query Second End 
               //where Condition
               sql += " where f.id in " + " (" + innerquery1 + " union  " + innerquery2 + " )";
               //Where  Condition And Join End
               //Group By And Order By Start
               sql += " group by f.id,c.folderpath,fo.output,fto.output ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";
               return namedJdbc.query(sql, paramObj,
                         new BeanPropertyRowMapper<>(FileBean.class));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Lists every version of the file with the given id, including that row itself: all rows
      * sharing its category, path, name and type, and its owner too unless the category is
      * RESOURCES. Output types are the distinct per-file values, else the distinct per-type
      * values, else the type. The rows come in no set order.
      */
     @Override

     public List<FileBean> getFilesForAllVersions(final int fileId, final String timezone) {
          try {
               // Grouping by n.id collapses the extra rows that the two output-type joins add, one
               // per output type, into a single row per version.
               sql = "SELECT n.id as id,n.name as name,n.description as description,n.versionNo as versionNo,n.path as path,n.type as type,n.category as category, "
                         + "n.owner as owner,n.visibilityType as visibilityType,n.visible as visible,n.createdBy as createdBy, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.createdOn)) else n.createdOn END) as createdOn, "
                         + "n.isDefault as isDefault, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),n.lastUpdatedOn)) else n.lastUpdatedOn END) as lastUpdatedOn,n.lastUpdatedBy as lastUpdatedBy, "
                         + "n.isArchivable as isArchivable,n.isArchived as isArchived,n.isPurgeable as isPurgeable,n.isPurged as isPurged,n.rootFolder as rootFolder, "
                         + "CONCAT(c.folderpath,n.path,n.name,case when n.type='folder' then '' else CONCAT('.',n.type) end,case when n.type='folder' or (n.category='RESOURCES' and n.isDefault='1') then '' else CONCAT(';',n.versionNo) end) AS absolutePath, "
                         + "COALESCE(string_agg(distinct fo.outputType,', '), string_agg(distinct fto.outputType,', '),case when n.type='folder' then '' else n.type end) as outputTypes "
                         + "FROM " + tablePrefix + "ai_fileandfolder f join " + tablePrefix + "ai_fileandfolder n on f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) "
                         + "and f.id=:id join ai_category c on n.category = c.category LEFT join ai_filetype_output fto on n.type = fto.fileType LEFT JOIN "
                         + tablePrefix + "ai_filefolder_output fo on fo.fileId=n.id "
                         + "group by n.id,c.folderpath";
               return namedJdbc.query(sql, new MapSqlParameterSource("id", fileId).addValue("timezone", timezone),
                         new BeanPropertyRowMapper<>(FileBean.class));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * For each id, returns one string of all its version numbers, with the default version first
      * and the rest descending; e.g. versions 1, 2 and 3 with 2 as default give '2,3,1'.
      */
     @Override
     public List<String> getAllVersionsForFile(final List<Integer> id) {
          try {
               // idx returns the position of f.id inside the :ids array, so the strings follow the
               // order of the input list. An id with no row adds no string, so the list can be
               // shorter than the input.
               sql = "SELECT array_to_string(array_agg(n.versionNo order by n.isDefault desc,n.versionNo desc), ',') as versions "
                         + "FROM " + tablePrefix + "ai_fileandfolder f join " + tablePrefix + "ai_fileandfolder n on f.category=n.category AND f.path=n.path AND f.name=n.name "
                         + "AND f.type=n.type AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids) group by f.id order by  idx(array[:ids::int], f.id)";
               return namedJdbc.queryForList(
                         sql, new MapSqlParameterSource("ids", id),
                         String.class);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Lists each file type with its output types. An output type (isOutputType 1) lists itself,
      * and a type with isOutputType 0 lists its mapped output types joined by ', '. Any other flag
      * gives NULL.
      */
     @Override
     public List<FileTypeBean> getAllFileTypes() {
          try {
               sql = "select f.id,f.fileType,f.longDescription,f.isOutputType, "
                         + "CASE f.isOutputType WHEN 1 THEN f.fileType WHEN 0 THEN string_agg(fo.outputType,', ') END as outputTypes "
                         + "from ai_filetype f left join ai_filetype_output fo on fo.fileType=f.fileType GROUP BY f.fileType,f.id";
               return namedJdbc.query(sql, new BeanPropertyRowMapper<>(FileTypeBean.class));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Returns the highest versionNo among the rows sharing category, path, name and type, and
      * owner unless the category is RESOURCES, or 0 when none exist. The next version is therefore
      * the result plus one.
      */
     @Override
     public int getMaxVersion(Map<String, Object> obj) {
          try {
               // The CASE makes the owner test apply only outside RESOURCES, where all owners
               // share one version sequence.
               sql = "SELECT COALESCE((SELECT max(versionNo) from " + tablePrefix + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type "
                         + "AND CASE WHEN 'RESOURCES'=:category THEN 1 "
                         + "WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 "
                         + "ELSE 0 END =1),0)";
               return namedJdbc.queryForObject(sql, obj, Integer.class);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }

     }

     /**
      * Returns the id of the default row for the category, path, name, type and owner in obj, or 0
      * when there is none or the query fails.
      */
     @Override
     public int getDefaultFileIdByPath(final Map<String, Object> obj) {
          try {
               // The callback writes the id into result[0], since an anonymous class cannot assign
               // a local variable.
               final int result[] = {0, 0};
               // NOT_SUPPORTED suspends any transaction the caller has open, so this read runs
               // outside it. The setting is made on the shared transactionTemplate and stays in
               // force for its later uses.
               transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_NOT_SUPPORTED);
               transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus paramTransactionStatus) {
                         // COALESCE turns an empty subquery into 0. If several rows are marked
                         // default, the scalar subquery fails, and the catch below returns 0 for
                         // that too.
                         sql = "SELECT COALESCE((SELECT id from " + tablePrefix + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type "
                                   + "AND  CASE WHEN 'RESOURCES'=:category THEN 1 "
                                   + "WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 "
                                   + "ELSE 0 END =1 "
                                   + "AND isDefault=1),0)";
                         result[0] = namedJdbc.queryForObject(sql, obj, Integer.class);
                    }
               });
               // execute returns only after the callback has run, so result[0] holds the value it
               // read.
               return result[0];
          } catch (Exception e) {
               // Any exception, not just an empty result, is logged and answered with 0.
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
               return 0;
          }

     }

     /**
      * Returns the versionNo of the default row for the category, path, name, type and owner in
      * obj, or 0 when none is marked default.
      */
     @Override
     public int getDefaultVersion(Map<String, Object> obj) {
          try {
               sql = "SELECT COALESCE((SELECT versionNo from " + tablePrefix + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type "
                         + "AND  CASE WHEN 'RESOURCES'=:category THEN 1 "
                         + "WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 "
                         + "ELSE 0 END =1 "
                         + "AND isDefault=1),0)";

               // If several rows are marked default, the scalar subquery fails, and unlike
               // getDefaultFileIdByPath the error reaches the caller.
               return namedJdbc.queryForObject(sql, obj, Integer.class);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }
     }

     /**
      * Builds each file's path without the category folder or root, in the order of ids; e.g. path
      * '/a/', name 'x', type 'pdf' and version 2 give '/a/x.pdf;2'. Folder, stash and gbr rows get
      * neither extension nor version, and default RESOURCES rows get no version.
      */
     @Override
     public List<String> getFilePaths(List<Integer> ids) {
          try {
               sql = "select CONCAT(f.path,f.name,case when (f.type in ('folder','stash','gbr')) then '' else CONCAT('.',f.type) end,case when (f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end) AS absolutePath from " + tablePrefix
                         + "ai_fileandfolder f where id IN (:id) order by  idx(array[:id], f.id)";
               // The id list is expanded twice: once into the IN list and once into the array
               // literal given to idx.
               return namedJdbc.queryForList(sql, new MapSqlParameterSource("id", ids),
                         String.class);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Builds full paths in the order of ids. APPROVAL and RESOURCES rows start at the category
      * folder, and others at rootFolder or else '/' plus the owner. For example, owner 'owner1'
      * with no rootFolder, folderpath '/Reports', path '/a/', name 'x', type 'pdf' and version 2
      * give '/owner1/Reports/a/x.pdf;2'.
      */
     @Override
     public List<String> getAbsoluteFilePaths(List<Integer> ids) {

          try {
               sql = "select CONCAT(case when f.category in ('APPROVAL','RESOURCES') then '' else coalesce(f.rootFolder,CONCAT('/',f.owner)) end, c.folderpath,f.path,f.name,case when (f.type in ('folder','stash','gbr')) "
                         + "then '' else CONCAT('.',f.type) end,case when (f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end) AS absolutePath "
                         + "from " + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.id IN (:id) ORDER BY idx(ARRAY[:id::int],f.id)";
               // An id whose category has no ai_category row drops out through the inner join,
               // shortening the list.
               return namedJdbc.queryForList(sql, new MapSqlParameterSource("id", ids),
                         String.class);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Builds the same full path as getAbsoluteFilePaths for a single id.
      */
     @Override
     public String getAbsoluteFilePath(int ids) {
          try {
               sql = "select CONCAT(case when f.category in ('APPROVAL','RESOURCES') then '' else coalesce(f.rootFolder,CONCAT('/',f.owner))end,c.folderpath,f.path,f.name,case when (f.type in ('folder','stash','gbr')) "
                         + "then '' else CONCAT('.',f.type) end,case when (f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end) AS absolutePath "
                         + "from " + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.id=:id";
               return namedJdbc.queryForObject(sql, new MapSqlParameterSource("id", ids),
                         String.class);
          } catch (EmptyResultDataAccessException e) {
               // An id with no row, or whose category is missing from ai_category, is logged with
               // the id and gives null.
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileInfoBuilder.class, "File record not found in DB: id=" + ids, e);
               return null;
          }
     }

     /**
      * Renames or moves every version of each file in ids. Versions are the rows sharing category,
      * path, name and type with it, and owner unless RESOURCES; e.g. a file with versions 1 to 3
      * has all three rows changed. The count of updated rows is returned.
      */
     @Override
     public int changeFilePath(Map<String, Object> obj) {
          try {
               // With action 'rename' only name changes, with 'move' only category and path
               // change, and any other action sets all three from obj.
               sql = "update " + tablePrefix + "ai_fileandfolder as n set category=CASE WHEN 'rename'=:action THEN f.category ELSE :category END, "
                         + "path=CASE WHEN 'rename'=:action THEN f.path ELSE :path END, "
                         + "name=CASE WHEN 'move'=:action THEN f.name ELSE :name END "
                         + "from " + tablePrefix + "ai_fileandfolder as f where f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids)";
               // obj must carry action, ids, category, path and name for every action, since the
               // statement names all of them even where the CASE ignores a value.
               return namedJdbc.update(sql, obj);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }

     }

     /**
      * Gives the rows in ids to copyMoveTo as owner and last updater. A non-null rootFolder
      * becomes '/' plus copyMoveTo, e.g. '/owner2', and a NULL one stays NULL. Any exception is
      * logged and returns 0.
      */
     @Override
     public int updateFileOwner(Map<String, Object> paramMap) {
          try {
               // As the MySQL form, but PostgreSQL names the SET columns without the table alias.
               sql = "update " + tablePrefix + "ai_fileandfolder p set rootFolder=CASE WHEN p.rootFolder is null THEN p.rootFolder ELSE"
                         + " CONCAT('/',:copyMoveTo) END, owner=:copyMoveTo, lastUpdatedBy=:copyMoveTo where p.id in (:ids) ";
               return namedJdbc.update(sql, paramMap);
          } catch (Exception ex) {
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, PostgresFileFolderDao.class, ex.getMessage(), ex);
               return 0;
          }
     }

     /**
      * Works like changeFilePath and also sets description. The description is kept for 'move' and
      * 'both' and set from obj for every other action, 'rename' included. 'both' therefore changes
      * category, path and name while keeping the description, and obj must also carry description.
      */
     @Override
     public int changeFileProperties(Map<String, Object> obj) {
          try {
               sql = "update " + tablePrefix + "ai_fileandfolder as n set category=CASE WHEN 'rename'=:action THEN f.category ELSE :category END, "
                         + "path=CASE WHEN 'rename'=:action THEN f.path ELSE :path END, "
                         + "description=CASE WHEN ('move'=:action or 'both'=:action) THEN f.description ELSE :description END, "
                         + "name=CASE WHEN 'move'=:action THEN f.name ELSE :name END "
                         + "from " + tablePrefix + "ai_fileandfolder as f where f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids)";
               return namedJdbc.update(sql, obj);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }
     }

     /**
      * Lists the direct children of the folder with the given id. These are rows of the same
      * category, and owner unless RESOURCES, whose path equals the folder's path plus its name and
      * '/'; e.g. folder path '/a/' and name 'b' give children with path '/a/b/'.
      */
     @Override
     public List<Map<String, Object>> getChildNodes(int fileId, String isDefault) {
          try {
               // isDefault 'true' keeps only default rows that are visible or are a rptlibrary or
               // rpttemplate, 'false' keeps every version, and any other value keeps nothing. The
               // path is prefixed with rootFolder or '/' plus owner except on RESOURCES rows, and
               // is cast to a varying character type.
               sql = "SELECT f.id,CAST(CONCAT(case when f.category ='RESOURCES' then '' else coalesce(f.rootFolder,CONCAT('/',f.owner)) end,c.folderpath,f.path,f.name, case when (f.type in ('folder','stash','gbr')) then '' else CONCAT('.',f.type) end, "
                         + "case when (f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end ) AS CHARACTER VARYING) "
                         + "AS absolutePath "
                         + "from " + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category "
                         + "join " + tablePrefix + "ai_fileandfolder n on n.category=f.category and (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND n.owner=f.owner)) "
                         + "and f.path=concat(n.path,n.name,'/') and (case when 'true'=:default and f.isDefault = '1' and (f.type in ('rptlibrary','rpttemplate') or f.visible = '1') then 1 when 'false'=:default then 1 else 0 END)=1 "
                         + "and n.id=:id";
               // A folder with no children gives an empty list.
               return namedJdbc.queryForList(sql,
                         new MapSqlParameterSource("id", fileId).addValue("default", isDefault));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Returns one file's output types, with the same precedence as getFilesForAllVersions, or
      * null when the id has no row.
      */
     @Override
     public String getFileOutputTypes(int id) {
          // paramMap is an inherited field shared with the other methods that clear and refill it.
          paramMap.clear();
          paramMap.put("id", id);

          try {
               sql = "select COALESCE(string_agg(distinct fo.outputType,', '), string_agg(distinct fto.outputType,', '),case when f.type='folder' then '' else f.type end) as outputTypes "
                         + "from " + tablePrefix + "ai_fileandfolder f "
                         + "left join ai_filetype_output fto on f.type = fto.fileType "
                         + "left JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id where f.id=:id group by f.type";
               // Grouping by f.type gives a single row for the id, aggregating its output joins.
               return namedJdbc.queryForObject(sql, paramMap, String.class);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Lists REPORTS rows under '/Output/Temp/' created strictly before the given date.
      */
     @Override
     public List<Integer> getTempFilesByDate(Date date) {
          try {
               // The date is compared with the stored createdOn without any zone shift.
               sql = "select f.id from " + tablePrefix + "ai_fileandfolder f where f.category='REPORTS' and f.path like '/Output/Temp/%' and f.createdOn < :createdOn";
               return namedJdbc.queryForList(sql, new MapSqlParameterSource("createdOn", date), Integer.class);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Lists purged rows with their category and full path. Here every path, RESOURCES and
      * APPROVAL rows included, starts at rootFolder or '/' plus owner. The query takes no
      * parameters and runs on the plain jdbc template.
      */
     @Override
     public List<Map<String, Object>> getPurgedFiles() {
          try {
               sql = "select f.id,f.category,CAST(CONCAT(coalesce(f.rootFolder,CONCAT('/',f.owner)),c.folderpath,f.path,f.name,case when f.type='folder' then '' else CONCAT('.',f.type)end,"
                         + "case when f.type='folder' or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end) AS CHAR) AS absolutePath "
                         + "from " + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.isPurged=1";
               return jdbc.queryForList(sql);
          } catch (EmptyResultDataAccessException e) {
               return null;
          }
     }

     /**
      * Lists visible rptlibrary rows of RESOURCES with id, name, path and a path that starts at
      * the category folder.
      */
     @Override
     public List<Map<String, Object>> getVisibleLibraries() {
          sql = "select f.id,f.name,CONCAT(c.folderpath,f.path,f.name,case when f.type='folder' then '' else CONCAT('.',f.type) end,"
                    + "case when f.type='folder' or (f.category='RESOURCES' and f.isDefault='1') then '' else CONCAT(';',f.versionNo) end) AS absolutePath,f.path "
                    + "from " + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.category='RESOURCES' and f.type='rptlibrary' and f.visible=1";
          // No catch is needed here, as jdbc.queryForList returns an empty list when nothing
          // matches.
          return jdbc.queryForList(sql);
     }

     /**
      * Returns 1 when the user may use the file and 0 otherwise, including when the user or the
      * file has no row in deptcode.
      */
     @Override
     public int isFileUserPrivileged(String userName, int fileId) {
          paramMap.clear();
          paramMap.put("id", fileId);
          paramMap.put("userName", userName);
          String deptcode = "Default";
          if (!tablePrefix.equals("") && !(tablePrefix == null)) {
               deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
          }
          paramMap.put("deptcode", deptcode);
          try {
               // roles joins the names of each user's roles in deptcode with ',' and keeps the
               // largest adminOption. Access is granted when the user's adminOption is '2', when
               // that largest role value is '2', when the user owns the file or it is in
               // RESOURCES, or when the file belongs to someone else, suits the user's type (INT
               // needs an INT user, PUB suits all) and has a counted privilege row. A row is
               // counted when it is a USER grant to the user name or a ROLE grant equal to the
               // joined role names; e.g. a PUB file of another owner with a USER grant gives 1.
               sql = "With roles as (Select ur.username,max(r.adminOption) as adminCount,string_agg(r.name, ',') as name from ai_user_role ur join  ai_role r on r.name=ur.roleName and r.department=:deptcode group by ur.username) "
                         + "select CASE WHEN u.adminOption = '2' THEN 1 WHEN r.adminCount='2' THEN 1 "
                         + "WHEN f.owner=u.userName OR f.category='RESOURCES'  THEN 1 "
                         + "WHEN f.owner <> u.userName and "
                         + "((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') and coalesce(pr.privCount,0) > 0 THEN 1 ELSE 0 END as isPriviliged "
                         + "from " + tablePrefix + "ai_fileandfolder f left join (Select p.fileId,count(*) privCount from " + tablePrefix + "ai_privilege p left join roles ro on "
                         + "ro.username=:userName "
                         + "where (( p.user_roleName in ( ro.name) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) group by p.fileId) pr "
                         + "on f.id = pr.fileId,ai_user u left join roles r on r.userName= u.userName "
                         + "where u.userName=:userName and u.department=:deptcode and f.id =:id";
               return namedJdbc.queryForObject(sql, paramMap, Integer.class);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }

     }

     /**
      * Reads one file row with its dates shifted by timezone; no row gives null.
      */
     @Override
     public FileBean getFileById(int id, String timezone) {
          // paramMap is cleared so no key from an earlier call stays in this query.
          paramMap.clear();
          paramMap.put("id", id);
          paramMap.put("timezone", timezone);
          try {
               // absolutePath and outputTypes are not selected, so the mapper leaves those
               // FileBean properties unset.
               sql = "select f.id as id,f.description as description, f.owner as owner, f.rootFolder as rootFolder, f.category as category, f.path as path,f.name as name,f.type as type,f.versionNo as versionNo, "
                         + "f.visibilityType as visibilityType, f.visible as visible, f.createdBy as createdBy, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.createdOn)) else f.createdOn END) as createdOn,"
                         + "f.isDefault as isDefault, (CASE when 'SYSTEM'<>:timezone then  timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),f.lastUpdatedOn)) else f.lastUpdatedOn END) as lastUpdatedOn, "
                         + "f.isArchivable as isArchivable, f.isArchived as isArchived, f.isPurgeable as isPurgeable, "
                         + "f.isPurged as isPurged from " + tablePrefix + "ai_fileandfolder f where id=:id";
               return namedJdbc.queryForObject(sql, paramMap,
                         new BeanPropertyRowMapper<>(FileBean.class));
          } catch (EmptyResultDataAccessException e) {
               return null;
          }

     }

     /**
      * Marks archivable rows as archived when their type has a non-null cutoff in params and
      * createdOn is earlier than it. A NULL cutoff leaves that type alone; e.g. a pdfArchiveTime
      * one year back archives archivable pdf rows created before then. Every named key must be
      * present in params, even as null, since NamedParameterJdbcTemplate rejects a missing
      * parameter. doc and docx share docxArchiveTime, and rptdocument uses documentArchiveTime.
      */
     @Override
     public int archiveFiles(Map<String, Object> params) {
          try {
               sql = "update " + tablePrefix + "ai_fileandfolder set isArchived=1 where isArchivable=1 AND "
                         + "((type='pdf' AND cast(:pdfArchiveTime as timestamp) IS NOT NULL AND  createdOn < cast(:pdfArchiveTime as timestamp)) OR "
                         + "(type='pptx' AND cast(:pptxArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:pptxArchiveTime as timestamp)) OR "
                         + "(type='rptdocument' AND cast(:documentArchiveTime  as timestamp) IS NOT NULL AND createdOn < cast(:documentArchiveTime  as timestamp)) OR "
                         + "((type='docx' OR type='doc') AND cast(:docxArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:docxArchiveTime as timestamp)) OR "
                         + "(type='xlsx' AND cast(:xlsxArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:xlsxArchiveTime as timestamp)) OR "
                         + "(type='cds' AND cast(:cdsArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:cdsArchiveTime as timestamp)) OR "
                         + "(type='phtml' AND cast(:phtmlArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:phtmlArchiveTime as timestamp)) OR "
                         + "(type='html' AND cast(:htmlArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:htmlArchiveTime as timestamp)) OR "
                         + "(type='prptdocument' AND cast(:prptdocumentArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:prptdocumentArchiveTime as timestamp)) OR "
                         + "(type='json' AND cast(:jsonArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:jsonArchiveTime as timestamp)) OR "
                         + "(type='csv' AND cast(:csvArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:csvArchiveTime as timestamp)) OR "
                         + "(type='rtf' AND cast(:rtfArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:rtfArchiveTime as timestamp)) OR "
                         + "(type='txt' AND cast(:txtArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:txtArchiveTime as timestamp)) OR "
                         + "(type='xls' AND cast(:xlsArchiveTime as timestamp) IS NOT NULL AND createdOn < cast(:xlsArchiveTime as timestamp)))";
               return namedJdbc.update(sql, params);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }
     }

     /**
      * Marks rows purged under the same per-type cutoff rule, but only rows that are purgeable and
      * already archived. The keys end in PurgeTime, and docxPurgeTime covers docx alone.
      */
     @Override
     public int purgeFiles(Map<String, Object> params) {
          try {
               sql = "update " + tablePrefix + "ai_fileandfolder set isPurged=1 where isPurgeable=1 AND isArchived=1 AND "
                         + "((type='pdf' AND cast(:pdfPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:pdfPurgeTime as timestamp)) OR "
                         + "(type='pptx' AND cast(:pptxPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:pptxPurgeTime as timestamp)) OR "
                         + "(type='rptdocument' AND cast(:documentPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:documentPurgeTime as timestamp)) OR "
                         + "(type='docx' AND cast(:docxPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:docxPurgeTime as timestamp)) OR "
                         + "(type='xlsx' AND cast(:xlsxPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:xlsxPurgeTime as timestamp)) OR "
                         + "(type='cds' AND cast(:cdsPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:cdsPurgeTime as timestamp)) OR "
                         + "(type='html' AND cast(:htmlPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:htmlPurgeTime as timestamp)) OR "
                         + "(type='phtml' AND cast(:phtmlPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:phtmlPurgeTime as timestamp)) OR "
                         + "(type='xls' AND cast(:xlsPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:xlsPurgeTime as timestamp)) OR "
                         + "(type='prptdocument' AND cast(:prptdocumentPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:prptdocumentPurgeTime as timestamp)) OR "
                         + "(type='json' AND cast(:jsonPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:jsonPurgeTime as timestamp)) OR "
                         + "(type='csv' AND cast(:csvPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:csvPurgeTime as timestamp)) OR "
                         + "(type='rtf' AND cast(:rtfPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:rtfPurgeTime as timestamp)) OR "
                         + "(type='txt' AND cast(:txtPurgeTime as timestamp) IS NOT NULL AND createdOn < cast(:txtPurgeTime as timestamp)))";

               return namedJdbc.update(sql, params);
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }
     }

     /**
      * Finds the id of a default, visible, unarchived and unpurged row with the given category,
      * name and type for owner, or returns 0 when none matches.
      */
     @Override
     public int getFileIdByNameOrPath(String category, String path, String name, String type, String owner) {
          paramMap.clear();
          paramMap.put("category", category);
          paramMap.put("path", path);
          paramMap.put("name", name);
          paramMap.put("type", type);
          paramMap.put("owner", owner);
          String deptcode = "Default";
          // deptcode follows the tablePrefix rule of the listing methods and is used only by the
          // two shared-file sets.
          if (!tablePrefix.equals("") && !(tablePrefix == null)) {
               deptcode = tablePrefix.substring(0, tablePrefix.length() - 1);
          }
          paramMap.put("deptcode", deptcode);

          try {
               // Four candidate sets are unioned, in this order: owned or RESOURCES rows at the
               // given path, rows shared with the owner through a role or name grant at that path,
               // owned or RESOURCES rows at another path, and shared rows at another path. LIMIT 1
               // keeps a single id from the union. A name that exists only under '/b/' is
               // therefore still found when '/a/' is asked for.
               sql = "with relativePath as ( select f.id as id from " + tablePrefix + "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) "
                         + "And f.path=:path and f.category=:category  And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0), "
                         + "relativePathWithShare as (select f.id as id from " + tablePrefix + "ai_fileandfolder f "
                         + "join ai_user u on f.owner <> u.userName and u.userName=:owner and u.department=:deptcode  and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
                         + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and "
                         + "(( p.user_roleName in (select roleName from ai_user_role where userName=:owner) "
                         + "and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:owner and p.privilegeType = 'USER')) "
                         + "and f.path=:path and f.category=:category and f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0), "
                         + "allPathWithShare as (select f.id as id from " + tablePrefix + "ai_fileandfolder f join ai_user u on f.owner <> u.userName and u.department=:deptcode and u.userName=:owner and "
                         + "((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') join " + tablePrefix
                         + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') and (( p.user_roleName in "
                         + "(select roleName from ai_user_role where userName=:owner) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:owner and p.privilegeType = 'USER')) "
                         + "and f.path <> :path and f.category=:category and f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0), "
                         + "allPath as (select f.id as id from " + tablePrefix
                         + "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) "
                         + "And f.path!=:path and f.category=:category And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0) "
                         + "select * from (Select relativePath.id as id From relativePath Union all Select relativePathWithShare.id as id from relativePathWithShare "
                         + "Union all Select allPath.id as id From allPath Union all Select allPathWithShare.id as id from allPathWithShare) id Limit 1";
               return namedJdbc.queryForObject(sql, paramMap,
                         Integer.class);
          } catch (EmptyResultDataAccessException e) {
               // An empty union ends here and returns 0.
               return 0;
          }
     }

     /**
      * Returns 1 when the user's level for the category reaches actionIN and 0 otherwise, logging
      * each denial. actionIN 1 is logged as VIEW and any other value as MODIFY.
      */
     @Override
     public int isActionUserPrivileged(String userNameIN, int actionIN, String categoryIN) {
          paramMap.clear();
          paramMap.put("actionIN", actionIN);
          paramMap.put("categoryIN", categoryIN);
          paramMap.put("userNameIN", userNameIN);
          String deptcode = "Default";
          // deptcode here comes from scopePrefix, not tablePrefix, with the same last-character
          // rule.
          if (!scopePrefix.equals("") && !(scopePrefix == null)) {
               deptcode = scopePrefix.substring(0, scopePrefix.length() - 1);
          }
          paramMap.put("deptcode", deptcode);
          try {
               // The level is the highest option for the category across the user's own row and
               // each of the user's roles in deptcode. For example, reportOption 1 on the user and
               // 2 on a role gives 2, so actionIN 2 is allowed. An unknown category, or a user
               // with no rows, gives a NULL level and so 0.
               sql = "select case when cast(users.uoption as integer) >= :actionIN then 1 else 0 end as access from (select case  :categoryIN"
                         + " when 'DASHBOARD' then Max(u.dashboardOption) when 'ALERTS' then Max(u.alertsOption)"
                         + " when 'REPORTS' then Max(u.reportOption) when 'MERGE' then Max(u.mergeReportOption )"
                         + " when 'ADHOC' then  Max(u.adhocOption) when 'RESOURCES' then Max(u.resourceOption)"
                         + " when 'QUICKRUN' then Max(u.quickRunOption) when 'MAPPING' then Max(u.mappingOption )"
                         + " when 'MESSAGE' then Max(u.messageOption)"
                         + " when 'DATASETS' then Max(u.datasetOption) when 'PARAMETERS' then Max(u.parameterOption)"
                         + " when 'ANNOTATION' then Max(u.annotationOption) when 'NOTIFICATION' then Max(u.notificationOption)"
                         + " when 'REQUEST' then Max(u.requestOption) when 'ADMIN' then Max(u.adminOption) when 'SCHEDULE' then Max(u.scheduleOption) end as uoption from"
                         + " (select dashboardOption,alertsOption,reportOption,mergeReportOption,"
                         + " adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption,"
                         + " parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption from ai_user"
                         + " where userName=:userNameIN and department=:deptcode"
                         + " union all select dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption,"
                         + " parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption from"
                         + " ai_role where name in (select ur.roleName from ai_user_role ur where ur.userName=:userNameIN) and department=:deptcode )"
                         + " as u) as users ";

               // access is never null, because the outer CASE always yields 0 or 1.
               int access = namedJdbc.queryForObject(sql, paramMap,
                         Integer.class);
               if (access == 0) {
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PostgresFileFolderDao.class, "User action denied: USER=" + userNameIN + " ACTION="
                              + (actionIN == 1 ? "VIEW" : "MODIFY") + " CATEGORY=" + categoryIN, null);
               }
               return access;
          } catch (EmptyResultDataAccessException e) {
               return 0;
          }
     }

     /**
      * Inserts a new version of fileObj for the owner and returns its generated id, or -1 if
      * anything fails.
      */
     @Override
     public int addFile(final FileBean fileObj, String deptName, String owner) {
          // The callback writes the new id into result[0] and the update count into result[1],
          // since an anonymous class cannot assign a local variable.
          final int result[] = {0, 0};
          // createdOn, lastUpdatedOn, isDefault and visible are set on the caller's bean before
          // conversion, overwriting what the caller put there. The update after the insert then
          // decides isDefault and visible.
          fileObj.setCreatedOn(Calendar.getInstance().getTime());
          fileObj.setLastUpdatedOn(Calendar.getInstance().getTime());
          fileObj.setIsDefault(0);
          fileObj.setVisible(0);
          final String deptPrefix = deptName.equalsIgnoreCase("Default") ? "" : deptName.toString() + "_";
          // ownerPrefix is empty for 'Default' in any letter case, and otherwise owner plus '_';
          // e.g. owner 'sales' gives the table 'sales_ai_fileandfolder'.
          final String ownerPrefix = owner.toString().equalsIgnoreCase("Default") ? "" : owner.toString() + "_";
          try {
               // Jackson turns the bean into a map of its properties, which then serves as the
               // named parameters of both statements.
               @SuppressWarnings("unchecked")
               final Map<String, Object> insertObj = new ObjectMapper().convertValue(fileObj, Map.class);
               // NOT_SUPPORTED suspends any caller transaction, so the insert and the update each
               // commit on their own. The setting stays on the shared transactionTemplate.
               transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_NOT_SUPPORTED);
               transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                    // COALESCE turns a missing maximum into 0, so existing versions 1 and 2 give 3
                    // and the first row of a name gets 1.
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus paramTransactionStatus) {
                         // Inserts the next version number; a folder is only inserted if it does not exist yet
                         sql = "insert into " + ownerPrefix
                                   + "ai_fileandfolder (description,owner,rootFolder,category,path,name,type,versionNo,visibilityType,visible,createdBy,createdOn,isDefault,lastUpdatedOn,lastUpdatedBy,isArchivable,isArchived,isPurgeable,isPurged) "
                                   + "Select :description,:owner,:rootFolder,:category,:path,:name,:type,versionT.versionNo+1,:visibilityType,"
                                   + ":visible,:createdBy,:createdOn,:isDefault,:lastUpdatedOn,:lastUpdatedBy,:isArchivable,:isArchived,:isPurgeable,:isPurged from "
                                   + "(SELECT COALESCE((SELECT max(versionNo) from " + ownerPrefix + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type "
                                   + "AND CASE WHEN 'RESOURCES'=:category THEN 1 "
                                   + "WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 "
                                   + "ELSE 0 END =1),0) as versionNo) versionT where (:type='folder' and versionT.versionNo=0) or :type <> 'folder'";
                         KeyHolder keyHolder = new GeneratedKeyHolder();
                         MapSqlParameterSource beanParameters = new MapSqlParameterSource(insertObj);
                         // The two dates are registered as TIMESTAMP so that they are bound with
                         // that SQL type rather than as the numbers Jackson produces for Date
                         // values by default.
                         if (insertObj.get("createdOn") != null) {
                              beanParameters.registerSqlType("createdOn", Types.TIMESTAMP);
                         }
                         if (insertObj.get("lastUpdatedOn") != null) {
                              beanParameters.registerSqlType("lastUpdatedOn", Types.TIMESTAMP);
                         }
                         // The generated id column is read back into keyHolder. When a folder
                         // already exists, nothing is inserted and keyHolder has no key, so the
                         // next line fails and the call ends in the -1 return.
                         namedJdbc.update(sql, beanParameters, keyHolder, new String[]{"id"});
                         result[0] = keyHolder.getKey().intValue();
                         AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, "File " + insertObj + " added with id:" + result[0], null);
                         // Only the highest version stays default and visible
                         sql = "UPDATE " + ownerPrefix + "ai_fileandfolder "
                                   + "SET isDefault= (CASE WHEN versionNo=(SELECT max(versionNo) FROM " + ownerPrefix + "ai_fileandfolder "
                                   + "WHERE category=:category AND path=:path AND name=:name AND type=:type "
                                   + "AND ('RESOURCES'=:category OR ('RESOURCES' <> :category AND owner=:owner))) "
                                   + "THEN 1 ELSE 0 END), visible= (CASE WHEN versionNo=(SELECT max(versionNo) FROM " + ownerPrefix + "ai_fileandfolder "
                                   + "WHERE category=:category AND path=:path AND name=:name AND type=:type  "
                                   + "AND ('RESOURCES'=:category OR ('RESOURCES' <> :category AND owner=:owner))) "
                                   + "THEN 1 ELSE 0 END)  WHERE  category=:category AND path=:path AND name=:name AND type=:type "
                                   + "AND ('RESOURCES'=:category OR ('RESOURCES' <> :category AND owner=:owner))";
                         // result[1] holds the count of version rows this update touched and is
                         // used only for the log line.
                         result[1] = namedJdbc.update(sql, insertObj);
                         AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, result[1] + " rows updated on updating the isDefault and visisble for maxVersion for added file " + insertObj, null);
                    }
               });

          } catch (Exception e) {
               // Every exception, from the conversion, insert or update, is logged and returns -1.
               // The inserted row may already be stored if the update failed.
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
               return -1;
          }
          return result[0];
     }

     /**
      * Lists the mapping rows of one lov for the owner, each with the name of the file its mapId
      * points to.
      */
     @Override
     public List<Map<String, Object>> getLovRowMapById(int lovId, String owner) {
          try {
               // This query reads ai_fileandfolder with no tablePrefix.
               sql = "SELECT a.id AS \"id\",a.lovId AS \"lovId\",a.mapId AS \"mapId\",a.rowNo AS \"rowNo\",f.name AS \"name\" FROM ai_lovrow_mapping a "
                         + "join ai_fileandfolder f on a.mapId = f.id and a.lovId = :id and a.owner=:owner";
               return namedJdbc.queryForList(sql, new MapSqlParameterSource("owner", owner).addValue("id", lovId));
          } catch (EmptyResultDataAccessException e) {
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
               return null;
          }
     }

     /**
      * Returns the file id, name and status of the fileid's latest COMPLETED output, picked by the
      * highest oid. When none exists, the inner value is 0. Any error, including an empty result,
      * is logged and gives null.
      */
     @Override
     public Map<String, Object> getLastSuccessOutput(Map<String, Object> paramMap) {
          try {
               // The paramMap argument shadows the inherited field of that name and must hold
               // fileid.
               sql = "with "
                         + "maxid as (select * from " + tablePrefix + "ai_file_output where oid=(select COALESCE((SELECT max(oid) "
                         + "from " + tablePrefix + "ai_file_output WHERE fileid=:fileid and status='COMPLETED'),0) from dual)) "
                         + " select f.id as \"id\", f.name as \"name\", m.status as \"status\" "
                         + "from " + tablePrefix + "ai_fileandfolder f "
                         + "join maxid m on f.id = m.fileid";
               return namedJdbc.queryForMap(sql, paramMap);
          } catch (Exception e) {
               AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
               return null;
          }
     }

}
