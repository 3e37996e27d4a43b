/*
 * Service layer for a multi-tenant file repository. Each method pairs database rows, reached
 * through DAOs that DaoFactory builds from AppConfig.DATABASE and two tenant strings, with files
 * and folders under AppConfig.REPOSITORYLOCATION_PATH plus a tenant folder. Reads usually check
 * access with ConditionUtils.isArtifactLinked or isActionUserPrivileged, look up a relative path
 * with getAbsoluteFilePath, prefix the repository root and tenant folder, and then parse or render
 * that file. Writes create the row first, usually through addFileNewVersion, and only then create,
 * write, move or copy on disk. Bulk delete, move and copy walk parallel lists of ids, paths and
 * version strings from the DAO and report per-id outcome lists. The class has no fields: all state
 * lives in the database and the file system, and many methods change the maps and lists their
 * callers pass in.
 */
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.json.JSONArray;
import org.json.JSONObject;
import com.ibm.icu.text.SimpleDateFormat;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import java.io.Reader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import javax.imageio.ImageIO;
import javax.mail.MessagingException;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.codec.binary.Base64;

/**
 * Holds no state of its own, so every call builds fresh DAOs for the tenant keys it is given;
 * createMerge also fetches an instance of this class from SpringContextHolder under the bean name
 * "f".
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
       
        // Gathers the request into the parameter map the DAO query reads, then returns the DAO's
        // beans; every failure is logged before it leaves the method.
        try {

            // The map keys (category, owner, roles, userName, timezone, isArchived, isPurged) are
            // the names the DAO reads, so renaming any of them breaks the lookup.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("owner", owner);
            // buildRoleKey returns the owner's roles as one comma-separated string. It is split
            // into a list for the query, so "ADMIN,VIEWER" becomes [ADMIN, VIEWER]; a null key
            // puts null under "roles" instead of an empty list.
            String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).buildRoleKey(owner, dbKey, dept);
            params.put("roles", roles!= null ? Arrays.asList(roles.split(",")) : null);
            // userName carries the same value as owner under the second key that the query also
            // reads.
            params.put("userName", owner);
            // A null or empty timezone falls back to the literal "SYSTEM", which is passed to the
            // DAO unchanged.
            if (timezone != null && !timezone.isEmpty()) {
                params.put("timezone", timezone);
            } else {
                params.put("timezone", "SYSTEM");
            }
            // Only "true", in any letter case, selects archived rows: "TRUE" gives isArchived 1,
            // while null, "false" or any other text gives 0. Purged rows are excluded in both
            // cases.
            if (("true").equalsIgnoreCase(archived)){
                params.put("isArchived", 1);
                params.put("isPurged", 0);
            } else {
                params.put("isArchived", 0);
                params.put("isPurged", 0);
            }
            // The DAO is chosen by the same dbKey and dept pair that produced the role key, so
            // both lookups hit the same tenant.
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);         
            return fileDao.getFilesAndFolder(params);

        } catch (ServiceException ex) {
            // A ServiceException is logged and rethrown as it is, so its own code and message
            // reach the caller.
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
            // Any other exception becomes a ServiceException with code 0 and the exception's class
            // name, which gives callers one exception type to handle.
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
       
        // Builds the same parameter map as getFilesAndFolder and differs only in the DAO call,
        // which returns each row as a map instead of a FileBean.
        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("owner", owner);
            // Same role handling as getFilesAndFolder: a comma-separated key becomes a list, and a
            // null key stays null.
            String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).buildRoleKey(owner, dbKey, dept);
            params.put("roles", roles!= null ? Arrays.asList(roles.split(",")) : null);
            params.put("userName", owner);
            if (timezone != null && !timezone.isEmpty()) {
                params.put("timezone", timezone);
            } else {
                params.put("timezone", "SYSTEM");
            }
            
            // Archived selection follows the same rule: only a case-insensitive "true" picks
            // archived rows, and purged rows are always excluded.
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
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
            // Non-service exceptions are wrapped with code 0, as in the sibling methods, so every
            // failure surfaces as a ServiceException.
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

// Same parameter building as the other listing methods, except that the category and an optional
// id filter come from paramFileIds.
try {

    Map<String, Object> params = new HashMap<String, Object>();
    // The category is read from paramFileIds. A missing "category" key throws
    // NullPointerException, which the generic handler below turns into a ServiceException.
    params.put("category", paramFileIds.get("category").toString());
    params.put("owner", owner);
    String roles=DaoFactory.getRoleDao(AppConfig.DATABASE, dbKey, dept).buildRoleKey(owner, dbKey, dept);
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
    // favIds stays null when paramFileIds has no "ids" key, and the DAO receives that null
    // together with the map.
    List<Integer> favIds = null;
    // When ids are present, the same list object goes both into the query map and to the DAO as
    // favIds. The unchecked casts accept whatever element type the caller stored.
    if (paramFileIds.containsKey("ids")) {
        favIds = (List<Integer>) paramFileIds.get("ids");
        params.put("ids",(List<Object>) paramFileIds.get("ids"));
    }
    FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);         
    return fileDao.getFilesAndFoldersForDash(params, favIds);

} catch (ServiceException ex) {
    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
    throw ex;
} catch (Exception ex) {
    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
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
        // The request is logged before the lookup, so it is recorded even if the DAO call then
        // fails.
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestfileversion").toString(), dbKey, dept, "FILE", String.valueOf(fileId));
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        // Returns one bean per stored version of fileId; timezone is passed through for the DAO's
        // date handling.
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
        // Only an exact "folder" type gets the non-archivable, non-purgeable flags. Every other
        // type, groups included, can be archived and purged.
        if ("folder".equals(bean.getType())) {
            bean.setIsArchivable(0);
            bean.setIsPurgeable(0);
        } else {
            bean.setIsArchivable(1);
            bean.setIsPurgeable(1);
        }
        // The owner argument fills in only when the bean carries no owner, so an owner already set
        // on the bean wins for the row.
        if (StringUtils.isBlank(bean.getOwner()))
            bean.setOwner(owner);
        // Items default to private ("PVT") visibility when the caller leaves it blank.
        if (StringUtils.isBlank(bean.getVisibilityType()))
            bean.setVisibilityType("PVT");
        // RESOURCES items are always public, even when the caller asked for another visibility.
        if ("RESOURCES".equals(bean.getCategory()))
            bean.setVisibilityType("PUB");
        // in case of new folder/file add root folder as user id folder
        if (StringUtils.isBlank(bean.getRootFolder())) {
            // A rootFolder is filled only when blank. Private items outside RESOURCES and APPROVAL
            // get "/" plus the owner, so owner "ann" gives "/ann"; all other items get null.
            if ("PVT".equalsIgnoreCase(bean.getVisibilityType())
                    && !Arrays.asList("RESOURCES", "APPROVAL").contains(bean.getCategory())) {
                bean.setRootFolder("/" + bean.getOwner());
            } else {
                bean.setRootFolder(null);
            }
        }

        // One DAO serves every branch below; the type decides whether a directory, a group
        // directory or a plain file row is created.
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        // The result stays 0 when an insert fails. -1 marks a path outside the tenant folder or a
        // duplicate, and a positive value is the new row's id.
        int id = 0;
        // The folder branch matches "folder" in any letter case, while the flag rule above matched
        // only the exact lowercase word.
        if ("folder".equalsIgnoreCase(bean.getType())) {
            String path = "";
            if ("RESOURCES".equals(bean.getCategory())) {
                // RESOURCES folders live directly under the tenant folder; other categories live
                // under the owner argument's folder. Example: root "/repo", dept "t1", owner "ann"
                // gives "/repo/t1/ann" + category segment + path + name.
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName();
            } else {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + "/" + owner
                        + AppConfig.getCategory(bean.getCategory()) + bean.getPath() + bean.getName();
            }

            // isWithinRepository normalizes ".." segments, so a path or name such as "../../x"
            // that would leave the tenant folder is refused before any row or directory is
            // created.
            if (!isWithinRepository(path, dept)) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                        "Invalid folder path:" + path, null);
                return -1;
            }

            // check folder existence

            if("folder".equals(bean.getType())) {
                // getMaxVersion serves as an existence test here: any version above 0 for the same
                // category, path, name, type and owner means the folder is already registered.
                int count = getMaxVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
                if (count > 0) {
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                            "Folder already exists:" + path, null);
                    return -1;
                }
            }

            // The row is inserted before the directory is made, so a failed insert leaves the disk
            // untouched.
            id = fileDao.addFile(bean, dbKey, dept);

            if (id > 0) {
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "Folder created", null, null,
                        dbKey, dept);
                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfolder").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
                // A directory already on disk only causes a debug log; the new row is kept and
                // mkdirs is skipped.
                File path1 = new File(path);
                if (Paths.get(path).toFile().exists())
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, FileFolderService.class, path + " already exists", null);
                if (!path1.isDirectory()) {
                    // mkdirs also creates missing parent folders. A false result is not treated as
                    // an error, so the id is returned even when no directory was made.
                    boolean flag = path1.mkdirs();
                    if (flag)
                        AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, FileFolderService.class, path + " created in repository", null);
                }
            } else {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                        "Error or folder already exists while adding the entry in the db for " + bean, null);
            }

        } else if ("stash".equalsIgnoreCase(bean.getType()) || "gbr".equalsIgnoreCase(bean.getType())) {
            String path = "";
            if ("RESOURCES".equals(bean.getCategory())) {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName();
            } else if ("APPROVAL".equals(bean.getCategory())) {
                // APPROVAL groups, like RESOURCES ones, sit directly under the tenant folder
                // instead of the owner's folder.
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                + bean.getPath() + bean.getName();
            }else {
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + "/" + owner
                        + AppConfig.getCategory(bean.getCategory()) + bean.getPath() + bean.getName();
            }

            // The normalized path must stay under the tenant folder; otherwise the group is
            // refused with -1 and nothing is stored.
            if (!isWithinRepository(path, dept)) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                        "Invalid group path:" + path, null);
                return -1;
            }

            // check group existence
            if("stash".equals(bean.getType()) || "gbr".equalsIgnoreCase(bean.getType())) {
                // Any existing version of a group with the same identity counts as a duplicate, so
                // the method returns -1 without inserting a row.
                int count = getMaxVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
                if (count > 0) {
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                            "Group already exists:" + path, null);
                    return -1;
                }
            }

            // As with folders, the row comes first and the directory is created only after a
            // positive id.
            id = fileDao.addFile(bean, dbKey, dept);
            if (id > 0) {
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "Group created", null, null,
                        dbKey, dept);
                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfolder").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
               
                File path1 = new File(path);
                if (Paths.get(path).toFile().exists())
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, FileFolderService.class, path + " already exists", null);
                if (!path1.isDirectory()) {
                    boolean flag = path1.mkdirs();
                    if (flag)
                        AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, FileFolderService.class, path + " created in repository", null);
                }
            } else {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                        "Error or group already exists while adding the entry in the db for " + bean, null);
            }

        } else {

            // Plain files: only RESOURCES files get a path check and a default-version lookup. For
            // other categories count stays 0, so this branch writes no file and stores only the
            // row, privileges and output types.
            String path = "";
            int count = 0;
            if ("RESOURCES".equals(bean.getCategory())) {
                // The file path ends in name + "." + type, for example ".../lib/" + "common" + "."
                // + "x" gives ".../lib/common.x".
                path = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory(bean.getCategory())
                        + bean.getPath() + bean.getName() + "." + bean.getType();
                if (!isWithinRepository(path, dept)) {
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                            "Invalid file path:" + path, null);
                    return -1;
                }
                // check default version of the file
                count = getDefaultVersion(bean.getCategory(), bean.getPath(), bean.getName(), bean.getType(),
                        bean.getOwner(), dbKey, dept);
            }
            // The row for the new version is inserted whether or not an older default exists; the
            // older default is handled after the insert.
            id = fileDao.addFile(bean, dbKey, dept);
            if (id > 0) {

                // A positive count means an older default exists. Its file is renamed to carry ";"
                // plus its version number, freeing the plain name for the new version: with count
                // 2, "a.x" becomes "a.x;2".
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
                            // The target string is absolute when the repository path is, and
                            // resolve then returns it as it is, so this is a plain rename.
                            // REPLACE_EXISTING overwrites any file already holding that versioned
                            // name.
                            Path afterRename = Files.move(source, source.resolve(Paths.get(path + ";" + count)),
                                    StandardCopyOption.REPLACE_EXISTING);
                            versionChanged = afterRename.toString().replace("\\", "/");
                            if (versionChanged.equals(path + ";" + count))
                                versionChanged = "true";
                        }
                    } catch (Exception ex) {
                        // A failed rename is only logged; the new row stays and its id is still
                        // returned.
                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(),
                                ex);
                    }
                }

                // The user log and the audit entry are written only after a successful insert.
                AppLogger.logUserAction(owner, AppConfig.USER_LOGS_MSG.getProperty("createfile").toString(), dbKey, dept, bean.getCategory(), String.valueOf(bean.getId()));
                AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, "File created successlly", null,
                        null, dbKey, dept);
                // add privileges
                List<PrivilegeBean> privileges = bean.getPrivileges();
                // Each privilege is pointed at the newly generated id before the batch insert,
                // whatever file id it carried on the way in.
                if (privileges != null && !privileges.isEmpty()) {
                    for (PrivilegeBean priv : privileges) {
                        priv.setFileId(id);
                    }
                    // A null or empty privilege list skips the insert, leaving the new file with
                    // no explicit privileges.
                    fileDao.addFilePrivileges(privileges);
                }

                // Output types are stored only when the bean carries a value.
                if (bean.getOutputTypes() != null)
                    fileDao.addFileOutputTypes(id, bean.getOutputTypes());

            } else
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                        "Error while adding the entry in the db for " + bean, null);
        }
        // Callers treat a value above 0 as success; an id of 0 or -1 means no usable row exists
        // for the request.
        return id;
    }

    /**
     * True when path, made absolute and normalized, lies under REPOSITORYLOCATION_PATH/dept.
     * Path.startsWith compares whole name elements, so with root "/repo" a target "/repo/t10/x" is
     * not inside dept "t1".
     */
    private static boolean isWithinRepository(String path, String dept) {
        try {
            // Normalizing both sides means "/repo/t1/ann/../../t2/x" becomes "/repo/t2/x" and
            // fails the test for dept "t1".
            Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + dept).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException ex) {
            // A string that cannot form a path counts as outside the repository, so callers refuse
            // it.
            return false;
        }
    }

    /**
     * Registers a row only: unlike addFileNewVersion it sets no defaults, checks no path, detects
     * no duplicate and touches no file.
     */
    public int addFile(FileBean bean, String dbKey, String dept) {
        // The log line uses the bean's owner and name; a missing owner property throws
        // NullPointerException before anything is stored.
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
        // The request is logged before the access check, so denied attempts are recorded too.
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("filedetails").toString(), dbKey, dept, "FILE", String.valueOf(fileId));
        // check artifact authorized for the user
        if (ConditionUtils.isArtifactLinked(fileId,fileId, userName, dbKey, dept)) {
            // if owner is empty retrieve file details as SYSTEM
            String user=(owner!=null )? owner:"SYSTEM";
            // After access is granted, the row is read as owner, or as "SYSTEM" when owner is
            // null.
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
            return fileDao.getFileById(fileId, user);
        }
        // Null means the user has no access; a missing row is reported the same way if the DAO
        // returns null.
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
        // Logs under the "MAPPING" category, then stores the rows in one DAO call with userName.
        AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("addlovmapping").toString(), dbKey, dept, "MAPPING", null);
        FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);
        // Returns the DAO's per-row results in input order.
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
        // Paths come back in the order the DAO chooses; callers elsewhere in this class index them
        // in parallel with the id list.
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
        // The response holds notOwnerFiles and, when the user owns at least one id, deletedFiles
        // and undeletedFiles.
        Map<String, Object> fileDelete = new HashMap<String, Object>();
        // Without a non-null "ids" entry nothing is deleted and an empty map is returned.
        if (paramFileIds.containsKey("ids") && paramFileIds.get("ids") != null) {
            // The unchecked cast trusts the caller to send a list of integers; the DAO receives it
            // as given.
            List<Integer> favIds = (List<Integer>) paramFileIds.get("ids");

            // One DAO serves the ownership filter, the version lookups, the path lookups and every
            // row deletion below.
            FileFolderDAO fileDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dbKey, dept);

            // get list of file ids belong to the owner
            List<Integer> fileIds = fileDao.getFilesForOwner(favIds,userName);

            // Favorites where current user is not owner
            ((List<Object>) paramFileIds.get("ids")).removeAll(fileIds);
            // removeAll changes the caller's list in place. From here on paramFileIds' "ids" holds
            // only ids the user does not own, and that same list object is returned as
            // notOwnerFiles.
            fileDelete.put("notOwnerFiles", (List<Object>) paramFileIds.get("ids"));

            // Nothing is deleted when the user owns none of the requested ids.
            if (fileIds != null && !fileIds.isEmpty()) {
                List<Integer> deletedFiles = new ArrayList<Integer>();
                List<Integer> undeletedFiles = new ArrayList<Integer>();

                // The flag defaults to "false" and must arrive as a String. Any value other than
                // exactly "true" or "false" skips the expansion below and later takes the branch
                // that deletes a file without promoting another version.
                String deleteAllFlag="false";
                if(StringUtils.isNotBlank((String)paramFileIds.get("deleteAllFlag")))
                    deleteAllFlag=paramFileIds.get("deleteAllFlag").toString();

                // With "true", each owned id is expanded to the ids of all its versions, so every
                // version's row and file is deleted.
                if ("true".equals(deleteAllFlag)) {
                    // get list of file ids for all versions present in the
                    // database
                    fileIds = fileDao.getFileIdsForAllVersions(fileIds);
                }

                // filePaths must stay parallel to fileIds: entry i belongs to fileIds.get(i),
                // which every step of the loop relies on.
                List<String> filePaths = fileDao.getAbsoluteFilePaths(fileIds);
                for (int i = 0; i < filePaths.size(); i++) {
                    // DAO paths are relative to the tenant folder, so the repository root and dept
                    // are prefixed here.
                    String filepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + filePaths.get(i);
                    if (Paths.get(filepath).toFile().exists()) {
                        // if element is a directory
                        if (Files.isDirectory(Paths.get(filepath))) {
                            // check for folder link and delete artifacts
                            ConditionUtils.deleteDirectory(fileIds.get(i),userName, deletedFiles,
                            undeletedFiles, dbKey, dept);
                            // Directories first hand their contents to
                            // ConditionUtils.deleteDirectory, which fills the deleted and
                            // undeleted lists. Then the folder's own privileges, output types and
                            // row are removed.
                            fileDao.deleteFilePrivileges(fileIds.get(i));
                            fileDao.deleteFileOutputTypes(fileIds.get(i));
                            fileDao.deleteFile(fileIds.get(i));
                            AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                    "File deleted sucessfully", null, null, dbKey, dept);
                            deletedFiles.add(fileIds.get(i));
                            Path folderToDelete = Paths.get(filepath);
                            try
                            {
                                // walkFileTree goes depth-first: files are deleted as they are
                                // visited and each directory after its contents
                                // (postVisitDirectory), so the top folder is removed last.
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
                                        // An entry that cannot be read is skipped instead of
                                        // stopping the walk. Its parent is then not empty, and the
                                        // IOException from deleting that parent reaches the catch
                                        // below.
                                        return FileVisitResult.CONTINUE;
                                    }
                
                                });
                            }catch(IOException ex){
                            // Only logged. The folder's rows were removed before the walk, so they
                            // stay removed even if disk deletion stops partway.
                            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
                            }
                        } else {
                            // if element is a file
                            if ("false".equals(deleteAllFlag)) {

                                // get versions for specific file
                                List<Integer> fileids = fileDao
                                .getFileIdsForAllVersions(Arrays.asList(fileIds.get(i)));
                                // delete actual file
                                try {
                                    // The default file is deleted before any older version is
                                    // promoted, so the plain name is free for the rename below.
                                    Files.delete(Paths.get(filepath));
                                    // if there are other versions and repo category is
                                    // resources
                                    if (fileids.size() > 1) {
                                        // Only RESOURCES files keep older versions on disk as
                                        // "name;N", so only there is a file renamed. Other
                                        // categories just move the default flag in the database.
                                        if (filepath.startsWith(
                                                AppConfig.REPOSITORYLOCATION_PATH + "/" + dept + AppConfig.getCategory("RESOURCES"))) {
                                            // getAllVersionsForFile returns one comma-separated
                                            // string of version numbers per id, and element 1 of
                                            // the first string names the version to restore. For
                                            // "3,2" that is "2", so "a.x;2" is renamed back to
                                            // "a.x".
                                            String oldDefaultVersion = fileDao
                                            .getAllVersionsForFile(Arrays.asList(fileIds.get(i))).get(0).split(",")[1];
                                            // When the versioned file is missing, neither the
                                            // rename nor the flag change happens for this
                                            // RESOURCES file.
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
                                    // A failed file delete or rename is only logged; the row,
                                    // privileges and output types are still removed below and the
                                    // id counts as deleted.
                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                                            ex.getMessage(), ex);
                                }
                                // delete entry associated with file
                                fileDao.deleteFilePrivileges(fileIds.get(i));
                                fileDao.deleteFileOutputTypes(fileIds.get(i));
                                // The file's own row goes last, after its privilege and
                                // output-type rows.
                                fileDao.deleteFile(fileIds.get(i));
                                
                                // add to log
                                AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("deleterequest").toString(), dbKey, dept, "FILE", String.valueOf(fileIds.get(i)));
                                // add to audit
                                AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                        "File deleted sucessfully", null, null, dbKey, dept);
                                // Ids are added as they are processed, so deletedFiles follows the
                                // order of fileIds.
                                deletedFiles.add(fileIds.get(i));
                            } else {
                                // delete file privileges entries
                                fileDao.deleteFilePrivileges(fileIds.get(i));
                                fileDao.deleteFileOutputTypes(fileIds.get(i));
                                // In delete-all mode the rows are removed before the file. A file
                                // delete failure after this point leaves a file on disk with no
                                // row.
                                fileDao.deleteFile(fileIds.get(i));
                                // add to log
                                AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("deleterequest").toString(), dbKey, dept, "FILE", String.valueOf(fileIds.get(i)));
                                AppLogger.audit(String.valueOf(fileIds.get(i)), "FILE", AppLogger.AuditAction.DELETE, userName,
                                        "File deleted sucessfully", null, null, dbKey, dept);
                                deletedFiles.add(fileIds.get(i));
                                // delete actual file
                                try {
                                    // Each version's file is deleted under its own path here,
                                    // because the expansion above added a path for every version
                                    // id.
                                    Files.delete(Paths.get(filepath));
                                } catch (IOException ex) {
                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
                                            ex.getMessage(), ex);
                                }
                            }
                        }

                    } else {
                        // delete entry associated with file
                        fileDao.deleteFilePrivileges(fileIds.get(i));
                        // When no file exists on disk, only the rows are removed. The id still
                        // counts as deleted, but no user log or audit entry is written.
                        fileDao.deleteFileOutputTypes(fileIds.get(i));
                        fileDao.deleteFile(fileIds.get(i));
                        deletedFiles.add(fileIds.get(i));
                    }

                }
                // undeletedFiles is filled only by ConditionUtils.deleteDirectory for items inside
                // folders.
                fileDelete.put("deletedFiles", deletedFiles);
                fileDelete.put("undeletedFiles", undeletedFiles);
            }
        }

        // The map is empty when "ids" was missing, and holds only notOwnerFiles when the user
        // owned none of the ids.
        return fileDelete;
    }

	public int updateFile(FileBean fileBean, String containerId,String username) 
	{
		// containerId and username select the DAO as the two tenant keys; the acting user in the
		// log comes from fileBean.getOwner(), which must be non-null.
		AppLogger.logUserAction(fileBean.getOwner().toString(),AppConfig.USER_LOGS_MSG.getProperty("updaterequest").toString(),containerId,username,"FILE",String.valueOf(fileBean.getId()));		
		// Returns the DAO's update count for the bean's row.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateFile(fileBean);
	}
	
	
	public List<String> getAllCategories(String containerId,String username)
	{
		// Lists the category names the DAO knows for this tenant.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getAllCategories();
	}
	
	public int getDefaultVersion(String category, String filePath, String fileName, String fileType, String owner,String containerId,String username)
	{
		// The five fields together identify one logical file across its versions; getMaxVersion
		// and updateDefaultVersion use the same keys.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("category", category);
		map.put("path", filePath);
		map.put("name",fileName);
		map.put("type",fileType);
		map.put("owner",owner);
		
		// Returns the current default version number; addFileNewVersion reads a value above 0 as
		// "a default exists" and uses it as the suffix for the older file.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getDefaultVersion(map);
	}
	
	
	public int getMaxVersion(String category, String path, String name, String type, String owner,String containerId,String username)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("category", category);
		map.put("path", path);
		map.put("name",name);
		map.put("type",type);
		map.put("owner",owner);
		
		// Returns the highest version number; addFileNewVersion treats any value above 0 as a
		// duplicate folder or group.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getMaxVersion(map);
	}
	
	
	public int updateDefaultVersion(String category,String path,String name,String type,int versionNo,String owner,String containerId,String username)
	{
		// The map names one version through versionNo and sends isDefault 0 and visible 0 for the
		// DAO to apply to that version.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("category", category);
		map.put("path", path);
		map.put("name",name);
		map.put("type",type);
		map.put("versionNo",versionNo);
		map.put("owner",owner);
		map.put("isDefault", 0);
		map.put("visible", 0);
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("updatedefaultversion").toString() + " ",containerId,username,"FILE",null);
		// Only RESOURCES items keep versions as separate files, so only they get a rename on disk;
		// other categories just update the row.
		if("RESOURCES".equals(category))
		{
			// username serves as the tenant folder segment here, just as it selects the DAO below.
			// Example: "/repo" + "/t1" + category segment + "/lib/" + "a" + "." + "x".
			String filePathVer = AppConfig.REPOSITORYLOCATION_PATH+ "/" + username + AppConfig.getCategory(category)+ path + name + "." + type;
			// Collapses doubled separators, as in addFileNewVersion, so the existence test and the
			// rename see the same path.
			if(filePathVer.contains("//"))
				filePathVer = filePathVer.replace("//", "/");
			Path orgPath = Paths.get(filePathVer);
			Path basePath = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + username + AppConfig.getCategory(category));
			try {
				// Both the current file and its versioned target must stay inside the category
				// folder, so a path or name with ".." cannot rename anything outside it. A failed
				// check is logged and the database update still runs.
				if(!isWithin(basePath, orgPath))
				{
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Artifact path outside repository:" + filePathVer, null);
				}
				else if(orgPath.toFile().exists())
				{
					String newPathVer = filePathVer + ";" + versionNo;
					// The target is built from the same string plus ";N", so "a.x" with versionNo
					// 3 becomes "a.x;3"; resolve returns that absolute path as it is.
					Path targetPath = orgPath.resolve(Paths.get(newPathVer));
					if(!isWithin(basePath, targetPath))
					{
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Artifact path outside repository:" + newPathVer, null);
					}
					else if(Files.move(orgPath, targetPath, StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(newPathVer))
					{
						//file updated
					}
				}
			} 
			catch (Exception e) 
			{
				// A failed rename is only logged; the row update below still runs, so the database
				// can change without a matching change on disk.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			} 
		}
		// Returns the DAO's count of updated rows.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateDefaultVersion(map);
	}
	
	
	public int changeDefaultVersion(int currentDefVerId,int newDefVerId,String username,String containerId,String uname)
	{
		// The user needs access to both the current and the new default version; each is checked
		// separately so the denial log can name the failing id.
		boolean accessCurrentDefVerId = ConditionUtils.isArtifactLinked(currentDefVerId, currentDefVerId, username, containerId, uname);
		boolean accessNewDefVerId     = ConditionUtils.isArtifactLinked(newDefVerId, newDefVerId, username, containerId, uname);
		
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("updatedefaultversion").toString(),containerId,uname,"FILE",String.valueOf(currentDefVerId));		
		
		 if(accessCurrentDefVerId&&accessNewDefVerId)
		 {
			 	// Results: the DAO count on success (2 when both rows changed), -3 or -4 when the
			 	// new or old default file is missing, 0 when a rename fails, and -1 when access is
			 	// denied.
			 	int result = 0;
				FileFolderDAO fDao               = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,uname);
				// uname is the tenant folder here, so each path is root + "/" + uname + the DAO's
				// relative path.
				String newDefaultPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+ uname   + fDao.getAbsoluteFilePath(newDefVerId);
				String oldDefaultPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+ uname   + fDao.getAbsoluteFilePath(currentDefVerId);
				if(StringUtils.isBlank(newDefaultPath))
				{
					//Database Error
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,"Record not found in DB for fileId:"+newDefVerId, null);
					return -1;
				}
				if(StringUtils.isBlank(oldDefaultPath))
				{
					//Database Error
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,"Record not found in DB for fileId:"+currentDefVerId, null);
					return -2;
				}
					
				// Both files must exist on disk before any flag changes, so a missing file stops
				// the swap without touching the database.
				if( !Paths.get(newDefaultPath).toFile().exists())
				{
					//Disk Error
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,"Artifact not found in repository:"+newDefaultPath, null);
					return -3;					
				}
				if( !Paths.get(oldDefaultPath).toFile().exists())
				{
					//Disk Error
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,"Artifact not found in repository:"+oldDefaultPath, null);
					return -4;					
				}
				
				
				
				// The DAO swaps the default flags and reports how many rows it changed; 2 means
				// both rows were updated, and only then are files renamed.
				result = fDao.changeDefaultVersion(currentDefVerId, newDefVerId);
				if(result == 2)
				{
					// Files are renamed only when both lie in the RESOURCES category folder, the
					// only place where versions are kept as separate "name;N" files.
					if(newDefaultPath.startsWith(AppConfig.REPOSITORYLOCATION_PATH +"/" + uname + AppConfig.getCategory("RESOURCES")) && oldDefaultPath.startsWith(AppConfig.REPOSITORYLOCATION_PATH +"/" + uname + AppConfig.getCategory("RESOURCES")))
					{
						
						// Paths are read again after the flag swap, so each target reflects its
						// row's new state.
						String currentDefVerIdPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+uname  + fDao.getAbsoluteFilePath(currentDefVerId);
						String newDefVerIdPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+uname  + fDao.getAbsoluteFilePath(newDefVerId);
						try
						{
							 // The old default moves first. When the new default's target is the
							 // name the old default holds now, the reverse order would overwrite
							 // it through REPLACE_EXISTING.
							 if(Files.move(Paths.get(oldDefaultPath), Paths.get(oldDefaultPath).resolve(Paths.get(currentDefVerIdPath)), StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(currentDefVerIdPath))
							 {
								
							 }
							 
							 if(Files.move(Paths.get(newDefaultPath), Paths.get(newDefaultPath).resolve(Paths.get(newDefVerIdPath)), StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(newDefVerIdPath))
							 {

							 }
							 
							
							    	// Both audit entries are written only after both moves
							    	// succeeded.
							    	AppLogger.audit(String.valueOf(currentDefVerId), "FILE",AppLogger.AuditAction.MARK_VERSIONISED,username,"Changed from default version to versionised",null,null,containerId, uname);
				    	   		    AppLogger.audit(String.valueOf(newDefVerId), "FILE",AppLogger.AuditAction.MARK_DEFAULT,username,"Changed from versionised to default version",null,null,containerId, uname);
				 
							    

						}
						catch(Exception e)
						{
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
							// A failed rename returns 0 although the database already holds the
							// swapped flags.
							return 0;
						}
					}
				}
				
				// Any count other than 2 is returned without touching files.
				return result;
			 
		}else 
		{
			// Each denied id is logged on its own line before -1 is returned.
			if(!accessCurrentDefVerId)AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "User Access denied : user="+username+" artifact="+currentDefVerId, null);
			if(!accessNewDefVerId) AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "User Access denied : user="+username+" artifact="+newDefVerId, null);
		}
		return -1;
	}

	
	public String getFileOutputTypes(int fileId,String fileType,String containerId,String username)
	{
		// Returns the comma-separated output types stored for fileId, or whatever the DAO yields
		// when none are stored.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFileOutputTypes(fileId);
	}
	

	
	public List<PrivilegeBean> getPrivileges(String user,int fileId,String containerId,String username)
	{
		// Privileges are returned only to users who pass the artifact access check; null means
		// access was denied.
		boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		if(hasAccess)
			return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFilePrivileges(fileId);
		else return null;
	}

	
	public int[] updateFilePrivileges(List<PrivilegeBean> privilegeBeans,String user,String containerId,String username)
	{		
		// The new privilege set replaces the old one file by file, so the old rows of each
		// accessible file are deleted before the batch insert.
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
		List<PrivilegeBean> itemsToRemove = new ArrayList<PrivilegeBean>();
		List<Integer> processed = new ArrayList<Integer>();
		List<Integer> nonAccessibleFileIds = new ArrayList<Integer>();
		
		// Several beans can share a file id. processed ensures each file's access check and
		// deletion runs once: three beans for file 7 give one check, one delete and three inserts.
		for(PrivilegeBean p:privilegeBeans)
		{		
			if(!processed.contains(p.getFileId()))
			{
				processed.add(p.getFileId());
				Boolean hasAccess = ConditionUtils.isArtifactLinked(p.getFileId(), p.getFileId(), user, containerId,username);
				
				// Only accessible files lose their old privileges; inaccessible ones keep theirs
				// untouched.
				if(hasAccess)
				     fileFolderDao.deleteFilePrivileges(p.getFileId());
				
				else nonAccessibleFileIds.add(p.getFileId());
			}
			// Every bean is logged, including those later dropped for lack of access.
			AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatefileprivilage").toString(),containerId,username,"FILE",String.valueOf(p.getFileId()));
			// Beans of inaccessible files are collected so none of them is inserted.
			if(nonAccessibleFileIds.contains(p.getFileId()))
				itemsToRemove.add(p);
		}
		// removeAll changes the caller's list, which afterwards holds only the beans that were
		// inserted.
		privilegeBeans.removeAll(itemsToRemove);
		// Returns the DAO's batch results for the remaining beans; when every file was denied, the
		// DAO receives an empty list.
		return fileFolderDao.addFilePrivileges(privilegeBeans);
	}

	
	public int deletePrivileges(int fileId,String user,String containerId,String username)
	{
		// Logs before the access check, so refused requests are recorded too.
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("deletefileprivilage").toString(),containerId,username,"FILE",String.valueOf(fileId));
		Boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		// Returns the DAO's deleted-row count, or -1 when access is denied.
		if(hasAccess)
		  return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFilePrivileges(fileId);
		else return -1;
	}
	
	
	public int updateFileOutputTypes(int fileId,String type,String user,String containerId,String username)
	{
		
		// Logged before the access check, so denied attempts appear in the user log.
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatefileoutputtype").toString(),containerId,username,"FILE",String.valueOf(fileId));		
		Boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		if(hasAccess)
		{
			FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
			// Output types are replaced, not merged: all stored types go and type is inserted
			// whole, so passing "html,pdf" leaves exactly those two.
			dao.deleteFileOutputTypes(fileId);
			dao.addFileOutputTypes(fileId, type);
			// Returns 1 after both calls without checking their results.
			return 1;
		}
		else return -1;	
	}
	
	
	public List<FileTypeBean> getAllFileTypes(String user,String containerId,String username)
	{
		// Returns every file type defined for the tenant; the user argument plays no part in the
		// lookup.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getAllFileTypes();
	}

	
	public int addFileType(Map<String,Object> valuesMap,String containerId,String username)
	{
		try
		{
			  int result = 0;
			  // "updateFlag" is required and must parse as an integer: 1 updates an existing file
			  // type, any other number adds one. A missing key throws and the method returns 0.
			  if(Integer.parseInt(valuesMap.get("updateFlag").toString())==1)
			  {
				   result = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateFileType(valuesMap);
			  }
			  else
			  {
				   result = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileType(valuesMap);
			  }
				
				// Output types are replaced only after the type row itself changed.
				if(result>0)
				{
					// "outputTypes" must be present; an empty string keeps the existing output
					// types, while any other value replaces them.
					if(valuesMap.get("outputTypes").toString().length()>0)
					{
						// Delete before insert, so the stored list becomes exactly the new
						// comma-separated value.
						DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFileTypeOutputType(valuesMap.get("fileType").toString());
						DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileTypeOutputTypes(valuesMap.get("fileType").toString(), valuesMap.get("outputTypes").toString());
					}
				}
				
				return result;
			
		}
		catch(Exception e)
		{
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
		}
		// 0 covers both a failed DAO call and any exception, such as a missing map key.
		return 0;
	}

	
	public void addFileTypeOutputTypes(String type,String outputTypes,String containerId,String username)
	{
	    // Adds output types to a file type without deleting the existing ones first.
	    DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileTypeOutputTypes(type, outputTypes);
	}

	
	public int deleteFileTypes(Map<String,Object> valuesMap,String user,String containerId,String username)
	{
		// Requires modify privilege in the ADMIN area; without it the method returns -1 and
		// nothing is deleted.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "ADMIN")==1)
		{
			int result = 0;
			// fileTypes and ids are parallel: entry i of fileTypes names the type whose output
			// types are cleared for ids entry i, so fileTypes needs at least as many entries as
			// ids.
			List<String> typeArray = (List<String>) valuesMap.get("fileTypes");
			List<Integer> ids = (List<Integer>) valuesMap.get("ids");
			if(ids!=null && !ids.isEmpty())
			{
					FileFolderDAO fDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
					// All ids are deleted in one call, and the result is that call's count.
					result = fDao.deleteFileTypes(ids);
					for(int i=0;i<ids.size();i++)
					{
						// Output types are cleared by type name, not id, one type per deleted id.
						fDao.deleteFileTypeOutputType(typeArray.get(i));
						AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("deletefiletypes").toString(),containerId,username,"FILE",String.valueOf(ids.get(i)));
					    // The audit message records both the id and the type name, for example
					    // "FileType id:4,type:x deleted".
					    AppLogger.audit(String.valueOf(ids.get(i)), "FILETYPE",AppLogger.AuditAction.DELETE,user,"FileType id:"+ids.get(i) +",type:"+typeArray.get(i)+" deleted",null,null,containerId,username);
					}
			}
			// 0 when ids is null or empty, otherwise the DAO's delete count.
			return result;
		}else
			return -1;
	}

	
	public int deleteFileTypeOutputType(String fileType,String containerId,String username)
	{
		// Removes every output type linked to fileType and returns the DAO's count.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFileTypeOutputType(fileType);
	}

	
	public List<String> getFileTypeOutputTypes(String fileType,String containerId,String username)
	{
		// Returns the output type names stored for fileType.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFileTypeOutputTypes(fileType);
	}
	

	
	public int createQuickRun(Map<String,Object> valuesMap,String owner,String containerId,String username)
	{
		try
		{
			  // Creating a quick run needs modify privilege in the QUICKRUN area; -1 otherwise.
			  if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, "QUICKRUN")!=1)
				  return -1;
			
			  QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			  
			  // "name" and "reportId" are required, and reportId must be an Integer object, since
			  // it is cast and not parsed. The insert returns the new quick run's id.
			  int quickRunId = repo.insert(new QuickRunBean(valuesMap.get("name").toString(),(Integer)valuesMap.get("reportId"),owner,null));
			  FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
			  String outputTypes = fileFolderDao.getFileOutputTypes((Integer)valuesMap.get("reportId"));
			  // A report gets "qrun" added to its output types once. The test is a substring
			  // match, and a null string (nothing stored) is left alone.
			  if(outputTypes!=null && !outputTypes.contains("qrun"))
			  {
				  //Add to output types for the file
				  fileFolderDao.deleteFileOutputTypes((Integer)valuesMap.get("reportId"));
				  // The new value is the old one plus ",qrun" with all whitespace removed, so
				  // "html, pdf" becomes "html,pdf,qrun".
				  String types = outputTypes+",qrun";
				  fileFolderDao.addFileOutputTypes((Integer)valuesMap.get("reportId"), types.replaceAll("\\s", ""));
			  }
			  
			  // Log and audit are written after the output-type update and before the parameters
			  // are stored.
			  AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("addquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(quickRunId));
			  AppLogger.audit(String.valueOf(quickRunId), "QUICKRUN",AppLogger.AuditAction.CREATE,owner,"Quick run for Report with id:"+(Integer)valuesMap.get("reportId") +" created",null,null,containerId,username);
			  
			  // "parameters" is required; each entry is a map holding at least paramName and
			  // paramValue.
			  List<Map<String, Object>> parameters = (List<Map<String, Object>>) valuesMap.get("parameters");
			  Map<String,Object> typeObject = null;
			  
			// parameterTypeObject is optional and maps parameter names to data types set by the
			// caller.
			if(valuesMap.containsKey("parameterTypeObject"))
				typeObject = (Map<String, Object>) valuesMap.get("parameterTypeObject");
			  
			  for(Map<String, Object> parameter:parameters)
			  {
				  // The data type comes from parameterTypeObject when it names this parameter,
				  // otherwise from the value's Java class, such as "java.lang.String". A null
				  // paramValue with no type entry throws, and the method then returns 0.
				  parameter.put("paramDataType", typeObject!=null && typeObject.containsKey(parameter.get("paramName").toString())?typeObject.get(parameter.get("paramName").toString()):parameter.get("paramValue").getClass().getName());
				  // Every parameter is tied to the quick run inserted above.
				  parameter.put("quickRunId", quickRunId);
			  }
			  
			  repo.insertParameters(parameters);
			  
			  // A positive id means the quick run and all its parameters were stored.
			  return quickRunId;
		}
		catch(Exception e)
		{
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
		}
		// 0 also follows any exception after the quick run row was inserted.
		return 0;
	}

	
	public List<Map<String, Object>> getQuickRunForReport(String user,int reportId,String containerId,String username)
	{
		// The request is logged before the access check on the report.
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("getquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(reportId));
		Boolean hasAccess = ConditionUtils.isArtifactLinked(reportId, reportId, user, containerId,username);
		
		if(hasAccess)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			// Returns only the quick runs that this user saved for the report; null means the
			// report is not accessible.
			return repo.findByUserAndReport(user, reportId);	
		}
		else return null;
		
	}
	

	
	public Map<String, Object> getQuickRun(int id,String user,String containerId,String username)
	{		
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("getquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(id));
		QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
		// Returns the detail map of one quick run by id, with no access check in this method.
		return repo.findDetailById(id);
		
	}
	
	
	public int deleteQuickRun(Map<String,Object> valuesMap,String user,String containerId,String username)
	{
		// Deleting needs modify privilege in the QUICKRUN area; -1 otherwise.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
		   QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
		   Map<String,Object> quickRun = null;
		   List<Map<String, Object>> quickRuns = null;
		   // For each id, when the user has exactly one quick run on that report and it is the one
		   // being deleted (same name), the report loses its "qrun" output type because no run
		   // will remain.
		   for(int id:(List<Integer>)valuesMap.get("ids"))
		   {
			   quickRun = repo.findDetailById(id);
			   
			   // Ids without a stored detail are skipped here but still passed to the batch delete
			   // below.
			   if(quickRun!=null)
			   {
				    quickRuns = repo.findByUserAndReport(user,Integer.valueOf(quickRun.get("reportId").toString()));
				    
				    if(quickRuns!=null && quickRuns.size()==1)
				    {
				    	if(quickRuns.get(0).get("name").toString().equals(quickRun.get("name").toString()))
				    	{
				    		DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username)
				    		 .deleteSpecificFileOutputTypes(Integer.valueOf(quickRun.get("reportId").toString()), Arrays.asList(new String[]{"qrun"}));
				    	}
				    }
				    AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("deletequickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(id));
				    // Parameters are deleted per id before the quick run rows are removed in one
				    // batch.
				    repo.deleteParameters(id);
			   }
		   }
		   // Returns the DAO's delete count.
		   int result = repo.deleteByIds((List<Integer>) valuesMap.get("ids"));
		  
		   // Every requested id is audited when at least one row was deleted, even if some ids
		   // matched nothing.
		   if(result>0)
		   {
			 for(int id:(List<Integer>)valuesMap.get("ids"))
			 {
			   AppLogger.audit(String.valueOf(id), "QUICKRUN",AppLogger.AuditAction.DELETE,user,"Quick run deleted successfully",null,null,containerId,username);
			 }
		   }
		   return result;
		}
		else
			return -1;
	}
	

	 
	public int updateQuickRun(Map<String, Object> valuesMap,String user,String containerId,String username)
	{
		// "id" is required here, because the log line reads it before the privilege check.
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatequickrun").toString(),containerId,username,"QUICKRUN",valuesMap.get("id").toString());
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			// userName is added so the DAO update can use it from the map.
			valuesMap.put("userName", user);
			int result = repo.update(valuesMap);
			
			// Parameters are replaced whole: each gets its data type from its value's class and
			// the quick run id, old ones are deleted, and the new list is inserted.
			List<Map<String, Object>> parameters = (List<Map<String, Object>>)valuesMap.get("parameters");
			
			for(Map<String, Object> parameter:parameters)
			{
				// Unlike createQuickRun, there is no parameterTypeObject override, so "5" stored
				// as text is typed java.lang.String; a null paramValue throws.
				parameter.put("paramDataType", parameter.get("paramValue").getClass().getName());
				parameter.put("quickRunId", (Integer)valuesMap.get("id"));
			}
			
			repo.deleteParameters((Integer)valuesMap.get("id"));
			repo.insertParameters(parameters);
			
		   // Returns the count from the quick run update; the parameter insert results are not
		   // part of it.
		   return result;
		}
		else
			return -1;
	}

	 
	public int[] updateQuickRunParameters(Map<String, Object> valuesMap,String user,String containerId,String username)
	{
		// Logs without a category or object id, before the privilege check.
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatequickrunparams").toString(),containerId,username,null,null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			// Old parameters are deleted before the new list is built, so an exception while
			// building it leaves the quick run with no parameters.
			repo.deleteParameters((Integer)valuesMap.get("id"));
			
			List<Map<String, Object>> parameters = (List<Map<String, Object>>)valuesMap.get("parameters");
			
			for(Map<String, Object> parameter:parameters)
			{
				parameter.put("paramDataType", parameter.get("paramValue").getClass().getName());
				parameter.put("quickRunId", (Integer)valuesMap.get("id"));
			}
			
		   // Returns per-row insert results, or null when the user lacks the QUICKRUN modify
		   // privilege.
		   return repo.insertParameters(parameters);
		}
		else
			return null;
	}

	
	public List<Map<String, Object>> getAllQuickRun(String user,String containerId,String username)
	{
		// Listing needs view privilege, not modify, in the QUICKRUN area; null otherwise.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_VIEW, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			return repo.findByUser(user);
		}
		return null;
	}
	

	// Reads library, report, alert and dashboard files from the repository, and creates or updates them.
	public List<Map<String, Object>> getAllLibraryDetails(String userName, String schemaName, String tenantFolder) {
		// Returns one entry per visible library file present on disk, holding LibraryName,
		// LibraryId, LibraryPath, Elements and Parameters. The list is empty without ADHOC view
		// privilege or when no library is visible; null on any exception.
		try {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).isActionUserPrivileged(userName, AppConfig.ACTION_VIEW,
					"ADHOC") == 1) {
				List<Map<String, Object>> libList = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getVisibleLibraries();
				// get library structure from each visible library file
				if (libList != null && !libList.isEmpty()) {
					// One ReportDesigner serves every library in the loop.
					ReportDesigner rd = new ReportDesigner();
					LibraryHandle lib = null;
					String filePath;
					Map<String, Object> temp;
					for (Map<String, Object> obj : libList) {
						// absolutePath from each library row is relative to the tenant folder.
						filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + obj.get("absolutePath").toString();
						if (Paths.get(filePath).toFile().exists()) {
							temp = new HashMap<String, Object>();
							// The opened library handle feeds both the element-name and the
							// parameter-name listings below.
							lib = rd.openLibrary(filePath, schemaName, tenantFolder);
							temp.put("LibraryName", obj.get("name").toString());
							temp.put("LibraryId", obj.get("id").toString());
							temp.put("LibraryPath", obj.get("path").toString());
							temp.put("Elements", rd.getLibraryElementNames(lib));
							temp.put("Parameters", rd.listParameterNames(lib));
							result.add(temp);
						} else {
							// Missing files are logged and left out, so the result can be shorter
							// than libList.
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
									"File not found in repository: path=" + filePath, null);
						}
					}
				}
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
						"User action denied: USER=" + userName + " ACTION=VIEW CATEGORY=ADHOC", null);
			}
			return result;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return null;
		}
	}

	public Map<String, Object> getRofLibraryParams(String userName, Map<String, Object> libMap, String schemaName, String tenantFolder) {
		try {
			// libMap must hold "id". Its absence throws here and the method returns null.
			AppLogger.logUserAction(userName, "Requested to get all libraries parameters" + libMap.get("id"), schemaName, tenantFolder, "QUICKRUN", libMap.get("id").toString());

			FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			// resolve the library file location
			String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + dao.getAbsoluteFilePath(Integer.parseInt(libMap.get("id").toString()));
			ReportDesigner rd = new ReportDesigner();
			// renderLibraryElement is static; it receives libMap unchanged along with the resolved
			// file path.
			return ReportDesigner.renderLibraryElement(libMap, filePath, schemaName, tenantFolder);
		} catch (Exception e1) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e1.getMessage(), e1);
			// Any failure, including a non-numeric id, gives null.
			return null;
		}
	}

	public Map<String, Object> getReportDetails(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			// Logged before the access check, under the REPORTS category.
			AppLogger.logUserAction(userName, "Requested to get report details", schemaName, tenantFolder, "REPORTS", String.valueOf(objectId));
			// Access uses objectId in both id positions of isArtifactLinked, as elsewhere in this
			// class.
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder)
						.getAbsoluteFilePath(objectId);
				// A blank path means no row was found for objectId.
				if (StringUtils.isBlank(filePath)) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in DB: id=" + objectId, null);
					return null;
				} else if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath).toFile().exists()) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
							"File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder
									+ filePath, null);
					return null;
				} else {
					ReportDesigner rd = new ReportDesigner();
					// describeDesign reads the design at the full path and returns its description
					// as a map.
					return rd.describeDesign(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath);

				}
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "User access denied: USER=" + userName + " ARTIFACT_ID=" + objectId, null);

				return null;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			// Any exception, including one from ReportDesigner, gives null.
			return null;
		}
	}

	/**
	 * The four edit entry points differ only in the action string they hand to editReport, which
	 * picks the ReportDesigner call.
	 */
	public int addElementToReport(Map<String, Object> data, String userName, String schemaName, String tenantFolder) {
		return editReport("addelement", data, userName, schemaName, tenantFolder);
	}

	public int addParameterToReport(Map<String, Object> data, String userName, String schemaName, String tenantFolder) {
		// Needs "libraryName" and "parameterName" besides "id".
		return editReport("addparameter", data, userName, schemaName, tenantFolder);
	}

	public int sortReportElements(Map<String, Object> data, String userName, String schemaName, String tenantFolder) {
		// Needs "rowNo" and "newPosition", both parsed as integers.
		return editReport("sortelement", data, userName, schemaName, tenantFolder);
	}

	public int deleteReportElements(Map<String, Object> data, String userName, String schemaName, String tenantFolder) {
		// Needs "rowNo"; the matching body element is dropped from the design.
		return editReport("deleteelement", data, userName, schemaName, tenantFolder);
	}

	// Changes the report design "id" with ReportDesigner: 1 when done, -1 when the user may not
	// see it, -2 when the file is missing, 0 on an error.
	private int editReport(String action, Map<String, Object> data, String userName, String schemaName, String tenantFolder) {
		try {
			// "id" is required in every action and must parse as an integer; otherwise the catch
			// returns 0.
			int objectId = Integer.parseInt(data.get("id").toString());
			AppLogger.logUserAction(userName, "Requested to edit report: " + action, schemaName, tenantFolder, "REPORTS", String.valueOf(objectId));
			// The access check comes before any path lookup, so denied users learn nothing about
			// the file.
			if (!ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder))
				return -1;
			FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			String filePath = dao.getAbsoluteFilePath(objectId);
			// Both the report and, for addelement, the library path are resolved against this
			// tenant root.
			String root = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder;
			// A missing row and a missing file both give -2.
			if (StringUtils.isBlank(filePath) || !Paths.get(root + filePath).toFile().exists()) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in Repository: id=" + objectId, null);
				return -2;
			}
			ReportDesigner rd = new ReportDesigner();
			// addelement needs libraryName, elementName, index and libraryId; the library's own
			// file path is looked up through the same DAO and root.
			if ("addelement".equals(action))
				rd.insertElementFromLibrary(root + filePath, data.get("libraryName").toString(), data.get("elementName").toString(),
						Integer.parseInt(data.get("index").toString()), "true",
						root + dao.getAbsoluteFilePath(Integer.parseInt(data.get("libraryId").toString())));
			else if ("addparameter".equals(action))
				rd.addParameterFromLibrary(root + filePath, data.get("libraryName").toString(), data.get("parameterName").toString(), "true");
			else if ("sortelement".equals(action))
				rd.moveBodyElement(Integer.parseInt(data.get("rowNo").toString()), Integer.parseInt(data.get("newPosition").toString()), root + filePath);
			else
				rd.dropBodyElement(Integer.parseInt(data.get("rowNo").toString()), root + filePath);
			// The audit entry is written only when the ReportDesigner call returned without an
			// exception.
			AppLogger.audit(String.valueOf(objectId), "FILE", AppLogger.AuditAction.UPDATE, userName, "Report edited: " + action, null, null, schemaName, tenantFolder);
			return 1;
		} catch (Exception e) {
			// Exceptions, including NumberFormatException from any parsed field, give 0.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return 0;
		}
	}

	public Map<String, Object> getAlertFileDetails(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			// Stays null when access is denied, the path is blank or the file is missing.
			Map<String, Object> result = null;
			// Logged before the access check, under the ALERTS category.
			AppLogger.logUserAction(userName, "Requested to get alert " + objectId, schemaName, tenantFolder, "ALERTS", String.valueOf(objectId));
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						ObjectMapper mapper = new ObjectMapper();
						// The alert file is JSON, read whole into a map; a parse failure is an
						// IOException and gives null.
						result = mapper.readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>() {
						});
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
					}
				}
			}
			return result;
		} catch (IOException e) {
			// Only IOException is caught; other runtime exceptions reach the caller.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			return null;
		}
	}

	public List<Map<String, Object>> getAllSuccessAlerts(String userName, String schemaUser, String schemaName, String tenantFolder) {
		try {
			// Delegates the whole listing to the alert DAO for userName and schemaUser; null on
			// any exception.
			return DaoFactory.getAlertDao(AppConfig.DATABASE, schemaName, tenantFolder).findAlerts(userName, schemaUser);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			return null;
		}
	}

	public List<Map<String, Object>> getLimitedAlerts(Map<String, Object> filter, String userName, String schemaUser, String schemaName, String tenantFolder) {
		try {
			// filter passes to the DAO unchanged; null on any exception.
			return DaoFactory.getAlertDao(AppConfig.DATABASE, schemaName, tenantFolder).findAlertsByFilter(filter, userName, schemaUser);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			return null;
		}
	}

	public int addEditAlerts(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder) {
		try {
			// Results: the file id on success, -1 on an error, -2 with no path, -3 when the file
			// to update is missing, -4 without privilege, -5 without an id.
			AppLogger.logUserAction(userName, "Requested to create new alert" + fileJSON.get("name"), schemaName, tenantFolder, "ALERTS", null);
			int fileid = 0, updateFlag;
			FileBean filebean;
			String filePath, pathToSave;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			// Requires modify privilege in the ALERTS area.
			if (fileFolderDAO.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "ALERTS") == 1) {
				// updateFlag must be an Integer when present; any other type throws
				// ClassCastException and the method returns -1.
				updateFlag = (fileJSON.get("updateFlag") != null) ? (Integer) fileJSON.get("updateFlag") : 0;
				// if update flag 0 - add new entry in FILE table and proceed
				if (updateFlag == 0) {
					// New alerts are always registered at path "/" with type "alert" in ALERTS,
					// private to the user.
					filebean = new FileBean(fileJSON.get("name").toString(), "", "/", "alert", "ALERTS", userName,
							"PVT", userName, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
							userName);
					filebean.setIsArchivable(1);
					filebean.setIsPurgeable(1);
					// The "alert" type takes addFileNewVersion's plain-file branch, which stores
					// only a row outside RESOURCES; the file itself is created by the write below.
					fileid = addFileNewVersion(filebean, userName, schemaName, tenantFolder);
				} else { // not to add new entry in FILE table but check for
							// existence of file, and proceed to add
					if (fileJSON.get("id") != null) { // if id not null - get id
						// An explicit id wins over the name lookup; with neither, fileid stays 0
						// and the method returns -5.
						fileid = Integer.valueOf(fileJSON.get("id").toString());
					} else if (fileJSON.get("name") != null) { // else get id from FILE by name; alerts are added at path "/"
						// Lookup by name is done at path "/" with type "alert", the same place new
						// alerts are created.
						fileid = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getFileIdByPath("ALERTS",
								"/", fileJSON.get("name").toString(), "alert", userName);
					}
				}
				if (fileid > 0) {
					// getting the file location
					filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(fileid);
					if (StringUtils.isNotBlank(filePath)) {
						// Only updates require an existing file; a new alert's file is created by
						// the write below.
						if (updateFlag == 1 && !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath).toFile().exists()) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
									"File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder
											+ filePath, null);
							return -3;
						} else {
							try {
								pathToSave = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
								// data is serialized by Jackson and passed through JSONObject, so
								// the stored file is compact JSON; a missing "data" entry writes
								// "{}".
								String json = fileJSON.get("data") != null ?
										new ObjectMapper().writeValueAsString((Map) fileJSON.get("data")) : "{}";
								// CREATE with TRUNCATE_EXISTING makes this both create and fully
								// overwrite the file.
								Files.write(Paths.get(pathToSave), new JSONObject(json).toString().getBytes("utf-8"),
										StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
								AppLogger.logUserAction(userName, "New Alerts created", schemaName, tenantFolder, null,
										null);
								// Returns the file id for both new and updated alerts.
								return fileid;
							} catch (Exception e) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
										e.getMessage(), e);
								return -1;
							}
						}
					} else {
						return -2;
					}
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
							"Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
					return -5;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public int addScratchDashboard(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder, String ownerName) {
		try {
			String filePath;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			// Scratch pad access is checked for ownerName, not userName.
			if (fileFolderDAO.isActionUserPrivileged(ownerName, AppConfig.ACTION_MODIFY, "DASHBOARD") == 1) {
				// the scratch pad is a single fixed file in the owner's dashboard folder
				filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + ownerName
						+ "/Dashboard/Dashboards/ScratchPad.dash";
				try {
					String json = fileJSON.get("data") != null ? new ObjectMapper().writeValueAsString((Map) fileJSON.get("data")) : "{}";
					// Files.write does not create parent folders, so the owner's
					// Dashboard/Dashboards folder must exist; otherwise the IOException gives -1.
					Files.write(Paths.get(filePath), new JSONObject(json).toString().getBytes("utf-8"), StandardOpenOption.CREATE,
							StandardOpenOption.TRUNCATE_EXISTING);
					// 1 means written; -4 means no DASHBOARD modify privilege.
					return 1;
				} catch (Exception e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
					return -1;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public Map<String, Object> getScratchPadData(String userName, String schemaName, String tenantFolder, String ownerName) {
		Map<String, Object> result = null;
		try {
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			// Reading also needs modify privilege in the DASHBOARD area, because a missing pad is
			// created here.
			if (fileFolderDAO.isActionUserPrivileged(ownerName, AppConfig.ACTION_MODIFY, "DASHBOARD") == 1) {
				String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + ownerName
						+ "/Dashboard/Dashboards/ScratchPad.dash";
				if (Paths.get(filePath).toFile().exists()) {
					// Returns the stored JSON as a map.
					result = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>(){});
				} else {
					// create an empty scratch pad first
					Files.write(Paths.get(filePath), "{\"filters\": {}, \"widgetList\": []}".toString().getBytes("utf-8"),
							StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
					// Reads back the file just written, so both branches return a parsed map, here
					// one with empty filters and an empty widgetList.
					result = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>(){});
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
		}
		// Null when privilege is missing or any step failed.
		return result;
	}

	public int updateFileLastUpdate(int id, String schemaName, String tenantFolder) {
		try {
			// The row is read as "SYSTEM" so no per-user filtering can hide it.
			FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getFileById(id, "SYSTEM");
			file.setLastUpdatedOn(Calendar.getInstance().getTime());
			// updateFile uses the row's owner for its log line, and schemaName and tenantFolder as
			// the DAO keys.
			return updateFile(file, schemaName, tenantFolder);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			// -1 also covers a missing row, which makes getFileById return null and the setter
			// throw.
			return -1;
		}
	}

	public int addDashboard(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder, String type) {
		try {
			FileBean filebean;
			int updateFlag;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder);
			// Requires modify privilege in the DASHBOARD area.
			if (fileFolderDAO.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "DASHBOARD") == 1) {
				int fileid = 0;
				// updateFlag must be an Integer when present; 0 creates a new dashboard, 1 updates
				// an existing one.
				updateFlag = (fileJSON.get("updateFlag") != null) ? (Integer) fileJSON.get("updateFlag") : 0;
				// if update flag 0 - add new entry in FILE table and proceed
				if (updateFlag == 0) {
					// "name" and "path" are required for a new dashboard; type becomes the file
					// type and thus its extension.
					filebean = new FileBean(fileJSON.get("name").toString(), "", fileJSON.get("path").toString(), type,
							"DASHBOARD", userName, "PVT", userName, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
							userName);
					filebean.setIsArchivable(1);
					filebean.setIsPurgeable(1);
					// The plain-file branch of addFileNewVersion stores only the row here; the
					// JSON file is written below.
					fileid = addFileNewVersion(filebean, userName, schemaName, tenantFolder);
				} else { // not to add new entry in FILE table but check for
							// existence of file, and proceed to add
					if (fileJSON.get("id") != null) { // if id not null - get id
						// An explicit id wins; otherwise the id is found by path, name, type and
						// owner.
						fileid = Integer.valueOf(fileJSON.get("id").toString());
					} else if (fileJSON.get("path") != null && fileJSON.get("name") != null) { // else get path from fileJSON and get id from FILE
						fileid = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getFileIdByPath("DASHBOARD",
								fileJSON.get("path").toString(), fileJSON.get("name").toString(), type, userName);
					}
					// update the file last update date.
					updateFileLastUpdate(fileid, schemaName, tenantFolder);
				}
				if (fileid > 0) {
					// getting the file location
					String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder)
							.getAbsoluteFilePath(fileid);
					if (StringUtils.isNotBlank(filePath)) {
						// Only updates require the file to exist already.
						if (updateFlag == 1 && !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath)
								.toFile().exists()) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
									"File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath, null);
							return -3;
						} else {
							JsonFileStore store = new JsonFileStore();
							filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
							// The whole request map, not only its data entry, is written as the
							// dashboard file.
							store.writeJsonFile(filePath, fileJSON);
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("newdashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(fileid));
							// The file id is returned for both create and update.
							return fileid;
						}
					} else {
						return -2;
					}
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
							"Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
					return -5;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public Map<String, Object> getNotebookParameters(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			String filePath;
			AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("dashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(objectId));
			// Logged before the access check, under DASHBOARD.
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						List<String> pagenames = new ArrayList<String>();
						Map<String, Object> pageparams = new HashMap<String, Object>();
						// The file must be JSON with a top-level "cells" array; anything else
						// throws and gives null.
						JSONArray cells = new JSONObject(new String(Files.readAllBytes(Paths.get(filePath))))
								.getJSONArray("cells");
						// collect name=value lines of cells tagged "parameters"
						for (int i = 0; i < cells.length(); i++) {
							// Tags are joined with commas, quotes removed and split again, so tags
							// ["parameters","x"] become the list [parameters, x], which contains
							// "parameters".
							if (cells.getJSONObject(i).has("metadata")
									&& cells.getJSONObject(i).getJSONObject("metadata").has("tags")
									&& Arrays.asList(cells.getJSONObject(i).getJSONObject("metadata").getJSONArray("tags").join(",")
											.replaceAll("\"", "").split(",")).contains("parameters")) {
								// Each entry of "source" is one line of the tagged cell.
								JSONArray parameters = cells.getJSONObject(i).getJSONArray("source");
								for (int j = 0; j < parameters.length(); j++) {
									// Lines starting with "#" after trimming, and lines without
									// "=", are skipped.
									if (parameters.get(j).toString().trim().startsWith("#") || !parameters.get(j).toString().contains("="))
										continue;
									// "name = 'value'" gives key "name" and value "value", with
									// single quotes removed. Only the part after the first "=" and
									// before any second one is kept, so "a = b=c" gives "b".
									pageparams.put(parameters.get(j).toString().split("=")[0].trim(),
											parameters.get(j).toString().split("=")[1].trim().replaceAll("'", ""));
								}
							}
						}
						// Later cells overwrite earlier keys of the same name; a file without
						// tagged cells gives an empty map.
						return pageparams;
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			return null;
		}
	}

	public Map<String, Object> getDashboard(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			String filePath;
			AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("dashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(objectId));
			// Same access flow as getNotebookParameters: log, check, resolve, read.
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						JsonFileStore store = new JsonFileStore();
						// JsonFileStore parses the dashboard file into a map.
						return store.readJsonFile(filePath);
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			// Only IOException is caught; other runtime exceptions reach the caller.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "", e);
			return null;
		}
	}

	public Map<String, Object> getDefaultDashboard(String userName, String tenantUser, String schemaName, String tenantFolder) {
		AppLogger.logUserAction(userName, "Requested to get default dashbaord", schemaName, tenantFolder, "DASHBOARD", null);
		// The user's stored default_dashboard is an id kept as a string.
		UserBean user = DaoFactory.getUserDao(AppConfig.DATABASE, schemaName, tenantFolder).findUserByName(userName);
		if (user != null && StringUtils.isNotBlank(user.getDefault_dashboard())) {
			// The dashboard row is read as "SYSTEM", and visibility is then decided here.
			FileBean dashboard = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder)
					.getFileById(Integer.valueOf(user.getDefault_dashboard()), "SYSTEM");
			// The user may see the default dashboard as its owner or through
			// ConditionUtils.hasFilePrivilege; otherwise null.
			if (dashboard != null && (userName.equals(dashboard.getOwner())
					|| ConditionUtils.hasFilePrivilege(userName, Integer.valueOf(user.getDefault_dashboard()).intValue(), schemaName, tenantFolder))) {
				Map<String, Object> response = new HashMap<String, Object>();
				// name joins the row's name and type, for example "sales" and "dash" give
				// "sales.dash".
				response.put("name", dashboard.getName() + "." + dashboard.getType());
				// The id is returned as the stored string, not parsed.
				response.put("id", user.getDefault_dashboard());
				return response;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Map<String, Object> getWidget(int id, String schemaName, String tenantFolder) throws IOException {
		Map temp = new HashMap();
		// The file's raw text is wrapped under "data"; an IOException reaches the caller.
		temp.put("data", new JsonFileStore().readTextFile(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantFolder + DaoFactory
				.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(id)));
		return temp;
	}

	public Map<String, Object> runRptDocument(int docId, String username, String tenantId, String tenantFolder) {
		// Declared outside the try so finally can close it on every path.
		ByteArrayOutputStream stream = null;
		try {
			AppLogger.logUserAction(username,"Requested to run report " + docId,tenantId, tenantFolder, "REPORTS", String.valueOf(docId));
			// Logged before the access check, under REPORTS.
			if(ConditionUtils.isArtifactLinked(docId, docId, username, tenantId, tenantFolder)){
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath(docId);
				if(StringUtils.isBlank(path)){
					return null;
				}
				if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path).toFile().exists()){
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in Repository: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path, null);
					return null;
				}
				ReportRenderer reportRenderer = new ReportRenderer(tenantId, tenantFolder);			
				stream = new ByteArrayOutputStream();
				// Opens the stored report document at the full path and renders it as HTML into
				// memory.
				IReportDocument document = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path);
				reportRenderer.renderHtml(document, null, stream, null, null);
				// The document is closed before the result is built; finally closes only the
				// stream.
				document.close();
				Map<String, Object> resp = new HashMap<>();
				// new String decodes the rendered bytes with the platform's default charset.
				resp.put("html", new String(stream.toByteArray()));
				return resp;
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			// Null also covers any rendering failure.
			return null;
		} finally {
			// Flush and close failures in finally are only logged and do not change the result.
			if(stream!=null){
				try {
					stream.flush();
					stream.close();
				} catch (Exception e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
				}
			}
		}
	}

	public Map<String, Object> runRptDesignHtml(Map<String, Object> params, String username, String tenantId, String tenantFolder) {
		Map<String, Object> resp = null;
		IReportRunnable reportRunnable = null;
		try {
			// "id" is read before the containsKey check; a missing id throws NullPointerException
			// and the catch returns null.
			AppLogger.logUserAction(username,"Requested to get run report in html " + params.get("id"),tenantId, tenantFolder, "REPORTS",params.get("id").toString());
			String path;
			// id must be an Integer object. A missing id, a blank path or a missing file returns
			// null; path is assigned inside the condition only for this check.
			if(!params.containsKey("id") || !StringUtils.isNotBlank(path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath((Integer) params.get("id"))) || !Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path).toFile().exists()){
				return resp;
			}
			// The access check runs after the existence check, and parses the id from its string
			// form.
			if(ConditionUtils.isArtifactLinked(Integer.valueOf(params.get("id").toString()), Integer.valueOf(params.get("id").toString()), username, tenantId, tenantFolder)){
				BirtReportRunner birtReportRunner = new BirtReportRunner(tenantId, tenantFolder);				
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// The design path is looked up again rather than reusing path.
				reportRunnable = birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath((Integer) params.get("id")));
				ReportRenderer2 reportRenderer2 = new ReportRenderer2(tenantId, tenantFolder);
				// Converts the raw request values into the typed values the design's parameters
				// declare.
				HashMap<String, Object> parameters = reportRenderer2.convertParameterValues(null, reportRunnable, (Map) params.get("parameters"), tenantId, tenantFolder);
				IRunAndRenderTask runAndRenderTask = birtReportRunner.renderHtmlTask(reportRunnable, parameters, null, byteStream);				
				// run renders into byteStream, and close releases the task before the bytes are
				// read.
				runAndRenderTask.run();
				runAndRenderTask.close();
				byteStream.flush();
				byteStream.close();
				resp = new HashMap<>();
				// Decoded with the platform's default charset, as in runRptDocument.
				resp.put("html", new String(byteStream.toByteArray()));
				return resp;
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			// resp is still null here unless the failure came after it was filled.
			return resp;
		}
	}

	public List<AuditBean> getAuditReportForResource(String type, String from, String to, String username, String tenantId,
			String tenantFolder) {
		// from doubles as the object id: the access check parses it as an integer, so a
		// non-numeric value throws NumberFormatException to the caller.
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("generateaudit").toString(),tenantId, tenantFolder, "AUDIT",String.valueOf(from));
		if(ConditionUtils.isArtifactLinked(Integer.valueOf(from), Integer.valueOf(from), username, tenantId, tenantFolder)){
			// A null to is replaced with "SYSTEM" before the audit query.
			return DaoFactory.getAuditDao(AppConfig.DATABASE, tenantId, tenantFolder).findBySourceAndRange(type, from, (to!=null)?to:"SYSTEM");
		}
		return null;
	}

	public String archiveFiles(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("archivefiles").toString(),tenantId, tenantFolder, "FILE",null);
		// Archiving needs modify privilege in the ADMIN area; null otherwise.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			// The job map is serialized into the scheduler row as its extra information.
			Map<String, Object> map = new HashMap<>();
			map.put("jobName", "ArchiveJob");
			map.put("jobGroupName", "ArchiveGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			// The request is stored first, because addHousekeepingRequest adds requestId, dc and
			// vdc to map, and those keys must be present when map is serialized on the next line.
			int requestId = addHousekeepingRequest("Archive", username, startTime, map, tenantId, tenantFolder);
			// The job runs right away with status IN_PROGRESS, carrying the serialized map and the
			// request id.
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "ArchiveJob", requestId);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).saveScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Returns the start time formatted as "yyyy-MM-dd HH:mm:ss" in the server's default
			// time zone.
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	public String purgeFiles(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("purgefiles").toString(),tenantId, tenantFolder, "FILE",null);
		// Purging needs modify privilege in the ADMIN area; null otherwise.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			Map<String, Object> map = new HashMap<>();
			map.put("jobName", "PurgeJob");
			map.put("jobGroupName", "PurgeGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			// As with archiving, the request must be stored before the map is serialized, so the
			// job carries requestId, dc and vdc.
			int requestId = addHousekeepingRequest("Purge", username, startTime, map, tenantId, tenantFolder);
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "PurgeJob", requestId);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).saveScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Returns the purge start time in the "yyyy-MM-dd HH:mm:ss" form.
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	/**
	 * The housekeeping jobs run the task of the request named by requestId in their extra info:
	 * this stores that request and its task, and puts its id, dc and vdc into the extra info.
	 */
	private int addHousekeepingRequest(String requestFor, String username, Date startTime, Map<String, Object> extraInfo, String tenantId, String tenantFolder) {
		// The request records who asked for the run, when it started, and that it runs "rightNow".
		Request request = new Request();
		request.setRequestFor(requestFor);
		request.setFrequency("rightNow");
		request.setStatus("SCHEDULED");
		request.setUserName(username);
		request.setCreated_by(username);
		request.setCreated_on(startTime);
		request.setStartDate(startTime);
		// updateRequest returns the stored id, which is set back on the bean before its tasks are
		// created.
		request.setId(DaoFactory.getRequestDao(AppConfig.DATABASE, tenantId, tenantFolder).updateRequest(request));
		// Tasks are created after the id is known, so they can refer to the stored request.
		new RequestScheduler().createRequestTasks(request, tenantId, tenantFolder);
		// The map passed in is changed here; the caller serializes it afterwards into the job row.
		extraInfo.put("requestId", request.getId());
		extraInfo.put("dc", tenantId);
		extraInfo.put("vdc", tenantFolder);
		// Returns the stored request id for the job.
		return request.getId();
	}

	public int markUnArchivable(String username, Map<String, Object> map, String tenantId, String tenantFolder) {
		// owner is set to the acting user whatever the caller sent, so only the user's own files
		// are filtered.
		map.put("owner", username);
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("unachivefiles").toString(),tenantId, tenantFolder, "FILE",null);
		// Returns the DAO's count of updated rows.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).markUnArchivable(map);
	}

	public int markUnPurgeable(String username, Map<String, Object> map, String tenantId, String tenantFolder) {
		// As in markUnArchivable, owner is forced to the acting user before the update.
		map.put("owner", username);
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("unpurgefiles").toString(),tenantId, tenantFolder, "FILE",null);
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).markUnPurgeable(map);
	}

	public String runCleaner(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("runcleaner").toString(),tenantId, tenantFolder, "UNKNOWN",null);
		// Running the cleaner needs modify privilege in the ADMIN area; null otherwise.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			Map<String, Object> map = new HashMap<>();
			map.put("jobName", "CleanerJob");
			map.put("jobGroupName", "CleanerGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			// The request is stored before the map is serialized, as with archiving and purging.
			int requestId = addHousekeepingRequest("Cleaner", username, startTime, map, tenantId, tenantFolder);
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "CleanerJob", requestId);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).saveScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Returns the cleaner start time in the "yyyy-MM-dd HH:mm:ss" form.
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	public Map<String, Object> changeVisibility(String username, Map<String, Object> shareFileObj, String tenantId, String tenantFolder) throws IOException {
		// Null when "ids" is missing or empty; otherwise a map of outcome lists.
		if(shareFileObj.get("ids")!=null && !((List<Integer>)shareFileObj.get("ids")).isEmpty()){
			List<Integer> fileIds = (List<Integer>) shareFileObj.get("ids");
			FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder);
			Map<String, Object> responseObj = new HashMap<>();
			// successFiles holds the requested ids that username owns; only these are shared
			// directly.
			List<Integer> successFiles = fileFolderDao.getFilesForOwner(fileIds,username);
			// owner is put into the request map because the visibility update at the end reads it.
			shareFileObj.put("owner", username);
			
			List<Integer> notExistsFileIds = fileIds;
			// notExistsFileIds is the caller's ids list itself, so removeAll leaves both holding
			// only the ids the user does not own.
			notExistsFileIds.removeAll(successFiles);			 
			responseObj.put("unPrivilleged",notExistsFileIds);
			
			List<Integer> allreadyExistsFiles=null; 
			// When the user owns none of the ids, the response reports nulls and nothing is
			// changed.
			if(successFiles == null || successFiles.isEmpty()) {
				responseObj.put("allreadyExistsFiles",allreadyExistsFiles);
				responseObj.put("successFiles",null);
				
			} else {
				List<PrivilegeBean> privileges = null;
				// privileges stays null when none were sent, so owned files lose their privileges
				// without getting new ones.
				if(shareFileObj.get("privileges")!=null && !((List)shareFileObj.get("privileges")).isEmpty()){
					privileges = new ArrayList<>();
					for(Map<String, Object> pr: (List<Map<String, Object>>)shareFileObj.get("privileges")){
						// canedit defaults to 0 when absent; the third constructor argument is
						// null for every privilege built here.
						privileges.add(new PrivilegeBean(pr.get("privilegeType").toString(),pr.get("user_roleName").toString(),null, (pr.containsKey("canedit")?Integer.parseInt(pr.get("canedit").toString()):0)));
					}
				}
				// The same PrivilegeBean objects serve every file: fileId is reset per file just
				// before that file's insert, so the insert has to stay inside the loop.
				for(Integer fileId : successFiles){					
					// Directly selected files always have their privileges replaced, never merged.
					fileFolderDao.deleteFilePrivileges(fileId);
					if (privileges != null) {
						for(PrivilegeBean p : privileges){
							p.setFileId(fileId);
						}
						fileFolderDao.addFilePrivileges(privileges);
					}
					AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("requestshare").toString(),tenantId, tenantFolder, "FILE",String.valueOf(fileId));
					AppLogger.audit(String.valueOf(fileId), "FILE", AppLogger.AuditAction.SHARE, username,"File shared successfully", null , null, tenantId, tenantFolder);
				}
				// "applyToAll" must be present (its toString is read). With "true" and non-empty
				// childIds, the privileges are also applied to the children.
				if("true".equalsIgnoreCase(shareFileObj.get("applyToAll").toString()) && shareFileObj.get("childIds")!=null && !((List<Integer>)shareFileObj.get("childIds")).isEmpty()){
					
					List<PrivilegeBean> existingPrivileges=null; 
					List<PrivilegeBean> notExistingPrivileges=null;
					for(Integer fileId : (List<Integer>)shareFileObj.get("childIds")){
						// "overWritePrivilegeFlag" must be present; "true" deletes a child's
						// privileges before the new ones are added.
						if ("true".equalsIgnoreCase(shareFileObj.get("overWritePrivilegeFlag").toString())){
							fileFolderDao.deleteFilePrivileges(fileId);
						}
						if(privileges!=null){
							// In merge mode ("false"), the child's existing privileges are read so
							// that only the missing ones are added.
							if("false".equalsIgnoreCase(shareFileObj.get("overWritePrivilegeFlag").toString())){
								existingPrivileges=fileFolderDao.getFilePrivileges(fileId);
								if(existingPrivileges!=null && !existingPrivileges.isEmpty()){
									notExistingPrivileges = new ArrayList<>() ;
								}
								
							}
							for(PrivilegeBean p : privileges){
								p.setFileId(fileId);
								if("false".equalsIgnoreCase(shareFileObj.get("overWritePrivilegeFlag").toString())){
									if(existingPrivileges!=null && !existingPrivileges.isEmpty()){
										Boolean privilegeAllreadyExistsFlag=false;
										for(PrivilegeBean ep : existingPrivileges){
											// A privilege counts as existing when both
											// user_roleName and privilegeType match; canedit is
											// not compared. Example: existing ROLE/x does not
											// block a new USER/x.
											if(p.getUser_roleName().equals(ep.getUser_roleName()) && p.getPrivilegeType().equals(ep.getPrivilegeType())) {
												privilegeAllreadyExistsFlag = true; 
											}
										}
										if(!privilegeAllreadyExistsFlag) {
											notExistingPrivileges.add(p);
										}
									} 
								} 
							}
							if("false".equalsIgnoreCase(shareFileObj.get("overWritePrivilegeFlag").toString())) {
							// A child without privileges gets the whole new set.
							if(existingPrivileges==null || existingPrivileges.isEmpty()) {
								fileFolderDao.addFilePrivileges(privileges);
							}
							// A child with privileges gets only the missing ones;
							// notExistingPrivileges is created only in that case.
							if(existingPrivileges!=null && notExistingPrivileges !=null && !notExistingPrivileges.isEmpty()) {
								fileFolderDao.addFilePrivileges(notExistingPrivileges);
							}
							} else {
								// In overwrite mode the full set is added after the deletion
								// above.
								fileFolderDao.addFilePrivileges(privileges);
							}
						}
						AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("requestshare").toString(),tenantId, tenantFolder, "FILE",String.valueOf(fileId));
						AppLogger.audit(String.valueOf(fileId), "FILE", AppLogger.AuditAction.SHARE, username,"File shared successfully", null , null, tenantId, tenantFolder);
					}
					// Children are appended to successFiles so the visibility update below covers
					// them too.
					successFiles.addAll((List<Integer>)shareFileObj.get("childIds"));
				}
				// Public ("PUB") and internal ("INT") items have no root folder; any other
				// visibility roots them at "/" plus username.
				if("PUB".equalsIgnoreCase(shareFileObj.get("visibilityType").toString()) || "INT".equalsIgnoreCase(shareFileObj.get("visibilityType").toString())){
					shareFileObj.put("rootFolder", null);
				} else {
					shareFileObj.put("rootFolder", "/"+username);
				}
				// ids is replaced by the owned ids plus any children before the DAO reads the map.
				shareFileObj.put("ids", successFiles);
				// The DAO reads ids, owner, visibilityType and rootFolder from the map.
				fileFolderDao.changeVisibility(shareFileObj);
			}
			// After a share, the response holds only unPrivilleged.
			return responseObj;
		} else {
			return null;
		}
	}

	public int changeStructureOwner(Map<String, Object> params, String username, String url, String tenantId, String tenantFolder) {
		try {
			// Moving a user's structure needs modify privilege in the ADMIN area; 0 means denied
			// or failed, 1 success.
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")!=1){
				return 0;
			}
			File repositoryFolder = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder);
			// All three folders must lie strictly inside the tenant folder, so a user name such as
			// "../t2" is refused, and so is an empty one that resolves to the tenant folder
			// itself.
			if(!isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()))
					|| !isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("oldUser").toString()))
					|| !isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date())))){
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Invalid user folder for structure change", null);
				return 0;
			}
			// Move the new user's existing folder aside before the old user's folder takes its place
			File directory = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString());
			// The new user's current folder is renamed aside to "<new> replaced by <old>
			// <yyyy-MM-dd>" before the old user's folder takes the new user's name. renameTo's
			// result is not checked.
			directory.renameTo(new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
			AppLogger.audit(params.get("newUser").toString(), "FILE", AppLogger.AuditAction.MOVE, username, "Folder moved to new Path", params.get("newUser").toString()  ,  AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()), tenantId, tenantFolder);
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, FileFolderService.class, "Changed Structure of: " + params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date()), null);
			directory = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("oldUser").toString());
			// The old user's folder takes the new user's name, which is now free after the rename
			// above.
			directory.renameTo(new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()));
			AppLogger.audit(params.get("oldUser").toString(), "FILE", AppLogger.AuditAction.MOVE, username, "Folder moved to new Path", params.get("oldUser").toString()  ,  AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString(), tenantId, tenantFolder);
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, FileFolderService.class, "Changed Structure of: " + params.get("oldUser").toString() + " to "+params.get("newUser").toString(), null);
			// One request DAO serves both the clean-up and the reassignment calls below.
			RequestRepository rao = DaoFactory.getRequestDao(AppConfig.DATABASE, tenantId, tenantFolder);
			// Everything the new user owned is deleted first and the old user's records are
			// reassigned afterwards; the reverse order would delete the records just transferred.
			DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteByFileOwner(params.get("newUser").toString());
			DaoFactory.getAnnotationDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteAnnotationsByOwner(params.get("newUser").toString());
			rao.deleteRequestsByUser(params.get("newUser").toString());
			rao.countRequestsByUser(params.get("newUser").toString());
			rao.deleteRequestTasksByUser(params.get("newUser").toString());
			rao.countRequestsByStatus(params.get("newUser").toString());
			DaoFactory.getParameterDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteParametersByOwner(params.get("newUser").toString());
			DaoFactory.getQuickLinkDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteQuickLinksByUser(params.get("newUser").toString());
			DaoFactory.getQuickRunDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteByUser(params.get("newUser").toString());
			DaoFactory.getRoleDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteUserRoles(params.get("newUser").toString());
			// From here on each record of the old user is handed to the new user, in the same
			// areas as the deletions above.
			DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).changeFileAndFolderOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getAnnotationDao(AppConfig.DATABASE, tenantId, tenantFolder).changeAnnotationOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.reassignRequestOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.countEvents(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.countRecurringRequests(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.updateRequestStatus(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getParameterDao(AppConfig.DATABASE, tenantId, tenantFolder).changeParameterOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getQuickLinkDao(AppConfig.DATABASE, tenantId, tenantFolder).setQuickLinkValue(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getQuickRunDao(AppConfig.DATABASE, tenantId, tenantFolder).reassignUser(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getRoleDao(AppConfig.DATABASE, tenantId, tenantFolder).transferUserRoles(params.get("oldUser").toString(), params.get("newUser").toString());
			// 1 is returned even if a renameTo call returned false, since those results are not
			// checked.
			return 1;
		} catch (Exception e) {
			// Any exception after the renames leaves the folders moved while the remaining
			// database calls are skipped.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Strictly inside: the normalized target must start with the normalized base and differ from
	 * it. For base "/repo/t1", "/repo/t1/ann" passes, while "/repo/t1" and "/repo/t1/../t2" fail.
	 */
	private static boolean isInsideFolder(File base, File target) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
	}

	/**
	 * Move file owner.
	 *
	 * @param requestMapData
	 *            the request map data
	 * @param actualOwner
	 *            the actual owner
	 * @param roleName
	 *            the role name
	 * @param scopeId
	 *            the scope id
	 * @param orgId
	 *            the org id
	 * @param userName
	 *            the user name
	 * @return the map
	 */
	public Map<String, Object> moveFileOwner(Map<String, Object> requestMapData, String actualOwner, String roleName,
			String scopeId, String orgId, String userName) {
		
		// Collects the outcome lists returned to the caller.
		Map<String, Object> data = new HashMap<String, Object>();
		
		boolean isPrivileged = false; // if logged in user has modify privilege with respect to category
		
		// Without a category the privilege check cannot run and every id is reported as
		// unprivileged.
		if (requestMapData.get("category") != null) {
			isPrivileged = DaoFactory.getFileFolderDao(AppConfig.DATABASE, scopeId, orgId)
					.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, requestMapData.get("category").toString()) == 1;
		}
		
		// The requester needs modify privilege in the request's category.
		if (!isPrivileged) { // if logged in user has modify privilege with respect to category
			data.put("unPrivilleged", requestMapData.get("ids"));
			return data;
		}
			
		List<Integer> ids = (List<Integer>) requestMapData.get("ids");
		
		// replaceExisting is parsed with Boolean.valueOf, so only "true" in any letter case
		// enables it.
		boolean replaceExisting = (requestMapData.containsKey("replaceExisting"))
				? Boolean.valueOf(requestMapData.get("replaceExisting").toString()) : false;

		// Null is returned only after the privilege check passed and no ids were given.
		if (ids == null || ids.isEmpty()) { // no ids to move
			return null;
		}
		
		FileFolderDAO filefolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, scopeId, orgId);
		String category = requestMapData.get("category").toString();
		List<Integer> intersectedIds = null;
		// for categories other than RESOURCES only the ids owned by copyMoveFrom are kept,
		// the remaining ids are reported as unprivileged
		// intersected ids are used for the remaining file operations
		if (!"RESOURCES".equals(category)) {
			// Outside RESOURCES only ids owned by copyMoveFrom stay; ownership is tested against
			// the source owner named in the request, not the logged-in user.
			intersectedIds = filefolderDAO.getFilesForOwner(
					(List<Integer>) requestMapData.get("ids"), requestMapData.get("copyMoveFrom").toString());
			// ids is the caller's list, so after removeAll it holds only the rejected ids, which
			// are reported as unprivileged.
			ids.removeAll(intersectedIds);
			data.put("unPrivilleged", ids);
		}
		else { // user's ids
			// RESOURCES items have no per-user owner folder, so every requested id stays.
			intersectedIds = ids;
		}

		if (intersectedIds == null || intersectedIds.isEmpty()) { // none of the ids can be moved
			return data;
		}

		// The request map now carries only the movable ids, which the DAO calls below read.
		requestMapData.put("ids", intersectedIds); // intersectedIds are ids for rest of the file opertions

		// unless a single file is being renamed, files that already exist at the destination
		// are collected and, without replaceExisting, not moved
		if (intersectedIds.size() > 1
				|| (intersectedIds.size() == 1) && "false".equals(requestMapData.get("renameFlag").toString())) {

			// The clash check looks at the destination owner's tree, so userName and roles are
			// those of copyMoveTo. "renameFlag" must be present for the condition above.
			requestMapData.put("userName", requestMapData.get("copyMoveTo").toString());
			String roles = DaoFactory.getRoleDao(AppConfig.DATABASE, scopeId, orgId)
					.buildRoleKey(requestMapData.get("copyMoveTo").toString(), scopeId, orgId);

			if (roles != null)
				requestMapData.put("roles", Arrays.asList(roles.split(",")));
			else
				requestMapData.put("roles", null);
			// Returns the ids whose names already exist at the destination for that owner.
			List<?> allreadyExistFiles = filefolderDAO.getAlreadyExistFile(requestMapData);
			data.put("allreadyExistsFiles", allreadyExistFiles);
			if (!replaceExisting) { // if user has not selected replace option
				// Without replaceExisting, clashing ids are dropped; with it they stay and are
				// overwritten later.
				intersectedIds.removeAll(allreadyExistFiles);
			}
		}

		if (intersectedIds == null || intersectedIds.isEmpty()) { // all files/folders already exist
			return data;
		}

		// filesVersion and filesPath are parallel to intersectedIds: index fIter names the same
		// file in all three.
		List<String> filesVersion = filefolderDAO.getAllVersionsForFile(intersectedIds);
		List<String> filesPath = filefolderDAO.getAbsoluteFilePaths(intersectedIds);
		List<Integer> successfullyMovedFiles = new ArrayList<Integer>();

		List<String> allreadyExist = new ArrayList<>();
		String categoryDir = null;
		// RESOURCES destinations hang directly off the tenant folder; others sit in copyMoveTo's
		// own tree, for example "/repo/t1/bob" + category segment + "/sales/".
		if ("RESOURCES".equals(category)) // for resources, destination path starts from org id directly
			categoryDir = AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId + AppConfig.getCategory(category)
					+ requestMapData.get("path").toString();
		else
			categoryDir = AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId + "/"
					+ requestMapData.get("copyMoveTo").toString() + AppConfig.getCategory(category) + requestMapData.get("path").toString();

		// The destination must lie inside the tenant folder and be an existing directory;
		// otherwise nothing moves and every id ends in failedFiles.
		boolean isDir = isWithin(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId), Paths.get(categoryDir))
				&& Paths.get(categoryDir).toFile().isDirectory();

		if (!isDir) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
					"Destination path directory doesn't exist or isn't directory in repository:path=" + categoryDir,
					null);
		}
		else {
			boolean isPresent; // file exists or not

			// Each file is handled on its own, so one failure does not stop the rest.
			for (int fIter = 0; fIter < filesPath.size(); fIter++) {
				try {
					isPresent = true;
					// The row is read as "SYSTEM" so the move is not limited by visibility.
					FileBean file = filefolderDAO.getFileById(intersectedIds.get(fIter),"SYSTEM");
					// When the caller sent no description, the first file's description is stored
					// in the request and reused for all later files.
					if(!requestMapData.containsKey("description")){
						requestMapData.put("description", file.getDescription());
					}
					String oldFilePath = AppConfig.REPOSITORYLOCATION_PATH +"/"+ orgId + filesPath.get(fIter);
					// The version string is comma-separated; entries after the first name older
					// versions kept on disk as "<base>;N".
					String[] versions = filesVersion.get(fIter).split(",");

					if (Paths.get(oldFilePath).toFile().exists()) {
						if (versions.length > 1) {
							// getFileComponent with "wv" yields the base to which ";N" is appended
							// for each older version.
							String tempFilepath = ConditionUtils.getFileComponent(oldFilePath.toString(), "wv");
							for (int indexVersion = 1; indexVersion < versions.length; indexVersion++) {
								File versionObj = Paths.get(tempFilepath + ";" + versions[indexVersion]).toFile();
								// One missing version file leaves the whole item unmoved; it then
								// appears in failedFiles.
								if (!versionObj.exists()) {
									isPresent = false;
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
											FileFolderService.class,
											"File not found in repository:path=" + tempFilepath + ";"
													+ versions[indexVersion],
											null);
									break;
								}
							}
						}
					} else {
						isPresent = false;
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
								"File not found in repository:path=" + oldFilePath, null);
					}

					if (isPresent) {

						// Without a rename, the target keeps the source's file name.
						String orgRepositoryPath = oldFilePath;// target path, gets the new name when renaming

						// single file rename
						if (intersectedIds.size() == 1 && "true".equals(requestMapData.get("renameFlag").toString())) {
							
							String replacedString;
							// The new name must stay inside the destination folder, so "../x"
							// throws an IOException that is logged and skips this item.
							if (!isWithin(Paths.get(categoryDir),
									Paths.get(categoryDir, requestMapData.get("name").toString()))) {
								throw new IOException("Invalid file name: " + requestMapData.get("name").toString());
							}
							// if input string have file extension at the last, rename it with extension at last
							int fileNameIndex = oldFilePath.lastIndexOf((Paths.get(oldFilePath).getFileName().toString()));
							int extentionIndex = (Files.isDirectory(Paths.get(oldFilePath))) ? oldFilePath.length()
									: oldFilePath.lastIndexOf(".");
							orgRepositoryPath = new StringBuilder(oldFilePath)
									.replace(fileNameIndex, extentionIndex, requestMapData.get("name").toString()).toString();
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestrename").toString(), scopeId, orgId, "FILE",
									String.valueOf(intersectedIds.get(fIter)));
							// action is "rename" when the name is unchanged and "both" otherwise;
							// the DAO reads it with the rest of the map.
							if (file.getName().equals(requestMapData.get("name")) && (requestMapData.get("name") != null)) {
								requestMapData.put("action", "rename");
							} else
								requestMapData.put("action", "both");
							
							// Each version file is visited so content that embeds the item's name
							// can be rewritten before the move.
							for (int index = 0; index < versions.length; index++) {
								String prefix = ConditionUtils.getFileComponent(
										AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId +  filesPath.get(fIter),
										"wv");
								prefix = ConditionUtils.getFileComponent(prefix, "wv");
								replacedString = Paths.get(prefix + ";" + versions[index]).toString();

								// Dashboards are parsed and written back unchanged through
								// JSONObject, which stores them as compact JSON.
								if ("DASHBOARD".equals(category)) {
									// for dashboard files
									if (FilenameUtils.getExtension(replacedString).startsWith("dash")) {
										try {
											JSONObject json2 = null;
											json2 = new JSONObject(
													new String(Files.readAllBytes(Paths.get(replacedString)), "UTF-8"));
											Files.write(Paths.get(replacedString),
													json2.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
													StandardOpenOption.TRUNCATE_EXISTING);
										} catch (Exception e) {
											AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
													FileFolderService.class, e.getMessage(), e);
										}
									}
								} 
								
								else if("MAPPING".equals(category)){ // for mapping files
									// Mappings store their name inside: mapName, and
									// original_Mapping.name when present, are set to the new name.
									if(FilenameUtils.getExtension(replacedString).startsWith("map")){
										try {
											JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(replacedString)), "UTF-8"));
											if(json.has("mapName")){
												if(json.has("original_Mapping")){
													if(json.getJSONObject("original_Mapping").has("name"))
														json.getJSONObject("original_Mapping").put("name", (String)requestMapData.get("name"));
												}
												json.put("mapName", (String)requestMapData.get("name"));
												Files.write(Paths.get(replacedString), json.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
														StandardOpenOption.TRUNCATE_EXISTING);
											}
										}
										catch (Exception e) {
											AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
													FileFolderService.class, e.getMessage(), e);
										}
									}
								}
								
								else if("DATASETS".equals(category)){ // for dataset files

									// Dataset files are XML; external entities and external DTDs
									// are not loaded while parsing.
									if(FilenameUtils.getExtension(replacedString).startsWith("ds")){
										try{
											DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
											// external entities and DTDs are not resolved
											dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
											dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
											dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
											dbf.setExpandEntityReferences(false);
											DocumentBuilder db = dbf.newDocumentBuilder();
											Document datasetDoc = db.parse(new InputSource(new StringReader(new String(Files.readAllBytes(Paths.get(replacedString)), "UTF-8"))));
											Transformer transformer = null;
											// The name is rewritten only when both a DATASOURCE
											// and a DATASET element exist and the first DATASET
											// has a name attribute.
											if(datasetDoc.getElementsByTagName("DATASOURCE").item(0) != null 
													&& datasetDoc.getElementsByTagName("DATASET").item(0) != null){
												Node nodeAttribute = datasetDoc.getElementsByTagName("DATASET").item(0);
												if(nodeAttribute != null && nodeAttribute.getAttributes().getNamedItem("name") != null){
													datasetDoc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("name")
													.setTextContent((String)requestMapData.get("name"));
													StringWriter sw = new StringWriter();
													transformer = TransformerFactory.newInstance().newTransformer();
													transformer.transform(new DOMSource(datasetDoc), new StreamResult(sw));
													Files.write(Paths.get(replacedString), sw.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
																StandardOpenOption.TRUNCATE_EXISTING);	
												
												}
											}									
										}
										catch (Exception e) {
											AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
													FileFolderService.class, e.getMessage(), e);
										}
									}
									else if(file.getType().equals("stash")){
										Path oldPath = Paths.get(oldFilePath);
										Path newPath = Paths.get(categoryDir+"/"+requestMapData.get("name").toString());
										
										Files.move(oldPath, newPath,
												StandardCopyOption.REPLACE_EXISTING);
										//rename files inside stash
										Files.walk(newPath).forEach(source->  {
											// Each .gds and .metadata file inside is renamed to
											// the new name, for example "old.gds" becomes
											// "q1.gds"; other files keep their names.
											try {
											Path destination = newPath.resolve(oldPath.relativize(source));
										if(source.toString().endsWith(".gds")){
										destination=destination.resolveSibling(requestMapData.get("name").toString()+".gds");
										Files.move(source, destination,
												StandardCopyOption.REPLACE_EXISTING);}
										if(source.toString().endsWith(".metadata")){
											destination=destination.resolveSibling(requestMapData.get("name").toString()+".metadata");
											Files.move(source, destination,
													StandardCopyOption.REPLACE_EXISTING);}
											} catch (IOException e) {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
														FileFolderService.class, e.getMessage(), e);
											}
												});
									}
								} else if("REPORTS".equals(category)){
									// A gbr report group is a directory handled like a stash, with
									// .br as its main file extension.
									if(file.getType().equals("gbr")){
										Path oldPath = Paths.get(oldFilePath);
										Path newPath = Paths.get(categoryDir+"/"+requestMapData.get("name").toString());
										
										Files.move(oldPath, newPath,
												StandardCopyOption.REPLACE_EXISTING);
										//rename files inside the report folder
										Files.walk(newPath).forEach(source->  {
											try {
											Path destination = newPath.resolve(oldPath.relativize(source));
										if(source.toString().endsWith(".br")){
										destination=destination.resolveSibling(requestMapData.get("name").toString()+".br");
										Files.move(source, destination,
												StandardCopyOption.REPLACE_EXISTING);}
										if(source.toString().endsWith(".metadata")){
											destination=destination.resolveSibling(requestMapData.get("name").toString()+".metadata");
											Files.move(source, destination,
													StandardCopyOption.REPLACE_EXISTING);}
											} catch (IOException e) {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
														FileFolderService.class, e.getMessage(), e);
											}
												});
									}
								}

							}
							// Only the single renamed item exists in this branch, so index 0 is
							// the one touched.
							updateFileLastUpdate(intersectedIds.get(0), scopeId, orgId);

							// not a rename, we are just moving file to new
							// category directory
						} else {
							// A plain move keeps the name; "name" is set to null only when the
							// request lacks it.
							requestMapData.put("action", "move");
							requestMapData.putIfAbsent("name", null);
						}

						// Plain folders (not stash or gbr) move through
						// ConditionUtils.moveDirectory, which moves the contents and records their
						// changed paths.
						if (new File(oldFilePath).isDirectory() && !file.getType().equals("stash") && !file.getType().equals("gbr")) { // folder move
							List<Map<String, Object>> modifiedpath = new ArrayList<>();
							ConditionUtils.moveDirectory(orgRepositoryPath, oldFilePath, requestMapData.get("path").toString(),
									requestMapData.get("category").toString(),
									intersectedIds.get(fIter),
									requestMapData.get("copyMoveTo").toString(), modifiedpath, successfullyMovedFiles,
									allreadyExist, replaceExisting,scopeId,orgId);
							if (!modifiedpath.isEmpty()) {
								for (Map<String, Object> modPath : modifiedpath) {
									// update updated file path to db
									filefolderDAO.changeFilePath(modPath);
									if (!requestMapData.get("copyMoveFrom").toString()
											.equals(requestMapData.get("copyMoveTo").toString())) {
										modPath.put("copyMoveTo", requestMapData.get("copyMoveTo").toString());
										filefolderDAO.updateFileOwner(modPath);
									}
								}
							}

							// The folder itself counts as moved once moveDirectory returns.
							successfullyMovedFiles.add(intersectedIds.get(fIter));
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestmove").toString(), scopeId, orgId, "FILE",
									String.valueOf(intersectedIds.get(fIter)));
							AppLogger.audit(String.valueOf(intersectedIds.get(fIter)), "FILE", AppLogger.AuditAction.MOVE, userName,
									"Folder moved to new Path", oldFilePath,
									categoryDir + Paths.get(orgRepositoryPath).getFileName().toString(), scopeId, orgId);

						} else { // file move or rename
							// we are extracting the target filename from orgRepositoryPath,
							// as renaming can also
							// happen simultaneously with move
							
							// stash and gbr folders were already moved while renaming
							if (!("true".equals(requestMapData.get("renameFlag").toString()) && (file.getType().equals("stash") ||  file.getType().equals("gbr")))) {
								// The default file moves under the target name; stash and gbr
								// groups are skipped here because the rename step above already
								// moved them.
								Files.move(Paths.get(oldFilePath),
										Paths.get(categoryDir).resolve(Paths.get(orgRepositoryPath).getFileName()),
										StandardCopyOption.REPLACE_EXISTING);
							}

							// Older versions follow under the same base with their suffix kept:
							// "a.x;2" becomes "b.x;2".
							if (versions.length > 1) {
								// moving the remaining file versions
								oldFilePath = ConditionUtils.getFileComponent(oldFilePath, "wv");
								orgRepositoryPath = ConditionUtils.getFileComponent(orgRepositoryPath, "wv");
								for (int index = 1; index < versions.length; index++) {
									Files.move(Paths.get(oldFilePath + ";" +versions[index]),
											Paths.get(categoryDir)
													.resolve(Paths.get(orgRepositoryPath + ";" + versions[index])
															.getFileName()),
											StandardCopyOption.REPLACE_EXISTING);

								}
							}

							// The item counts as moved only after all of its version files moved.
							successfullyMovedFiles.add(intersectedIds.get(fIter));
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestmove").toString(), scopeId, orgId, "FILE",
									String.valueOf(intersectedIds.get(fIter)));
							AppLogger.audit(String.valueOf(intersectedIds.get(fIter)), "FILE", AppLogger.AuditAction.MOVE, userName,
									"Files moved to new Path", oldFilePath,
									categoryDir + Paths.get(orgRepositoryPath).getFileName().toString(), scopeId, orgId);
						}
					}
				} catch (IOException e) {
					// An IOException skips the rest of this item, which then ends in failedFiles;
					// files already moved stay moved.
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,
							e.getMessage(), e);
				}
			}
			
			/* Move file database entries*/
			
			if (successfullyMovedFiles != null && !successfullyMovedFiles.isEmpty()) {
				// ids is narrowed to the items that actually moved before the database is updated.
				requestMapData.put("ids", CollectionUtils.intersection(intersectedIds, successfullyMovedFiles));
				// A rename updates the name and properties; a plain move updates only the path.
				if("true".equals(requestMapData.get("renameFlag").toString())) { // if file rename
					// update updated file path to db
					filefolderDAO.changeFileProperties(requestMapData);
				}
				else { // if file move
					filefolderDAO.changeFilePath(requestMapData);
				}
				// check if destination owner is same as source owner 
				if (!requestMapData.get("copyMoveFrom").toString().equals(requestMapData.get("copyMoveTo").toString())) {
					// Ownership changes only when the source and destination owners differ.
					filefolderDAO.updateFileOwner(requestMapData);
				}
				
				// check if we have selected do not copy privilege while changing owner
				if(!"RESOURCES".equals(category) && "false".equals(requestMapData.get("copyPrivilegesAndVisibility").toString())) {
					// assign default privileges or set user selected privileges
					if(requestMapData.get("visibilityType") != null && !requestMapData.get("visibilityType").toString().isEmpty()) {
						// When the caller chose not to copy privileges and visibility, the
						// supplied visibility is applied with a matching root folder and the new
						// owner.
						requestMapData.put("ids", successfullyMovedFiles);
						if ("PUB".equals(requestMapData.get("visibilityType").toString())
								|| "INT".equals(requestMapData.get("visibilityType").toString()))
							requestMapData.put("rootFolder", null);
						else
							requestMapData.put("rootFolder", "/" + requestMapData.get("copyMoveTo").toString());
						requestMapData.put("owner", requestMapData.get("copyMoveTo").toString());
						filefolderDAO.changeVisibility(requestMapData);
					}
					// The same PrivilegeBean objects serve every moved file: fileId is reset per
					// file before its delete and insert, which must stay in that order.
					if (requestMapData.get("privileges") != null && !((List<Map<String, Object>>) requestMapData.get("privileges")).isEmpty()) {
						List<PrivilegeBean> assignAdditionalPrivs = new ArrayList<>();
						for (Map<String, Object> map : (List<Map<String, Object>>) requestMapData.get("privileges")) {
							assignAdditionalPrivs.add(new PrivilegeBean(map.get("privilegeType").toString(),
									map.get("user_roleName").toString(), map.get("privilegeValue").toString(),
									map.containsKey("canedit") ? Integer.parseInt(map.get("canedit").toString()) : 0));
						}
						for (Integer fileId : successfullyMovedFiles) {
							for (PrivilegeBean assignAdditionalPriv : assignAdditionalPrivs) {
								assignAdditionalPriv.setFileId(fileId);
							}
							filefolderDAO.deleteFilePrivileges(fileId);
							filefolderDAO.addFilePrivileges(assignAdditionalPrivs);
						}
					}
				}
				else if (replaceExisting && !"RESOURCES".equals(category)
						&& "true".equals(requestMapData.get("copyPrivilegesAndVisibility").toString())) {
					// Entries in allreadyExist read "<source id>-<target id>": "12-40" copies the
					// privileges of 12 onto 40.
					for (String fId : allreadyExist) {
						List<PrivilegeBean> list = filefolderDAO.getFilePrivileges(Integer.parseInt(fId.split("-")[0]));
						if (list != null) {
							for (PrivilegeBean bean : list) {
								bean.setFileId(Integer.parseInt(fId.split("-")[1]));
							}
							filefolderDAO.addFilePrivileges(list);
						}
					}
				}
			}
		}
		// successfullyMovedFiles includes items inside moved folders that moveDirectory added.
		data.put("successfullyMovedFiles", successfullyMovedFiles);
		// Whatever was allowed but did not move ends in failedFiles.
		intersectedIds.removeAll(successfullyMovedFiles);
		// Only source ids are reported, so "12-40" becomes "12".
		data.put("allreadyExist", allreadyExist.stream().map(id -> id.split("-")[0]).collect(Collectors.toList()));
		data.put("failedFiles", intersectedIds);
		return data;
	}

	/**
	 * Not strict: a target equal to base also counts as within. "/repo/t1/a/../b" normalizes to
	 * "/repo/t1/b" and passes for base "/repo/t1".
	 */
	private static boolean isWithin(Path base, Path target) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		return target.toAbsolutePath().normalize().startsWith(normalizedBase);
	}
	

	public Map<String,Object> migrateOwner(Map<String,Object> data, String userName, String roles, String dataSource,
			String tenant, String oldOwner) {
		// Categories are handled in this order, each through moveFileOwner with the same data map.
		String[] categories = new String[]{"REPORTS","MAPPING","DASHBOARD","DATASETS","RESOURCES","ALERTS", "MERGE", "ADHOC", "DATASOURCES"};
		Map<String,Object> retData = null;
		try {
			for(String category:categories) {
				AppConfig.getCategory(category);
				String moveTo = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + "/" + data.get("moveTo").toString();
				// Only top-level items (path "/") of oldOwner are moved; their contents travel
				// with their folders.
				List<FileBean> fbs = getFilesAndFolder(category, oldOwner, "false", "SYSTEM", dataSource, tenant);
				List<Integer> ids = fbs
						.stream()
						.filter(f -> f.getPath().equals("/") )
						.map(m -> m.getId())
						.collect(Collectors.toList());
				// data is reused for every category, so each pass overwrites category, ids and the
				// move flags.
				data.put("category", category);
				// Booleans are stored here; moveFileOwner reads them through toString, so true
				// becomes "true".
				data.put("copyPrivilegesAndVisibility", true);
				data.put("ids", ids);
				data.put("replaceExisting", true);
				data.put("path", "/");
				data.put("renameFlag", false);
				// Arguments are positional: userName goes to actualOwner, roles to roleName, and
				// oldOwner to moveFileOwner's userName, so the privilege check and audit entries
				// use oldOwner. Only the last category's result is kept.
				retData = moveFileOwner(data,userName, roles, dataSource, tenant, oldOwner);
			}
			
			// Copy Annotations
			AnnotationDaoImpl adao = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dataSource, tenant);
			// After files, annotations, parameters, quick links, quick runs and roles are copied,
			// while requests are reassigned to the new owner.
			adao.copyAnnotations(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			
			
			RequestRepository rdao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataSource, tenant);
			rdao.reassignRequestOwner(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.countEvents(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.countRecurringRequests(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.updateRequestStatus(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			ParameterDaoImpl pdao = DaoFactory.getParameterDao(AppConfig.DATABASE, dataSource, tenant);
			pdao.copyParameters(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			QuickLinkDao2 qdao = DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dataSource, tenant);
			qdao.copyQuickLinks(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			QuickRunRepository qrdao = DaoFactory.getQuickRunDao(AppConfig.DATABASE, dataSource, tenant);
			qrdao.copyQuickRuns(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			RoleDao ddao = DaoFactory.getRoleDao(AppConfig.DATABASE, dataSource, tenant);
			ddao.copyRoles(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
		}catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
			// Any exception returns null, even when some categories were already moved.
			return null;
		}
		return retData;
		
	}
	
	public Map<String,Object> moveFile(Map<String,Object> data, String userName, String roles, String dataSource,
			String tenant) {
		List<Integer> successfullMovedFiles = new ArrayList<>();
		Map<String, Object> retMap = new HashMap<String, Object>();
		//PRIVILEGE CHECK
		if(data.get("category") == null || DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataSource, tenant).isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, data.get("category").toString()) != 1){
			retMap.put("unPrivilleged", data.get("ids"));
			return retMap;
		}

		List<Integer> ids = (List<Integer>) data.get("ids");
		if(ids==null || ids.isEmpty()){
			// Null only when the privilege check passed and no ids were given.
			return null;
		}
		
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataSource, tenant);
		String category = data.get("category").toString();
		
		if(!"RESOURCES".equals(category)) {
			// Outside RESOURCES the user can move only items it owns.
			List<Integer> permittedIds = fileFolderDao.getFilesForOwner((List<Integer>) data.get("ids"), userName);
			// ids is the caller's list, so removeAll leaves it holding the rejected ids; the local
			// variable then switches to the permitted list.
			ids.removeAll(permittedIds);
			retMap.put("unPrivilleged", ids);
			ids = permittedIds;
		}
		
		if(ids==null || ids.isEmpty()){
			return retMap;
		}
		data.put("ids", ids);
		// Clashes at the destination are checked except for a single rename.
		if((ids != null && ids.size()>1) 
				|| (ids != null && ids.size()==1 && "false".equals(data.get("renameFlag").toString()))) {
			
			data.put("userName", userName);
			List<String> roleList = null;
			if(roles != null) {
				roleList = Arrays.asList(roles.split(","));
				data.put("roles", roleList);
			}else {
				data.put("roles", null);
			}
			// Clashing ids are always dropped here; this method has no replace option.
			List<Integer> existingFiles = fileFolderDao.getAlreadyExistFile(data);
			retMap.put("allreadyExistsFiles",  existingFiles);
			ids.removeAll(existingFiles);
		}
		if(ids == null || ids.isEmpty())
			return retMap;
		
		// Version strings and paths are parallel to ids by index.
		List<String> versionIdlist = fileFolderDao.getAllVersionsForFile(ids);
		List<String> filePathList = fileFolderDao.getAbsoluteFilePaths(ids);
		List<Integer> fileIdList = ids;
 		ArrayList<String> successfullFolders = new ArrayList<String>();
 		Path destinationFolder = null;
 		String destinationPath = null;
 		String categoryRoot = null;
 		// The destination stays inside the user's own category tree, or the tenant's RESOURCES
 		// folder.
 		if ("RESOURCES".equals(category)) 
 			categoryRoot = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + AppConfig.getCategory(category);
 		else
 			categoryRoot = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + "/" + userName + AppConfig.getCategory(category);
 		destinationPath = categoryRoot + data.get("path").toString();
 		
 		destinationFolder = Paths.get(destinationPath);
 		File destinationFolderFile =  destinationFolder.toFile();
 		// The destination must be an existing directory inside the category root; otherwise
 		// nothing moves.
 		if(destinationFolderFile.isDirectory() && isWithin(Paths.get(categoryRoot), destinationFolder)){
			boolean filePathExists = true;
			int i = 0;
			for (i=0; i < filePathList.size(); i++) {
				filePathExists = true;
				try {
					// Read as "SYSTEM", as in moveFileOwner.
					FileBean fb = fileFolderDao.getFileById(fileIdList.get(i), "SYSTEM");
					if (!data.containsKey("description"))
						data.put("description", fb.getDescription());
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + filePathList.get(i);
					String[] versions = versionIdlist.get(i).split(",");
					// Like moveFileOwner, a missing default or version file leaves the item
					// unmoved.
					if (Paths.get(path).toFile().exists()) {
						if(versions.length > 1){	
							String actualFilePath = ConditionUtils.getFileComponent(path, "wv");
							for(int c = 1; c <versions.length; c++){
								if(!Paths.get(actualFilePath + ";" + versions[c]).toFile().exists()){
									filePathExists = false;
									AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in repository:path="+ actualFilePath + ";" + versions[c],null);
									break;
								}	
							}
						}
					} else {
						AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in repository:path="+ path,null);
						filePathExists = false;
					}
					if (filePathExists) {
						
						String srcPath = path;
						String destinationSubPath = path;
						//IF SINGLE FILE RENAME IS REQUESTED
						if(ids.size()==1 && "true".equals(data.get("renameFlag").toString())) {
							// The new name must be a single path element in both the destination
							// and the source folder; "a/b" or ".." skips the item.
							if(!isSingleName(Paths.get(destinationPath), data.get("name").toString())
									|| !isSingleName(Paths.get(path).getParent(), data.get("name").toString())) {
								AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"Invalid file name for rename:name="+ data.get("name").toString(),null);
								continue;
							}
							int startIndex = path.lastIndexOf(Paths.get(path).getFileName().toString());
							int endIndex = Files.isDirectory(Paths.get(path)) ? path.length() : path.lastIndexOf(".");
							// Same name replacement as moveFileOwner: "sales.x" with name "q1"
							// becomes "q1.x".
							destinationSubPath = new StringBuilder(path).replace(startIndex,endIndex, data.get("name").toString()).toString();
							AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestrename").toString(),dataSource,tenant,"FILE",String.valueOf(fileIdList.get(i)));
							if(fb.getName().equals(data.get("name")) && data.get("name") != null) {
								data.put("action", "rename");
							}else {
								data.put("action", "both");
							}
							String versionedFile = null;
							// Each version file gets the same content rewrite as in moveFileOwner.
							for(int v = 0; v <versions.length; v++){
								String actualFilePath1 = ConditionUtils.getFileComponent(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + filePathList.get(i), "wv");
								
								String actualFilePath = ConditionUtils.getFileComponent(actualFilePath1, "wv");
								 String filePathInLocation = Paths.get(actualFilePath + ";" + versions[v]).toString();
								 versionedFile=filePathInLocation;
								 
								if("DASHBOARD".equals(category) && FilenameUtils.getExtension(filePathInLocation).startsWith("dash")){
									try{
										String content = new String(Files.readAllBytes(Paths.get(filePathInLocation)), "UTF-8");
										JSONObject dashboardObj = new JSONObject(content);
										Files.write(Paths.get(filePathInLocation),dashboardObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
								
									}catch(Exception e){
										AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
									}
								}else if("MAPPING".equals(category) && FilenameUtils.getExtension(filePathInLocation).startsWith("map")){
									try{
										String content = new String(Files.readAllBytes(Paths.get(filePathInLocation)), "UTF-8");
										JSONObject mappingObj = new JSONObject(content);
										if(mappingObj.has("mapName")){
											if(mappingObj.has("original_Mapping") && mappingObj.getJSONObject("original_Mapping").has("name")){
												mappingObj.getJSONObject("original_Mapping").put("name", (String) data.get("name"));
											}
											mappingObj.put("mapName", (String) data.get("name"));
											Files.write(Paths.get(filePathInLocation),mappingObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
										}
									}catch(Exception e){
										AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
									}
								}else if("DATASETS".equals(category) && FilenameUtils.getExtension(filePathInLocation).startsWith("ds")) {
									try {
									// The dataset XML is read from srcPath, the default file, with
									// external entities disabled, and the result is written to the
									// version file being visited.
									String xml = new String(Files.readAllBytes(Paths.get(srcPath)), "UTF-8");
									Reader r = new StringReader(xml);
									InputSource ins = new InputSource(r);
									DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
									// Do not resolve external entities from the dataset file
									dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
									dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									DocumentBuilder db = dbf.newDocumentBuilder();
									Document document = db.parse(ins);
									Node node = null;
									if(document.getElementsByTagName("DATASOURCE").item(0) != null && document.getElementsByTagName("DATASET").item(0) != null) {
										 node = document.getElementsByTagName("DATASET").item(0);
										
										
										if(node  != null && node.getAttributes().getNamedItem("name") != null) {
											document.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("name").setTextContent((String) data.get("name"));
										
									    StringWriter sw = new StringWriter(); 
											Transformer transformer = TransformerFactory.newInstance().newTransformer();
											DOMSource source = new DOMSource(document);
											StreamResult result = new StreamResult(sw);
											transformer.transform(source, result);
											
									Files.write(Paths.get(filePathInLocation), sw.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
									}
									}
									}catch(Exception e){
										AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
									}
								}else if("DATASETS".equals(category) && fb.getType().equals("stash")){
									Path source = Paths.get(srcPath);
								    Path dest = Paths.get(destinationPath+"/"+data.get("name").toString());
								    Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
								    Files.walk(dest).forEach(a -> {
								    	 try {
								    		 Path path1 = dest.resolve(source.relativize(a));
								    		 
								    		 // Here we only rename gds and metadata files
								    		 if(a.toString().endsWith(".gds")) {
								    			 path1 = path1.resolveSibling(data.get("name").toString() + ".gds");
										    	 Files.move(a,path1, StandardCopyOption.REPLACE_EXISTING);    
								    		 }
								    		 if(a.toString().endsWith(".metadata")) {
								    			 Files.move(a,path1.resolveSibling(data.get("name").toString() + ".metadata"), StandardCopyOption.REPLACE_EXISTING);
								    		 }
											}catch(IOException e) { 
												AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
											}
								    });
										
								}else if("REPORTS".equals(category) && fb.getType().equals("gbr")){
									Path source = Paths.get(srcPath);
								    Path dest = Paths.get(destinationPath+"/"+data.get("name").toString());							    		
								    Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
								    Files.walk(dest).forEach(a -> {
								    	 try {
								    		 Path path1 = dest.resolve(source.relativize(a));
								    		 
								    		 // Here we only rename br and metadata files
								    		 if(a.toString().endsWith(".br")) {
								    			 path1 = path1.resolveSibling(data.get("name").toString() + ".br");
										    	 Files.move(a,path1, StandardCopyOption.REPLACE_EXISTING);    
								    		 }
								    		 if(a.toString().endsWith(".metadata")) {
								    			 Files.move(a,path1.resolveSibling(data.get("name").toString() + ".metadata"), StandardCopyOption.REPLACE_EXISTING);
								    		 }
											}catch(IOException e) { 
												AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class, e.getMessage(), e);
											}
								    });
								}
							}	
							// Only the single renamed item exists here, so index 0 is touched.
							updateFileLastUpdate(ids.get(0),dataSource,tenant);
								
							
						} else {
							data.put("action", "move");
							data.putIfAbsent("name", null);
						}
					
						File file= new File(srcPath);
						// Plain folders move through ConditionUtils.moveDirectory, here without
						// replacement, and each changed path is written to its row.
						if (file.isDirectory() && !fb.getType().equals("stash") && !fb.getType().equals("gbr")) {
							List<Map<String,Object>> pathsToBeDeleted = new ArrayList<Map<String,Object>>();
							
							ConditionUtils.moveDirectory(destinationSubPath, srcPath, data.get("path").toString(), data.get("category") .toString(), fileIdList.get(i), userName, pathsToBeDeleted, successfullMovedFiles, successfullFolders,false, dataSource, tenant);
							
							if(!pathsToBeDeleted.isEmpty()){
								for	(Map<String,Object> ptbd : pathsToBeDeleted)
									fileFolderDao.changeFilePath(ptbd);
							}
							successfullMovedFiles.add(fileIdList.get(i));
							AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestmove").toString(),dataSource,tenant,"FILE",String.valueOf(fileIdList.get(i)));
							AppLogger.audit(String.valueOf(fileIdList.get(i)),"FILE",AppLogger.AuditAction.MOVE,userName,"Folder moved to new Path", srcPath,  destinationPath + Paths.get(destinationSubPath).getFileName().toString(), dataSource, tenant);
						}else {
							// Empty on purpose: stash and gbr groups were already moved during the
							// rename step.
							if("true".equals(data.get("renameFlag").toString()) && (fb.getType().equals("stash") || fb.getType().equals("gbr"))) {
								
							}else {
								Path source = Paths.get(srcPath);
								Path dest = Paths.get(destinationPath).resolve(Paths.get(destinationSubPath).getFileName());
								Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
							}
							
							// Older versions keep their ";N" suffix under the new base.
							if (versions.length > 1) {
								srcPath = ConditionUtils.getFileComponent(srcPath, "wv");
								destinationSubPath = ConditionUtils.getFileComponent(destinationSubPath, "wv");
								for (int j = 1; j < versions.length; j++) {
									Path versionedSource = Paths.get(srcPath + ";" + versions[j]);
									Path versionedDest = Paths.get(destinationPath).resolve(Paths.get(destinationSubPath + ";" + versions[j]).getFileName());
									Files.move(versionedSource, versionedDest, StandardCopyOption.REPLACE_EXISTING);
								}
							} 
							successfullMovedFiles.add(fileIdList.get(i));
							AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestmove").toString(),dataSource,tenant,"FILE",String.valueOf(fileIdList.get(i)));
							AppLogger.audit(String.valueOf(fileIdList.get(i)),"FILE",AppLogger.AuditAction.MOVE,userName,"Files moved to new Path", srcPath,  destinationPath + Paths.get(destinationSubPath).getFileName().toString(), dataSource, tenant);
						}
					}
				} catch (IOException exception) {
					// An IOException skips the rest of this item, which then ends in failedFiles.
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class,exception.getMessage(), exception);
				}
			}
			if(successfullMovedFiles != null && !successfullMovedFiles.isEmpty()){
				// Only moved ids are written back; rename updates properties, move updates paths.
				data.put("ids", CollectionUtils.intersection(ids,successfullMovedFiles));
				if("true".equals(data.get("renameFlag").toString())) {
					fileFolderDao.changeFileProperties(data);
				}else {
					fileFolderDao.changeFilePath(data);
				}
				
				
				/* if copyPrivilegesAndVisibility is false then change visibility and privileges of the migrated file */
				if(!"RESOURCES".equals(category) && "false".equals(data.get("copyPrivilegesAndVisibility").toString())) {
					// Without copied privileges and visibility, the supplied visibility is applied
					// with a root folder of "/" plus userName for private items.
					if(data.get("visibilityType") != null && !data.get("visibilityType").toString().isEmpty()) {
						data.put("ids", successfullMovedFiles);
						if ("PUB".equals(data.get("visibilityType").toString()) 
								|| "INT".equals(data.get("visibilityType").toString()))
							data.put("rootFolder", null);
						else
							data.put("rootFolder", "/"+userName);
						data.put("owner",  userName);
						fileFolderDao.changeVisibility(data);
					}
					
					if (data.get("privileges") != null && !((List) data.get("privileges")).isEmpty()) {
						List<PrivilegeBean> plist = new ArrayList<PrivilegeBean>();
						List<Map<String,Object>> privileges = (List<Map<String,Object>>) data.get("privileges");
						for (Map<String,Object> privilege : privileges) {
							PrivilegeBean pb = new PrivilegeBean(privilege.get("privilegeType").toString(), privilege.get("user_roleName").toString(), privilege.get("privilegeValue").toString(), privilege.containsKey("canedit") ? Integer.parseInt(privilege.get("canedit").toString()) : 0);
							plist.add(pb);
						}
						
						// One bean list serves every file, with fileId reset before each delete
						// and insert.
						for(int srcFile : successfullMovedFiles) {
							for (PrivilegeBean pb: plist) {
								pb.setFileId(srcFile);
							}
							fileFolderDao.deleteFilePrivileges(srcFile);
							fileFolderDao.addFilePrivileges(plist);
						}
						
					}
				}
					
			}
		}else{
			// An invalid destination moves nothing; every remaining id ends in failedFiles.
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"Destination path directory doesn't exist or isn't directory in repository:path="+destinationPath,null);
		}
		
		retMap.put("successfullyMovedFiles", successfullMovedFiles);
		// ids now holds the permitted ids that did not move.
		ids.removeAll(successfullMovedFiles);
		retMap.put("failedFiles", ids);
		
		return retMap;
	}
	
	/**
	 * True when name resolves to a direct child of dir: for dir "/a", "b" passes, while "b/c",
	 * ".." and "" fail. A null dir fails.
	 */
	private static boolean isSingleName(Path dir, String name) {
		if (dir == null) {
			return false;
		}
		Path parent = dir.toAbsolutePath().normalize();
		Path child = parent.resolve(name).normalize();
		return parent.equals(child.getParent());
	}
	

	public Map<String, Object> copyFileNewUser(Map<String, Object> params, String loggedInUserName, String entryName,
			String tenantName, String database, String userId) {
		Map<String, Object> response = new HashMap<>();
		// The privilege check uses userId, the last argument, in the request's category.
		if (!params.containsKey("category")
				|| DaoFactory.getFileFolderDao(
						AppConfig.DATABASE, tenantName, database).isActionUserPrivileged(
								userId, AppConfig.ACTION_MODIFY,
								params.get("category").toString()) != 1) {
			response.put("unPrivilleged", params.get("ids"));
			return response;
		}
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(
				AppConfig.DATABASE, tenantName, database);
		List<Integer> ids = (List<Integer>) params.get("ids");
		List<Integer> copiedFiles = new ArrayList<>();
		
		// Only "true" in any letter case enables replacement of existing items.
		boolean replaceExisting = false;
		if (params.containsKey("replaceExisting")) {
			replaceExisting = Boolean.valueOf(params.get("replaceExisting").toString());
		}
		
		// The clash check is skipped only when replaceExisting is true and the request is a single
		// item whose renameFlag is not "false".
		if(ids.size() > 1 || 
				(ids.size() == 1 && "false".equals(params.get("renameFlag").toString())) ||
				!replaceExisting) {
			// Clashes are looked up in copyMoveTo's tree with the roles from entryName.
			params.put("userName", params.get("copyMoveTo").toString());
			if (entryName != null) {
				params.put("roles", Arrays.asList(entryName.split(",")));
			} else {
				params.put("roles", null);
			}
			response.put("allreadyExistsFiles", fileFolderDao.getAlreadyExistFile(params));
			// ids is the caller's list, so clashing ids are removed from it as well.
			ids.removeAll((List<Integer>) response.get("allreadyExistsFiles"));
		}
		
		
		if (ids == null || ids.isEmpty()) {
			return response;
		}
		String category=params.get("category").toString();
		// RESOURCES copies go to the tenant folder, others into copyMoveTo's tree.
		String destPath ="RESOURCES".equals(category) ?AppConfig.REPOSITORYLOCATION_PATH + "/" + database+ AppConfig.getCategory(category) + params.get("path").toString()
				:AppConfig.REPOSITORYLOCATION_PATH + "/" + database + "/"  + params.get("copyMoveTo").toString() + AppConfig.getCategory(category) + params.get("path").toString() ;
		int fileId;
		Path repositoryBase = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + database);
		// The destination must be an existing directory inside the tenant folder; otherwise
		// nothing is copied.
		if (!isWithin(repositoryBase, Paths.get(destPath)) || !Paths.get(destPath).toFile().isDirectory()) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"Destination path directory doesn't exist or isn't directory in repository:path="+destPath,null);
		} else {
			List<String> absoluteFileNames = fileFolderDao.getAbsoluteFilePaths(ids);
			List<PrivilegeBean> privilegeBeans = null;
			FileBean sourceFile=null;
			String fullPath;
			// When privileges are not copied from the source, the supplied ones are built once
			// here and reused for every copy.
			if(!"RESOURCES".equals(category) && "false".equals(params.get("copyPrivilegesAndVisibility").toString())) {
				if(params.get("privileges") != null && !((List<Map<String,String>>) params.get("privileges")).isEmpty()) {
					privilegeBeans = new ArrayList<>();
					for (Map<String,String> privilege : (List<Map<String,String>>)params.get("privileges")) {
						privilegeBeans.add(new PrivilegeBean(privilege.get("privilegeType").toString(), privilege.get("user_roleName").toString(), privilege.get("privilegeValue").toString(), privilege.containsKey("canedit") ? Integer.parseInt(privilege.get("canedit").toString()) : 0));
					}
				}
			}
			for (int i = 0; i < absoluteFileNames.size(); i++) {
				
				fullPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + database
						+ absoluteFileNames.get(i);
				if (!Paths.get(fullPath).toFile().exists()) {
					AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in repository:path="+fullPath,null);
				} else {

					String updatedFullPath;
					// A rename needs a single id, renameFlag "true" and a non-blank name.
					if (ids.size() == 1 && "true".equals(params.get("renameFlag").toString()) && StringUtils.isNotBlank((String)params.get("name"))) {
						int startIndex = fullPath.lastIndexOf(Paths.get(fullPath).getFileName().toString());
						int extensionIndex = fullPath.lastIndexOf(".");
						// When the last "." sits before the file name (for example in a parent
						// folder), or the item is a directory, the whole name is replaced:
						// "/r/t1.x/a/sales" with "q1" gives "/r/t1.x/a/q1".
						int endIndex = Files.isDirectory(Paths.get(fullPath)) || extensionIndex < startIndex ?  fullPath.length() : extensionIndex;
						updatedFullPath = new StringBuilder(fullPath).replace( startIndex, endIndex, params.get("name").toString()).toString();
						// The renamed path must keep the source's parent, so "../x" as a name is
						// refused and the item is skipped.
						if (!isChildOf(Paths.get(fullPath).toAbsolutePath().normalize().getParent(), Paths.get(updatedFullPath))) {
							AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"Renamed path is outside source directory:path="+updatedFullPath,null);
							continue;
						}
						AppLogger.logUserAction(
								params.get("copyMoveFrom").toString(),
								"File " + fullPath + " renamed to "
										+ updatedFullPath,
								tenantName, database, null,
								ids.toString());
					} else {
						updatedFullPath = fullPath;
					}
					// The copy's row is owned by copyMoveTo and placed at the request's path; name
					// and type are set below.
					FileBean newBean = new FileBean(
							null,
							null,
							params.get("path")
									.toString(),
							null,
							params.get("category").toString(),
							params.get("copyMoveTo").toString(),
							null,
							params.get("copyMoveTo")
									.toString(),
							Calendar.getInstance().getTime(),
							Calendar.getInstance().getTime(),
							params.get("copyMoveTo")
									.toString());

					// RESOURCES copies are always public with no root folder.
					if("RESOURCES".equals(category)) {
						newBean.setVisibilityType("PUB");
						newBean.setRootFolder(null);
						sourceFile=fileFolderDao.getFileById( ids.get(i), "SYSTEM");
					} else {
						sourceFile=fileFolderDao.getFileById( ids.get(i), "SYSTEM");
						// With "false", the supplied visibility or "PVT" is used, and private
						// copies are rooted at "/" plus copyMoveTo.
						if("false".equals(params.get("copyPrivilegesAndVisibility").toString())) {
							if(params.get("visibilityType") != null && !params.get("visibilityType").toString().isEmpty()) {
								newBean.setVisibilityType(params.get("visibilityType").toString());
							} else {
								newBean.setVisibilityType("PVT");
							}
							if("INT".equals(newBean.getVisibilityType()) || "PUB".equals(newBean.getVisibilityType())) {
								newBean.setRootFolder(null);
							} else {
								newBean.setRootFolder("/" + params.get("copyMoveTo").toString());
							}
						} else {
							// With copied visibility, a source with a root folder gets the
							// destination owner's root instead.
							newBean.setVisibilityType(sourceFile.getVisibilityType());
							if(sourceFile.getRootFolder() == null) {
								newBean.setRootFolder(null);
							} else {
								newBean.setRootFolder("/" + params.get("copyMoveTo").toString());
							}
						}
					}
					// Every copy starts as version 1, default, visible, archivable and purgeable.
					newBean.setVersionNo(1);
					newBean.setIsDefault(1);
					newBean.setVisible(1);
					newBean.setIsArchivable(1);
					newBean.setIsArchived(0);
					newBean.setIsPurgeable(1);
					newBean.setIsPurged(0);
					
					// Plain folders get a "folder" row and are copied through
					// ConditionUtils.copyDirectory.
					if (Files.isDirectory(Paths.get(fullPath)) && !sourceFile.getType().equals("stash") && !sourceFile.getType().equals("gbr")) {
						// With replaceExisting and a folder of that name already present, the
						// existing row is reused instead of adding a new one.
						if(replaceExisting && Paths.get(destPath).resolve(Paths.get(updatedFullPath).getFileName()).toFile().exists()) {
							fileId=fileFolderDao.getFileIdByPath(params.get("category").toString(), params.get("path").toString() ,Paths.get(updatedFullPath).getFileName().toString(),"folder", params.get("copyMoveTo").toString());
						}else {
							newBean.setName(Paths.get(updatedFullPath)
									.getFileName().toString());
							newBean.setType("folder");
							fileId = fileFolderDao.addFile(newBean,
									tenantName, database);
						}

						if (fileId > 0) {
							ConditionUtils.copyDirectory(updatedFullPath,
									params.get("path").toString(),
									params.get("category").toString(),
									ids.get(i),
									params.get("copyMoveTo").toString(),
									copiedFiles,params.get("copyPrivilegesAndVisibility").toString(),privilegeBeans,params.get("visibilityType").toString(),replaceExisting, tenantName, database);
							copiedFiles.add(ids.get(i));
							AppLogger.audit(String.valueOf(fileId),
									"FILE",
									AppLogger.AuditAction.COPY, userId, "Folder created usig copy to new Path",
									fullPath, destPath + Paths
									.get(updatedFullPath).getFileName()
									.toString(), tenantName, database);
							AppLogger.audit(String.valueOf(ids.get(i)),
									"FILE",
									AppLogger.AuditAction.COPY, userId, "Folder copied to new Path",
									fullPath, destPath + Paths
									.get(updatedFullPath).getFileName()
									.toString(), tenantName, database);
						} else {
							// A failed insert is logged with the bean; the item ends in
							// failedFiles.
							AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,this,"Unable to add file entry in db:"+newBean,null);
						}
					} else {
						// With replaceExisting and a file present, the existing row's id is looked
						// up by its path, name, type and owner.
						if(replaceExisting && Paths.get(destPath).resolve(Paths.get(updatedFullPath).getFileName()).toFile().exists()) {
							String type = sourceFile.getType().equals("stash") ? "stash"
									:sourceFile.getType().equals("gbr") ? "gbr" :
									 ConditionUtils.getFileComponent(updatedFullPath, "type");
									 
							fileId=fileFolderDao.getFileIdByPath(params.get("category").toString(), params.get("path").toString() ,ConditionUtils.getFileComponent(updatedFullPath, "name"), type , params.get("copyMoveTo").toString());
						} else {
							newBean.setName(ConditionUtils
									.getFileComponent(updatedFullPath, "name"));
							
							newBean.setType(sourceFile.getType().equals("stash") ? "stash"
									:sourceFile.getType().equals("gbr") ? "gbr" :
									ConditionUtils
											.getFileComponent(updatedFullPath, "type"));
							fileId = fileFolderDao.addFile(newBean,
									tenantName, database);
						}
						if (fileId > 0) {
							
							try {
								// updatedFullPath becomes the new row's own path, used for the
								// dashboard rewrite below.
								updatedFullPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + database
										+ fileFolderDao.getAbsoluteFilePath(fileId);
								// stash and gbr entries are directories: copy every file, renaming the main and metadata files
								if (sourceFile.getType().equals("stash")) {
									Path sourceDir = Paths.get(fullPath);
									// Stash and gbr copies go to "<destination>/<name>", so the
									// request needs "name"; isChildOf refuses a name that leaves
									// the destination.
									Path destDir = Paths.get(destPath + "/" + params.get("name").toString());
									if (!isChildOf(Paths.get(destPath), destDir)) {
										throw new IOException("Destination is outside target directory: " + destDir);
									}

									// Files.walk lists a directory before its contents, and
									// Files.copy of a directory creates an empty directory, so
									// each target folder exists before its files are copied.
									Files.walk(Paths.get(fullPath)).forEach(source -> {
										try {
											Path fileNewPath = destDir.resolve(sourceDir.relativize(source));

											// The main .gds file and the .metadata file are
											// renamed to the new name; other files keep theirs.
											if (source.toString().endsWith(".gds")) {
												fileNewPath = fileNewPath
														.resolveSibling(params.get("name").toString() + ".gds");
											}
											if (source.toString().endsWith(".metadata")) {
												fileNewPath = fileNewPath.resolveSibling(
														params.get("name").toString() + ".metadata");
											}
											Files.copy(source, fileNewPath,
													StandardCopyOption.REPLACE_EXISTING);
										} catch (IOException e) {
											AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(), e);
										}
									});
								} else if (sourceFile.getType().equals("gbr")) {
									Path sourceDir = Paths.get(fullPath);
									Path destDir = Paths.get(destPath + "/" + params.get("name").toString());
									if (!isChildOf(Paths.get(destPath), destDir)) {
										throw new IOException("Destination is outside target directory: " + destDir);
									}

									Files.walk(Paths.get(fullPath)).forEach(source -> {
										try {
											Path fileNewPath = destDir.resolve(sourceDir.relativize(source));

											if (source.toString().endsWith(".br")) {
												fileNewPath = fileNewPath
														.resolveSibling(params.get("name").toString() + ".br");
											}
											if (source.toString().endsWith(".metadata")) {
												fileNewPath = fileNewPath.resolveSibling(
														params.get("name").toString() + ".metadata");
											}
											Files.copy(source, fileNewPath,
													StandardCopyOption.REPLACE_EXISTING);
										} catch (IOException e) {
											AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(), e);
										}
									});
								} else{
									// Plain files are copied under the target name, overwriting
									// any file already there.
									Files.copy(Paths.get(fullPath),
											Paths.get(destPath).resolve(
													Paths.get(updatedFullPath).getFileName()),
											StandardCopyOption.REPLACE_EXISTING);
								}
								copiedFiles.add(ids.get(i));
								AppLogger.logUserAction(userId,
										AppConfig.USER_LOGS_MSG.getProperty(
												"requestcopyfile").toString(), tenantName,
										database, "FILE",
										String.valueOf(ids.get(i)));
								AppLogger.audit(String.valueOf(fileId),
										"FILE",
										AppLogger.AuditAction.COPY, userId, "Files created usig copy to new Path",
										fullPath, destPath + Paths
										.get(updatedFullPath).getFileName()
										.toString(), tenantName, database);
								AppLogger.audit(String.valueOf(ids.get(i)),
										"FILE",
										AppLogger.AuditAction.COPY, userId, "Files copied to new Path",
										fullPath, destPath + Paths
										.get(updatedFullPath).getFileName()
										.toString(), tenantName, database);
							} catch (IOException e) {
								AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(), e);
								// A failed copy removes the new row and sets fileId to 0, so no
								// privileges are attached.
								fileFolderDao.deleteFile(fileId);
								fileId = 0;
							}
							// When a dashboard's name changed, its stored
							// dashboardproperties.dashboardname is updated to match.
							if(fileId > 0 && "DASHBOARD".equals(category) && "dash".equals(newBean.getType()) && !(ConditionUtils
											.getFileComponent(fullPath, "name").equals(newBean.getName()))) {
								try {
									JSONObject json=new JSONObject(new String(
											Files.readAllBytes(Paths.get(updatedFullPath)), "UTF-8"));
									if(json.has("dashboardproperties") && json.getJSONObject("dashboardproperties").has("dashboardname")) {
										json.getJSONObject("dashboardproperties").put("dashboardname", newBean.getName());
										Files.write(Paths.get(updatedFullPath),
								                json.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
								                StandardOpenOption.TRUNCATE_EXISTING);
									}
								}catch (Exception e) {
									AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(), e);
								}
							}
						} else {
							AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,this,"Unable to add file entry in db:"+newBean,null);
						}
					}
					
					if(fileId > 0) {
						// With "true", the source's privileges are read and re-pointed at the
						// copy; otherwise the supplied list from above is used.
						if("true".equals(params.get("copyPrivilegesAndVisibility").toString())) {
							privilegeBeans=fileFolderDao.getFilePrivileges(ids.get(i));
						}
						if(privilegeBeans != null ) {
							// The same beans are reused per item, so fileId is reset before each
							// insert.
							for (PrivilegeBean privilegeBean : privilegeBeans) {
								privilegeBean.setFileId(fileId);
							}
							fileFolderDao.addFilePrivileges(privilegeBeans);
						}
					}
				}

			}
			
		}
		
		// Copies made inside folders by copyDirectory are also listed here.
		response.put("successfullyCopiedFiles",copiedFiles);
		// ids is the caller's list and ends holding the ids that were not copied.
		ids.removeAll(copiedFiles);
		response.put("failedFiles",ids);
		return response;
	}

	/**
	 * True when candidate's normalized parent equals parent: for "/d", "/d/x" passes while
	 * "/d/x/y" and "/d/../x" fail. A null parent fails.
	 */
	private static boolean isChildOf(Path parent, Path candidate) {
		Path normalized = candidate.toAbsolutePath().normalize();
		return parent != null && parent.toAbsolutePath().normalize().equals(normalized.getParent());
	}

	/**
	 * copies file from source path to destination path
	 */
	public Map<String, Object> copyFileFolder(Map<String, Object> fileDetails, String userName, String roles,String dbName,String tenantId) {

		Map<String, Object> responseMap = new HashMap<String, Object>();
		// Without a category every id is reported as unprivileged.
		if (fileDetails.containsKey("category")) {
			// Copying needs modify privilege in the request's category.
			int hasModifyAccess = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY,
					fileDetails.get("category").toString());
			
			if(hasModifyAccess ==1) {
				/**
				 * files whose names already exist in the destination path are reported and left out of the copy
				 */
				FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId);
				List<Integer> allIds = (List<Integer>) fileDetails.get("ids");
				// Clashes in the destination are removed unless a single item is being renamed;
				// allIds is the caller's list and is changed in place.
				if(allIds.size()>1 || (allIds.size()==1 && "false".equals(fileDetails.get("renameFlag").toString()))) {
					fileDetails.put("userName", userName);
					if(roles!=null) {
						fileDetails.put("roles", Arrays.asList(roles.split(",")));
					}else {
						fileDetails.put("roles", null);
					}
					List<?> files= fileFolderDAO.getAlreadyExistFile(fileDetails);
					responseMap.put("allreadyExistsFiles", files);
					allIds.removeAll(files);
				}
				if(allIds!=null && !allIds.isEmpty()) {
					String category = fileDetails.get("category").toString();
					// Copies go into the requesting user's own tree, or the tenant's RESOURCES
					// folder.
					String categoryFolder = "RESOURCES".equals(category)
							? AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantId
								+ AppConfig.getCategory(category)
							: AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantId + "/" + userName
								+ AppConfig.getCategory(category);
					String destFilePath = categoryFolder + fileDetails.get("path").toString();

					List<Integer> successFiles = new ArrayList<Integer>();
					// The destination must lie inside the category folder, a given name must keep
					// the target inside the destination, and the destination must be a directory.
					if (isInsideFolder(categoryFolder, destFilePath)
							&& (fileDetails.get("name") == null
								|| isInsideFolder(destFilePath, destFilePath + "/" + fileDetails.get("name").toString()))
							&& Paths.get(destFilePath).toFile().isDirectory()) {
						List<String> srcPaths = fileFolderDAO.getAbsoluteFilePaths(allIds);
						List<PrivilegeBean> privilegeBeanList = null;
						FileBean fileBean2 = null;
						int destVisibilityId = 0;
						// Supplied privileges are built once when source privileges are not
						// copied.
						if(!"RESOURCES".equals(category) && "false".equals(fileDetails.get("copyPrivilegesAndVisibility").toString()) 
								&& fileDetails.get("privileges")!=null && !((List<Map>)fileDetails.get("privileges")).isEmpty()) {
							privilegeBeanList = new ArrayList<PrivilegeBean>();
							for(Map map : (List<Map>)fileDetails.get("privileges") ) {
								privilegeBeanList.add(new PrivilegeBean(map.get("privilegeType").toString(),map.get("user_roleName").toString(),map.get("privilegeValue").toString(),
										map.containsKey("canedit") ? Integer.parseInt(map.get("canedit").toString()):0));
							}
							
						}
						for (int i= 0;i<srcPaths.size();i++) {
							
							String srcFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantId + srcPaths.get(i);
									
									if (Paths.get(srcFilePath).toFile().exists()) {
										String destinationFilePath;
										// A rename needs a single id, renameFlag "true" and a
										// non-blank name; "sales.x" with "q1" gives "q1.x".
										if(allIds.size() == 1 && "true".equals(fileDetails.get("renameFlag").toString())
												&& StringUtils.isNotBlank((String)fileDetails.get("name"))) {
											int fileNameStartIndex = srcFilePath.lastIndexOf(Paths.get(srcFilePath).getFileName().toString());
											int fileNameEndIndex = Files.isDirectory(Paths.get(srcFilePath))
													? srcFilePath.length() 
													: srcFilePath.lastIndexOf(".");
											StringBuilder builder = new StringBuilder(srcFilePath);
											destinationFilePath = builder.replace(fileNameStartIndex, fileNameEndIndex,
													fileDetails.get("name").toString()).toString();
											AppLogger.logUserAction(userName,"File "+srcFilePath+" renamed to "+destinationFilePath,
													dbName,tenantId,null,allIds.toString());
										} else {
											destinationFilePath = srcFilePath;
										}
										//build the record for the application db
										FileBean fileBean = new FileBean(null, null, 
												fileDetails.get("path").toString(), null, fileDetails.get("category").toString(), 
												userName, null,
												userName, Calendar.getInstance().getTime(),
												Calendar.getInstance().getTime(), userName);

										// RESOURCES copies are public with no root folder.
										if("RESOURCES".equals(category)) {
											fileBean.setVisibilityType("PUB");
											fileBean.setRootFolder(null);
											fileBean2 = fileFolderDAO.getFileById(allIds.get(i),"SYSTEM");
										}else {
											fileBean2 = fileFolderDAO.getFileById(allIds.get(i),"SYSTEM");
											// Without copying, the supplied visibility or "PVT" is
											// used, and private copies are rooted at "/" plus
											// userName.
											if("false".equals(fileDetails.get("copyPrivilegesAndVisibility").toString())){
												if(fileDetails.get("visibilityType")!=null && !fileDetails.get("visibilityType").toString().isEmpty()) {
													fileBean.setVisibilityType(fileDetails.get("visibilityType").toString());
												}else {
													fileBean.setVisibilityType("PVT");
												}
												if ("INT".equals(fileBean.getVisibilityType()) || "PUB".equals(fileBean.getVisibilityType())) {
													fileBean.setRootFolder(null);
												} else {
													fileBean.setRootFolder("/" + userName);
												}
											}else {
												// With copying, visibility and root folder are taken
												// from the source unchanged.
												fileBean.setVisibilityType(fileBean2.getVisibilityType());
												fileBean.setRootFolder(fileBean2.getRootFolder());
											}
										}

										// Each copy starts as version 1, default, visible,
										// archivable and purgeable.
										fileBean.setVersionNo(1);
										fileBean.setIsDefault(1);
										fileBean.setVisible(1);
										fileBean.setIsArchivable(1);
										fileBean.setIsArchived(0);
										fileBean.setIsPurgeable(1);
										fileBean.setIsPurged(0);
										int id;
										// Plain folders get a "folder" row and their contents are
										// copied by ConditionUtils.copyDirectory.
										if(Files.isDirectory(Paths.get(srcFilePath)) && !fileBean2.getType().equals("stash") && !fileBean2.getType().equals("gbr") ) {
											//copy a folder
											fileBean.setName(Paths.get(destinationFilePath).getFileName().toString());
											fileBean.setType("folder");
											id = fileFolderDAO.addFile(fileBean,dbName,tenantId);
											if (id > 0) {
												// The folder copy never replaces existing items.
												ConditionUtils.copyDirectory(destinationFilePath,
														fileDetails.get("path").toString(),
														fileDetails.get("category").toString(), 
														allIds.get(i), userName, successFiles,
														fileDetails.get("copyPrivilegesAndVisibility").toString(),
														privilegeBeanList,
														fileDetails.get("visibilityType").toString(),
														false,dbName,tenantId);
												successFiles.add(allIds.get(i));
												AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.COPY, userName, "Folder created usig copy to new Path", 
														AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+srcPaths.get(i), destFilePath+Paths.get(destinationFilePath).getFileName().toString(),
														dbName,tenantId);
												AppLogger.audit(String.valueOf(allIds.get(i)), "FILE", AppLogger.AuditAction.COPY, userName, "Folder copied to new Path", 
														AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+srcPaths.get(i), destFilePath+Paths.get(destinationFilePath).getFileName().toString(),
														dbName,tenantId);
											}else {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, this, "Unable to add file entry in db:"+fileBean, null);
											}
										}else {
											//copy a file
											fileBean.setName(ConditionUtils.getFileComponent(destinationFilePath, "name"));
											// stash and gbr keep their type; other files take the
											// type from the target file name.
											fileBean.setType(fileBean2.getType().equals("stash") ? "stash" : (fileBean2.getType().equals("gbr") ? "gbr" : ConditionUtils.getFileComponent(destinationFilePath, "type")));
											id = fileFolderDAO.addFile(fileBean,dbName,tenantId);
											if (id > 0) {
												//copy the file at the destination path
												try {
													// destinationFilePath becomes the new row's
													// repository path for the dashboard rewrite below.
													destinationFilePath=AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+fileFolderDAO.getAbsoluteFilePath(id);
													if(fileBean2.getType().equals("stash")){
														Path src = Paths.get(srcFilePath);
														// Stash and gbr groups are copied to
														// "<destination>/<name>", so the request needs
														// "name".
														Path dest = Paths.get(destFilePath+"/"+fileDetails.get("name").toString());
														// The directory is walked and each file copied, with
														// .gds and .metadata renamed to the new name.
														Files.walk(Paths.get(srcFilePath)).forEach(f->{
															try {
																Path d = (dest.resolve(src.relativize(f)));
																if(f.toString().endsWith(".gds")) {
																	d = d.resolveSibling(fileDetails.get("name").toString()+".gds");
																}
																if(f.toString().endsWith(".metadata")) {
																	d = d.resolveSibling(fileDetails.get("name").toString()+".metadata");
																}
																Files.copy(f,d,StandardCopyOption.REPLACE_EXISTING );
															} catch (IOException err) {
																AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, err.getMessage(),err);
															}
														});
													}else if(fileBean2.getType().equals("gbr")){
														Path src = Paths.get(srcFilePath);
														Path dest = Paths.get(destFilePath+"/"+fileDetails.get("name").toString());
														// gbr groups are copied the same way, renaming .br
														// and .metadata files.
														Files.walk(Paths.get(srcFilePath)).forEach(f->{
															try {
																Path d = (dest.resolve(src.relativize(f)));
																if(f.toString().endsWith(".br")) {
																	d = d.resolveSibling(fileDetails.get("name").toString()+".br");
																}
																if(f.toString().endsWith(".metadata")) {
																	d = d.resolveSibling(fileDetails.get("name").toString()+".metadata");
																}
																Files.copy(f,d,StandardCopyOption.REPLACE_EXISTING );
															} catch (IOException err) {
																AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, err.getMessage(),err);
															}
														});
													}else {
														// Plain files are copied under the target name,
														// overwriting an existing file.
														Files.copy(Paths.get(srcFilePath),Paths.get(destFilePath).resolve(Paths.get(destinationFilePath).getFileName()),StandardCopyOption.REPLACE_EXISTING);
													}
													successFiles.add(allIds.get(i));
													AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestcopyfile").toString(),
															dbName,tenantId,"FILE",String.valueOf(allIds.get(i)));
													AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.COPY, userName, "Files created usig copy to new Path", 
															AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+srcPaths.get(i), destFilePath+Paths.get(destinationFilePath).getFileName().toString(),
															dbName,tenantId);
													AppLogger.audit(String.valueOf(allIds.get(i)), "FILE", AppLogger.AuditAction.COPY, userName, "Files copied to new Path", 
															AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+srcPaths.get(i), destFilePath+Paths.get(destinationFilePath).getFileName().toString(),
															dbName,tenantId);
												} catch (IOException e) {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(),e);
													//delete the db record
													fileFolderDAO.deleteFile(id);
													id=0;
												}
												// for dashboard copy, set the new dashboard name in the
												// copied dashboard's metadata
												if (id > 0 && "DASHBOARD".equals(category)
														&& "dash".equals(fileBean.getType()) && !ConditionUtils
														.getFileComponent(srcFilePath, "name").equals(fileBean.getName())) {
													try {
														String data = new String(Files.readAllBytes(
																Paths.get(destinationFilePath)),
																"UTF-8");
														JSONObject jsonObject = new JSONObject(data);
														if (jsonObject.has("dashboardproperties") && jsonObject
																.getJSONObject("dashboardproperties").has("dashboardname")) 
														{
															jsonObject.getJSONObject("dashboardproperties").put("dashboardname",fileBean.getName());
															Files.write(
																	Paths.get(destinationFilePath),
																	jsonObject.toString().getBytes("utf-8"),
																	StandardOpenOption.CREATE,
																	StandardOpenOption.TRUNCATE_EXISTING);
														
														}
													} catch (Exception e) {
														AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(),e);
													}
												}
												
											}else {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, this, "Unable to add file entry in db:"+fileBean, null);
											}
										}
										//add the privileges
										if(id>0) {
											// With "true", the source's privileges are read and
											// moved onto the copy; otherwise the supplied list is
											// used.
											if("true".equals(fileDetails.get("copyPrivilegesAndVisibility").toString())) {
												privilegeBeanList = fileFolderDAO.getFilePrivileges(allIds.get(i));
											}
											if(privilegeBeanList!=null) {
												// Shared beans get this copy's id before each
												// insert.
												for(PrivilegeBean bean : privilegeBeanList) {
													bean.setFileId(id);
												}
												fileFolderDAO.addFilePrivileges(privilegeBeanList);
											}
										}
									}else {
										// Missing source files are only logged and end in
										// failedFiles.
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in repository:path="+srcFilePath, null);
									}
								

						}
					}else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Destination path directory doesn't exist or isn't directory in repository:path="+destFilePath, null);
					}
					// Ids copied inside folders by copyDirectory are included.
					responseMap.put("successfullyCopiedFiles", successFiles);//contains the id's of files which are copied into destination location
					allIds.removeAll(successFiles);
					// allIds is the caller's list; after removeAll it holds only the ids that were
					// not copied.
					responseMap.put("failedFiles", allIds);//contains the id's of files which are not being copied into destination location
				}
			}else
				responseMap.put("unPrivilleged",fileDetails.get("ids"));
		} else {
			responseMap.put("unPrivilleged",fileDetails.get("ids"));
		}
		return responseMap;
	}

	/**
	 * Not strict: a path equal to the base counts as inside. For "/repo/t1", "/repo/t1/a/../b"
	 * passes and "/repo/t1/../t2" fails.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) {
		Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * returns JasperReport parameter details by file id
	 */
	public List<Map<String, Object>> getJasperParameters(int fileId, String userName,String dbName,String tenantId) {
		
		// Logs the request, then delegates to JasperReportUtil, which reads the parameters by file
		// id.
		AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestjasperparam").toString(),
				dbName,tenantId,"REPORTS",String.valueOf(fileId));
		
		return JasperReportUtil.getJasperParameters(fileId, dbName,tenantId);
	}
	
	/**
	 * returns pentaho report parameter details by file id 
	 */
	public List<Map<String, Object>> getPentahoParameters(int fileId, String userName,String dbName,String tenantId){
		AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestpentahoparam").toString(),
				dbName,tenantId,"REPORTS",String.valueOf(fileId));
		// Logs the request and delegates to PentahoReportUtil by file id.
		return PentahoReportUtil.getPentahoParameters(fileId, dbName, tenantId);
	}
	/**
	 * Get the report design parameter details by file id
	 */
	public Map<String, Object> getReportDesignParameters(int fileId,String userName,String dbName,String tenantId,String moduleName){
		try {
			// moduleName only decides whether the request is logged, and it must be non-null.
			if(moduleName.equalsIgnoreCase("REPORTS")) {
				AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("reportparameters").toString(),dbName,tenantId,"REPORTS",String.valueOf(fileId));
			}
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			// A blank path means no row exists for fileId.
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
                 Map<String, Object> jsonMap = new HashMap<String, Object>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					// The design is opened with BirtReportRunner and its parameter details are
					// returned under "parameters".
					List<Map<String, Object>> parameters = birtReportRunner.getParameterDetails(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					jsonMap.put("parameters", parameters);
					return jsonMap;
				}else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report design",e);
		}
		// Null covers a missing row, a missing file and any exception.
		return null;
	}
    
	
	public Map<String, Object> getReportDesignParametersView(int fileId,String userName,String dbName,String tenantId,String moduleName){
		try {
			// Same flow as getReportDesignParameters; moduleName must be non-null.
			if(moduleName.equalsIgnoreCase("REPORTS")) {
				AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("reportparameters").toString(),dbName,tenantId,"REPORTS",String.valueOf(fileId));
			}
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
					Map<String, Object> jsonMap = new HashMap<String, Object>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					// Here the parameters come back as one string built by buildParameterForm.
					String parameters = birtReportRunner.buildParameterForm(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					jsonMap.put("parameters", parameters);
					return jsonMap;
				}else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public List<String> getReportDesignParametersName(int fileId,String userName,String dbName,String tenantId){
		try {
			// Same lookup as the other design readers, without logging.
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
					List<String> parametersLabel = new ArrayList<String>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					// Returns the parameter labels from the opened design.
					return birtReportRunner.getParameterLabels(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
				}else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public List<String> getReportMasterPages(int fileId,String userName,String dbName,String tenantId){
		try {
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
                    List<String> parametersLabel = null;
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					// Returns the design's master page names.
					return birtReportRunner.getMasterPageNames(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
				}else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public Map<String,Object> getCascadingParameters(Map<String,Object> bodyContent,String userName,String dbName,String tenantId){
		try {
			// "fileId" in the request body names the design to open.
			if(bodyContent.get("fileId") !=null) {
				String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(Integer.valueOf(bodyContent.get("fileId").toString()));
				if(StringUtils.isBlank(absoluteFilePath)) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id="+bodyContent.get("fileId"), null);
				}else {
					if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
						BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
						// The whole body is passed to getCascadeOptions, which reads the cascade
						// selection from it.
						return birtReportRunner.getCascadeOptions(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath), bodyContent);
					}else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
					}
				}
			}else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "CascadingParameter:File id found in the request body", null);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report design",e);
		}
		// Null covers a missing fileId, row or file and any exception.
		return null;
	}

	

	
	public String updateDependentArtifacts(String owner,int fileId,String type,String rtype,String username) {
		try {
			// rtype and username are the DAO keys; username is also the tenant folder in the file
			// path.
			AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("updateartifacts").toString(),rtype,username,type,String.valueOf(fileId));
			// Returns "-4" without modify privilege in the DASHBOARD area.
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, "DASHBOARD")!=1)
				return "-4";
			// "-2" when owner does not own fileId.
			List Physicalfile=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getFilesForOwner(Arrays.asList(fileId),owner);
			if(Physicalfile==null || Physicalfile.isEmpty())
				return "-2";
			// The full path joins the repository root, the tenant folder and the stored relative
			// path.
			String filer=AppConfig.REPOSITORYLOCATION_PATH+"/"+username+DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(fileId);
			if(Paths.get(filer).toFile().exists()) {
				// ConditionUtils.modifyContent rewrites the file's content in "UPLOAD" mode for
				// the given type and owner.
				String content=ConditionUtils.modifyContent(new String(Files.readAllBytes(Paths.get(filer))),type,owner,"UPLOAD",null,Paths.get(filer).getFileName().toString(),rtype,username);
				// Blank content gives "-1"; content starting with "missing" or "invalid" is a
				// message returned unchanged; anything else overwrites the file.
				if(StringUtils.isNotBlank(content))
					if(StringUtils.startsWithAny(content, new String[] {"missing","invalid"}))
						return content;
					else {
						Files.write(Paths.get(filer), content.getBytes("utf-8"), StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
						AppLogger.audit(String.valueOf(fileId),"FILE",AppLogger.AuditAction.UPDATE,owner,"File updated",null,null,rtype,username);
					}
				else
					return "-1";
			} else {
				AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in Repository: path="+filer,null);
				return "-3";
			}
			// The file id as a string means the file was rewritten and audited.
			return String.valueOf(fileId);
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,ex.getMessage(),ex);
		}
		// "-1" also covers any exception.
		return "-1";
	}
	
	public Map<String, Object> getFileProperties(String owner,int fileId,String rtype,String username) {
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("getproperties").toString(),rtype,username,"FILE",String.valueOf(fileId));		
		// The relative path is joined under username, which serves as the tenant folder.
		String filer=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(fileId);
		if(StringUtils.isNotBlank(filer)) {
			if(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer).toFile().exists()) {
				try {
				// Basic attributes are read in one call; times are returned through their toString
				// form, and size is in bytes.
				BasicFileAttributes b=Files.readAttributes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer), BasicFileAttributes.class);
				Map<String,Object> map=new HashMap<>();
				map.put("creationTime", b.creationTime().toString());
				map.put("lastAccessTime", b.lastAccessTime().toString());
				map.put("lastModifiedTime", b.lastModifiedTime().toString());
				map.put("isDirectory", b.isDirectory());
				map.put("isOther", b.isOther());
				map.put("isRegularFile", b.isRegularFile());
				map.put("isSymbolicLink", b.isSymbolicLink());
				map.put("size", b.size());
				return map;
				} catch (Exception ex) {
					AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,ex.getMessage(),ex);
				}
			}
			else
				AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in Repository: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer,null);				
		}
		// Null covers a blank path, a missing file or a failed read.
		return null;
	}

	public List<Map<String,Object>> getLovMapById(int fileId,String owner,String rtype,String username,String type) {
		// Only DATASETS requests are logged; type must be non-null.
		if(type.equalsIgnoreCase("DATASETS"))
			AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("getlovmap").toString(),rtype,username,"DATASETS",String.valueOf(fileId));
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getLovRowMapById(fileId,owner);
	}
	
	public int deleteLovMapRow(Map<String,Object> map,String owner,String rtype,String username) {
		// "ids" is required; the log records the list as text.
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("deletelovmap").toString(),rtype,username,"DATASETS",map.get("ids").toString());
		// Deletes only rows that belong to owner, as filtered by the DAO.
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).deleteLovRowMap((List)map.get("ids"),owner);
	}

	public int generateEmbedLink(Map<String, Object> map) {
		return 0;
	}
	
	public String generateEbLink(Map<String, Object> linker,String owner,String rtype,String username) {
		try {
		EmbedBean b=new EmbedBean();
		// keyinfo is the encrypted form of owner + "::" + the current time as "dd/MM/yyyy
		// HH:mm:ss".
		linker.put("keyinfo", new AsymmetricCryptography().encryptEmbedUrlKey(linker.get("owner").toString()+"::"+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));
		// "validity" is required; "infinite" means no expiry, so the key is removed before
		// populate and the bean keeps its default.
		if(!linker.get("validity").toString().equals("infinite")) {
			String[] patterns = {"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd","HH:mm:ss","yyyy-MM-dd HH:mm:ss z","yyyy-MM-dd z","HH:mm:ss z"};
			DateConverter converter=new DateConverter();
			converter.setPatterns(patterns);
			// ConvertUtils.register is global, so these date patterns then apply to every
			// BeanUtils conversion to Date in the same class loader.
			ConvertUtils.register(converter,Date.class);
			// populate copies every map key that matches a bean property.
			BeanUtils.populate(b, linker);
			// validity is parsed again with ConditionUtils.parseDateInTimeZone, replacing whatever
			// populate set.
			b.setValidity(ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss",username,linker.get("validity").toString()));
		} else {
			linker.remove("validity");
			BeanUtils.populate(b, linker);
		}
		// The key is returned only when the embed row was stored; null otherwise.
		if(DaoFactory.getEmbedDao(AppConfig.DATABASE,owner,rtype).insertEmbed(b,owner,rtype)>0)
			return b.getKeyinfo();
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,ex.getMessage(),ex);
		}
		return null;
	}
	
	public Map<String, Object> getEbLink(String owner,String rtype,String username,String bid) {
			// Looks up the embed by its key for owner.
			return DaoFactory.getEmbedDao(AppConfig.DATABASE,rtype,username).findEmbedMapByKey(owner, bid);
	}

	public int updateEbLink(Map<String, Object> linker,String owner,String rtype,String username) {
		// Updates the embed row from linker and returns the DAO's count.
		return DaoFactory.getEmbedDao(AppConfig.DATABASE,owner,rtype).updateEmbed(linker,owner,rtype,username);
	}

	public int uploadBaseImage(List<Map<String,Object>> json,String owner,String rtype,String username) {
		// Each map needs "src" (Base64 image bytes), "fileType" (an ImageIO format name such as
		// "png") and "fileName".
		List<Map<String,Object>> rt=json.stream().map(m -> {
			try {
				m.get("src").toString();
				ByteArrayInputStream bis=new ByteArrayInputStream(Base64.decodeBase64(m.get("src").toString()));
				// ImageIO.read returns null for data it cannot decode, and writing a null image
				// then throws, which marks the item as failed.
				BufferedImage bImage=ImageIO.read(bis);
				bis.close();
				// Annotation images go under images/<username>/__annotation, created on first use.
				File dst=new File(AppConfig.REPOSITORYLOCATION_PATH+"/images/"+username+"/__annotation");
				if(!dst.exists())
					dst.mkdirs();
				// resolveWithin refuses a file name that would leave that folder.
				ImageIO.write(bImage, m.get("fileType").toString(), resolveWithin(dst, m.get("fileName").toString()+"."+m.get("fileType").toString()));
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(),e);
				return null;
			}
			return m;
		}).collect(Collectors.toList());
		// Returns -1 when any image failed; images written before the failure stay on disk.
		if(rt!=null && !rt.contains(null))
			return 1;
		return -1;
	}

	public int uploadProfilePic(Map<String,Object> m,String owner,String rtype,String username) {
		try {
			m.get("src").toString();
			ByteArrayInputStream bis=new ByteArrayInputStream(Base64.decodeBase64(m.get("src").toString()));
			BufferedImage bImage=ImageIO.read(bis);
			bis.close();
			// Profile pictures go under images/<username>/__<owner> and are named after owner.
			File dst=new File(AppConfig.REPOSITORYLOCATION_PATH+"/images/"+username+"/__"+owner);
			if(!dst.exists())
				dst.mkdirs();
			ImageIO.write(bImage,m.get("fileType").toString(), resolveWithin(dst, owner+"."+m.get("fileType").toString()));
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,e.getMessage(),e);
			return 0;
		}
		// 1 means written; 0 covers bad data, an unsupported format or a refused name.
		return 1;
	}

	/**
	 * The canonical target must begin with the folder's canonical path plus a separator, so
	 * "../x.png" and any name resolving to the folder itself are refused.
	 */
	private static File resolveWithin(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name: " + name);
		return target;
	}

	public Map<String,Object> getIpybn(int dashboardId,String owner,String rtype,String username) {
		try {
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("dashboard").toString(),rtype,username,"DASHBOARD",String.valueOf(dashboardId));
		// Null when the user has no access to the dashboard.
		if(!ConditionUtils.isArtifactLinked(dashboardId, dashboardId, owner, rtype,username))
			return null;
		String filer=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(dashboardId);
		if(StringUtils.isNotBlank(filer)) {
			// The relative path is joined under username as the tenant folder.
			String fpath=AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer;
			// The file is JSON read whole into a map.
			if(Paths.get(fpath).toFile().exists())
					return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(fpath)),new TypeReference<Map<String,Object>>(){});
			else {
				AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"File not found in Repository: path="+fpath,null);
			}
		}
		}
		catch(IOException e) {
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"",e);
		}
		return null;
	}
	
	public int updateSessionExt() {
		return 1;
	}

	public int sendEmail(Map<String, Object> m,String owner,String rtype,String username) {
		try {
		MailSender ms=new MailSender();
		// "attachment" is required; a non-empty list returns 0 without sending.
		if(!((List)m.get("attachment")).isEmpty())
		{
			return 0;
		} else {
			// subject, content and the to, cc and bcc lists are required.
			ms.sendMail(m.get("subject").toString(), m.get("content").toString(), (List)m.get("to"),(List)m.get("cc"),(List)m.get("bcc"));
		}
		return 1;
		} catch (UnsupportedEncodingException | MessagingException ue) {
			// Only encoding and messaging failures are caught; other exceptions reach the caller.
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,FileFolderService.class,"",ue);
		}
		return 0;
	}

	public List<Map<String, Object>> getPrivilegebyId(String uid, String id, String type,String ltxn,String rtype,String username) {
		// Returns the widget privileges for id and type as seen by uid.
		return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).findWidgetPrivileges(id, type, uid);
	}
	
	public int savePrivilege(List<Map<String, Object>> maps,String owner,String rtype,String username) {
		return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).updateWidgetMaps(maps);
	}

	public int[] updatePrivilegeById(List<WidgetPrivilegeBean> list,String owner, String rtype, String username) {
		// An empty list returns null without touching any privileges.
		if (list.size() > 0) {
			// Every bean is taken to belong to the first bean's dashboard and widget, whose
			// privileges are cleared.
			WidgetPrivilegeBean bean = list.get(0);
			// clear the widget's existing privileges before inserting the new ones
			DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).deleteWidgetPrivileges(bean.getDashboard_id(), bean.getWidget_id());
			// Returns the DAO's per-row insert results.
			return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).saveWidgetPrivileges(list);
		}
		return null;
	}

	public Map<String, Object> getExportColumns(int fileId, String user, String schemaName, String accountId) {
		IReportDocument reportDocument = null;

		try {
			// Fetch path from the DB for the provided file ID
			String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
					.getAbsoluteFilePath(fileId);

			// A blank path means no row exists for fileId.
			if (StringUtils.isBlank(path)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + fileId, null);
				return null;
			}
			// Check the existence of the file path by joining root Path, tenant path and DB
			// Path
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}

			ReportRenderer reportRenderer = new ReportRenderer(schemaName, accountId);
			// The report document is opened at the full path and closed in finally on every path.
			reportDocument = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
			Map<String, Object> columnsMap = new HashMap<>();
			// The result set options are returned under "columns".
			columnsMap.put("columns", reportRenderer.getResultSetOptions(reportDocument));
			return columnsMap;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report document",e);
			return null;
		} finally {
			if (reportDocument != null)
				reportDocument.close();
		}
	}

	public Map<String, Object> getExportColumnsNew(int fileId, String user, String schemaName, String accountId) {
		IReportDocument reportDocument = null;

		try {
			// Fetch path from the DB for the provided file ID
			String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
					.getAbsoluteFilePath(fileId);

			if (StringUtils.isBlank(path)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + fileId, null);
				return null;
			}
			// Check the existence of the file path by joining root Path, tenant path and DB
			// Path
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}

			ReportRenderer reportRenderer = new ReportRenderer(schemaName, accountId);
			reportDocument = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
			// Returns the renderer's result set map as it is, not wrapped under a key.
			return reportRenderer.getResultSetMap(reportDocument);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Error while opening report document",e);
			return null;
		} finally {
			if (reportDocument != null)
				reportDocument.close();
		}
	}

	public Map<String, Object> getFileData(int fileId, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		// Null when the user has no access.
		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;

		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
				.getAbsoluteFilePath(fileId);

		if (StringUtils.isBlank(path)) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		// ConditionUtils reads the file into a map.
		return ConditionUtils.readFileAsMap(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
	}

	public Map<String, Object> getGroupReportFileData(int fileId, String user, String schemaName, String accountId) {
		try {
		
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;
		// The row is read as "SYSTEM" to get the group's name.
		FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileById(fileId,
				"SYSTEM");
		String absolutePath  = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(fileId);
		// A group report is a directory whose data file is "<name>.br" inside it: "/reports/sales"
		// gives "/reports/sales/sales.br".
		String path =  absolutePath + "/" +file.getName() + ".br".toString();
		

		if (StringUtils.isBlank(path)) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		// The data file is JSON read into a map.
		return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path)),
				new TypeReference<Map<String, Object>>() {
				});

		} catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return null;
		}
		
	}
	
	public Map<String, Object> getGroupStashFileData(int fileId, String user, String schemaName, String accountId) {
		try {
		
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;
		
		 FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileById(fileId,
				"SYSTEM");
		 
		// A stash group's data file is "<name>.gds" inside its directory.
		String path  = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(fileId) + "/" +file.getName() + ".gds".toString();
			

		if (StringUtils.isBlank(path)) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		// Read as JSON into a map, like the group report data.
		return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path)),
				new TypeReference<Map<String, Object>>() {
				});

		} catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return null;
		}
		
	}


	public int createMerge(Map<String, Object> data, String user, String schemaName, String accountId) {
		int updateFlag = 0;

		try {
			AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("createmerge").toString(), schemaName,
					accountId, "MERGE", String.valueOf(data.get("id")));
			// Results: the id on success, -4 without MERGE modify privilege, -2 with no path, -3
			// when the file to update is missing, -5 without an id, -1 on an error.
			if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
					AppConfig.ACTION_MODIFY, "MERGE") != 1)
				return -4;

			// updateFlag must be an Integer when present.
			if (data.get("updateFlag") != null)
				updateFlag = (int) data.get("updateFlag");

			int id = 0;

			if (updateFlag == 0) {
				// The new merge is registered through the Spring bean "f" instead of this.
				FileFolderService obj = (FileFolderService) SpringContextHolder.getBean("f");
				// "name" and "filePath" are required; merges are private with type "merge".
				FileBean file = new FileBean(data.get("name").toString(), null, data.get("filePath").toString(),
						"merge", "MERGE", user, "PVT", user,
						Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), user);
				file.setIsArchivable(1);
				file.setIsPurgeable(1);
				id = obj.addFileNewVersion(file, user, schemaName, accountId);
			} else {
				// Updates need "id" as an Integer; its last-update time is touched before the file
				// is checked.
				id = (int) data.get("id");
				updateFileLastUpdate(id, schemaName, accountId);
			}

			if (id > 0) {
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.getAbsoluteFilePath(id);
				if (StringUtils.isBlank(path)) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File record not found in the application metadata:id=" + id, null);
					return -2;
				}
				// Only updates require the file to exist already.
				if (updateFlag == 1
						&& !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
					return -3;
				}

				// Only the "data" entry is written as the merge file.
				ConditionUtils.writeJsonFile((Map<String, Object>) data.get("data"),
						AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
				// The audit action and message tell an update apart from a create.
				AppLogger.audit(String.valueOf(id), "FILE", updateFlag == 1 ? AppLogger.AuditAction.UPDATE : AppLogger.AuditAction.CREATE , user, updateFlag == 1 ? "Merge Updated" : "Merge created", null, null, schemaName, accountId);

				return id;
			}
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);

			return -5;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public List<Map<String, Object>> getDeliveryFolders(String user, String schemaName, String accountId) {
		// Null when the delivery folder does not exist.
		if (Files.isDirectory(Paths.get(AppConfig.DELIVERY_PATH))) {
			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

			/*
			 * Fetching both the folder and its sub-folders using simpleFileVisitor; each
			 * folder is added to the list after it has been visited
			 */
			try {
				// Each directory is recorded after its contents are visited, so children come
				// before their parents in the list.
				Files.walkFileTree(Paths.get(AppConfig.DELIVERY_PATH), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult postVisitDirectory(Path d, IOException exc) {
						try {
							// Check whether path of the root directory and folder are same or not, if they
							// are not same then only fetch the details of the folder.
							if (!Files.isSameFile(Paths.get(AppConfig.DELIVERY_PATH), d)) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("name", d.getFileName().toString());
								// Normalize separators and make the parent path relative to the delivery root
								map.put("path",
										d.getParent().toString().replace("\\", "/")
												.substring(Paths.get(AppConfig.DELIVERY_PATH).toString()
														.replace("\\", "/").length())
												+ "/");
								map.put("type", "folder");
								list.add(map);
							}
						} catch (IOException e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
						}
						// Always continue
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			}
			// Folders found before a walk failure are still returned.
			return list;
		} else {

			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Directory not found in the application repository:path=" + AppConfig.DELIVERY_PATH, null);
			return null;
		}
	}

	public int markLibrariesVisible(Map<String, Object> data, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("markvisiblelibs").toString(), schemaName,
				accountId, "RESOURCES", String.valueOf(data.get("ids")));
		// Both library actions need modify privilege in the RESOURCES area; -1 otherwise, and 0
		// when no ids were sent.
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
				AppConfig.ACTION_MODIFY, "RESOURCES") == 1) {
			if (data.get("ids") != null)
				return DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.markVisibleLibraries((List) data.get("ids"));
			return 0;
		}

		return -1;
	}

	public int hideLibraries(Map<String, Object> data, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("markhidelibs").toString(), schemaName,
				accountId, "RESOURCES", String.valueOf(data.get("ids")));
		// Same rule as markLibrariesVisible: RESOURCES modify privilege, with 0 returned for
		// missing ids.
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
				AppConfig.ACTION_MODIFY, "RESOURCES") == 1) {
			if (data.get("ids") != null)
				return DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.hideLibsFromEditReports((List) data.get("ids"));

			return 0;
		}

		return -1;
	}

	public Map<String, Object> getCryptographic(Map<String, Object> data, String user, String accountId) {
		// Only "true" in any letter case encrypts; anything else, or a missing key, decrypts.
		boolean toEncrypt = data.containsKey("toEncrypt") ? Boolean.valueOf(data.get("toEncrypt").toString()) : false;
		Map<String, Object> result = new HashMap<>();

		try {
			// "query" is required and is processed with AesCipher and the configured key.
			if (toEncrypt)
				result.put("result", new AesCipher().encrypt(data.get("query").toString(), AppConfig.CryptoKey));
			else
				result.put("result", new AesCipher().decrypt(data.get("query").toString(), AppConfig.CryptoKey));
		} catch (Exception e) {
			// A failure returns an empty result string instead of an error.
			result.put("result", "");
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
		}

		return result;
	}

	public int addAuditEntry(AuditBean bean, String user, String accountId) {
		if (bean != null) {
			// The start time is set to now, overwriting any value the caller set.
			bean.setStartTime(Calendar.getInstance().getTime());
			return DaoFactory.getAuditDao(AppConfig.DATABASE, user, accountId).insert(bean);
		}
		// -1 means no bean was given.
		return -1;
	}

	public List<EmbedBean> getExtLinks(Map<String, Object> data, String user, String schemaName, String accountId) {
		try {
			// user and schemaName select the DAO; accountId is passed with the filter.
			return DaoFactory.getEmbedDao(AppConfig.DATABASE, user, schemaName).findEmbedsByFilter(data, accountId);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return null;
		}
	}

	public int deleteEmbededLink(Map<String, Object> data, String user, String schemaName, String accountId) {
		try {
			// Returns the DAO's delete count, or -1 on any exception.
			return DaoFactory.getEmbedDao(AppConfig.DATABASE, user, schemaName).deleteEmbeds(data, accountId);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public int addFlyReport(Map<String, Object> data, String user, String schemaName, String accountId) {
		int updateFlag = 0;

		// Results: the id on success, -4 without ADHOC modify privilege, -2 with no path, -3 when
		// the file to update is missing, -5 without an id, -1 on an error.
		try {
			// Check whether user has modify privilege on selected application or not
			if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
					AppConfig.ACTION_MODIFY, "ADHOC") != 1)
				return -4;

			// Check for record update(1)/record create(0)
			if (data.get("updateFlag") != null)
				updateFlag = (int) data.get("updateFlag");

			int id = 0;

			// "rofType" is required and becomes the file's type and extension.
			String fileExt = data.get("rofType").toString();// Reports On the Fly - UI selected type

			if (updateFlag == 0) {
				// Creating FileBean object to update the data in repository
				FileBean file = new FileBean(data.get("name").toString(),
						"", data.get("path").toString(), fileExt,
						"ADHOC", user, "PVT", user, Calendar.getInstance().getTime(),
						Calendar.getInstance().getTime(), user);
				file.setIsArchivable(1);
				file.setIsPurgeable(1);
				// New on-the-fly reports are private ADHOC files at the request's path.
				id = addFileNewVersion(file, user, schemaName, accountId);
				AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("addadhocrequest").toString(),
						schemaName, accountId, "ADHOC", String.valueOf(id));
			} else {
				// An update takes "id" as an Integer; otherwise the id is found by name at path
				// "/"; with neither, id is 0 and the method returns -5.
				id = data.get("id") != null ? (int) data.get("id")
						: data.get("name") != null ? DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileIdByPath("ADHOC", "/", data.get("name").toString(), fileExt, user) : 0;
				// The last-update time is touched before the id is checked.
				updateFileLastUpdate(id, schemaName, accountId);
				AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("updateadhocrequest").toString(),
						schemaName, accountId, "ADHOC", String.valueOf(id));
			}

			if (id > 0) {
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.getAbsoluteFilePath(id);
				if (StringUtils.isBlank(path)) {
					return -2;
				}
				// Only updates require the file to exist already.
				if (updateFlag == 1
						&& !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
					return -3;
				}
				// Writing total data to the file path
				ReportDesigner.writeDataToFile(data, AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);

				// The whole request map is written to the file by ReportDesigner before the id is
				// returned.
				return id;
			}
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
			return -5;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public String getFlyReport(int id, String user, String schemaName, String accountId) {
		// Null covers denied access, a blank path, a missing file and any exception.
		String path = null;
		try {
			// Checking whether the file is linked to the group or not
			if (!ConditionUtils.isArtifactLinked(id, id, user, schemaName, accountId))
				return null;

			// Get the file path from record inside the db
			path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(id);
			if (StringUtils.isBlank(path)) {
				return null;
			}
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}
			// Returns the report file's text as it is.
			return ReportDesigner.readFileText(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
			return null;
		}
	}

	public int previewReportOnFlyDirect(Map<String, Object> data, String user, String schemaName, String accountId, String source, String locale, javax.servlet.http.HttpServletResponse response) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("previewadhoc").toString(), schemaName,
				accountId, "ADHOC", null);
		// A missing "recordLimit" becomes -1; a non-numeric one throws.
		int recordLimit = (data.containsKey("recordLimit") ? Integer.valueOf(data.get("recordLimit").toString()) : -1);

		// "data" and "outputType" are required; ReportDesigner writes the rendered report to
		// response and returns its own result code.
		return ReportDesigner.renderReport((Map<String, Object>)data.get("data"), user, data.get("outputType").toString(), recordLimit, response, schemaName, accountId, source, locale);
	}
}
