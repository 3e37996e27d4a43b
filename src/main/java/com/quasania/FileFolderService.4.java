package com.quasania;
import com.ibm.icu.text.SimpleDateFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.json.JSONObject;

public class FileFolderService {

	public Map<String, Object> runRptDocument(int docId, String username, String tenantId, String tenantFolder) {
		ByteArrayOutputStream stream = null;
		try {
			AppLogger.logUserAction(username,"Requested to run report " + docId,tenantId, tenantFolder, "REPORTS", String.valueOf(docId));
			if(AccessValidator.isArtifactLinked(docId, docId, username, tenantId, tenantFolder)){
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath(docId);
				if(StringUtils.isBlank(path)){
					return null;
				}
				if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path).toFile().exists()){
					AppLogger.log(0, 2, FileFolderService.class, "File not found in Repository: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path, null);
					return null;
				}
				ReportRenderer reportRenderer = new ReportRenderer(tenantId, tenantFolder);			
				stream = new ByteArrayOutputStream();
				IReportDocument document = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path);
				reportRenderer.renderHtml(document, null, stream, null, null);
				document.close();
				Map<String, Object> resp = new HashMap<>();
				resp.put("html", new String(stream.toByteArray()));
				return resp;
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return null;
		} finally {
			if(stream!=null){
				try {
					stream.flush();
					stream.close();
				} catch (Exception e) {
					AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
				}
			}
		}
	}

	public Map<String, Object> runRptDesignHtml(Map<String, Object> params, String username, String tenantId, String tenantFolder) {
		Map<String, Object> resp = null;
		IReportRunnable reportRunnable = null;
		try {
			AppLogger.logUserAction(username,"Requested to get run report in html " + params.get("id"),tenantId, tenantFolder, "REPORTS",params.get("id").toString());
			String path;
			if(!params.containsKey("id") || !StringUtils.isNotBlank(path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath((Integer) params.get("id"))) || !Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+path).toFile().exists()){
				return resp;
			}
			if(AccessValidator.isArtifactLinked(Integer.valueOf(params.get("id").toString()), Integer.valueOf(params.get("id").toString()), username, tenantId, tenantFolder)){
				BirtReportRunner birtReportRunner = new BirtReportRunner(tenantId, tenantFolder);				
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				reportRunnable = birtReportRunner.openDesign(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+""+DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).getAbsoluteFilePath((Integer) params.get("id")));
				ReportRenderer2 reportRenderer2 = new ReportRenderer2(tenantId, tenantFolder);
				HashMap<String, Object> parameters = reportRenderer2.convertParameterValues(null, reportRunnable, (Map) params.get("parameters"), tenantId, tenantFolder);
				IRunAndRenderTask runAndRenderTask = birtReportRunner.renderHtmlTask(reportRunnable, parameters, null, byteStream);				
				runAndRenderTask.run();
				runAndRenderTask.close();
				byteStream.flush();
				byteStream.close();
				resp = new HashMap<>();
				resp.put("html", new String(byteStream.toByteArray()));
				return resp;
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return resp;
		}
	}

	public List<AuditBean> getAuditReportForResource(String type, String from, String to, String username, String tenantId,
			String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("generateaudit").toString(),tenantId, tenantFolder, "AUDIT",String.valueOf(from));
		if(AccessValidator.isArtifactLinked(Integer.valueOf(from), Integer.valueOf(from), username, tenantId, tenantFolder)){
			return DaoFactory.getAuditDao(AppConfig.DATABASE, tenantId, tenantFolder).getAuditReport(type, from, (to!=null)?to:"SYSTEM");
		}
		return null;
	}

	public String archiveFiles(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("archivefiles").toString(),tenantId, tenantFolder, "FILE",null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			Map<String, String> map = new HashMap<>();
			map.put("jobName", "ArchiveJob");
			map.put("jobGroupName", "ArchiveGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "ArchiveJob", 0);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).addScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	public String purgeFiles(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("purgefiles").toString(),tenantId, tenantFolder, "FILE",null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			Map<String, String> map = new HashMap<>();
			map.put("jobName", "PurgeJob");
			map.put("jobGroupName", "PurgeGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "PurgeJob", 0);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).addScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	public int markUnArchivable(String username, Map<String, Object> map, String tenantId, String tenantFolder) {
		map.put("owner", username);
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("unachivefiles").toString(),tenantId, tenantFolder, "FILE",null);
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).markUnArchivable(map);
	}

	public int markUnPurgeable(String username, Map<String, Object> map, String tenantId, String tenantFolder) {
		map.put("owner", username);
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("unpurgefiles").toString(),tenantId, tenantFolder, "FILE",null);
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).markUnPurgeable(map);
	}

	public String runCleaner(String username, String tenantId, String tenantFolder) {
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("runcleaner").toString(),tenantId, tenantFolder, "UNKNOWN",null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")==1){
			Map<String, String> map = new HashMap<>();
			map.put("jobName", "CleanerJob");
			map.put("jobGroupName", "CleanerGroup");
			map.put("frequency", "rightNow");
			map.put("jobListener", null);
			map.put("owner", username);
			Date startTime = Calendar.getInstance().getTime();
			TimeScheduler job = new TimeScheduler(null, startTime, null, null, null, null, new JSONObject(map).toString(), "IN_PROGRESS", "RIGHT_NOW", "CleanerJob", 0);
			DaoFactory.getSchedulerDao(AppConfig.DATABASE, tenantId, tenantFolder).addScheduler(job);
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return localDateFormat.format(startTime);
		} else {
			return null;
		}
	}

	public Map<String, Object> changeVisibility(String username, Map<String, Object> shareFileObj, String tenantId, String tenantFolder) throws IOException {
		if(shareFileObj.get("ids")!=null && !((List<Integer>)shareFileObj.get("ids")).isEmpty()){
			List<Integer> fileIds = (List<Integer>) shareFileObj.get("ids");
			FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder);
			Map<String, Object> responseObj = new HashMap<>();
			List<Integer> successFiles = fileFolderDao.getFilesForOwner(fileIds,username);
			shareFileObj.put("owner", username);
			
			List<Integer> notExistsFileIds = fileIds;
			notExistsFileIds.removeAll(successFiles);			 
			responseObj.put("unPrivilleged",notExistsFileIds);
			
			List<Integer> allreadyExistsFiles=null; 
			if(successFiles == null || successFiles.isEmpty()) {
				responseObj.put("allreadyExistsFiles",allreadyExistsFiles);
				responseObj.put("successFiles",null);
				
			} else {
				List<PrivilegeBean> privileges = null;
				if(shareFileObj.get("privileges")!=null && !((List)shareFileObj.get("privileges")).isEmpty()){
					privileges = new ArrayList<>();
					for(Map<String, Object> pr: (List<Map<String, Object>>)shareFileObj.get("privileges")){
						privileges.add(new PrivilegeBean(pr.get("privilegeType").toString(),pr.get("user_roleName").toString(),null, (pr.containsKey("canedit")?Integer.parseInt(pr.get("canedit").toString()):0)));
					}
				}
				for(Integer fileId : successFiles){					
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
				if("true".equalsIgnoreCase(shareFileObj.get("applyToAll").toString()) && shareFileObj.get("childIds")!=null && !((List<Integer>)shareFileObj.get("childIds")).isEmpty()){
					
					List<PrivilegeBean> existingPrivileges=null; 
					List<PrivilegeBean> notExistingPrivileges=null;
					for(Integer fileId : (List<Integer>)shareFileObj.get("childIds")){
						if ("true".equalsIgnoreCase(shareFileObj.get("overWritePrivilegeFlag").toString())){
							fileFolderDao.deleteFilePrivileges(fileId);
						}
						if(privileges!=null){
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
							if(existingPrivileges==null || existingPrivileges.isEmpty()) {
								fileFolderDao.addFilePrivileges(privileges);
							}
							if(existingPrivileges!=null && notExistingPrivileges !=null && !notExistingPrivileges.isEmpty()) {
								fileFolderDao.addFilePrivileges(notExistingPrivileges);
							}
							} else {
								fileFolderDao.addFilePrivileges(privileges);
							}
						}
						AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("requestshare").toString(),tenantId, tenantFolder, "FILE",String.valueOf(fileId));
						AppLogger.audit(String.valueOf(fileId), "FILE", AppLogger.AuditAction.SHARE, username,"File shared successfully", null , null, tenantId, tenantFolder);
					}
					successFiles.addAll((List<Integer>)shareFileObj.get("childIds"));
				}
				if("PUB".equalsIgnoreCase(shareFileObj.get("visibilityType").toString()) || "INT".equalsIgnoreCase(shareFileObj.get("visibilityType").toString())){
					shareFileObj.put("rootFolder", null);
				} else {
					shareFileObj.put("rootFolder", "/"+username);
				}
				shareFileObj.put("ids", successFiles);
				fileFolderDao.changeVisibility(shareFileObj);
			}
			return responseObj;
		} else {
			return null;
		}
	}

	public int changeStructureOwner(Map<String, Object> params, String username, String url, String tenantId, String tenantFolder) {
		try {
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).isActionUserPrivileged(username,  AppConfig.ACTION_MODIFY,"ADMIN")!=1){
				return 0;
			}
			File repositoryFolder = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder);
			if(!isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()))
					|| !isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("oldUser").toString()))
					|| !isInsideFolder(repositoryFolder, new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date())))){
				AppLogger.log(0, 2, FileFolderService.class, "Invalid user folder for structure change", null);
				return 0;
			}
			// Move the new user's existing folder aside before the old user's folder takes its place
			File directory = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString());
			directory.renameTo(new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
			AppLogger.audit(params.get("newUser").toString(), "FILE", AppLogger.AuditAction.MOVE, username, "Folder moved to new Path", params.get("newUser").toString()  ,  AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()), tenantId, tenantFolder);
			AppLogger.log(0, 1, FileFolderService.class, "Changed Structure of: " + params.get("newUser").toString()+" replaced by " + params.get("oldUser").toString()+" "+  new SimpleDateFormat("yyyy-MM-dd").format(new Date()), null);
			directory = new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("oldUser").toString());
			directory.renameTo(new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString()));
			AppLogger.audit(params.get("oldUser").toString(), "FILE", AppLogger.AuditAction.MOVE, username, "Folder moved to new Path", params.get("oldUser").toString()  ,  AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantFolder+"/"+params.get("newUser").toString(), tenantId, tenantFolder);
			AppLogger.log(0, 1, FileFolderService.class, "Changed Structure of: " + params.get("oldUser").toString() + " to "+params.get("newUser").toString(), null);
			RequestRepository rao = DaoFactory.getRequestDao(AppConfig.DATABASE, tenantId, tenantFolder);
			DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteByFileOwner(params.get("newUser").toString());
			DaoFactory.getAnnotationDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteAnnotationsByOwner(params.get("newUser").toString());
			rao.deleteRequestsByUser(params.get("newUser").toString());
			rao.countRequestsByUser(params.get("newUser").toString());
			rao.deleteRequestTasksByUser(params.get("newUser").toString());
			rao.countRequestsByStatus(params.get("newUser").toString());
			DaoFactory.getParameterDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteParametersByOwner(params.get("newUser").toString());
			DaoFactory.getQuickLinkDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteQuickLinksByOwner(params.get("newUser").toString());
			DaoFactory.getQuickRunDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteQuickRunsByOwner(params.get("newUser").toString());
			DaoFactory.getRoleDao(AppConfig.DATABASE, tenantId, tenantFolder).deleteUserRoles(params.get("newUser").toString());
			DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenantId, tenantFolder).changeFileAndFolderOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getAnnotationDao(AppConfig.DATABASE, tenantId, tenantFolder).changeAnnotationOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.reassignRequestOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.countEvents(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.countRecurringRequests(params.get("oldUser").toString(), params.get("newUser").toString());
			rao.updateRequestStatus(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getParameterDao(AppConfig.DATABASE, tenantId, tenantFolder).changeParameterOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getQuickLinkDao(AppConfig.DATABASE, tenantId, tenantFolder).changeQuickLinkOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getQuickRunDao(AppConfig.DATABASE, tenantId, tenantFolder).changeQuickRunOwner(params.get("oldUser").toString(), params.get("newUser").toString());
			DaoFactory.getRoleDao(AppConfig.DATABASE, tenantId, tenantFolder).transferUserRoles(params.get("oldUser").toString(), params.get("newUser").toString());
			return 1;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return 0;
		}
	}

	private static boolean isInsideFolder(File base, File target) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
	}
}
