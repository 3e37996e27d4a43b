package com.quasania;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FileFolderService {

	public Map<String, Object> copyFileNewUser(Map<String, Object> params, String loggedInUserName, String entryName,
			String tenantName, String database, String userId) {
		Map<String, Object> response = new HashMap<>();
		if (!params.containsKey("category")
				|| DaoFactory.getFileFolderDao(
						AppConstants.DATABASE, tenantName, database).isActionUserPrivileged(
								userId, AppConstants.ACTION_MODIFY,
								params.get("category").toString()) != 1) {
			response.put("unPrivilleged", params.get("ids"));
			return response;
		}
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(
				AppConstants.DATABASE, tenantName, database);
		List<Integer> ids = (List<Integer>) params.get("ids");
		List<Integer> copiedFiles = new ArrayList<>();
		
		boolean replaceExisting = false;
		if (params.containsKey("replaceExisting")) {
			replaceExisting = Boolean.valueOf(params.get("replaceExisting").toString());
		}
		
		if(ids.size() > 1 || 
				(ids.size() == 1 && "false".equals(params.get("renameFlag").toString())) ||
				!replaceExisting) {
			params.put("userName", params.get("copyMoveTo").toString());
			if (entryName != null) {
				params.put("roles", Arrays.asList(entryName.split(",")));
			} else {
				params.put("roles", null);
			}
			response.put("allreadyExistsFiles", fileFolderDao.getAlreadyExistFile(params));
			ids.removeAll((List<Integer>) response.get("allreadyExistsFiles"));
		}
		
		
		if (ids == null || ids.isEmpty()) {
			return response;
		}
		String category=params.get("category").toString();
		String destPath ="RESOURCES".equals(category) ?AppConstants.REPOSITORYLOCATION_PATH + "/" + database+ AppConstants.getCategory(category) + params.get("path").toString()
				:AppConstants.REPOSITORYLOCATION_PATH + "/" + database + "/"  + params.get("copyMoveTo").toString() + AppConstants.getCategory(category) + params.get("path").toString() ;
		int fileId;
		Path repositoryBase = Paths.get(AppConstants.REPOSITORYLOCATION_PATH + "/" + database);
		if (!isWithin(repositoryBase, Paths.get(destPath)) || !Paths.get(destPath).toFile().isDirectory()) {
			ActivityLogger.log(0,2,FileFolderService.class,"Destination path directory doesn't exist or isn't directory in repository:path="+destPath,null);
		} else {
			List<String> absoluteFileNames = fileFolderDao.getAbsoluteFilePaths(ids);
			List<PrivilegeBean> privilegeBeans = null;
			FileBean sourceFile=null;
			String fullPath;
			if(!"RESOURCES".equals(category) && "false".equals(params.get("copyPrivilegesAndVisibility").toString())) {
				if(params.get("privileges") != null && !((List<Map<String,String>>) params.get("privileges")).isEmpty()) {
					privilegeBeans = new ArrayList<>();
					for (Map<String,String> privilege : (List<Map<String,String>>)params.get("privileges")) {
						privilegeBeans.add(new PrivilegeBean(privilege.get("privilegeType").toString(), privilege.get("user_roleName").toString(), privilege.get("privilegeValue").toString(), privilege.containsKey("canedit") ? Integer.parseInt(privilege.get("canedit").toString()) : 0));
					}
				}
			}
			for (int i = 0; i < absoluteFileNames.size(); i++) {
				
				fullPath = AppConstants.REPOSITORYLOCATION_PATH + "/" + database
						+ absoluteFileNames.get(i);
				if (!Paths.get(fullPath).toFile().exists()) {
					ActivityLogger.log(0,2,FileFolderService.class,"File not found in repository:path="+fullPath,null);
				} else {

					String updatedFullPath;
					if (ids.size() == 1 && "true".equals(params.get("renameFlag").toString()) && StringUtils.isNotBlank((String)params.get("name"))) {
						int startIndex = fullPath.lastIndexOf(Paths.get(fullPath).getFileName().toString());
						int extensionIndex = fullPath.lastIndexOf(".");
						int endIndex = Files.isDirectory(Paths.get(fullPath)) || extensionIndex < startIndex ?  fullPath.length() : extensionIndex;
						updatedFullPath = new StringBuilder(fullPath).replace( startIndex, endIndex, params.get("name").toString()).toString();
						if (!isChildOf(Paths.get(fullPath).toAbsolutePath().normalize().getParent(), Paths.get(updatedFullPath))) {
							ActivityLogger.log(0,2,FileFolderService.class,"Renamed path is outside source directory:path="+updatedFullPath,null);
							continue;
						}
						ActivityLogger.logUserAction(
								params.get("copyMoveFrom").toString(),
								"File " + fullPath + " renamed to "
										+ updatedFullPath,
								tenantName, database, null,
								ids.toString());
					} else {
						updatedFullPath = fullPath;
					}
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

					if("RESOURCES".equals(category)) {
						newBean.setVisibilityType("PUB");
						newBean.setRootFolder(null);
						sourceFile=fileFolderDao.getFileById( ids.get(i), "SYSTEM");
					} else {
						sourceFile=fileFolderDao.getFileById( ids.get(i), "SYSTEM");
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
							newBean.setVisibilityType(sourceFile.getVisibilityType());
							if(sourceFile.getRootFolder() == null) {
								newBean.setRootFolder(null);
							} else {
								newBean.setRootFolder("/" + params.get("copyMoveTo").toString());
							}
						}
					}
					newBean.setVersionNo(1);
					newBean.setIsDefault(1);
					newBean.setVisible(1);
					newBean.setIsArchivable(1);
					newBean.setIsArchived(0);
					newBean.setIsPurgeable(1);
					newBean.setIsPurged(0);
					
					if (Files.isDirectory(Paths.get(fullPath)) && !sourceFile.getType().equals("stash") && !sourceFile.getType().equals("gbr")) {
						if(replaceExisting && Paths.get(updatedFullPath).toFile().exists()) {
							fileId=fileFolderDao.getFileIdByPath(params.get("category").toString(), updatedFullPath ,Paths.get(updatedFullPath).getFileName().toString(),"folder", loggedInUserName);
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
							ActivityLogger.audit(String.valueOf(fileId),
									"FILE",
									ActivityLogger.AuditAction.COPY, userId, "Folder created usig copy to new Path",
									fullPath, destPath + Paths
									.get(updatedFullPath).getFileName()
									.toString(), tenantName, database);
							ActivityLogger.audit(String.valueOf(ids.get(i)),
									"FILE",
									ActivityLogger.AuditAction.COPY, userId, "Folder copied to new Path",
									fullPath, destPath + Paths
									.get(updatedFullPath).getFileName()
									.toString(), tenantName, database);
						} else {
							ActivityLogger.log(0,2,this,"Unable to add file entry in db:"+newBean,null);
						}
					} else {
						if(replaceExisting && Paths.get(updatedFullPath).toFile().exists()) {
							String type = sourceFile.getType().equals("stash") ? "stash"
									:sourceFile.getType().equals("gbr") ? "gbr" :
									 ConditionUtils.getFileComponent(updatedFullPath, "type");
									 
							fileId=fileFolderDao.getFileIdByPath(params.get("category").toString(), updatedFullPath ,ConditionUtils.getFileComponent(updatedFullPath, "name"), type , loggedInUserName);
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
								updatedFullPath = AppConstants.REPOSITORYLOCATION_PATH + "/" + database
										+ fileFolderDao.getAbsoluteFilePath(fileId);
								// stash and gbr entries are directories: copy every file, renaming the main and metadata files
								if (sourceFile.getType().equals("stash")) {
									Path sourceDir = Paths.get(fullPath);
									Path destDir = Paths.get(destPath + "/" + params.get("name").toString());
									if (!isChildOf(Paths.get(destPath), destDir)) {
										throw new IOException("Destination is outside target directory: " + destDir);
									}

									Files.walk(Paths.get(fullPath)).forEach(source -> {
										try {
											Path fileNewPath = destDir.resolve(sourceDir.relativize(source));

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
											ActivityLogger.log(0,2,FileFolderService.class,e.getMessage(), e);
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
											ActivityLogger.log(0,2,FileFolderService.class,e.getMessage(), e);
										}
									});
								} else{
									Files.copy(Paths.get(fullPath),
											Paths.get(destPath).resolve(
													Paths.get(updatedFullPath).getFileName()),
											StandardCopyOption.REPLACE_EXISTING);
								}
								copiedFiles.add(ids.get(i));
								ActivityLogger.logUserAction(userId,
										AppConstants.USER_LOGS_MSG.getProperty(
												"requestcopyfile").toString(), tenantName,
										database, "FILE",
										String.valueOf(ids.get(i)));
								ActivityLogger.audit(String.valueOf(fileId),
										"FILE",
										ActivityLogger.AuditAction.COPY, userId, "Files created usig copy to new Path",
										fullPath, destPath + Paths
										.get(updatedFullPath).getFileName()
										.toString(), tenantName, database);
								ActivityLogger.audit(String.valueOf(ids.get(i)),
										"FILE",
										ActivityLogger.AuditAction.COPY, userId, "Files copied to new Path",
										fullPath, destPath + Paths
										.get(updatedFullPath).getFileName()
										.toString(), tenantName, database);
							} catch (IOException e) {
								ActivityLogger.log(0,2,FileFolderService.class,e.getMessage(), e);
								fileFolderDao.deleteFile(fileId);
								fileId = 0;
							}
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
									ActivityLogger.log(0,2,FileFolderService.class,e.getMessage(), e);
								}
							}
						} else {
							ActivityLogger.log(0,2,this,"Unable to add file entry in db:"+newBean,null);
						}
					}
					
					if(fileId > 0) {
						if("true".equals(params.get("copyPrivilegesAndVisibility").toString())) {
							privilegeBeans=fileFolderDao.getFilePrivileges(ids.get(i));
						}
						if(privilegeBeans != null ) {
							for (PrivilegeBean privilegeBean : privilegeBeans) {
								privilegeBean.setFileId(fileId);
							}
							fileFolderDao.addFilePrivileges(privilegeBeans);
						}
					}
				}

			}
			
		}
		
		response.put("successfullyCopiedFiles",copiedFiles);
		ids.removeAll(copiedFiles);
		response.put("failedFiles",ids);
		return response;
	}

	private static boolean isWithin(Path base, Path candidate) {
		return candidate.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
	}

	private static boolean isChildOf(Path parent, Path candidate) {
		Path normalized = candidate.toAbsolutePath().normalize();
		return parent != null && parent.toAbsolutePath().normalize().equals(normalized.getParent());
	}
}
