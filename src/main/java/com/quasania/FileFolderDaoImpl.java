/*
 * Stores and queries file and folder records, with their privileges, output types, file types, LOV
 * row mappings and output status, through Spring JDBC. initialize has to be called first. It turns
 * the output domain into a table prefix such as "sales_" and builds the named-parameter template,
 * the plain template and one SimpleJdbcInsert for each table it inserts into. Later methods splice
 * that prefix into their SQL, so one instance works on one domain's tables, while the file-type
 * and category tables carry no prefix. Many methods pass the caller's map straight in as named
 * parameters, so its keys must match the placeholders, and several methods reuse the instance
 * fields sql, paramMap and batchParams, rebuilding them on each call. Batch inserts return one
 * update count per row; single inserts return the generated id.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The prefix chosen in initialize applies to every later call on this instance, because each
 * method builds its SQL at call time from tablePrefix.
 */
public class FileFolderDaoImpl implements FileFolderDAO {

	/**
	 * Runs every statement that has named :placeholders, expanding list values for IN clauses. The
	 * plain jdbc template below serves the two parameterless queries.
	 */
	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbc;
	/**
	 * Each insert helper is bound to one table in initialize. The database generates the id
	 * column, which is what executeAndReturnKey hands back.
	 */
	SimpleJdbcInsert fileAndFolderInsert;
	SimpleJdbcInsert privilegeInsert;
	SimpleJdbcInsert fileFolderOutputInsert;
	SimpleJdbcInsert fileTypeInsert;
	SimpleJdbcInsert fileTypeOutputInsert;
	SimpleJdbcInsert lovRowMappingInsert;
	SimpleJdbcInsert fileOutputInsert;
	/**
	 * Rebuilt from scratch by each batch method just before it executes the batch.
	 */
	SqlParameterSource[] batchParams;
	BeanPropertySqlParameterSource beanParams;
	
	/**
	 * Shared by several methods. Each one clears it and puts in its own keys before running its
	 * statement.
	 */
	Map<String, Object> paramMap = new HashMap<String, Object>();
	/**
	 * Overwritten by each query method just before the statement runs.
	 */
	String sql;
	TransactionTemplate transactionTemplate;
	String scopePrefix = null;
	/**
	 * Empty for the Default output domain; otherwise the domain name plus an underscore.
	 */
	String tablePrefix = null;

	/**
	 * Must run before any other method, because every template, insert helper and prefix starts as
	 * null and is set here. Both "Default" checks ignore case: outputDomain "default" gives prefix
	 * "" and table ai_fileandfolder, while "sales" gives "sales_" and table
	 * sales_ai_fileandfolder. scope and outputDomain must not be null, since equalsIgnoreCase is
	 * called on them.
	 */
	public void initialize(DataSource ds,String scope,String outputDomain) {
		this.scopePrefix = scope.equalsIgnoreCase("Default") ? "" : (scope.toString() + "_");
		this.tablePrefix = outputDomain.toString().equalsIgnoreCase("Default") ? "" : (outputDomain.toString() + "_");
		this.namedJdbc = new NamedParameterJdbcTemplate(ds);
		this.jdbc = new JdbcTemplate(ds);
		// SimpleJdbcInsert reads the table's column metadata on first use and fills each column
		// from the parameter of the matching name. usingGeneratedKeyColumns leaves id to the
		// database.
		this.fileAndFolderInsert = new SimpleJdbcInsert(ds).withTableName(tablePrefix+ "ai_fileandfolder").usingGeneratedKeyColumns("id");
		this.privilegeInsert = new SimpleJdbcInsert(ds).withTableName(tablePrefix+"ai_privilege").usingGeneratedKeyColumns("id");
		this.fileFolderOutputInsert = new SimpleJdbcInsert(ds).withTableName(tablePrefix+"ai_filefolder_output").usingGeneratedKeyColumns("id");
		// File types and their output types live in unprefixed tables, so every output domain on
		// this data source shares them.
		this.fileTypeInsert = new SimpleJdbcInsert(ds).withTableName("ai_filetype").usingGeneratedKeyColumns("id");
		this.fileTypeOutputInsert = new SimpleJdbcInsert(ds).withTableName("ai_filetype_output").usingGeneratedKeyColumns("id");
		this.transactionTemplate=new TransactionTemplate(new DataSourceTransactionManager(ds));
		this.lovRowMappingInsert = new SimpleJdbcInsert(ds).withTableName(tablePrefix+ "ai_lovrow_mapping").usingGeneratedKeyColumns("id");
		this.fileOutputInsert = new SimpleJdbcInsert(ds).withTableName(tablePrefix+ "ai_file_output").usingGeneratedKeyColumns("id");
		
	}

	@Override
	public List<FileBean> getFilesAndFolder(Map<String, Object> paramMap) {
		return null;
	}

	@Override
	public List<Map<String, Object>> getFilesAndFolders(Map<String, Object> paramMap) {
		return null;
	}

	@Override
	public List<FileBean> getFilesForAllVersions(int id, String owner) {
		return null;
	}

	@Override
	public int getDefaultFileIdByPath(Map<String, Object> paramMap) {
		return 0;
	}

	/**
	 * Self-joins the file table to expand each given id into every row with the same category,
	 * path, name and type, that is, all versions of that file including itself. Outside RESOURCES
	 * the owner must match as well, so another user's copy at the same path is left out. Rows come
	 * back default first, then by descending versionNo. For example, if version 2 is the default
	 * among versions 1 to 3, the order is 2, 3, 1.
	 */
	@Override
	public List<Integer> getFileIdsForAllVersions(List<Integer> fileIds) {
		try {
			sql="SELECT n.id FROM "+tablePrefix+"ai_fileandfolder f join "+tablePrefix+"ai_fileandfolder n on f.category=n.category"
					+ " AND f.path=n.path AND f.name=n.name AND f.type=n.type AND (f.category='RESOURCES' OR"
					+ " (f.category <> 'RESOURCES' AND f.owner=n.owner)) and f.id in (:ids) order by n.isDefault desc,n.versionNo desc";
			return namedJdbc.queryForList(sql, new MapSqlParameterSource("ids",fileIds), Integer.class);
		} catch (EmptyResultDataAccessException ex) {
			return null;
		}
	}

	@Override
	public int addFile(FileBean fileBean,String outputdomain,String scopeId) {
		return 0;
	}

	/**
	 * Wraps each bean in a BeanPropertySqlParameterSource so the insert helper takes column values
	 * from the matching getters, then sends all rows in one batch. The returned array holds one
	 * update count per bean, in list order; generated ids are not read back.
	 */
	@Override
	public int[] addFiles(List<FileBean> files) {
		this.batchParams = new BeanPropertySqlParameterSource[files.size()];
		int index = 0;
		for (FileBean file : files) {
			beanParams = new BeanPropertySqlParameterSource(file);
			this.batchParams[index] = beanParams;
			index++;
		}
		return this.fileAndFolderInsert.executeBatch(batchParams);
	}

	@Override
	public FileBean getFileById(int fileId, String owner) {
		return null;
	}

	/**
	 * Hands the rows in :ids to the user :copyMoveTo as both owner and last updater. A row whose
	 * rootFolder is null keeps null; any other rootFolder becomes "/" plus the new owner, so
	 * copyMoveTo "u42" gives "/u42". Any exception, not just an empty result, is logged and turned
	 * into 0, so 0 can mean no matching rows or a failed statement.
	 */
	@Override
	public int updateFileOwner(Map<String, Object> paramMap) {
		
		try {
			
			sql="update "+tablePrefix+"ai_fileandfolder p set p.rootFolder=CASE WHEN p.rootFolder is null THEN p.rootFolder ELSE"
					+ " CONCAT('/',:copyMoveTo) END, p.owner=:copyMoveTo, p.lastUpdatedBy=:copyMoveTo where p.id in (:ids) ";
				return this.namedJdbc.update(sql, paramMap);
			
		}
		catch (Exception ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DaoLogSource.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Removes only the file row. Its privilege and output-type rows stay until
	 * deleteFilePrivileges and deleteFileOutputTypes remove them. Returns 1 if the id existed,
	 * otherwise 0.
	 */
	@Override
	public int deleteFile(int fileId) {
		try {
			sql="delete from "+tablePrefix+"ai_fileandfolder where id=:id";
			return this.namedJdbc.update(sql,new MapSqlParameterSource("id",fileId));
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}
	/**
	 * Overwrites every listed column with the bean's values, so a null getter writes NULL instead
	 * of keeping the stored value. Only id selects the row, and id itself is not changed. Returns
	 * the number of rows updated, which is 0 for an unknown id.
	 */
	@Override
	public int updateFile(FileBean fileBean) {
		paramMap.clear();
		paramMap.put("id", fileBean.getId());
		paramMap.put("description", fileBean.getDescription());
		paramMap.put("owner", fileBean.getOwner());
		paramMap.put("rootFolder", fileBean.getRootFolder());
		paramMap.put("category", fileBean.getCategory());
		paramMap.put("path", fileBean.getPath());
		paramMap.put("name", fileBean.getName());
		paramMap.put("versionNo", fileBean.getVersionNo());
		paramMap.put("type", fileBean.getType());
		paramMap.put("visibilityType", fileBean.getVisibilityType());
		paramMap.put("visible", fileBean.getVisible());
		paramMap.put("isDefault", fileBean.getIsDefault());
		paramMap.put("lastUpdatedOn", fileBean.getLastUpdatedOn());
		paramMap.put("lastUpdatedBy", fileBean.getLastUpdatedBy());
		paramMap.put("isPurgeable",fileBean.getIsPurgeable());
		paramMap.put("isArchivable",fileBean.getIsArchivable());
		paramMap.put("isArchived",fileBean.getIsArchived());
		paramMap.put("isPurged",fileBean.getIsPurged());
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set description=:description,owner=:owner,rootFolder=:rootFolder,category =:category" + 
					",path=:path,name=:name,versionNo =:versionNo ,type =:type ,visibilityType=:visibilityType ,visible =:visible" + 
					",isDefault =:isDefault ,lastUpdatedOn =:lastUpdatedOn,lastUpdatedBy =:lastUpdatedBy,isPurgeable=:isPurgeable,isArchivable=:isArchivable,isArchived=:isArchived,isPurged=:isPurged where id=:id";
			return this.namedJdbc.update(sql,paramMap);
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}
	@Override
	public List<String> getFilePaths(List<Integer> fileIds) {
		return null;
	}

	@Override
	public List<String> getAllVersionsForFile(List<Integer> fileIds) {
		return null;
	}

	@Override
	public int changeFilePath(Map<String, Object> paramMap) {
		return 0;
	}

	@Override
	public int changeFileProperties(Map<String, Object> paramMap) {
		return 0;
	}

	/**
	 * Reads the unprefixed ai_category table, so every domain sees the same category list. Returns
	 * an empty list when there are none.
	 */
	@Override
	public List<String> getAllCategories() {
		this.sql="select category from ai_category";
		return jdbc.queryForList(sql,String.class);
	}

	@Override
	public int getDefaultVersion(Map<String, Object> paramMap) {
		return 0;
	}



	@Override
	public int getMaxVersion(Map<String, Object> paramMap) {
		return 0;
	}

	/**
	 * Sets isDefault and visible on the one version picked by category, path, name, type and
	 * versionNo. The CASE applies the owner rule: for category RESOURCES it yields 1 for any
	 * owner; otherwise it yields 1 only when owner equals :owner. The map therefore needs owner
	 * even for RESOURCES. For example, category DOCS, owner u1 and versionNo 3 touches only u1's
	 * version 3.
	 */
	@Override
	public int updateDefaultVersion(Map<String, Object> paramMap) {
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set isDefault=:isDefault, visible=:visible where category=:category AND"
					+ " path=:path AND name=:name AND type=:type AND versionNo=:versionNo AND " +
	                          "CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES' <> :category AND owner=:owner THEN 1 ELSE 0 END =1";
			return this.namedJdbc.update(sql, paramMap);
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
		
	}
	/**
	 * Flips isDefault and visible on both rows in one statement: 0 becomes 1 and any other value
	 * becomes 0. Passing the current default and the new one swaps them, so row 10 at (1,1) and
	 * row 11 at (0,0) end at (0,0) and (1,1). If both ids are equal, the IN list matches one row,
	 * which is flipped once. Returns the number of rows changed.
	 */
	@Override
	public int changeDefaultVersion(int fileId1, int fileId2) {
		List<Integer> ids=new ArrayList<>();
		ids.add(fileId1);
		ids.add(fileId2);
		try {

			sql="update "+tablePrefix+"ai_fileandfolder f set isDefault=case when f.isDefault=0 then 1 else 0 end,visible=case when f.visible=0 then 1 else 0 end where f.id in (:ids)";
			return this.namedJdbc.update(sql,new MapSqlParameterSource("ids",ids));
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}
	/**
	 * BeanPropertyRowMapper fills each PrivilegeBean by matching column names to bean properties.
	 * An id with no privileges gives an empty list.
	 */
	@Override
	public List<PrivilegeBean> getFilePrivileges(int fileId) {
		try {
		sql="SELECT * from "+tablePrefix+"ai_privilege where fileId=:fileId";
		return this.namedJdbc.query(sql,new MapSqlParameterSource("fileId",fileId), new BeanPropertyRowMapper<PrivilegeBean>(PrivilegeBean.class));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Same batch pattern as addFiles, aimed at the privilege table; returns one update count per
	 * bean.
	 */
	@Override
	public int[] addFilePrivileges(List<PrivilegeBean> privileges) {
		this.batchParams = new BeanPropertySqlParameterSource[privileges.size()];
		int index = 0;
		for (PrivilegeBean privilege : privileges) {
			beanParams = new BeanPropertySqlParameterSource(privilege);
			this.batchParams[index] = beanParams;
			index++;
		}
		return privilegeInsert.executeBatch(batchParams);
	}

	@Override
	public int deleteFilePrivileges(int fileId) {
		try {
			sql="Delete from "+tablePrefix+"ai_privilege where fileId=:fileId";
				return this.namedJdbc.update(sql, new MapSqlParameterSource("fileId",fileId));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public String getFileOutputTypes(int fileId) {
		return null;
	}

	/**
	 * Stores one output-type row per comma-separated entry, so fileId 5 with "pdf,xlsx" inserts
	 * (5, pdf) and (5, xlsx). Entries are neither trimmed nor deduplicated, so "pdf, pdf" stores
	 * both "pdf" and " pdf". types must not be null.
	 */
	@Override
	public void addFileOutputTypes(int fileId,String types) {
		String[] outputArray=types.split(",");
		this.batchParams = new MapSqlParameterSource[outputArray.length];
		for (int i = 0; i < outputArray.length; i++) {
			this.batchParams[i]=new MapSqlParameterSource("fileId",fileId).addValue("outputType",outputArray[i]);
		}
		this.fileFolderOutputInsert.executeBatch(this.batchParams);
		
	}

	/**
	 * Removes every output-type row of the file and returns how many were removed.
	 */
	@Override
	public int deleteFileOutputTypes(int fileId) {
		paramMap.clear();
		paramMap.put("fileId", fileId);
		try {
			sql="delete from "+tablePrefix+"ai_filefolder_output where fileId=:fileId";
			return this.namedJdbc.update(sql,paramMap);
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public List<FileTypeBean> getAllFileTypes() {
		return
				null;
	}

	/**
	 * Inserts one file type from the map, whose keys must match ai_filetype column names, and
	 * returns the id the database generated.
	 */
	@Override
	public int addFileType(Map<String, Object> paramMap) {
		return this.fileTypeInsert.executeAndReturnKey(paramMap).intValue();
	}

	/**
	 * Splits the list the same way as addFileOutputTypes, but keys the rows by the type's name
	 * rather than an id, so "csv" with "pdf,html" inserts (csv, pdf) and (csv, html).
	 */
	@Override
	public void addFileTypeOutputTypes(String fileType,String types) {
		String[] outputArray=types.split(",");
		this.batchParams = new MapSqlParameterSource[outputArray.length];
		for (int i = 0; i < outputArray.length; i++) {
			this.batchParams[i]=new MapSqlParameterSource("fileType",fileType).addValue("outputType",outputArray[i]);
		}
		this.fileTypeOutputInsert.executeBatch(this.batchParams);
		
	}

	/**
	 * Deletes type rows by id only. The output-type rows are keyed by type name, and
	 * deleteFileTypeOutputType removes them.
	 */
	@Override
	public int deleteFileTypes(List<Integer> ids) {
		try {
			sql="Delete from ai_filetype where id in (:ids)";
				return this.namedJdbc.update(sql, new MapSqlParameterSource("ids", ids));
		
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int deleteFileTypeOutputType(String fileType) {
		try {
			sql="Delete from ai_filetype_output where fileType=:fileType";
			return this.namedJdbc.update(sql,new MapSqlParameterSource("fileType",fileType));
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * The map needs id, isOutputType, fileType and longDescription. Renaming fileType here leaves
	 * ai_filetype_output rows under the old name.
	 */
	@Override
	public int updateFileType(Map<String, Object> paramMap) {
		try {
			sql="update ai_filetype set isOutputType=:isOutputType,fileType=:fileType,longDescription=:longDescription where id=:id";
			return this.namedJdbc.update(sql,paramMap);
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Returns the outputType values stored for the named type, or an empty list when there are
	 * none.
	 */
	@Override
	public List<String> getFileTypeOutputTypes(String fileType) {
		paramMap.clear();
		paramMap.put("fileType", fileType);
		try {
			sql="select outputType from ai_filetype_output where fileType=:fileType";
			return namedJdbc.queryForList(sql,paramMap,String.class);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}
	/**
	 * Lists the visible, unarchived, unpurged files of one category and type that :userName may
	 * see. Each result holds name, id and absolutePath, built as path + name + "." + type, so path
	 * "/sales/", name "q1" and type "csv" give "/sales/q1.csv". The ai_user join keeps only that
	 * user's row in this domain's department. PVT files need that user as owner, INT files need
	 * userType INT, and PUB files are open to all. The privilege join is a left join, so files
	 * with no matching privilege row are still returned. The map needs userName, roles, category
	 * and type.
	 */
	@Override
	public List<Map<String, Object>> getDataSetFiles(Map<String, Object> paramMap) {
		// Writes deptcode into the caller's own map: the table prefix without its trailing
		// underscore, so "sales_" becomes "sales", or "Default" when the prefix is empty.
		paramMap.put("deptcode",!tablePrefix.equals("") && tablePrefix != null ? tablePrefix.substring(0, tablePrefix.length() - 1) : "Default");
		try {
			sql="select f.name,f.id,CONCAT(CONCAT(f.path,f.name),CONCAT('.',f.type))" + 
					" AS absolutePath from "+tablePrefix+"ai_fileandfolder f join ai_user u on u.userName=:userName and u.department=:deptcode and" + 
					" ((visibilityType='PVT' and f.owner=:userName) or (visibilityType='INT' and u.userType='INT') or visibilityType='PUB') and f.category=:category and f.visible = 1 and f.type=:type and f.isArchived=0 and f.isPurged=0" + 
					" left join "+tablePrefix+"ai_privilege p"+ " on f.id = p.fileId and (f.visibilityType='INT' or f.visibilityType='PUB')" +
					" And (( p.user_roleName in (:roles) and p.privilegeType = 'ROLE' ) or"
					+ " ( p.user_roleName =:userName and p.privilegeType = 'USER'))";
			return namedJdbc.queryForList(sql, paramMap);
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Finds the id of the default, visible version at the given category, path, name and type,
	 * applying the same owner rule as updateDefaultVersion. When no row matches, the exception is
	 * caught and the method returns 0. When more than one row matches, queryForObject throws an
	 * exception that is not caught here.
	 */
	@Override
	public int getFileIdByPath(String category, String path, String name, String type,String owner) {
		paramMap.clear();
		paramMap.put("category", category);
		paramMap.put("path", path);
		paramMap.put("name", name);
		paramMap.put("type", type);
		paramMap.put("owner", owner);
		
		try {
			sql="select f.id from "+tablePrefix+"ai_fileandfolder f where f.category=:category"
					+ " " + "And f.path=:path And f.name=:name And f.type=:type"
					+ " And CASE WHEN 'RESOURCES'=:category THEN 1 WHEN 'RESOURCES'"
					+ " <> :category AND owner=:owner THEN 1 ELSE 0 END =1 And f.isDefault=1 And f.visible=1";
			return namedJdbc.queryForObject(sql, paramMap, Integer.class);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int archiveFiles(Map<String, Object> paramMap) {
		return 0;
	}

	@Override
	public int purgeFiles(Map<String, Object> paramMap) {
		return 0;
	}

	/**
	 * Sets isArchivable to 0 when :archivable is the string '0' and to 1 for any other value, but
	 * only on ids owned by :owner. Ids of other owners are neither changed nor counted. The map
	 * needs archivable, owner and ids.
	 */
	@Override
	public int markUnArchivable(Map<String, Object> params) {
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set isArchivable=(CASE when :archivable='0' then 0 else 1 END) where owner=:owner AND id in (:ids)";
			return namedJdbc.update(sql, params);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Same pattern as markUnArchivable, applied to isPurgeable and driven by :purgeable.
	 */
	@Override
	public int markUnPurgeable(Map<String, Object> params) {
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set isPurgeable=(CASE when :purgeable='0' then 0 else 1 END) where owner=:owner AND id in (:ids)";
			return namedJdbc.update(sql, params);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public List<Map<String, Object>> getPurgedFiles() {
		return null;
	}

	/**
	 * Each map holds the keys id and category for one row with isArchived=1, across all owners.
	 */
	@Override
	public List<Map<String, Object>> getArchivedFiles() {
		try {
			sql="select f.id,f.category from "+tablePrefix+"ai_fileandfolder f where f.isArchived=1";
			return jdbc.queryForList(sql);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Applies one visibilityType and one rootFolder to all listed ids owned by :owner. The map
	 * needs visibilityType, rootFolder, ids and owner.
	 */
	@Override
	public int changeVisibility(Map<String, Object> params) {
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set visibilityType=:visibilityType,rootFolder=:rootFolder where id in (:ids) and owner=:owner";
			return namedJdbc.update(sql, params);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public List<String> getAbsoluteFilePaths(List<Integer> fileIds) {
		return null;
	}

	/**
	 * Narrows fileIds to those owned by owner, so ids [1,2,3] where only 2 belongs to owner give
	 * [2]. The order comes from the database, not from the input.
	 */
	@Override
	public List<Integer> getFilesForOwner(List<Integer> fileIds, String owner) {
		paramMap.clear();
		paramMap.put("owner", owner);
		paramMap.put("ids", fileIds);
		try {
			sql="SELECT id from "+tablePrefix+"ai_fileandfolder where id in (:ids) and owner=:owner";
			return namedJdbc.queryForList(sql,paramMap,Integer.class);
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Applies the same owner filter as getFilesForOwner but maps whole rows to FileBean by column
	 * name.
	 */
	@Override
	public List<FileBean> getFilesById(List<Integer> fileIds, String owner) {
		paramMap.clear();
		paramMap.put("owner", owner);
		paramMap.put("ids", fileIds);
		try {
			sql="SELECT * from "+tablePrefix+"ai_fileandfolder where id in (:ids) and owner=:owner";
			return namedJdbc.query(sql, paramMap, new BeanPropertyRowMapper<>(FileBean.class));
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Returns the given ids that already have a counterpart row of another owner with the same
	 * category, path, name and type. A counterpart counts if it is INT or PUB with a null
	 * rootFolder, or PVT and owned by one of users. An id is listed once per matching counterpart,
	 * so ids can repeat in the result.
	 */
	@Override
	public List<Integer> getAllreadySharedFiles(List<Integer> fileids, List<String> users) {
		paramMap.clear();
		paramMap.put("ids", fileids);
		paramMap.put("owners", users);
		try {
			sql="select f.id from "+tablePrefix+"ai_fileandfolder f join "+tablePrefix+"ai_fileandfolder n on"
					+ " n.category=f.category and (((n.visibilityType='INT' or n.visibilityType='PUB')"
					+ " and n.rootFolder is null) or (n.visibilityType='PVT' and n.owner in (:owners))) and n.path=f.path"
					+ " and n.name=f.name and n.type=f.type and n.owner <> f.owner and f.id in (:ids)";
			return namedJdbc.queryForList(sql, paramMap, Integer.class);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Returns the ids from :ids whose name and type already exist at :category and :path, outside
	 * RESOURCES, in a file :userName can reach. INT or PUB files are reachable through a USER
	 * privilege for that name or a ROLE privilege in :roles; PVT files are reachable by ownership.
	 * Because the join to ai_privilege is an inner join, the existing file must have at least one
	 * privilege row even in the PVT case. The map needs category, path, ids, userName and roles.
	 */
	@Override
	public List<Integer> getAlreadyExistFile(Map<String, Object> params) {
		try {
			sql="select f.id from "+tablePrefix+"ai_fileandfolder n join "+tablePrefix+"ai_fileandfolder f on"
					+ " n.name=f.name and n.type=f.type and n.category=:category and n.path=:path"
					+ " and f.id in (:ids) join "+tablePrefix+"ai_privilege p on p.fileId=n.id and n.category <> 'RESOURCES' and "
					+ "CASE when n.visibilityType in ('INT','PUB') and ((p.privilegeType='USER' and p.user_roleName=:userName) OR"
					+ " (p.privilegeType='ROLE' and p.user_roleName in (:roles))) then 1 when n.visibilityType='PVT' and "
					+ "n.owner=:userName then 1 else 0 END = 1";
			return namedJdbc.queryForList(sql, params, Integer.class);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}
	@Override
	public List<Map<String, Object>> getChildNodes(int nodeId,String owner) {
		return null;
	}

	/**
	 * Single-row form of addFilePrivileges that returns the generated privilege id.
	 */
	@Override
	public int addFilePrivilege(PrivilegeBean privilege) {
		return this.privilegeInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(privilege)).intValue();
	}
	
	@Override
	public String getAbsoluteFilePath(int id) {
		return null;
	}
	@Override
	public List<Integer> getTempFilesByDate(Date toDate) {
		return null;
	}

	/**
	 * Sets visible=1 only on listed rows that are RESOURCES of type rptlibrary or rpttemplate.
	 * Other ids in the list are left alone and not counted.
	 */
	@Override
	public int markVisibleLibraries(List<Integer> fileIds) {
		paramMap.clear();
		paramMap.put("ids", fileIds);
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set visible=1 where id in (:ids) and type in"
					+ " ('rptlibrary','rpttemplate') and category='RESOURCES'";
			return namedJdbc.update(sql, paramMap);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public List<Map<String, Object>> getVisibleLibraries() {
		return null;
	}

	/**
	 * Reverse of markVisibleLibraries, with the same type and category filter, setting visible=0.
	 */
	@Override
	public int hideLibsFromEditReports(List<Integer> ids) {
		paramMap.clear();
		paramMap.put("ids", ids);
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set visible=0 where id in (:ids) and type in"
					+ " ('rptlibrary','rpttemplate') and category='RESOURCES'";
			return namedJdbc.update(sql, paramMap);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int isFileUserPrivileged(String userName,int fileId) {
		return 0;
	}

	/**
	 * Drops every privilege granted to one user or role name across all files. pType picks the
	 * kind, so ROLE with a given name removes only role grants and leaves a USER grant to a user
	 * of the same name.
	 */
	@Override
	public int deleteFilePrivilegesByUserRole(String pType, String userRole) {
		try {
			sql="delete from "+tablePrefix+"ai_privilege where user_roleName=:user_roleName and privilegeType=:privilegeType";
			return namedJdbc.update(sql,new MapSqlParameterSource("user_roleName",userRole).addValue("privilegeType",pType));
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * List form of deleteFileOutputTypes; returns the total number of rows removed.
	 */
	@Override
	public int deleteFilesOutputTypes(List<Integer> fileIds) {
		try {
			sql="delete from "+tablePrefix+"ai_filefolder_output where fileId in (:fileIds)";
			return namedJdbc.update(sql,new MapSqlParameterSource("fileIds",fileIds));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Selects the owner's rows that are either folders with no category or in any category other
	 * than RESOURCES. A row with a null category that is not a folder fails both tests, because
	 * NULL <> 'RESOURCES' is not true in SQL. RESOURCES rows are not selected.
	 */
	@Override
	public List<Integer> getFilesForOwnerDelete(String owner) {
		
		try {
			sql="Select f.id from "+tablePrefix+"ai_fileandfolder f where f.owner=:owner and ((f.type='folder' and f.category IS NULL) OR "
					+ "(f.category <> 'RESOURCES'))";
			return namedJdbc.queryForList(sql, new MapSqlParameterSource("owner",owner), Integer.class);
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * List form of deleteFilePrivileges; returns the total number of rows removed.
	 */
	@Override
	public int deleteFilesPrivileges(List<Integer> fileIds) {
		try {
			sql="delete from "+tablePrefix+"ai_privilege where fileId in (:fileIds)";
			return namedJdbc.update(sql,new MapSqlParameterSource("fileIds",fileIds));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * List form of deleteFile; the related privilege and output rows are left untouched.
	 */
	@Override
	public int deleteFiles(List<Integer> fileIds) {
		try {
			sql="delete from "+tablePrefix+"ai_fileandfolder where id in (:fileIds)";
			return namedJdbc.update(sql,new MapSqlParameterSource("fileIds",fileIds));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Removes only the named output types of one file, so fileId 5 with [pdf] keeps its xlsx row.
	 */
	@Override
	public int deleteSpecificFileOutputTypes(int fileId, List<String> outputTypes) {
		try {
			sql="delete from "+tablePrefix+"ai_filefolder_output where fileId=:id and outputType in (:outputTypes)";
			return namedJdbc.update(sql, new MapSqlParameterSource("id",fileId).addValue("outputTypes", outputTypes));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int getFileIdByNameOrPath(String category, String path, String name, String type, String owner) {
		return 0;
	}

	@Override
	public int isActionUserPrivileged(String userName,int fileId,String action) {
		return 0;
	}

	/**
	 * Reassigns every row of oldUser to user and sets rootFolder to "/" plus user on all of them,
	 * so user u7 gives "/u7". Unlike updateFileOwner, rows whose rootFolder was null also receive
	 * the new value.
	 */
	@Override
	public int changeFileAndFolderOwner(String oldUser, String user) {
		MapSqlParameterSource param=new MapSqlParameterSource()
				.addValue("oldUser",oldUser)
				.addValue("newUser",user)
				.addValue("rootFolder","/"+user);
		try {
			sql="update "+tablePrefix+"ai_fileandfolder set owner=:newUser,rootFolder=:rootFolder where owner=:oldUser";
			return namedJdbc.update(sql,param);
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Deletes every file and folder row of oldUser in this domain's table. Privilege and output
	 * rows are not touched here.
	 */
	@Override
	public int deleteByFileOwner(String oldUser) {
		try {
			sql="delete from "+tablePrefix+"ai_fileandfolder where owner=:oldUser";
			return namedJdbc.update(sql,new MapSqlParameterSource("oldUser",oldUser));
		}catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Stamps fileOwner onto each passed bean, which changes the caller's objects, then
	 * batch-inserts them and returns one update count per row. Any exception is logged and yields
	 * null instead of an array.
	 */
	@Override
	public int[] addLovRowMapping(List<LovRowMappingBean> rowMappings,
			String fileOwner) {
		try{
			this.batchParams = new BeanPropertySqlParameterSource[rowMappings.size()];
			int index = 0;
			for (LovRowMappingBean rowMapping : rowMappings) {
				rowMapping.setOwner(fileOwner);
				beanParams = new BeanPropertySqlParameterSource(rowMapping);
				this.batchParams[index] = beanParams;
				index++;
			}
			return this.lovRowMappingInsert.executeBatch(batchParams);
		}
		catch(Exception ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public List<Map<String, Object>> getLovRowMapById(int fileId,
			String fileOwner) {
		return null;
	}

	/**
	 * Matches the given list against the id column of ai_lovrow_mapping and returns the number of
	 * rows deleted.
	 */
	@Override
	public int deleteLovRowMap(List<Integer> fileIds, String fileOwner) {
		try {
			sql="delete from "+tablePrefix+"ai_lovrow_mapping where id in (:fileId)";
			return namedJdbc.update(sql, new MapSqlParameterSource("fileId",fileIds));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public List<FileBean> getInternalFilesAndFolder(Map<String, Object> paramMap) {
		return null;
	}

	@Override
	public List<Map<String, Object>> getFilesAndFoldersForDash(Map<String, Object> paramMap, List<Integer> ids) {
		return null;
	}

	/**
	 * Inserts one output record from the map, whose keys must match ai_file_output columns, and
	 * returns its generated id.
	 */
	@Override
	public int addFileOutput(Map<String,Object> paramMap) {
		try {
			return this.fileOutputInsert.executeAndReturnKey(paramMap).intValue();
		} catch (EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Loads the single output row for :fileid and :oid into a FileOutputBean. No row gives null;
	 * more than one row makes queryForObject throw an exception that is not caught here.
	 */
	@Override
	public FileOutputBean getFileOutput(Map<String,Object> paramMap) {
		try {
			sql="Select * from "+tablePrefix+"ai_file_output f where f.fileid=:fileid and oid=:oid";
			return namedJdbc.queryForObject(sql, paramMap, new BeanPropertyRowMapper<>(FileOutputBean.class));
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Changes only status, and only when id, fileid and oid all match the same row. If they do
	 * not, the method returns 0.
	 */
	@Override
	public int updateFileOutput(Map<String, Object> paramMap) {
		try {
			sql="update "+tablePrefix+"ai_file_output set status=:status where fileid=:fileid and oid=:oid and id=:id";
			return namedJdbc.update(sql, paramMap);
		}
		catch(EmptyResultDataAccessException ex) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public Map<String, Object> getLastSuccessOutput(Map<String,Object> paramMap) {
		return null;
	}


}
