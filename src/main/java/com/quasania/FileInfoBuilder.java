/*
 * Data access for the file-and-folder catalogue: listing what a user may see, resolving versions
 * and paths, renaming or moving items, archiving and purging, and checking user rights. Table
 * names are built from a per-department prefix, and most queries bind a department code, derived
 * from that prefix, against user and role rows. Every version of one item shares category, path,
 * name and type, and also owner unless the category is RESOURCES; most methods join on that rule.
 * Each method writes the inherited sql field (and some clear and refill the shared paramMap)
 * before running, so those fields hold only the latest call's values.
 */
package com.quasania;

import com.fasterxml.jackson.databind.ObjectMapper;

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

/**
 * Relies on fields it inherits from FileFolderDaoImpl: sql, paramMap, namedJdbc, jdbc,
 * tablePrefix, scopePrefix and transactionTemplate.
 */
public class FileInfoBuilder extends FileFolderDaoImpl
{
  /**
   * Lists the items in one category that a user may see, mapped to FileBean. The inner UNION
   * gathers ids from two branches: items owned by the user within the department (or any RESOURCES
   * item owned by a department user), plus other users' INT or PUB items granted through one of
   * the user's roles or the user name. Folders always need isArchived=0 and isPurged=0; other
   * types use the isArchived and isPurged parameters. The params map must also hold category,
   * userName, roles, timezone and isArchived/isPurged, and gains a deptcode entry.
   */
  @Override
  public List<FileBean> getFilesAndFolder(Map<String, Object> params)
  {
    try
    {
      // department code is the table prefix without its trailing separator
      params.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

      // outputTypes takes the item's own output rows first, then its type's default outputs, then
      // the type itself (empty for folders). rptdocument, phtml and prptdocument sort ahead of the
      // rest, for example "phtml, pdf, xlsx". absolutePath is always null here. Rows come back
      // folders first, then by name.
      sql = "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category,f.owner as owner,"
          + "f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy,CONVERT_TZ(f.createdOn,'SYSTEM',:timezone) as createdOn,f.isDefault as isDefault,"
          + "CONVERT_TZ(f.lastUpdatedOn,'SYSTEM',:timezone) as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy,f.isArchivable as isArchivable,f.isArchived as isArchived,"
          + "f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder, null AS absolutePath,"
          + "COALESCE(GROUP_CONCAT(distinct fo.outputType ORDER BY case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype SEPARATOR ', '), "
          + "GROUP_CONCAT(distinct fto.outputType ORDER BY case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype SEPARATOR ', '),if(f.type='folder','',f.type)) as outputTypes "
          + "from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category "
          + "LEFT join ai_filetype_output fto on fto.fileType = f.type "
          + "LEFT JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id "
          + "where f.id "
          + "in (select f.id from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') "
          + "union "
          + "select f.id from "
          + tablePrefix
          + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner <> u.userName and u.userName=:userName and u.department=:deptcode and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
          + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and f.category=:category and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ) "
          + "group by f.id,c.folderpath ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";

      // The bean mapper matches each column alias to a FileBean property, so the aliases in the
      // select must keep those names.
      return namedJdbc.query(sql, params, new BeanPropertyRowMapper<FileBean>(FileBean.class));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Returns the same visibility set as getFilesAndFolder, but as column maps, with dates already
   * formatted as text in the given time zone and an extra canedit column.
   */
  @Override
  public List<Map<String, Object>> getFilesAndFolders(Map<String, Object> params)
  {
    try
    {
      // For a prefix of "abc_" the code becomes "abc"; an empty prefix gives "Default".
      params.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

      // canedit comes from a LEFT JOIN on the privileges that match the user's roles or name, and
      // is 0 when none match. Because pg.canedit is part of the GROUP BY, an item reached by
      // several privilege rows with different canedit values yields one row per distinct value.
      sql = "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category,f.owner as owner,"
          + "f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy,date_format(CONVERT_TZ(f.createdOn,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as createdOn,f.isDefault as isDefault,"
          + "date_format(CONVERT_TZ(f.lastUpdatedOn,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy,f.isArchivable as isArchivable,f.isArchived as isArchived,"
          + "f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder, null AS absolutePath,"
          + "COALESCE(GROUP_CONCAT(distinct fo.outputType ORDER BY case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype SEPARATOR ', '), "
          + "GROUP_CONCAT(distinct fto.outputType ORDER BY case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype SEPARATOR ', '),if(f.type='folder','',f.type)) as outputTypes, "
          + "(case when pg.canedit is null then 0 else pg.canedit end) as canedit "
          + "from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category "
          + "LEFT join ai_filetype_output fto on fto.fileType = f.type "
          + "LEFT JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id "
          + "LEFT JOIN " + tablePrefix + "ai_privilege pg on pg.fileId=f.id and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
          + " and (( pg.user_roleName in (:roles) and pg.privilegeType = 'ROLE' ) or ( pg.user_roleName =:userName and pg.privilegeType = 'USER')) "
          + "where f.id "
          + "in (select f.id from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') "
          + "union "
          + "select f.id from "
          + tablePrefix
          + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner <> u.userName and u.userName=:userName and u.department=:deptcode and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
          + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and f.category=:category and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ) "
          + "group by f.id,c.folderpath,pg.canedit ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";

      // Each row is a column-to-value map keyed by the select aliases.
      return namedJdbc.queryForList(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }
  
  
  /**
   * Like getFilesAndFolders, but both UNION branches also require f.id in (:ids). That list is
   * read from the params map under the key "ids", so the caller must place it there.
   */
  @Override
  public List<Map<String, Object>> getFilesAndFoldersForDash(Map<String, Object> params, List<Integer> ids)
  {
    try
    {
      params.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

      sql = "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category,f.owner as owner,"
          + "f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy,date_format(CONVERT_TZ(f.createdOn,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as createdOn,f.isDefault as isDefault,"
          + "date_format(CONVERT_TZ(f.lastUpdatedOn,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy,f.isArchivable as isArchivable,f.isArchived as isArchived,"
          + "f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder, null AS absolutePath,"
          + "COALESCE(GROUP_CONCAT(distinct fo.outputType ORDER BY case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype SEPARATOR ', '), "
          + "GROUP_CONCAT(distinct fto.outputType ORDER BY case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype SEPARATOR ', '),if(f.type='folder','',f.type)) as outputTypes, "
          + "(case when pg.canedit is null then 0 else pg.canedit end) as canedit "
          + "from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category "
          + "LEFT join ai_filetype_output fto on fto.fileType = f.type "
          + "LEFT JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id "
          + "LEFT JOIN " + tablePrefix + "ai_privilege pg on pg.fileId=f.id and (f.visibilityType='INT' or f.visibilityType='PUB') and f.category=:category "
          + " and (( pg.user_roleName in (:roles) and pg.privilegeType = 'ROLE' ) or ( pg.user_roleName =:userName and pg.privilegeType = 'USER')) "
          + "where f.id "
          + "in (select f.id from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids) "
          + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') "
          + "union "
          + "select f.id from "
          + tablePrefix
          + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) and f.id in (:ids) "
          + "join ai_user u on f.owner <> u.userName and u.userName=:userName and u.department=:deptcode and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
          + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and f.category=:category and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ) "
          + "group by f.id,c.folderpath,pg.canedit ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";

      return namedJdbc.queryForList(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Same visibility rules as getFilesAndFolder, but also builds absolutePath. With folderpath
   * "/Reports", path "/Sales/", name "q1", type pdf and version 2 it yields
   * "/Reports/Sales/q1.pdf;2". A folder gets no extension or version, and a default RESOURCES item
   * gets no ";version" suffix.
   */
  @Override
  public List<FileBean> getInternalFilesAndFolder(Map<String, Object> params)
  {
    try
    {
      params.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

      sql = "select f.id as id,f.name as name,f.description as description,f.versionNo as versionNo,f.path as path,f.type as type,f.category as category,f.owner as owner,"
          + "f.visibilityType as visibilityType,f.visible as visible,f.createdBy as createdBy,CONVERT_TZ(f.createdOn,'SYSTEM',:timezone) as createdOn,f.isDefault as isDefault,"
          + "CONVERT_TZ(f.lastUpdatedOn,'SYSTEM',:timezone) as lastUpdatedOn,f.lastUpdatedBy as lastUpdatedBy,f.isArchivable as isArchivable,f.isArchived as isArchived,"
          + "f.isPurgeable as isPurgeable,f.isPurged as isPurged,f.rootFolder as rootFolder,"
          + "CONCAT(c.folderpath,f.path,f.name,if(f.type='folder','',CONCAT('.',f.type)),if(f.type='folder' or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS absolutePath,"
          + "COALESCE(GROUP_CONCAT(distinct fo.outputType ORDER BY case when fo.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fo.outputtype SEPARATOR ', '), "
          + "GROUP_CONCAT(distinct fto.outputType ORDER BY case when fto.outputtype IN ('rptdocument','phtml','prptdocument') then 1 else 2 end,fto.outputtype SEPARATOR ', '),if(f.type='folder','',f.type)) as outputTypes "
          + "from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category "
          + "LEFT join ai_filetype_output fto on fto.fileType = f.type "
          + "LEFT JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id "
          + "where f.id "
          + "in (select f.id from " + tablePrefix + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner = u.userName and u.department=:deptcode and (u.userName =:userName OR f.category='RESOURCES') "
          + "union "
          + "select f.id from "
          + tablePrefix
          + "ai_fileandfolder f "
          + "join ai_category c on f.category = c.category and f.category=:category and f.isDefault = 1 and (f.visible = 1 or f.type in ('rptlibrary','rpttemplate')) and ((f.type='folder' and f.isArchived=0 and f.isPurged=0) OR (f.type <>'folder' and f.isArchived=:isArchived and f.isPurged=:isPurged)) "
          + "join ai_user u on f.owner <> u.userName and u.userName=:userName and u.department=:deptcode and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
          + "join " + tablePrefix + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and f.category=:category and (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:userName and p.privilegeType = 'USER')) ) "
          + "group by f.id,c.folderpath ORDER BY CASE WHEN f.type='folder' THEN 1 ELSE 0 END DESC,f.name";

      return namedJdbc.query(sql, params, new BeanPropertyRowMapper<FileBean>(FileBean.class));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Returns every version of the item that holds the given id. The self-join on category, path,
   * name and type (and owner outside RESOURCES) turns one id into all its sibling rows n. Output
   * types here are concatenated without the priority ordering used by the listing queries.
   */
  @Override
  public List<FileBean> getFilesForAllVersions(int id, String timezone)
  {
    try
    {
      sql = "SELECT n.id as id,n.name as name,n.description as description,n.versionNo as versionNo,n.path as path,n.type as type,n.category as category, n.owner as owner,n.visibilityType as visibilityType,"
          + "n.visible as visible,n.createdBy as createdBy,CONVERT_TZ(n.createdOn,'SYSTEM',:timezone) as createdOn, n.isDefault as isDefault,"
          + "CONVERT_TZ(n.lastUpdatedOn,'SYSTEM',:timezone) as lastUpdatedOn,n.lastUpdatedBy as lastUpdatedBy, n.isArchivable as isArchivable,n.isArchived as isArchived,"
          + "n.isPurgeable as isPurgeable,n.isPurged as isPurged,n.rootFolder as rootFolder, CONCAT(c.folderpath,n.path,n.name,if(n.type='folder','',CONCAT('.',n.type)),"
          + "if(n.type='folder' or (n.category='RESOURCES' and n.isDefault=1),'',CONCAT(';',n.versionNo))) AS absolutePath, "
          + "COALESCE(GROUP_CONCAT(distinct fo.outputType SEPARATOR ', '), GROUP_CONCAT(distinct fto.outputType SEPARATOR ', '),if(n.type='folder','',n.type)) as outputTypes "
          + "FROM " + tablePrefix + "ai_fileandfolder f join " + tablePrefix + "ai_fileandfolder n on f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type "
          + "AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id=:id "
          + "join ai_category c on n.category = c.category "
          + "LEFT join ai_filetype_output fto on n.type = fto.fileType "
          + "LEFT JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=n.id "
          + "group by n.id,c.folderpath";

      // Only id and timezone are bound, so the query must not use any other named parameter.
      return namedJdbc.query(sql, new MapSqlParameterSource("id", id).addValue("timezone", timezone), new BeanPropertyRowMapper<FileBean>(FileBean.class));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Returns one comma-separated version string per id, default version first and then the others
   * in descending order. For versions 1, 2 and 3 with 2 as default this gives "2,3,1". ORDER BY
   * FIELD keeps the order of the input ids. An id with no row adds no entry, so the list can be
   * shorter than the input.
   */
  @Override
  public List<String> getAllVersionsForFile(List<Integer> ids)
  {
    try
    {
      sql = "SELECT GROUP_CONCAT(n.versionNo order by n.isDefault desc,n.versionNo desc SEPARATOR ',') as versions FROM " + tablePrefix + "ai_fileandfolder f "
          + "join " + tablePrefix + "ai_fileandfolder n on f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type "
          + "AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids) group by f.id ORDER BY FIELD(f.id,:ids)";

      return namedJdbc.queryForList(sql, new MapSqlParameterSource("ids", ids), String.class);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Lists every file type. outputTypes is the type's own name when isOutputType is 1, and the
   * joined list of its output types when it is 0. Any other value leaves outputTypes null.
   */
  @Override
  public List<FileTypeBean> getAllFileTypes()
  {
    try
    {
      sql = "select f.id,f.fileType,f.longDescription,f.isOutputType, "
          + " CASE f.isOutputType WHEN 1 THEN f.fileType WHEN 0 THEN GROUP_CONCAT(fo.outputType SEPARATOR ', ') END as outputTypes "
          + "from ai_filetype f left join ai_filetype_output fo on fo.fileType=f.fileType GROUP BY f.fileType,f.id";

      return namedJdbc.query(sql, new BeanPropertyRowMapper<FileTypeBean>(FileTypeBean.class));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Returns the highest versionNo among rows with the given category, path, name and type,
   * matching owner only outside RESOURCES. COALESCE turns "no such item" into 0, so the next
   * version is always the result plus 1.
   */
  @Override
  public int getMaxVersion(Map<String, Object> params)
  {
    try
    {
      sql = "SELECT COALESCE((SELECT max(versionNo) "
          + "from "
          + tablePrefix
          + "ai_fileandfolder "
          + "WHERE category=:category AND path=:path AND name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1),0)";

      return namedJdbc.queryForObject(sql, params, Integer.class);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Looks up the id of the default version for the same key as getMaxVersion, returning 0 when
   * there is none. The query runs with transaction propagation set to NOT_SUPPORTED on the shared
   * template, so it runs outside any surrounding transaction. The one-slot array lets the
   * anonymous callback hand its result back. Any exception is logged and yields 0.
   */
  @Override
  public int getDefaultFileIdByPath(final Map<String, Object> params)
  {
    try
    {
      final int[] id =
      { 0, 0 };
      transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
      transactionTemplate.execute(new TransactionCallbackWithoutResult()
      {
        @Override
        protected void doInTransactionWithoutResult(TransactionStatus status)
        {
          sql = "SELECT COALESCE((SELECT id "
              + "from "
              + tablePrefix
              + "ai_fileandfolder "
              + "WHERE category=:category AND path=:path AND name=:name AND type=:type AND  CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1 AND isDefault=1),0)";

          id[0] = namedJdbc.queryForObject(sql, params, Integer.class);
        }
      });
      return id[0];
    } catch (Exception e)
    {
      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
      return 0;
    }
  }

  /**
   * Same lookup as getDefaultFileIdByPath but returns the default row's versionNo, or 0 if none is
   * marked default. Unlike that method it runs in the caller's transaction context.
   */
  @Override
  public int getDefaultVersion(Map<String, Object> params)
  {
    try
    {
      sql = "SELECT COALESCE((SELECT versionNo "
          + "from "
          + tablePrefix
          + "ai_fileandfolder "
          + "WHERE category=:category AND path=:path AND name=:name AND type=:type AND  CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1 AND isDefault=1),0)";

      return namedJdbc.queryForObject(sql, params, Integer.class);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Builds paths relative to the category, without folderpath or owner root. Types folder, stash
   * and gbr get neither extension nor version: path "/A/", name "x", type stash gives "/A/x".
   * ORDER BY FIELD keeps the input order of ids.
   */
  @Override
  public List<String> getFilePaths(List<Integer> ids)
  {
    try
    {
      sql = "select CONCAT(f.path,f.name,if((f.type in ('folder','stash','gbr')),'',CONCAT('.',f.type)),if((f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS absolutePath from " + tablePrefix + "ai_fileandfolder f where id IN (:id) ORDER BY FIELD(id,:id)";

      return namedJdbc.queryForList(sql, new MapSqlParameterSource("id", ids), String.class);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Like getFilePaths, but prefixes the category folderpath and, outside APPROVAL and RESOURCES,
   * the rootFolder or else "/" plus the owner. Owner u1 with no rootFolder, folderpath "/Reports",
   * path "/S/", name "q", type pdf and version 3 gives "/u1/Reports/S/q.pdf;3".
   */
  @Override
  public List<String> getAbsoluteFilePaths(List<Integer> ids)
  {
    try
    {
      sql = "select CONCAT(if(f.category in ('APPROVAL','RESOURCES'),'',coalesce(f.rootFolder,CONCAT('/',f.owner)) ),c.folderpath,f.path,f.name,if((f.type in ('folder','stash','gbr')),'',CONCAT('.',f.type)),if((f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS absolutePath from "
          + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.id IN (:id) ORDER BY FIELD(f.id,:id)";

      return namedJdbc.queryForList(sql, new MapSqlParameterSource("id", ids), String.class);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Single-id form of getAbsoluteFilePaths. queryForObject throws EmptyResultDataAccessException
   * when the id is missing, which is logged here and turned into null.
   */
  @Override
  public String getAbsoluteFilePath(int id)
  {
    try
    {
      sql = "select CONCAT(if(f.category in ('APPROVAL','RESOURCES'),'',coalesce(f.rootFolder,CONCAT('/',f.owner)) ),c.folderpath,f.path,f.name,if((f.type in ('folder','stash','gbr')),'',CONCAT('.',f.type)),if((f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS absolutePath from "
          + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.id=:id";

      return namedJdbc.queryForObject(sql, new MapSqlParameterSource("id", id), String.class);
    } catch (EmptyResultDataAccessException e)
    {
      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileInfoBuilder.class, "File record not found in DB: id="+id, e);
      return null;
    }
  }

  /**
   * Applies a rename or move to every version of each item in ids, since the join selects all rows
   * sharing an item's key. With action 'rename' only name changes. With 'move' only category and
   * path change. Any other action sets all three from the category, path and name parameters.
   */
  @Override
  public int changeFilePath(Map<String, Object> params)
  {
    try
    {
      sql = "update "
          + tablePrefix
          + "ai_fileandfolder n join "
          + tablePrefix
          + "ai_fileandfolder f on f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type "
          + "AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids) set "
          + "n.category=CASE WHEN 'rename'=:action THEN f.category ELSE :category END, "
          + "n.path=CASE WHEN 'rename'=:action THEN f.path ELSE :path END, "
          + "n.name=CASE WHEN 'move'=:action THEN f.name ELSE :name END";

      return namedJdbc.update(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Same as changeFilePath, but also sets description. The existing description is kept for 'move'
   * and 'both', and replaced by the description parameter for every other action, including
   * 'rename'.
   */
  @Override
  public int changeFileProperties(Map<String, Object> params)
  {
    try
    {
      sql = "update "
          + tablePrefix
          + "ai_fileandfolder n join "
          + tablePrefix
          + "ai_fileandfolder f on f.category=n.category AND f.path=n.path AND f.name=n.name AND f.type=n.type "
          + "AND (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids) set "
          + "n.category=CASE WHEN 'rename'=:action THEN f.category ELSE :category END, "
          + "n.path=CASE WHEN 'rename'=:action THEN f.path ELSE :path END, "
          + "n.description=CASE WHEN ('move'=:action or 'both'=:action) THEN f.description ELSE :description END, "
          + "n.name=CASE WHEN 'move'=:action THEN f.name ELSE :name END";

      return namedJdbc.update(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Returns the direct children of item id with their absolute paths. A row is a child when its
   * path equals the parent's path plus name plus "/": parent path "/A/" and name "B" match
   * children with path "/A/B/". With isDefault "true" only default rows that are visible (or are
   * libraries or templates) qualify, "false" returns every version, and any other value returns
   * nothing.
   */
  @Override
  public List<Map<String, Object>> getChildNodes(int id, String isDefault)
  {
    try
    {
      // Unlike getAbsoluteFilePaths, only RESOURCES skips the owner root here, so APPROVAL paths
      // are prefixed. CAST to CHAR makes the column come back as text.
      sql = "SELECT f.id,CAST(CONCAT(if(f.category ='RESOURCES','',coalesce(f.rootFolder,CONCAT('/',f.owner)) ),c.folderpath,f.path,f.name, if((f.type in ('folder','stash','gbr')),'',CONCAT('.',f.type)),if((f.type in ('folder','stash','gbr')) or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS CHAR) AS absolutePath from "
          + tablePrefix
          + "ai_fileandfolder f join ai_category c on f.category = c.category join "
          + tablePrefix
          + "ai_fileandfolder n on n.category=f.category and (f.category='RESOURCES' OR (f.category <> 'RESOURCES' AND n.owner=f.owner)) and f.path=concat(n.path,n.name,'/') "
          + "and (case when 'true'=:default and f.isDefault = 1 and (f.type in ('rptlibrary','rpttemplate') or f.visible = 1) then 1 when 'false'=:default then 1 else 0 END)=1 and n.id=:id";

      return namedJdbc.queryForList(sql, new MapSqlParameterSource("id", id).addValue("default", isDefault));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  @Override
  public String getFileOutputTypes(int id)
  {
    // paramMap is shared instance state, so it is cleared first to drop keys left by earlier
    // calls.
    paramMap.clear();
    paramMap.put("id", id);
    try
    {
      // An aggregate with no GROUP BY yields one row even when the id matches nothing, so an
      // unknown id comes back as null here rather than through the catch.
      sql = "select COALESCE(GROUP_CONCAT(distinct fo.outputType SEPARATOR ', '), GROUP_CONCAT(distinct fto.outputType SEPARATOR ', '),if(f.type='folder','',f.type)) as outputTypes"
          + " from " + tablePrefix + "ai_fileandfolder f left join ai_filetype_output fto on f.type = fto.fileType left JOIN " + tablePrefix + "ai_filefolder_output fo on fo.fileId=f.id"
          + " where f.id=:id";

      return namedJdbc.queryForObject(sql, paramMap, String.class);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Returns ids of REPORTS entries under "/Output/Temp/" created strictly before the given
   * instant.
   */
  @Override
  public List<Integer> getTempFilesByDate(Date createdOn)
  {
    try
    {
      sql = "select f.id from " + tablePrefix + "ai_fileandfolder f where f.category='REPORTS' and f.path like '/Output/Temp/%' and f.createdOn < :createdOn";
      return namedJdbc.queryForList(sql, new MapSqlParameterSource("createdOn", createdOn), Integer.class);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Lists purged rows with an absolute path that always starts with rootFolder or "/owner",
   * whatever the category. Only folders omit the extension here, unlike the folder/stash/gbr rule
   * used by the path methods.
   */
  @Override
  public List<Map<String, Object>> getPurgedFiles()
  {
    try
    {
      sql = "select f.id,f.category,CAST(CONCAT(coalesce(f.rootFolder,CONCAT('/',f.owner)),c.folderpath,f.path,f.name,if(f.type='folder','',CONCAT('.',f.type))"
          + ",if(f.type='folder' or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS CHAR) AS absolutePath from "
          + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.isPurged=1";

      return jdbc.queryForList(sql);
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Lists visible RESOURCES libraries across all versions, with a path that starts at the category
   * folderpath. There is no catch here, so database errors propagate to the caller.
   */
  @Override
  public List<Map<String, Object>> getVisibleLibraries()
  {
    sql = "select f.id,f.name,CAST(CONCAT(c.folderpath,f.path,f.name,if(f.type='folder','',CONCAT('.',f.type))"
        + ",if(f.type='folder' or (f.category='RESOURCES' and f.isDefault=1),'',CONCAT(';',f.versionNo))) AS CHAR) AS absolutePath,f.path from "
        + tablePrefix + "ai_fileandfolder f join ai_category c on f.category = c.category and f.category='RESOURCES' and f.type='rptlibrary' and f.visible=1";

    return jdbc.queryForList(sql);
  }

  /**
   * Returns 1 when the user may reach the file, otherwise 0. Access is granted, in order, when the
   * user's adminOption is '2', when the user's highest role adminOption in this department is '2',
   * when the user owns the file or it is in RESOURCES, or when another user's INT or PUB file
   * carries at least one privilege for the user's roles or name. A user outside the department or
   * an unknown file produces no row, and the catch returns 0.
   */
  @Override
  public int isFileUserPrivileged(String userName, int fileId)
  {
    paramMap.clear();

    paramMap.put("id", fileId);
    paramMap.put("userName", userName);
    paramMap.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

    try
    {
      // The comma joins each user row to each file row. The two WHERE terms on userName and id
      // narrow this to at most one pair.
      sql = "select CASE WHEN u.adminOption = '2' THEN 1 WHEN r.adminCount='2' THEN 1 WHEN f.owner=u.userName OR f.category='RESOURCES' THEN 1 WHEN f.owner <> u.userName and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') and coalesce(pr.privCount,0) > 0 THEN 1 ELSE 0 END as isPriviliged "

          + "from ai_user u left join (Select ur.username,max(r.adminOption) as adminCount from ai_user_role ur join ai_role r on r.name=ur.roleName and r.department=:deptcode group by ur.username)"
          + " r on r.userName= u.userName, " + tablePrefix
          + "ai_fileandfolder f left join "
          + "(Select p.fileId,count(*) privCount from "
          + tablePrefix
          + "ai_privilege p where (( p.user_roleName in (select urole.roleName from ai_user_role urole where urole.userName=:userName) and p.privilegeType = 'ROLE' ) or (p.user_roleName =:userName and p.privilegeType = 'USER') ) group by p.fileId )"
          + " pr on pr.fileId =f.id where u.userName=:userName and u.department=:deptcode and f.id =:id";

      return namedJdbc.queryForObject(sql, paramMap, Integer.class);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Loads one row as a FileBean, with dates shifted to the given time zone. absolutePath and
   * outputTypes are not selected and stay unset. A missing id yields null.
   */
  @Override
  public FileBean getFileById(int id, String timezone)
  {
    paramMap.clear();
    paramMap.put("id", id);
    paramMap.put("timezone", timezone);
    try
    {
      sql = "select f.id as id,f.description as description, f.owner as owner, f.rootFolder as rootFolder,"
          + "f.category as category, f.path as path,f.name as name,f.type as type,f.versionNo as versionNo, f.visibilityType as visibilityType,"
          + "f.visible as visible, f.createdBy as createdBy,CONVERT_TZ(f.createdOn,'SYSTEM',:timezone) as createdOn,f.isDefault as isDefault,"
          + "CONVERT_TZ(f.lastUpdatedOn,'SYSTEM',:timezone) as lastUpdatedOn, f.isArchivable as isArchivable, f.isArchived as isArchived, "
          + "f.isPurgeable as isPurgeable, f.isPurged as isPurged from " + tablePrefix + "ai_fileandfolder f where id=:id";

      return namedJdbc.queryForObject(sql, paramMap, new BeanPropertyRowMapper<FileBean>(FileBean.class));
    } catch (EmptyResultDataAccessException e)
    {
      return null;
    }
  }

  /**
   * Marks archivable rows as archived when they were created before the cutoff for their type. A
   * null cutoff disables that type, and doc and docx share docxArchiveTime.
   * NamedParameterJdbcTemplate rejects a map that lacks any named parameter, so every cutoff key
   * must be present even when its value is null. Returns the number of rows changed.
   */
  @Override
  public int archiveFiles(Map<String, Object> params)
  {
    try
    {
      sql = "update "
          + tablePrefix
          + "ai_fileandfolder set isArchived=1 where isArchivable=1 AND ((type='pdf' AND :pdfArchiveTime IS NOT NULL AND  createdOn < :pdfArchiveTime) OR (type='pptx' AND :pptxArchiveTime IS NOT NULL AND createdOn < :pptxArchiveTime) "
          + "OR (type='rptdocument' AND :documentArchiveTime IS NOT NULL AND createdOn < :documentArchiveTime) OR ((type='docx' OR type='doc') AND :docxArchiveTime IS NOT NULL AND createdOn < :docxArchiveTime) "
          + "OR (type='xlsx' AND :xlsxArchiveTime IS NOT NULL AND createdOn < :xlsxArchiveTime) OR (type='cds' AND :cdsArchiveTime IS NOT NULL AND createdOn < :cdsArchiveTime) "
          + "OR (type='phtml' AND :phtmlArchiveTime IS NOT NULL AND createdOn < :phtmlArchiveTime) OR (type='html' AND :htmlArchiveTime IS NOT NULL AND createdOn < :htmlArchiveTime) "
          + "OR (type='prptdocument' AND :prptdocumentArchiveTime IS NOT NULL AND createdOn < :prptdocumentArchiveTime) "
          + "OR (type='json' AND :jsonArchiveTime IS NOT NULL AND createdOn < :jsonArchiveTime) OR (type='csv' AND :csvArchiveTime IS NOT NULL AND createdOn < :csvArchiveTime) "
          + "OR (type='rtf' AND :rtfArchiveTime IS NOT NULL AND createdOn < :rtfArchiveTime) OR (type='txt' AND :txtArchiveTime IS NOT NULL AND createdOn < :txtArchiveTime) "
          + "OR (type='xls' AND :xlsArchiveTime IS NOT NULL AND createdOn < :xlsArchiveTime)"
          + ")";

      return namedJdbc.update(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Marks purgeable rows as purged, only if they are already archived and older than the cutoff
   * for their type. Every purge-time key must be present in the map, with null disabling that
   * type. Returns the number of rows changed.
   */
  @Override
  public int purgeFiles(Map<String, Object> params)
  {
    try
    {
      sql = "update "
          + tablePrefix
          + "ai_fileandfolder set isPurged=1 where isPurgeable=1 AND isArchived=1 AND ((type='pdf' AND :pdfPurgeTime IS NOT NULL AND createdOn < :pdfPurgeTime) OR (type='pptx' AND :pptxPurgeTime IS NOT NULL AND createdOn < :pptxPurgeTime) OR (type='rptdocument' AND :documentPurgeTime IS NOT NULL AND createdOn < :documentPurgeTime) "
          + "OR (type='docx' AND :docxPurgeTime IS NOT NULL AND createdOn < :docxPurgeTime) OR (type='xlsx' AND :xlsxPurgeTime IS NOT NULL AND createdOn < :xlsxPurgeTime) "
          + "OR (type='cds' AND :cdsPurgeTime IS NOT NULL AND createdOn < :cdsPurgeTime) OR (type='html' AND :htmlPurgeTime IS NOT NULL AND createdOn < :htmlPurgeTime) "
          + "OR (type='phtml' AND :phtmlPurgeTime IS NOT NULL AND createdOn < :phtmlPurgeTime) OR (type='xls' AND :xlsPurgeTime IS NOT NULL AND createdOn < :xlsPurgeTime) "
          + "OR (type='prptdocument' AND :prptdocumentPurgeTime IS NOT NULL AND createdOn < :prptdocumentPurgeTime) "
          + "OR (type='json' AND :jsonPurgeTime IS NOT NULL AND createdOn < :jsonPurgeTime) OR (type='csv' AND :csvPurgeTime IS NOT NULL AND createdOn < :csvPurgeTime) "
          + "OR (type='rtf' AND :rtfPurgeTime IS NOT NULL AND createdOn < :rtfPurgeTime) "
          + "OR (type='txt' AND :txtPurgeTime IS NOT NULL AND createdOn < :txtPurgeTime)"
          + ")";

      return namedJdbc.update(sql, params);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Resolves a default, visible, unarchived and unpurged item by category, name and type for the
   * user passed as owner. The four UNION ALL branches look, in order, for the user's own (or
   * RESOURCES) item at the given path, a shared item at that path, the user's own item at any
   * other path, and a shared item at any other path. LIMIT 1 keeps one id, and no match gives 0.
   */
  @Override
  public int getFileIdByNameOrPath(String category, String path, String name, String type, String owner)
  {
    paramMap.clear();
    paramMap.put("category", category);
    paramMap.put("path", path);
    paramMap.put("name", name);
    paramMap.put("type", type);
    paramMap.put("owner", owner);
    paramMap.put("deptcode", (!tablePrefix.equals("")) && (tablePrefix != null) ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");

    try
    {
      sql = "select * from "
          + "(select f.id as id from "
          + tablePrefix
          + "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) And f.path=:path and f.category=:category "
          + " And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 Union all select f.id as id from "
          + tablePrefix
          + "ai_fileandfolder f join ai_user u on f.owner <> u.userName and u.userName=:owner and u.department=:deptcode "
          + "and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') "
          + "join "
          + tablePrefix
          + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and (( p.user_roleName in (select roleName from ai_user_role where userName=:owner) and p.privilegeType = 'ROLE' ) or ( p.user_roleName =:owner and p.privilegeType = 'USER'))"
          + " and f.path=:path and f.category=:category And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 Union all "
          + "select f.id as id from "
          + tablePrefix
          + "ai_fileandfolder f where (f.category='RESOURCES' OR (f.category!='RESOURCES' AND f.owner=:owner)) And f.path<>:path and f.category=:category "
          + "And f.name=:name And f.type=:type And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 Union all select f.id as id from "
          + tablePrefix
          + "ai_fileandfolder f join ai_user u on f.owner <> u.userName and u.userName=:owner and u.department=:deptcode "
          + "and ((f.visibilityType='INT' and u.userType='INT') or f.visibilityType='PUB') join "
          + tablePrefix
          + "ai_privilege p on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB') "
          + "and (( p.user_roleName in (select roleName from ai_user_role where userName=:owner) and p.privilegeType = 'ROLE' ) "
          + "or ( p.user_roleName =:owner and p.privilegeType = 'USER')) and f.path <>:path and f.category=:category And f.name=:name And f.type=:type "
          + "And f.isDefault=1 And f.visible=1 and f.isArchived=0 and f.isPurged=0 ) id Limit 1";

      return namedJdbc.queryForObject(sql, paramMap, Integer.class);
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Returns 1 when the user's right for the category is at least the requested action level,
   * otherwise 0. The level is the maximum of that category's option column over the user's own row
   * and all of the user's roles in the department. An unknown category, or a user with no rows,
   * leaves the level null, which also gives 0.
   */
  @Override
  public int isActionUserPrivileged(String userName, int action, String category)
  {
    paramMap.clear();
    paramMap.put("actionIN", action);
    paramMap.put("categoryIN", category);
    paramMap.put("userNameIN", userName);
    // Unlike the other methods, the department code here is derived from scopePrefix rather than
    // tablePrefix.
    paramMap.put("deptcode", (!scopePrefix.equals("")) && (scopePrefix != null) ? scopePrefix.substring(0, scopePrefix.length() - 1) : "Default");

    try
    {
      sql = "select case when user.uoption >= :actionIN then 1 else 0 end as access "
          + "from (select case  :categoryIN when 'DASHBOARD' then Max(u.dashboardOption) when 'ALERTS' then Max(u.alertsOption) when 'REPORTS' then Max(u.reportOption) when 'MERGE' then Max(u.mergeReportOption ) "
          + "when 'ADHOC' then  Max(u.adhocOption) when 'RESOURCES' then Max(u.resourceOption) when 'QUICKRUN' then Max(u.quickRunOption) when 'MAPPING' then Max(u.mappingOption ) "
          + "when 'MESSAGE' then Max(u.messageOption) when 'DATASETS' then Max(u.datasetOption) when 'PARAMETERS' then Max(u.parameterOption) when 'ANNOTATION' then Max(u.annotationOption) "
          + "when 'NOTIFICATION' then Max(u.notificationOption) when 'REQUEST' then Max(u.requestOption) "
          + "when 'ADMIN' then Max(u.adminOption) when 'SCHEDULE' then Max(u.scheduleOption) end as uoption from (select dashboardOption,"
          + "alertsOption,reportOption,mergeReportOption, adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption, parameterOption,"
          + "annotationOption,notificationOption,requestOption,adminOption,scheduleOption from ai_user where userName=:userNameIN and department=:deptcode union all "
          + "select dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption, parameterOption,annotationOption,"
          + "notificationOption,requestOption,adminOption,scheduleOption from ai_role where name in (select ur.roleName from ai_user_role ur where ur.userName=:userNameIN)  and department=:deptcode) "
          + "as u) as user ";

      int result = namedJdbc.queryForObject(sql, paramMap, Integer.class);
      if (result == 0)
      {
        // Denials are logged with action 1 shown as VIEW and any other value shown as MODIFY.
        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileInfoBuilder.class, "User action denied: USER=" + userName + " ACTION=" + (action == 1 ? "VIEW" : "MODIFY") + " CATEGORY=" + category, null);
      }
      return result;
    } catch (EmptyResultDataAccessException e)
    {
      return 0;
    }
  }

  /**
   * Inserts a new version of an item and makes it the only default and visible version, returning
   * the new id, or -1 on any failure. prefix and scopePrefix are department names, where "Default"
   * means no prefix and any other value gains "_": "sales" becomes "sales_". The insert and the
   * follow-up update run inside one callback with propagation NOT_SUPPORTED on the shared
   * template.
   */
  @Override
  public int addFile(FileBean file, final String prefix, final String scopePrefix)
  {

    final int[] ids =
    { 0, 0 };
    // Created and last-updated times are taken from the application clock, not the database.
    file.setCreatedOn(Calendar.getInstance().getTime());
    file.setLastUpdatedOn(Calendar.getInstance().getTime());

    // New entries start hidden; the follow-up update marks the newest version default and visible
    file.setIsDefault(0);
    file.setVisible(0);

    String department = prefix.equalsIgnoreCase("Default") ? "" : prefix.toString() + "_";
    String prefix2 = scopePrefix.toString().equalsIgnoreCase("Default") ? "" : scopePrefix.toString() + "_";

    try
    {
      // Jackson turns the bean into a map keyed by property names, which become the named
      // parameters of both statements.
      @SuppressWarnings("unchecked")
      final Map<String, Object> mapObj = new ObjectMapper().convertValue(file, Map.class);

      transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
      transactionTemplate.execute(new TransactionCallbackWithoutResult()
      {
        @Override
        protected void doInTransactionWithoutResult(TransactionStatus status)
        {
          // The insert-select computes versionNo as the current maximum plus 1 in the same
          // statement, so the first version of an item is 1. For a folder the WHERE clause lets a
          // row through only when no version exists yet. A second folder with the same key inserts
          // nothing, and getKey then returns null, so the catch below returns -1.
          sql = "insert into "
              + prefix2
              + "ai_fileandfolder (description,owner,rootFolder,category,path,name,type,versionNo,visibilityType,visible,createdBy,createdOn,isDefault,lastUpdatedOn,lastUpdatedBy,isArchivable,isArchived,isPurgeable,isPurged) "
              + "Select :description,:owner,:rootFolder,:category,:path,:name,:type,versionNo+1,:visibilityType,:visible,:createdBy,:createdOn,:isDefault,:lastUpdatedOn,:lastUpdatedBy,:isArchivable,:isArchived,:isPurgeable,:isPurged from "
              + "(SELECT COALESCE((SELECT max(versionNo) from "
              + prefix2
              + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type AND CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1),0) as versionNo) versionT where (:type='folder' and versionT.versionNo=0) or :type <> 'folder'";

          KeyHolder keyHolder = new GeneratedKeyHolder();

          namedJdbc.update(sql, new MapSqlParameterSource(mapObj), keyHolder, new String[]
          { "id" });

          // The generated "id" column of the inserted row becomes the return value.
          ids[0] = keyHolder.getKey().intValue();

          AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, "File " + mapObj + " added with id:" + ids[0], null);

          // Sets isDefault and visible to 1 on the highest version and to 0 on every other version
          // of the same key. The new row is the highest version, so it becomes the default.
          sql = "UPDATE " + prefix2 + "ai_fileandfolder AS f,(SELECT max(versionNo) as version FROM " + prefix2 + "ai_fileandfolder WHERE category=:category AND path=:path AND name=:name AND type=:type AND "
              + "('RESOURCES'=:category OR ('RESOURCES' <> :category AND owner=:owner))) as t SET f.isDefault= (CASE WHEN f.versionNo=t.version THEN 1 ELSE 0 END), "
              + "f.visible= (CASE WHEN f.versionNo=t.version THEN 1 ELSE 0 END) "
              + "WHERE  category=:category AND path=:path AND name=:name AND type=:type AND ('RESOURCES'=:category OR ('RESOURCES' <> :category AND owner=:owner))";

          ids[1] = namedJdbc.update(sql, mapObj);

          AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, FileFolderDaoImpl.class, ids[1] + " rows updated on updating the isDefault and visisble for maxVersion for added file " + mapObj, null);
        }
      });
      return ids[0];
    } catch (Exception e)
    {
      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);

      return -1;
    }
  }

  /**
   * Returns the mapping rows of one list-of-values entry for an owner, each joined to the name of
   * the file it maps to. This query uses the unprefixed ai_fileandfolder table.
   */
  @Override
  public List<Map<String, Object>> getLovRowMapById(int id, String owner)
  {
    try
    {
      sql = "SELECT a.id as id,a.lovId AS lovId,a.mapId AS mapId,a.rowNo AS rowNo,f.name AS name FROM ai_lovrow_mapping a join "
          + "ai_fileandfolder f on a.mapId = f.id and a.lovId = :id and a.owner=:owner";
      return namedJdbc.queryForList(sql, new MapSqlParameterSource("owner", owner).addValue("id", id));
    } catch (EmptyResultDataAccessException e)
    {
      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
      return null;
    }
  }
  
  /**
   * Returns id, name and status for the newest COMPLETED output of the params entry fileid, chosen
   * by the largest oid. With no completed output the subquery falls back to oid 0. If no row is
   * found, queryForMap throws, and the catch logs it and returns null, as it does for any other
   * error.
   */
  @Override
  public Map<String, Object> getLastSuccessOutput(Map<String, Object> params)
  {
    try
    {
	sql = "select f.id as id, f.name as name, m.status as status from (select * from "+tablePrefix+"ai_file_output where oid=(select COALESCE((SELECT max(oid) from "+tablePrefix+"ai_file_output "
	+"WHERE fileid=:fileid and status='COMPLETED'),0) from dual)) m join "+tablePrefix+"ai_fileandfolder f on   f.id = m.fileid";
      
      return namedJdbc.queryForMap(sql, params);
      
    } catch (Exception e)
    {
      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, e.getMessage(), e);
      return null;
    }
  }
  
}
