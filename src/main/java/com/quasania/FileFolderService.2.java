package com.quasania;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class FileFolderService
{

	private static boolean isWithin(Path base, Path target)
	{
		return target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
	}

	public int updateFile(FileBean fileBean, String containerId,String username) 
	{
		AppLogger.logUserAction(fileBean.getOwner().toString(),AppConfig.USER_LOGS_MSG.getProperty("updaterequest").toString(),containerId,username,"FILE",String.valueOf(fileBean.getId()));		
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateFile(fileBean);
	}
	
	
	public List<String> getAllCategories(String containerId,String username)
	{
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getAllCategories();
	}
	
	public int getDefaultVersion(String category, String filePath, String fileName, String fileType, String owner,String containerId,String username)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("category", category);
		map.put("path", filePath);
		map.put("name",fileName);
		map.put("type",fileType);
		map.put("owner",owner);
		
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
		
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getMaxVersion(map);
	}
	
	
	public int updateDefaultVersion(String category,String path,String name,String type,int versionNo,String owner,String containerId,String username)
	{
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
		if("RESOURCES".equals(category))
		{
			String filePathVer = AppConfig.REPOSITORYLOCATION_PATH+ "/" + containerId + AppConfig.getCategory(category)+ path + name + "." + type;
			if(filePathVer.contains("//"))
				filePathVer = filePathVer.replace("//", "/");
			Path orgPath = Paths.get(filePathVer);
			Path basePath = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + containerId + AppConfig.getCategory(category));
			try {
				if(!isWithin(basePath, orgPath))
				{
					AppLogger.log(0, 2, FileFolderService.class, "Artifact path outside repository:" + filePathVer, null);
				}
				else if(orgPath.toFile().exists())
				{
					String newPathVer = filePathVer + ";" + versionNo;
					Path targetPath = orgPath.resolve(Paths.get(newPathVer));
					if(!isWithin(basePath, targetPath))
					{
						AppLogger.log(0, 2, FileFolderService.class, "Artifact path outside repository:" + newPathVer, null);
					}
					else if(Files.move(orgPath, targetPath, StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(newPathVer))
					{
						//file updated
					}
				}
			} 
			catch (Exception e) 
			{
				AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			} 
		}
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateDefaultVersion(map);
	}
	
	
	public int changeDefaultVersion(int currentDefVerId,int newDefVerId,String username,String containerId,String uname)
	{
		boolean accessCurrentDefVerId = ConditionUtils.isArtifactLinked(currentDefVerId, currentDefVerId, username, containerId, uname);
		boolean accessNewDefVerId     = ConditionUtils.isArtifactLinked(newDefVerId, newDefVerId, username, containerId, uname);
		
		AppLogger.logUserAction(username,AppConfig.USER_LOGS_MSG.getProperty("updatedefaultversion").toString(),containerId,uname,"FILE",String.valueOf(currentDefVerId));		
		
		 if(accessCurrentDefVerId&&accessNewDefVerId)
		 {
			 	int result = 0;
				FileFolderDAO fDao               = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,uname);
				String newDefaultPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+ containerId   + fDao.getAbsoluteFilePath(newDefVerId);
				String oldDefaultPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+ containerId   + fDao.getAbsoluteFilePath(currentDefVerId);
				if(StringUtils.isBlank(newDefaultPath))
				{
					//Database Error
					AppLogger.log(0, 2, FileFolderService.class,"Record not found in DB for fileId:"+newDefVerId, null);
					return -1;
				}
				if(StringUtils.isBlank(oldDefaultPath))
				{
					//Database Error
					AppLogger.log(0, 2, FileFolderService.class,"Record not found in DB for fileId:"+currentDefVerId, null);
					return -2;
				}
					
				if( !Paths.get(newDefaultPath).toFile().exists())
				{
					//Disk Error
					AppLogger.log(0, 2, FileFolderService.class,"Artifact not found in repository:"+newDefaultPath, null);
					return -3;					
				}
				if( !Paths.get(oldDefaultPath).toFile().exists())
				{
					//Disk Error
					AppLogger.log(0, 2, FileFolderService.class,"Artifact not found in repository:"+oldDefaultPath, null);
					return -4;					
				}
				
				
				
				result = fDao.changeDefaultVersion(currentDefVerId, newDefVerId);
				if(result == 2)
				{
					if(newDefaultPath.startsWith(AppConfig.REPOSITORYLOCATION_PATH +"/" + containerId + AppConfig.getCategory("RESOURCES")) && oldDefaultPath.startsWith(AppConfig.REPOSITORYLOCATION_PATH +"/" + containerId + AppConfig.getCategory("RESOURCES")))
					{
						
						String currentDefVerIdPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+containerId  + fDao.getAbsoluteFilePath(currentDefVerId);
						String newDefVerIdPath = AppConfig.REPOSITORYLOCATION_PATH+ "/"+containerId  + fDao.getAbsoluteFilePath(newDefVerId);
						try
						{
							 if(Files.move(Paths.get(oldDefaultPath), Paths.get(oldDefaultPath).resolve(Paths.get(currentDefVerIdPath)), StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(currentDefVerIdPath))
							 {
								
							 }
							 
							 if(Files.move(Paths.get(newDefaultPath), Paths.get(newDefaultPath).resolve(Paths.get(newDefVerIdPath)), StandardCopyOption.REPLACE_EXISTING).toString().replace("\\", "/").equals(newDefVerIdPath))
							 {

							 }
							 
							
							    	AppLogger.audit(String.valueOf(currentDefVerId), "FILE",AppLogger.AuditAction.MARK_VERSIONISED,username,"Changed from default version to versionised",null,null,containerId, uname);
				    	   		    AppLogger.audit(String.valueOf(newDefVerId), "FILE",AppLogger.AuditAction.MARK_DEFAULT,username,"Changed from versionised to default version",null,null,containerId, uname);
				 
							    

						}
						catch(Exception e)
						{
							AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
							return 0;
						}
					}
				}
				
				return result;
			 
		}else 
		{
			if(!accessCurrentDefVerId)AppLogger.log(0, 2, FileFolderService.class, "User Access denied : user="+username+" artifact="+currentDefVerId, null);
			if(!accessNewDefVerId) AppLogger.log(0, 2, FileFolderService.class, "User Access denied : user="+username+" artifact="+newDefVerId, null);
		}
		return -1;
	}

	
	public String getFileOutputTypes(int fileId,String fileType,String containerId,String username)
	{
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFileOutputTypes(fileId);
	}
	

	
	public List<PrivilegeBean> getPrivileges(String user,int fileId,String containerId,String username)
	{
		boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		if(hasAccess)
			return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFilePrivileges(fileId);
		else return null;
	}

	
	public int[] updateFilePrivileges(List<PrivilegeBean> privilegeBeans,String user,String containerId,String username)
	{		
		FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
		List<PrivilegeBean> itemsToRemove = new ArrayList<PrivilegeBean>();
		List<Integer> processed = new ArrayList<Integer>();
		List<Integer> nonAccessibleFileIds = new ArrayList<Integer>();
		
		for(PrivilegeBean p:privilegeBeans)
		{		
			if(!processed.contains(p.getFileId()))
			{
				processed.add(p.getFileId());
				Boolean hasAccess = ConditionUtils.isArtifactLinked(p.getFileId(), p.getFileId(), user, containerId,username);
				
				if(hasAccess)
				     fileFolderDao.deleteFilePrivileges(p.getFileId());
				
				else nonAccessibleFileIds.add(p.getFileId());
			}
			AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatefileprivilage").toString(),containerId,username,"FILE",String.valueOf(p.getFileId()));
			if(nonAccessibleFileIds.contains(p.getFileId()))
				itemsToRemove.add(p);
		}
		privilegeBeans.removeAll(itemsToRemove);
		return fileFolderDao.addFilePrivileges(privilegeBeans);
	}

	
	public int deletePrivileges(int fileId,String user,String containerId,String username)
	{
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("deletefileprivilage").toString(),containerId,username,"FILE",String.valueOf(fileId));
		Boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		if(hasAccess)
		  return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFilePrivileges(fileId);
		else return -1;
	}
	
	
	public int updateFileOutputTypes(int fileId,String type,String user,String containerId,String username)
	{
		
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatefileoutputtype").toString(),containerId,username,"FILE",String.valueOf(fileId));		
		Boolean hasAccess = ConditionUtils.isArtifactLinked(fileId, fileId, user, containerId,username);
		if(hasAccess)
		{
			FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
			dao.deleteFileOutputTypes(fileId);
			dao.addFileOutputTypes(fileId, type);
			return 1;
		}
		else return -1;	
	}
	
	
	public List<FileTypeBean> getAllFileTypes(String user,String containerId,String username)
	{
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getAllFileTypes();
	}

	
	public int addFileType(Map<String,Object> valuesMap,String containerId,String username)
	{
		try
		{
			  int result = 0;
			  if(Integer.parseInt(valuesMap.get("updateFlag").toString())==1)
			  {
				   result = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).updateFileType(valuesMap);
			  }
			  else
			  {
				   result = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileType(valuesMap);
			  }
				
				if(result>0)
				{
					if(valuesMap.get("outputTypes").toString().length()>0)
					{
						DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFileTypeOutputType(valuesMap.get("fileType").toString());
						DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileTypeOutputTypes(valuesMap.get("fileType").toString(), valuesMap.get("outputTypes").toString());
					}
				}
				
				return result;
			
		}
		catch(Exception e)
		{
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
		}
		return 0;
	}

	
	public void addFileTypeOutputTypes(String type,String outputTypes,String containerId,String username)
	{
	    DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).addFileTypeOutputTypes(type, outputTypes);
	}

	
	public int deleteFileTypes(Map<String,Object> valuesMap,String user,String containerId,String username)
	{
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "ADMIN")==1)
		{
			int result = 0;
			List<String> typeArray = (List<String>) valuesMap.get("fileTypes");
			List<Integer> ids = (List<Integer>) valuesMap.get("ids");
			if(ids!=null && !ids.isEmpty())
			{
					FileFolderDAO fDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
					result = fDao.deleteFileTypes(ids);
					for(int i=0;i<ids.size();i++)
					{
						fDao.deleteFileTypeOutputType(typeArray.get(i));
						AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("deletefiletypes").toString(),containerId,username,"FILE",String.valueOf(ids.get(i)));
					    AppLogger.audit(String.valueOf(ids.get(i)), "FILETYPE",AppLogger.AuditAction.DELETE,user,"FileType id:"+ids.get(i) +",type:"+typeArray.get(i)+" deleted",null,null,containerId,username);
					}
			}
			return result;
		}else
			return -1;
	}

	
	public int deleteFileTypeOutputType(String fileType,String containerId,String username)
	{
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).deleteFileTypeOutputType(fileType);
	}

	
	public List<String> getFileTypeOutputTypes(String fileType,String containerId,String username)
	{
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).getFileTypeOutputTypes(fileType);
	}
	

	
	public int createQuickRun(Map<String,Object> valuesMap,String owner,String containerId,String username)
	{
		try
		{
			  if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, "QUICKRUN")!=1)
				  return -1;
			
			  QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			  
			  int quickRunId = repo.insert(new QuickRunBean(valuesMap.get("name").toString(),(Integer)valuesMap.get("reportId"),owner,null));
			  FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username);
			  String outputTypes = fileFolderDao.getFileOutputTypes((Integer)valuesMap.get("reportId"));
			  if(outputTypes!=null && !outputTypes.contains("qrun"))
			  {
				  //Add to output types for the file
				  fileFolderDao.deleteFileOutputTypes((Integer)valuesMap.get("reportId"));
				  String types = outputTypes+",qrun";
				  fileFolderDao.addFileOutputTypes((Integer)valuesMap.get("reportId"), types.replaceAll("\\s", ""));
			  }
			  
			  AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("addquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(quickRunId));
			  AppLogger.audit(String.valueOf(quickRunId), "QUICKRUN",AppLogger.AuditAction.CREATE,owner,"Quick run for Report with id:"+(Integer)valuesMap.get("reportId") +" created",null,null,containerId,username);
			  
			  List<Map<String, Object>> parameters = (List<Map<String, Object>>) valuesMap.get("parameters");
			  Map<String,Object> typeObject = null;
			  
			if(valuesMap.containsKey("parameterTypeObject"))
				typeObject = (Map<String, Object>) valuesMap.get("parameterTypeObject");
			  
			  for(Map<String, Object> parameter:parameters)
			  {
				  parameter.put("paramDataType", typeObject!=null && typeObject.containsKey(parameter.get("paramName").toString())?typeObject.get(parameter.get("paramName").toString()):parameter.get("paramValue").getClass().getName());
				  parameter.put("quickRunId", quickRunId);
			  }
			  
			  repo.insertParameters(parameters);
			  
			  return quickRunId;
		}
		catch(Exception e)
		{
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
		}
		return 0;
	}

	
	public List<Map<String, Object>> getQuickRunForReport(String user,int reportId,String containerId,String username)
	{
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("getquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(reportId));
		Boolean hasAccess = ConditionUtils.isArtifactLinked(reportId, reportId, user, containerId,username);
		
		if(hasAccess)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			return repo.findByUserAndReport(user, reportId);	
		}
		else return null;
		
	}
	

	
	public Map<String, Object> getQuickRun(int id,String user,String containerId,String username)
	{		
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("getquickrun").toString(),containerId,username,"QUICKRUN",String.valueOf(id));
		QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
		return repo.findDetailById(id);
		
	}
	
	
	public int deleteQuickRun(Map<String,Object> valuesMap,String user,String containerId,String username)
	{
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
		   QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
		   Map<String,Object> quickRun = null;
		   List<Map<String, Object>> quickRuns = null;
		   for(int id:(List<Integer>)valuesMap.get("ids"))
		   {
			   quickRun = repo.findDetailById(id);
			   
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
				    repo.deleteParameters(id);
			   }
		   }
		   int result = repo.deleteByIds((List<Integer>) valuesMap.get("ids"));
		  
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
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatequickrun").toString(),containerId,username,"QUICKRUN",valuesMap.get("id").toString());
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			valuesMap.put("userName", user);
			int result = repo.update(valuesMap);
			
			List<Map<String, Object>> parameters = (List<Map<String, Object>>)valuesMap.get("parameters");
			
			for(Map<String, Object> parameter:parameters)
			{
				parameter.put("paramDataType", parameter.get("paramValue").getClass().getName());
				parameter.put("quickRunId", (Integer)valuesMap.get("id"));
			}
			
			repo.deleteParameters((Integer)valuesMap.get("id"));
			repo.insertParameters(parameters);
			
		   return result;
		}
		else
			return -1;
	}

	 
	public int[] updateQuickRunParameters(Map<String, Object> valuesMap,String user,String containerId,String username)
	{
		AppLogger.logUserAction(user,AppConfig.USER_LOGS_MSG.getProperty("updatequickrunparams").toString(),containerId,username,null,null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_MODIFY, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			repo.deleteParameters((Integer)valuesMap.get("id"));
			
			List<Map<String, Object>> parameters = (List<Map<String, Object>>)valuesMap.get("parameters");
			
			for(Map<String, Object> parameter:parameters)
			{
				parameter.put("paramDataType", parameter.get("paramValue").getClass().getName());
				parameter.put("quickRunId", (Integer)valuesMap.get("id"));
			}
			
		   return repo.insertParameters(parameters);
		}
		else
			return null;
	}

	
	public List<Map<String, Object>> getAllQuickRun(String user,String containerId,String username)
	{
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,containerId,username).isActionUserPrivileged(user, AppConfig.ACTION_VIEW, "QUICKRUN")==1)
		{
			QuickRunRepository repo = DaoFactory.getQuickRunDao(AppConfig.DATABASE,containerId,username);
			return repo.findByUser(user);
		}
		return null;
	}
	
}
