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

	/**
	 * copies file from source path to destination path
	 */
	public Map<String, Object> copyFileFolder(Map<String, Object> fileDetails, String userName, String roles,String dbName,String tenantId) {

		Map<String, Object> responseMap = new HashMap<String, Object>();
		if (fileDetails.containsKey("category")) {
			int hasModifyAccess = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY,
					fileDetails.get("category").toString());
			
			if(hasModifyAccess ==1) {
				/**
				 * files whose names already exist in the destination path are reported and left out of the copy
				 */
				FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId);
				List<Integer> allIds = (List<Integer>) fileDetails.get("ids");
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
					String categoryFolder = "RESOURCES".equals(category)
							? AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantId
								+ AppConfig.getCategory(category)
							: AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantId + "/" + userName
								+ AppConfig.getCategory(category);
					String destFilePath = categoryFolder + fileDetails.get("path").toString();

					List<Integer> successFiles = new ArrayList<Integer>();
					if (isInsideFolder(categoryFolder, destFilePath)
							&& (fileDetails.get("name") == null
								|| isInsideFolder(destFilePath, destFilePath + "/" + fileDetails.get("name").toString()))
							&& Paths.get(destFilePath).toFile().isDirectory()) {
						List<String> srcPaths = fileFolderDAO.getAbsoluteFilePaths(allIds);
						List<PrivilegeBean> privilegeBeanList = null;
						FileBean fileBean2 = null;
						int destVisibilityId = 0;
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

										if("RESOURCES".equals(category)) {
											fileBean.setVisibilityType("PUB");
											fileBean.setRootFolder(null);
											fileBean2 = fileFolderDAO.getFileById(allIds.get(i),"SYSTEM");
										}else {
											fileBean2 = fileFolderDAO.getFileById(allIds.get(i),"SYSTEM");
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
												fileBean.setVisibilityType(fileBean2.getVisibilityType());
												fileBean.setRootFolder(fileBean2.getRootFolder());
											}
										}

										fileBean.setVersionNo(1);
										fileBean.setIsDefault(1);
										fileBean.setVisible(1);
										fileBean.setIsArchivable(1);
										fileBean.setIsArchived(0);
										fileBean.setIsPurgeable(1);
										fileBean.setIsPurged(0);
										int id;
										if(Files.isDirectory(Paths.get(srcFilePath)) && !fileBean2.getType().equals("stash") && !fileBean2.getType().equals("gbr") ) {
											//copy a folder
											fileBean.setName(Paths.get(destinationFilePath).getFileName().toString());
											fileBean.setType("folder");
											id = fileFolderDAO.addFile(fileBean,dbName,tenantId);
											if (id > 0) {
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
												AppLogger.log(0, 2, this, "Unable to add file entry in db:"+fileBean, null);
											}
										}else {
											//copy a file
											fileBean.setName(ConditionUtils.getFileComponent(destinationFilePath, "name"));
											fileBean.setType(fileBean2.getType().equals("stash") ? "stash" : (fileBean2.getType().equals("gbr") ? "gbr" : ConditionUtils.getFileComponent(destinationFilePath, "type")));
											id = fileFolderDAO.addFile(fileBean,dbName,tenantId);
											if (id > 0) {
												//copy the file at the destination path
												try {
													destinationFilePath=AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+fileFolderDAO.getAbsoluteFilePath(id);
													if(fileBean2.getType().equals("stash")){
														Path src = Paths.get(srcFilePath);
														Path dest = Paths.get(destFilePath+"/"+fileDetails.get("name").toString());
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
																AppLogger.log(0, 2, FileFolderService.class, err.getMessage(),err);
															}
														});
													}else if(fileBean2.getType().equals("gbr")){
														Path src = Paths.get(srcFilePath);
														Path dest = Paths.get(destFilePath+"/"+fileDetails.get("name").toString());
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
																AppLogger.log(0, 2, FileFolderService.class, err.getMessage(),err);
															}
														});
													}else {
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
													AppLogger.log(0, 2, FileFolderService.class, e.getMessage(),e);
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
														AppLogger.log(0, 2, FileFolderService.class, e.getMessage(),e);
													}
												}
												
											}else {
												AppLogger.log(0, 2, this, "Unable to add file entry in db:"+fileBean, null);
											}
										}
										//add the privileges
										if(id>0) {
											if("true".equals(fileDetails.get("copyPrivilegesAndVisibility").toString())) {
												privilegeBeanList = fileFolderDAO.getFilePrivileges(allIds.get(i));
											}
											if(privilegeBeanList!=null) {
												for(PrivilegeBean bean : privilegeBeanList) {
													bean.setFileId(id);
												}
												fileFolderDAO.addFilePrivileges(privilegeBeanList);
											}
										}
									}else {
										AppLogger.log(0, 2, FileFolderService.class, "File not found in repository:path="+srcFilePath, null);
									}
								

						}
					}else {
						AppLogger.log(0, 2, FileFolderService.class, "Destination path directory doesn't exist or isn't directory in repository:path="+destFilePath, null);
					}
					responseMap.put("successfullyCopiedFiles", successFiles);//contains the id's of files which are copied into destination location
					allIds.removeAll(successFiles);
					responseMap.put("failedFiles", allIds);//contains the id's of files which are not being copied into destination location
				}
			}else
				responseMap.put("unPrivilleged",fileDetails.get("ids"));
		} else {
			responseMap.put("unPrivilleged",fileDetails.get("ids"));
		}
		return responseMap;
	}

	private static boolean isInsideFolder(String baseFolder, String path) {
		Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * returns JasperReport parameter details by file id
	 */
	public List<Map<String, Object>> getJasperParameters(int fileId, String userName,String dbName,String tenantId) {
		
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
		return PentahoReportUtil.getPentahoParameters(fileId, dbName, tenantId);
	}
	/**
	 * Get the report design parameter details by file id
	 */
	public Map<String, Object> getReportDesignParameters(int fileId,String userName,String dbName,String tenantId,String moduleName){
		try {
			if(moduleName.equalsIgnoreCase("REPORTS")) {
				AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("reportparameters").toString(),dbName,tenantId,"REPORTS",String.valueOf(fileId));
			}
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(0, 2, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
                 Map<String, Object> jsonMap = new HashMap<String, Object>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					List<Map<String, Object>> parameters = birtReportRunner.getParameterDetails(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					jsonMap.put("parameters", parameters);
					return jsonMap;
				}else {
					AppLogger.log(0, 2, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
    
	
	public Map<String, Object> getReportDesignParametersView(int fileId,String userName,String dbName,String tenantId,String moduleName){
		try {
			if(moduleName.equalsIgnoreCase("REPORTS")) {
				AppLogger.logUserAction(userName,AppConfig.USER_LOGS_MSG.getProperty("reportparameters").toString(),dbName,tenantId,"REPORTS",String.valueOf(fileId));
			}
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(0, 2, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
					Map<String, Object> jsonMap = new HashMap<String, Object>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					String parameters = birtReportRunner.buildParameterForm(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					jsonMap.put("parameters", parameters);
					return jsonMap;
				}else {
					AppLogger.log(0, 2, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public List<String> getReportDesignParametersName(int fileId,String userName,String dbName,String tenantId){
		try {
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(0, 2, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
					List<String> parametersLabel = new ArrayList<String>();
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					List<String> parameters = birtReportRunner.getParameterLabels(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					return parameters;
				}else {
					AppLogger.log(0, 2, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public List<String> getReportMasterPages(int fileId,String userName,String dbName,String tenantId){
		try {
			String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(fileId);
			if(StringUtils.isBlank(absoluteFilePath)) {
				AppLogger.log(0, 2, FileFolderService.class, "File record not found in the application metadata:id="+fileId, null);
			}else {
				if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
                    List<String> parametersLabel = null;
					BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
					List<String> parameters = birtReportRunner.getMasterPageNames(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath),fileId);
					return parameters;
				}else {
					AppLogger.log(0, 2, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}
	
	public Map<String,Object> getCascadingParameters(Map<String,Object> bodyContent,String userName,String dbName,String tenantId){
		try {
			if(bodyContent.get("fileId") !=null) {
				String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,dbName,tenantId).getAbsoluteFilePath(Integer.valueOf(bodyContent.get("fileId").toString()));
				if(StringUtils.isBlank(absoluteFilePath)) {
					AppLogger.log(0, 2, FileFolderService.class, "File record not found in the application metadata:id="+bodyContent.get("fileId"), null);
				}else {
					if (Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath).toFile().exists()) {
						BirtReportRunner birtReportRunner = new BirtReportRunner(dbName, tenantId);
						Map<String,Object> jsonMap = birtReportRunner.getCascadeOptions(birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath), bodyContent);
						return jsonMap;
					}else {
						AppLogger.log(0, 2, FileFolderService.class, "File not found in the application repository:path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+absoluteFilePath, null);
					}
				}
			}else {
				AppLogger.log(0, 2, FileFolderService.class, "CascadingParameter:File id found in the request body", null);
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "Error while opening report design",e);
		}
		return null;
	}

	
}
