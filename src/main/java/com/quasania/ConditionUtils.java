/*
 * Static helpers for a repository that keeps each tenant's files under
 * AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant and mirrors them as FileFolderDAO records.
 * Move, copy and delete walk the DAO's child nodes recursively. They change disk and metadata
 * together and append ids to caller-owned lists that every recursive call shares. modifyContent
 * sends content by category to the modify* methods. Those methods find the referenced artifacts by
 * category, path, name, type and owner and rewrite their ids, or return "missing:...", "invalid"
 * or null. Streaming readers turn JSON, sjson, Excel and CSV into maps, lists or JSON files.
 */
package com.quasania;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.quartz.DateBuilder;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Iterator;
import java.util.Collections;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.json.JSONException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.stream.Stream;
import com.activeintelligence.external.sso.SSOSecurity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import java.util.Locale;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import java.text.ParseException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.FileUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonToken;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Timestamp;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import au.com.bytecode.opencsv.CSVReader;
import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class ConditionUtils {

	/**
	 * Adds the clock time to the current moment as a duration; it does not set the time of day.
	 * Both Time values come from Time.valueOf on the same epoch day, so their difference is the
	 * time of day in milliseconds. "01:30:00" gives 5,400,000 ms, so a call at 10:00 returns
	 * 11:30, and a call at 23:00 lands at 00:30 the next day. Text not in hh:mm:ss form makes
	 * Time.valueOf throw IllegalArgumentException, which is not caught here.
	 */
	public static Date addTimeOfDay(String timeOfExecution) {
		Calendar tod = Calendar.getInstance();
		Date date = null;
		Time targetTime = Time.valueOf(timeOfExecution);
		Time beginningTime = Time.valueOf("00:00:00");
		tod.add(Calendar.MILLISECOND, (int) (targetTime.getTime() - beginningTime.getTime()));
		date = tod.getTime();
		return date;
	}

	/**
	 * Reads the whole file into memory and decodes it with the platform default charset, so
	 * non-ASCII text can come out differently on different hosts. Unlike its neighbours this is an
	 * instance method, and it lets IOException reach the caller.
	 */
	public String readFileContent(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	/**
	 * Moves the current date and time back by the given number of days and keeps the time of day.
	 * A negative argument moves forward. Calendar rolls over months and years, so 3 days back from
	 * the 2nd of a month lands in the previous month.
	 */
	public static Date daysAgo(int daysAgo) {
		Calendar daysAgoAdj = Calendar.getInstance();
		daysAgoAdj.add(Calendar.DAY_OF_YEAR, -daysAgo);
		return daysAgoAdj.getTime();
	}

  
	 /**
	  * Moves every repository child of folder fileId into targetPath under the category's folder,
	  * recursing into sub-folders, and ends by deleting the source directory named by fileName.
	  * movedIdList, failedMoveIdList and mailList belong to the caller and are shared by every
	  * recursive call, so one top-level call collects results for the whole tree. Children moved
	  * to a new place go to movedIdList. Children that replaced an existing target go to
	  * failedMoveIdList as "id-archiveId" strings.
	  */
	 public static void moveDirectory(String source, String fileName, String targetPath, String category, int fileId,
	   String jobOwner, List<Map<String, Object>> mailList, List<Integer> movedIdList,
	   List<String> failedMoveIdList, boolean replaceExisting, String userName, String tenantCode) {
	  AppLogger.logUserAction(jobOwner, "requested to move directory from " + fileName + " to " + source, userName,
	    tenantCode, category, String.valueOf(fileId));
	  FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, userName, tenantCode);
	  Path path = Paths.get(source);
	  Path subFolder = null;
	  // The target folder is built by plain concatenation: repository base + "/" + tenant, then
	  // the owner segment (except for RESOURCES, which is shared per tenant), then the category
	  // folder, targetPath and the source folder's name. targetPath must therefore start and end
	  // with "/". With tenant "t1", owner "ann", category folder "/Docs", targetPath "/a/" and
	  // source ".../b", the result is base/t1/ann/Docs/a/b.
	  if ("RESOURCES".equals(category))
	   subFolder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + AppConfig.getCategory(category)
	     + targetPath + path.getFileName());
	  else
	   subFolder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + "/" + jobOwner
	     + AppConfig.getCategory(category) + targetPath + path.getFileName());
	  // The normalized target must lie under the tenant base before anything is created. Otherwise
	  // the call logs and returns without touching disk, metadata or the result lists.
	  if (!isInsideRepository(subFolder, tenantCode)) {
	   AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Target path is outside the repository:path=" + subFolder, null);
	   return;
	  }
	  // mkdirs creates any missing parents too. Its boolean result is not checked, so a failure
	  // here only shows up later as failed moves.
	  if (!Files.isDirectory(subFolder) && !subFolder.toFile().exists())
	   (new File(subFolder.toString())).mkdirs();
	  // The DAO returns one map per child, each with at least "id" and "absolutePath". This method
	  // passes "false" as the second argument, where copyDirectory passes "true".
	  List<Map<String, Object>> childNodes = ffDao.getChildNodes(fileId,
	    "false");
	  final Path pathCondition = subFolder;
	  // Drops child rows whose stored path ends with the target folder's name, so a destination
	  // folder listed among the children is not moved into itself. The test is a plain string
	  // suffix: with a target named "b", a child stored as ".../ab" is dropped as well.
	  childNodes = childNodes.stream()
	    .filter(c -> !c.get("absolutepath").toString().endsWith(pathCondition.getFileName().toString()))
	    .collect(Collectors.toList());
	  if (childNodes != null && !childNodes.isEmpty()) {
	   int isFailed = 0;
	   int archiveId = 0;
	   List<Integer> actualList = new ArrayList<>();
	   for (Map<String, Object> childNode : childNodes) {
	    // Ids arrive as BigDecimal or Integer depending on the database driver. Any other type
	    // makes the Integer cast throw ClassCastException, which nothing in this method catches.
	    int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	      ? ((BigDecimal) childNode.get("id")).intValue() : ((Integer) childNode.get("id")).intValue();
	    FileBean fileInfo = ffDao.getFileById(id, "SYSTEM");
	    // Stored absolute paths begin with "/" and are relative to the tenant folder. The disk
	    // path is therefore base + "/" + tenant + stored path, e.g. base + "/t1" +
	    // "/ann/Docs/x.ds".
	    String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	      + childNode.get("absolutePath").toString();
	    String targetFilePath = subFolder.resolve(Paths.get(filePath).getFileName()).toString();
	    // isFailed is 0 when replaceExisting is set and the target already exists: the child
	    // overwrites it, and its id is paired with the existing record's id in archiveId. isFailed
	    // is 1 when the child goes to a new place: its id goes to movedIdList and into the mail
	    // entry. Together the two branches cover every case, so both values are set for this child
	    // before they are read below.
	    if (replaceExisting && Paths.get(targetFilePath).toFile().exists()) {
	     String fileType = "folder";
	     archiveId = ffDao.getFileIdByPath(category, targetFilePath,
	       Paths.get(targetFilePath).getFileName().toString(), fileType, jobOwner);
	     isFailed = 0;
	    } else if (replaceExisting && !Paths.get(targetFilePath).toFile().exists() || !replaceExisting) {
	     isFailed = 1;
	     if (childNode.get("id").getClass().equals(BigDecimal.class)) {
	      actualList.add(Integer.valueOf(((BigDecimal) childNode.get("id")).intValue()));
	     } else {
	      actualList.add(Integer.valueOf(((Integer) childNode.get("id")).intValue()));
	     }
	    }
	    // Directories are moved child by child through recursion. The exception is stash and gbr
	    // artifacts, which are directories on disk but are moved as one unit in the next branch.
	    // The recursive call gets filePath as both source and fileName, so it deletes the child
	    // directory after emptying it. targetPath grows by the current folder's name, so nested
	    // folders keep their depth.
	    if (Files.isDirectory(Paths.get(filePath)) && !fileInfo.getType().equals("stash") &&
	      !fileInfo.getType().equals("gbr")) {
	     // The condition reduces to replaceExisting or a missing target. Without replaceExisting,
	     // a sub-folder whose name already exists at the target is not descended into, yet its id
	     // is still recorded just below.
	     if (replaceExisting || (!replaceExisting && !Paths.get(targetFilePath).toFile().exists()))
	      moveDirectory(filePath, filePath, targetPath + path.getFileName() + "/", category, id, jobOwner,
	        mailList, movedIdList, failedMoveIdList, replaceExisting, userName, tenantCode);
	     if (isFailed != 0) {
	      movedIdList.add(Integer.valueOf(id));
	     } else {
	      failedMoveIdList.add(id + "-" + archiveId);
	     }
	     // The audit entry is written after the recursive call returns, whether or not the
	     // sub-folder's own children moved.
	     AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.MOVE, jobOwner,
	       "Folder moved to new Path", childNode.get("absolutePath").toString(),
	       subFolder.toString() + Paths.get(filePath).getFileName().toString(), userName, tenantCode);
	    } else if (Paths.get(filePath).toFile().isFile()
	      || fileInfo.getType().equals("stash") || fileInfo.getType().equals("gbr")) {
	     try {
	      // Files.move renames the entry, so a stash or gbr directory travels with its contents.
	      // REPLACE_EXISTING lets it overwrite an existing file, but a non-empty directory at the
	      // target still makes the move throw. The id lists are updated only if nothing threw. A
	      // move that is skipped because the target exists and replaceExisting is off still
	      // records the id in movedIdList.
	      if (replaceExisting || (!replaceExisting && !Paths.get(targetFilePath).toFile().exists()))
	       Files.move(Paths.get(filePath), subFolder.resolve(Paths.get(filePath).getFileName()), new CopyOption[] {
	         StandardCopyOption.REPLACE_EXISTING });
	      if (isFailed != 0) {
	       movedIdList.add(Integer.valueOf(id));
	      } else {
	       failedMoveIdList.add(id + "-" + archiveId);
	      }
	      AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.MOVE, jobOwner,
	        "Files moved to new Path", childNode.get("absolutePath").toString(),
	        subFolder.toString() + Paths.get(filePath).getFileName().toString(), userName, tenantCode);
	     } catch (Exception e) {
	      // A failure on one child is logged and the loop continues with the next. The result
	      // lists therefore describe only the children that got through.
	      AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	     }
	    } else {
	     // Children whose disk path is neither a directory nor a regular file, e.g. missing on
	     // disk, are logged and left out of every list.
	     AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
	       "File not found in the repository:path=" + filePath, null);
	    }
	   }
	   // One mail entry is added per folder level whose children went to new places, listing only
	   // the ids recorded in actualList; none when all of them replaced existing ones.
	   Map<String, Object> mailInfo = new HashMap<>();
	   // The mail entry describes this folder level only. It holds the ids moved to new places,
	   // the category, and the relative target path with its trailing "/"; "name" is always null
	   // here.
	   mailInfo.put("ids", actualList);
	   mailInfo.put("category", category);
	   mailInfo.put("path", targetPath + path.getFileName() + "/");
	   mailInfo.put("action", "move");
	   mailInfo.put("name", null);
	   if (!actualList.isEmpty())
	    mailList.add(mailInfo);
	  }
	  // The source directory is removed last. Files.delete refuses a non-empty directory, so if
	  // any child stayed behind the exception is logged and the directory remains. Only fileName
	  // is deleted, and for the top-level call it may differ from source.
	  try {
	   if (Files.isDirectory(Paths.get(fileName)))
	    Files.delete(Paths.get(fileName));
	  } catch (Exception e) {
	   AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	  }
	 }

	  /**
	   * Copies every repository child of folder fileId into target under the category's folder,
	   * recursing into sub-folders. It creates one metadata record per copy, unless
	   * replaceExisting finds one to reuse, then copies the disk content and attaches privileges.
	   * Source ids, not new ids, go to copiedIdList, which the caller owns and every recursive
	   * call shares. inheritPrev and visibility decide each copy's visibility and root folder.
	   * Privileges come from the source record when inheritPrev is "true", otherwise from
	   * previleges.
	   */
	  public static void copyDirectory(String source, String target, String category, int fileId, String jobOwner,
	    List<Integer> copiedIdList, String inheritPrev, List<PrivilegeBean> previleges, String visibility,
	    boolean replaceExisting, String user, String tenantCode) {
	   AppLogger.logUserAction(jobOwner, "requested to copy directory from " + source + " to " + target, user,
	     tenantCode, category, String.valueOf(fileId));
	   FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, user, tenantCode);
	   Path path = Paths.get(source);
	   Path folder = null;
	   // Same folder layout as moveDirectory: RESOURCES has no owner segment, every other category
	   // sits under the job owner, and target must start and end with "/".
	   if ("RESOURCES".equals(category)) {
	    folder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + AppConfig.getCategory(category)
	      + target + path.getFileName());
	   } else {
	    folder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + "/" + jobOwner
	      + AppConfig.getCategory(category) + target + path.getFileName());
	   }
	   // Checked before the DAO is queried. A target outside the tenant base ends the call with
	   // only a log entry.
	   if (!isInsideRepository(folder, tenantCode)) {
	    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Target path is outside the repository:path=" + folder, null);
	    return;
	   }
	   final Path pathCondition = folder;
	   List<Map<String, Object>> childNodes = ffDao.getChildNodes(fileId,
	     "true");
	   // Same suffix filter as moveDirectory, so the destination folder is not copied into itself.
	   childNodes = childNodes.stream()
	     .filter(c -> !c.get("absolutepath").toString().endsWith(pathCondition.getFileName().toString()))
	     .collect(Collectors.toList());
	   try {
	    // A folder with no children still needs its directory at the target, so it is created
	    // here. If the path exists the debug message is logged, and mkdirs is skipped because the
	    // path is already a directory.
	    if (childNodes == null || childNodes.isEmpty()) {
	     File file = new File(folder.toString());
	     if (folder.toFile().exists())
	      AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, FileFolderService.class, path + " already exists", null);
	     if (!file.isDirectory() && file.mkdirs())
	      AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, FileFolderService.class, path + " created in repository", null);
	    } else {
	     for (Map<String, Object> childNode : childNodes) {
	      String path1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	        + childNode.get("absolutePath").toString();
	      // Children missing on disk skip the copy block and reach the error log after it.
	      // Children that are found end with continue, so that log is not written for them.
	      if (Paths.get(path1).toFile().exists()) {
	       int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	         ? ((BigDecimal) childNode.get("id")).intValue()
	         : ((Integer) childNode.get("id")).intValue();
	       FileBean fileInfo = null;
	       // One FileBean per child carries the copy's metadata. Its path is target + source
	       // folder name + "/", the relative folder the copy will sit in, and jobOwner fills the
	       // owner and creator slots.
	       FileBean file = new FileBean(null, null, target + path.getFileName().toString() + "/", null, category,
	         jobOwner, null, jobOwner, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
	         jobOwner);
	       // Visibility rules. RESOURCES copies are set to "PUB" with no root folder. Otherwise,
	       // when inheritPrev is "false", the given visibility applies ("PVT" if blank); INT and
	       // PUB copies get no root folder and the rest get "/" + jobOwner. Any other inheritPrev,
	       // including "true" or null, copies visibility and root folder from the source record.
	       if ("RESOURCES".equals(category)) {
	        file.setVisibilityType("PUB");
	        file.setRootFolder(null);
	        fileInfo = ffDao.getFileById(id, "SYSTEM");
	       } else {
	        if ("false".equals(inheritPrev)) {
	         if (StringUtils.isNotBlank(visibility)) {
	          file.setVisibilityType(visibility);
	         } else {
	          file.setVisibilityType("PVT");
	         }
	         if ("INT".equals(file.getVisibilityType()) || "PUB".equals(file.getVisibilityType())) {
	          file.setRootFolder(null);
	         } else {
	          file.setRootFolder("/" + jobOwner);
	         }
	         fileInfo = ffDao.getFileById(id, "SYSTEM");
	        } else {
	         fileInfo = ffDao.getFileById(id, "SYSTEM");
	         file.setVisibilityType(fileInfo.getVisibilityType());
	         file.setRootFolder(fileInfo.getRootFolder());
	        }
	       }
	       // Copies start visible, archivable and purgeable, and not archived or purged, whatever
	       // flags the source had.
	       file.setVisible(1);
	       file.setIsArchivable(1);
	       file.setIsArchived(0);
	       file.setIsPurgeable(1);
	       file.setIsPurged(0);
	       if (Files.isDirectory(Paths.get(path1)) && !fileInfo.getType().equals("stash") &&
	         !fileInfo.getType().equals("gbr")) {
	        // renamedPath swaps the leaf name in path1 for the stored record name, from the last
	        // occurrence of the leaf to the end of the string because this is a directory. With
	        // path1 ".../Docs/Q1" and record name "Sales" it becomes ".../Docs/Sales". That leaf
	        // is the name replaceExisting looks for at the target.
	        int idx = path1.lastIndexOf(Paths.get(path1).getFileName().toString());
	        int toIndex = Files.isDirectory(Paths.get(path1)) ? path1.length() : path1.lastIndexOf(".");
	        StringBuilder newPath = new StringBuilder(path1);
	        String renamedPath = newPath.replace(idx, toIndex, fileInfo.getName()).toString();
	        int fileIdCopy = 0;
	        // When replacing and a folder of that name exists at the target, its record id is
	        // reused and no new record is made. Otherwise a folder record named after the disk
	        // leaf is added and its id used.
	        if (replaceExisting && folder.resolve(Paths.get(renamedPath).getFileName()).toFile().exists()) {
	         fileIdCopy = ffDao.getFileIdByPath(category, file.getPath(),
	           Paths.get(renamedPath).getFileName().toString(), "folder", jobOwner);
	        } else {
	         file.setName(Paths.get(path1).getFileName().toString());
	         file.setType("folder");
	         fileIdCopy = ffDao.addFile(file, user, tenantCode);
	        }
	        // An id of zero or less from the lookup or from addFile skips the whole sub-tree, the
	        // privileges and the audit for this folder, and writes no log entry.
	        if (fileIdCopy > 0) {
	         // The recursive call copies this folder's children. target grows by the current
	         // folder's name, so inside that call the destination becomes target + current name +
	         // child name.
	         copyDirectory(path1, target + path.getFileName().toString() + "/", category, id, jobOwner,
	           copiedIdList, inheritPrev, previleges, visibility, replaceExisting, user, tenantCode);
	         List<PrivilegeBean> userPrivileges = null;
	         // When inheritPrev is "true", the source file's privileges are read from the DAO;
	         // anything else uses the caller's list. The caller's PrivilegeBean objects are set to
	         // each new file id in turn, so after the loop they hold the id of the last copy. Each
	         // set is stored before the next reassignment.
	         if ("true".equals(inheritPrev)) {
	          userPrivileges = ffDao.getFilePrivileges(id);
	         } else {
	          userPrivileges = previleges;
	         }
	         if (userPrivileges != null) {
	          for (PrivilegeBean p : userPrivileges)
	           p.setFileId(fileIdCopy);
	          ffDao.addFilePrivileges(userPrivileges);
	         }
	         // The source id is recorded here, not the id of the copy.
	         copiedIdList.add(Integer.valueOf(id));
	         AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.COPY, jobOwner,
	           "Folder copied to new Path", childNode.get("absolutePath").toString(),
	           folder.toString() + Paths.get(path1).getFileName().toString(), user, tenantCode);
	        }
	       } else {
	        int idx = path1.lastIndexOf(Paths.get(path1).getFileName().toString());
	        // Here toIndex is the last "." in the path, so only the base name is replaced and the
	        // extension kept: ".../a/report.rptdesign" with record name "Sales" becomes
	        // ".../a/Sales.rptdesign". For stash and gbr directories toIndex is the path length
	        // instead. If no "." follows the start of the leaf, toIndex falls below idx and
	        // StringBuilder.replace throws. The outer catch logs it, and the remaining children
	        // are skipped.
	        int toIndex = Files.isDirectory(Paths.get(path1)) ? path1.length() : path1.lastIndexOf(".");
	        StringBuilder newPath = new StringBuilder(path1);
	        String renamedPath = newPath.replace(idx, toIndex, fileInfo.getName()).toString();
	        String fileType = null;
	        int fileIdCopy = 0;
	        // When replacing an existing target, the record is found by name and type. stash and
	        // gbr keep their own type; other files use the extension of renamedPath.
	        if (replaceExisting && folder.resolve(Paths.get(renamedPath).getFileName()).toFile().exists()) {
	         fileType = fileInfo.getType().equals("stash") ? "stash"
	           : (fileInfo.getType().equals("gbr") ? "gbr" : getFileComponent(renamedPath, "type"));
	         fileIdCopy = ffDao.getFileIdByPath(category, file.getPath(), getFileComponent(renamedPath, "name"), fileType, jobOwner);
	        } else {
	         // A new record takes the disk file's base name and, unless it is stash or gbr, its
	         // extension as type. The id returned here decides the target file name below.
	         file.setName(getFileComponent(path1, "name"));
	         file.setType(fileInfo.getType().equals("stash") ? "stash"
	           : (fileInfo.getType().equals("gbr") ? "gbr" : getFileComponent(path1, "type")));
	         fileIdCopy = ffDao.addFile(file, user, tenantCode);
	        }
	        if (fileIdCopy > 0) {
	         try {
	          // The copy's disk name comes from the path the DAO reports for fileIdCopy, not from
	          // path1.
	          String target1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	            + ffDao.getAbsoluteFilePath(fileIdCopy);
	          // Creates the destination folder on first use. For folders with children, this is
	          // the only place the folder gets created.
	          if (!Files.isDirectory(folder))
	           folder.toFile().mkdirs();
	          // A stash is a directory copied entry by entry. Files.walk yields a directory before
	          // its contents, and Files.copy of a directory creates an empty one, so parents exist
	          // before their files. Entries ending in .gds or .metadata are renamed after the
	          // copy: with the copy named "Q2.stash", ".../data.gds" becomes
	          // ".../Q2.stash/Q2.stash.gds". A failed entry is logged and the walk continues.
	          if (fileInfo.getType().equals("stash")) {
	           Path source1 = Paths.get(path1, new String[0]);
	           Path target2 = Paths.get((folder + "/" + Paths.get(target1, new String[0]).getFileName().toString()),
	             new String[0]);
	           Path metadatafile = Paths.get(target1, new String[0]);
	           Files.walk(Paths.get(path1, new String[0])).forEach(s -> {
	                 try {
	                  Path t = source1.relativize(s);
	                  Path t1 = target2.resolve(t);
	                  if (s.toString().endsWith(".gds"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".gds");
	                  if (s.toString().endsWith(".metadata"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".metadata");
	                  Files.copy(s, t1, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
	                 } catch (IOException e) {
	                  AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
	                 }
	                });
	          } else if (fileInfo.getType().equals("gbr")) {
	           // gbr artifacts use the same walk, but rename .br and .metadata entries after the
	           // copy instead of .gds ones.
	           Path source1 = Paths.get(path1, new String[0]);
	           Path target2 = Paths.get((folder + "/" + Paths.get(target1, new String[0]).getFileName().toString()),
	             new String[0]);
	           Path metadatafile = Paths.get(target1, new String[0]);
	           Files.walk(Paths.get(path1, new String[0])).forEach(s -> {
	                 try {
	                  Path t = source1.relativize(s);
	                  Path t1 = target2.resolve(t);
	                  if (s.toString().endsWith(".br"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".br");
	                  if (s.toString().endsWith(".metadata"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".metadata");
	                  Files.copy(s, t1, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
	                 } catch (IOException e) {
	                  AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
	                 }
	                });
	          } else {
	           // Ordinary files are copied byte for byte into the folder under the copy's name,
	           // overwriting any file already there.
	           Files.copy(Paths.get(path1, new String[0]),
	             folder.resolve(Paths.get(target1, new String[0]).getFileName()),
	             new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
	          }
	          // For dash files whose record name differs from the source file's base name,
	          // dashboardproperties.dashboardname in the JSON is set to the record name. In the
	          // add branch the name was set from path1 just above, so the names compare equal and
	          // this block is skipped. A failure here is logged and leaves the copied file as it
	          // is.
	          if (fileIdCopy > 0 && "DASHBOARD".equals(category) && "dash".equals(file.getType()) &&
	            !getFileComponent(path1, "name").equals(file.getName())) {
	           try {
	            JSONObject data = new JSONObject(
	              new String(Files.readAllBytes(Paths.get(source, new String[0])), "UTF-8"));
	            if (data.has("dashboardproperties") &&
	              data.getJSONObject("dashboardproperties").has("dashboardname")) {
	             data.getJSONObject("dashboardproperties").put("dashboardname", file.getName());
	             Files.write(Paths.get(target1, new String[0]), data.toString().getBytes("utf-8"),
	               new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING });
	            }
	           } catch (Exception e) {
	            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, e.getMessage(), e);
	           }
	          }
	          // Same privilege handling as for folders, including the reuse of the caller's
	          // PrivilegeBean objects.
	          List<PrivilegeBean> userPrivileges = null;
	          if ("true".equals(inheritPrev)) {
	           userPrivileges = ffDao.getFilePrivileges(id);
	          } else {
	           userPrivileges = previleges;
	          }
	          if (userPrivileges != null) {
	           for (PrivilegeBean p : userPrivileges)
	            p.setFileId(fileIdCopy);
	           ffDao.addFilePrivileges(userPrivileges);
	          }
	          copiedIdList.add(Integer.valueOf(id));
	          AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.COPY, jobOwner,
	            "Files copied to new Path", childNode.get("absolutePath").toString(),
	            folder.toString() + Paths.get(path1).getFileName().toString(), user, tenantCode);
	         } catch (IOException e) {
	          // If a disk step throws IOException, the record whose id fileIdCopy holds is
	          // deleted; in the replace branch that is the existing target's record. The source id
	          // is not recorded in copiedIdList.
	          AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	          ffDao.deleteFile(fileIdCopy);
	          fileIdCopy = 0;
	         }
	        } else {
	         // addFile or the lookup gave no id, so the child is logged together with its FileBean
	         // and nothing is copied.
	         AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "error while adding the file in application metadata:" + file,
	           null);
	        }
	       }
	       continue;
	      }
	      AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, "Fail to Copy:File not found in repository:path=" + path1,
	        null);
	     }
	    }
	   } catch (Exception e) {
	    // Any other exception, such as a ClassCastException on an id or a failed
	    // StringBuilder.replace, ends the loop. Later children are then neither copied nor logged.
	    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	   }
	  }

	  /**
	   * Deletes the metadata of every child of folderId, depth first: a sub-folder's children are
	   * handled before the sub-folder's own record. Only records are removed (privileges, output
	   * types, then the file record); disk files and folderId's own record are not touched here.
	   * Each child id lands in deletedIdList or failedDeleteIdList, lists shared by the recursive
	   * calls.
	   */
	  public static void deleteDirectory(int folderId, String jobOwner, List<Integer> deletedIdList,
	    List<Integer> failedDeleteIdList, String userName, String tenantCode) {
	   // The message text comes from USER_LOGS_MSG under "deletedirectory". A missing key makes
	   // getProperty return null, and toString then throws before anything is deleted.
	   AppLogger.logUserAction(jobOwner, AppConfig.USER_LOGS_MSG.getProperty("deletedirectory").toString(), userName,
	     tenantCode, "FOLDER", String.valueOf(folderId));
	   FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, userName, tenantCode);
	   List<Map<String, Object>> childNodes = ffDao.getChildNodes(folderId,
	     "false");
	   if (childNodes != null && !childNodes.isEmpty())
	    for (Map<String, Object> childNode : childNodes) {
	     String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode +
	       childNode.get("absolutePath").toString();
	     int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	       ? ((BigDecimal) childNode.get("id")).intValue() : ((Integer) childNode.get("id")).intValue();
	     // Recursion follows the disk, not the metadata. A folder whose directory is already gone
	     // has its own record deleted, but its children are not visited.
	     if (Files.isDirectory(Paths.get(path, new String[0])))
	      deleteDirectory(id, jobOwner, deletedIdList, failedDeleteIdList, userName, tenantCode);
	     try {
	      // The three deletes run in this order. If one throws, the id goes to the failed list,
	      // and any delete already done stays done.
	      ffDao.deleteFilePrivileges(id);
	      ffDao.deleteFileOutputTypes(id);
	      ffDao.deleteFile(id);
	      deletedIdList.add(Integer.valueOf(id));
	      AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.DELETE, jobOwner,
	        "File deleted sucessfully", null, null, userName, tenantCode);
	     } catch (Exception e) {
	      failedDeleteIdList.add(Integer.valueOf(id));
	      AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	     }
	    }
	  }

	  /**
	   * Both paths are made absolute and normalized before the prefix test, so ".." segments are
	   * resolved lexically first. Path.startsWith compares whole name elements. With base
	   * /repo/t1, "/repo/t1/ann/../../t2/x" normalizes to /repo/t2/x and fails. /repo/t10/x also
	   * fails, because "t10" is not the element "t1". normalize does not follow symbolic links.
	   */
	  private static boolean isInsideRepository(Path target, String tenantCode) {
	   Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode).toAbsolutePath().normalize();
	   return target.toAbsolutePath().normalize().startsWith(base);
	  }

	  /**
	   * Returns a one-entry map {"data": file text}, decoded with the platform charset. Returns
	   * null when the file is absent or cannot be read. Existence is checked separately from the
	   * read, so a file removed in between also gives null through the IOException path.
	   */
	  public static Map<String, Object> readFileAsMap(String filePath) {
	   Map<String, Object> mapData = new HashMap<>();
	   try {
	    if (!Paths.get(filePath, new String[0]).toFile().exists())
	     return null;
	    mapData.put("data", new String(Files.readAllBytes(Paths.get(filePath, new String[0]))));
	   } catch (IOException e) {
	    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Error while getting file Data", e);
	    return null;
	   }
	   return mapData;
	  }

	  /**
	   * Serializes the map with Jackson, parses it again as an org.json object, and writes that
	   * object's text as UTF-8, truncating any existing file. Returns 1 on success. Any exception,
	   * including a missing parent directory, is logged and gives 0.
	   */
	  public static int writeJsonFile(Map<String, Object> data, String filePath) {
	   try {
	    ObjectMapper mapper = new ObjectMapper();
	    String jsonData = mapper.writeValueAsString(data);
	    JSONObject json = new JSONObject(jsonData);
	    Files.write(Paths.get(filePath, new String[0]), json.toString().getBytes("utf-8"), new OpenOption[] {
	          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING });
	   } catch (Exception e) {
	    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
	    return 0;
	   }
	   return 1;
	  }

	  /**
	   * Normalizes the zone first: an offset such as "+05:30" becomes "GMT+05:30", while null,
	   * "SYSTEM" in any case, or text already containing "GMT" stays as is. The text is parsed in
	   * the JVM default zone. translateTime then shifts the instant by the difference between the
	   * two zones' offsets, so the wall-clock text is read as a time in the requested zone. With a
	   * UTC default and "+05:30", "10:00" yields the instant 04:30 UTC. A zone id TimeZone does
	   * not recognise falls back to GMT.
	   */
	  public static Date parseDateInTimeZone(String dateFormat, String timezone, String dateTime) throws Exception {
	   if (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone) && !timezone.contains("GMT"))
	    timezone = "GMT" + timezone;
	   SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	   Date parsed = sdf.parse(dateTime);
	   return DateBuilder.translateTime(parsed, TimeZone.getDefault(),
	     (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone)) ? TimeZone.getTimeZone(timezone)
	       : TimeZone.getDefault());
	  }

	  /**
	   * Same zone normalization and shift as parseDateInTimeZone, applied to an existing Date. The
	   * wall-clock value it shows in the default zone is taken as a time in the requested zone.
	   * null or "SYSTEM" returns the same instant.
	   */
	  public static Date toTimeZone(String timezone, Date date) throws Exception {
	   if (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone) && !timezone.contains("GMT"))
	    timezone = "GMT" + timezone;
	   return DateBuilder.translateTime(date, TimeZone.getDefault(),
	     (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone)) ? TimeZone.getTimeZone(timezone) :
	     TimeZone.getDefault());
	  }

	  /**
	   * Formats the default zone's current offset, daylight saving included, as ±HH:MM. Integer
	   * division truncates toward zero. For -3:30 (-12,600,000 ms) the hours are -3 and the
	   * minutes -210 % 60 = -30, and Math.abs turns them into "-03:30". An offset of zero gives
	   * "+00:00".
	   */
	  public static String getTimeZoneOffset() {
	   TimeZone timeZone = TimeZone.getDefault();
	   int timezoneOffset = timeZone.getOffset((GregorianCalendar.getInstance(timeZone)).getTimeInMillis());
	   String sign = (timezoneOffset >= 0) ? "+" : "-";
	   String time = String.format("%02d:%02d", new Object[] { Integer.valueOf(Math.abs(timezoneOffset / 3600000)),
	       Integer.valueOf(Math.abs(timezoneOffset / 60000 % 60)) });
	   return sign + time;
	  }

	/**
	 * Builds the department's shared folders and the user's home tree under base/deptCode. Each
	 * directory is created only when absent, and a metadata record is added only for directories
	 * created here, so a repeated call adds nothing. Returns -1 when an IdP user's home already
	 * exists or an IOException occurs, else 1. One FileBean is reused by every addFolder call, so
	 * field order matters: shared folders get no root folder and public visibility, user folders
	 * root "/" + name and private visibility.
	 */
	public static int createUserFolders(String name, String userName, boolean isIdpUser, String tenant, String deptCode) {

		if (isIdpUser
		        && Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + name).toFile().exists()) {
		return -1;
		}

		try {
			// Create folder in file management with user as owner and mark as default
			// folder
			String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + name;
			// Add folder to database file management
			// Add subfolders
			FileBean file = new FileBean(null, null, null, "folder", null, name, "PVT", userName,
			        Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), userName);
			// The shared folders below are recorded with no root folder and "PUB" visibility; this
			// overrides the "PVT" passed to the constructor.
			file.setRootFolder(null);

			file.setVisibilityType("PUB");

			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources"));
			// Resources is recorded at path "/" with a null category, while EmailTemplates inside
			// it is recorded at "/" in the RESOURCES category. Metadata paths are relative to the
			// category root, not to the disk path.
			addFolder("Resources", "/", "Shared resource folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources/EmailTemplates"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources/EmailTemplates"));
			addFolder("EmailTemplates", "/", "Email templates folder", "RESOURCES", file, tenant,
			        deptCode);
			}

			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Approval"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Approval"));
			addFolder("Approval", "/", "Approval folder created", null, file, tenant, deptCode);
			}

			// From here on the bean describes the user's own folders, with root "/" + name and
			// private visibility.
			file.setRootFolder("/" + name);
			file.setVisibilityType("PVT");

			if (!Files.exists(Paths.get(path + "/Documents"))) {
			Files.createDirectories(Paths.get(path + "/Documents"));
			addFolder("Documents", "/", "Documents parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS")));
			// Reports is recorded under "/Documents/" with no category. Output and Templates
			// inside it are recorded at "/" in the REPORTS category.
			addFolder("Reports", "/Documents/", "Reports folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Output"))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Output"));
			addFolder("Output", "/", "Output folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Templates"))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Templates"));
			addFolder("Templates", "/", "Templates folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("TEMP")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("TEMP")));
			// Temp is recorded as a folder at "/Output/" in the REPORTS category.
			addFolder("Temp", "/Output/", "Temp folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("QUICKRUN")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("QUICKRUN")));
			addFolder("QuickRun", "/Documents/", "Quickrun folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("MAPPING")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("MAPPING")));
			addFolder("Mapping", "/Documents/", "Mapping folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("MERGE")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("MERGE")));
			addFolder("Merge", "/Documents/", "Merge folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + "/Data"))) {
			Files.createDirectories(Paths.get(path + "/Data"));
			addFolder("Data", "/", "Manage data parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("PARAMETERS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("PARAMETERS")));
			addFolder("Parameters", "/Data/", "Parameter folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DATASETS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DATASETS")));
			addFolder("DataSets", "/Data/", "Dataset folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DATASOURCES")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DATASOURCES")));
			addFolder("DataSources", "/Data/", "DataSources folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + "/Dashboard"))) {
			Files.createDirectories(Paths.get(path + "/Dashboard"));
			addFolder("Dashboard", "/", "Dashboard parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DASHBOARD")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DASHBOARD")));
			addFolder("Dashboards", "/Dashboard/", "Dashboards folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("ALERTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("ALERTS")));
			addFolder("Alerts", "/Data/", "Alerts folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DASHBOARD_REPORTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DASHBOARD_REPORTS")));
			addFolder("Reports", "/Dashboard/", "Dashboard Reports folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("ADHOC")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("ADHOC")));
			addFolder("ADHOC", "/Documents/", "Fly Reports folder", null, file, tenant, deptCode);
			}

			// Scratch Pad Dash
			if (!Paths.get(path + AppConfig.getCategory("DASHBOARD") + "/ScratchPad.dash").toFile().exists())
			Files.write(Paths.get(path + AppConfig.getCategory("DASHBOARD") + "/ScratchPad.dash"),
			        "{\"filters\": {}, \"widgetList\": []}".toString().getBytes("utf-8"),
			        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			// An IOException from any directory or file creation stops the sequence, and the
			// folders already created stay. The next call continues where this one stopped,
			// because each step checks for existence first.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return -1;
		}
		return 1;
	}

	/**
	 * Fills the shared FileBean for one default folder and adds its record. Default folders get
	 * isDefault 1 and archivable and purgeable 0, whereas copies made by copyDirectory get 1.
	 * Every field set here overwrites the previous folder's value, while root folder and
	 * visibility carry over from the caller.
	 */
	private static void addFolder(String name, String path, String desc, String category, FileBean file, String tenant,
			String deptCode) {
		// Add folder to database file management
		file.setName(name);
		file.setPath(path);
		file.setDescription(desc);
		file.setCategory(category);
		file.setVersionNo(1);
		file.setIsDefault(1);
		file.setVisible(1);
		file.setIsArchivable(0);
		file.setIsArchived(0);
		file.setIsPurgeable(0);
		file.setIsPurged(0);

		// The DAO and addFile both receive tenant and deptCode. An id of zero or less leaves no
		// log or audit entry.
		int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).addFile(file, tenant, deptCode);

		if (fileId > 0) {
			AppLogger.logUserAction(file.getCreatedBy(), "requested to create folder " + fileId, tenant, deptCode,
					"UNKNOWN", String.valueOf(fileId));
			AppLogger.audit(String.valueOf(fileId), "FILE", AppLogger.AuditAction.CREATE, file.getOwner(),
					"Folder created", null, null, tenant, deptCode);
		}
	}

	/**
	 * A positive count from isFileUserPrivileged grants access. Zero or less is logged and denied.
	 */
	public static boolean hasFilePrivilege(String userName, int fileId, String tenant, String deptCode) {
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode)
				.isFileUserPrivileged(userName, fileId) > 0)
			return true;
		else {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
					"User not privileged for file: User=" + userName + " fileId=" + fileId, null);
			return false;
		}
	}

	/**
	 * Resets the user's preferences to the configured defaults; the split key strings join to keys
	 * such as "security-user_default-default_Dashboard". Theme is cleared to null. notification is
	 * parsed as an Integer, so a non-numeric setting throws NumberFormatException. A missing
	 * setting makes toString throw NullPointerException. Neither exception is caught.
	 */
	public void updateUserPersonalization(String userName, String tenant, String deptCode) {
		Map participant = new HashMap();
		participant.put("userName", userName);
		participant.put("default_dashboard",
				AppConfig.allConfiguration.get("security-user_default-default_" + "Dashboard").toString());
		participant.put("landing_page",
				AppConfig.allConfiguration.get("security-user_default-landing_" + "Page").toString());
		participant.put("locale", AppConfig.allConfiguration.get("security-user_default-" + "locale").toString());
		participant.put("timezone", AppConfig.allConfiguration.get("security-user_default-" + "timezone").toString());
		participant.put("theme", null);
		participant.put("notification",
				Integer.valueOf(AppConfig.allConfiguration.get("security-user_default-" + "notification").toString()));
		participant.put("deptCode", deptCode);

		DaoFactory.getUserDao(AppConfig.DATABASE, tenant, deptCode).updateUserPreferences(participant);
		AppLogger.logUserAction(userName, "requested update user personalize information " + "", tenant, deptCode, "USER",
				null);
	}

	/**
	 * Rewrites the file references in dataset XML so they point at records that exist for owner.
	 * Blank content or owner gives null, a malformed document or any exception gives "invalid", an
	 * unresolved reference gives "missing:...", and success gives the re-serialized XML. Three
	 * kinds of source are handled: existingCsv, existingJson and existingExcel; join via LEFTDS
	 * and RIGHTDS; and union via UDS. Any other sourcetype returns the content unchanged.
	 */
	private static String modifyDataset(String content, String owner, String tenant, String deptCode) {
		try {
			if (StringUtils.isBlank(content)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDataset:Empty content for dataset", null);
				return null;
			}

			if (StringUtils.isBlank(owner)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDataset: Dataset owner not input", null);
				return null;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(content)));

			FileFolderDAO fileFolderDao = null;
			int fileId = 0;
			FileBean fileBean = null;

			// Only the first DATASOURCE and the first DATASET element are read; any later ones are
			// ignored.
			Node datasource = doc.getElementsByTagName("DATASOURCE").item(0);
			Node dataset = doc.getElementsByTagName("DATASET").item(0);
			if (datasource == null || dataset == null) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"ModifyDataset:Invalid dataset content.<DATASOURCE> or <DATASET></DATASET> node not " + "found",
						null);
				return "invalid";
			}

			if (datasource.getAttributes().getNamedItem("sourcetype") != null && Arrays
					.asList("existingCsv", "existingJson", "existingExcel")
					.contains(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// Look up the file in its stored category; if not found there,
				// check REPORTS and RESOURCES the other way round

				dataset = doc.getElementsByTagName("DATASET").item(0);
				// All six attributes must be present, even though existingFileId and
				// existingFileOwner are overwritten rather than read.
				if (dataset == null || dataset.getAttributes().getNamedItem("existingFileOwner") == null
						|| dataset.getAttributes().getNamedItem("existingFileId") == null
						|| dataset.getAttributes().getNamedItem("existingFileCategory") == null
						|| dataset.getAttributes().getNamedItem("existingFilePath") == null
						|| dataset.getAttributes().getNamedItem("existingFileName") == null
						|| dataset.getAttributes().getNamedItem("existingFileType") == null) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset: <DATASET></DATASET> node not found or any of the property not found from"
									+ " (existingFileOwner,existingFileId,existingFileCategory,existingFilePath,"
									+ "existingFileName,existingFileType) in dataset",
							null);
					return "invalid";
				}
				String category = dataset.getAttributes().getNamedItem("existingFileCategory").getTextContent();
				String filePath = dataset.getAttributes().getNamedItem("existingFilePath").getTextContent();
				String fileName = dataset.getAttributes().getNamedItem("existingFileName").getTextContent();
				String fileType = dataset.getAttributes().getNamedItem("existingFileType").getTextContent();

				fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode);
				// The file is looked up first in its stored category, then in the other of REPORTS
				// and RESOURCES. "REPORTS" falls back to "RESOURCES", and every other category
				// falls back to "REPORTS".
				fileId = fileFolderDao.getFileIdByNameOrPath(category, filePath, fileName, fileType, owner);

				if (fileId < 1) {
					fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
							category.equals("REPORTS") ? "RESOURCES" : "REPORTS",
							filePath, fileName, fileType, owner);
				}

				// The found record supplies id, path, owner and category, so the dataset now
				// points at where the file actually lives.
				if (fileId > 0) {
					fileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileById(fileId,
							"SYSTEM");
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileId")
							.setTextContent(String.valueOf(fileId));
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFilePath")
							.setTextContent(fileBean.getPath());
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileOwner")
							.setTextContent(fileBean.getOwner());
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileCategory")
							.setTextContent(fileBean.getCategory());
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (existingFileOwner="
									+ owner + ",existingFileCategory="
									+ dataset.getAttributes().getNamedItem("existingFileCategory") + ",existingFilePath="
									+ dataset.getAttributes().getNamedItem("existingFilePath") + ",existingFileName="
									+ dataset.getAttributes().getNamedItem("existingFileName") + ",existingFileType="
									+ dataset.getAttributes().getNamedItem("existingFileType") + ") in dataset",
							null);
					// The missing file is reported as name.type, e.g. "missing:sales.csv".
					return "missing:"
							+ dataset.getAttributes().getNamedItem("existingFileName").getTextContent()
							+ "."
							+ dataset.getAttributes().getNamedItem("existingFileType").getTextContent();
				}

				// The document is written back to text with a default Transformer, and that text
				// replaces content.
				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();

			} else if (datasource.getAttributes().getNamedItem("sourcetype") != null
					&& "join".equalsIgnoreCase(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// LeftDS
				// RightDS
				if (doc.getElementsByTagName("LEFTDS").getLength() <= 0
						|| doc.getElementsByTagName("RIGHTDS").getLength() <= 0) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<LEFTDS> or <RIGHTDS> node not found", null);
					return "invalid";
				}

				// LEFTDS and RIGHTDS each hold a JSON object as their first child's text, with
				// name, type and an optional path that defaults to "/". An element with no child
				// nodes makes item(0) null, and the call ends as "invalid" through the catch.
				JSONObject joinDs = new JSONObject(
						doc.getElementsByTagName("LEFTDS").item(0).getChildNodes().item(0).getTextContent());

				if (!joinDs.has("name") || !joinDs.has("type")) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<LEFTDS> doesn't contains name or type "
									+ "property",
							null);
					return "invalid";
				}

				fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode);
				// Both join sides are looked up in DATASETS for owner. A path, name or type that
				// is not a JSON string fails the cast and also ends as "invalid".
				fileId = fileFolderDao.getFileIdByNameOrPath("DATASETS", joinDs.has("path") ? (String)joinDs.get("path") : "/", (String)joinDs.get("name"),
						(String)joinDs.get("type"), owner);

				if (fileId > 0) {
					// The found id is stored as "id" in the JSON, and the JSON is written back as
					// the element's text.
					joinDs.put("id", fileId);
					doc.getElementsByTagName("LEFTDS").item(0).getChildNodes().item(0)
							.setTextContent(joinDs.toString());
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (Owner=" + owner
									+ ",Category=DATASETS,Path=" + (joinDs.has("path") ? (String)joinDs.get("path") : "/") + ",Name="
									+ joinDs.get("name") + ",Type=" + joinDs.get("type") + ") in dataset",
							null);

					return "missing:LeftDS " + joinDs.get("name") + "." + joinDs.get("type");
				}

				joinDs = new JSONObject(
						doc.getElementsByTagName("RIGHTDS").item(0).getChildNodes().item(0).getTextContent());

				if (!joinDs.has("name") || !joinDs.has("type")) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<RIGHTDS> doesn't contains name or type "
									+ "property",
							null);
					return "invalid";
				}

				fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
						"DATASETS", joinDs.has("path") ? (String)joinDs.get("path") : "/", (String)joinDs.get("name"),
						(String)joinDs.get("type"), owner);

				if (fileId > 0) {
					joinDs.put("id", fileId);
					doc.getElementsByTagName("RIGHTDS").item(0).getChildNodes().item(0)
							.setTextContent(joinDs.toString());
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (Owner="
									+ owner + ",Category=DATASETS,Path=" + (joinDs.has("path") ? (String)joinDs.get("path") : "/")
									+ ",Name=" + joinDs.get("name") + ",Type="
									+ joinDs.get("type") + ") in dataset",
							null);

					return "missing:RIGHTDS " + joinDs.get("name") + "." + joinDs.get("type");
				}

				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();
			} else if (datasource.getAttributes().getNamedItem("sourcetype") != null
					&& "union"
							.equalsIgnoreCase(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// UDS
				if (doc.getElementsByTagName("UDS").getLength() <= 0) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyDataset:Invalid union dataset content.<UDS> node not found", null);
					return "invalid";
				}

				// UDS holds a JSON array of dataset objects. Each needs a name; its type is
				// subType or "ds", and its path defaults to "/".
				JSONArray unionDs = new JSONArray(
						doc.getElementsByTagName("UDS").item(0).getChildNodes().item(0).getTextContent());
				JSONObject ds = null;
				for (int i = 0; i < unionDs.length(); i++) {

					ds = unionDs.getJSONObject(i);

					if (!ds.has("name")) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
								"ModifyDataset:Invalid union dataset content.One of ds in <UDS> doesn't contains name" + " or type property",
								null);
						return "invalid";
					}

					fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
							"DATASETS", ds.has("path") ? (String)ds.get("path") : "/", (String)ds.get("name"),
							ds.has("subType") ? (String)ds.get("subType") : "ds", owner);

					if (fileId > 0) {
						// Ids are set on the array in place, and the array is written back only
						// after every entry is resolved. The first unresolved entry returns
						// "missing:..." and the partly edited document is dropped.
						unionDs.getJSONObject(i).put("id", fileId);
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
								"ModifyDataset: Record not found in application metadata for details (Owner=" + owner
										+ ",Category=DATASETS,Path=" + (ds.has("path") ? (String)ds.get("path") : "/") + ",Name=" + (String)ds.get("name")
										+ ",Type=" + (ds.has("subType") ? (String)ds.get("subType") : "ds") + ") in dataset",
								null);
						return "missing:UNIONDS record not found " + (String)ds.get("name") + "."
								+ (ds.has("subType") ? (String)ds.get("subType") : "ds");
					}
				}

				doc.getElementsByTagName("UDS").item(0).getChildNodes().item(0).setTextContent(unionDs.toString());

				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();
			}

			return content;
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, ex.getMessage(), ex);
		}

		// Only an exception reaches this point.
		return "invalid";
	}

	/**
	 * Method to check whether dataset uploaded along with analytics exists or not.
	 * If it does not exists, it will return missing:[datasetName] where datasetName
	 * is the path, name and type of the missing dataset.
	 * @param fileBean analytics content
	 * @param user current logged-in user
	 * @return modified content of analytics, if it goes well(i.e. If the dataset the analytics is associated with is found).
	 * 					Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */

	private static String modifyAnalytic(String fileBean, String user, String conUsername, String conPassword)
	{
		
	
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyAnalytic: Empty content for analytics", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyAnalytic: Analytic owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			// The analytic must name its dataset and carry datasetDetails.datasetId. If any of
			// these is missing, the result is "invalid" and no lookup is made.
			if (!obj.has("datasetName") || !obj.has("datasetDetails") || !obj.getJSONObject("datasetDetails").has("datasetId")) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid analytics contents."
						+ "\"datasetName\" or \"datasetDetails\" or \"datasetId\" not found in uploaded analytics", null);
				return "invalid";
			}
			// conUsername and conPassword only select the DAO; the owner searched for is user. The
			// dataset is looked up in DATASETS at datasetPath or "/", with artifactType or "ds" as
			// its type.
			int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", obj.has("datasetPath") ? obj.getString("datasetPath") : "/",
					obj.getString("datasetName"), obj.has("artifactType") ? obj.getString("artifactType") : "ds", user);
			if (fileId > 0) {
				FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
				// datasetId is stored as the found id in string form, and datasetOwner as the
				// found record's owner.
				obj.getJSONObject("datasetDetails").put("datasetId", String.valueOf(fileId));
				obj.put("datasetOwner", analFileBean.getOwner());
				fileBean = obj.toString();
			} else {
				// The missing name joins path, name and type: path "/" and name "sales" give
				// "missing:/sales.ds".
				String datasetName = (obj.has("datasetPath") ? obj.getString("datasetPath") : "/") + obj.getString("datasetName") + "."
						+ (obj.has("artifactType") ? obj.getString("artifactType") : "ds");
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "dataset " + datasetName + " not found in repository or DB while uploading Analytics", null);
				return "missing:" + datasetName;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check dataset and report exists or not in repository. If any uploaded
	 * along with mapping does not exists, it will return missing:[filename].
	 *
	 * @param fileBean mapping
	 * @param user current logged-in user
	 * @return modified content of mapping, if it goes well(i.e. dataset and report in to whom mapping is associated found) else returns "missing" or in case if error occurs, it will return "invalid".
	 */

	private static String modifyMapping(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMapping: Empty content for dataset", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMapping: Dataset owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			// All three keys are required, otherwise the result is "invalid". reportName carries
			// its extension, so "q1.rptdesign" gives name "q1" and type "rptdesign". LovPath
			// contributes only its base name and is always looked up in DATASETS at "/" with type
			// ds.
			if (obj.has("reportPath") && obj.has("reportName") && obj.has("LovPath")) {
				String reportName = ConditionUtils.getFileComponent(obj.getString("reportName"), "name");
				String reportType = ConditionUtils.getFileComponent(obj.getString("reportName"), "type");
				String lovName = ConditionUtils.getFileComponent(obj.getString("LovPath"), "name");
				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("REPORTS", obj.getString("reportPath"), reportName, reportType, user);
				int lovFileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", "/", lovName, "ds", user);
				// The report is checked first, so when both are missing only the report is named
				// in the result.
				if (fileId <= 0) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMapping: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "REPORTS" + "," + "Path=" + obj.getString("reportPath")
							+ "," + "Name=" + reportName + "," + "Type=" + reportType + ")" + " in mapping", null);
					return "missing:" + reportName + "." + reportType;
				} else if (lovFileId <= 0) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMapping: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "DATASETS"
									+ "," + "Path=" + "/" + "," + "Name=" + lovName + "," + "Type=" + "ds" + ")" + " in mapping", null);
					return "missing:" + lovName + "." + "ds";
				} else {

					FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
					// The ids are stored as numbers, and reportPath and reportOwner are replaced
					// by the found report's values.
					obj.put("reportId", fileId);
					obj.put("LovId", lovFileId);
					obj.put("reportPath", analFileBean.getPath());
					obj.put("reportOwner", analFileBean.getOwner());
					fileBean = obj.toString();
				}
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid mapping contents.One of the " + "attribute from (reportPath,reportName,LovPath) not found in contents", null);
				return "invalid";
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}


	/**
	 * Method to modify merge content in merge file. Useful when merged file not
	 * owned by the user that uploaded merge file.
	 * 
	 * @param fileBean	merge content
	 * @param user		Username of the user for whom particular file data is considered
	 * @return modified content of Merge, if it goes well(i.e. If all merged reports are found).
	 * 					Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */



	private static String modifyMerge(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMerge: Empty content for mergeReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyMerge: Merge owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			int fileId = 0;
			String fileName = "";
			String fileType = "";
			// fileNames, filePath and fileId are parallel comma-separated lists:
			// "a.rptdesign,b.jasper" with "/,/x/" and "5,9" pairs a.rptdesign with "/" and id 5.
			// All three must split to the same length, or the result is "invalid". String.split
			// drops trailing empty fields, so a trailing comma shortens one list.
			if (obj.has("fileNames") && obj.has("filePath") && obj.has("fileId")) {
				String mergeFileNames = obj.getString("fileNames");
				String[] allFileNamesUnderMerge = mergeFileNames.split(",");
				String mergeFileIds = obj.getString("fileId");
				String[] allFileIdsUnderMerge = mergeFileIds.split(",");
				String mergeFilePaths = obj.getString("filePath");
				String[] allFilePathUnderMerge = mergeFilePaths.split(",");
				if (allFileIdsUnderMerge.length > 0 && allFileIdsUnderMerge.length == allFileNamesUnderMerge.length && allFileNamesUnderMerge.length == allFilePathUnderMerge.length) {
					for (int i = 0; i < allFileNamesUnderMerge.length; i++) {
						// Each name is split into base name and extension and looked up in REPORTS
						// at its paired path for user. Any non-zero id counts as found.
						fileName = ConditionUtils.getFileComponent(allFileNamesUnderMerge[i], "name");
						fileType = ConditionUtils.getFileComponent(allFileNamesUnderMerge[i], "type");
						fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("REPORTS", allFilePathUnderMerge[i], fileName, fileType, user);
						if (fileId != 0) {
							allFileIdsUnderMerge[i] = Integer.toString(fileId);
						} else {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyingMerge: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "REPORTS" + "," + "Path="
									+ allFilePathUnderMerge[i] + "," + "Name=" + fileName + "," + "Type=" + fileType + ")" + " in merge", null);
							return "missing:" + fileName + "." + fileType;
						}
						FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
						// The paired path is replaced by the found record's path, and both lists
						// are joined back with commas after the loop. The first unresolved report
						// returns "missing:name.type" and leaves the content unchanged.
						allFilePathUnderMerge[i] = analFileBean.getPath();
					}
					obj.put("fileId", StringUtils.join(allFileIdsUnderMerge, ","));
					obj.put("filePath", StringUtils.join(allFilePathUnderMerge, ","));
					fileBean = obj.toString();
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"ModifyingMerge:Invalid Merge contents.Inconsistent data in " + "\"fileNames\" and \"filePath\" and \"fileId\" properties. All " + "three(array) not have same length", null);
					return "invalid";
				}
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyingMerge:Invalid Merge contents. \"fileNames\" or \"filePath\" or \"fileId\" property not found", null);
				return "invalid";
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether Dataset or CSV file uploaded along with ListOfValues exists
	 * or not. If not it will return missing:[name-of-csv-or-dataset] where suffix of name
	 * is .csv or the dataset type.
	 * @param fileBean ListOfValues content
	 * @param user current logged-in user
	 * @return modified content of Lov, if it goes well(i.e. If the CSV or dataset is found), the unchanged content for
	 * 					non-dynamic LOVs. Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */

	private static String modifyLov(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyLOV: Empty content for ListOfValues", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyLOV: LOV owner not input", null);
				return null;
			}

			JSONObject obj = new JSONObject(fileBean);
			// Only dynamic LOVs whose source is DATASET or CSV are rewritten. Every other LOV,
			// including one whose dynamicFlag is anything but the string "true", is returned
			// exactly as given.
			if (obj.has("source") && obj.has("dynamicFlag") && "true".equals(obj.getString("dynamicFlag")) && Arrays.asList("DATASET","CSV").contains(obj.getString("source"))) {
				if ("CSV".equals(obj.getString("source"))) {
					if (obj.has("category") && obj.has("path") && obj.has("name") && obj.has("source")) {
						// The CSV is looked up in its given category, then in the other of REPORTS
						// and RESOURCES, the same fallback modifyDataset uses.
						int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath(obj.getString("category"), obj.getString("path"), obj.getString("name"),
								"csv", user);
						if (fileId < 1) {
							fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath((obj.getString("category").equals("REPORTS")?"RESOURCES" : "REPORTS"),
									obj.getString("path"), obj.getString("name"), "csv", user);
						}
						if (fileId > 0) {
							FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
							// The LOV now records the CSV's id as csvid, together with the found
							// record's owner, path and category.
							obj.put("csvid", fileId);
							obj.put("owner", analFileBean.getOwner());
							obj.put("path", analFileBean.getPath());
							obj.put("category", analFileBean.getCategory());
							fileBean = obj.toString();
						} else {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyingLOV: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "REPORTS" + "/"+ "RESOURCES" + "," + "Path=" + obj.getString("path")
									+ "," + "Name=" + obj.getString("name") + "," + "Type=" + "csv" + ")" + " in LOV(dynamic CSV)", null);
							return "missing:" + obj.getString("name") + "" + "." + "csv";
						}

					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
								"ModifyingLOV: Invalid LOV(dynamic CSV) contents. " + "\"category\" or \"path\" or \"name\" or \"source\" property not found",
								null);
						return "invalid";
					}
				} else {
					// modify Dataset
					if (obj.has("datasetName")) {
						// Dataset LOVs default to path "/" and type "ds". Those defaults are
						// written back into the content along with the found id.
						String datasetpath = "/";
						String datasetType = "ds";
						datasetpath = obj.has("datasetPath") ? obj.getString("datasetPath") : datasetpath;
						datasetType = obj.has("datasetType") ? obj.getString("datasetType") : datasetType;
						int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", datasetpath, obj.getString("datasetName"),
								datasetType, user);
						if (fileId > 0) {
							obj.put("datasetId", fileId);
							obj.put("datasetPath", datasetpath);
							obj.put("datasetType", datasetType);
							fileBean = obj.toString();
						} else {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyingLOV: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "DATASETS" + "," + "Path=" + datasetpath + "," + "Name=" + obj.getString("datasetName") + "," + "Type=" + datasetType + ")"
									+ " in LOV(dynamic DATASETS)", null);
							return "missing:" + datasetpath + obj.getString("datasetName") + "." + datasetType;
						}
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
								"ModifyingLOV: Invalid LOV(dynamic DATASET) contents. " + "\"datasetName\" property not found", null);
						return "invalid";
					}
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether Dataset uploaded along with FlyReport exists
	 * or not. If not it will return missing Dataset- :[path-name-and-type-of-dataset].
	 * @param fileBean FlyReport content
	 * @param user current logged-in user
	 * @return modified content of Fly Report, if it goes well(i.e. If dataset is found).
	 * 					Otherwise returns "missing Dataset- :..." or "invalid", or null for empty content or owner.
	 */
	private static String modifyFlyReport(String fileBean, String user, String conUsername, String conPassword){
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}

			ObjectMapper objectMapper = new ObjectMapper();
			// The content is parsed as a Jackson tree. Content without report.dataSourceSettings
			// is returned re-serialized but otherwise unchanged.
			ObjectNode obj = (ObjectNode) objectMapper.readTree(fileBean);
			if (obj.has("report") && obj.get("report").has("dataSourceSettings")) {
				if (!obj.get("report").get("dataSourceSettings").has("dataSourceDetails")) {
					return "invalid";
				}
				// sourcePath, sourceName and sourceType are read without presence checks. A
				// missing one makes get return null, and the resulting NullPointerException ends
				// the call as "invalid".
				JsonNode dsDetails = obj.get("report").get("dataSourceSettings").get("dataSourceDetails");

				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", dsDetails.get("sourcePath").asText(), dsDetails.get("sourceName").asText(),
							dsDetails.get("sourceType").asText(), user);
				// The found id is written to both sourceId and id of dataSourceDetails.
				if (fileId > 0) {
					((ObjectNode) obj.path("report").path("dataSourceSettings").path("dataSourceDetails")).put("sourceId", fileId);
					((ObjectNode) obj.path("report").path("dataSourceSettings").path("dataSourceDetails")).put("id", fileId);
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "Dataset" + "," + "Path=" + dsDetails.get("sourcePath").asText() + "," + "Name=" + dsDetails.get("sourceName").asText() + "," + "Type=" + dsDetails.get("sourceType").asText()
									+ ")" + " in FlyReport", null);
					return "missing Dataset- :" + dsDetails.get("sourcePath").asText() + dsDetails.get("sourceName").asText() + "." + dsDetails.get("sourceType").asText();
				}
			}
			fileBean = obj.toString();
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether report template and dataset object i.e. dependencies uploaded along with FlyReportTemplate file exists
	 * or not. If not it will return missing:[name-of-report-template](or/and)missing Dataset- :[name-of-dataset]
	 * @param fileBean FlyReportTemplates file content
	 * @param user current logged-in user
	 * @return modified content of FlyReportTemplates, if it goes well(i.e. If dependencies file associated with FlyReportTemplate is found)
	 * 					Otherwise returns "invalid"(can be due to incorrect json format or due to invalid contents).
	 */
        private static String modifyFlyReportTemplates(String fileBean, String user, String conUsername, String conPassword){
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}

			ObjectMapper objectMapper = new ObjectMapper();
			// Resolves three kinds of reference in order and returns at the first failure. First,
			// the first rofTemplate entry, in RESOURCES as type rpttemplate. Next, the first
			// reportTemplate entry, in ADHOC as type template. Last, the dataset and library
			// references of every tab's widgets. Each found id is written in place.
			ObjectNode root = (ObjectNode) objectMapper.readTree(fileBean);

			// Modify main report file name
			if (!root.has("rofTemplate") || root.path("rofTemplate").size() <= 0) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
						+ "\"rofTemplate\" property not found or doesn't contains any data", null);
				return "invalid";
			} else {
				if (!root.path("rofTemplate").path(0).has("path") || !root.path("rofTemplate").path(0).has("name")) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
							+ "\"path\" or \"name\" property not found for report template", null);
					return "invalid";
				}
				String rptTemplateName = root.path("rofTemplate").path(0).get("name").asText();
				String rptTemplatePath = root.path("rofTemplate").path(0).get("path").asText();
				String rptTemplateType = "rpttemplate";
				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("RESOURCES", rptTemplatePath, rptTemplateName, rptTemplateType, user);
				if (fileId > 0) {
					((ObjectNode) root.path("rofTemplate").path(0)).put("id", fileId);
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
							+ "," + "Category=" + "RESOURCES" + "," + "Path=" + rptTemplatePath + "," + "Name=" + rptTemplateName + "," + "Type=" + rptTemplateType + ")" + " in FlyReport", null);
					return "missing:" + rptTemplatePath + rptTemplateName + "." + rptTemplateType;
				}
			}
			// End report file name modification

			// Modify report template name
			if (!root.has("reportTemplate") || root.path("reportTemplate").size() <= 0) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
						+ "\"rofTemplate\" property not found or doesn't contains any data", null);
				return "invalid";
			} else {
				if (!root.path("reportTemplate").path(0).has("path") || !root.path("reportTemplate").path(0).has("name")) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
							+ "\"path\" or \"name\" property not found for report template", null);
					return "invalid";
				}
				String rpTemplateName = root.path("reportTemplate").path(0).get("name").asText();
				String rpTemplatePath = root.path("reportTemplate").path(0).get("path").asText();
				String rpTemplateType = "template";
				// A report template with an empty name is not looked up, and its entry is left as
				// is.
				if (!rpTemplateName.isEmpty()) {
					int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("ADHOC", rpTemplatePath, rpTemplateName, rpTemplateType, user);
					if (fileId > 0) {
						((ObjectNode) root.path("reportTemplate").path(0)).put("id", fileId);
					} else {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
								+ "," + "Category=" + "ADHOC" + "," + "Path=" + rpTemplatePath + "," + "Name=" + rpTemplateName + "," + "Type=" + rpTemplateType + ")" + " in FlyReport", null);
						return "missing:" + rpTemplatePath + rpTemplateName + "." + rpTemplateType;
					}
				}
			}
			// End report template modification

			// Modify dataset and library references
			if (root.has("tabs")) {
				// tabs is an object whose field names are page names; each holds an array of
				// widgets.
				Iterator<String> pages = root.path("tabs").fieldNames();
				while (pages.hasNext()) {
					String pageName = pages.next();
					for (int i = 0; i < root.path("tabs").path(pageName).size(); i++) {
						// Every widget needs a "type". For a widget without one, get returns null
						// and the call ends as "invalid".
						if (root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Table") 
							|| root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Chart")
							|| root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Text") ) {
							if (root.path("tabs").path(pageName).get(i).has("dataset") && root.path("tabs").path(pageName).get(i).hasNonNull("dataset")) {
								if (!root.path("tabs").path(pageName).get(i).path("dataset").has("path") || !root.path("tabs").path(pageName).get(i).path("dataset").has("name")) {
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
											+ "\"path\" or \"name\" property not found for report template", null);
									return "invalid";
								}
								String datasetName = root.path("tabs").path(pageName).get(i).path("dataset").get("name").asText();
								String datasetPath = root.path("tabs").path(pageName).get(i).path("dataset").get("path").asText();
								// The dataset's type is read without the presence check that path
								// and name get, so a dataset lacking it also ends as "invalid".
								String datasetType = root.path("tabs").path(pageName).get(i).path("dataset").get("type").asText();
								int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", datasetPath, datasetName, datasetType, user);
								if (fileId > 0) {
									((ObjectNode) root.path("tabs").path(pageName).get(i).path("dataset")).put("id", fileId);
									// The widget's datasetId is updated to the new id only when
									// the widget already has that field.
									if (root.path("tabs").path(pageName).get(i).has("datasetId")) {
										((ObjectNode) root.path("tabs").path(pageName).get(i)).put("datasetId", fileId);
									}
								} else {
									AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
											+ "," + "Category=" + "Dataset" + "," + "Path=" + datasetPath + "," + "Name=" + datasetName + ","
											+ "Type=" + datasetType + ")" + " in FlyReport", null);
									return "missing Dataset- :" + datasetPath + datasetName + "." + datasetType;
								}
							}
						}else if (root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Library") && root.path("tabs").path(pageName).get(i).has("libraryId")) {
							// Library widgets are rewritten only when they carry libraryId. Their
							// libraryName and libraryPath are read without checks and looked up in
							// RESOURCES as type rptlibrary.
							String libName =root.path("tabs").path(pageName).get(i).get("libraryName").asText();
							String libPath=root.path("tabs").path(pageName).get(i).get("libraryPath").asText();
							String libType="rptlibrary";
							int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("RESOURCES", libPath,libName, libType, user);
							if (fileId > 0) {
								((ObjectNode) root.path("tabs").path(pageName).get(i)).put("libraryId", fileId);
							} else {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
										+ "," + "Category=" + "Resources" + "," + "Path=" + libPath + "," + "Name=" + libName + ","
										+ "Type=" + libType + ")" + " in FlyReport", null);
								return "missing Dataset- :" + libPath + libName + "." + libType;
							}
						}
					}
				}
			}
			// end dataset and library modification
			fileBean = root.toString();
		}
		catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	// Only checks that the content parses as JSON: returns "invalid" if it does not, null otherwise.
	private static String validateJson(String fileBean, String user) {
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}
			// Only a JSON object passes. A top-level array such as "[1]" makes the constructor
			// throw and is reported as "invalid".
			new JSONObject(fileBean);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return null;
	}

    /**
     * Rewrites the ids of the artifacts referenced by uploaded content (UPLOAD) or prepares
     * dashboard content for a scheduled run (SCHEDULE). Returns the modified content, or a
     * message listing what is missing or what failed.
     */
    public static String modifyContent(String content, String category, String owner, String mode, Map<String, Object> params,String fileName,String userName,String tenantName) {
        try {
        	AppLogger.logUserAction(owner, "Requested to modify file Content "+fileName, userName, tenantName, category, null);
            JSONObject jsonObj = null;
            // strbuf gathers every problem found in all layers. If it is non-empty at the end it
            // is returned instead of the dashboard, so the caller gets either the rewritten JSON
            // or the list of messages. temp holds the id from the most recent lookup anywhere in
            // the call and is not reset per widget.
            StringBuffer strbuf = new StringBuffer();
            int temp = 0;
            if ("DASHBOARD".equals(category)) {
            
                // Dashboard content is an object whose "layers" member maps layer names to layers;
                // each layer holds tabs, and each tab a widgetList.
                jsonObj = new JSONObject(content);              
                JSONObject artifactsMapping = null;                
                // fails early when the content has no layers
                jsonObj.getJSONObject("layers");
                @SuppressWarnings("rawtypes")
                final Iterator it = jsonObj.getJSONObject("layers").keys();
                while (it.hasNext()) {
                    final String layerName = it.next().toString();
                    final JSONObject layer = (JSONObject) jsonObj.getJSONObject("layers").get(layerName);
                    // artifactsMapping is rebuilt for each layer. It maps an uploaded id, as text,
                    // to the id found in this repository, and it drives the artifacts list and
                    // sourceHouse update at the end of the layer.
                    artifactsMapping = new JSONObject();
                    
                    JSONObject source = null;
                    BirtReportRunner reportRunner = null;
                    String escapedjson = null;
                    String filePath = null;
                    String missingAnalytics = new String();
                    if (layer.has("tabs") && (layer.getJSONArray("tabs").length() > 0)) {
                        final JSONArray widgetTabsArray = layer.getJSONArray("tabs");
                        for (int i = 0; i < widgetTabsArray.length(); i++) {

                            if (widgetTabsArray.getJSONObject(i).has("widgetList") && (widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").length() > 0)) {
                                final JSONArray widgetsArray = widgetTabsArray.getJSONObject(i).getJSONArray("widgetList");
                                for (int j = 0; j < widgetsArray.length(); j++) {
                                    if (widgetsArray.getJSONObject(j).has("widgetType")) {
                                        // Custom visualizations remap each ds or cds entry of
                                        // their source array on upload. A schedule run leaves them
                                        // untouched.
                                        if (widgetsArray.getJSONObject(j).getString("widgetType").contains("customVisualization")) {
                                            if (widgetsArray.getJSONObject(j).has("source") && widgetsArray.getJSONObject(j).getJSONArray("source").length() > 0) {
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    for (int k = 0; k < widgetsArray.getJSONObject(j).getJSONArray("source").length(); k++) {
                                                        final JSONObject sourceobj = widgetsArray.getJSONObject(j).getJSONArray("source").getJSONObject(k);
                                                        source = sourceobj;
                                                        if (sourceobj.has("sourceType") && sourceobj.has("sourceName")) {
                                                            if (Arrays.asList("ds", "cds").contains(sourceobj.getString("sourceType"))) {
                                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/",
                                                                    sourceobj.getString("sourceName"), sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds", owner);
                                                                if (temp > 0) {
                                                                    artifactsMapping.put(sourceobj.getString("sourceId"), String.valueOf(temp));

                                                                    widgetsArray.getJSONObject(j).getJSONArray("source").getJSONObject(k).put("sourceId", temp);

                                                                } else {
                                                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/") + ",Name=" + sourceobj.getString("sourceName") + ",Type=" + (sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds") + ") in dashboard", null);
                                                                    // Duplicates are suppressed by a substring search:
                                                                    // if the name already appears anywhere in strbuf,
                                                                    // even inside another message, no new entry is
                                                                    // added. The same idiom guards most of the messages
                                                                    // below.
                                                                    if (strbuf.indexOf(sourceobj.getString("sourceName")) < 0) {
                                                                        strbuf.append("missing:customVisualization-" + (sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/") + sourceobj.getString("sourceName") + "." + (sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds"));
                                                                    }
                                                                }

                                                            }

                                                        }


                                                    }
                                                } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                                }
                                            }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("filter") || widgetsArray.getJSONObject(j).getString("widgetType").contains("button") || widgetsArray.getJSONObject(j).getString("widgetType").contains("imageText")) {
                                            // these widgets have no sources to remap
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("alertWidget")) {

                                            // An alert widget must have alertConfig, or
                                            // getJSONObject throws and the whole call returns
                                            // "invalid :...". Within alertConfig, alertId,
                                            // alertPath and alertName are all needed for the
                                            // lookup in ALERTS as type alert.
                                            if (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertId") && widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") && widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertName")) {

                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("ALERTS", (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") 
                                                        : "/"), widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName"), "alert", owner);
                                                if (temp > 0) {
                                                    artifactsMapping.put(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId"), String.valueOf(temp));


                                                    widgetsArray.getJSONObject(j).getJSONObject("alertConfig").put("alertId", temp);




                                                } else {
                                                    if (strbuf.indexOf("alertid "+ widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId")) < 0) {
                                                        strbuf.append("missing: Alerts- "+widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName"));
                                                    }
                                                }
                                            } else {

                                                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=ALERTS,Path=" + (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName") + ") in dashboard", null);

                                                if(strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName")) < 0) {
                                                    strbuf.append("missing: AlertWidget -"+(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") : "/")+widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName")+"."+(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertId") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId") : "0"+""));
                                                }
                                            }

                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("formbuilder")) {

                                            // Form builders remap their own source first. Then
                                            // every element in
                                            // formBuilder[].formElements[].elements[] whose
                                            // valueFrom is "dataset" and whose controlDataset has
                                            // sourcePath, sourceName and sourceId is remapped too.
                                            // An element without valueFrom, or a dataset element
                                            // without controlDataset, makes the accessor throw and
                                            // ends the call as "invalid :...".
                                            if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                                if (Arrays.asList("ds", "cds").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {
                                                    temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", widgetsArray.getJSONObject(j).has("sourcePath") ? widgetsArray.getJSONObject(j).getString("sourcePath") 
                                                            : "/", widgetsArray.getJSONObject(j).getString("sourceName"), widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds", owner);
                                                    if (temp > 0) {
                                                        artifactsMapping.put(widgetsArray.getJSONObject(j).getString("sourceId"), String.valueOf(temp));
                                                        widgetsArray.getJSONObject(j).put("sourceId", temp);
                                                        if(widgetsArray.getJSONObject(j).has("formContents") && widgetsArray.getJSONObject(j).getJSONObject("formContents").has("formBuilder")) {

                                                            for(int formbuilder = 0;formbuilder < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").length();formbuilder++) {
                                                                for(int formelement = 0;formelement < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").length();formelement++) {
                                                                    for(int elementsArray = 0;elementsArray < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").length();elementsArray++) {
                                                                        if(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getString("valueFrom").equalsIgnoreCase("dataset") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceName") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceId")) {


                                                                            temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")
                                                                                    ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/",
                                                                                            widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName"),
                                                                                            widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds", owner);
                                                                            if (temp > 0) {

                                                                                artifactsMapping.put(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceId"), String.valueOf(temp));

                                                                                widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").put("sourceId", temp);
                                                                            } else {
                                                                                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" +( widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")  ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds") + ") in dashboard", null);


                                                                                if(strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName")) < 0) {
                                                                                    strbuf.append("missing: FormBuilder -"+(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")  ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName")+"."+(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds")+"");
                                                                                }
                                                                            }

                                                                        }


                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A source type other than ds or cds is reported as
                                                        // a missing FormBuilder source without any lookup.
                                                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds") + ") in dashboard", null);
                                                        if (strbuf.indexOf(widgetsArray.getJSONObject(j).getString("sourceName")) < 0) {
                                                            strbuf.append("missing: FormBuilder -"+(widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getString("sourceName")+"."+(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds"));
                                                        }
                                                    }

                                                }

                                            } else {
                                                // A widget missing sourceId, sourceName or
                                                // sourceType is reported. When sourceName or
                                                // sourceId is the absent key, building the message
                                                // itself throws and ends the call as "invalid :...".
                                                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Source of FormBuilder ,Path='/',Source Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",SourceID=" + (widgetsArray.getJSONObject(j).has("sourceId")  ?  widgetsArray.getJSONObject(j).getString("sourceId") : "") + ") in dashboard", null);
                                                strbuf.append("missing:FormBuilder-SourceName->'/'"+widgetsArray.getJSONObject(j).getString("sourceId")+"  Source Name->"+(widgetsArray.getJSONObject(j).has("sourceName")  ? widgetsArray.getJSONObject(j).getString("sourceName") :"")+  ((widgetsArray.getJSONObject(j).has("sourceType")) ? widgetsArray.getJSONObject(j).getString("sourceType") : " ") +" properties missing,");
                                            }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("noteBook")) {
                                        		
                                        		// Notebook widgets of type ipynb are looked up in
                                        		// the DASHBOARD category.
                                        		if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                        			if (Arrays.asList("ipynb").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {
                                        				 temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DASHBOARD", widgetsArray.getJSONObject(j).has("sourcePath")?
                                        		    		widgetsArray.getJSONObject(j).getString("sourcePath") : "/", widgetsArray.getJSONObject(j).getString("sourceName"), widgetsArray.getJSONObject(j).has("sourceType")
                                        		    		? widgetsArray.getJSONObject(j).getString("sourceType") : "ipynb", owner);
                                        		        if (temp > 0) {
                                        		        	artifactsMapping.put(widgetsArray.getJSONObject(j).getString("sourceId"),String.valueOf(temp));
                                        		        	widgetsArray.getJSONObject(j).put("sourceId", temp);
                                        		        		

                                        		        }else {
                                                        	
                                        		        	 AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds") + ",MappingID=" +(widgetsArray.getJSONObject(j).has("sourceMappingId") ? widgetsArray.getJSONObject(j).getString("sourceMappingId") : "") + ") in dashboard", null);
														if (strbuf.indexOf(widgetsArray.getJSONObject(j).getString("sourceName")) < 0) {
                                                             strbuf.append("missing:noteBook-"+(widgetsArray.getJSONObject(j).has("sourcePath") ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getString("sourceName")+"."+(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ipynb")+"\n");
                                                         }
													}
												} else {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,"ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + widgetsArray.getJSONObject(j).getString("sourceMappingName") + ",Type='map',MappingID=" + (widgetsArray.getJSONObject(j).has("sourceMappingId") ? widgetsArray.getJSONObject(j).getString("sourceMappingId") : "") + ") in dashboard",null);
													strbuf.append("missing:noteBook-Sourcetype 'ipynb' not found,");
												}

											} else {
												AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,"ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Source of Notebook ,Path='/',Source Name="+ widgetsArray.getJSONObject(j).getString("sourceName") + ",SourceID="+ ( widgetsArray.getJSONObject(j).has("sourceId") ? widgetsArray.getJSONObject(j).getString("sourceId") : "") + ") in dashboard", null);
													strbuf.append("missing:noteBook-SourceName->'/'"+ widgetsArray.getJSONObject(j).getString("sourceId") + "  Source Name->"+(widgetsArray.getJSONObject(j).has("sourceName") ? widgetsArray.getJSONObject(j).getString("sourceName") : "")+(widgetsArray.getJSONObject(j).has("sourceType")? widgetsArray.getJSONObject(j).getString("sourceType") : " ")+ " properties missing,");
                                        		 }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("olap")) {
                                        		// OLAP widgets get no id rewrite. Their
                                        		// datasourceName only has to match, ignoring case, a
                                        		// name in AppConfig.OLAP_DATASOURCES.
                                        		if(widgetsArray.getJSONObject(j).getJSONObject("olap").has("data")) { 
                                        			if(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").has("datasourceName")) {
                                        					boolean isDataSource = false;
                                        					for(Map olapSource : AppConfig.OLAP_DATASOURCES) {
                                        						if(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName").equalsIgnoreCase((String) olapSource.get("name"))) {
                                        							isDataSource = true;
                                        						}
                                        					}
                                        					if(isDataSource == false) {
                                        						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Olap is not found in application metadata for details (Owner=" + owner + ",Category=Olap, datasourceName=" + widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName")+ ",Type=olap, in dashboard", null);
														if (strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName")) < 0) {
	                                                        strbuf.append("missing:olap-"+ widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName") +" is not found in metadata OLAP_DATASOURCES");
														}
                                        					}
                                        			}else {
                                        				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Olap datasourceName is not found in file for details (Owner=" + owner + ",Category=Olap, datasourceName=" + widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").optString("datasourceName")+ ",Type=olap, in dashboard", null);
                                                        if (strbuf.indexOf("missing:olap-datasourceName is missing") < 0) {
                                                        	strbuf.append("missing:olap-datasourceName is missing ");
                                                        }
                                        			}
                                        			
                                        			
                                        		}else {
                                        			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Olap data object is not found for details (Owner=" + owner + ",Category=Olap, datasourceName=" + ",Type=olap, in dashboard", null);
                                        			if (strbuf.indexOf("missing:olap-configuration not found in uploaded file") < 0) {
                                        				strbuf.append("missing:olap-configuration not found in uploaded file \n");
                                        		    }
                                        		}
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("reportManagement")) {
												// Report-management widgets need all five keys. For
												// ds or cds sources, both the dataset and the
												// mapping (MAPPING at "/", type map) are looked up.
												// The mapping lookup runs even when the dataset was
												// not found.
												if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType") && widgetsArray.getJSONObject(j).has("sourceMappingId") && widgetsArray.getJSONObject(j).has("sourceMappingName")) {
													source = widgetsArray.getJSONObject(j);
													if (Arrays.asList("ds", "cds").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {

														temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS",
																source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"),
																source.has("sourceType") ? source.getString("sourceType") : "ds", owner);
														if (temp > 0) {
															artifactsMapping.put(source.getString("sourceId"), String.valueOf(temp));
															widgetsArray.getJSONObject(j).put("sourceId", temp);
														} else {
															AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" + (source.has("sourceType") ? source.getString("sourceType") : "ds") + ",MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
															if (strbuf.indexOf(source.getString("sourceName")) < 0) {
																strbuf.append("missing:reportManagement-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+(source.has("sourceType") ? source.getString("sourceType") : "ds")+"."+(source.has("sourceMappingId") ? source.getString("sourceMappingId") : "")+"\n");
															}
														}
														int mappingId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("MAPPING", "/", source.getString("sourceMappingName"), "map", owner);
														if (mappingId > 0) {
															artifactsMapping.put(source.getString("sourceMappingId"), String.valueOf(mappingId));
															widgetsArray.getJSONObject(j).put("sourceMappingId", mappingId);
														}else {
															AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
															if (strbuf.indexOf(source.getString("sourceMappingName")) < 0) {
																strbuf.append("missing:reportManagement- SourceMap named '/'"+ source.getString("sourceMappingName")+".map and ID-"+ (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ",");
															}
														}
													} else {
														AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
														if (strbuf.indexOf("'ds' or 'cds'") < 0) {
															strbuf.append("missing:reportManagement-Sourcetype 'ds' or 'cds' not found,");
														}
													}
												} else {
													AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
													if (strbuf.indexOf(source.getString("sourceMappingName")) < 0) {
														strbuf.append("missing:reportManagement-MappingName->'/'"+source.getString("sourceMappingName")+".map MappingID->"+(source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + (source.has("sourceMappingName") ? source.getString("sourceMappingName") : "none")+" properties missing,");
													}
												} 
                                        } else if (widgetsArray.getJSONObject(j).has("sourcePath") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                            // Widgets reaching here have sourcePath, sourceName
                                            // and sourceType and are handled by type. For analytic
                                            // widgets on upload, the analytic is found by name in
                                            // ANALYTIC at "/" and its dataset through
                                            // dataSetDetails. A schedule run uses the stored
                                            // sourceId and datasetId. Nothing more is done unless
                                            // the analytic's file exists on disk.
                                            if (widgetsArray.getJSONObject(j).getString("widgetType").contains("analytic")) {
                                                int sourceId = 0;

                                                source = widgetsArray.getJSONObject(j);
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    sourceId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("ANALYTIC", "/", source.getString("sourceName"), "ana", owner);
                                                } else {
                                                    sourceId = Integer.valueOf(source.getString("sourceId"));

                                                }
                                                if (sourceId == 0) {
                                                    missingAnalytics += "analytic-" + source.getString("sourceName") + ".ana, ";
                                                }
                                                filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" +tenantName+ DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(sourceId);

                                                if (Paths.get(filePath).toFile().exists()) {
                                                String filename = Paths.get(filePath).getFileName().toString();

                                                try {
                                                    escapedjson = new String(Files.readAllBytes(Paths.get(filePath)));

                                                    JSONObject analyticObj = new JSONObject(escapedjson);
                                                    int dataSourceId = 0;
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        dataSourceId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.getJSONObject("dataSetDetails").has("datasetPath") ? source.getJSONObject("dataSetDetails").getString("datasetPath") : "/", source.getJSONObject("dataSetDetails").get("datasetName").toString(), source.getJSONObject("dataSetDetails").has("datasetType") ? source.getJSONObject("dataSetDetails").getString("datasetType") : "ds", owner);


                                                    } else {
                                                        dataSourceId = Integer.valueOf(source.getJSONObject("dataSetDetails").get("datasetId").toString());

                                                    }
                                                    if (dataSourceId == 0) {

                                                        missingAnalytics += "analytic-" + (source.getJSONObject("dataSetDetails").has("datasetPath") ?  source.getJSONObject("dataSetDetails").getString("datasetPath") : "/") + source.getJSONObject("dataSetDetails").get("datasetName").toString() + ".ds, ";
                                                    }
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        if (sourceId > 0 && dataSourceId > 0) {

                                                            // On upload, the analytic file itself is rewritten
                                                            // only when its datasetId differs from the found id
                                                            // and its datasetOwner equals owner.
                                                            if (!String.valueOf(dataSourceId).equals(analyticObj.getJSONObject("datasetDetails").getString("datasetId")) && owner.equals(analyticObj.getString("datasetOwner"))) {
                                                                analyticObj.getJSONObject("datasetDetails").put("datasetId", String.valueOf(dataSourceId));
                                                                Files.write(Paths.get(filePath), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                                            }
                                                            // The mapping entries are keyed by the uploaded ids.
                                                            // They must be read here, before the widget's
                                                            // sourceId and datasetId are overwritten just below.
                                                            artifactsMapping.put(source.get("sourceId").toString(), String.valueOf(sourceId));

                                                            artifactsMapping.put(source.getJSONObject("dataSetDetails").get("datasetId").toString(), String.valueOf(dataSourceId));


                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(sourceId));


                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceOwner", DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileById(sourceId,"SYSTEM").getOwner());

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).getJSONObject("dataSetDetails").put("datasetId", String.valueOf(dataSourceId));

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).getJSONObject("dataSetDetails").put("datasetOwner", DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileById(dataSourceId,"SYSTEM").getOwner());

                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        // For a schedule run, the dataset is read and given
                                                        // this widget's parameter values when it is a
                                                        // ParameterDataset. Its metaData and hierarchies are
                                                        // attached to the analytic together with an empty
                                                        // cacheData list.
                                                        Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(dataSourceId));                                    
                                                        if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                            dataset.put("paramValues", params.get(source.getString("widgetId")));
                                                        }
                                                        List<Object> cacheData = new ArrayList<>();
                                                        if (cacheData != null) {

                                                            try {
                                                                analyticObj.put("analyticCacheFlag", true);

                                                                analyticObj.put("cacheData", cacheData);
                                                                analyticObj.put("type", "analytic");

                                                                if (dataset.containsKey("metaData")) {
                                                                    analyticObj.getJSONObject("datasetDetails").put("metaData", dataset.get("metaData"));
                                                                }

                                                                if (dataset.containsKey("hierarchies")) {
                                                                    analyticObj.getJSONObject("datasetDetails").put("hierarchies", dataset.get("hierarchies"));
                                                                }
                                                            } catch (Exception e) {
                                                            	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, e.getMessage(), e);
                                                            }

                                                            // Both conditionals are constant, so the version is
                                                            // always created in ANALYTIC with root folder "/" +
                                                            // owner. It is named after the analytic file without
                                                            // its extension. The widget's sourceId becomes the
                                                            // new version id even when that id is zero or less.
                                                            final int fileVersionId = FileCreator.createFileVersion("ana".equalsIgnoreCase("ana") ? "ANALYTIC" : "DASHBOARD", "/", owner, filename.substring(0, filename.lastIndexOf(".")), "analytic", "PVT", null, null == null ? "/" + owner : null, userName, tenantName);
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", fileVersionId);
                                                            if (fileVersionId > 0) {
                                                                Object id = null;
                                                                if (analyticObj.has("id")) {
                                                                    id = analyticObj.get("id");
                                                                }

                                                                // The copy written to the owner's ANALYTIC folder
                                                                // carries the new id and the schedule data. Then the
                                                                // original id is restored, the transient keys are
                                                                // removed, and analyticsId and outputName are added.
                                                                // That trimmed object overwrites the source analytic
                                                                // file.
                                                                analyticObj.put("id", fileVersionId);
                                                                Files.write(Paths.get(AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("ANALYTIC") + "/" +  filename.substring(0, filename.lastIndexOf(".")) + ".analytic"), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                                                if (id != null) {
                                                                    analyticObj.put("id", id);
                                                                }

                                                                if (analyticObj.has("type")) {
                                                                    analyticObj.remove("type");
                                                                }
                                                                if (analyticObj.has("cacheData")) {
                                                                    analyticObj.remove("cacheData");
                                                                }

                                                                if (analyticObj.getJSONObject("datasetDetails").has("metaData")) {
                                                                    analyticObj.getJSONObject("datasetDetails").remove("metaData");
                                                                }

                                                                if (analyticObj.getJSONObject("datasetDetails").has("hierarchies")) {
                                                                    analyticObj.getJSONObject("datasetDetails").remove("hierarchies");
                                                                }

                                                                try {
                                                                    analyticObj.put("analyticsId", fileVersionId);
                                                                    analyticObj.put("outputName", filename.substring(0, filename.lastIndexOf(".")));
                                                                } catch (JSONException e) {
                                                                }

                                                                try {
                                                                    Files.write(Paths.get(filePath), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                                                                } catch (Exception e1) {
                                                                	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob.class, e1.getMessage(), e1);
                                                                }
                                                            }
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                }
                                                }




                                            } else if (!widgetsArray.getJSONObject(j).getString("widgetType").equalsIgnoreCase("filter")) {
                                                source = widgetsArray.getJSONObject(j);

                                                // For ds widgets on upload, only the lookup runs
                                                // here; the generic remap after this chain then
                                                // applies temp. On a schedule run, the dataset is
                                                // read, its metaData and hierarchies are copied onto
                                                // the widget, and data is set to an empty string.
                                                if ("ds".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "ds", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=ds) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")+".ds") < 0) {
                                                            	strbuf.append("missing:"+source.getString("widgetType")+"-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".ds \n");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        try {
                                                            Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId"))));

                                                            if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                                dataset.put("paramValues", params.get(source.getString("widgetId")));
                                                            }

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("data", "");
                                                            if (dataset.containsKey("metaData")) {
                                                                widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("metaData", dataset.get("metaData"));
                                                            }
                                                            if (dataset.containsKey("hierarchies")) {
                                                                widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("hierarchies", dataset.get("hierarchies"));
                                                            }
                                                        } catch (Exception e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            // A schedule failure appends the raw exception
                                                            // message without a "missing:" prefix, so the call
                                                            // returns that message text.
                                                            strbuf.append(""+e.getMessage()+"\n");
                                                        }



                                                    }

                                                } else if ("cds".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {

                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "cds", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=cds) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                           
                                                            if(strbuf.indexOf(source.getString("sourceName")+".cds") < 0) {
                                                            	  strbuf.append("missing:"+source.getString("widgetType")+"-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".cds ");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                                    }

                                                } else if ("rptdesign".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "rptdesign", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=rptdesign) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")+".rptdesign") < 0) {
                                                            	  strbuf.append("missing:report-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".rptdesign \n");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));
                                                        IReportRunnable design = null;
                                                        // One BIRT runner is created lazily per layer and
                                                        // reused by later rptdesign widgets in the same
                                                        // layer.
                                                        if (reportRunner == null) {
                                                            reportRunner = new BirtReportRunner(userName, tenantName);
                                                        }
                                                        try {
                                                            design = reportRunner.openDesign(filePath);
                                                        }
                                                        catch (NumberFormatException e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            // Design errors return a message at once, and the
                                                            // rest of the dashboard is not processed.
                                                            return "invalid-Report (rptdesign) schedule excecution fails";
                                                        }
                                                        catch (EngineException e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            return "missing-Report (rptdesign) schedule excecution fails";
                                                        }
                                                        try {

                                                            // The output record is created in REPORTS under
                                                            // /Output/Temp/ before the run, so its id names the
                                                            // rptdocument the task writes. Report parameters are
                                                            // converted only when params has an entry for this
                                                            // widget's widgetId.
                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "rptdocument", "PVT", null, "/" + owner, userName, tenantName);


                                                            IRunTask task = reportRunner.createRunTask(design, (params != null && params.containsKey(source.getString("widgetId"))) ? new ReportRenderer2(userName,tenantName).convertParameterValues(BirtEngineManager.getInstance().getReportEngine(userName,tenantName), design, (Map) params.get(source.getString("widgetId")),userName,tenantName) : null, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".rptdocument");
                                                            task.run();
                                                            task.close();

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "rptdocument");
                                                            // After a successful run, the widget points at the
                                                            // generated rptdocument instead of the design.
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            // On failure, the output record, if one was made, is
                                                            // deleted through the "f" bean, and the call returns
                                                            // the error text.
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);
                                                            }
                                                            return "invalid:-(rptdesign) report fails-"+e.getMessage();
                                                        }
                                                    }

                                                } else if ("jasper".equalsIgnoreCase(source.getString("sourceType")) || "jrxml".equalsIgnoreCase(source.getString("sourceType"))) {
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        // A jasper or jrxml source is looked up first as
                                                        // jasper, then as jrxml, under the same name.
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "jasper", owner);
                                                        if (temp < 1) {
                                                            temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "jrxml", owner);
                                                        }
                                                        if (temp < 1) {

                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" +  source.getString("sourceType") + ") in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")) < 0) {
                                                            	strbuf.append("missing:report-(jasper)->"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+source.getString("sourceType"));
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));

                                                        try {

                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "phtml", "PVT", null, "/" + owner, userName, tenantName);


                                                            // Runs the report into a paged phtml JSON file at
                                                            // the new record's temp path, then points the widget
                                                            // at that record.
                                                            runJasperReport(source.getString("sourceId"), filePath, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".phtml", "phtml", (List) null, userName, tenantName);

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "phtml");
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);

                                                                // A failed jasper run returns only when an output
                                                                // record was created and the name is not already in
                                                                // strbuf. Otherwise processing continues.
                                                                if(strbuf.indexOf(source.getString("sourceName")) < 0) {
                                                                	return "invalid:Report-(jasper) fails "+e.getMessage();
                                                                }
                                                            }
                                                        }

                                                    }



                                                } else if ("prpt".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "prpt", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=prpt) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            
                                                            if(strbuf.indexOf(source.getString("sourceName")+".prpt") < 0) {
                                                            	strbuf.append("missing:report-"+source.getString("sourceName")+".prpt");
                                                            }
                                                        }
                                                    }
                                                    if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));

                                                        try {
                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "prptdocument", "PVT", null, "/" + owner, userName, tenantName);

                                                            // prpt sources are run through Pentaho into a
                                                            // prptdocument output record. A failure without an
                                                            // output record is only logged.
                                                            runPentahoReport(source.getString("sourceId"), filePath, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".prptdocument", "prptdocument", null);

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "prptdocument");

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);

                                                                return "invalid:report (prpt) fails "+e.getMessage();

                                                            }
                                                        }

                                                    }
                                                } else if (Arrays.asList("prptdocument", "rptdocument", "phtml").contains(source.getString("sourceType"))) {

                                                    // Outputs already generated (prptdocument,
                                                    // rptdocument, phtml) are only looked up on upload;
                                                    // a schedule run leaves them as they are.
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), source.getString("sourceType"), owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" + source.getString("sourceType") + ") in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName") +"."+source.getString("sourceType")) < 0) {
                                                            strbuf.append("missing:"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+source.getString("sourceType"));
                                                            }
                                                        }
                                                    }


                                                } else {
                                                    // unsupported type

                                                }

                                                // Generic remap for these widgets on upload: a
                                                // positive temp maps the widget's old sourceId to
                                                // temp and replaces it. temp is the call-wide
                                                // variable, so it holds whatever the branches above
                                                // stored last.
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    if (temp > 0) {
                                                        artifactsMapping.put(widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).get("sourceId").toString(), String.valueOf(temp));


                                                        widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", temp);

                                                    }
                                                }

                                            } else {
                                                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid dashboard:" + fileName + ". \"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                strbuf.append("missing:\"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""));

                                            }
                                        }

                                    } else {

                                    	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid dashboard:" + fileName + ". widgetType not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                        if (strbuf.indexOf("widgetType property not found in tab Named") < 0) {
                                        	strbuf.append("missig:widgetType property not found in tab Named="+(widgetTabsArray.getJSONObject(i).get("tabName"))+"");
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // A layer without tabs ends the call at once, dropping any messages
                        // gathered for earlier layers.
                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, fileName + ": invalid dashboard contents,doesn't contains tabs", null);
                        return "invalid contents: dashboard doesn't contains any tabs";
                    }
                    
                    // This block sits inside the layer loop, so the dashboard-level filters are
                    // revisited for every layer, and their remapped ids enter that layer's
                    // artifactsMapping. Only filters whose filterProperties.filterFrom is
                    // "dataset" are remapped.
                    if(jsonObj.has("filters") && jsonObj.getJSONArray("filters").length() > 0) {
                    	JSONArray filters = jsonObj.getJSONArray("filters");
                    	for(int i =0;i<filters.length();i++) {
                    		JSONObject filterObject = filters.getJSONObject(i);
                    		if(filterObject.has("filterProperties")) {
                    			if(filterObject.getJSONObject("filterProperties").has("filterFrom") && "dataset".equalsIgnoreCase(filterObject.getJSONObject("filterProperties").getString("filterFrom"))) {
                    				if(filterObject.has("filterSource")) {
                                      if (filterObject.getJSONObject("filterSource").has("sourcePath") && filterObject.getJSONObject("filterSource").has("sourceType") && filterObject.getJSONObject("filterSource").has("sourceName")) {
                                        if ("ds".equalsIgnoreCase(filterObject.getJSONObject("filterSource").getString("sourceType"))) {
                                            if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/",
                                                        filterObject.getJSONObject("filterSource").getString("sourceName"), "ds", owner);
                                                if (temp > 0) {
                                                    artifactsMapping.put(jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").get("sourceId").toString(), String.valueOf(temp));


                                                    jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourceId", temp);
                                                    if(!filterObject.getJSONObject("filterSource").has("sourcePath")) {
                                                    	jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourcePath","/");
                                                    }

                                                } else {
                                                	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/") + ",Name=" + filterObject.getJSONObject("filterSource").getString("sourceName") + ",Type=ds) in dashboard for filter filterName=" + (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                                     if(strbuf.indexOf(filterObject.getJSONObject("filterSource").getString("sourceName")+".ds") < 0) {
                                                     strbuf.append("missing:filter-"+(filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/")+filterObject.getJSONObject("filterSource").getString("sourceName")+".ds ,");
                                                     }
                                                }
                                            } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                    

                                                try {
                                                    // The schedule path reads sourceId from the filter
                                                    // object itself, not from filterSource. When it is
                                                    // absent or the dataset cannot be read, the call
                                                    // returns "missing:filters schedule excecution
                                                    // fails".
                                                    Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(filterObject.getString("sourceId"))));

                                                    if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                        dataset.put("paramValues", params.get(filterObject.getString("filterName")));
                                                    }

                                                    jsonObj.getJSONArray("filters").getJSONObject(i).put("data", "");
                                                    if (dataset.containsKey("metaData")) {
                                                        jsonObj.getJSONArray("filters").getJSONObject(i).put("metaData", dataset.get("metaData"));
                                                    }

                                                    if (dataset.containsKey("hierarchies")) {
                                                        jsonObj.getJSONArray("filters").getJSONObject(i).put("hierarchies", dataset.get("hierarchies"));
                                                    }

                                                } catch (Exception e) {
                                                	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
                                                    return "missing:filters schedule excecution fails";
                                                }



                                            }

                                        }

                                        if ("cds".equalsIgnoreCase(filterObject.getJSONObject("filterSource").getString("sourceType"))) {
                                            if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/",
                                                        filterObject.getJSONObject("filterSource").getString("sourceName"), "cds", owner);
                                                if (temp > 0) {
                                                    artifactsMapping.put(jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").get("sourceId").toString(), String.valueOf(temp));


                                                    jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourceId", temp);
                                                    if(!filterObject.getJSONObject("filterSource").has("sourcePath")) {
                                                    	jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourcePath","/");
                                                    }

                                                } else {
                                                	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/") + ",Name=" + filterObject.getJSONObject("filterSource").getString("sourceName") + ",Type=cds) in dashboard for filter filterName=" + (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                                    
                                                if(strbuf.indexOf(filterObject.getJSONObject("filterSource").getString("sourceName")+".cds") < 0) {                                                
                                                    strbuf.append("missing:filter-"+(filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/")+filterObject.getJSONObject("filterSource").getString("sourceName")+".cds");
                                                }
                                                }
                                            } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                     
                                            }
                                        }

                                      } else {
                                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : "") , null);
                                        if (strbuf.indexOf("Filter named "+ (filterObject.has("filterName") ? filterObject.get("filterName") : "")+" missing sourcePath or sourceType or sourceName") < 0) {
                                        	strbuf.append("missing:Filter named "+ (filterObject.has("filterName") ? filterObject.get("filterName") : "")+" missing sourcePath or sourceType or sourceName");
                                        }
                                      }
                                    	
                                    }else {
                                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"filterSource\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                        if (strbuf.indexOf("filterSource property in filterProperty not found") < 0) {
                                        	strbuf.append("missing:Filter-> filterSource property in filterProperty not found,");
                                        }
                                    }
                    				
                    			}
                    			
                    		}else {
                    			
                    			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"filterProperties\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : "") , null);
                                if (strbuf.indexOf("filterProperties property is not found") < 0) {
                                	strbuf.append("missing:Filter-> filterProperties property is not found ");
                                }
                    			 
                    		}
                    		
                    	}
                    	
                    	
                    }
                    


                    // artifactsIds is built per layer; on a schedule run it stays empty.
                    final List<Integer> artifactsIds = new ArrayList<>();


                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                        if (layer.has("artifacts")) {
                            // The guard tests the layer for "artifacts", while the ids are read
                            // from the dashboard's top-level array.
                            final JSONArray artifacts = jsonObj.getJSONArray("artifacts");

                            for (int i = 0; i < artifacts.length(); i++) {
                                // Empty strings and JSON null are skipped (JSONObject.NULL equals
                                // null). Every other entry is cast to Integer, so a string id
                                // throws and the call returns "invalid :...".
                                if (!artifacts.get(i).equals("") && !artifacts.get(i).equals(null)) {
                                    artifactsIds.add((Integer) artifacts.get(i));
                                }
                            }
                            // Each mapping replaces the old id with the new one, both in the list
                            // and in the layer's sourceHouse: artifacts [12, 40] with mapping
                            // {"12":"305"} become [305, 40]. Keys must be numeric for
                            // Integer.valueOf.
                            for (Iterator iterator = artifactsMapping.keys(); iterator.hasNext();) {
                                String keys = (String) iterator.next();

                                if (!keys.equals("")) {
                                    Collections.replaceAll(artifactsIds, Integer.valueOf(keys), Integer.valueOf(artifactsMapping.getString(keys)));
                                    
                                    updateDashboardSourceId(layer,keys,artifactsMapping.getString(keys));
                                    
                                }
                            }
                            layer.put("artifacts", artifactsIds);
                        }
                    }  
                    
            		// The layer is written back. The top-level artifacts array is replaced by this
            		// layer's list, so after the loop it holds the last layer's list.
            		jsonObj.getJSONObject("layers").put(layerName, layer);
            		jsonObj.put("artifacts", artifactsIds);            	
                    
                }                           
                if (strbuf.length() > 0) {
                    return strbuf.toString();
                }
                return jsonObj.toString();
            } else if ("MERGE".equals(category)) {
                return modifyMerge(content,owner,userName,tenantName);
            } else if ("MAPPING".equals(category)) {
                return modifyMapping(content,owner,userName,tenantName);
            } else if ("DATASETS".equals(category)) {

                return modifyDataset(content,owner,userName,tenantName);
            } else if ("ADHOC".equals(category)) {
            	// ADHOC files ending in .template or .report are fly report templates; anything
            	// else is a fly report. For a name without ".", lastIndexOf gives -1, so the whole
            	// name is compared as the extension.
            	String extension = fileName.substring(fileName.lastIndexOf(".")+1);
            	if("template".equalsIgnoreCase(extension) || "report".equalsIgnoreCase(extension)) {
            		return modifyFlyReportTemplates(content,owner,userName,tenantName);
            	}
            	else {
            		return modifyFlyReport(content,owner,userName,tenantName);
            	}
            }
            // Categories without a rewrite step return null.
            return null;
        } catch (Exception ex) {
        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, ex.getMessage(), ex);
            // Any exception not caught further in, e.g. from a missing "layers" object, returns
            // "invalid :" followed by its message.
            return "invalid :"+ex.getMessage();
        }

    }

	/**
	 * Reads a stored JSON data file. With isMetadata false and rowsLimit -1, Jackson parses the
	 * whole file into a map. Otherwise the file is streamed, expecting "format" first, then
	 * optional clientScriptInfo and metaData, then data. For "json", data is an array of row
	 * objects and the result is column descriptors or {format, clientScriptInfo, metadata, data}.
	 * For "sjson", data is an array of arrays and the result is the header array or {format,
	 * clientScriptInfo, data}. Other layouts yield null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	public static Object readJsonData(String repoPath, boolean isMetadata, Map<String, Map<String, Object>> columnsArr,
			int rowsLimit, String columnsFilter, String metaDataFile, String dataFile) {
		Path fjson = Paths.get(repoPath);
		if (fjson.toFile().exists()) {
			String ciInfo = null;
			com.google.gson.stream.JsonReader jsonReader = null;
			Map<String, Object> rpmap = null;
			List<Map<String, Object>> metaData = null;
			try {
				if (!isMetadata && rowsLimit == -1) {
					rpmap = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(repoPath).toAbsolutePath()),
							new TypeReference<Map<String, Object>>() {
							});
				} else {
					// The streaming reader decodes UTF-8 and is lenient, so it accepts relaxed
					// JSON syntax such as unquoted names.
					jsonReader = new com.google.gson.stream.JsonReader(
							new InputStreamReader(new FileInputStream(new File(repoPath)), "UTF-8"));
					jsonReader.setLenient(true);
					// The first member's value is read with nextString, which accepts strings and
					// numbers. If that first key is not "format" with a json or sjson value, the
					// result is null.
					if (jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
						jsonReader.beginObject();
						while (jsonReader.hasNext()) {
							String key = jsonReader.nextName();
							String value = jsonReader.nextString();
							if (key.equals("format") && value.equalsIgnoreCase("json")) {
								String nextKey = jsonReader.nextName();
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("clientScriptInfo")) {
									ciInfo = jsonReader.nextString();
									nextKey = jsonReader.nextName();
								}
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("metaData")) {
									metaData = new ArrayList<Map<String, Object>>();
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										// metaData entries are objects of typed values. Numbers
										// without "." become Integer, others Double, and a number
										// that overflows int, such as 3000000000, is kept as its
										// text.
										while (jsonReader.hasNext() && jsonReader
												.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
											jsonReader.beginObject();
											if (jsonReader.hasNext()) {
												Map<String, Object> map = new HashMap<String, Object>();
												while (jsonReader.hasNext()) {
													String column = jsonReader.nextName();
													if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.NULL) {
														map.put(column, JSONObject.NULL);
														jsonReader.nextNull();
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.STRING) {
														map.put(column, jsonReader.nextString());
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
														map.put(column, jsonReader.nextBoolean());
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.NUMBER) {
														String nr = jsonReader.nextString();
														try {
															map.put(column,
																	(!nr.contains(".") ? Integer.valueOf(nr)
																			: Double.valueOf(nr)));
														} catch (NumberFormatException ex) {
															map.put(column, nr);
														}
													} else {
														map.put(column, jsonReader.nextString());
													}
												}
												metaData.add(map);
												jsonReader.endObject();
											}
										}
									}
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
										jsonReader.endArray();
									}
									nextKey = jsonReader.nextName();
								}
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("data")) {
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										if (jsonReader
												.hasNext() && jsonReader
														.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
											// With isMetadata set and no metaData section, the
											// column descriptors come from the first row's keys
											// alone. Every column is typed "String" and its value
											// skipped.
											if (isMetadata && metaData == null) {
												jsonReader.beginObject();
												if (jsonReader.hasNext()) {
													List<Map<String, Object>> rpList = new ArrayList<Map<String, Object>>();
													Map<String, Object> map = null;
													while (jsonReader.hasNext()) {
														String key1 = jsonReader.nextName();
														// A column's alias is the non-blank "alias" in
														// columnsArr for its key, else the key;
														// columnsFilter lists aliases, not keys. With
														// columnsArr {"amt": {"alias": "Amount"}} and filter
														// "Amount,Region", key amt is kept as Amount.
														String alias = (columnsArr != null && columnsArr.containsKey(key1)
																&& StringUtils
																		.isNotBlank(
																				(String) columnsArr.get(key1).get("alias"))
																				? columnsArr.get(key1).get("alias")
																						.toString()
																				: key1);
														if ((columnsFilter == null)
																|| (columnsFilter != null && Arrays
																		.asList(columnsFilter.split(",")).contains(alias))) {
															map = new HashMap<String, Object>();
															map.put("key", key1);
															map.put("type", "String");
															map.put("alias", alias);
															rpList.add(map);
														}
														jsonReader.skipValue();
													}
													jsonReader.endObject();
													return rpList;
												} else {
													jsonReader.endObject();
													return null;
												}
											} else if (isMetadata && metaData != null) {
												jsonReader.skipValue();
												continue;
											} else {
												List<Map<String, Object>> rpList = new ArrayList<Map<String, Object>>();
												Map<String, Object> jobj = null;
												int cl = 0;
												// rowsLimit is never -1 here, because that case took
												// the full Jackson read above. A positive value caps
												// the rows, and zero or another negative value
												// yields an empty data list.
												while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))
														&& jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
													jsonReader.beginObject();
													jobj = new LinkedHashMap<String, Object>();
													while (jsonReader.hasNext()) {
														String key2 = jsonReader.nextName();
														String alias = (columnsArr != null && columnsArr.containsKey(key2)
																&& StringUtils
																		.isNotBlank((String) columnsArr.get(key2).get("alias"))
																		? columnsArr.get(key2).get("alias")
																				.toString()
																		: key2);
														if ((columnsFilter == null)
																|| (columnsFilter != null && Arrays
																		.asList(columnsFilter.split(",")).contains(alias))) {
															if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NULL) {
																jobj.put(alias, JSONObject.NULL);
																jsonReader.nextNull();
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.STRING) {
																jobj.put(alias, jsonReader.nextString());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
																jobj.put(alias, jsonReader.nextBoolean());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
																// Nested objects are read through readJsonIntoMap
																// with the column alias as the key for every member.
																// hm therefore ends with a single entry under the
																// alias, holding the last member's value.
																LinkedHashMap<String, Object> hm = new LinkedHashMap<String, Object>();
																jsonReader.beginObject();
																if (jsonReader.hasNext()) {
																	while (jsonReader.hasNext()) {
																		readJsonIntoMap(jsonReader, hm, alias, jsonReader.nextName());
																	}
																}
																jsonReader.endObject();
																jobj.put(alias, hm);
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
																jsonReader.beginArray();
																LinkedList<Object> llist = new LinkedList<Object>();
																if (jsonReader.hasNext()) {
																	while (jsonReader.hasNext()) {
																		readJsonIntoList(jsonReader, llist, alias, key2);
																	}
																}
																jsonReader.endArray();
																jobj.put(alias, llist);
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NUMBER) {
																// Same number rule as for metaData: Integer without
																// ".", Double with it, and the text itself when the
																// value overflows int.
																String nr = jsonReader.nextString();
																try {
																	jobj.put(alias, nr.contains(".")
																			? Double.valueOf(nr)
																			: Integer.valueOf(nr));
																} catch (NumberFormatException ex) {
																	jobj.put(alias, nr);
																}
															} else {
																jobj.put(alias, jsonReader.nextString());
															}
														} else {
															jsonReader.skipValue();
														}
													}
													jsonReader.endObject();
													cl++;
													rpList.add(jobj);
												}
												// The metaData section read above is returned under
												// the key "metadata", in lower case.
												rpmap = new HashMap<String, Object>();
												rpmap.put("format", "json");
												if (ciInfo != null) {
													rpmap.put("clientScriptInfo", ciInfo);
												}
												if (metaData != null) {
													rpmap.put("metadata", metaData);
												}
												rpmap.put("data", rpList);
												return rpmap;
											}
										} else {
											return null;
										}
									} else {
										return null;
									}
								} else {
									return null;
								}
							} else if (key.equals("format") && value.equalsIgnoreCase("sjson")) {
								Map<String, Object> rpmap2 = null;
								String nextKey2 = jsonReader.nextName();
								if (jsonReader.hasNext() && nextKey2.equalsIgnoreCase("clientScriptInfo")) {
									ciInfo = jsonReader.nextString();
									nextKey2 = jsonReader.nextName();
								}
								int cl = 0;
								List<Integer> ind = null;
								Gson gson = new GsonBuilder().serializeNulls().create();
								if (jsonReader.hasNext() && nextKey2.equalsIgnoreCase("data")) {
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										// For sjson with isMetadata, the first inner array of data
										// is returned as Gson parses it, so its numbers are
										// Doubles.
										if (isMetadata) {
											if (jsonReader
													.hasNext() && jsonReader
															.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
												return (List) gson.fromJson(jsonReader, List.class);
											} else {
												return null;
											}
										} else {
											List<Object> jsonArray = new ArrayList<Object>();
											ind = null;
											// the first array holds the column metadata, the following ones the rows
											int i = 0;
											// i stays 0 until the first element, the column
											// header, has been read whole by Gson; every later
											// array is a row. With columnsFilter, ind collects the
											// positions of header entries whose alias is listed,
											// and only those positions survive in each row.
											// Aliases [Region, Amount, Date] with filter "Amount"
											// give ind [1], so a row [N, 5, x] becomes [5]. cl
											// counts rows only, and as above rowsLimit is never -1
											// here.
											while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))) {
												if (jsonReader
														.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY
														&& i != 0) {
													jsonReader.beginArray();
													List<Object> jarr = new ArrayList<Object>();
													int j = 0;
													while (jsonReader.hasNext()) {
														if ((columnsFilter == null)
																|| (columnsFilter != null && ind.contains(j))) {
															if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NULL) {
																jarr.add(JSONObject.NULL);
																jsonReader.nextNull();
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.STRING) {
																jarr.add(jsonReader.nextString());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
																jarr.add(jsonReader.nextBoolean());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NUMBER) {
																String nr = jsonReader.nextString();
																try {
																	if (nr.contains(".")) {
																		jarr.add(Double.valueOf(nr));
																	} else {
																		jarr.add(Integer.valueOf(nr));
																	}
																} catch (NumberFormatException ex) {
																	jarr.add(nr);
																}
															} else {
																jarr.add(jsonReader.nextString());
															}
														} else {
															jsonReader.skipValue();
														}
														j++;
													}
													cl++;
													jsonArray.add(jarr);
													jsonReader.endArray();
												} else {
													i++;
													if (columnsFilter != null) {
														ind = new ArrayList<Integer>();
														List jlist = new ArrayList();
														for (List c : (List<List>) gson.fromJson(jsonReader,
																List.class)) {
															for (int j = 0; j < c.size(); j++) {
																Map cc = (Map) c.get(j);
																String alias = cc.get("alias").toString();
																if (Arrays.asList(columnsFilter.split(",")).contains(alias)) {
																	ind.add(j);
																	jlist.add(cc);
																}
															}
														}
														jsonArray.add(jlist);
													} else {
														jsonArray.add((List) gson.fromJson(jsonReader, List.class));
													}
												}
											}
											rpmap2 = new HashMap<String, Object>();
											rpmap2.put("format", "sjson");
											if (ciInfo != null) {
												rpmap2.put("clientScriptInfo", ciInfo);
											}
											rpmap2.put("data", jsonArray);
											return rpmap2;
										}
									} else {
										return null;
									}
								} else {
									return null;
								}
							} else {
								return null;
							}
						}
					} else {
						return null;
					}
				}
				// Only the full Jackson read reaches this return.
				return rpmap;
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			} finally {
				// The reader is closed on every path. A failure while finishing it is logged and
				// does not change the result.
				try {
					if (jsonReader != null) {
						if (jsonReader.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
							jsonReader.endArray();
						}

						jsonReader.close();
					}
				} catch (Exception e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * True when any element matches. String[] elements, which matchesCondition builds for role
	 * lists, are searched exactly and case-sensitively. Every other element is lower-cased through
	 * toString and compared to value, which callers pass already lower-cased. For ["North",
	 * "south"], "north" matches. An empty list gives false.
	 */
	public static boolean listContains(String value, @SuppressWarnings("rawtypes") List list) {
		return list.stream().anyMatch((val) -> {
			if (val instanceof String[]) {
				return Arrays.asList((String[]) val).contains(value);
			} else {
				return (val.toString().toLowerCase().compareTo(value) == 0);
			}
		});
	}

	/**
	 * True when no element matches, using the same two comparison rules as listContains. An empty
	 * list gives true, because allMatch holds when there are no elements.
	 */
	public static boolean listNotContains(String value, @SuppressWarnings("rawtypes") List list) {
		return list.stream().allMatch((val) -> {
			if (val instanceof String[]) {
				return !Arrays.asList((String[]) val).contains(value);
			} else {
				return (val.toString().toLowerCase().compareTo(value) != 0);
			}
		});
	}

	/**
	 * Deletes a directory tree. Reverse path order puts each entry before its parent, so files and
	 * sub-folders go before the folder holding them. File.delete results are ignored, so an entry
	 * that cannot be removed stays without notice, and so do its parents. A missing start
	 * directory is logged through the IOException.
	 */
	public static void deleteDirectory(String dirPath) {
		Path directory = Paths.get(dirPath);
		try (Stream<Path> walk = Files.walk(directory)) {
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
		}
	}

	/**
	 * Reads a dataset stored as several JSON files, listed in a .metadata file (named after
	 * param1's gdFileName) that maps group keys to file names. With isMetadata, the columns of the
	 * first listed file are returned. Otherwise, each file whose key passes matchesCondition
	 * against params.groupsParam is loaded through JsonDataLoader, and the data lists are
	 * concatenated. Only encoding and IO errors are caught: a missing gdFileName, params or
	 * groupsParam throws NullPointerException to the caller.
	 */
	@SuppressWarnings({ "unchecked", "unused", "rawtypes" })
	public static Object readMetadataFile(Map<String, Object> param1, String repositoryPath, boolean isMetadata,
			Map<String, Map<String, Object>> columns, int rowsLimit, String columnsFilter, String paramName,
			String paramValue, String paramType) {
		try {
			String md = repositoryPath + "/"
					+ param1.get("gdFileName").toString()
					+ ".metadata";
			Map<String, Object> metaObj = new ObjectMapper().readValue(
					new String(Files.readAllBytes(Paths.get(md)), "UTF-8"), new TypeReference<Map<String, Object>>() {
					});
			Iterator<String> keys = metaObj.keySet().iterator();
			if (isMetadata) {
				if (keys.hasNext()) {
					String fileName = metaObj.get(keys.next()).toString();
					return (List) readJsonData(repositoryPath + "/" + fileName, isMetadata, null, rowsLimit,
							columnsFilter, null, null);
				} else {
					return null;
				}
			} else {

				List<Map<String, Object>> rpmap = null;
				Map<String, Object> rpmap2 = new HashMap<String, Object>();
				Map cparams = (Map) ((Map) param1.get("params")).get("groupsParam");
				int ind = 0;
				while (keys.hasNext()) {
					String key1 = keys.next();
					String fileName = metaObj.get(key1).toString();
					Iterator<String> param1Itr = cparams.keySet().iterator();
					// matchesCondition reads the text after "::", so keys look like
					// "region::north". paramName and paramValue fill its owner and tenantName
					// arguments.
					if (matchesCondition(key1, cparams, paramName, paramValue)) {
						if (ind == 0) {
							// The first matching file's whole result becomes rpmap2 and keeps its
							// other keys. Later files contribute their data from the second
							// element on, dropping their first entry. Each result passes through
							// org.json text and back into a plain HashMap.
							rpmap2 = new ObjectMapper().readValue(
									new JSONObject(
											(Map<String, Object>) JsonDataLoader.loadFile(repositoryPath + "/" + fileName,
													isMetadata, null, rowsLimit, columnsFilter, param1))
													.toString(),
									HashMap.class);
							rpmap = (List<Map<String, Object>>) rpmap2.get("data");
							ind++;
						} else {
							// The row cap is tested before loading the next file, not while
							// appending, so the total can exceed it. With rowsLimit 100, files of
							// 80 and 50 entries give 80 + 49 = 129 entries.
							if ((rowsLimit != -1 && rpmap.size() >= rowsLimit)) {
								break;
							}
							rpmap2 = new ObjectMapper().readValue(
									new JSONObject(
											(Map<String, Object>) JsonDataLoader.loadFile(repositoryPath + "/" + fileName,
													isMetadata, null, rowsLimit, columnsFilter, param1))
													.toString(),
									HashMap.class);
							rpmap.addAll(((List<Map<String, Object>>) rpmap2.get("data")).subList(1,
									((List<Map<String, Object>>) rpmap2.get("data")).size()));
						}
					}
				}
				// With no matching file, rpmap is still null and the result is {"data": null}.
				rpmap2.put("data", rpmap);
				return rpmap2;
			}
		} catch (UnsupportedEncodingException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Error at file encoding at:" + repositoryPath, null);
			return null;
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Error at file reading or writing at:" + repositoryPath,
					null);
			return null;
		}
	}

	/**
	 * Streams a JSON array of row objects. With isMetadata, returns column descriptors from the
	 * first row's keys. Otherwise each row is aliased, filtered and typed, then written to
	 * pathGDMFData as {"data": [...]}, or to pathGDMF as {"format": "json", clientScriptInfo,
	 * "metaData", "data": [...]}, or collected into a returned JSONArray. pathGDMFData wins when
	 * both paths are set. With file output the method returns null, and the finally block closes
	 * the array and object on every exit.
	 */
	@SuppressWarnings({ "unchecked", "unused", "rawtypes", "resource" })
	public static Object convertJsonFile(String repoPath, boolean isMetadata, Map<String, Map<String, Object>> columnsArr,
			int rowsLimit, String columnsFilter, String pathGDMF, String pathGDMFData, Map<String, Object> params) {
		Path fjson = Paths.get(repoPath);
		if (fjson.toFile().exists()) {
			com.google.gson.stream.JsonReader jsonReader = null;
			JSONArray rpArray = null;
			boolean zip = StringUtils.isNotBlank(pathGDMF);
			JsonWriter jsonw = null;
			boolean zipData = StringUtils.isNotBlank(pathGDMFData);
			JsonWriter jsonwd = null;
			try {
				// FileReader decodes with the platform default charset, unlike the explicit UTF-8
				// in readJsonData.
				jsonReader = new com.google.gson.stream.JsonReader(new FileReader(Paths.get(repoPath).toFile()));
				jsonReader.setLenient(true);
				// BEGIN_ARRAY
				if (jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
				} else {
					return null;
				}
				if (jsonReader.hasNext() && jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
					// extract metadata
					if (isMetadata) {
						jsonReader.beginObject();
						List<Map<String, Object>> rpList = null;
						if (jsonReader.hasNext()) {
							rpList = new ArrayList<Map<String, Object>>();
							Map<String, Object> map = null;
							while (jsonReader.hasNext()) {
								String key1 = jsonReader.nextName();
								String alias = (columnsArr != null && columnsArr.containsKey(key1)
										&& StringUtils.isNotBlank((String) columnsArr.get(key1).get("alias"))
												? columnsArr.get(key1).get("alias").toString()
												: key1);
								if ((columnsFilter == null)
										|| (columnsFilter != null && Arrays.asList(columnsFilter.split(",")).contains(alias))) {
									map = new HashMap<String, Object>();
									map.put("key", key1);
									map.put("type", "String");
									map.put("alias", alias);
									rpList.add(map);
								}
								jsonReader.skipValue();
							}
							jsonReader.endObject();
							return rpList;
						} else {
							jsonReader.endObject();
							return null;
						}

					} else {
						// extract data
						Gson gson = null;
						com.google.gson.JsonParser jp = null;
						JSONObject jobj = null;
						int cl = 0;
						if (zipData) {
							jsonwd = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(pathGDMFData)),
									StandardCharsets.UTF_8));
							gson = new GsonBuilder().serializeNulls().create();
							jp = new JsonParser();
							jsonwd.beginObject();
							jsonwd.name("data").beginArray();
						} else if (zip) {
							jsonw = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(pathGDMF)),
									StandardCharsets.UTF_8));
							gson = new GsonBuilder().serializeNulls().create();
							jp = new JsonParser();
							jsonw.beginObject();
							jsonw.name("format").value("json");
							if (params.containsKey("isClientScript")
									&& Boolean.valueOf(params.get("isClientScript").toString())) {
								jsonw.name("clientScriptInfo").value(params.get("clientScriptInfo").toString());
							}
							List<Map<String, Object>> metaData = null;
							if (params.containsKey("metaData")) {
								if (params.get("metaData") instanceof String) {
									metaData = new ObjectMapper().readValue(params.get("metaData").toString(),
											new TypeReference<List<Map<String, Object>>>() {
											});
								} else {
									metaData = (List<Map<String, Object>>) params.get("metaData");
								}
							}
							// customMetaData replaces the column list. When it has entries,
							// existing metaData is cleared in place, which also empties a list the
							// caller put into params. Otherwise a new list is used, so an empty
							// customMetaData leaves an empty column list. Entries are kept when
							// their alias is in columnsFilter or no filter is set.
							if (params.containsKey("customMetaData")
									&& params.get("customMetaData") != null
									&& StringUtils.isNotBlank(params.get("customMetaData").toString())) {
								List<Map<String, Object>> customMetaData = null;
								if (params.get("customMetaData") instanceof String) {
									customMetaData = new ObjectMapper().readValue(
											params.get("customMetaData").toString(),
											new TypeReference<List<Map<String, Object>>>() {
											});
								} else {
									customMetaData = (List<Map<String, Object>>) params
											.get("customMetaData");
								}
								if (metaData != null && customMetaData.size() > 0) {
									metaData.clear();
								} else {
									metaData = new ArrayList<Map<String, Object>>();
								}
								for (Map<String, Object> metaMap : customMetaData) {
									if ((columnsFilter == null)
											|| (columnsFilter != null && Arrays.asList(columnsFilter.split(","))
													.contains(metaMap.get("alias").toString()))) {
										metaData.add(metaMap);
									}
								}
							}
							jsonw.name("metaData");
							gson.toJson(jp.parse(new ObjectMapper().writeValueAsString(metaData)).getAsJsonArray(),
									jsonw);
							jsonw.name("data").beginArray();
						} else {
							rpArray = new JSONArray();
						}
						// rowsLimit -1 reads every row, a positive value caps the count, and zero
						// or another negative value reads none.
						while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))
								&& jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
							jsonReader.beginObject();
							jobj = new JSONObject();
							while (jsonReader.hasNext()) {
								String key2 = jsonReader.nextName();
								String alias = (columnsArr != null && columnsArr.containsKey(key2)
										&& StringUtils.isNotBlank((String) columnsArr.get(key2).get("alias"))
										? columnsArr.get(key2).get("alias").toString() : key2);
								if ((columnsFilter == null)
										|| (columnsFilter != null && Arrays.asList(columnsFilter.split(",")).contains(alias))) {
									if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
										jobj.put(alias, JSONObject.NULL);
										jsonReader.nextNull();
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.STRING) {
										jobj.put(alias, jsonReader.nextString());
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
										jobj.put(alias, jsonReader.nextBoolean());
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.NUMBER) {
										// Numbers are not guarded here: "3000000000" or "1e5" has
										// no "." and makes Integer.valueOf throw. That ends the
										// conversion through the catch, and the writers are still
										// closed.
										String nr = jsonReader.nextString();
										if (nr.contains(".")) {
											jobj.put(alias, Double.valueOf(nr));
										} else {
											jobj.put(alias, Integer.valueOf(nr));
										}
									} else {
										jobj.put(alias, jsonReader.nextString());
									}
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();
							cl++;
							// JSON => String => Gson Object
							if (zipData) {
								gson.toJson(jp.parse(jobj.toString()).getAsJsonObject(), jsonwd);
							} else if (zip) {
								gson.toJson(jp.parse(jobj.toString()).getAsJsonObject(), jsonw);
							} else {
								rpArray.put(jobj);
							}
						}
						// Null when rows went to a file.
						return rpArray;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			} finally {
				try {
					if (jsonReader != null) {
						if (jsonReader.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
							jsonReader.endArray();
						}
						jsonReader.close();
					}
					if (zip) {
						if (jsonw != null) {
							jsonw.endArray();
							jsonw.endObject();
							jsonw.close();
						}
					}
					if (zipData) {
						if (jsonwd != null) {
							jsonwd.endArray();
							jsonwd.endObject();
							jsonwd.close();
						}
					}
				} catch (Exception e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
				}
			}
		} else {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "JSON file " + repoPath + " doesn't exist in repository", null);
		}
		return null;
	}

	/*
	 * Helpers that read Excel sheets into JSON, check whether an artifact is linked
	 * to a file, build the login response, look up data sources, format report
	 * parameters and supply the header HTML.
	 */
	public static Object readExcelFile(String filePath, boolean headerOnly, Map<String, Map<String, Object>> columnMaster,
			   int noOfColumns, String REQUESTED_COLUMNS, String jsonFilePath, String outputFile,
			   Map<String, Object> fileContent) {

// Reads one sheet of an Excel workbook. fileContent must supply existingFileType (xlsx opens with
// XSSF, anything else with HSSF), defaultSheetName, and columnName plus rowNumber of the header's
// first cell. With headerOnly the result is the column list of {key, alias, type}. Otherwise rows
// are returned as maps and, when outputFile or jsonFilePath is given, also streamed to that file,
// with outputFile taking priority.
Path fPath = Paths.get(filePath);
if (fPath.toFile().exists()) {

 JsonReader reader = null;
 boolean dummyWrite = false;
 if (!StringUtils.isBlank(outputFile)) {
  dummyWrite = true;
 }
 JsonWriter writer = null;
 Gson gson = null;
 boolean writeJson = false;
 if (!StringUtils.isBlank(jsonFilePath)) {
  writeJson = true;
 }
 JsonWriter writerm = null;
 JsonParser parser = null;
 try {
  FileInputStream fileInputStream = new FileInputStream(new File(filePath));
  Workbook workbook = null;
  if (fileContent.get("existingFileType").toString().equalsIgnoreCase("xlsx")) {
   workbook = new XSSFWorkbook(fileInputStream);
  } else {
   workbook = new HSSFWorkbook(fileInputStream);
  }

  //==========get the default sheet of exceldoc===================
  Sheet sheet = workbook
    .getSheetAt(workbook.getSheetIndex(fileContent.get("defaultSheetName").toString()));

  ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
  Iterator<Row> iterator = sheet.iterator();

  JSONArray result = new JSONArray();
  Map<String, Object> data = new HashMap<String, Object>();
  CellReference cellReference = new CellReference(fileContent.get("columnName").toString()
    + fileContent.get("rowNumber").toString());
  // The header cell is located by its column letter and 1-based row: column "C" and row "4" give
  // cellIndex 2 and rowIndex 3, both 0-based. Columns to its left and rows above it are ignored.
  int cellIndex = cellReference.convertColStringToIndex(fileContent.get("columnName").toString());
  int rowIndex = Integer.parseInt(fileContent.get("rowNumber").toString()) - 1;

  //====================start to write data to json file===========================
  if (!headerOnly) {
   if (dummyWrite) {
    writerm = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(outputFile)),
      StandardCharsets.UTF_8));
    gson = new GsonBuilder().serializeNulls().create();
    parser = new JsonParser();
    writerm.beginObject();
    writerm.name("data").beginArray();
   } else if (writeJson) {
    writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(jsonFilePath)),
      StandardCharsets.UTF_8));
    gson = new GsonBuilder().serializeNulls().create();
    parser = new JsonParser();

    writer.beginObject();
    writer.name("format").value("json");
    if (fileContent.containsKey("isClientScript") && Boolean.valueOf(fileContent.get("isClientScript").toString()))
     writer.name("clientScriptInfo").value(fileContent.get("clientScriptInfo").toString());
    List<Map<String, Object>> metaInfo = null;
    if (fileContent.containsKey("metaData")) {
     if (fileContent.get("metaData") instanceof String) {
      metaInfo = (List<Map<String, Object>>) new ObjectMapper().readValue(fileContent.get("metaData").toString(),
        new TypeReference<List<Map<String, Object>>>() {});
     } else {
      metaInfo = (List<Map<String, Object>>) fileContent.get("metaData");
     }
    }

    if (fileContent.containsKey("customMetaData") && fileContent.get("customMetaData") != null && StringUtils.isNotBlank(fileContent.get("customMetaData").toString())) {
     List<Map<String, Object>> customList = null;
     if (fileContent.get("customMetaData") instanceof String) {
      customList = (List<Map<String, Object>>) new ObjectMapper().readValue(
      fileContent.get("customMetaData").toString(), new TypeReference<List<Map<String, Object>>>() {});
     } else {
      customList = (List<Map<String, Object>>) fileContent.get("customMetaData");
     }

     // When customMetaData has entries, it clears existing metaData in place and is filtered by
     // the aliases in REQUESTED_COLUMNS. Unlike in convertJsonFile, an empty customMetaData keeps
     // the existing list.
     if (metaInfo != null && customList.size() > 0) {
      metaInfo.clear();
     } else if (metaInfo == null) {
      metaInfo = new ArrayList<Map<String, Object>>();
     }

     for (Map<String, Object> currentColumn : customList) {
      if (REQUESTED_COLUMNS != null) {
       if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(currentColumn.get("alias").toString())) {
        metaInfo.add(currentColumn);
       }
      } else {
       metaInfo.add(currentColumn);
      }
     }
    }
    writer.name("metaData");
    // With no metaData at all, the list is null and Jackson writes null. The cast of the parsed
    // JsonNull to JsonArray then throws, and the catch returns null.
    gson.toJson((JsonArray) parser.parse(new ObjectMapper().writeValueAsString(metaInfo)), writer);
    writer.name("data").beginArray();
   }
  }

  //====================end to write data to json file===========================

  if (headerOnly) {
   // only the header row and the first data row are read to detect the column types
   int rowmerge = 0;
   // The header scan stops after the iterator has returned two rows, and rows above the header
   // count toward the two. Type detection therefore needs the header on the first stored row: with
   // rowIndex 3 and rows 0 to 2 present, the loop ends before the header and the list stays empty.
   while (iterator.hasNext()) {
    Row currentRow = iterator.next();
    if (currentRow.getRowNum() > rowIndex) {
     JSONObject obj = new JSONObject();
     FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
     DataFormatter fmt = new DataFormatter();
     // Each header column's type comes from the cell beneath it in the first data row. Text gives
     // String, numbers give Double (Date when date-formatted), booleans give Boolean, and anything
     // else or an absent cell gives String.
     for (int i = cellIndex; i < list.size() + cellIndex; i++) {
      if (currentRow.getCell(i) != null) {
       if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_STRING) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_NUMERIC) {
        list.get(i - cellIndex).put("type", "Double");
        if (HSSFDateUtil.isCellDateFormatted(currentRow.getCell(i))) {
         list.get(i - cellIndex).put("type", "Date");
        }
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BOOLEAN) {
        list.get(i - cellIndex).put("type", "Boolean");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BLANK) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_FORMULA) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_ERROR) {
        list.get(i - cellIndex).put("type", "String");
       } else {
        list.get(i - cellIndex).put("type", "String");
       }
      } else {
       list.get(i - cellIndex).put("type", "String");
      }
     }
    } else if (currentRow.getRowNum() == rowIndex) {
     Cell currentCell = null;
     for (int i = cellIndex; i < currentRow.getLastCellNum(); i++) {
      currentCell = currentRow.getCell(i);
      if (currentCell.getCellType() == 3) {
       continue;
      }
      Map<String, Object> map = new HashMap<String, Object>();
      // A column's alias is the non-blank alias in columnMaster for the header text, else the text
      // itself. With REQUESTED_COLUMNS set, only the listed aliases are kept.
      String alias = columnMaster != null && columnMaster.get(currentRow.getCell(i)
        .getStringCellValue()) != null
        && StringUtils.isNotBlank((String) columnMaster.get(currentRow.getCell(i)
         .getStringCellValue()).get("alias"))
        ? columnMaster.get(currentRow.getCell(i).getStringCellValue()).get("alias").toString()
        : currentRow.getCell(i).getStringCellValue();
      if (REQUESTED_COLUMNS == null) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      } else if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(alias)) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      }
      if (map.size() > 0)
       list.add(map);
     }
    }

    rowmerge++;
    if (rowmerge > 1)
     break;
   }
  } else {
   // Rows are handled in sheet order: rows above the header are ignored, the header row fills
   // list, and every later row becomes an object keyed by alias. Cells are matched to columns by
   // position: list entry i - cellIndex goes with cell i.
   while (iterator.hasNext()) {
    Row currentRow = iterator.next();
    if (currentRow.getRowNum() > rowIndex) {
     JSONObject obj = new JSONObject();
     FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
     DataFormatter fmt = new DataFormatter();
     for (int i = cellIndex; i < list.size() + cellIndex; i++) {

      if (currentRow.getCell(i) != null) {
       // Text cells pass through the formula evaluator. Numeric cells store the double, or the
       // formatted display text when date-formatted. Formula cells store the evaluated number.
       // Blank and absent cells store an empty string.
       if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_STRING) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          evaluator.evaluate(currentRow.getCell(i)).getStringValue());
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_NUMERIC) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getNumericCellValue());
        if (HSSFDateUtil.isCellDateFormatted(currentRow.getCell(i))) {
         obj.put((list.get(i - cellIndex).get("alias").toString()),
           fmt.formatCellValue(currentRow.getCell(i), evaluator));
        }
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BOOLEAN) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getStringCellValue());
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BLANK) {
        obj.put(list.get(i - cellIndex).get("alias").toString(), "");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_FORMULA) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          evaluator.evaluate(currentRow.getCell(i)).getNumberValue());
       } else {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getDateCellValue().toLocaleString());
       }
      } else {
       obj.put(list.get(i - cellIndex).get("alias").toString(), "");
      }
     }
     // Every row is also added to result, so the full data is returned even when it was streamed
     // to a file.
     result.put(obj);
     //====================start to write data to json file===========================
     if (dummyWrite) {
      gson.toJson((JsonObject) parser.parse(obj.toString()), writerm);
     } else {
      if (writeJson) {
       gson.toJson((JsonObject) parser.parse(obj.toString()), writer);
      }
     }
     //====================end to write data to json file===========================
    } else if (currentRow.getRowNum() == rowIndex) {
     Cell currentCell = null;
     for (int i = cellIndex; i < currentRow.getLastCellNum(); i++) {
      currentCell = currentRow.getCell(i);
      if (currentCell.getCellType() == 3) {
       continue;
      }
      Map<String, Object> map = new HashMap<String, Object>();
      String alias = columnMaster != null && columnMaster.get(currentRow.getCell(i)
        .getStringCellValue()) != null
        && StringUtils.isNotBlank((String) columnMaster.get(currentRow.getCell(i)
         .getStringCellValue()).get("alias"))
        ? columnMaster.get(currentRow.getCell(i).getStringCellValue()).get("alias").toString()
        : currentRow.getCell(i).getStringCellValue();
      if (REQUESTED_COLUMNS == null) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      } else if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(alias)) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      }
      if (map.size() > 0)
       list.add(map);
     }
    }
   }
  }
  fileInputStream.close();

  if (headerOnly) {
   return list;
  } else {
   return new ObjectMapper().readValue(result.toString(),
     new TypeReference<List<Map<String, Object>>>() {});
  }
 } catch (Exception e) {
  // Any failure returns null, with only the message logged; the finally block still closes any
  // writer.
  AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
    "ExcelFile file read error " + e.getMessage(), null);
  return null;
 } finally {

  try {
   if (reader != null) {
    reader.endArray();
    reader.close();
   }
   if (writeJson) {
    if (writer != null) {
     writer.endArray();
     writer.endObject();
     writer.close();
    }
   }
   if (writerm != null) {
    writerm.endArray();
    writerm.endObject();
    writerm.close();
   }
  } catch (Exception e) {
   AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
  }
 }
}
AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
  "JSON file " + filePath + " doesn't exist in repository", null);
return null;

}
	/**
	 * Tells whether user may use artifactId through fileId. The user first needs a privilege on
	 * fileId. Then the same id, or artifactId listed among the file's artifacts, gives true;
	 * failing that, a direct privilege on artifactId does. JSON artifact types keep the list in
	 * "artifacts", and ds datasets in an ARTIFACTS element. Other types, missing files and errors
	 * give false.
	 */
	public static boolean isArtifactLinked(int fileId, int artifactId, String userName, String schemaName, String tenantName) {
		if (hasFilePrivilege(userName, fileId, schemaName, tenantName)) {
			if(fileId == artifactId){
				return true;
			}
			String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantName)
					.getAbsoluteFilePath(fileId);
			// A blank stored path means the DAO has no record for fileId.
			if (StringUtils.isBlank(filePath)) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"File record not found in DB: id=" + fileId, null);
				return false;
			}
			String absolutePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantName + filePath;
			try {

				Path path = Paths.get(absolutePath);
				if (path.toFile().exists()) {
					String extension_ = FilenameUtils.getExtension(absolutePath);
					// Extensions are matched by prefix, so a versioned name such as "x.dash;3",
					// whose extension is "dash;3", still counts as dash.
					if (StringUtils.startsWithAny(extension_, new String[] { "merge", "map", "ana", "analytic",
							"dash", "dashboard", "lov", "report", "template","alert" })) {
						byte[] encoded = Files.readAllBytes(Paths.get(absolutePath));
						JSONObject fileObject = new JSONObject(new String(encoded, "UTF-8"));

						if (fileObject.has("artifacts")) {
							// The array is turned into text, stripped of brackets and whitespace,
							// and split on commas: [12, 40] becomes "12" and "40". String entries
							// keep their quotes, so ["12"] does not match 12.
							String[] artifactsArray = fileObject.getJSONArray("artifacts").toString().replaceAll("\\[|\\]|\\s", "").split(",");
							if (Arrays.asList(artifactsArray).contains(String.valueOf(artifactId))) {
								return true;
							} else {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
										"artifacts[] array doesn't contains id: file=" + absolutePath + " id="
												+ artifactId,
										null);
							}
						} else {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
									"artifacts:[] array not found in the artifact: path=" + absolutePath, null);
						}
						if (hasFilePrivilege(userName, artifactId, schemaName, tenantName)) {
							return true;
						}
						return false;
					} else if (StringUtils.startsWithAny(extension_, new String[] { "ds" })) {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						// external entities are not resolved
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbFactory.setExpandEntityReferences(false);
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(absolutePath);
						if(doc.getElementsByTagName("ARTIFACTS").getLength()>0){
							// The ARTIFACTS text is split on "," without trimming, so "12, 40"
							// yields " 40", which does not equal "40".
							String[] artifacts = doc.getElementsByTagName("ARTIFACTS").item(0).getTextContent().split(",");
							if(Arrays.asList(artifacts).contains(String.valueOf(artifactId))){
								return true;
							}else{
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
										"<ARTIFACTS></ARTIFACTS> doesn't contains id: file=" + absolutePath + " id="
												+ artifactId,
										null);
							}
						}else{
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
									"<ARTIFACTS></ARTIFACTS> not found in the ds: path=" + absolutePath, null);
						}
						if (hasFilePrivilege(userName, artifactId, schemaName, tenantName)) {
							return true;
						}
						return false;
					}else{
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
								extension_
								+ " OutOfValidFileTypes Exception: Available types(merge,map,ana,analytic,dash,dashboard,lov,ds) ",
								null);
						return false;
					}
				} else {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
							"File not found in Repository: path=" + absolutePath, null);
					return false;
				}
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns a fixed page prefix: a head with relative stylesheet links, a fixed navbar with a
	 * logo, then opening container and full-width column divs that stay open for the content that
	 * follows.
	 */
	public String getHeaderHtml() {
		return "<html><head><link rel=\"stylesheet\" href=\"../css/bootstrap.css\"> <link rel=\"stylesheet\" href=\"../css/font-awesome.min.css\"></head><body><div class=\"navbar-default navbar-fixed-top\" style=\"height: 45px;display: block;\" > <div class=\"container\"> <div class=\"navbar-header\"><img alt=\"Sample Reports\" src=\"../images/aiFinalWhite.png\" class=\"responsive-img\" height=\"42px;\"></div></div></div></div><div class=\"container\"><div class=\"col-lg-12 col-md-12 col-sm-12 col-xs-12\" style=\"margin-top:87px;\">";
	}

	/**
	 * Returns the settings of a successful SSO login, or null. The SSOSecurity class named by
	 * sso-sso_class_name is created on first use through its no-argument constructor and cached in
	 * AppConfig.ssoSecurity for later calls. Class loading failures are logged and give null. A
	 * result counts only when its userName is not blank.
	 */
	public static Map<String, Object> authenticateSso(ServletRequest request, ServletResponse response, String auth) {
		SSOSecurity ssoSecurityObj = AppConfig.ssoSecurity;
		if (ssoSecurityObj == null) {
			try {
				Class<?> clazz = Class.forName(AppConfig.allConfiguration.get("sso-sso_class_name").toString());
				ssoSecurityObj = (SSOSecurity) clazz.newInstance();
				AppConfig.ssoSecurity = ssoSecurityObj;
			} catch (ClassNotFoundException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "SSO class not found",
						null);
			} catch (InstantiationException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"Fail to instantiate SSO class", null);
			} catch (IllegalAccessException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"Illegal access to SSO class", null);
			}
		}
		if (ssoSecurityObj != null) {
			Map<String, Object> ssoSettings = ssoSecurityObj.authenticate(request, response, auth);
			if (ssoSettings != null && StringUtils.isNotBlank(ssoSettings.get("userName").toString())) {
				return ssoSettings;
			} else {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"SSO authentication failed", null);
			}
		}
		return null;
	}

	public static String buildLoginResponse(String USERNAME, String SCHEMA, List<String> roleList,
			Map<String, Object> requestParams) {
		// Builds the login reply as a JSON array by string concatenation, in this order: token,
		// roles, the user bean, the environment message, the security flag, userAccess,
		// roleAccess, the client parameters and dateFormat. Without client_columns, the client
		// parameters stay null and the word null appears in their slot. A missing user bean leaves
		// its slot empty. Failures while serializing or creating the session return "Error".
		String ROLE = DaoFactory.getRoleDao(AppConfig.DATABASE, SCHEMA, SCHEMA).buildRoleKey(USERNAME, SCHEMA, SCHEMA);
		UserBean userBean = DaoFactory.getUserDao(AppConfig.DATABASE, SCHEMA, SCHEMA).findUserByDeptAndName(USERNAME, ROLE);

		String LicenseMsg = AppConfig.LicenseMesage;
		String userInfo = null;
		String sessionStr = null;
		String result = "";
		try {
			userInfo = userBean != null ? new ObjectMapper().writeValueAsString(userBean) : "";
			sessionStr = LicenseManager.createSession(USERNAME, roleList, SCHEMA, SCHEMA);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			return "Error";
		}
		String securityInfo = "{\"ext\":\""
				+ Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) + "\"}";
		Map<String, Object> clientParams = new HashMap<String, Object>();
		String clientParamsString = null;
		if (requestParams.containsKey("client_columns")) {
			// client_columns is a ";"-separated list of request keys to echo back, e.g.
			// "dept;region". Keys absent from the request are skipped, and client_columns itself
			// is included.
			String[] client_columns = requestParams.get("client_columns").toString().split(";");
			for (String string : client_columns) {
				if (requestParams.containsKey(string)) {
					clientParams.put(string, requestParams.get(string));
				}
			}
			clientParams.put("client_columns", requestParams.get("client_columns"));
			try {
				clientParamsString = clientParams != null ? new ObjectMapper().writeValueAsString(clientParams) : "";
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
				return "Error";
			}
		}

		if (requestParams.containsKey("headerValues")) {
			// Forwarded headers are stored under USERNAME + "@" + the session token, which ties
			// them to the token issued here.
			AppConfig.ssoHeaders.put(USERNAME + "" + "@" + sessionStr,
					(Map<String, String>) requestParams.get("headerValues"));
		}

		result = "[{\"token\":\"" + sessionStr + "\"},{\"roles\":\"" + ROLE + "\"}," + userInfo + ""
				+ AppConfig.getEnvMesage() + "," + securityInfo + "," + "{\"userAccess\":\""
				+ AppConfig.allConfiguration.get("security-user_access").toString() + "\"},{\"roleAccess\":\""
				+ AppConfig.allConfiguration.get("security-role_access").toString() + "\"}, " + clientParamsString
				+ "," + "{\"dateFormat\":\"" + AppConfig.allConfiguration.get("general-date_format").toString()
				+ "\"}]";

		return result;
	}

	/**
	 * OLAP sources match by name only; others must match both name and dataSourceType. Both
	 * comparisons ignore case. The first match wins, and null is returned when none matches.
	 */
	public static Map<String, String> findDataSource(String dataSource, String dataSourceType, String schemaName) {

		if ("olap".equalsIgnoreCase(dataSourceType)) {
			for (Map<String, String> dataSourceObj : AppConfig.OLAP_DATASOURCES) {
				if (dataSourceObj.containsKey("name") && dataSourceObj.get("name").equalsIgnoreCase(dataSource)) {
					return dataSourceObj;
				}
			}

		} else {
			for (Map<String, String> dataSourceObj : AppConfig.EXT_DATASOURCES) {
				if (dataSourceObj.containsKey("name") && dataSourceObj.get("name").equalsIgnoreCase(dataSource)
						&& dataSourceObj.containsKey("dataSourceType")
						&& dataSourceObj.get("dataSourceType").equalsIgnoreCase(dataSourceType)) {
					return dataSourceObj;
				}
			}
		}

		return null;
	}

	public static String formatParameter(Object value, int paramDataType, String dateFormat) {
		// 7: date, 8: time, 4: date and time; any other type uses the given format
		if (7 == paramDataType) {
			return new ReportParameterConverter("yyyy-MM-dd", new Locale("en_us")).format(value);
		} else if (8 == paramDataType) {
			return new ReportParameterConverter("hh:mm:ss", new Locale("en_us")).format(value);
		} else if (4 == paramDataType) {
			return new ReportParameterConverter("yyyy-MM-dd HH:mm:ss.SSS", new Locale("en_us")).format(value);
		} else {
			return new ReportParameterConverter(dateFormat, new Locale("en_us")).format(value);
		}

	}

	/**
	 * The types matchesCondition compares as dates. DateTime parses with "yyyy-MM-dd HH:mm:ss",
	 * Time with "HH:mm:ss" and Date with "yyyy-MM-dd".
	 */
	public static final List<String> DATE_TYPES = Arrays.asList("Date","DateTime","Time");	

	// True if any of the conditions matches the value after "::" in filterValue.
	public static boolean matchesCondition(String filterValue, Map<String, Object> conditions, String owner,
			String tenantName) {

		// Each condition map has "condition" (eq, neq, in, nin, gt, lt, gte, lte, btw, ntbtw),
		// "paraDataType", and the lists value1 and value2. They are compared with the text after
		// "::" in filterValue: "region::north" gives "north". A filterValue without "::" makes
		// split(...)[1] throw out of the stream. An unknown condition or data type gives false for
		// that entry.
		Set<String> filterParams = conditions.keySet();

		return filterParams.stream().anyMatch(paraName -> {

			Map<String, Object> condition = (Map) conditions.get(paraName);

			List<Object> value1 = new ArrayList<>();

			List<Object> value2 = new ArrayList<>();

			// The first entry of value1 and of value2 may be a placeholder. "getOwner()" becomes
			// owner, "getRoles()" becomes the owner's roles as a String[], and "now()" becomes the
			// current time as "yyyy-MM-dd HH:mm:ss". The lists are copies, so the caller's
			// conditions stay unchanged.
			if (condition.containsKey("value1") && condition.get("value1") != null) {

				value1.addAll((List) condition.get("value1"));

				if (value1.size() > 0 && "getOwner()".equals(value1.get(0).toString())) {

					value1.set(0, owner);

				} else if (value1.size() > 0 && "getRoles()".equals(value1.get(0).toString())) {

					RoleDao roledao = DaoFactory.getRoleDao(AppConfig.DATABASE, tenantName, tenantName);

					// buildRoleKey returns comma-separated role names. They are stored as one
					// String[] in slot 0.
					value1.set(0, roledao.buildRoleKey(owner, "Default", "Default").split(","));

				} else if (value1.size() > 0 && "now()".equals(value1.get(0).toString())) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// A "now()" value always carries the time. Parsed with the Date pattern,
					// SimpleDateFormat stops after the date part and ignores the rest, so Date
					// comparisons use today at midnight.
					value1.set(0, sdf.format(Calendar.getInstance().getTime()));
				}
			}

			if (condition.containsKey("value2") && condition.get("value2") != null) {

				value2.addAll((List) condition.get("value2"));

				if (value2.size() > 0 && "getOwner()".equals(value2.get(0).toString())) {

					value2.set(0, owner);

				} else if (value2.size() > 0 && "getRoles()".equals(value2.get(0).toString())) {

					RoleDao roledao = DaoFactory.getRoleDao(AppConfig.DATABASE, tenantName, tenantName);

					value2.set(0, roledao.buildRoleKey(owner, "Default", "Default").split(","));

				} else if (value2.size() > 0 && "now()".equals(value2.get(0).toString())) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					value2.set(0, sdf.format(Calendar.getInstance().getTime()));
				}
			}

			// eq for String ignores case, so value1 ["North"] matches "region::north".
			if (condition.get("condition").equals("eq")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("String")) {

					if (value1.get(0) instanceof String[]) {
						
						
						if (value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

							return true;

						} else {
							
							return false;

						}

					} else if (value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (value1.get(0) instanceof String[]) {
						
						if (Integer.parseInt(value1.get(0).toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

							return true;

						} else {

							return false;

						}

					} else 	if (value1.get(0) instanceof String) {
						
						if (Integer.parseInt(value1.get(0).toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

							return true;

						} else {

							return false;

						}

					} else if (Integer.parseInt(((String[])value1.get(0))[0].toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					// Decimal equality compares doubles exactly, so "0.1" and "0.10" match, but
					// values that differ in the last bit do not.
					if (Double.parseDouble(value1.get(0).toString()) == Double.parseDouble(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				}
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					// Dates are parsed with the pattern for their type and compared as instants.
					// Text that does not parse gives false.
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
							condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) == 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("neq")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("String")) {
					
					if (!value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

						return true;

					} else {

						return false;

					}
					

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(value1.get(0).toString()) != Integer.parseInt(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(value1.get(0).toString()) != Double.parseDouble(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
							condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) != 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						return false;
					}
					
				} 
				else {

					return false;

				} 
				

			} else if (condition.get("condition").equals("in")) {

				// in and nin compare String, Integer and the date types as text through
				// listContains and listNotContains, so value1 ["10", "20"] matches "amt::20".
				// Decimal uses List.contains with a Double, so value1 must hold Doubles: an
				// Integer 5 never equals 5.0.
				List<String> arr = Arrays.asList("String,Integer,Date,DateTime,Time".split(","));

				if (condition.containsKey("paraDataType") && arr.contains(condition.get("paraDataType"))) {

					if (listContains(filterValue.split("::")[1].toString().toLowerCase(), value1)) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (value1.contains(Integer.parseInt(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (value1.contains(Double.parseDouble(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else {

					return false;

				}

			} else if (condition.get("condition").equals("nin")) {

				List<String> arr = Arrays.asList("String,Integer,Date,DateTime,Time".split(","));

				if (condition.containsKey("paraDataType") && arr.contains(condition.get("paraDataType"))) {

					if (listNotContains(filterValue.split("::")[1].toString().toLowerCase(), value1)) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (!value1.contains(Integer.parseInt(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (!value1.contains(Double.parseDouble(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else {

					return false;

				}

			} else if (condition.get("condition").equals("gt")) {

				// gt and the comparisons after it put the filter value on the left: Integer
				// "qty::7" against value1 ["5"] tests 7 > 5, which is true.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) > Integer
							.parseInt(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) > Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) > 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("lt")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) < Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) < Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) < 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
					else {

					return false;

				}

			} else if (condition.get("condition").equals("gte")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) >= Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) >= 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("lte")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {
					if (Double.parseDouble(filterValue.split("::")[1].toString()) <= Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) <= 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("btw")) {

				// btw is inclusive at both ends: value1 ["1"], value2 ["10"] and "n::10" give
				// true.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())
							&& Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
									.parseInt(value2.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) >= Double
							.parseDouble(value1.get(0).toString())
							&& Double.parseDouble(filterValue.split("::")[1].toString()) <= Double
									.parseDouble(value2.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						Date endDate = new SimpleDateFormat(dateFormat).parse(value2.get(0).toString());					
						
						if(toCompareDate.compareTo(startDate) >= 0 && toCompareDate.compareTo(endDate) <= 0  ) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				else {

					return false;

				}

			} else if (condition.get("condition").equals("ntbtw")) {

				// ntbtw is the exact complement of btw for all three type groups. The Decimal
				// branch tests for a value outside the range instead of negating btw.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())
							&& Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
									.parseInt(value2.get(0).toString())) {

						return false;

					} else {

						return true;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) < Double
							.parseDouble(value1.get(0).toString())
							|| Double.parseDouble(filterValue.split("::")[1].toString()) > Double
									.parseDouble(value2.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						Date endDate = new SimpleDateFormat(dateFormat).parse(value2.get(0).toString());
						
						if(toCompareDate.compareTo(startDate) < 0 || toCompareDate.compareTo(endDate) > 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				else {

					return false;

				}

			}

			return false;
		});
	}

	/**
	 * Writes every file under sourceDir, found recursively, into one ZIP with flat entries named
	 * by file name only, so the sub-folder structure is lost. Two files with the same name in
	 * different folders make putNextEntry throw ZipException for the duplicate entry. The
	 * exception is logged, and the ZIP is left unfinished.
	 */
	public static void zipDirectory(String zipFileName, String sourceDir) {

		try {

			// create the ZIP file
			ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFileName)));

			// get the list of files in the directory and its subdirectories
			Iterator<File> it = FileUtils.iterateFiles(new File(sourceDir), null, true);

			// loop through each file and add it to the ZIP file
			while (it.hasNext()) {
				File file = it.next();
				String filePath = file.getName();
				ZipEntry ze = new ZipEntry(filePath);
				zos.putNextEntry(ze);

				// copy the file contents to the ZIP file
				Files.copy(file.toPath(), zos);

			}

			// close the ZIP file
			zos.close();

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, e.getMessage(), e);
		}

	}

	public static List<Object> parseCsv(String csvContent, List<Map<String,Object>> metaData) {

		try {

		// Splits on line breaks, drops the first line as the header, trims each line and splits it
		// on commas with no quote handling; metaData is put in front. "a,b\n1,2\n3,4" gives
		// [metaData, ["1","2"], ["3","4"]], and a quoted field containing a comma splits in two.
		// Null content throws, is logged, and gives null.
		List<List<String>>  rows = Arrays.asList(csvContent.split("\\r?\\n")).stream().skip(1).map(row -> Arrays.asList(row.toString().trim().split(","))).collect(Collectors.toList());
		
		rows.add(0, (List) metaData);
		
		return (List) rows;
		
		}catch (Exception e) {
			
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			
		}

		return null;
	}

	/*
	 * Helpers that parse typed values from strings, work out file name components
	 * and check file types, fill in default user and role options, and read JSON
	 * into maps and lists.
	 */
	/**
	 * Parses a string into an object of the named type
	 * 
	 * @param type canonical name of the desired data type
	 * @param value String to be parsed
	 * 
	 * @return parsed Object, or null if the value is blank or cannot be parsed
	 */
	public static Object parseValue(String type, String value) {
		// Strips one leading "[" and one trailing "]", then converts by the type's canonical name.
		// Array types split on "," without trimming, so "[1,2,3]" as Integer[] gives {1, 2, 3},
		// while "1, 2" fails on " 2". Any parse failure is logged and gives null. Blank values
		// give null, and unknown types give the text itself.
		Object object = null;
		try {
			if (StringUtils.isNotBlank(value)) {
				if (value.startsWith("[")) {
					value = value.substring(1);
				}
				if (value.endsWith("]")) {
					value = value.substring(0, value.length() - 1);
				}
				if (String.class.getCanonicalName().equals(type)) {
					object = value;
				} else if (Byte.class.getCanonicalName().equals(type)) {
					object = Byte.valueOf(value);
				} else if (Short.class.getCanonicalName().equals(type)) {
					object = Short.valueOf(value);
				} else if (Integer.class.getCanonicalName().equals(type)) {
					object = Integer.valueOf(value);
				} else if (Long.class.getCanonicalName().equals(type)) {
					object = Long.valueOf(value);
				} else if (Float.class.getCanonicalName().equals(type)) {
					object = Float.valueOf(value);
				} else if (Double.class.getCanonicalName().equals(type)) {
					object = Double.valueOf(value);
				} else if (Boolean.class.getCanonicalName().equals(type)) {
					object = Boolean.valueOf(value);
				} else if (String[].class.getCanonicalName().equals(type)) {
					// String[] yields an Object[] of the parts, not a String[].
					object = Arrays.asList(value.split(",")).toArray();
				} else if (Integer[].class.getCanonicalName().equals(type)) {
					List<Integer> array = new ArrayList<Integer>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Integer.valueOf(v));
					}
					object = array.toArray(new Integer[array.size()]);
				} else if (Float[].class.getCanonicalName().equals(type)) {
					List<Float> array = new ArrayList<Float>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Float.valueOf(v));
					}
					object = array.toArray(new Float[array.size()]);
				} else if (Long[].class.getCanonicalName().equals(type)) {
					List<Long> array = new ArrayList<Long>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Long.valueOf(v));
					}
					object = array.toArray(new Long[array.size()]);
				} else if (Double[].class.getCanonicalName().equals(type)) {
					List<Double> array = new ArrayList<Double>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Double.valueOf(v));
					}
					object = array.toArray(new Double[array.size()]);
				} else if (Boolean[].class.getCanonicalName().equals(type)) {
					List<Boolean> array = new ArrayList<Boolean>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Boolean.valueOf(v));
					}
					object = array.toArray(new Boolean[array.size()]);
				} else if ("java.math.BigInteger".equals(type)) {
					// BigInteger goes through Integer.valueOf, so only int-range values work:
					// "3000000000" fails and gives null. The BigInteger[] branch has no such
					// limit.
					object = BigInteger.valueOf(Integer.valueOf(value).intValue());
				} else if ("java.math.BigInteger[]".equals(type)) {
					List<BigInteger> array = new ArrayList<BigInteger>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new BigInteger(v));
					}
					object = array.toArray(new BigInteger[array.size()]);
				} else if ("java.math.BigDecimal".equals(type)) {
					// BigDecimal goes through a double, so digits beyond a double's precision are
					// lost, unlike in the BigDecimal[] branch.
					object = BigDecimal.valueOf(Double.valueOf(value).doubleValue());
				} else if ("java.math.BigDecimal[]".equals(type)) {
					List<BigDecimal> array = new ArrayList<BigDecimal>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new BigDecimal(v));
					}
					object = array.toArray(new BigDecimal[array.size()]);
				} else if (Date.class.getCanonicalName().equals(type)) {
					// Every date and time type uses "yyyy-MM-dd HH:mm:ss", so a value with only a
					// date part fails and gives null. java.sql.Time keeps the full instant, date
					// included.
					object = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
				} else if (Date[].class.getCanonicalName().equals(type)) {
					List<Date> array = new ArrayList<Date>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v));
					}
					object = array.toArray(new Date[array.size()]);
				} else if ("java.sql.Date[]".equals(type)) {
					List<java.sql.Date> array = new ArrayList<java.sql.Date>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new java.sql.Date[array.size()]);
				} else if ("java.sql.Date".equals(type)) {
					object = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Time".equals(type)) {
					object = new Time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Time[]".equals(type)) {
					List<Time> array = new ArrayList<Time>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new Time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new Time[array.size()]);
				} else if ("java.sql.Timestamp".equals(type)) {
					object = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Timestamp[]".equals(type)) {
					List<Timestamp> array = new ArrayList<Timestamp>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new Timestamp[array.size()]);
				} else if (ArrayList.class.getCanonicalName().equals(type)) {
					// ArrayList splits on commas and trims each part, unlike the array branches.
					object = Lists.newArrayList(Splitter.on(CharMatcher.anyOf(",")).trimResults().split(value));
				} else {
					object = value;
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
		}
		return object;
	}

	/**
	 * Returns one component of a file path; a version may follow the extension
	 * after a ";".
	 * 
	 * @param url the file path
	 * @param name the component wanted: name, type, fullName, fullName_wv,
	 *             version or wv
	 * @return the component, or the path itself for any other name
	 */
	public static String getFileComponent(String url, String name) {
		// Components for "/r/sales.rptdesign;3": name gives "sales", type "rptdesign", fullName
		// "sales.rptdesign;3", fullName_wv "sales.rptdesign", version "3" and wv
		// "/r/sales.rptdesign". A name without ";" gives an empty version. Blank input is returned
		// as given.
		if (StringUtils.isNotBlank(url)) {
			if ("name".equalsIgnoreCase(name)) {
				return FilenameUtils.getBaseName(url);
			} else if ("type".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					ext = ext.substring(0, ext.lastIndexOf(";"));
				}
				return ext;
			} else if ("fullName".equalsIgnoreCase(name)) {
				return FilenameUtils.getName(url);
			} else if ("fullName_wv".equalsIgnoreCase(name)) {
				String fullName = FilenameUtils.getName(url);
				if (fullName.contains(";")) {
					fullName = fullName.substring(0, fullName.lastIndexOf(";"));
				}
				return fullName;
			} else if ("version".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					ext = ext.substring(ext.lastIndexOf(";") + 1, ext.length());
				} else {
					ext = "";
				}
				return ext;
			} else if ("wv".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					url = url.substring(0, url.lastIndexOf(";"));
				}
				return url;
			} else {
				return url;
			}
		} else {
			return url;
		}
	}

	/**
	 * Checks if file type is allowed
	 * 
	 * @param stream the InputStream of the file
	 * @param fileName the name of the uploaded or imported file
	 * 
	 * @return Boolean value if file type can be uploaded or imported
	 */
	public static Boolean isAllowedFileType(InputStream stream, String fileName) {
		try {
			// The extension is the text after the last "." of the name and is compared
			// case-sensitively, so "DOCX" is not treated as a zip-based document.
			String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			String[] allowedTypes = { "application/pkcs7-signature", "application/pkcs7-mime", "text/html",
					"image/png", "image/x-icon", "image/gif", "image/bmp", "image/jpeg", "image/tiff",
					"application/x-tika-msoffice", "application/vnd.ms-excel", "application/x-tika-msworks-spreadsheet",
					"application/vnd.ms-powerpoint", "application/x-tika-ooxml-protected", "application/msword",
					"application/x-tika-ooxml", "application/pdf", "text/plain", "application/xml", "image/svg+xml",
					"application/rtf", "application/octet-stream", "image/webp" };

			Tika tika = new Tika();
			Metadata metadata = new Metadata();
			tika.parse(stream, metadata);

			String fileType = metadata.get("Content-Type");

			// zip-based document formats are detected as plain zip
			if (Arrays.asList("pptx", "docx", "prpt", "xlsx", "gbr", "stash").contains(ext)
					&& fileType.equals("application/zip"))
				return true;

			// Otherwise the detected type must equal one entry of the list exactly.
			boolean isAllowed = Arrays.stream(allowedTypes).anyMatch(fileType::equals);

			if (!isAllowed) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "File type is not allowed:" + fileType, null);
			}

			return isAllowed;
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
			e.printStackTrace();
		}
		// An IOException while reading the stream gives false.
		return false;
	}

	/**
	 * Looks up an embedded record by key and value
	 * 
	 * @param embedKey
	 * @param embedVal
	 * @param appid the application whose embed store is searched
	 * 
	 * @return the record found
	 */
	public static Map<String, Object> findEmbedRecord(String embedKey, String embedVal, String appid) {
		// appid fills both DAO selector arguments.
		return DaoFactory.getEmbedDao(AppConfig.DATABASE, appid, appid).findEmbedMap(embedKey, embedVal);
	}

	/***
	 * Replaces the sourceId of each source in the dashboard's sourceHouse array
	 * whose sourceId matches embedVal.
	 * 
	 * @param obj the dashboard
	 * @param embedVal the old sourceId
	 * @param map the new sourceId
	 */
	public static void updateDashboardSourceId(JSONObject obj, String embedVal, String map) {
		// Only sourceHouse entries with sourceId, sourceName, sourcePath and sourceType are
		// considered. The id is compared as text ignoring case and replaced by map parsed as an
		// Integer. A non-numeric map throws NumberFormatException, which is not caught here. A
		// layer without sourceHouse is only logged.
		if (obj.has("sourceHouse")) {
			JSONArray arr;
			try {
				arr = obj.getJSONArray("sourceHouse");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject modelArr = arr.getJSONObject(i);
					if (modelArr.has("sourceId") && modelArr.has("sourceName") && modelArr.has("sourcePath")
							&& modelArr.has("sourceType")) {
						if (modelArr.getString("sourceId").equalsIgnoreCase(embedVal)) {
							obj.getJSONArray("sourceHouse").getJSONObject(i).put("sourceId", Integer.valueOf(map));
						}
					}
				}
			} catch (JSONException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
						"ModifyDashboard: Record not found in application metadata for details"
								+ " datasourceArray object is not array in dashboard",
						null);
			}
		} else {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class,
					"ModifyDashboard: Record not found in application metadata for details"
							+ " datasourceArray object is not found in dashboard",
					null);
		}
	}

	/***
	 * Applies the configured user defaults to a user record.
	 * 
	 * @param map the user record
	 * @return the record, or null on error
	 */
	public static Map<String, Object> applyUserDefaults(Map<String, Object> map) {
		// Fills each absent or null entry with its configured default and returns the same map.
		// Option values must be stored as Integer in the configuration, or the cast throws. That
		// exception, or a missing string setting, is logged and gives null, possibly after some
		// entries were already filled. homeFolder defaults to "/" + userName.
		try {

			if (map.get("default_dashboard") == null) {
				map.put("default_dashboard",
						AppConfig.allConfiguration.get("security-user_default-default_Dashboard").toString());
			}
			if (map.get("landing_page") == null) {
				map.put("landing_page",
						AppConfig.allConfiguration.get("security-user_default-landing_Page").toString());
			}
			if (map.get("locale") == null) {
				map.put("locale", AppConfig.allConfiguration.get("security-user_default-locale").toString());
			}
			if (map.get("timezone") == null) {
				map.put("timezone", AppConfig.allConfiguration.get("security-user_default-timezone").toString());
			}
			// Putting null for a null theme changes nothing, except that a missing key becomes
			// present with a null value.
			if (map.get("theme") == null) {
				map.put("theme", null);
			}
			if (map.get("homeFolder") == null) {
				map.put("homeFolder", "/" + map.get("userName"));
			}
			if (map.get("dashboardOption") == null) {
				map.put("dashboardOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-dashboardOption"))
								.intValue());
			}
			if (map.get("alertsOption") == null) {
				map.put("alertsOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-alertsOption"))
								.intValue());
			}
			if (map.get("reportOption") == null) {
				map.put("reportOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-reportOption"))
								.intValue());
			}
			if (map.get("mergeReportOption") == null) {
				map.put("mergeReportOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-mergeReportOption"))
								.intValue());
			}
			if (map.get("adhocOption") == null) {
				map.put("adhocOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-adhocOption"))
								.intValue());
			}
			if (map.get("resourceOption") == null) {
				map.put("resourceOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-resourceOption"))
								.intValue());
			}
			if (map.get("quickRunOption") == null) {
				map.put("quickRunOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-quickRunOption"))
								.intValue());
			}
			if (map.get("mappingOption") == null) {
				map.put("mappingOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-mappingOption"))
								.intValue());
			}
			if (map.get("messageOption") == null) {
				map.put("messageOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-messageOption"))
								.intValue());
			}
			if (map.get("datasetOption") == null) {
				map.put("datasetOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-datasetOption"))
								.intValue());
			}
			if (map.get("parameterOption") == null) {
				map.put("parameterOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-parameterOption"))
								.intValue());
			}
			if (map.get("annotationOption") == null) {
				map.put("annotationOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-annotationOption"))
								.intValue());
			}
			if (map.get("notificationOption") == null) {
				map.put("notificationOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-notificationOption"))
								.intValue());
			}
			if (map.get("requestOption") == null) {
				map.put("requestOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-requestOption"))
								.intValue());
			}
			if (map.get("adminOption") == null) {
				map.put("adminOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-adminOption"))
								.intValue());
			}
			if (map.get("scheduleOption") == null) {
				map.put("scheduleOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-scheduleOption"))
								.intValue());
			}
			if (map.get("userType") == null) {
				map.put("userType", AppConfig.allConfiguration.get("security-user_default-userType").toString());
			}
			if (map.get("notification") == null) {
				map.put("notification",
						((Integer) AppConfig.allConfiguration.get("security-user_default-notification"))
								.intValue());
			}
			if (map.get("department") == null) {
				map.put("department",
						AppConfig.allConfiguration.get("security-user_default-department").toString());
			}

			return map;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Upload User Error", e);
			return null;
		}
	}

	/***
	 * Applies the configured role defaults to a role record.
	 * 
	 * @param map the role record
	 * @return the record, or null on error
	 */
	public static Map<String, Object> applyRoleDefaults(Map<String, Object> map) {
		// Same filling rule as applyUserDefaults, applied to the role option keys. department
		// falls back to the user default setting, since no role key is read for it.
		try {
			if (map.get("dashboardOption") == null) {
				map.put("dashboardOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-dashboardOption"))
								.intValue());
			}
			if (map.get("alertsOption") == null) {
				map.put("alertsOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-alertsOption"))
								.intValue());
			}
			if (map.get("reportOption") == null) {
				map.put("reportOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-reportOption"))
								.intValue());
			}
			if (map.get("mergeReportOption") == null) {
				map.put("mergeReportOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-mergeReportOption"))
								.intValue());
			}

			if (map.get("adhocOption") == null) {
				map.put("adhocOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-adhocOption"))
								.intValue());
			}
			if (map.get("resourceOption") == null) {
				map.put("resourceOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-resourceOption"))
								.intValue());
			}
			if (map.get("quickRunOption") == null) {
				map.put("quickRunOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-quickRunOption"))
								.intValue());
			}
			if (map.get("mappingOption") == null) {
				map.put("mappingOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-mappingOption"))
								.intValue());
			}
			if (map.get("messageOption") == null) {
				map.put("messageOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-messageOption"))
								.intValue());
			}
			if (map.get("datasetOption") == null) {
				map.put("datasetOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-datasetOption"))
								.intValue());
			}
			if (map.get("parameterOption") == null) {
				map.put("parameterOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-parameterOption"))
								.intValue());
			}
			if (map.get("annotationOption") == null) {
				map.put("annotationOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-annotationOption"))
								.intValue());
			}
			if (map.get("notificationOption") == null) {
				map.put("notificationOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-notificationOption"))
								.intValue());
			}
			if (map.get("requestOption") == null) {
				map.put("requestOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-requestOption"))
								.intValue());
			}
			if (map.get("adminOption") == null) {
				map.put("adminOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-adminOption"))
								.intValue());
			}
			if (map.get("scheduleOption") == null) {
				map.put("scheduleOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-scheduleOption"))
								.intValue());
			}
			if (map.get("department") == null) {
				map.put("department",
						AppConfig.allConfiguration.get("security-user_default-department").toString());
			}
			return map;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Upload Role Error", e);
			return null;
		}
	}

	/***
	 * Reads the next JSON value and stores it in the map under keyName.
	 * 
	 * @param reader
	 * @param map
	 * @param keyName
	 * @param innerKeyName
	 * @throws IOException
	 */
	public static void readJsonIntoMap(JsonReader reader, Map<String, Object> map, String keyName, String innerKeyName)
			throws IOException {
		// Stores the next value under keyName. Numbers always become Double, integers included:
		// "7" gives 7.0, and a value that overflows int, such as "3000000000", is kept as text.
		// Members of a nested object are also stored under keyName, so the nested map keeps one
		// entry holding the last member's value.
		if (reader.peek() == JsonToken.NULL) {
			map.put(keyName, JSONObject.NULL);
			reader.nextNull();
		} else if (reader.peek() == JsonToken.STRING) {
			map.put(keyName, reader.nextString());
		} else if (reader.peek() == JsonToken.BOOLEAN) {
			map.put(keyName, reader.nextBoolean());
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			Map<String, Object> nestedMap = new LinkedHashMap<String, Object>();
			reader.beginObject();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					String _keyName = reader.nextName();
					readJsonIntoMap(reader, nestedMap, keyName, _keyName);
				}
			}
			reader.endObject();
			map.put(keyName, nestedMap);
		} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			// Arrays are read element by element through readJsonIntoList.
			reader.beginArray();
			List<Object> list = new LinkedList<Object>();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					readJsonIntoList(reader, list, keyName, innerKeyName);
				}
			}
			reader.endArray();
			map.put(keyName, list);
		} else if (reader.peek() == JsonToken.NUMBER) {
			String number = reader.nextString();
			try {
				map.put(keyName, (number.contains(".") ? Double.valueOf(number) : Integer.valueOf(number).doubleValue()));
			} catch (NumberFormatException e) {
				map.put(keyName, number);
			}
		} else {
			map.put(keyName, reader.nextString());
		}
	}

	/***
	 * Reads the next JSON value and appends it to the list.
	 * 
	 * @param reader
	 * @param journal
	 * @param keyName
	 * @param innerKeyName
	 * @throws IOException
	 */
	public static void readJsonIntoList(JsonReader reader, List<Object> journal, String keyName, String innerKeyName)
			throws IOException {
		// Appends the next value to journal, with the same number rule as readJsonIntoMap. Nested
		// objects and arrays are read one level deep with nextString, which takes strings and
		// numbers but throws IllegalStateException on null, booleans or deeper nesting. Nested
		// object members go into an unordered HashMap.
		if (reader.peek() == JsonToken.NULL) {
			journal.add(JSONObject.NULL);
			reader.nextNull();
		} else if (reader.peek() == JsonToken.STRING) {
			journal.add(reader.nextString());
		} else if (reader.peek() == JsonToken.BOOLEAN) {
			journal.add(reader.nextBoolean());
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			Map<String, Object> nestedMap = new HashMap<String, Object>();
			reader.beginObject();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					nestedMap.put(reader.nextName(), reader.nextString());
				}
			}
			reader.endObject();
			journal.add(nestedMap);
		} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			List<Object> array = new ArrayList<Object>();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					array.add(reader.nextString());
				}
			}
			reader.endArray();
			journal.add(array);
		} else if (reader.peek() == JsonToken.NUMBER) {
			String number = reader.nextString();
			try {
				journal.add(Double.valueOf((number.contains(".") ? Double.valueOf(number) : Integer.valueOf(number).doubleValue())));
			} catch (NumberFormatException e) {
				journal.add(number);
			}
		} else {
			journal.add(reader.nextString());
		}
	}


	/**
	 * Static helpers for key grouping, Jasper and Pentaho report runs, local IP lookup, file deletion
	 * and CSV-to-JSON conversion.
	 */
        // Groups entries by the text after the last ';' of each key; the inner key is the text before it.
        public static Map<String,Object> groupByKeySuffix ( Map<String,Object> inputMap  ) {
                // Groups entries by the text after the last ";": {"a;x": 1, "b;x": 2, "c;y": 3}
                // gives {"x": {"a": 1, "b": 2}, "y": {"c": 3}}. For a key without ";", lastIndexOf
                // gives -1, so its suffix is the whole key and substring(0, -1) throws
                // StringIndexOutOfBoundsException. Null input gives null.
                if ( inputMap == null )
                         return null ;
                Map<String,Object> returnObj = null ;
                Map<String,Object> inputValue = null ;
                String mapKey = null ;
                Iterator<String> keys  = inputMap.keySet().iterator() ;
                returnObj = new HashMap<String,Object>(  )  ;
                while ( keys.hasNext() ) {
                          mapKey = keys.next() ;
                          if ( ! returnObj.containsKey( mapKey.substring( mapKey.lastIndexOf( ';') + 1 ) )  ) {
                                     returnObj.put( mapKey.substring( mapKey.lastIndexOf( ';')  + 1 ), new HashMap<String,Object>(  ) ) ;
                          }
                          inputValue = (Map<String,Object>) returnObj.get( mapKey.substring( mapKey.lastIndexOf( ';')  + 1 )  )  ;
                          inputValue.put( mapKey.substring( 0, mapKey.lastIndexOf( ';')  ) ,  inputMap.get( mapKey )  )  ;
                }
                return returnObj ;
        }


                /**
                 * Runs a Jasper report, loaded from a .jasper file or compiled from .jrxml
                 * according to the path text; if both substrings occur, the compiled one wins. For
                 * "phtml", each page is exported separately and written to outputPath as JSON
                 * {reportId, reportName, reportParameters, pages}. Other types are exported
                 * straight to outputPath. Returns true on success. A status without "executed"
                 * true throws RuntimeException with the reported error or a generic message.
                 */
                public static  Boolean runJasperReport( String reportId , String filePath, String outputPath ,String fileType ,List<Map<String,Object>> reportParameters  , String outputPdfModifier , String outputPdfLocale ) throws Exception {
                        if ( !Paths.get( filePath ).toFile( ).exists( ) ) {
                                throw new RuntimeException ( "Report file doesn't exist" ) ;
                        }
                        JasperReportUtil jasperReportUtil = null ;
                        JasperReport report = null ;                
                        ByteArrayOutputStream outputStream = null ;
                        try {
                                jasperReportUtil = new JasperReportUtil(  ) ;
                                if ( filePath.contains( ".jasper") ){
                                        report = (JasperReport) JRLoader.loadObject( Paths.get( filePath ).toFile( ) )  ;
                                }
                                if ( filePath.contains( ".jrxml") ){
                                      report = JasperCompileManager.compileReport( filePath )  ;
                                 }
                                 Map<String,Object> generatedStatus = null ;
                                 if ( "phtml".equals( fileType )  ) {
                                         JSONObject reportOutputObj = null ;
                                         reportOutputObj = new JSONObject(  ) ;
                                         reportOutputObj.put( "reportId" ,  reportId) ;
                                         // reportName is the text between the last "/" and the
                                         // last ".": ".../Reports/sales.jrxml" gives "sales".
                                         reportOutputObj.put( "reportName" , filePath.substring( filePath.lastIndexOf( '/' ) + 1 , filePath.lastIndexOf(  '.') )  ) ;
                                         reportOutputObj.put( "reportParameters" ,  reportParameters ) ;
                                         outputStream = new ByteArrayOutputStream(  ) ;
                                         generatedStatus =  jasperReportUtil.exportJasperReport( report, fileType, reportParameters, null , outputStream   , 0, null,outputPdfModifier , outputPdfLocale  )  ;
                                         if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {
                                                 JSONArray pages = new JSONArray(  ) ;
                                                 JSONObject pageObj = new JSONObject(  ) ;
                                                 // pageCount must be an Integer in the status map, or
                                                 // the cast throws.
                                                 int pageCount =  (Integer) generatedStatus.get( "pageCount" ) ;
                                                 // ByteArrayOutputStream.close has no effect, so the
                                                 // bytes stay readable, and reset() lets the same
                                                 // buffer hold the next page.
                                                 outputStream.flush( ) ;
                                                 outputStream.close( ) ;
                                                 // Each page's HTML gets a hidden block with its
                                                 // 1-based index and the page count, so page 2 of 5
                                                 // carries 2 and 5.
                                                 pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )  + "<div style='display:none;'><label id='currentPageIndex'>" + ( 0 +1 ) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>"  ) ;
                                                 pages.put( pageObj) ;
                                                 if ( pageCount > 1 ) {                                            
                                                        for ( int pageNumber=1; pageNumber < pageCount; pageNumber++    ) {
                                                                outputStream.reset( ) ; 
                                                                generatedStatus =  jasperReportUtil.exportJasperReport( report, fileType, reportParameters, null , outputStream   , pageNumber, null,outputPdfModifier , outputPdfLocale  )  ;                                                               
                                                                outputStream.flush( ) ;
                                                                outputStream.close( ) ;
                                                                pageObj = new JSONObject(  ) ;
                                                                pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )   + "<div style='display:none;'><label id='currentPageIndex'>" + (pageNumber+1) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>" ) ;
                                                                pages.put( pageObj) ;
                                                        }
                                                 }
                                                 reportOutputObj.put( "pages",  pages ) ;
                                                 // The JSON is written as UTF-8 and replaces any
                                                 // earlier output at that path.
                                                 Files.write( Paths.get( outputPath  ) ,  reportOutputObj.toString().getBytes( "utf-8" ) , StandardOpenOption.CREATE , StandardOpenOption.TRUNCATE_EXISTING ) ;
                                                  return true ;
                                         } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                 throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                         } else {
                                                 throw new RuntimeException (  "Failed to execute report" ) ;
                                         }
                                } else {
                                        generatedStatus = jasperReportUtil.exportJasperReport( report, fileType, reportParameters, outputPath , null   , -1, null,outputPdfModifier , outputPdfLocale   )  ;
                                        if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {                                           
                                                return true ;
                                        } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                        } else {
                                                throw new RuntimeException (  "Failed to execute report" ) ;
                                        }
                                }
                        } catch ( Exception exception ){
                                throw exception ;
                        } finally {
                                try {
                                         if ( outputStream != null  )  {
                                                 outputStream.flush(  ) ;
                                                 outputStream.close(  ) ;
                                                 outputStream = null ;
                                         }
                                } catch ( Exception exception  ) {

                                }
                        }

                }

            /**
             * Runs a Pentaho report with the same output rules as runJasperReport: "prptdocument"
             * produces the paged JSON, and any other type is generated straight to outputPath. The
             * .prpt is loaded through a ResourceManager from a "file:" URL, and the manager is
             * shut down in the finally block.
             */
            public static  Boolean runPentahoReport( String reportId , String filePath, String outputPath ,String fileType ,List<Map<String,Object>> reportParameters  ) throws Exception {
                         if ( !Paths.get( filePath ).toFile( ).exists( ) ) {
                                  throw new RuntimeException ( "Report file doesn't exist" ) ;
                          }
                          PentahoReportUtil pentahoUtil = null ;
                          MasterReport pentahoMainReport = null ;
                          ByteArrayOutputStream outputStream = null ;
                          ResourceManager manager = null;
                        try {
                                   manager = new ResourceManager();
                                   manager.registerDefaults();
                                  Resource directly = manager.createDirectly(new URL("file:" + filePath), MasterReport.class);
                                  pentahoMainReport = (MasterReport) directly.getResource();
                                  pentahoUtil = new PentahoReportUtil( ) ;
                                  Map<String,Object> generatedStatus = null ;
                                  if ( "prptdocument".equals( fileType )  ) {
                                           JSONObject reportOutputObj = null ;
                                           reportOutputObj = new JSONObject(  ) ;
                                           reportOutputObj.put( "reportId" ,  reportId) ;
                                           reportOutputObj.put( "reportName" , filePath.substring( filePath.lastIndexOf( '/' ) + 1 , filePath.lastIndexOf(  '.') )  ) ;
                                           reportOutputObj.put( "reportParameters" ,  reportParameters ) ;
                                           outputStream = new ByteArrayOutputStream(  ) ;
                                           generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, null , outputStream   , 0, null   )  ;
                                           if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {
                                                   JSONArray pages = new JSONArray(  ) ;
                                                   JSONObject pageObj = new JSONObject(  ) ;
                                                   int pageCount =  (Integer) generatedStatus.get( "pageCount" ) ;
                                                   outputStream.flush( ) ;
                                                   outputStream.close( ) ;
                                                   pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )  + "<div style='display:none;'><label id='currentPageIndex'>" + ( 0 +1 ) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>"  ) ;
                                                   pages.put( pageObj) ;
                                                   if ( pageCount > 1 ) {                                            
                                                          for ( int pageNumber=1; pageNumber < pageCount; pageNumber++    ) {
                                                                  outputStream.reset( ) ; 
                                                                  generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, null , outputStream   , pageNumber, null  )  ;                                                               
                                                                  outputStream.flush( ) ;
                                                                  outputStream.close( ) ;
                                                                  pageObj = new JSONObject(  ) ;
                                                                  pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )   + "<div style='display:none;'><label id='currentPageIndex'>" + (pageNumber+1) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>" ) ;
                                                                  pages.put( pageObj) ;
                                                          }
                                                   }
                                                   reportOutputObj.put( "pages",  pages ) ;
                                                   Files.write( Paths.get( outputPath  ) ,  reportOutputObj.toString().getBytes( "utf-8" ) , StandardOpenOption.CREATE , StandardOpenOption.TRUNCATE_EXISTING ) ;
                                                    return true ;
                                           } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                   throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                           } else {
                                                   throw new RuntimeException (  "Failed to execute report" ) ;
                                           }
                                  } else {
                                          generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, outputPath , null   , -1, null  )  ;                              
                                          if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {                                           
                                                  return true ;
                                          } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                  throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                          } else {
                                                  throw new RuntimeException (  "Failed to execute report" ) ;
                                          }
                                  }   
                          } catch ( Exception exception ){
                                          throw exception ;
                          } finally {
                                  try {
                                           if ( outputStream != null  )  {
                                                   outputStream.flush(  ) ;
                                                   outputStream.close(  ) ;
                                                   outputStream = null ;
                                           }
                                  } catch ( Exception exception  ) {

                                  }
                                  if( manager!=null){
                                        manager.shutDown();
                                  }
                      }
            }
  // Returns the last non-loopback, non-link-local IPv4 address, or the local host address if none is found.
  public static String getLocalIpAddress ( )  {
                    String ip = null;
                    try {
                            Enumeration<NetworkInterface> interfaces  = NetworkInterface.getNetworkInterfaces() ;                       
                            NetworkInterface networkInterface  = null ;    
                            Enumeration<InetAddress> addreses = null ;
                            InetAddress inetAddress = null ;         
                            while ( interfaces.hasMoreElements(  ) ) {
                                    networkInterface = interfaces.nextElement() ;
                                    addreses = networkInterface.getInetAddresses() ;
                                    while ( addreses.hasMoreElements(  ) ) {
                                            inetAddress = addreses.nextElement() ;
                                            if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                                    ip = inetAddress.getHostAddress();
                                             }
                                    }
                            }
                         if ( ip == null ) {
                                 // With no qualifying interface address, the local host's own
                                 // address is used. Any exception is logged and leaves the last
                                 // value of ip, which may be null.
                                 ip = InetAddress.getLocalHost().getHostAddress();
                         }
              
                 } catch ( Exception exception ){
                            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "Unable to get IP" , exception ) ;
                }
                return ip ;
  }


// Deletes the given files; when a file has older versions, the next version is moved in place and made the default first.
public static List<Integer> deleteFiles2( List<Integer> fileIds , String dataSourceName, String tenantId ){
                FileFolderDAO fileFolderDao =  DaoFactory.getFileFolderDao( AppConfig.DATABASE, dataSourceName , tenantId ) ;
                // Paths are fetched in one call and read by the same index as fileIds, so they
                // must come back in the same order as the ids.
                List<String>  filepaths = fileFolderDao.getAbsoluteFilePaths( fileIds );
                List<Integer> deletedIds = new ArrayList<Integer>(  );
                try  {
                        for ( int fileIdCounter=0;fileIdCounter < fileIds.size( ) ; fileIdCounter++  ) {
                                List<Integer>   fileVersions =  fileFolderDao.getFileIdsForAllVersions( Arrays.asList( fileIds.get(fileIdCounter) ) );
                                if( fileVersions.size( ) > 1  ){
                                        // With more than one version, the second comma field of
                                        // the first entry from getAllVersionsForFile is taken as a
                                        // version label. The file stored as path + ";" + label is
                                        // moved onto the plain path: resolve with an absolute path
                                        // returns that path, so ".../a.ds;v2" moves to ".../a.ds",
                                        // replacing it. fileVersions.get(1) then becomes the
                                        // default version.
                                        String versionLabelUUID =  fileFolderDao.getAllVersionsForFile( Arrays.asList( fileIds.get(fileIdCounter) ) ).get(0).split( ",")[1];
                                        Files.move(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) + ";"+versionLabelUUID),Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) + ";"+versionLabelUUID).resolve( Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) ) )  ,StandardCopyOption.REPLACE_EXISTING  ) ;
                                        fileFolderDao.changeDefaultVersion( fileIds.get(fileIdCounter) ,  fileVersions.get( 1 ) ) ;
                                    }
                                // The given id's privileges, output types and record are then
                                // deleted. An IOException from a move stops the loop, and only the
                                // ids deleted so far are returned.
                                fileFolderDao.deleteFilePrivileges( fileIds.get(fileIdCounter)  ) ;
                                fileFolderDao.deleteFileOutputTypes( fileIds.get(fileIdCounter)  ) ;
                                fileFolderDao.deleteFile( fileIds.get(fileIdCounter)  )  ;
                                deletedIds.add( fileIds.get(fileIdCounter) );
                        }
                } catch ( IOException exception){
                        AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, exception.getMessage() , exception ) ;
                }
        return deletedIds;
}  


  // Converts CSV data to JSON: written to fileOutputLocation or jsonTempFilePath when given, otherwise returned.
  // A negative maxRows reads all rows, zero reads none.
  public static JSONArray convertCsvToJson(byte[] csvFileBytes,Map<String,Map<String,Object>> aliasName,int maxRows,String selectedColumns,String jsonTempFilePath,String fileOutputLocation,Map<String,Object> optionalInputs) {
		JSONArray jsonTransformedData =  null;
		boolean jsonOutput = !StringUtils.isBlank( jsonTempFilePath );
        JsonWriter jwr = null;  
        Gson gson    = null;  
        JsonParser parser = null;
        CSVReader reader = null; 
		boolean csvOutput= !StringUtils.isBlank( fileOutputLocation );
        JsonWriter csvJwr = null; 
		try {
		          if ( jsonTransformedData==null ) {
                          // The bytes are decoded with the platform default charset, and the first
                          // record is the header row.
                          reader = new CSVReader(new StringReader(new String(csvFileBytes) ));   
                          String[] headers = reader.readNext();
						  if(headers!=null){
								    int rowCount = 0;
								    // fileOutputLocation takes priority over jsonTempFilePath.
								    // With neither, rows are collected into the returned
								    // JSONArray.
								    if(csvOutput){
									      csvJwr = new JsonWriter(new OutputStreamWriter(new FileOutputStream( new File( fileOutputLocation ) ), StandardCharsets.UTF_8 )) ;   
                                          gson   = new GsonBuilder( ).serializeNulls( ).create();
                                          parser = new JsonParser();
                                          csvJwr.beginObject();
                                          csvJwr.name("data").beginArray();
									}else if(jsonOutput){
												jwr = new JsonWriter(new OutputStreamWriter(new FileOutputStream( new File( jsonTempFilePath ) ), StandardCharsets.UTF_8 )) ;                          
                                               gson   = new GsonBuilder( ).serializeNulls( ).create();
                                               parser = new JsonParser();
                                               jwr.beginObject();
                                               jwr.name( "format" ).value( "json") ;
                                               if ( optionalInputs.containsKey( "isClientScript")   && Boolean.valueOf( optionalInputs.get( "isClientScript" ).toString() ) )  {
                                                               jwr.name( "clientScriptInfo" ).value( optionalInputs.get( "clientScriptInfo" ).toString() ) ;
                                               }
                                               List<Map<String, Object>> metaDatas = null;
                                               // Column metadata is read here from the key
                                               // "metaDatas", not "metaData".
                                               if ( optionalInputs.containsKey( "metaDatas" ) ) {
                                                        if ( optionalInputs.get( "metaDatas" ) instanceof String ) {
                                                            metaDatas = new ObjectMapper().readValue( optionalInputs.get( "metaDatas" ).toString(), new TypeReference<List<Map<String, Object>>>() {} );
                                                        }else{
                                                               metaDatas = (List<Map<String, Object>>) optionalInputs.get( "metaDatas" ) ;
                                                        }

                                               }
                                               if ( optionalInputs.containsKey( "customMetaData" ) && optionalInputs.get( "customMetaData" )!=null && StringUtils.isNotBlank( optionalInputs.get( "customMetaData" ).toString() ) )  {
                                                               List<Map<String,Object>> customColumns = null;
                                                               if ( optionalInputs.get( "customMetaData" ) instanceof String ) {
                                                                 customColumns = new ObjectMapper().readValue( optionalInputs.get( "customMetaData" ).toString(), new TypeReference<List<Map<String, Object>>>() {});
                                                               }else{
                                                                    customColumns = (List<Map<String,Object>>) optionalInputs.get( "customMetaData" ) ;
                                                               }
                                                                // Same customMetaData rule as readExcelFile: entries
                                                                // clear the existing list, an empty list keeps it,
                                                                // and aliases outside selectedColumns are skipped.
                                                                if ( metaDatas!=null&&customColumns.size( )  > 0 ) {
                                                                            metaDatas.clear( );
                                                                }else if ( metaDatas == null ) {
                                                                        metaDatas = new ArrayList<Map<String,Object>>();
                                                                }
                                                                for( Map<String,Object> metaData : customColumns ){
                                                                        if( selectedColumns != null &&  !Arrays.asList( selectedColumns.split( "," ) ).contains( metaData.get("alias").toString()) ){
                                                                                continue;
                                                                        }
                                                                        metaDatas.add(metaData);
                                                               } 
                                               }
                                               jwr.name( "metaData") ;
                                               gson.toJson( (JsonArray)parser.parse( new ObjectMapper().writeValueAsString(metaDatas) ) , jwr );
                                               jwr.name("data").beginArray();
									}else{
											jsonTransformedData = new JSONArray( );
									}
									String[] nextLine;
								    // With maxRows 2, the first two data rows are kept, and
								    // reading the third ends the loop.
								    while ((nextLine = reader.readNext()) != null) {
								            if (maxRows >= 0&&  (maxRows == 0 || rowCount>=maxRows) ) 
								                    break;
								            JSONObject dataObject = new JSONObject( );
								            int index = 0;
								            int finalIndex;
								            // Values are matched to headers by position: headers
								            // [a, b, c] and line [1, 2] give {a: "1", b: "2", c:
								            // ""}, and cells beyond the headers are dropped. All
								            // values stay strings. A column's alias is the
								            // non-blank alias in aliasName for its header, else
								            // the header; selectedColumns lists aliases.
								            for( index = 0,finalIndex=0;index <headers.length;index++ ) {
								                String alias = aliasName==null?null:(aliasName.get(headers[index])==null?null:((String)aliasName.get(headers[index]).get("alias")));
								                    String finalAliasName = alias == null || StringUtils.isBlank(alias)?  headers[index]:alias;
								                    if( selectedColumns==null || (selectedColumns!=null&&Arrays.asList( selectedColumns.split(",")).contains(finalAliasName)) ) {
								                          if (finalIndex < nextLine.length)   {
								                                dataObject.put( finalAliasName, nextLine[finalIndex]);
								                            }else{
								                                    dataObject.put( finalAliasName, "");
								                            }
								                    }
								                    finalIndex++;
								             }
								             if ( csvOutput ) {
											    
												    gson.toJson( (JsonObject)parser.parse( dataObject.toString( ) ) ,csvJwr );
									       } else  if ( jsonOutput ) {
												    gson.toJson( (JsonObject)parser.parse( dataObject.toString( ) ) ,jwr );
											
									        } else {
													jsonTransformedData.put(dataObject);
									       }
								           rowCount++;
								    }
						  }else{
								AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, "CSV data doesn't contains the header row" , null ) ;
						  }
				}
	   } catch (Exception e) {
              AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage() , e ) ;
		}finally {
                        try
                         {
                                   if ( reader!=null) {
                                           reader.close( );
                                    }
                          }catch ( Exception e ){
                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage() , e ) ;
                         }
                        try
                        {
                                  // Closing the writers ends the data array and the object, so the
                                  // JSON file is well formed on every exit.
                                  if (jsonOutput&&jwr!=null) {
                                                  jwr.endArray( );
                                                  jwr.endObject();          
                                                  jwr.close();
                                  }
                                  if ( csvJwr!=null) {
                                     csvJwr.endArray( );
                                     csvJwr.endObject();   
                                     csvJwr.close( );
                                  }
                         }catch ( Exception e ){
                                 AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage() , e ) ;
                         }
		}
		// Null when rows went to a file or the CSV had no header row.
		return jsonTransformedData;
	}

        
}
