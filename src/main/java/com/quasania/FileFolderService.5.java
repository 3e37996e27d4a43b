package com.quasania;
import java.io.File;
import java.io.IOException;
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
		
		Map<String, Object> data = new HashMap<String, Object>();
		
		boolean isPrivileged = false; // if logged in user has modify privilege with respect to category
		
		// Without a category the user counts as unprivileged. Only a DAO result of exactly 1
		// allows the action.
		if (requestMapData.get("category") != null) {
			isPrivileged = DaoFactory.getFileFolderDao(AppConfig.DATABASE, scopeId, orgId)
					.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, requestMapData.get("category").toString()) == 1;
		}
		
		if (!isPrivileged) { // if logged in user has modify privilege with respect to category
			data.put("unPrivilleged", requestMapData.get("ids"));
			return data;
		}
			
		List<Integer> ids = (List<Integer>) requestMapData.get("ids");
		
		boolean replaceExisting = (requestMapData.containsKey("replaceExisting"))
				? Boolean.valueOf(requestMapData.get("replaceExisting").toString()) : false;

		// An empty or missing id list yields null, not a map. This check comes after the privilege
		// check, so an unprivileged request still gets a map back.
		if (ids == null || ids.isEmpty()) { // no ids to move
			return null;
		}
		
		FileFolderDAO filefolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE, scopeId, orgId);
		// "copyMoveTo", "path", "renameFlag" and, outside RESOURCES, "copyMoveFrom" must be
		// present, since toString() on a missing value throws.
		String category = requestMapData.get("category").toString();
		List<Integer> intersectedIds = null;
		// for categories other than RESOURCES only the ids owned by copyMoveFrom are kept,
		// the remaining ids are reported as unprivileged
		// intersected ids are used for the remaining file operations
		if (!"RESOURCES".equals(category)) {
			intersectedIds = filefolderDAO.getFilesForOwner(
					(List<Integer>) requestMapData.get("ids"), requestMapData.get("copyMoveFrom").toString());
			// ids is the same list object that requestMapData holds, so this strips it in place
			// down to the ids not owned by copyMoveFrom. Those are reported as unprivileged.
			ids.removeAll(intersectedIds);
			data.put("unPrivilleged", ids);
		}
		else { // user's ids
			// Here intersectedIds is the caller's own list, so later removals from it also change
			// the list the caller passed in.
			intersectedIds = ids;
		}

		if (intersectedIds == null || intersectedIds.isEmpty()) { // none of the ids can be moved
			return data;
		}

		requestMapData.put("ids", intersectedIds); // intersectedIds are ids for rest of the file opertions

		// unless a single file is being renamed, files that already exist at the destination
		// are collected and, without replaceExisting, not moved
		if (intersectedIds.size() > 1
				|| (intersectedIds.size() == 1) && "false".equals(requestMapData.get("renameFlag").toString())) {

			// The request's userName is replaced by the destination owner, so the existence check
			// and the roles refer to copyMoveTo. The userName parameter is still the one logged.
			requestMapData.put("userName", requestMapData.get("copyMoveTo").toString());
			String roles = DaoFactory.getRoleDao(AppConfig.DATABASE, scopeId, orgId)
					.getRolesByUser(requestMapData.get("copyMoveTo").toString(), scopeId, scopeId);

			if (roles != null)
				requestMapData.put("roles", Arrays.asList(roles.split(",")));
			else
				requestMapData.put("roles", null);
			List<?> allreadyExistFiles = filefolderDAO.getAlreadyExistFile(requestMapData);
			data.put("allreadyExistsFiles", allreadyExistFiles);
			if (!replaceExisting) { // if user has not selected replace option
				// Ids already present at the destination are dropped here. They are reported only
				// under allreadyExistsFiles, in neither successfullyMovedFiles nor failedFiles.
				intersectedIds.removeAll(allreadyExistFiles);
			}
		}

		if (intersectedIds == null || intersectedIds.isEmpty()) { // all files/folders already exist
			return data;
		}

		// The version and path lists are read by position alongside intersectedIds, so both
		// lookups must return one entry per id in the same order. The loop runs over
		// filesPath.size().
		List<String> filesVersion = filefolderDAO.getAllVersionsForFile(intersectedIds);
		List<String> filesPath = filefolderDAO.getAbsoluteFilePaths(intersectedIds);
		List<Integer> successfullyMovedFiles = new ArrayList<Integer>();

		List<String> allreadyExist = new ArrayList<>();
		String categoryDir = null;
		if ("RESOURCES".equals(category)) // for resources, destination path starts from org id directly
			categoryDir = AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId + AppConfig.getCategory(category)
					+ requestMapData.get("path").toString();
		else
			categoryDir = AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId + "/"
					+ requestMapData.get("copyMoveTo").toString() + AppConfig.getCategory(category) + requestMapData.get("path").toString();

		// Both paths are normalized before comparing them. A "path" such as "/../../x" that climbs
		// out of the org's repository directory fails here and nothing is moved, so every id ends
		// up in failedFiles.
		boolean isDir = isWithin(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId), Paths.get(categoryDir))
				&& Paths.get(categoryDir).toFile().isDirectory();

		if (!isDir) {
			AppLogger.log(0, 2, FileFolderService.class,
					"Destination path directory doesn't exist or isn't directory in repository:path=" + categoryDir,
					null);
		}
		else {
			boolean isPresent; // file exists or not

			for (int fIter = 0; fIter < filesPath.size(); fIter++) {
				try {
					isPresent = true;
					FileBean file = filefolderDAO.getFileById(intersectedIds.get(fIter),"SYSTEM");
					if(!requestMapData.containsKey("description")){
						requestMapData.put("description", file.getDescription());
					}
					String oldFilePath = AppConfig.REPOSITORYLOCATION_PATH +"/"+ orgId + filesPath.get(fIter);
					// Entry 0 is the file at oldFilePath itself. Each later entry names a sibling
					// file "<base>;<version>", and the file is moved only when every one of these
					// exists.
					String[] versions = filesVersion.get(fIter).split(",");

					if (Paths.get(oldFilePath).toFile().exists()) {
						if (versions.length > 1) {
							String tempFilepath = ConditionUtils.getFileComponent(oldFilePath.toString(), "wv");
							for (int indexVersion = 1; indexVersion < versions.length; indexVersion++) {
								File versionObj = Paths.get(tempFilepath + ";" + versions[indexVersion]).toFile();
								if (!versionObj.exists()) {
									isPresent = false;
									AppLogger.log(0, 2,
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
						AppLogger.log(0, 2, FileFolderService.class,
								"File not found in repository:path=" + oldFilePath, null);
					}

					if (isPresent) {

						String orgRepositoryPath = oldFilePath;// target path, gets the new name when renaming

						// single file rename
						if (intersectedIds.size() == 1 && "true".equals(requestMapData.get("renameFlag").toString())) {
							
							String replacedString;
							// A name that leads outside categoryDir, e.g. one containing "..",
							// throws here. The catch at the end of the loop logs it and the file
							// is reported as failed.
							if (!isWithin(Paths.get(categoryDir),
									Paths.get(categoryDir, requestMapData.get("name").toString()))) {
								throw new IOException("Invalid file name: " + requestMapData.get("name").toString());
							}
							// if input string have file extension at the last, rename it with extension at last
							int fileNameIndex = oldFilePath.lastIndexOf((Paths.get(oldFilePath).getFileName().toString()));
							// For a directory the whole last name is replaced. For a file only the
							// part before the last dot is replaced, e.g. ".../docs/report.txt"
							// renamed to "sales" gives ".../docs/sales.txt".
							int extentionIndex = (Files.isDirectory(Paths.get(oldFilePath))) ? oldFilePath.length()
									: oldFilePath.lastIndexOf(".");
							orgRepositoryPath = new StringBuilder(oldFilePath)
									.replace(fileNameIndex, extentionIndex, requestMapData.get("name").toString()).toString();
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestrename").toString(), scopeId, orgId, "FILE",
									String.valueOf(intersectedIds.get(fIter)));
							if (file.getName().equals(requestMapData.get("name")) && (requestMapData.get("name") != null)) {
								requestMapData.put("action", "rename");
							} else
								requestMapData.put("action", "both");
							
							for (int index = 0; index < versions.length; index++) {
								String prefix = ConditionUtils.getFileComponent(
										AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId +  filesPath.get(fIter),
										"wv");
								prefix = ConditionUtils.getFileComponent(prefix, "wv");
								replacedString = Paths.get(prefix + ";" + versions[index]).toString();

								// Content edits are made on the files still at their old location,
								// and the files are moved with the new content afterwards. A
								// failure while rewriting one version is logged and the rename
								// goes on.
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
											AppLogger.log(0, 2,
													FileFolderService.class, e.getMessage(), e);
										}
									}
								} 
								
								else if("MAPPING".equals(category)){ // for mapping files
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
											AppLogger.log(0, 2,
													FileFolderService.class, e.getMessage(), e);
										}
									}
								}
								
								else if("DATASETS".equals(category)){ // for dataset files

									if(FilenameUtils.getExtension(replacedString).startsWith("ds")){
										try{
											DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
											// external entities and DTDs are not resolved
											dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
											dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
											dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
											dbf.setExpandEntityReferences(false);
											DocumentBuilder db = dbf.newDocumentBuilder();
											Document datasetDoc = db.parse(new InputSource(new StringReader(new String(Files.readAllBytes(Paths.get(oldFilePath)), "UTF-8"))));
											Transformer transformer = null;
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
											AppLogger.log(0, 2,
													FileFolderService.class, e.getMessage(), e);
										}
									}
									else if(file.getType().equals("stash")){
										Path oldPath = Paths.get(oldFilePath);
										Path newPath = Paths.get(categoryDir+"/"+requestMapData.get("name").toString());
										
										// Stash and gbr folders are moved to their new name here,
										// during the rename, and their inner .gds/.br and
										// .metadata files take the new name too. The move steps
										// further down skip them for this reason.
										Files.move(oldPath, newPath,
												StandardCopyOption.REPLACE_EXISTING);
										//rename files inside stash
										Files.walk(newPath).forEach(source->  {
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
												AppLogger.log(0, 2,
														FileFolderService.class, e.getMessage(), e);
											}
												});
									}
								} else if("REPORTS".equals(category)){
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
												AppLogger.log(0, 2,
														FileFolderService.class, e.getMessage(), e);
											}
												});
									}
								}

							}
							// Only one id reaches this branch, so index 0 is the renamed file.
							updateFileLastUpdate(intersectedIds.get(0), scopeId, orgId);

							// not a rename, we are just moving file to new
							// category directory
						} else {
							requestMapData.put("action", "move");
						}

						// Stash and gbr folders are not handed to moveDirectory. They are moved as
						// a single item.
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
								// REPLACE_EXISTING overwrites a same-named file at the
								// destination. Unless replaceExisting was set, such ids were
								// removed earlier, except for a single-file rename, which skips
								// that check.
								Files.move(Paths.get(oldFilePath),
										Paths.get(categoryDir).resolve(Paths.get(orgRepositoryPath).getFileName()),
										StandardCopyOption.REPLACE_EXISTING);
							}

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

							successfullyMovedFiles.add(intersectedIds.get(fIter));
							AppLogger.logUserAction(userName, AppConfig.USER_LOGS_MSG.getProperty("requestmove").toString(), scopeId, orgId, "FILE",
									String.valueOf(intersectedIds.get(fIter)));
							AppLogger.audit(String.valueOf(intersectedIds.get(fIter)), "FILE", AppLogger.AuditAction.MOVE, userName,
									"Files moved to new Path", oldFilePath,
									categoryDir + Paths.get(orgRepositoryPath).getFileName().toString(), scopeId, orgId);
						}
					}
				} catch (IOException e) {
					AppLogger.log(0, 2, FileFolderService.class,
							e.getMessage(), e);
				}
			}
			
			/* Move file database entries*/
			
			if (successfullyMovedFiles != null && !successfullyMovedFiles.isEmpty()) {
				// Folder moves also add the ids of their contents to successfullyMovedFiles.
				// Intersecting limits this update to the selected ids, since the children were
				// already updated through modifiedpath.
				requestMapData.put("ids", CollectionUtils.intersection(intersectedIds, successfullyMovedFiles));
				if("true".equals(requestMapData.get("renameFlag").toString())) { // if file rename
					// update updated file path to db
					filefolderDAO.changeFileProperties(requestMapData);
				}
				else { // if file move
					filefolderDAO.changeFilePath(requestMapData);
				}
				// check if destination owner is same as source owner 
				if (!requestMapData.get("copyMoveFrom").toString().equals(requestMapData.get("copyMoveTo").toString())) {
					filefolderDAO.updateFileOwner(requestMapData);
				}
				
				// check if we have selected do not copy privilege while changing owner
				if(!"RESOURCES".equals(category) && "false".equals(requestMapData.get("copyPrivilegesAndVisibility").toString())) {
					// assign default privileges or set user selected privileges
					if(requestMapData.get("visibilityType") != null && !requestMapData.get("visibilityType").toString().isEmpty()) {
						requestMapData.put("ids", successfullyMovedFiles);
						// PUB and INT visibility carry no root folder. Any other type is rooted at
						// "/" plus the new owner.
						if ("PUB".equals(requestMapData.get("visibilityType").toString())
								|| "INT".equals(requestMapData.get("visibilityType").toString()))
							requestMapData.put("rootFolder", null);
						else
							requestMapData.put("rootFolder", "/" + requestMapData.get("copyMoveTo").toString());
						requestMapData.put("owner", requestMapData.get("copyMoveTo").toString());
						filefolderDAO.changeVisibility(requestMapData);
					}
					if (requestMapData.get("privileges") != null && !((List<Map<String, Object>>) requestMapData.get("privileges")).isEmpty()) {
						List<PrivilegeBean> assignAdditionalPrivs = new ArrayList<>();
						for (Map<String, Object> map : (List<Map<String, Object>>) requestMapData.get("privileges")) {
							assignAdditionalPrivs.add(new PrivilegeBean(map.get("privilegeType").toString(),
									map.get("user_roleName").toString(), map.get("privilegeValue").toString(),
									map.containsKey("canedit") ? Integer.parseInt(map.get("canedit").toString()) : 0));
						}
						// The same bean objects are reused for every file. Each pass sets their
						// file id, deletes the file's privileges and then adds the list again.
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
					// Each entry reads "firstId-secondId": the privileges stored for the first id
					// are copied onto the second.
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
		data.put("successfullyMovedFiles", successfullyMovedFiles);
		// What remains are selected ids that were not moved: files missing on disk, IO errors, or
		// all of them when the destination is not a directory.
		intersectedIds.removeAll(successfullyMovedFiles);
		// Only the first id of each "a-b" entry is reported back.
		data.put("allreadyExist", allreadyExist.stream().map(id -> id.split("-")[0]).collect(Collectors.toList()));
		data.put("failedFiles", intersectedIds);
		return data;
	}

	/**
	 * startsWith compares whole path elements, so "/repo/10" does not contain "/repo/100/a", and
	 * the base itself counts as within. The check works on the path text only and does not follow
	 * symbolic links.
	 */
	private static boolean isWithin(Path base, Path target) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		return target.toAbsolutePath().normalize().startsWith(normalizedBase);
	}
	

}
