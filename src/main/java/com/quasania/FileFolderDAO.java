/*
 * Declares the persistence operations for files and folders: listing and lookup, versions with a
 * default version, privileges, file types and their output types, per-file output types, archive
 * and purge marks, visibility, ownership changes, LovRowMapping entries and file outputs. It holds
 * no state, and every method is left to an implementing class. That class also decides which keys
 * each Map<String, Object> parameter must carry and what each int or int[] result means. Callers
 * pass beans such as FileBean and PrivilegeBean, or lists of ids, and get back beans, maps or ids.
 */
package com.quasania;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface FileFolderDAO {

	public List<FileBean> getFilesAndFolder(Map<String, Object> paramMap);

	public List<Map<String, Object>> getFilesAndFolders(Map<String, Object> params);

	public List<Map<String, Object>> getFilesAndFoldersForDash(Map<String, Object> params, List<Integer> fileIds);

	public List<FileBean> getInternalFilesAndFolder(Map<String, Object> paramMap);

	public List<FileBean> getFilesForAllVersions(int fileId, String userName);

	public List<Integer> getFileIdsForAllVersions(List<Integer> fileIds);

	/**
	 * addFile also takes the folder path and the creator as separate arguments, while addFiles
	 * takes only the list of beans and returns an int array.
	 */
	public int addFile(FileBean fileBean, String folderPath, String CreatedBy);

	public int[] addFiles(List<FileBean> fileBean);

	public FileBean getFileById(int fileId, String userName);

	public int deleteFile(int fileId);

	public int updateFile(FileBean fileBean);

	/**
	 * Takes both fileExt and ext as separate Strings; the interface does not say how they differ.
	 */
	public int getFileIdByPath(String folderPath, String fileName, String fileExt, String CreatedBy, String ext);

	/**
	 * Here the file id is passed as a String, unlike the int ids used by the other methods.
	 */
	public int getFileIdByNameOrPath(String folderPath, String fileName, String fileId, String CreatedBy, String ext);

	public List<String> getFilePaths(List<Integer> fileIds);

	public int changeFileProperties(Map<String, Object> params);
	
	public int changeFilePath(Map<String, Object> params);

	public List<String> getAllCategories();

	public int getDefaultFileIdByPath(Map<String, Object> params);

	/**
	 * getDefaultVersion, getMaxVersion and updateDefaultVersion each take an untyped map, so the
	 * keys callers put in must match what the implementation reads.
	 */
	public int getDefaultVersion(Map<String, Object> params);

	public int getMaxVersion(Map<String, Object> params);

	public int updateDefaultVersion(Map<String, Object> params);
	
	/**
	 * Changes the default version using two file ids instead of a map.
	 */
	public int changeDefaultVersion(int originalFileId,int newFileId);

	public List<PrivilegeBean> getFilePrivileges(int fileId);

	public int[] addFilePrivileges(List<PrivilegeBean> privilege);

	public int addFilePrivilege(PrivilegeBean privilege);
	
	public int deleteFilePrivileges( int fileId );


	public List<FileTypeBean> getAllFileTypes();

	public int addFileType(Map<String, Object> params);

	public int deleteFileTypes(List<Integer> ids);

	public int updateFileType(Map<String, Object> params);

	public List<String> getFileTypeOutputTypes(String type);
	
	/**
	 * Takes the output types as one String, while getFileTypeOutputTypes returns a List, so both
	 * sides must use the same packing format, which the implementation sets.
	 */
	public void addFileTypeOutputTypes(String type,String types);
	
	public int deleteFileTypeOutputType(String fileType );
	
	public String getFileOutputTypes(int fileId);
	
	/**
	 * Like the per-type form, this stores the types as one String, and getFileOutputTypes also
	 * returns a single String.
	 */
	public void addFileOutputTypes(int fileId,String types);
	
	public int deleteFileOutputTypes(int fileId );
	
	public int deleteSpecificFileOutputTypes(int fileId,List<String> types);

	public List<Map<String, Object>> getDataSetFiles(Map<String, Object> params);

	public int archiveFiles(Map<String, Object> params);

	public int purgeFiles(Map<String, Object> params);

	public int markUnArchivable(Map<String, Object> params);

	public int markUnPurgeable(Map<String, Object> params);

	public List<Map<String, Object>> getPurgedFiles();

	public List<Map<String, Object>> getArchivedFiles();

	public List<Integer> getFilesForOwner(List<Integer> fileIds, String userName);

	public List<Integer> getAllreadySharedFiles(List<Integer> fileIds, List<String> list);

	public int changeVisibility(Map<String, Object> params);

	public List<String> getAbsoluteFilePaths(List<Integer> fileIds);

	public String getAbsoluteFilePath(int fileId);

	public List<String> getAllVersionsForFile(List<Integer> fileIds);

	public List<FileBean> getFilesById(List<Integer> fileIds, String userName);

	public List<Integer> getAlreadyExistFile(Map<String, Object> param);
	
	public List<Map<String,Object>> getChildNodes(int parentId, String userName);

	public List<Integer> getTempFilesByDate(Date date);

	public int markVisibleLibraries(List<Integer> fileIds);

	public int hideLibsFromEditReports(List<Integer> fileIds);

	public List<Map<String, Object>> getVisibleLibraries();

	/**
	 * Both privilege checks return an int, not a boolean, and leave its meaning to the
	 * implementation.
	 */
	public int isFileUserPrivileged(String loggedInUserRoleName, int fileId);

	public int isActionUserPrivileged(String loggedInUserRoleName, int fileId,String action);

	public List<Integer> getFilesForOwnerDelete(String userName);
	
	public int deleteFilePrivilegesByUserRole(String user_roleName, String roleType);
	
	/**
	 * Output types, privileges and file rows are removed by three separate calls; any order or
	 * transaction across them belongs to the caller or the implementation.
	 */
	public int deleteFilesOutputTypes(List<Integer> fileIds);
	
	public int deleteFilesPrivileges(List<Integer> fileIds);
	
	public int deleteFiles(List<Integer> fileIds);
	
	public int deleteByFileOwner(String user_roleName);
	
	public int changeFileAndFolderOwner(String about ,String to);

	public int[] addLovRowMapping(List<LovRowMappingBean> lovRowBeans,String userRole);

	public List<Map<String, Object>> getLovRowMapById(int fileId,String userRole);

	public int deleteLovRowMap(List<Integer> ids,String userRole);
	
	public int updateFileOwner(Map<String, Object> params);

	public int addFileOutput(Map<String, Object> params);

	public FileOutputBean getFileOutput(Map<String, Object> params);

	public int updateFileOutput(Map<String, Object> params);
	
	public Map<String, Object> getLastSuccessOutput(Map<String, Object> params);

}
