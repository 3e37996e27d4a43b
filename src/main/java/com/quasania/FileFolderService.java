package com.quasania;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Service layer for the file and folder repository. Each call gets its DAO from DaoFactory for the
 * given dbKey and dept, and keeps database rows in step with paths under
 * AppConfig.REPOSITORYLOCATION_PATH/dept.
 */
public class FileFolderService {
   
 /**
 * Get files and folders
 * @param category
 * @param owner
 * @param archived
 * @param timezone
 * @param dbKey
 * @param dept
 * @return
 */
public List<FileBean> getFilesAndFolder(String category, String owner,String archived,String timezone, String dbKey,
            String dept) {
       
        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("owner", owner);
            String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).getUserRoles(owner, dbKey, dept);
            // The role string is split on commas only, so "admin, dev" gives "admin" and " dev"
            // with the space kept. A null role string puts null in the map.
            params.put("roles", roles!= null ? Arrays.asList(roles.split(",")) : null);
            params.put("userName", owner);
            if (timezone != null && !timezone.isEmpty()) {
                params.put("timezone", timezone);
            } else {
                params.put("timezone", "SYSTEM");
            }
            // Only "true", in any letter case, selects archived entries. isPurged is 0 either way,
            // so purged entries are never listed.
            if (("true").equalsIgnoreCase(archived)){
                params.put("isArchived", 1);
                params.put("isPurged", 0);
            } else {
                params.put("isArchived", 0);
                params.put("isPurged", 0);
            }
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);         
            return fileDao.getFilesAndFolder(params);

        } catch (ServiceException ex) {
            // ServiceException passes through unchanged, while any other exception is logged and
            // wrapped. Callers therefore see only ServiceException, which is unchecked since the
            // method declares none.
            AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
            throw new ServiceException(0, ex.getClass().getName(), "", ex.getMessage());
        }
    }




/**
 * Get files and folder
 * @param category
 * @param owner
 * @param archived
 * @param timezone
 * @param dbKey
 * @param dept
 * @return
 */
public List<Map<String,Object>> getFilesAndFolders(String category, String owner,String archived,String timezone, String dbKey,
            String dept) {
       
        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("owner", owner);
            String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).getUserRoles(owner, dbKey, dept);
            params.put("roles", roles!= null ? Arrays.asList(roles.split(",")) : null);
            params.put("userName", owner);
            if (timezone != null && !timezone.isEmpty()) {
                params.put("timezone", timezone);
            } else {
                params.put("timezone", "SYSTEM");
            }
            
            if (("true").equalsIgnoreCase(archived)){
                params.put("isArchived", 1);
                params.put("isPurged", 0);
            } else {
                params.put("isArchived", 0);
                params.put("isPurged", 0);
            }
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);         
            return fileDao.getFilesAndFolders(params);

        } catch (ServiceException ex) {
            AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
            throw new ServiceException(0, ex.getClass().getName(), "", ex.getMessage());
        }
    }


/**
 * Get files and folders for dash
 * @param paramFileIds
 * @param category
 * @param owner
 * @param archived
 * @param timezone
 * @param dbKey
 * @param dept
 * @return
 */

public List<Map<String,Object>> getFilesAndFoldersForDash(Map<String,Object> paramFileIds,String category, String owner,String archived,String timezone, String dbKey,
    String dept) {

try {

    Map<String, Object> params = new HashMap<String, Object>();
    // The category is read from the map's "category" key. If that key is missing, the resulting
    // NullPointerException is wrapped as a ServiceException by the catch below.
    params.put("category", paramFileIds.get("category").toString());
    params.put("owner", owner);
    String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).getUserRoles(owner, dbKey, dept);
    params.put("roles", roles!= null ? Arrays.asList(roles.split(",")) : null);
    params.put("userName", owner);
    if (timezone != null && !timezone.isEmpty()) {
        params.put("timezone", timezone);
    } else {
        params.put("timezone", "SYSTEM");
    }
    
    if (("true").equalsIgnoreCase(archived)){
        params.put("isArchived", 1);
        params.put("isPurged", 0);
    } else {
        params.put("isArchived", 0);
        params.put("isPurged", 0);
    }
    // The same "ids" list goes into the query map and is also passed separately. Without the key,
    // it is absent from the map and null as the argument.
    List<Object> favIds = null;
    if (paramFileIds.containsKey("ids")) {
        favIds = (List<Object>) paramFileIds.get("ids");
        params.put("ids",(List<Object>) paramFileIds.get("ids"));
    }
    FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);         
    return fileDao.getFilesAndFoldersForDash(params, favIds);

} catch (ServiceException ex) {
    AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
    throw ex;
} catch (Exception ex) {
    AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
    throw new ServiceException(0, ex.getClass().getName(), "", ex.getMessage());
}
}



    /**
     * Get file details of all the versions of an object 
     * @param fileId
     * @param userName
     * @param timezone
     * @param dbKey
     * @param dept
     * @return
     */
    public List<FileBean>  getFilesForAllVersions(int fileId,String userName,String timezone, String dbKey, String dept) {
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestfileversion").toString(), dbKey, dept, "FILE", String.valueOf(fileId));
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        return fileDao.getFilesForAllVersions(fileId, timezone);
    }   
    /**
     * Add new version of an object
     * @param bean
     * @param owner
     * @param dbKey
     * @param dept
     * @return
     */
    public int addFileNewVersion(FileBean bean, String owner, String dbKey, String dept) {
        // Folders are never archivable or purgeable; every other type is both.
        if ("folder".equals(bean.getType())) {
            bean.setIsArchivable(0);
            bean.setIsPurgeable(0);
        } else {
            bean.setIsArchivable(1);
            bean.setIsPurgeable(1);
        }
        if (StringUtils.isBlank(bean.getOwner()))
            bean.setOwner(owner);
        if (StringUtils.isBlank(bean.getVisibilityType()))
            bean.setVisibilityType("PVT");
        // The RESOURCES override comes after the blank-to-PVT default, so RESOURCES entries are
        // always PUB even when the caller asked for PVT.
        if ("RESOURCES".equals(bean.getCategory()))
            bean.setVisibilityType("PUB");
        // in case of new folder/file add root folder as user id folder
        if (StringUtils.isBlank(bean.getRootFolder())) {
            // This runs after the owner default above, so a blank owner has already been replaced
            // by the caller's name before it becomes the root folder; owner "u1" gives "/u1". A
            // root folder supplied by the caller is kept as given.
            if ("PVT".equalsIgnoreCase(bean.getVisibilityType())
                    && !Arrays.asList("RESOURCES", "APPROVAL").contains(bean.getCategory())) {
                bean.setRootFolder("/" + bean.getOwner());
            } else {
                bean.setRootFolder(null);
            }
        }

        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        int id = 0;
        if ("folder".equalsIgnoreCase(bean.getType())) {
            String path = "";
            if ("RESOURCES".equals(bean.getCategory())) {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName();
            } else {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + "/" + owner
                        + AppConfig.getCategory(bean.getCategory()) + bean.getPath() + bean.getName();
            }

            // The containment check runs before anything is written, so a rejected path leaves
            // neither a database row nor a directory. Callers get -1 as the rejection value.
            if (!isWithinRepository(path, dept)) {
                AppLogger.log(0, 2, FileFolderService.class,
                        "Invalid folder path:" + path, null);
                return -1;
            }

            // check folder existence

            if("folder".equals(bean.getType())) {
                // A count above zero means an entry with this category, path, name and type
                // already exists, so the call returns -1 without inserting.
                int count = getMaxVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
                if (count > 0) {
                    AppLogger.log(0, 2, FileFolderService.class,
                            "Folder already exists:" + path, null);
                    return -1;
                }
            }

            id = fileDao.addFile(bean, dbKey, dept);

            if (id > 0) {
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "Folder created", null, null,
                        dbKey, dept);
                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfolder").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
                // The directory is created only after the row exists, and mkdirs also creates
                // missing parents. An existing directory is left as it is.
                File path1 = new File(path);
                if (Paths.get(path).toFile().exists())
                    AppLogger.log(0, 0, FileFolderService.class, path + " already exists", null);
                if (!path1.isDirectory()) {
                    boolean flag = path1.mkdirs();
                    if (flag)
                        AppLogger.log(0, 1, FileFolderService.class, path + " created in repository", null);
                }
            } else {
                AppLogger.log(0, 2, FileFolderService.class,
                        "Error or folder already exists while adding the entry in the db for " + bean, null);
            }

        } else if ("stash".equalsIgnoreCase(bean.getType()) || "gbr".equalsIgnoreCase(bean.getType())) {
            String path = "";
            if ("RESOURCES".equals(bean.getCategory())) {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName();
            } else if ("APPROVAL".equals(bean.getCategory())) {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                + bean.getPath() + bean.getName();
            }else {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + "/" + owner
                        + AppConfig.getCategory(bean.getCategory()) + bean.getPath() + bean.getName();
            }

            if (!isWithinRepository(path, dept)) {
                AppLogger.log(0, 2, FileFolderService.class,
                        "Invalid group path:" + path, null);
                return -1;
            }

            // check group existence
            if("stash".equals(bean.getType()) || "gbr".equalsIgnoreCase(bean.getType())) {
                int count = getMaxVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
                if (count > 0) {
                    AppLogger.log(0, 2, FileFolderService.class,
                            "Group already exists:" + path, null);
                    return -1;
                }
            }

            id = fileDao.addFile(bean, dbKey, dept);
            if (id > 0) {
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "Group created", null, null,
                        dbKey, dept);
                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfolder").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
               
                File path1 = new File(path);
                if (Paths.get(path).toFile().exists())
                    AppLogger.log(0, 0, FileFolderService.class, path + " already exists", null);
                if (!path1.isDirectory()) {
                    boolean flag = path1.mkdirs();
                    if (flag)
                        AppLogger.log(0, 1, FileFolderService.class, path + " created in repository", null);
                }
            } else {
                AppLogger.log(0, 2, FileFolderService.class,
                        "Error or group already exists while adding the entry in the db for " + bean, null);
            }

        } else {

            String path = "";
            int count = 0;
            // Only RESOURCES files get the containment check and the default-version lookup. For
            // other categories count stays 0, so no file on disk is renamed.
            if ("RESOURCES".equals(bean.getCategory())) {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName() + "." + bean.getType();
                if (!isWithinRepository(path, dept)) {
                    AppLogger.log(0, 2, FileFolderService.class,
                            "Invalid file path:" + path, null);
                    return -1;
                }
                // check default version of the file
                count = getDefaultVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
            }
            id = fileDao.addFile(bean, dbKey, dept);
            if (id > 0) {

                // When a default version already exists, the file at the plain name is renamed
                // with ";" and the count as a suffix, which frees the plain name; report.csv with
                // a count of 3 becomes report.csv;3. The "//" replacement is a single pass:
                // "/repo/HR//a.csv" becomes "/repo/HR/a.csv", but "///" is reduced only to "//".
                if (count > 0) {
                    // handle repository
                    path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                            + bean.getPath() + bean.getName() + "." + bean.getType();
                    // handle linux path replace // with /
                    if (path.contains("//"))
                        path = path.replace("//","/");

                    Path source = Paths.get(path);
                    // update version as suffix in the file name
                    try {
                        String versionChanged = "";
                        if (source.toFile().exists()) {
                            // resolve with an absolute argument returns that argument, so for an
                            // absolute repository path the target is exactly the path plus the
                            // suffix. REPLACE_EXISTING overwrites any earlier file with the same
                            // suffix.
                            Path afterRename = Files.move(source, source.resolve(Paths.get(path + ";" + count)),
                                    StandardCopyOption.REPLACE_EXISTING);
                            versionChanged = afterRename.toString().replace("\\", "/");
                            if (versionChanged.equals(path + ";" + count))
                                versionChanged = "true";
                        }
                    } catch (Exception ex) {
                        // A failed rename is only logged; the new row is already stored and its id
                        // is still returned.
                        AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(),
                                ex);
                    }
                }

                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfile").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "File created successlly", null,
                        null, dbKey, dept);
                // add privileges
                List<PrivilegeBean> privileges = bean.getPrivileges();
                // Each privilege is stamped with the new id before the batch insert, so file ids
                // set by the caller are overwritten.
                if (privileges != null && !privileges.isEmpty()) {
                    for (PrivilegeBean priv : privileges) {
                        priv.setFileId(id);
                    }
                    fileDao.addFilePrivileges(privileges);
                }

                if (bean.getOutputTypes() != null)
                    fileDao.addFileOutputTypes(id, bean.getOutputTypes());

            } else
                AppLogger.log(0, 2, FileFolderService.class,
                        "Error while adding the entry in the db for " + bean, null);
        }
        return id;
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
     * first. For example, a base of /repo/HR and a path of /repo/HR/u1/../../x normalize to
     * /repo/HR and /repo/x, which fails the check. Path.startsWith compares whole name elements,
     * so /repo/HR2 does not count as inside /repo/HR. A string the platform cannot parse as a path
     * returns false instead of throwing.
     */
    private static boolean isWithinRepository(String path, String dept) {
        try {
            Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + dept).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Unlike addFileNewVersion, this inserts the bean as given, with no defaults, path check or
     * directory creation.
     */
    public int addFile(FileBean bean, String dbKey, String dept) {
        AppLogger.logUserAction(bean.getOwner(), AppConfig.USER_LOGS_MSG.getProperty("addfilesreq").toString()+" "+bean.getName(), dbKey, dept, bean.getCategory(), null);
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        return fileDao.addFile(bean, dbKey, dept);
    }

    
    
    /**
     * get details of a file
     * @param fileId
     * @param owner
     * @param userName
     * @param dbKey
     * @param dept
     * @return
     */
    public FileBean getFile(int fileId, String owner, String userName, String dbKey, String dept) {
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("filedetails").toString(), dbKey, dept, "FILE", String.valueOf(fileId));
        // check artifact authorized for the user
        if (ConditionUtils.isArtifactLinked(fileId,fileId, userName, dbKey, dept)) {
            // if owner is empty retrieve file details as SYSTEM
            String user=(owner!=null )? owner:"SYSTEM";
            // A null owner reads the details as "SYSTEM", while an empty owner is passed through
            // as is.
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
            return fileDao.getFileById(fileId, user);
        }
        // Returned when the file is not linked to the user.
        return null;

    }

    /**
     * Add mapping for lov
     * @param rows
     * @param userName
     * @param dbKey
     * @param dept
     * @return
     */
    public int[] addLovMapping(List<LovRowMappingBean> rows, String userName, String dbKey, String dept) {
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("addlovmapping").toString(), dbKey, dept, "MAPPING", null);
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        return fileDao.addLovRowMapping(rows, userName);
    }
    /**
     * Get file paths
     * @param ids
     * @param dbKey
     * @param dept
     * @return
     */
    public List<String> getFilePaths(List<Integer> ids, String dbKey, String dept) {
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        return fileDao.getFilePaths(ids);
    }

    /**
     * delete the list of files
     * @param paramFileIds
     * @param userName
     * @param dbKey
     * @param dept
     * @return
     */
    public Map<String, Object> deleteFiles(Map<String, Object> paramFileIds, String userName, String dbKey, String dept) {
        Map<String, Object> fileDelete = new HashMap<String, Object>();
        if (paramFileIds.containsKey("ids") && paramFileIds.get("ids") != null) {
            List<Integer> favIds = (List<Integer>) paramFileIds.get("ids");

            // removeAll below edits the caller's "ids" list in place, so it must be a mutable
            // list. After this call that list holds only the ids the user does not own, and the
            // same list object is returned under "notOwnerFiles".
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);

            // get list of file ids belong to the owner
            List<Integer> fileIds = fileDao.getFilesForOwner(favIds,userName);

            // Favorites where current user is not owner
            ((List<Object>) paramFileIds.get("ids")).removeAll(fileIds);
            fileDelete.put("notOwnerFiles", (List<Object>) paramFileIds.get("ids"));

            if (fileIds != null && !fileIds.isEmpty()) {
                List<Integer> deletedFiles = new ArrayList<Integer>();
                List<Integer> undeletedFiles = new ArrayList<Integer>();

                // When present, the flag value must be a String. Only exactly "true" expands the
                // ids to every version; any other text behaves as "false".
                String deleteAllFlag="false";
                if(StringUtils.isNotBlank((String)paramFileIds.get("deleteAllFlag")))
                    deleteAllFlag=paramFileIds.get("deleteAllFlag").toString();

                if ("true".equals(deleteAllFlag)) {
                    // get list of file ids for all versions present in the
                    // database
                    fileIds = fileDao.getFileIdsForAllVersions(fileIds);
                }

                // Paths are matched to ids by index, so this relies on the DAO returning one path
                // per id, in the same order as fileIds.
                List<String> filePaths = fileDao.getAbsoluteFilePaths(fileIds);
                for (int i = 0; i < filePaths.size(); i++) {
                    String filepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + filePaths.get(i);
                    if (Paths.get(filepath).toFile().exists()) {
                        // if element is a directory
                        if (Files.isDirectory(Paths.get(filepath))) {
                            // check for folder link and delete artifacts
                            ConditionUtils.deleteDirectory(fileIds.get(i),userName, deletedFiles,
                            undeletedFiles, dbKey, dept);
                            // For directories the database rows go before the files on disk, so a
                            // failed disk delete leaves files with no row.
                            fileDao.deleteFilePrivileges(fileIds.get(i));
                            fileDao.deleteFileOutputTypes(fileIds.get(i));
                            fileDao.deleteFile(fileIds.get(i));
                            AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                    "File deleted sucessfully", null, null, dbKey, dept);
                            deletedFiles.add(fileIds.get(i));
                            Path folderToDelete = Paths.get(filepath);
                            try
                            {
                                // Files are deleted as they are visited, and each directory only
                                // in postVisitDirectory after its contents, because Files.delete
                                // fails on a non-empty directory. Unreadable entries are skipped,
                                // so their parent directory then fails to delete; that IOException
                                // ends the walk and is logged.
                                Files.walkFileTree(folderToDelete, new SimpleFileVisitor<Path>(){
                                    @Override
                                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                            throws IOException {
                                        Files.delete(file);
                                        return FileVisitResult.CONTINUE;
                                    }
                
                                    @Override
                                    public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                                            throws IOException {
                                        Files.delete(dir);
                                        return FileVisitResult.CONTINUE;
                                    }
                
                                    @Override
                                    public FileVisitResult visitFileFailed(Path file, IOException exc) 
                                        throws IOException {
                                        return FileVisitResult.CONTINUE;
                                    }
                
                                });
                            }catch(IOException ex){
                            AppLogger.log(0, 2, FileFolderService.class, ex.getMessage(), ex);
                            }
                        } else {
                            // if element is a file
                            if ("false".equals(deleteAllFlag)) {

                                // get versions for specific file
                                List<Integer> fileids = fileDao
                                .getFileIdsForAllVersions(Arrays.asList(fileIds.get(i)));
                                // delete actual file
                                try {
                                    // The file on disk is deleted before any other version is
                                    // promoted. If the delete throws, the promotion is skipped but
                                    // the rows below are still removed.
                                    Files.delete(Paths.get(filepath));
                                    // if there are other versions and repo category is
                                    // resources
                                    if (fileids.size() > 1) {
                                        // addFileNewVersion renames files on disk only for
                                        // RESOURCES, so elsewhere only the default flag moves. In
                                        // both cases the next default is fileids.get(1), which
                                        // relies on the DAO listing the current version first.
                                        if (filepath.startsWith(
                                                AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory("RESOURCES"))) {
                                            // The second comma-separated field of the first entry
                                            // is the version suffix of the older file. For an
                                            // entry "a,3", the file named with ";3" is moved back
                                            // to the plain name.
                                            String oldDefaultVersion = fileDao
                                            .getAllVersionsForFile(Arrays.asList(fileIds.get(i))).get(0).split(",")[1];
                                            if (Paths.get(filepath + ";" + oldDefaultVersion).toFile().exists()) {
                                                // rename old version to default name i.e file without version suffix
                                                Files.move(Paths.get(filepath + ";" + oldDefaultVersion),
                                                        Paths.get(filepath + ";" + oldDefaultVersion)
                                                        .resolve(Paths.get(filepath)),
                                                        StandardCopyOption.REPLACE_EXISTING);
                                                // change flag to default
                                                fileDao.changeDefaultVersion(fileIds.get(i), fileids.get(1));
                                            }
                                        } else {
                                            // change flag to default
                                            fileDao.changeDefaultVersion(fileIds.get(i), fileids.get(1));
                                        }
                                    }
                                } catch (IOException ex) {
                                    AppLogger.log(0, 2, FileFolderService.class,
                                            ex.getMessage(), ex);
                                }
                                // delete entry associated with file
                                fileDao.deleteFilePrivileges(fileIds.get(i));
                                fileDao.deleteFileOutputTypes(fileIds.get(i));
                                fileDao.deleteFile(fileIds.get(i));
                                
                                // add to log
                                AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("deleterequest").toString(), dbKey, dept, "FILE", String.valueOf(fileIds.get(i)));
                                // add to audit
                                AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                        "File deleted sucessfully", null, null, dbKey, dept);
                                deletedFiles.add(fileIds.get(i));
                            } else {
                                // delete file privileges entries
                                fileDao.deleteFilePrivileges(fileIds.get(i));
                                // With the expanded version list, every version id reaches this
                                // branch on its own. Its rows are removed first, and each file is
                                // deleted separately afterwards.
                                fileDao.deleteFileOutputTypes(fileIds.get(i));
                                fileDao.deleteFile(fileIds.get(i));
                                // add to log
                                AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("deleterequest").toString(), dbKey, dept, "FILE", String.valueOf(fileIds.get(i)));
                                AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                        "File deleted sucessfully", null, null, dbKey, dept);
                                deletedFiles.add(fileIds.get(i));
                                // delete actual file
                                try {
                                    Files.delete(Paths.get(filepath));
                                } catch (IOException ex) {
                                    AppLogger.log(0, 2, FileFolderService.class,
                                            ex.getMessage(), ex);
                                }
                            }
                        }

                    } else {
                        // delete entry associated with file
                        fileDao.deleteFilePrivileges(fileIds.get(i));
                        // A path missing on disk still has its rows removed and counts as deleted,
                        // but no user action or audit entry is written.
                        fileDao.deleteFileOutputTypes(fileIds.get(i));
                        fileDao.deleteFile(fileIds.get(i));
                        deletedFiles.add(fileIds.get(i));
                    }

                }
                // undeletedFiles is filled only by ConditionUtils.deleteDirectory. The map is
                // empty when "ids" is absent or null, and holds only "notOwnerFiles" when the user
                // owns none of the ids.
                fileDelete.put("deletedFiles", deletedFiles);
                fileDelete.put("undeletedFiles", undeletedFiles);
            }
        }

        return fileDelete;
    }

}
