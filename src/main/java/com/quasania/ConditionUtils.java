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

public class ConditionUtils {

	/**
	 * Returns now plus the given time of day, in the JVM default zone.
	 */
	public static Date addTimeOfDay(String timeOfExecution) {
		Calendar tod = Calendar.getInstance();
		Date date = null;
		Time targetTime = Time.valueOf(timeOfExecution);
		Time beginningTime = Time.valueOf("00:00:00");
		// Both Time values fall on the same epoch day in the default zone, so the difference is
		// the milliseconds since midnight, e.g. "02:30:00" gives 9000000. It is added to the
		// current moment, not to today's midnight. A malformed string throws
		// IllegalArgumentException.
		tod.add(Calendar.MILLISECOND, (int) (targetTime.getTime() - beginningTime.getTime()));
		date = tod.getTime();
		return date;
	}

	public String readFileContent(String file) throws IOException {
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	/**
	 * A negative argument yields a date in the future.
	 */
	public static Date daysAgo(int daysAgo) {
		Calendar daysAgoAdj = Calendar.getInstance();
		daysAgoAdj.add(Calendar.DAY_OF_YEAR, -daysAgo);
		Date date = daysAgoAdj.getTime();
		return date;
	}

  
	 public static void moveDirectory(String source, String fileName, String targetPath, String category, int fileId,
	   String jobOwner, List<Map<String, Object>> mailList, List<Integer> movedIdList,
	   List<String> failedMoveIdList, boolean replaceExisting, String userName, String tenantCode) {
	  AppLogger.logUserAction(jobOwner, "requested to move directory from " + fileName + " to " + source, userName,
	    tenantCode, category, String.valueOf(fileId));
	  FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, userName, tenantCode);
	  Path path = Paths.get(source);
	  Path subFolder = null;
	  if ("RESOURCES".equals(category))
	   subFolder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + AppConfig.getCategory(category)
	     + targetPath + path.getFileName());
	  else
	   subFolder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + "/" + jobOwner
	     + AppConfig.getCategory(category) + targetPath + path.getFileName());
	  // The target is built from caller-supplied parts, so nothing is created or moved unless it
	  // resolves under this tenant's repository.
	  if (!isInsideRepository(subFolder, tenantCode)) {
	   AppLogger.log(0, 2, ConditionUtils.class, "Target path is outside the repository:path=" + subFolder, null);
	   return;
	  }
	  if (!Files.isDirectory(subFolder) && !subFolder.toFile().exists())
	   (new File(subFolder.toString())).mkdirs();
	  List<Map<String, Object>> childNodes = (List<Map<String, Object>>) ffDao.getChildNodes(fileId,
	    "false");
	  // A final copy is needed for use inside the lambda.
	  final Path pathCondition = subFolder;
	  childNodes = (List<Map<String, Object>>) childNodes.stream()
	    .filter(c -> !c.get("absolutepath").toString().endsWith(pathCondition.getFileName().toString()))
	    .collect(Collectors.toList());
	  if (childNodes != null && !childNodes.isEmpty()) {
	   int isFailed = 0;
	   int archiveId = 0;
	   List<Integer> actualList = new ArrayList<>();
	   for (Map<String, Object> childNode : childNodes) {
	    // Ids arrive either as BigDecimal or as Integer from the DAO; any other type fails the
	    // cast.
	    int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	      ? ((BigDecimal) childNode.get("id")).intValue() : ((Integer) childNode.get("id")).intValue();
	    FileBean fileInfo = ffDao.getFileById(id, "SYSTEM");
	    String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	      + childNode.get("absolutePath").toString();
	    String targetFilePath = subFolder.resolve(Paths.get(filePath).getFileName()).toString();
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
	    if (Files.isDirectory(Paths.get(filePath)) && !fileInfo.getType().equals("stash") &&
	      !fileInfo.getType().equals("gbr")) {
	     // The recursion passes filePath as both source and fileName. Each nested folder therefore
	     // tries to remove itself once its own children are handled.
	     if (replaceExisting || (!replaceExisting && !Paths.get(targetFilePath).toFile().exists()))
	      moveDirectory(filePath, filePath, targetPath + path.getFileName() + "/", category, id, jobOwner,
	        mailList, movedIdList, failedMoveIdList, replaceExisting, userName, tenantCode);
	     // A child that did not overwrite an existing target goes to movedIdList. One that
	     // replaced an existing target goes to failedMoveIdList as "id-archiveId".
	     if (isFailed != 0) {
	      movedIdList.add(Integer.valueOf(id));
	     } else {
	      failedMoveIdList.add(id + "-" + archiveId);
	     }
	     AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.MOVE, jobOwner,
	       "Folder moved to new Path", childNode.get("absolutePath").toString(),
	       subFolder.toString() + Paths.get(filePath).getFileName().toString(), userName, tenantCode);
	    } else if (Paths.get(filePath).toFile().isFile()
	      || fileInfo.getType().equals("stash") || fileInfo.getType().equals("gbr")) {
	     try {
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
	      AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	     }
	    } else {
	     AppLogger.log(0, 2, ConditionUtils.class,
	       "File not found in the repository:path=" + filePath, null);
	    }
	   }
	   // One mail entry is added per folder level that had children, listing only the ids recorded
	   // in actualList.
	   Map<String, Object> mailInfo = new HashMap<>();
	   mailInfo.put("ids", actualList);
	   mailInfo.put("category", category);
	   mailInfo.put("path", targetPath + path.getFileName() + "/");
	   mailInfo.put("action", "move");
	   mailInfo.put("name", null);
	   mailList.add(mailInfo);
	  }
	  try {
	   // Files.delete throws on a non-empty directory. Leftover children keep the source folder in
	   // place and only log the error.
	   if (Files.isDirectory(Paths.get(fileName)))
	    Files.delete(Paths.get(fileName));
	  } catch (Exception e) {
	   AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	  }
	 }

	  public static void copyDirectory(String source, String target, String category, int fileId, String jobOwner,
	    List<Integer> copiedIdList, String inheritPrev, List<PrivilegeBean> previleges, String visibility,
	    boolean replaceExisting, String user, String tenantCode) {
	   AppLogger.logUserAction(jobOwner, "requested to copy directory from " + source + " to " + target, user,
	     tenantCode, category, String.valueOf(fileId));
	   FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, user, tenantCode);
	   Path path = Paths.get(source);
	   Path folder = null;
	   if ("RESOURCES".equals(category)) {
	    folder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + AppConfig.getCategory(category)
	      + target + path.getFileName());
	   } else {
	    folder = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode + "/" + jobOwner
	      + AppConfig.getCategory(category) + target + path.getFileName());
	   }
	   // Same containment rule as in moveDirectory; nothing is copied outside the tenant's
	   // repository.
	   if (!isInsideRepository(folder, tenantCode)) {
	    AppLogger.log(0, 2, ConditionUtils.class, "Target path is outside the repository:path=" + folder, null);
	    return;
	   }
	   final Path pathCondition = folder;
	   List<Map<String, Object>> childNodes = (List<Map<String, Object>>) ffDao.getChildNodes(fileId,
	     "true");
	   childNodes = (List<Map<String, Object>>) childNodes.stream()
	     .filter(c -> !c.get("absolutepath").toString().endsWith(pathCondition.getFileName().toString()))
	     .collect(Collectors.toList());
	   try {
	    // A folder with no children is only created on disk; no metadata row or privileges are
	    // added for it.
	    if (childNodes == null || childNodes.isEmpty()) {
	     File file = new File(folder.toString());
	     if (folder.toFile().exists())
	      AppLogger.log(0, 0, FileFolderService.class, path + " already exists", null);
	     if (!file.isDirectory() && file.mkdirs())
	      AppLogger.log(0, 1, FileFolderService.class, path + " created in repository", null);
	    } else {
	     for (Map<String, Object> childNode : childNodes) {
	      String path1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	        + childNode.get("absolutePath").toString();
	      if (Paths.get(path1).toFile().exists()) {
	       int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	         ? ((BigDecimal) childNode.get("id")).intValue()
	         : ((Integer) childNode.get("id")).intValue();
	       FileBean fileInfo = null;
	       FileBean file = new FileBean(null, null, target + path.getFileName().toString() + "/", null, category,
	         jobOwner, null, jobOwner, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
	         jobOwner);
	       // RESOURCES are always public with no root folder. Otherwise, unless privileges are
	       // inherited, a blank visibility defaults to PVT, and only PVT gets a per-owner root
	       // folder.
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
	       file.setVisible(1);
	       file.setIsArchivable(1);
	       file.setIsArchived(0);
	       file.setIsPurgeable(1);
	       file.setIsPurged(0);
	       if (Files.isDirectory(Paths.get(path1)) && !fileInfo.getType().equals("stash") &&
	         !fileInfo.getType().equals("gbr")) {
	        int idx = path1.lastIndexOf(Paths.get(path1).getFileName().toString());
	        // For a folder the whole last segment is replaced by the stored name. For a file only
	        // the part before the last "." is replaced, e.g. ".../q1.csv" with stored name "Q1"
	        // becomes ".../Q1.csv".
	        int toIndex = Files.isDirectory(Paths.get(path1)) ? path1.length() : path1.lastIndexOf(".");
	        StringBuilder newPath = new StringBuilder(path1);
	        String renamedPath = newPath.replace(idx, toIndex, fileInfo.getName()).toString();
	        int fileIdCopy = 0;
	        // When replacing, the existing row at the renamed path is reused; otherwise a new row
	        // is added. The recursion and privilege copy run only if a row id was obtained.
	        if (replaceExisting && Paths.get(renamedPath).toFile().exists()) {
	         fileIdCopy = ffDao.getFileIdByPath(category, renamedPath,
	           Paths.get(renamedPath).getFileName().toString(), "folder", jobOwner);
	        } else {
	         file.setName(Paths.get(path1).getFileName().toString());
	         file.setType("folder");
	         fileIdCopy = ffDao.addFile(file, user, tenantCode);
	        }
	        if (fileIdCopy > 0) {
	         copyDirectory(path1, target + path.getFileName().toString() + "/", category, id, jobOwner,
	           copiedIdList, inheritPrev, previleges, visibility, replaceExisting, user, tenantCode);
	         List<PrivilegeBean> userPrivileges = null;
	         if ("true".equals(inheritPrev)) {
	          userPrivileges = ffDao.getFilePrivileges(id);
	         } else {
	          userPrivileges = previleges;
	         }
	         if (userPrivileges != null) {
	          // Each privilege bean is re-pointed at the copy's id before insertion.
	          for (PrivilegeBean p : userPrivileges)
	           p.setFileId(fileIdCopy);
	          ffDao.addFilePrivileges(userPrivileges);
	         }
	         copiedIdList.add(Integer.valueOf(id));
	         AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.COPY, jobOwner,
	           "Folder copied to new Path", childNode.get("absolutePath").toString(),
	           folder.toString() + Paths.get(path1).getFileName().toString(), user, tenantCode);
	        }
	       } else {
	        int idx = path1.lastIndexOf(Paths.get(path1).getFileName().toString());
	        int toIndex = Files.isDirectory(Paths.get(path1)) ? path1.length() : path1.lastIndexOf(".");
	        StringBuilder newPath = new StringBuilder(path1);
	        String renamedPath = newPath.replace(idx, toIndex, fileInfo.getName()).toString();
	        String fileType = null;
	        int fileIdCopy = 0;
	        if (replaceExisting && Paths.get(renamedPath).toFile().exists()) {
	         fileType = fileInfo.getType().equals("stash") ? "stash"
	           : (fileInfo.getType().equals("gbr") ? "gbr" : getFileComponent(renamedPath, "type"));
	         fileIdCopy = ffDao.getFileIdByPath(category, path1, renamedPath, fileType, jobOwner);
	        } else {
	         file.setName(getFileComponent(path1, "name"));
	         file.setType(fileInfo.getType().equals("stash") ? "stash"
	           : (fileInfo.getType().equals("gbr") ? "gbr" : getFileComponent(path1, "type")));
	         fileIdCopy = ffDao.addFile(file, user, tenantCode);
	        }
	        if (fileIdCopy > 0) {
	         try {
	          String target1 = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode
	            + ffDao.getAbsoluteFilePath(fileIdCopy);
	          if (!Files.isDirectory(folder))
	           folder.toFile().mkdirs();
	          if (fileInfo.getType().equals("stash")) {
	           Path source1 = Paths.get(path1, new String[0]);
	           Path target2 = Paths.get((folder + "/" + Paths.get(target1, new String[0]).getFileName().toString()),
	             new String[0]);
	           Path metadatafile = Paths.get(target1, new String[0]);
	           // Files.walk visits the root first and parents before children. The root
	           // relativizes to an empty path, so target2 itself is created before anything is
	           // copied into it.
	           Files.walk(Paths.get(path1, new String[0])).forEach(s -> {
	                 try {
	                  Path t = source1.relativize(s);
	                  Path t1 = target2.resolve(t);
	                  // Payload and metadata files are renamed after the new file's name, so the
	                  // copy's sidecars match its metadata row. Other entries keep their relative
	                  // names.
	                  if (s.toString().endsWith(".gds"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".gds");
	                  if (s.toString().endsWith(".metadata"))
	                   t1 = t1.resolveSibling(metadatafile.getFileName().toString() + ".metadata");
	                  Files.copy(s, t1, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
	                 } catch (IOException e) {
	                  AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
	                 }
	                });
	          } else if (fileInfo.getType().equals("gbr")) {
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
	                  AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
	                 }
	                });
	          } else {
	           Files.copy(Paths.get(path1, new String[0]),
	             folder.resolve(Paths.get(target1, new String[0]).getFileName()),
	             new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
	          }
	          // Only a renamed dashboard copy has its embedded "dashboardname" rewritten to the
	          // new name. Failures here are logged without undoing the copy.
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
	            AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
	           }
	          }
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
	          AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	          // The metadata row was added before the physical copy. It is removed again so a
	          // failed copy leaves no row pointing at a missing file.
	          ffDao.deleteFile(fileIdCopy);
	          fileIdCopy = 0;
	         }
	        } else {
	         AppLogger.log(0, 2, ConditionUtils.class, "error while adding the file in application metadata:" + file,
	           null);
	        }
	       }
	       // Reached only for existing source paths; it skips the not-found log below.
	       continue;
	      }
	      AppLogger.log(0, 2, FileFolderService.class, "Fail to Copy:File not found in repository:path=" + path1,
	        null);
	     }
	    }
	   } catch (Exception e) {
	    AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	   }
	  }

	  public static void deleteDirectory(int folderId, String jobOwner, List<Integer> deletedIdList,
	    List<Integer> failedDeleteIdList, String userName, String tenantCode) {
	   AppLogger.logUserAction(jobOwner, AppConfig.USER_LOGS_MSG.getProperty("deletedirectory").toString(), userName,
	     tenantCode, "FOLDER", String.valueOf(folderId));
	   FileFolderDAO ffDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, userName, tenantCode);
	   List<Map<String, Object>> childNodes = (List<Map<String, Object>>) ffDao.getChildNodes(folderId,
	     "false");
	   if (childNodes != null && !childNodes.isEmpty())
	    for (Map<String, Object> childNode : childNodes) {
	     String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode +
	       childNode.get("absolutePath").toString();
	     int id = (childNode.get("id").getClass().equals(BigDecimal.class))
	       ? ((BigDecimal) childNode.get("id")).intValue() : ((Integer) childNode.get("id")).intValue();
	     // Children are deleted before their parent folder's row. A failure on one id is recorded
	     // and does not stop its siblings.
	     if (Files.isDirectory(Paths.get(path, new String[0])))
	      deleteDirectory(id, jobOwner, deletedIdList, failedDeleteIdList, userName, tenantCode);
	     try {
	      // Privileges and output types are removed before the file row itself.
	      ffDao.deleteFilePrivileges(id);
	      ffDao.deleteFileOutputTypes(id);
	      ffDao.deleteFile(id);
	      deletedIdList.add(Integer.valueOf(id));
	      AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.DELETE, jobOwner,
	        "File deleted sucessfully", null, null, userName, tenantCode);
	     } catch (Exception e) {
	      failedDeleteIdList.add(Integer.valueOf(id));
	      AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	     }
	    }
	  }

	  private static boolean isInsideRepository(Path target, String tenantCode) {
	   Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantCode).toAbsolutePath().normalize();
	   // normalize() resolves any ".." segments in targetPath before the check, and
	   // Path.startsWith compares whole name elements. So "/repo/t1/../t2/x" is rejected, and
	   // "/repo/t10" does not count as inside "/repo/t1".
	   return target.toAbsolutePath().normalize().startsWith(base);
	  }

	  /**
	   * Returns null when the file is missing or unreadable; otherwise the content is under key
	   * "data", decoded with the platform default charset.
	   */
	  public static Map<String, Object> readFileAsMap(String filePath) {
	   Map<String, Object> mapData = new HashMap<>();
	   try {
	    if (!Paths.get(filePath, new String[0]).toFile().exists())
	     return null;
	    mapData.put("data", new String(Files.readAllBytes(Paths.get(filePath, new String[0]))));
	   } catch (IOException e) {
	    AppLogger.log(0, 2, ConditionUtils.class, "Error while getting file Data", e);
	    return null;
	   }
	   return mapData;
	  }

	  /**
	   * Returns 1 on success and 0 on any failure. An existing file is truncated and overwritten.
	   */
	  public static int writeJsonFile(Map<String, Object> data, String filePath) {
	   try {
	    ObjectMapper mapper = new ObjectMapper();
	    String jsonData = mapper.writeValueAsString(data);
	    JSONObject json = new JSONObject(jsonData);
	    Files.write(Paths.get(filePath, new String[0]), json.toString().getBytes("utf-8"), new OpenOption[] {
	          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING });
	   } catch (Exception e) {
	    AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
	    return 0;
	   }
	   return 1;
	  }

	  public static Date parseDateInTimeZone(String dateFormat, String timezone, String dateTime) throws Exception {
	   // A bare offset such as "+05:30" becomes "GMT+05:30". Null or "SYSTEM" keeps the JVM
	   // default zone, so no translation happens.
	   if (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone) && !timezone.contains("GMT"))
	    timezone = "GMT" + timezone;
	   // A new SimpleDateFormat per call, because instances are not safe to share between threads.
	   SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	   Date parsed = sdf.parse(dateTime);
	   // The parsed wall-clock time is shifted by the offset difference between the JVM default
	   // zone and the requested zone.
	   return DateBuilder.translateTime(parsed, TimeZone.getDefault(),
	     (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone)) ? TimeZone.getTimeZone(timezone)
	       : TimeZone.getDefault());
	  }

	  public static Date toTimeZone(String timezone, Date date) throws Exception {
	   if (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone) && !timezone.contains("GMT"))
	    timezone = "GMT" + timezone;
	   return DateBuilder.translateTime(date, TimeZone.getDefault(),
	     (timezone != null && !"SYSTEM".equalsIgnoreCase(timezone)) ? TimeZone.getTimeZone(timezone) :
	     TimeZone.getDefault());
	  }

	  /**
	   * Offset of the JVM default zone at the current moment, so the result follows daylight
	   * saving time.
	   */
	  public static String getTimeZoneOffset() {
	   TimeZone timeZone = TimeZone.getDefault();
	   int timezoneOffset = timeZone.getOffset((GregorianCalendar.getInstance(timeZone)).getTimeInMillis());
	   String sign = (timezoneOffset >= 0) ? "+" : "-";
	   // Integer division truncates toward zero, so both parts carry the offset's sign; abs strips
	   // it. 19800000 ms gives "+05:30", and -12600000 ms gives 3 h and -30 min, i.e. "-03:30".
	   String time = String.format("%02d:%02d", new Object[] { Integer.valueOf(Math.abs(timezoneOffset / 3600000)),
	       Integer.valueOf(Math.abs(timezoneOffset / 60000 % 60)) });
	   return sign + time;
	  }
	}
