package com.quasania;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FileFolderService {

	/**
	 * For each category, the old owner's root-level items are passed to moveFileOwner. Then
	 * annotations, requests, parameters, quick links, quick runs and roles are carried from
	 * copyMoveFrom to copyMoveTo. data is changed in place, and only the last category's result is
	 * returned.
	 */
	public Map<String,Object> migrateOwner(Map<String,Object> data, String userName, String roles, String dataSource,
			String tenant, String oldOwner) {
		String[] categories = new String[]{"REPORTS","MAPPING","DASHBOARD","DATASETS","RESOURCES","ALERTS", "MERGE", "ADHOC", "DATASOURCES"};
		Map<String,Object> retData = null;
		try {
			for(String category:categories) {
				AppConfig.getCategory(category);
				String moveTo = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + "/" + data.get("moveTo").toString();
				List<FileBean> fbs = getFilesAndFolder(category, oldOwner, "false", "SYSTEM", dataSource, tenant);
				// Only entries whose path is exactly "/" are passed on.
				List<Integer> ids = fbs
						.stream()
						.filter(f -> f.getPath().equals("/") )
						.map(m -> m.getId())
						.collect(Collectors.toList());
				data.put("category", category);
				data.put("copyPrivilegesAndVisibility", true);
				data.put("ids", ids);
				data.put("replaceExisting", true);
				data.put("path", "/");
				retData = moveFileOwner(data,userName, roles, dataSource, tenant, oldOwner);
			}
			
			// Copy Annotations
			AnnotationDao adao = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dataSource, tenant);
			// These steps run only if every category finished without an exception.
			adao.copyAnnotations(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			
			
			RequestRepository rdao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataSource, tenant);
			rdao.reassignRequestOwner(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.countEvents(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.countRecurringRequests(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			rdao.updateRequestStatus(data.get("copyMoveFrom").toString(), data.get("copyMoveTo").toString());
			ParameterDao pdao = DaoFactory.getParameterDao(AppConfig.DATABASE, dataSource, tenant);
			pdao.copyParameters(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			QuickLinkDao qdao = DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dataSource, tenant);
			qdao.copyQuickLinks(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			QuickRunDao qrdao = DaoFactory.getQuickRunDao(AppConfig.DATABASE, dataSource, tenant);
			qrdao.copyQuickRuns(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
			RoleDao ddao = DaoFactory.getRoleDao(AppConfig.DATABASE, dataSource, tenant);
			ddao.copyRoles(data.get("copyMoveFrom").toString(),data.get("copyMoveTo").toString());
		}catch(Exception e) {
			// Any failure returns null, and steps already done stay done.
			AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
			return null;
		}
		return retData;
		
	}
	
	/**
	 * This returns unPrivilleged, allreadyExistsFiles, successfullyMovedFiles and failedFiles. It
	 * returns null when ids is missing or empty after the privilege check.
	 */
	public Map<String,Object> moveFile(Map<String,Object> data, String userName, String roles, String dataSource,
			String tenant) {
		List<Integer> successfullMovedFiles = new ArrayList<>();
		Map<String, Object> retMap = new HashMap<String, Object>();
		//PRIVILEGE CHECK
		if(data.get("category") == null || DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataSource, tenant).isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, data.get("category").toString()) != 1){
			retMap.put("unPrivilleged", data.get("ids"));
			return retMap;
		}

		// removeAll below edits this list in place, so the caller must pass a mutable list.
		List<Integer> ids = (List<Integer>) data.get("ids");
		if(ids==null || ids.isEmpty()){
			return null;
		}
		
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataSource, tenant);
		String category = data.get("category").toString();
		
		// Outside RESOURCES only files owned by userName are kept. The others are reported as
		// unPrivilleged, and ids then points to the permitted list.
		if(!"RESOURCES".equals(category)) {
			List<Integer> permittedIds = fileFolderDao.getFilesForOwner((List<Integer>) data.get("ids"), userName);
			ids.removeAll(permittedIds);
			retMap.put("unPrivilleged", ids);
			ids = permittedIds;
		}
		
		if(ids==null || ids.isEmpty()){
			return retMap;
		}
		data.put("ids", ids);
		// The name-clash check runs for bulk moves and single moves, not for a single rename.
		// renameFlag must be present or toString throws.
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
			List<FileBean> existingFiles = fileFolderDao.getAlreadyExistFile(data);
			retMap.put("allreadyExistsFiles",  existingFiles);
			ids.removeAll(existingFiles);
		}
		if(ids == null || ids.isEmpty())
			return retMap;
		
		// These two lists are read by index alongside ids, so the DAO must return them in the same
		// order and size as ids. Each version entry is a comma list whose first element stands for
		// the file at path itself.
		List<String> versionIdlist = fileFolderDao.getAllVersionsForFile(ids);
		List<String> filePathList = fileFolderDao.getAbsoluteFilePaths(ids);
		List<Integer> fileIdList = ids;
 		ArrayList<Integer> successfullFolders = new ArrayList<Integer>();
 		Path destinationFolder = null;
 		String destinationPath = null;
 		String categoryRoot = null;
 		// RESOURCES sit directly under the tenant. Every other category sits under the user's own
 		// folder, e.g. <repo>/<tenant>/<user> followed by the category folder.
 		if ("RESOURCES".equals(category)) 
 			categoryRoot = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + AppConfig.getCategory(category);
 		else
 			categoryRoot = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + "/" + userName + AppConfig.getCategory(category);
 		destinationPath = categoryRoot + data.get("path").toString();
 		
 		destinationFolder = Paths.get(destinationPath);
 		File destinationFolderFile =  destinationFolder.toFile();
 		// Both paths are normalized first, so a requested path such as "/../../x" that leaves the
 		// category root is rejected. In that case nothing is moved and every id is reported under
 		// failedFiles.
 		if(destinationFolderFile.isDirectory() && isWithin(Paths.get(categoryRoot), destinationFolder)){
			boolean filePathExists = true;
			int i = 0;
			for (i=0; i < filePathList.size(); i++) {
				filePathExists = true;
				try {
					// Only the first file fills in description; later files find the key already
					// set.
					FileBean fb = fileFolderDao.getFileById(fileIdList.get(i), "SYSTEM");
					if (!data.containsKey("description"))
						data.put("description", fb.getDescription());
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenant + filePathList.get(i);
					String[] versions = versionIdlist.get(i).split(",");
					if (Paths.get(path).toFile().exists()) {
						// Every version after the first must exist as a sibling named from
						// getFileComponent plus ";" plus the version. For "5,4,3" that means
						// checking base;4 and base;3. One missing sibling skips the whole file.
						if(versions.length > 1){	
							String actualFilePath = ConditionUtils.getFileComponent(path, "wv");
							for(int c = 1; c <versions.length; c++){
								if(!Paths.get(actualFilePath + ";" + versions[c]).toFile().exists()){
									filePathExists = false;
									AppLogger.log(0,2,FileFolderService.class,"File not found in repository:path="+ actualFilePath + ";" + versions[c],null);
									break;
								}	
							}
						}
					} else {
						AppLogger.log(0,2,FileFolderService.class,"File not found in repository:path="+ path,null);
						filePathExists = false;
					}
					if (filePathExists) {
						
						String srcPath = path;
						String destinationSubPath = path;
						//IF SINGLE FILE RENAME IS REQUESTED
						if(ids.size()==1 && "true".equals(data.get("renameFlag").toString())) {
							// The new name must be a single element both in the destination folder
							// and in the source's parent. Otherwise the file is skipped and ends
							// up in failedFiles.
							if(!isSingleName(Paths.get(destinationPath), data.get("name").toString())
									|| !isSingleName(Paths.get(path).getParent(), data.get("name").toString())) {
								AppLogger.log(0,2,FileFolderService.class,"Invalid file name for rename:name="+ data.get("name").toString(),null);
								continue;
							}
							// The name part is replaced up to the last "." so the extension is
							// kept: ".../old.rpt" renamed to "new" becomes ".../new.rpt".
							// Directories have their whole last element replaced.
							int startIndex = path.lastIndexOf(Paths.get(path).getFileName().toString());
							int endIndex = Files.isDirectory(Paths.get(path)) ? path.length() : path.lastIndexOf(".");
							destinationSubPath = new StringBuilder(path).replace(startIndex,endIndex, data.get("name").toString()).toString();
							AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("requestrename").toString(),dataSource,tenant,"FILE",String.valueOf(fileIdList.get(i)));
							if(fb.getName().equals(data.get("name")) && data.get("name") != null) {
								data.put("action", "rename");
							}else {
								data.put("action", "both");
							}
							String versionedFile = null;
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
										AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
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
										AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
									}
								}else if("DATASETS".equals(category) && FilenameUtils.getExtension(filePathInLocation).startsWith("ds")) {
									try {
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
									// The dataset name is rewritten only when both DATASOURCE and
									// DATASET exist and DATASET carries a name attribute.
									// Otherwise the file is left as it is.
									if(document.getElementsByTagName("DATASOURCE").item(0) != null && document.getElementsByTagName("DATASET").item(0) != null) {
										 node = (Node)document.getElementsByTagName("DATASET").item(0);
										
										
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
										AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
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
												AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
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
												AppLogger.log(0,2,FileFolderService.class, e.getMessage(), e);
											}
								    });
								}
							}	
							// This branch runs only for a single rename, so ids holds exactly one
							// id.
							updateFileLastUpdate(ids.get(0),dataSource,tenant);
								
							
						} else {
							data.put("action", "move");
						}
					
						File file= new File(srcPath);
						// Plain folders go through moveDirectory, which collects the child path
						// updates applied just below.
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
							// A renamed stash or gbr directory was already moved inside the rename
							// loop.
							if("true".equals(data.get("renameFlag").toString()) && (fb.getType().equals("stash") || fb.getType().equals("gbr"))) {
								
							}else {
								Path source = Paths.get(srcPath);
								Path dest = Paths.get(destinationPath).resolve(Paths.get(destinationSubPath).getFileName());
								Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
							}
							
							// versions[0] is the file moved just above. The remaining versions
							// follow under the same, possibly renamed, base name.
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
					AppLogger.log(0, 2, FileFolderService.class,exception.getMessage(), exception);
				}
			}
			if(successfullMovedFiles != null && !successfullMovedFiles.isEmpty()){
				// Database rows are updated only for ids whose files actually moved.
				data.put("ids", CollectionUtils.intersection(ids,successfullMovedFiles));
				if("true".equals(data.get("renameFlag").toString())) {
					fileFolderDao.changeFileProperties(data);
				}else {
					fileFolderDao.changeFilePath(data);
				}
				
				
				/* if copyPrivilegesAndVisibility is false then change visibility and privileges of the migrated file */
				if(!"RESOURCES".equals(category) && "false".equals(data.get("copyPrivilegesAndVisibility").toString())) {
					if(data.get("visibilityType") != null && !data.get("visibilityType").toString().isEmpty()) {
						data.put("ids", successfullMovedFiles);
						// PUB and INT visibility get no root folder; any other type is scoped to
						// "/" plus the user name.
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
							// canedit defaults to 0; privilegeType, user_roleName and
							// privilegeValue are required.
							PrivilegeBean pb = new PrivilegeBean(privilege.get("privilegeType").toString(), privilege.get("user_roleName").toString(), privilege.get("privilegeValue").toString(), privilege.containsKey("canedit") ? Integer.parseInt(privilege.get("canedit").toString()) : 0);
							plist.add(pb);
						}
						
						// The same PrivilegeBean objects are reused for every file with fileId
						// reset each pass. Existing privileges are replaced, not merged.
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
			AppLogger.log(0,2,FileFolderService.class,"Destination path directory doesn't exist or isn't directory in repository:path="+destinationPath,null);
		}
		
		retMap.put("successfullyMovedFiles", successfullMovedFiles);
		// Ids left here were privileged and had no name clash but did not move.
		ids.removeAll(successfullMovedFiles);
		retMap.put("failedFiles", ids);
		
		return retMap;
	}
	
	/**
	 * Path.startsWith compares whole name elements. So "root/a" is within "root", but "root2" is
	 * not, and "root/a/../../x" fails after normalizing.
	 */
	private static boolean isWithin(Path base, Path target) {
		return target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
	}
	
	/**
	 * This is true only when name resolves to a direct child of dir. "a/b", ".", ".." and absolute
	 * names all fail. A null dir, as from getParent of a root, also fails.
	 */
	private static boolean isSingleName(Path dir, String name) {
		if (dir == null) {
			return false;
		}
		Path parent = dir.toAbsolutePath().normalize();
		Path child = parent.resolve(name).normalize();
		return parent.equals(child.getParent());
	}
	
}
